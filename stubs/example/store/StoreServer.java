// Stand-in for the store's server (https://store.example), which can't be had here: it serves the
// delivery tracking API and the store's media over HTTPS on this machine's port 443. The JVM
// settings in pom.xml point the name store.example at this machine and trust its certificate.
package example.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {
    private static final String[] MEDIA = {"/product-thumbnails/", "/product-gallery/", "/campaign-media/", "/profile-images/", "/picks-media/"};
    /** The orders that the store holds, as the JSON objects that the tracking API answers. */
    public final Map<String, String> orders = new ConcurrentHashMap<>();
    /** The store's media: path to image bytes. */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** The session cookie that a signed-in browser holds. */
    public final String session;
    private final HttpsServer server;

    private StoreServer(String session) throws Exception {
        this.session = session;
        char[] password = System.getProperty("store.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("store.keyStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("store.example"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in; a browser holding the cookie {@code session=<session>} is signed in. */
    public static StoreServer start(String session) throws Exception { return new StoreServer(session); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("/api/delivery/tracking".equals(path)) tracking(exchange);
            else {
                byte[] image = null;
                for (String prefix : MEDIA) if (path.startsWith(prefix)) image = media.get(path);
                if (image == null) { send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
                send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", image);
            }
        }
    }

    private void tracking(HttpExchange exchange) throws IOException {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        boolean signed = false;
        if (cookies != null) for (String cookie : cookies.split(";")) signed |= cookie.trim().equals("session=" + session);
        if (!signed) { send(exchange, 401, "application/json", "{\"error\":\"Sign in.\"}".getBytes(StandardCharsets.UTF_8)); return; }
        String order = null, query = exchange.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&"))
            if (pair.startsWith("orderId=")) order = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
        String tracking = order == null ? null : orders.get(order);
        if (tracking == null) { send(exchange, 404, "application/json", "{\"error\":\"No such order.\"}".getBytes(StandardCharsets.UTF_8)); return; }
        send(exchange, 200, "application/json", ("{\"order\":" + tracking + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
