// Stand-in for the restaurant's POS server: serves the app's /dstwcf/<Endpoint> calls on 127.0.0.1 from a restaurant kept in memory.
package dst.net.posserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET calls carry their parameters in the query and POST calls as a flat JSON object of strings,
 * as OkHttpStuff sends them; "Name" and "Name/" are the same endpoint. Each endpoint's reply
 * object goes back as JSON. Calls are answered one at a time, holding the restaurant's lock.
 *
 * Licence: every device is unlicensed unless this process called licence(deviceId) for it.
 */
public class PosServer {
    public static final String DATA_FILE = "stubs/dst/net/posserver/restaurant.json";
    private static final String PREFIX = "/dstwcf/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One endpoint: the reply object for a call, or null for an empty body. */
    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> licensed = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> calls = new ConcurrentHashMap<>();
    private final Restaurant restaurant;
    private HttpServer http;
    private ExecutorService executor;

    public PosServer() throws IOException {
        this(Path.of(DATA_FILE));
    }

    public PosServer(Path dataFile) throws IOException {
        restaurant = Restaurant.load(dataFile);
        // Each area's endpoints register here, one line each.
        StartEndpoints.register(this);
        SeatingEndpoints.register(this);
        OrderEndpoints.register(this);
        MenuEndpoints.register(this);
        SendEndpoints.register(this);
        PaymentEndpoints.register(this);
        TransferEndpoints.register(this);
    }

    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** A deep copy, so that a reply can be changed without changing the state. */
    public static <T> T copy(T object, Class<T> type) {
        return GSON.fromJson(GSON.toJson(object), type);
    }

    public Restaurant restaurant() {
        return restaurant;
    }

    /** The only way a device gets a licence: a call from this process, never from a request. */
    public void licence(String deviceId) {
        licensed.add(deviceId);
    }

    public boolean isLicensed(String deviceId) {
        return licensed.contains(deviceId);
    }

    /** The endpoint names that the device called, in order. */
    public List<String> calls(String deviceId) {
        return calls.getOrDefault(deviceId, List.of());
    }

    public PosServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext(PREFIX, this::handle);
        executor = Executors.newSingleThreadExecutor();
        http.setExecutor(executor);
        http.start();
        return this;
    }

    /** For tests: the data file's restaurant on a free loopback port. */
    public static PosServer startOnFreePort() throws IOException {
        return new PosServer().start(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        Endpoint endpoint = endpoints.get(name);
        int status = 200;
        String body;
        if (endpoint == null) {
            status = 404;
            body = "Unknown endpoint " + name;
        } else {
            try {
                Map<String, String> params = "POST".equals(exchange.getRequestMethod())
                        ? bodyParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : queryParams(exchange.getRequestURI().getRawQuery());
                calls.computeIfAbsent(params.getOrDefault("deviceid", ""), id -> new CopyOnWriteArrayList<>()).add(name);
                Object reply;
                synchronized (restaurant) {
                    reply = endpoint.answer(new Call(this, params));
                }
                body = reply == null ? "" : GSON.toJson(reply);
            } catch (IllegalArgumentException e) {
                status = 400;
                body = name + ": " + e.getMessage();
            } catch (Exception e) {
                status = 500;
                body = name + ": " + e;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty())
            return params;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Map<String, String> bodyParams(String body) {
        Map<String, String> params = new HashMap<>();
        if (body.isBlank())
            return params;
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(body).getAsJsonObject().entrySet())
            if (!field.getValue().isJsonNull())
                params.put(field.getKey(), field.getValue().isJsonPrimitive() ? field.getValue().getAsString() : field.getValue().toString());
        return params;
    }

    /** One request: its parameters, the calling device and the server's state. */
    public static final class Call {
        private final PosServer server;
        private final Map<String, String> params;

        Call(PosServer server, Map<String, String> params) {
            this.server = server;
            this.params = params;
        }

        /** A missing parameter or a value of the wrong kind is answered 400. */
        public String text(String name) {
            String value = params.get(name);
            if (value == null)
                throw new IllegalArgumentException("missing parameter " + name);
            return value;
        }

        public int integer(String name) {
            return Integer.parseInt(text(name).trim());
        }

        public double decimal(String name) {
            return Double.parseDouble(text(name).trim());
        }

        public boolean has(String name) {
            return params.containsKey(name);
        }

        public boolean flag(String name) {
            return Boolean.parseBoolean(text(name).trim());
        }

        public String deviceId() {
            return params.getOrDefault("deviceid", "");
        }

        public boolean licensed() {
            return server.isLicensed(deviceId());
        }

        public Restaurant restaurant() {
            return server.restaurant;
        }

        public Restaurant.Device device() {
            return server.restaurant.device(deviceId());
        }
    }

    /** Standalone: java dst.net.posserver.PosServer PORT [DATA_FILE], from the project root. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PosServer PORT [DATA_FILE]");
            System.exit(2);
        }
        PosServer server = args.length > 1 ? new PosServer(Path.of(args[1])) : new PosServer();
        server.start(Integer.parseInt(args[0]));
        System.out.println("POS server stand-in on http://127.0.0.1:" + server.getPort() + PREFIX + " (no device licensed)");
    }
}
