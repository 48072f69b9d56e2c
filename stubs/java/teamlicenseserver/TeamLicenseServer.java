/*
 * Reads the JSON data file once into a shared object, binds to the loopback address and starts
 * serving at once from the constructor; with HTTPS it loads one PKCS12 store as both key and trust
 * material and demands a client certificate. Each request body is parsed as a URL-encoded form,
 * then routed by method and path while the data object is locked, since the drop command removes
 * the first licence record whose hardware field matches the form and that change must not race the
 * list and count reads. Answers are JSON, errors carry an errno and message, and stop() ends both
 * server and thread pool.
 */
package teamlicenseserver;

import static com.miremex.internal.application.licenseserver.LSConstants.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the team license server, on 127.0.0.1 only. It serves the records of a JSON data
 * file read at start, over HTTPS with client certificates or over plain HTTP, and never grants a
 * licence: GetLicense and LeaseLicense are always refused.
 *
 * Start: TeamLicenseServer [port] [data file] [--http]
 */
public class TeamLicenseServer {

    public static final String PROTOCOL_VERSION = "1";
    /** Key store and trust store in one: its key pair serves the server and the caller alike. */
    public static final String STORE = "stubs/teamlicenseserver.p12";
    public static final String STORE_PASSWORD = "changeit";
    public static final String REFUSED_ERRNO = "403";
    public static final String UNKNOWN_ERRNO = "404";

    static {
        // The JDK server waits for a request line; this closes a connection that sends none (a TLS
        // attempt against the plain-HTTP mode) after two seconds.
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
    }

    private final JsonObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public TeamLicenseServer(int port, Path dataFile, boolean https) throws Exception {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext()) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                    sslParameters.setNeedClientAuth(true);
                    params.setSSLParameters(sslParameters);
                }
            });
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + path + " " + exchange.getRequestHeaders().getFirst(USER_AGENT_HEADER));
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        JsonElement answer;
        synchronized (data) {
            JsonArray licenses = data.getAsJsonArray("licenses");
            if ("POST".equals(method) && (GET_LICENSE_COMMAND.equals(path) || LEASE_LICENSE_COMMAND.equals(path))) {
                status = 403;
                answer = error(REFUSED_ERRNO, form.containsKey(DAYS)
                        ? "No licence is leased for " + form.get(DAYS) + " days: this server grants none"
                        : "No licence is granted: this server grants none");
            } else if ("POST".equals(method) && DROP_LECENSE_COMMAND.equals(path)) {
                status = 404;
                answer = error(UNKNOWN_ERRNO, "No licence is leased to this hardware");
                for (int i = 0; i < licenses.size(); i++) {
                    if (licenses.get(i).getAsJsonObject().get(HARDWARE_INFORMATION).getAsString().equals(form.get(HARDWARE_INFORMATION))) {
                        licenses.remove(i);
                        status = 200;
                        answer = new JsonObject();
                        break;
                    }
                }
            } else if ("POST".equals(method) && LICENSE_TYPE_COMMAND.equals(path)) {
                JsonObject type = new JsonObject();
                type.add(LICENSE_TYPE, data.get("licenseType"));
                answer = type;
            } else if ("GET".equals(method) && COUNTS_COMMAND.equals(path)) {
                int seats = data.get("seats").getAsInt();
                JsonObject counts = new JsonObject();
                counts.addProperty("total", seats);
                counts.addProperty("used", licenses.size());
                counts.addProperty("free", seats - licenses.size());
                answer = counts;
            } else if ("GET".equals(method) && LICENSES_LIST_COMMAND.equals(path)) {
                answer = licenses;
            } else if ("GET".equals(method) && LS_INFO_COMMAND.equals(path)) {
                JsonArray services = new JsonArray();
                services.add(data.get("service"));
                answer = services;
            } else {
                status = 404;
                answer = error(UNKNOWN_ERRNO, "Unknown command " + method + " " + path);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set(SERVER_HEADER, TEAM_LICENSE_SERVER_NAME + "/" + PROTOCOL_VERSION);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject error(String errno, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errno", errno);
        error.addProperty("error", message);
        return error;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_LICENSE_SERVER_PORT;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/teamlicenseserver.json");
        boolean https = !(args.length > 2 && "--http".equals(args[2]));
        TeamLicenseServer server = new TeamLicenseServer(port, dataFile, https);
        System.out.println("Team license server stand-in on 127.0.0.1:" + server.getPort() + (https ? " (https)" : " (http)"));
    }
}
