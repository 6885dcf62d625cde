/*
 * STAND-IN for the order API server behind https://app.brightcart.example, which can't be had
 * here. It holds the orders and waiter calls given to it at its start (by its caller, or from a
 * file given to main) and does the real work on them for the three calls that the app makes:
 *   POST /features/Orders/api_update_status.php      {order_id, action, payment_method|status, token}
 *        toggle_paid marks the order paid with the method, verify_order marks it verified and
 *        Preparing, update_status sets the status; 200 with the order, 404 for an unknown order.
 *   POST /includes/ajax/resolve_waiter_call.php      {call_id, token}: marks the call resolved.
 *   GET  /features/Orders/api_pending_kots.php       the kitchen tickets of the open orders, one per
 *        round of items, the first round "new", later ones "append".
 * The app reaches it through the system property teltenex.api.base (http://127.0.0.1:PORT).
 * Start: java stubs/orderapi/OrderApiStub.java [port] [orders file, see stubs/orders.txt]
 */
package orderapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderApiStub {
    public static final class Item {
        final String name, note;
        final int qty;

        public Item(String name, int qty, String note) {
            this.name = name;
            this.qty = qty;
            this.note = note;
        }
    }

    public static final class Order {
        public final int id;
        public final String code, table;
        public volatile boolean paid, verified;
        public volatile String paymentMethod, status = "Pending";
        final List<List<Item>> rounds = Collections.synchronizedList(new ArrayList<>());

        Order(int id, String code, String table) {
            this.id = id;
            this.code = code;
            this.table = table;
        }

        public Order addRound(Item... items) {
            rounds.add(List.of(items));
            return this;
        }
    }

    public final Map<Integer, Order> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Waiter calls by id, true once resolved. */
    public final Map<Integer, Boolean> calls = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every request received, as "METHOD path body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public Order addOrder(int id, String code, String table) {
        Order order = new Order(id, code, table);
        orders.put(id, order);
        return order;
    }

    /** Starts on 127.0.0.1 at the port (0 for any free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + path + " " + body);
        String post = "POST".equals(ex.getRequestMethod()) ? path : "";
        if (post.equals("/features/Orders/api_update_status.php")) {
            Order order = orders.get(intField(body, "order_id"));
            if (order == null) {
                reply(ex, 404, "{\"success\":false,\"error\":\"Order not found\"}");
                return;
            }
            switch (String.valueOf(field(body, "action"))) {
                case "toggle_paid":
                    order.paymentMethod = field(body, "payment_method");
                    order.paid = true;
                    break;
                case "verify_order":
                    order.status = "Preparing";
                    order.verified = true;
                    break;
                case "update_status":
                    order.status = field(body, "status");
                    break;
                default:
                    reply(ex, 400, "{\"success\":false,\"error\":\"Unknown action\"}");
                    return;
            }
            reply(ex, 200, "{\"success\":true,\"order\":" + orderJson(order) + "}");
        } else if (post.equals("/includes/ajax/resolve_waiter_call.php")) {
            Integer id = intField(body, "call_id");
            if (id == null || !calls.containsKey(id)) {
                reply(ex, 404, "{\"success\":false,\"error\":\"Call not found\"}");
                return;
            }
            calls.put(id, true);
            reply(ex, 200, "{\"success\":true,\"call_id\":" + id + "}");
        } else if (path.equals("/features/Orders/api_pending_kots.php")) {
            reply(ex, 200, "{\"kots\":" + pendingKots() + "}");
        } else {
            reply(ex, 404, "{\"success\":false,\"error\":\"Not found\"}");
        }
    }

    private String pendingKots() {
        StringBuilder json = new StringBuilder("[");
        synchronized (orders) {
            for (Order o : orders.values()) {
                if ("Completed".equals(o.status) || "Cancelled".equals(o.status)) continue;
                for (int r = 0; r < o.rounds.size(); r++) {
                    if (json.length() > 1) json.append(',');
                    json.append("{\"kot_key\":").append(quote("kot-" + o.id + "-" + (r + 1)))
                            .append(",\"kind\":").append(quote(r == 0 ? "new" : "append"))
                            .append(",\"order_id\":").append(o.id)
                            .append(",\"order_code\":").append(quote(o.code))
                            .append(",\"table\":").append(quote(o.table)).append(",\"items\":[");
                    List<Item> items = o.rounds.get(r);
                    for (int i = 0; i < items.size(); i++) {
                        Item it = items.get(i);
                        json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(it.name))
                                .append(",\"qty\":").append(it.qty).append(",\"note\":").append(quote(it.note)).append('}');
                    }
                    json.append("]}");
                }
            }
        }
        return json.append(']').toString();
    }

    private static String orderJson(Order o) {
        return "{\"order_id\":" + o.id + ",\"status\":" + quote(o.status) + ",\"verified\":" + o.verified
                + ",\"paid\":" + o.paid + ",\"payment_method\":" + quote(o.paymentMethod) + "}";
    }

    /** A top-level string or number field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static Integer intField(String json, String name) {
        try {
            return Integer.valueOf(field(json, name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Lines of the orders file: "order ID CODE TABLE", "item ORDER_ID ROUND QTY NAME [| NOTE]"
     * (rounds counted from 1, in order) and "call ID".
     */
    public static void main(String[] args) throws IOException {
        OrderApiStub stub = new OrderApiStub();
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] w = line.trim().split("\\s+", 5);
                if (w[0].equals("order") && w.length >= 4) {
                    stub.addOrder(Integer.parseInt(w[1]), w[2], w[3]);
                } else if (w[0].equals("item") && w.length == 5) {
                    Order o = stub.orders.get(Integer.parseInt(w[1]));
                    int round = Integer.parseInt(w[2]);
                    String[] nameNote = w[4].split("\\s*\\|\\s*", 2);
                    Item item = new Item(nameNote[0], Integer.parseInt(w[3]), nameNote.length > 1 ? nameNote[1] : "");
                    if (o.rounds.size() < round) o.addRound();
                    List<Item> items = new ArrayList<>(o.rounds.get(round - 1));
                    items.add(item);
                    o.rounds.set(round - 1, items);
                } else if (w[0].equals("call") && w.length == 2) {
                    stub.calls.put(Integer.parseInt(w[1]), false);
                }
            }
        }
        String base = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Order API stand-in on " + base + " with " + stub.orders.size() + " orders and "
                + stub.calls.size() + " waiter calls; run the app with -Dteltenex.api.base=" + base);
    }
}
