/*
 * Stand-in for the SDK's backend (sign-in, billing, platform and the vendor's hosts): a plain HTTPS
 * server on this machine (127.0.0.1:443). The JVM's hosts file (stubs/server/hosts, given with
 * -Djdk.net.hosts.file) points the hosts the code names here; the keystore made by
 * stubs/server/keystore.sh is its certificate and the JVM's trust store. Each answer is computed
 * from the request by the endpoint registered for its host and path.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {

    /** One endpoint: computes the answer to a request. */
    public interface Endpoint {
        Answer handle(Request request) throws Exception;
    }

    /** What a client sent: host, path, query and form parameters, and the raw body. */
    public static final class Request {
        public final String host;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String body;

        Request(String host, String path, String query, String body, String contentType) {
            this.host = host;
            this.path = path;
            this.body = body;
            parseForm(query, params);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
        }

        public String param(String name) throws Exception {
            String value = params.get(name);
            if (value == null && body.startsWith("{")) {
                value = new JSONObject(body).optString(name, null);
            }
            return value;
        }
    }

    /** An HTTP status and a body. */
    public static final class Answer {
        public final int status;
        public final String body;
        /** A binary body (an image) sent instead of body, with its content type; else null. */
        public final byte[] bytes;
        public final String contentType;

        public Answer(int status, String body) {
            this(status, body, null, null);
        }

        private Answer(int status, String body, byte[] bytes, String contentType) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
            this.contentType = contentType;
        }

        public static Answer ok(JSONObject json) {
            return new Answer(200, json.toString());
        }

        public static Answer bytes(String contentType, byte[] bytes) {
            return new Answer(200, "", bytes, contentType);
        }
    }

    private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
    private static final Set<String> CUT_NEXT = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> FAIL_NEXT = new ConcurrentHashMap<>();
    /** Every request served, oldest first. */
    public static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    private BackendStub() {
    }

    /** Registers the answer for a host and path, replacing any earlier one. */
    public static void on(String host, String path, Endpoint endpoint) {
        ENDPOINTS.put(host + path, endpoint);
    }

    /** The next request to host and path gets part of an answer: the connection drops mid-body. */
    public static void cutNext(String host, String path) {
        CUT_NEXT.add(host + path);
    }

    /** The next request to host and path gets this status and no body at all. */
    public static void failNext(String host, String path, int status) {
        FAIL_NEXT.put(host + path, status);
    }

    /** Starts the server once per JVM and registers every area's endpoints. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The JDK's own TLS server fails once Robolectric has put Conscrypt first.
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BackendStub::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        PlatformEndpoints.register();
        UserEndpoints.register();
        AccountEndpoints.register();
        PayEndpoints.register();
        ReportEndpoints.register();
        QuickEndpoints.register();
    }

    private static void serve(HttpExchange exchange) {
        boolean drop = false;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            Request request = new Request(host, path, exchange.getRequestURI().getRawQuery(),
                    body.toString(StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Content-Type"));
            REQUESTS.add(request);
            if (CUT_NEXT.remove(host + path)) {
                // Chunked, some bytes, then the handler fails: the server closes the connection
                // without the last chunk, and the client reads a premature end.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[4096]);
                exchange.getResponseBody().flush();
                drop = true;
                return;
            }
            Integer failed = FAIL_NEXT.remove(host + path);
            if (failed != null) {
                exchange.sendResponseHeaders(failed, -1);
                return;
            }
            Endpoint endpoint = ENDPOINTS.get(host + path);
            Answer answer = endpoint == null ? new Answer(404, "no endpoint " + host + path) : endpoint.handle(request);
            byte[] bytes = answer.bytes != null ? answer.bytes : answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    answer.contentType != null ? answer.contentType : "application/json;charset=utf-8");
            exchange.sendResponseHeaders(answer.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            if (drop) {
                throw new IllegalStateException("connection dropped on purpose");
            }
            exchange.close();
        }
    }

    /** The requests served to a host and path, oldest first. */
    public static List<Request> requests(String host, String path) {
        List<Request> list = new CopyOnWriteArrayList<>();
        for (Request r : REQUESTS) {
            if (r.host.equals(host) && r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Base64 HmacSHA1 of value under "openKey&": the sign of the appID&json&ext requests. */
    public static String jsonSign(String value, String openKey) throws Exception {
        return Base64.getEncoder().encodeToString(hmacSha1(value, openKey + "&"));
    }

    /** Lower-case hex HmacSHA1 under openKey of every parameter but sign, as sorted "k=v" pairs joined by "&". */
    public static String paramSign(Map<String, String> params, String openKey) throws Exception {
        Map<String, String> sorted = new TreeMap<>(params);
        sorted.remove("sign");
        StringBuilder source = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            source.append(source.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hmacSha1(source.toString(), openKey)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] hmacSha1(String value, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
