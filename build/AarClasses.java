/*
 * Copies compiled classes and resources out of Android library archives so a Maven build can
 * compile and package against them. main reads the last argument as the resource root and walks
 * the rest in (archive folder, class folder) pairs. For every .aar in a folder it opens the
 * archive and streams its classes.jar through unzip, which writes each .class entry under the
 * class folder. It copies each res/ file to resDir/name/res/... with copy, which creates parent
 * folders and overwrites existing files, so rerunning the step replaces earlier output.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step: Maven puts no AAR on a class path, so this copies the entries of each AAR's
 * classes.jar into a class directory, and its res/ into resDir/&lt;aar name&gt;/ for aapt.
 * Arguments: pairs of (aar folder, class folder), then the res folder.
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path resDir = Paths.get(args[args.length - 1]);
        // The bound stops before the last argument, so an unpaired argument before it is ignored:
        // with (a, c, x, r) only i = 0 runs, and x is skipped.
        for (int i = 0; i + 1 < args.length - 1; i += 2) {
            Path aars = Paths.get(args[i]);
            Path classes = Paths.get(args[i + 1]);
            // A missing archive folder is skipped instead of failing the build.
            if (!Files.isDirectory(aars)) continue;
            try (DirectoryStream<Path> list = Files.newDirectoryStream(aars, "*.aar")) {
                for (Path aar : list) {
                    String name = aar.getFileName().toString().replace(".aar", "");
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                            if (e.getName().equals("classes.jar")) {
                                unzip(new ZipInputStream(zip.getInputStream(e)), classes);
                            } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                                copy(zip.getInputStream(e), resDir.resolve(name).resolve(e.getName()));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void unzip(ZipInputStream in, Path to) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (!e.isDirectory() && e.getName().endsWith(".class")) {
                copy(in, to.resolve(e.getName()));
            }
        }
    }

    private static void copy(InputStream in, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
