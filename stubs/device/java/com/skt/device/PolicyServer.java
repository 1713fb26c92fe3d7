// Stand-in for the operator's policy server ("aprs-down"), for the device console and tests. It
// answers the app's request commands and serves the policy folders of a data directory over HTTPS
// on 127.0.0.1, with the self-signed certificate of server.p12 that the app pins via
// assets/public.pem.
package com.skt.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PolicyServer {
    /** The server address for the app; no port, since BaseUrlHostnameVerifier compares the host. */
    public static final String ADDRESS = "https://127.0.0.1/aprs-down";
    private static final int PORT = 443;
    /** Policy folders under the data directory, indexed by policy type 0..3. */
    public static final String[] FOLDERS = {"common", "commonLimited", "groupLimited", "congestionControl"};
    private static final String CONTEXT = "/aprs-down";
    private static final char[] PASSWORD = "apraserver".toCharArray();
    private static final Pattern VER_POLICY = Pattern.compile("\"verPolicy\"\\s*:\\s*(\\d+)");

    /** One received request: path without query, query parameters in order, x-* headers (lower-case). */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String path, Map<String, String> params, Map<String, String> headers) {
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.headers = Collections.unmodifiableMap(headers);
        }

        @Override
        public String toString() {
            return path + " " + params + " " + headers;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** Sent as "lmUser" (data plan) and "limited" (data usage); "block" 3 means not blocked. */
    public volatile int dataPlan = 0, dataUsage = 0, block = 3;

    private final File dataDir;
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final AtomicInteger sessions = new AtomicInteger();
    private HttpsServer server;
    private ExecutorService executor;

    public PolicyServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public synchronized void start() throws IOException {
        SSLContext ssl;
        try (InputStream in = new FileInputStream(new File(dataDir, "server.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("cannot load server.p12", e);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(CONTEXT, this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "policy-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Serves body at relativePath (e.g. "common/full/policy.json") instead of the data file. */
    public void put(String relativePath, String body) {
        overrides.put(relativePath, body);
    }

    /** The latest request whose cmd parameter equals cmd, or null. */
    public Request last(String cmd) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (cmd.equals(requests.get(i).params.get("cmd"))) return requests.get(i);
            }
        }
        return null;
    }

    /** Content at relativePath: an override, else the file under the data directory, else null. */
    public String read(String relativePath) throws IOException {
        String body = overrides.get(relativePath);
        if (body != null) return body;
        if (relativePath.contains("..") || relativePath.endsWith(".p12")) return null;
        File file = new File(dataDir, relativePath);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** verPolicy of the folder's full/policy.json, or 0 when missing. */
    public int version(String folder) throws IOException {
        String body = read(folder + "/full/policy.json");
        Matcher m = body == null ? null : VER_POLICY.matcher(body);
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private String policyJson(String sid) throws IOException {
        StringBuilder sb = new StringBuilder("{\"code\":0,\"msg\":\"register ok\",\"sid\":\"").append(sid)
                .append("\",\"init\":0,\"block\":").append(block).append(",\"lmUser\":").append(dataPlan)
                .append(",\"limited\":").append(dataUsage).append(",\"policyVersion\":{");
        for (int i = 0; i < FOLDERS.length; i++) {
            sb.append(i == 0 ? "" : ",").append('"').append(FOLDERS[i]).append("\":{\"ver\":")
                    .append(version(FOLDERS[i])).append(",\"url\":\"").append(FOLDERS[i]).append("\"}");
        }
        return sb.append("}}").toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> params = new LinkedHashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            Map<String, String> headers = new TreeMap<>();
            ex.getRequestHeaders().forEach((name, values) -> {
                if (name.toLowerCase().startsWith("x-")) headers.put(name.toLowerCase(), String.join(",", values));
            });
            requests.add(new Request(path, params, headers));
            System.out.println("[server] " + ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (headers.containsKey("x-msisdn") ? " x-msisdn=" + headers.get("x-msisdn") : ""));

            String relative = path.length() > CONTEXT.length() ? path.substring(CONTEXT.length() + 1) : "";
            if (relative.equals("request")) {
                String cmd = params.getOrDefault("cmd", ""), sid = params.getOrDefault("sid", "");
                if (cmd.equals("register")) {
                    send(ex, 200, policyJson("S" + sessions.incrementAndGet()));
                } else if (cmd.equals("getPolicyVer")) {
                    send(ex, 200, policyJson(sid));
                } else if (cmd.equals("setService") || cmd.equals("ackUpdatePolicy")) {
                    send(ex, 200, "{\"code\":0,\"msg\":\"ok\"}");
                } else {
                    send(ex, 400, "{\"code\":1,\"msg\":\"unknown cmd\"}");
                }
            } else {
                String body = relative.isEmpty() ? null : read(relative);
                send(ex, body == null ? 404 : 200, body == null ? "not found" : body);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                send(ex, 500, "error");
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
