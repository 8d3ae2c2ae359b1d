/*
 * Serves an in-memory game account, payment and reporting API over HTTP on the loopback address.
 * handle strips the /voyage/ prefix to pick a route, merges query and body parameters, checks the
 * app id and HMAC-SHA1 signature, then runs the route under the object's lock with the account
 * found by the voyage-client-token header. Failing routes set a code and message through
 * Call.fail, and handle wraps every answer as {code, message, traceId, result}. Logging in to an
 * account being closed stores a trace that continueLogin needs. Tests read roles, events and
 * heartbeats, and set the refuseEvents and beforeHeartbeatAnswer hooks.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Voyage backend (the game's server is not rebuilt here): a plain HTTP server on
 * this machine that keeps its accounts, guests, tokens, binds, orders, roles and events in memory
 * and answers each call under /voyage/ with {code, message, traceId, result}. Requests must carry
 * a known voyage-app-id and the HMAC-SHA1 voyage-signature of their voyage-* headers made with that
 * app's key. Run it alone with: java backend.VoyageBackend [port]
 */
public class VoyageBackend {

    public static final String APP_ID = "voyage-demo";
    public static final String APP_KEY = "demo-app-key";
    public static final int PORT = 18080;

    static final int SIGNATURE_INVALID = 10001;
    static final int PARAMETER_INVALID = 10002;
    static final int TOKEN_INVALID = 20001;
    static final int NOT_GUEST = 20010;
    static final int ALREADY_BOUND = 20011;
    static final int CLOSING_CONFIRM = 30037;
    static final int WAITING_DAYS_INVALID = 30040;
    static final int PRODUCT_NOT_FOUND = 40001;
    static final int ORDER_NOT_FOUND = 40002;
    static final int PURCHASE_ALREADY_VERIFIED = 90100;

    /** An order: created by the game's purchase, paid once Google's purchase is verified. */
    static final class Order {
        final String orderNo;
        final String cpOrderNo;
        final String productId;
        final String openId;
        final long createTime = System.currentTimeMillis();
        long payTime;

        Order(String orderNo, String cpOrderNo, String productId, String openId) {
            this.orderNo = orderNo;
            this.cpOrderNo = cpOrderNo;
            this.productId = productId;
            this.openId = openId;
        }
    }

    /** One account: a guest (type 1) or a Google (12), Facebook (11) or LINE (13) one. */
    static final class Account {
        final String openId = UUID.randomUUID().toString().replace("-", "");
        int loginType;
        String thirdToken;
        String uniqueId;
        long closedTime;
        int waitingDays;
    }

    private final Gson gson = new Gson();
    private final Map<String, Function<Call, Object>> routes = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> traces = new HashMap<>();
    private final Map<String, JsonObject> products = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    /** What the game reported: role uploads, operation events and anti-addiction heartbeats (each one sent). */
    public final List<Map<String, String>> roles = new ArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();
    public final List<Map<String, String>> heartbeats = new ArrayList<>();
    /** Test hook: refuse event batches with 503, as a server in trouble would. */
    public volatile boolean refuseEvents;
    /** Test hook: runs on the server's thread before a heartbeat is answered. */
    public volatile Runnable beforeHeartbeatAnswer;
    /** The system config init hands out; tests may take a provider out of it. */
    public final JsonObject config = new JsonObject();
    private HttpServer server;

    /** One request: its parameters, its session and the answer's code and message. */
    final class Call {
        final Map<String, String> params;
        final Account account;
        int code;
        String message = "success";
        String traceId = UUID.randomUUID().toString();

        Call(Map<String, String> params, Account account) {
            this.params = params;
            this.account = account;
        }

        Object fail(int code, String message) {
            this.code = code;
            this.message = message;
            return null;
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public VoyageBackend() {
        config.addProperty("sandboxMark", 1);
        config.addProperty("antiAddictionInterval", 60);
        config.addProperty("logoutMinWaitingDys", 7);
        config.addProperty("logoutMaxWaitingDys", 30);
        config.add("purchaseChannel", gson.toJsonTree(List.of("google")));
        config.add("googleConfig", gson.toJsonTree(Map.of("clientId", "google-server-client-id")));
        config.add("facebookConfig", gson.toJsonTree(Map.of("clientId", "1234567890", "clientToken", "facebook-client-token")));
        config.add("lineConfig", gson.toJsonTree(Map.of("channelId", "line-channel-id")));

        routes.put("client/init/android", call -> call.param("packageName").isEmpty()
                ? call.fail(PARAMETER_INVALID, "package name missing") : true);
        routes.put("client/init/config", call -> config);
        routes.put("client/security/activate", call -> true);
        routes.put("client/security/guest/check", this::guestCheck);
        routes.put("client/security/guest/login", this::guestLogin);
        routes.put("client/security/login", call -> call.account == null
                ? call.fail(TOKEN_INVALID, "token invalid") : login(call, call.account, false));
        routes.put("client/security/login/google", call -> thirdLogin(call, 12));
        routes.put("client/security/login/facebook", call -> thirdLogin(call, 11));
        routes.put("client/security/login/line", call -> thirdLogin(call, 13));
        routes.put("client/security/guest/bound/google", call -> bind(call, 12));
        routes.put("client/security/guest/bound/facebook", call -> bind(call, 11));
        routes.put("client/security/guest/bound/line", call -> bind(call, 13));
        routes.put("client/security/login/continue", this::continueLogin);
        routes.put("client/security/logout", call -> {
            tokens.values().remove(call.account);
            return true;
        });
        routes.put("client/security/logout/check", this::logoutCheck);
        routes.put("client/security/logout/complete", this::logoutComplete);

        // the products the game sells; thirdProductId names the Play product (billing catalogue)
        product("gem.60", "60 Gems", 0, "gem_60");
        product("gem.300", "300 Gems", 0, "gem_300");
        product("card.month", "Monthly Card", 1, "month_card");
        routes.put("client/recharge/product/check", call -> loggedIn(call, () -> productConfig(call)));
        routes.put("client/recharge/product/info", this::productConfig);
        routes.put("client/recharge/order/create", call -> loggedIn(call, () -> createOrder(call)));
        routes.put("client/recharge/google/verify", call -> loggedIn(call, () -> verify(call)));
        routes.put("client/recharge/order/query", call -> loggedIn(call, () -> {
            Order order = order(o -> o.cpOrderNo.equals(call.param("cpOrderNo")));
            return order == null ? call.fail(ORDER_NOT_FOUND, "order not found") : order.payTime > 0;
        }));
        routes.put("client/data/roleInfo", call -> loggedIn(call, () -> roles.add(call.params)));
        routes.put("client/antiAddiction/active", call -> {
            heartbeats.add(call.params);
            Runnable hook = beforeHeartbeatAnswer;
            if (hook != null) {
                hook.run();
            }
            return loggedIn(call, () -> true);
        });
        routes.put("client/data", call -> {
            for (com.google.gson.JsonElement event : com.google.gson.JsonParser.parseString(call.param("data")).getAsJsonArray()) {
                events.add(event.getAsJsonObject());
            }
            return true;
        });
    }

    private void product(String productId, String name, int type, String thirdProductId) {
        JsonObject config = new JsonObject();
        config.addProperty("productId", productId);
        config.addProperty("productName", name);
        config.addProperty("productType", type);
        config.addProperty("thirdProductId", thirdProductId);
        config.addProperty("thirdType", 1);
        products.put(productId, config);
    }

    private Object loggedIn(Call call, java.util.function.Supplier<Object> action) {
        return call.account == null ? call.fail(TOKEN_INVALID, "token invalid") : action.get();
    }

    private Object productConfig(Call call) {
        JsonObject config = products.get(call.param("productId"));
        return config == null ? call.fail(PRODUCT_NOT_FOUND, "product not found") : config;
    }

    private Order order(java.util.function.Predicate<Order> matches) {
        for (Order order : orders) {
            if (matches.test(order)) {
                return order;
            }
        }
        return null;
    }

    /** The order number the backend gave the game's order. */
    public synchronized String orderNo(String cpOrderNo) {
        Order order = order(o -> o.cpOrderNo.equals(cpOrderNo));
        return order == null ? null : order.orderNo;
    }

    private Object createOrder(Call call) {
        if (!products.containsKey(call.param("productId")) || call.param("cpOrderNo").isEmpty()) {
            return call.fail(PARAMETER_INVALID, "unknown product or order number");
        }
        Order order = new Order("VO" + (100000 + orders.size()), call.param("cpOrderNo"), call.param("productId"),
                call.account.openId);
        orders.add(order);
        JsonObject res = new JsonObject();
        res.add("credential", new JsonObject());
        JsonObject json = new JsonObject();
        json.addProperty("cpOrderNo", order.cpOrderNo);
        json.addProperty("createTime", order.createTime);
        json.addProperty("openId", order.openId);
        json.addProperty("orderNo", order.orderNo);
        json.addProperty("orderStatus", 0);
        json.addProperty("payTime", 0);
        json.addProperty("productId", order.productId);
        json.addProperty("productCount", 1);
        json.addProperty("purchaseChannel", 1);
        res.add("order", json);
        return res;
    }

    /** Google's purchase pays the order once; the same purchase again is already verified. */
    private Object verify(Call call) {
        Order order = order(o -> o.orderNo.equals(call.param("orderNo")));
        if (order == null || call.param("purchaseToken").isEmpty()) {
            return call.fail(ORDER_NOT_FOUND, "order not found");
        }
        if (order.payTime > 0) {
            call.fail(PURCHASE_ALREADY_VERIFIED, "order already paid");
            return true;
        }
        order.payTime = System.currentTimeMillis();
        return true;
    }

    private Object guestCheck(Call call) {
        // usable unless that guest id now belongs to a bound account
        for (Account account : accounts) {
            if (call.param("uniqueId").equals(account.uniqueId)) {
                return account.loginType == 1;
            }
        }
        return true;
    }

    private Object guestLogin(Call call) {
        String uniqueId = call.param("uniqueId");
        if (uniqueId.isEmpty()) {
            return call.fail(PARAMETER_INVALID, "uniqueId missing");
        }
        for (Account account : accounts) {
            if (account.loginType == 1 && uniqueId.equals(account.uniqueId)) {
                return login(call, account, false);
            }
        }
        Account account = new Account();
        account.loginType = 1;
        account.uniqueId = uniqueId;
        accounts.add(account);
        return login(call, account, true);
    }

    private Object thirdLogin(Call call, int type) {
        String token = call.param("token");
        if (token.isEmpty()) {
            return call.fail(PARAMETER_INVALID, "token missing");
        }
        for (Account account : accounts) {
            if (account.loginType == type && token.equals(account.thirdToken)) {
                return login(call, account, false);
            }
        }
        Account account = new Account();
        account.loginType = type;
        account.thirdToken = token;
        accounts.add(account);
        return login(call, account, true);
    }

    /** A new token for the account, unless it is being closed: then a trace to continue with. */
    private Object login(Call call, Account account, boolean register) {
        if (account.closedTime > 0) {
            traces.put(call.traceId, account);
            return call.fail(CLOSING_CONFIRM, "<b>This account is being closed.</b> Log in to keep it?");
        }
        String token = UUID.randomUUID().toString();
        tokens.values().remove(account);
        tokens.put(token, account);
        JsonObject res = new JsonObject();
        res.addProperty("cancelLogout", false);
        res.addProperty("register", register);
        res.addProperty("token", token);
        res.addProperty("openId", account.openId);
        res.addProperty("loginType", account.loginType);
        res.addProperty("thirdType", account.loginType == 1 ? 0 : account.loginType);
        return res;
    }

    private Object bind(Call call, int type) {
        if (call.account == null) {
            return call.fail(TOKEN_INVALID, "token invalid");
        }
        if (call.account.loginType != 1) {
            return call.fail(NOT_GUEST, "only a guest account can be bound");
        }
        for (Account account : accounts) {
            if (account.loginType == type && call.param("token").equals(account.thirdToken)) {
                return call.fail(ALREADY_BOUND, "this account is bound to another player");
            }
        }
        call.account.loginType = type;
        call.account.thirdToken = call.param("token");
        return true;
    }

    private Object continueLogin(Call call) {
        Account account = traces.remove(call.param("traceId"));
        if (account == null) {
            return call.fail(PARAMETER_INVALID, "unknown traceId");
        }
        account.closedTime = 0;
        return login(call, account, false);
    }

    private Object logoutCheck(Call call) {
        if (call.account == null) {
            return call.fail(TOKEN_INVALID, "token invalid");
        }
        int days;
        try {
            days = Integer.parseInt(call.param("waitingDays"));
        } catch (NumberFormatException e) {
            days = -1;
        }
        if (days < config.get("logoutMinWaitingDys").getAsInt() || days > config.get("logoutMaxWaitingDys").getAsInt()) {
            return call.fail(WAITING_DAYS_INVALID, "waiting days out of range");
        }
        call.account.waitingDays = days;
        JsonObject res = new JsonObject();
        res.addProperty("closedTime", System.currentTimeMillis() + days * 86_400_000L);
        res.addProperty("waitingDays", days);
        return res;
    }

    private Object logoutComplete(Call call) {
        if (call.account == null || call.account.waitingDays == 0) {
            return call.fail(call.account == null ? TOKEN_INVALID : PARAMETER_INVALID,
                    call.account == null ? "token invalid" : "close the account with logout/check first");
        }
        if (!Boolean.parseBoolean(call.param("cancel"))) {
            call.account.closedTime = System.currentTimeMillis() + call.account.waitingDays * 86_400_000L;
            tokens.values().remove(call.account);
        }
        call.account.waitingDays = 0;
        return true;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/voyage/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The client's signature: HMAC-SHA1 over "key=value&..." of its voyage-* headers, sorted. */
    static boolean signed(HttpExchange exchange, String appKey) throws Exception {
        TreeMap<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            String key = name.toLowerCase();
            if (key.startsWith("voyage-") && !key.equals("voyage-signature") && !values.get(0).isEmpty()) {
                headers.put(key, values.get(0));
            }
        });
        StringBuilder text = new StringBuilder();
        headers.forEach((key, value) -> text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(value));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = URLEncoder.encode(Base64.getEncoder().encodeToString(
                mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))), "utf-8");
        return expected.equals(exchange.getRequestHeaders().getFirst("voyage-signature"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/voyage/".length()).replaceAll("^/+", "");
        Function<Call, Object> route = routes.get(path);
        if (route == null || refuseEvents && path.equals("client/data")) {
            exchange.sendResponseHeaders(route == null ? 404 : 503, -1);
            exchange.close();
            return;
        }
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.startsWith("{")) {
            // a JSON body: its fields as parameters, objects and arrays as their JSON text
            com.google.gson.JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(field ->
                    params.put(field.getKey(), field.getValue().isJsonPrimitive()
                            ? field.getValue().getAsString() : field.getValue().toString()));
        } else {
            params.putAll(form(body));
        }
        JsonObject answer = new JsonObject();
        synchronized (this) {
            Call call = new Call(params, tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("voyage-client-token"))));
            Object result = null;
            try {
                if (!APP_ID.equals(exchange.getRequestHeaders().getFirst("voyage-app-id")) || !signed(exchange, APP_KEY)) {
                    call.fail(SIGNATURE_INVALID, "signature invalid");
                } else {
                    result = route.apply(call);
                }
            } catch (Exception e) {
                result = call.fail(PARAMETER_INVALID, String.valueOf(e.getMessage()));
            }
            answer.addProperty("code", call.code);
            answer.addProperty("message", call.message);
            answer.addProperty("traceId", call.traceId);
            answer.add("result", gson.toJsonTree(result));
        }
        byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new VoyageBackend().start(port);
        System.out.println("Voyage backend stand-in on http://127.0.0.1:" + port + "/voyage/");
    }
}
