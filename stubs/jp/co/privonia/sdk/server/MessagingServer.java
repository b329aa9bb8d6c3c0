/*
 * Stand-in for the SDK's log and registration server, which is not reachable from here. An HTTPS
 * server on 127.0.0.1 (a free port) that does the server's work: each registration without a
 * viewer id gives the device a new viewer id of its app, a registration with a known viewer id
 * answers with that id, and each log posted for a known viewer is kept with its app, viewer, kind
 * and body. An unknown viewer gets 404 with a body, an unknown app is_success 0, and while the
 * server is set unavailable every request gets 500. Point the SDK at it with the system property
 * jp.co.privonia.sdk.messaging.url set to url().
 */
package jp.co.privonia.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MessagingServer {

    /** One request the server took: a registration (kind "register") or a log. */
    public static class Record {
        public final String appId;
        public final String viewerId;
        public final String kind;
        public final String body;

        Record(String appId, String viewerId, String kind, String body) {
            this.appId = appId;
            this.viewerId = viewerId;
            this.kind = kind;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + " " + appId + "/" + viewerId + " " + body;
        }
    }

    private static final Set<String> LOG_KINDS = new HashSet<>(Arrays.asList("launch", "pageview", "attributes"));

    private final Set<String> appIds;
    private final Map<String, Set<String>> viewers = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private int lastViewerNumber;
    private volatile boolean available = true;
    private HttpsServer server;

    public MessagingServer(String... appIds) {
        this.appIds = new HashSet<>(Arrays.asList(appIds));
    }

    /** Starts on a free port with the key and certificate in a PKCS12 key store. */
    public void start(String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized List<Record> records(String kind) {
        List<Record> found = new ArrayList<>();
        for (Record record : records) {
            if (record.kind.equals(kind)) {
                found.add(record);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = readBody(exchange.getRequestBody());
        List<String> path = new ArrayList<>();
        // read from the request line as sent: a path that starts with "//" would parse as a host
        for (String part : exchange.getRequestURI().toString().split("[?]")[0].split("/")) {
            if (!part.isEmpty()) {
                path.add(part);
            }
        }

        int status;
        String answer;
        synchronized (this) {
            if (!available) {
                status = 500;
                answer = "{\"is_success\":0,\"error\":\"server unavailable\"}";
            } else if (!"POST".equals(exchange.getRequestMethod()) || path.size() < 3 || path.size() > 4
                    || !path.get(0).equals("native_sdk")) {
                status = 404;
                answer = "{\"is_success\":0,\"error\":\"no such resource\"}";
            } else if (!appIds.contains(path.get(1))) {
                status = 200;
                answer = "{\"is_success\":0,\"error\":\"unknown app\"}";
            } else {
                String appId = path.get(1);
                String kind = path.get(path.size() - 1);
                String viewerId = path.size() == 4 ? path.get(2) : null;
                Set<String> known = viewers.computeIfAbsent(appId, k -> new HashSet<>());
                if (viewerId == null && kind.equals("register")) {
                    viewerId = "v" + (++lastViewerNumber);
                    known.add(viewerId);
                }
                if (viewerId == null || !(kind.equals("register") || LOG_KINDS.contains(kind))) {
                    status = 404;
                    answer = "{\"is_success\":0,\"error\":\"no such resource\"}";
                } else if (!known.contains(viewerId)) {
                    status = 404;
                    answer = "{\"is_success\":0,\"error\":\"unknown viewer " + viewerId + "\"}";
                } else {
                    records.add(new Record(appId, viewerId, kind, body));
                    status = 200;
                    answer = "{\"is_success\":1,\"params\":{\"vid\":\"" + viewerId + "\"}}";
                }
            }
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
