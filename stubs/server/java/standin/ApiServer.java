package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the game platform's HTTP API, every host of it on one port: the SDK settings file
 * (version/{gameCode}/{version}.json) and the member, guest, payment and task services under
 * /v2/{gameCode}/. It keeps accounts, guests, tokens, roles, questions and purchases in memory,
 * made only from what it was sent or what a test set. Form and query names arrive with the "wg_"
 * prefix the SDK's signing adds; replies have the SDK's shape {status, code, message,
 * responseTime, data}, status 1 for success.
 */
public class ApiServer extends HttpStandin {
    /** The code of every failure that has no code of its own. */
    public static final int FAIL = 1000;
    /** Unknown or expired access token: the SDK refreshes its token and sends the call again. */
    public static final int TOKEN_EXPIRED = 1006;
    /** A purchase already recorded, and purchase data that cannot be read: the SDK drops its cached copy. */
    public static final int PURCHASE_DONE = 1357, PURCHASE_INVALID = 1363;

    // settings file: menu switches (1 on), debug env (md5 of "2.2.0." + secret + ".dev" turns the
    // test URLs on), log flag, and the role-id map and purchase cache times (seconds)
    public volatile List<Integer> menu;
    public volatile String env;
    public volatile boolean log;
    public volatile long roleIdMapTime, purchaseTime;

    /** The game secret; when set, a /v2/ call whose wg_sig is not the SDK's signature fails. */
    public volatile String secret;
    /** Lifetime of a new access token, in seconds. */
    public volatile long tokenSeconds = 3600;
    /** How long after a question the next may be asked, in seconds. */
    public volatile long questionFreezeSeconds = 180;
    /** Question groups (id to name) and each group's servers (group id to server id to name). */
    public final Map<String, String> groups = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> servers = new LinkedHashMap<>();
    /** Question categories (key to label) and each category's types (key to type id to type fields). */
    public final Map<String, String> categories = new LinkedHashMap<>();
    public final Map<String, Map<String, Map<String, String>>> types = new LinkedHashMap<>();
    /** Server codes by server group + "/" + role id, for roles not set through member/set-role. */
    public final Map<String, String> serverCodes = new ConcurrentHashMap<>();
    /** Price of a product id, given as twd_money in the payment list. */
    public final Map<String, Double> prices = new ConcurrentHashMap<>();
    /** Endpoint (e.g. "payment/google") to a code it fails with, whatever it was sent. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** Questions from service/create, and the replies a test gives them (counted by get-reply-notify). */
    public final List<Question> questions = new CopyOnWriteArrayList<>();
    public final Map<Question, String> replies = new ConcurrentHashMap<>();
    /** Purchases from payment/google. */
    public final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    /** A platform or third-party account (uid a number) or a guest (uid "G" + number). */
    public static class Account {
        public final String uid;
        public String username, password;
        public boolean frozen, playedGame;
        public int logins;
        /** Role id to server code, from member/set-role. */
        public final Map<String, String> roles = new HashMap<>();

        Account(String uid) {
            this.uid = uid;
        }
    }

    public record Question(String uid, String serverCode, String category, String type, String title, String content) {
    }

    /** time in seconds; orderId and productId read from the purchase data. */
    public record Purchase(String uid, String serverCode, String roleName, String orderId, String productId,
                           String data, String signature, String orderPayId, long time) {
    }

    private final Map<String, Account> accounts = new HashMap<>(), social = new HashMap<>(), guests = new HashMap<>();
    private final Map<String, Account> tokenOwners = new HashMap<>(), refreshOwners = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private int lastUid = 100000;

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.listen(port);
        return server;
    }

    /** The platform account registered under this username, or null. */
    public synchronized Account account(String username) {
        return accounts.get(username);
    }

    public synchronized Account guest(String guestId) {
        return guests.get(guestId);
    }

    /** The code the last sms/send generated for this zone and cellphone, or null. */
    public synchronized String smsCode(String zone, String cellphone) {
        return smsCodes.get(zone + " " + cellphone);
    }

    /** Makes every access token given so far expired: the next call with one answers code 1006. */
    public synchronized void expireTokens() {
        tokenExpiry.replaceAll((token, time) -> 0L);
    }

    /** Gives the account the username and password sent, and answers its uid and username. */
    private Map<String, Object> named(Account a, Request r, Map<String, Object> data) {
        a.username = p(r, "username");
        a.password = p(r, "password");
        accounts.put(a.username, a);
        data.put("platform_uid", a.uid);
        data.put("username", a.username);
        return data;
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    protected synchronized void answer(Request r, HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        String[] parts = r.path.split("/");
        if (parts.length == 4 && parts[1].equals("version")) {
            Map<String, Object> cache = new LinkedHashMap<>();
            cache.put("role_id_map", roleIdMapTime);
            cache.put("purchase", purchaseTime);
            reply.put("menu", menu);
            reply.put("env", env);
            reply.put("log", log);
            reply.put("cache", cache);
        } else if (parts.length == 5 && parts[1].equals("v2")) {
            String endpoint = parts[3] + "/" + parts[4];
            reply.put("status", 1);
            reply.put("code", 0);
            reply.put("message", "");
            reply.put("responseTime", System.currentTimeMillis() / 1000);
            try {
                if (failures.containsKey(endpoint)) throw new Failure(failures.get(endpoint), endpoint + " failed");
                if (secret != null && !signed(r)) throw new Failure(FAIL, "invalid signature");
                Object data = data(endpoint, r);
                if (data == null) {
                    send(exchange, 404, "text/plain", ("no endpoint " + endpoint).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                reply.put("data", data);
            } catch (Failure f) {
                reply.put("status", 0);
                reply.put("code", f.code);
                reply.put("message", f.getMessage());
            }
        } else {
            send(exchange, 404, "text/plain", ("no page " + r.path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** The data of a successful reply, or null for an endpoint the platform does not have. */
    private Object data(String endpoint, Request r) {
        Map<String, Object> data = new LinkedHashMap<>();
        Account a;
        switch (endpoint) {
            case "platform/register":
                if (accounts.containsKey(p(r, "username"))) throw new Failure(FAIL, "account already exists");
                return named(new Account(String.valueOf(++lastUid)), r, data);
            case "platform/login":
                a = accounts.get(p(r, "username"));
                if (a == null) throw new Failure(FAIL, "account does not exist");
                if (!a.password.equals(p(r, "password"))) throw new Failure(FAIL, "wrong password");
                return session(a, true);
            case "platform/refresh-token":
                a = refreshOwners.remove(p(r, "refresh_token"));
                if (a == null) throw new Failure(FAIL, "invalid refresh token");
                return session(a, true);
            case "third-party/register":
                a = social.get(p(r, "source") + "/" + p(r, "open_id"));
                boolean exist = a != null;
                if (!exist) social.put(p(r, "source") + "/" + p(r, "open_id"), a = new Account(String.valueOf(++lastUid)));
                return session(a, exist);
            case "third-party/bind-account":
                a = caller(r);
                if (accounts.containsKey(p(r, "username"))) throw new Failure(FAIL, "account already exists");
                return named(a, r, data);
            case "guest/create":
                a = new Account("G" + (++lastUid));
                a.password = Long.toString(1000000000L + random.nextInt(900000000));
                guests.put(a.uid, a);
                data.put("guest_id", a.uid);
                data.put("password", a.password);
                return data;
            case "guest/login":
                a = guest(r, true);
                data = session(a, true);
                data.put("guest_id", a.uid);
                return data;
            case "guest/bind-account": {
                Account guest = guest(r, false);
                a = accounts.get(p(r, "username"));
                if (a == null) throw new Failure(FAIL, "account does not exist");
                if (!a.password.equals(p(r, "password"))) throw new Failure(FAIL, "wrong password");
                a.roles.putAll(guest.roles);
                return session(a, true);
            }
            case "guest/freeze":
                a = guest(r, true);
                a.frozen = true;
                data.put("guest_id", a.uid);
                return data;
            case "guest/get-server-code":
            case "member/get-server-code": {
                a = caller(r);
                String code = a.roles.get(p(r, "role_id"));
                if (code == null) code = serverCodes.get(p(r, "server_group") + "/" + p(r, "role_id"));
                if (code == null) throw new Failure(FAIL, "role not found");
                data.put("server_code", code);
                return data;
            }
            case "member/set-role":
                a = caller(r);
                a.roles.put(p(r, "role_id"), p(r, "server_code"));
                a.playedGame = true;
                data.put("server_code", p(r, "server_code"));
                return data;
            case "sms/send": {
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(p(r, "zone") + " " + p(r, "cellphone"), code);
                return data;
            }
            case "sms/validate":
                if (!p(r, "code").equals(smsCodes.get(p(r, "zone") + " " + p(r, "cellphone")))) {
                    throw new Failure(FAIL, "wrong verification code");
                }
                return data;
            case "game/get-servers":
                caller(r);
                data.put("groups", groups);
                data.put("servers", servers);
                return data;
            case "service/get-categories":
                caller(r);
                data.put("categories", categories);
                data.put("types", types);
                return data;
            case "service/get-reply-notify": {
                a = caller(r);
                int count = 0;
                for (Question q : questions) if (q.uid().equals(a.uid) && replies.containsKey(q)) count++;
                data.put("count", count);
                data.put("link", url() + "/service/replies?uid=" + a.uid);
                return data;
            }
            case "service/create":
                a = caller(r);
                questions.add(new Question(a.uid, p(r, "server_code"), p(r, "category"), p(r, "type"), p(r, "title"), p(r, "content")));
                data.put("unfreeze_time", System.currentTimeMillis() / 1000 + questionFreezeSeconds);
                return data;
            case "payment/get-list": {
                a = caller(r);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Purchase p : purchases) {
                    if (!p.uid().equals(a.uid) || !(p(r, "server_code").isEmpty() || p(r, "server_code").equals(p.serverCode()))) continue;
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("order_id", p.orderId());
                    info.put("order_pay_id", p.orderPayId());
                    info.put("server_code", p.serverCode());
                    info.put("twd_money", prices.getOrDefault(p.productId(), 0.0));
                    info.put("exchange_status", 1);
                    info.put("exchange_finished_date", p.time());
                    list.add(info);
                }
                return list;
            }
            case "payment/google": {
                a = caller(r);
                JsonObject json;
                try {
                    json = new JsonParser().parse(p(r, "inapp_purchase_data")).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Failure(PURCHASE_INVALID, "invalid purchase data");
                }
                if (p(r, "inapp_data_signature").isEmpty()) throw new Failure(PURCHASE_INVALID, "invalid purchase signature");
                for (Purchase p : purchases) {
                    if (p.data().equals(p(r, "inapp_purchase_data"))) throw new Failure(PURCHASE_DONE, "purchase already processed");
                }
                Purchase purchase = new Purchase(a.uid, p(r, "server_code"), p(r, "role_name"), text(json, "orderId"),
                        text(json, "productId"), p(r, "inapp_purchase_data"), p(r, "inapp_data_signature"),
                        "P" + (++lastUid), System.currentTimeMillis() / 1000);
                purchases.add(purchase);
                data.put("order_pay_id", purchase.orderPayId());
                return data;
            }
            case "task/add-value":
                caller(r);
                return data;
            default:
                return null;
        }
    }

    /** A form field or query parameter, sent with or without the "wg_" prefix; "" when absent. */
    private static String p(Request r, String name) {
        String value = r.get("wg_" + name);
        if (value == null) value = r.get(name);
        return value == null ? "" : value;
    }

    /** Whether wg_sig is the MD5 of every other field, "wg_" cut off, sorted and joined as k=v&..., and the secret. */
    private boolean signed(Request r) {
        Map<String, String> fields = new TreeMap<>();
        for (Map<String, String> m : List.of(r.query, r.form)) {
            m.forEach((name, value) -> fields.put(name.startsWith("wg_") ? name.substring(3) : name, value));
        }
        String sig = fields.remove("sig");
        StringBuilder text = new StringBuilder();
        fields.forEach((name, value) -> text.append(text.length() > 0 ? "&" : "").append(name).append('=').append(value));
        return md5(text + secret).equals(sig);
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : "";
    }

    /** Whom a call is from: the owner of a live access token, else the guest named by guest_id. */
    private Account caller(Request r) {
        String token = p(r, "access_token");
        if (!token.isEmpty()) {
            if (tokenExpiry.getOrDefault(token, 0L) < System.currentTimeMillis()) {
                throw new Failure(TOKEN_EXPIRED, "access token expired");
            }
            return tokenOwners.get(token);
        }
        Account guest = guests.get(p(r, "guest_id"));
        if (guest == null) throw new Failure(FAIL, "not logged in");
        return guest;
    }

    /** The guest named by guest_id, checked against the MD5 of its recover code when asked. */
    private Account guest(Request r, boolean checkPassword) {
        Account guest = guests.get(p(r, "guest_id"));
        if (guest == null) throw new Failure(FAIL, "guest does not exist");
        if (guest.frozen) throw new Failure(FAIL, "guest account is frozen");
        if (checkPassword && !md5(guest.password).equalsIgnoreCase(p(r, "password"))) throw new Failure(FAIL, "wrong password");
        return guest;
    }

    /** New tokens for an account, in the login reply's data. */
    private Map<String, Object> session(Account a, boolean exist) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        tokenOwners.put(access, a);
        tokenExpiry.put(access, System.currentTimeMillis() + tokenSeconds * 1000);
        refreshOwners.put(refresh, a);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("platform_uid", a.uid);
        data.put("username", a.username);
        data.put("accessToken", access);
        data.put("refreshToken", refresh);
        data.put("accessTokenExpired", tokenSeconds);
        data.put("refreshTokenExpired", 30L * 24 * 3600);
        data.put("exist", exist);
        data.put("played_game", a.playedGame);
        data.put("first_login", a.logins++ == 0);
        return data;
    }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
