// Stand-in for the Paytef pin-pad service that the app calls on 127.0.0.1:8887: approves what it is asked, keeps what it prints.
package dst.net.posserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every call is a POST with a JSON body. A transaction started is finished and approved at the next
 * poll, with a client and a merchant receipt of its amount; each one is kept in Transactions as
 * "opType cents", and every printed content in Printed.
 */
public class PinPad {
    public static final int PORT = 8887;
    public final List<String> Transactions = Collections.synchronizedList(new ArrayList<>());
    public final List<String> Printed = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private JsonObject current;

    public PinPad start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/pinpad/status":
                reply = "{\"result\": {\"success\": true}}";
                break;
            case "/transaction/start":
                current = body;
                Transactions.add(body.get("opType").getAsString() + " " + body.get("requestedAmount").getAsInt());
                reply = "{\"info\": {\"started\": true}}";
                break;
            case "/transaction/poll":
                reply = current == null ? "{\"info\": {\"transactionStatus\": \"idle\"}}" : poll();
                break;
            case "/pinpad/cancel":
                current = null;
                reply = "{\"info\": {\"success\": true}}";
                break;
            case "/printer/status":
                reply = "{\"info\": {\"state\": \"success\"}}";
                break;
            case "/printer/print":
                Printed.add(body.get("content").getAsString());
                reply = "{\"result\": {\"success\": true}}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String poll() {
        int cents = current.get("requestedAmount").getAsInt();
        String receipt = String.format("%s %d.%02d APPROVED", current.get("opType").getAsString().toUpperCase(), cents / 100, cents % 100);
        current = null;
        JsonObject result = new JsonObject();
        result.addProperty("approved", true);
        result.addProperty("paytefOperationNumber", Transactions.size());
        JsonObject receipts = new JsonObject();
        receipts.addProperty("clientReceipt", "CLIENT " + receipt);
        receipts.addProperty("merchantReceipt", "MERCHANT " + receipt);
        result.add("receipts", receipts);
        JsonObject reply = new JsonObject();
        reply.add("info", JsonParser.parseString("{\"transactionStatus\": \"finished\"}"));
        reply.add("result", result);
        return reply.toString();
    }
}
