package com.bravitor.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 用户信息与设备号的本地文件存储。
 * <p>
 * 文件放在外部存储根目录下的子目录（如 /Android/qsdb/），外部存储不可用时放在应用私有目录下的同名子目录。
 * </p>
 */
public class UserInfoUtils {

    private static final String TAG = "YD";

    /**
     * Directory, under the storage root, that holds the account file.
     */
    private static final String USER_INFO_DIR = "/Android/qsdb/";

    private UserInfoUtils() {
    }

    /**
     * Directory for the udid file: subDir under the external storage root, for example
     * "/sdcard/Android/qsdb/". Falls back to subDir under the app's files directory when external
     * storage is not mounted. The result ends with "/".
     */
    public static String getUdidInfoPath(Context context, String subDir) {
        String root;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            root = context.getFilesDir().getAbsolutePath();
        }
        String path = root + (subDir.startsWith("/") ? subDir : "/" + subDir);
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Directory for the account file ("y_uid"), the same place as {@link #getUdidInfoPath} with
     * "/Android/qsdb/".
     */
    public static String getUserInfoPath(Context context) {
        return getUdidInfoPath(context, USER_INFO_DIR);
    }

    /**
     * Writes content to path/fileName as UTF-8, replacing the file and creating missing
     * directories. Failures (such as a missing storage permission) are only logged.
     */
    public static void writeTxtToFile(String content, String path, String fileName) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, String.format("create dir(%s) failure", path));
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, String.format("write file(%s%s) exception", path, fileName), e);
        }
    }

    /**
     * Reads fileName from the account directory ({@link #getUserInfoPath}). Gives "" when the file
     * is missing or cannot be read.
     */
    public static String readTxtFile(Context context, String fileName) {
        return readFile(new File(getUserInfoPath(context), fileName));
    }

    /**
     * Reads the udid saved in subDir/fileName ({@link #getUdidInfoPath}), trimmed. Gives "" when
     * the file is missing or cannot be read.
     */
    public static String getUdidInfo(Context context, String subDir, String fileName) {
        return readFile(new File(getUdidInfoPath(context, subDir), fileName)).trim();
    }

    /**
     * Draws the account name and password onto an image and saves it as a PNG in the public
     * Pictures directory, so the player keeps a copy of a generated account. The media scanner is
     * told about the file so it shows up in the gallery. Failures are only logged.
     */
    public static void saveUserInfoBitmap(Context context, String userName, String passwd) {
        int width = 720;
        int height = 360;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        canvas.drawText("账号：" + userName, 60, 150, paint);
        canvas.drawText("密码：" + passwd, 60, 240, paint);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, String.format("create dir(%s) failure", dir));
            bitmap.recycle();
            return;
        }
        File file = new File(dir, "yd_account_" + userName + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                    new String[]{"image/png"}, null);
        } catch (Exception e) {
            Log.e(TAG, String.format("save user info image(%s) exception", file), e);
        } finally {
            bitmap.recycle();
        }
    }

    private static String readFile(File file) {
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, String.format("read file(%s) exception", file), e);
            return "";
        }
    }
}
