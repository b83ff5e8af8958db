/*
 * Stand-in servers for the reserved example hosts that the app and its SDKs call. Started by the
 * tests and the start, never by product code. One HTTPS server on port 443 of the address that
 * surefire's jdk.net.hosts.file (stubs/host/hosts) gives the hosts answers by the request's Host:
 *  - eversafe.example: the security SDK's licence server; like every licence server stand-in here
 *    it refuses every request (401).
 *  - contents.example: the files of the site folder stubs/site, a folder's page being its
 *    index.html; main pages answer 503 while in maintenance; 404 for what the folder does not hold.
 *  - push.example: the push SDK's server (API v2/), for the bearer token of the app's manifest
 *    (else 401): PUT devices registers a token and answers its new device_id, PUT devices/<id>
 *    updates a device it knows (406 for another), PUT pushes/<push_id> records an open.
 * The certificate is made at start for those hosts and becomes the JVM's only trusted one.
 */
package standin;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.tls.HeldCertificate;

public final class StubServer {
    public static final Path SITE = Paths.get("stubs/site").toAbsolutePath();
    private static final String[] HOSTS = {"contents.example", "eversafe.example", "push.example", "pinned.example"};
    private static final char[] PASSWORD = "stub-password".toCharArray();
    private static final Map<String, HttpHandler> HANDLERS = new HashMap<>();
    private static HttpsServer server;
    private static volatile boolean maintenance;
    /** What the push server was told: device id to token, and push id to the opening device id. */
    public static final Map<String, String> PUSH_DEVICES = Collections.synchronizedMap(new HashMap<>());
    public static final Map<String, String> PUSH_OPENS = Collections.synchronizedMap(new HashMap<>());
    private static String pushBearer;

    private StubServer() {
    }

    /** Starts the server once per JVM and makes the JVM trust its certificate. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("stub");
        for (String host : HOSTS) {
            builder.addSubjectAlternativeName(host);
        }
        HeldCertificate held = builder.build();
        Provider conscrypt = Conscrypt.newProvider();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", held.certificate());
        File trustFile = File.createTempFile("stub-trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        SSLContext client = SSLContext.getInstance("TLS", conscrypt);
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("stub", held.keyPair().getPrivate(), PASSWORD, new Certificate[]{held.certificate()});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS", conscrypt);
        serverContext.init(kmf.getKeyManagers(), null, null);

        HANDLERS.put("eversafe.example", exchange -> respond(exchange, 401, "NON-REGISTERED".getBytes()));
        HANDLERS.put("contents.example", StubServer::contents);
        Context app = ApplicationProvider.getApplicationContext();
        pushBearer = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.renlazo.push.bearer_token");
        HANDLERS.put("push.example", StubServer::push);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOSTS[0]), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            HttpHandler handler = HANDLERS.get(host);
            try (InputStream body = exchange.getRequestBody()) {
                if (handler == null) {
                    respond(exchange, 404, new byte[0]);
                } else {
                    handler.handle(exchange);
                }
            }
        });
        server.start();
    }

    /** While on, the contents server's main pages answer 503. */
    public static void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** A folder's page is its index.html; those main pages answer 503 while in maintenance. */
    private static void contents(HttpExchange exchange) throws IOException {
        Path file = SITE.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean mainPage = Files.isDirectory(file);
        if (mainPage) {
            file = file.resolve("index.html");
        }
        if (mainPage && maintenance) {
            respond(exchange, 503, new byte[0]);
        } else if (file.startsWith(SITE) && Files.isRegularFile(file)) {
            respond(exchange, 200, Files.readAllBytes(file));
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    private static void push(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], "UTF-8"), field.length < 2 ? "" : URLDecoder.decode(field[1], "UTF-8"));
        }
        String auth = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), "UTF-8");
        String[] path = exchange.getRequestURI().getPath().split("/", 4);
        String id = path.length == 4 ? path[3] : null;
        if (!auth.equals("Bearer " + pushBearer)) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes());
        } else if (!"PUT".equals(exchange.getRequestMethod()) || path.length < 3 || !path[1].equals("v2")) {
            respond(exchange, 404, new byte[0]);
        } else if (path[2].equals("devices") && (id == null || PUSH_DEVICES.containsKey(id))) {
            id = id == null ? UUID.randomUUID().toString() : id;
            PUSH_DEVICES.put(id, form.get("token"));
            respond(exchange, 200, ("{\"device_id\":\"" + id + "\"}").getBytes());
        } else if (path[2].equals("devices")) {
            respond(exchange, 406, "{\"error\":\"unknown device\"}".getBytes());
        } else if (path[2].equals("pushes") && id != null) {
            PUSH_OPENS.put(id, form.get("device_id"));
            respond(exchange, 200, "{}".getBytes());
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
