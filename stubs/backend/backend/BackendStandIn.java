/*
 * Stand-in for the app's backend server, kept in memory, for the start command and the tests.
 * It serves the HTTP API that com.ixrozo.wtracker.api.ApiInterface calls, answering from state
 * built from a JSON seed (see stubs/backend/seed.json) and changed by the calls themselves.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {

    private static final String AVAILABLE = "available";
    private static final String IN_QUEUE = "in_queue";
    private static final String ACTIVE = "active";
    private static final String UNAVAILABLE = "unavailable";
    private static final long HOUR = 3600;
    private static final long DAY = 24 * HOUR;
    /** End time of a session that is still going on. */
    private static final long ONGOING = -1;
    private static final Pattern ID = Pattern.compile("/(\\d+)(?=/|$)");

    private static class Account {
        String email;
        String password;
        int points;
        boolean userRated;
        final List<Tracked> numbers = new ArrayList<>();
    }

    private static class Tracked {
        int id;
        String name;
        String number;
        long validUntil;
        boolean wantsOnline = true;
        boolean wantsOffline = true;
        /** Online sessions {start, end} in order of start; end is ONGOING while online. */
        final List<long[]> sessions = new ArrayList<>();
        final Trial trial = new Trial();
    }

    private static class Trial {
        String status = AVAILABLE;
        long startTime;
        int trialPeriod = 3;
        int videoLimit = 4;
        int minRating = 4;
        int queueHours = 48;
        int jumpHours = 6;
        int videosUsed;
    }

    private static class Token {
        Account account;
        long expiresAt;
    }

    /** An error answer: the HTTP status and the message of its APIError body. */
    private static class ApiException extends RuntimeException {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final long tokenValidity;
    private final int minimumVersion;
    private final int latestVersion;
    private final JsonArray offers;
    private final JsonArray redeemables;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService executor;

    private BackendStandIn(String seedJson) {
        long now = now();
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        tokenValidity = longOr(seed, "token_validity_seconds", DAY);
        JsonObject versions = seed.has("versions") ? seed.getAsJsonObject("versions") : new JsonObject();
        minimumVersion = (int) longOr(versions, "minimum", 0);
        latestVersion = (int) longOr(versions, "latest", 0);
        offers = seed.has("offers") ? seed.getAsJsonArray("offers") : new JsonArray();
        redeemables = seed.has("redeemables") ? seed.getAsJsonArray("redeemables") : new JsonArray();
        if (seed.has("accounts")) {
            for (JsonElement e : seed.getAsJsonArray("accounts")) {
                JsonObject a = e.getAsJsonObject();
                Account account = new Account();
                account.email = a.get("email").getAsString();
                account.password = a.get("password").getAsString();
                account.points = (int) longOr(a, "points", 0);
                account.userRated = a.has("user_rated") && a.get("user_rated").getAsBoolean();
                if (a.has("numbers")) {
                    for (JsonElement n : a.getAsJsonArray("numbers")) {
                        account.numbers.add(seedNumber(n.getAsJsonObject(), now));
                    }
                }
                accounts.add(account);
            }
        }
    }

    private Tracked seedNumber(JsonObject n, long now) {
        Tracked t = newNumber(n.get("name").getAsString(), n.get("number").getAsString());
        t.validUntil = n.has("valid_hours") ? now + hours(n, "valid_hours") : 0;
        t.wantsOnline = !n.has("wants_online") || n.get("wants_online").getAsBoolean();
        t.wantsOffline = !n.has("wants_offline") || n.get("wants_offline").getAsBoolean();
        if (n.has("sessions")) {
            for (JsonElement s : n.getAsJsonArray("sessions")) {
                JsonArray pair = s.getAsJsonArray();
                boolean ongoing = pair.size() < 2 || pair.get(1).isJsonNull();
                t.sessions.add(new long[] {now + pair.get(0).getAsLong(), ongoing ? ONGOING : now + pair.get(1).getAsLong()});
            }
            t.sessions.sort((x, y) -> Long.compare(x[0], y[0]));
        }
        if (n.has("free_trial")) {
            JsonObject f = n.getAsJsonObject("free_trial");
            Trial trial = t.trial;
            trial.status = f.has("status") ? str(f, "status") : AVAILABLE;
            trial.trialPeriod = (int) longOr(f, "trial_period", trial.trialPeriod);
            trial.videoLimit = (int) longOr(f, "video_limit", trial.videoLimit);
            trial.minRating = (int) longOr(f, "min_rating", trial.minRating);
            trial.queueHours = (int) longOr(f, "queue_hours", trial.queueHours);
            trial.jumpHours = (int) longOr(f, "jump_hours", trial.jumpHours);
            trial.videosUsed = (int) longOr(f, "videos_used", 0);
            if (f.has("start_in_hours")) {
                trial.startTime = now + hours(f, "start_in_hours");
            } else if (IN_QUEUE.equals(trial.status)) {
                trial.startTime = now + trial.queueHours * HOUR;
            }
        }
        return t;
    }

    private Tracked newNumber(String name, String number) {
        Tracked t = new Tracked();
        t.id = nextId++;
        t.name = name;
        t.number = number;
        return t;
    }

    public static BackendStandIn start(String seedJson) throws IOException {
        return start(seedJson, 0);
    }

    private static BackendStandIn start(String seedJson, int port) throws IOException {
        final BackendStandIn standIn = new BackendStandIn(seedJson);
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.executor = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        standIn.server.setExecutor(standIn.executor);
        standIn.server.createContext("/", standIn::handle);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(standIn.server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return standIn;
    }

    public String url() {
        InetAddress address = server.getAddress().getAddress();
        String host = address.getHostAddress();
        if (address instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        BackendStandIn standIn = start(seed, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(standIn.url());
        Thread.currentThread().join();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement answer;
        try {
            answer = route(exchange);
        } catch (ApiException e) {
            code = e.code;
            answer = error(code, e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            answer = error(code, "Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonElement route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = ID.matcher(path);
        int id = m.find() ? parseId(m.group(1)) : 0;
        String route = exchange.getRequestMethod() + " " + ID.matcher(path).replaceAll("/{id}");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        switch (route) {
            case "POST /api/login":
                return login(form(body));
            case "POST /api/forgot_password":
                return forgotPassword(form(body).get("email"));
            case "GET /api/upgrade_app":
                return upgradeApp(query.get("version_code"));
            case "GET /api/profile":
                return obj("email", user(token).email);
            case "GET /api/tracked_numbers":
                return trackedNumbers(user(token), query);
            case "POST /api/tracked_numbers":
                return addNumber(user(token), JsonParser.parseString(body).getAsJsonObject());
            case "GET /api/tracked_numbers/{id}/online_log":
                return onlineLog(find(user(token), id));
            case "POST /api/tracked_numbers/push_notifications":
                return pushNotifications(user(token), JsonParser.parseString(body).getAsJsonObject());
            case "GET /api/free_trial/offers":
                user(token);
                return offers;
            case "GET /api/free_trial/{id}": {
                Account account = user(token);
                return freeTrial(account, find(account, id));
            }
            case "POST /api/free_trial/{id}/claim":
                return claim(user(token), id);
            case "POST /api/free_trial/{id}/video_jump":
                return videoJump(find(user(token), id));
            case "POST /api/user_rated":
                user(token).userRated = true;
                return obj("status", "success");
            case "GET /api/tj/points":
                return success(obj("points", user(token).points));
            case "GET /api/tj/redeemables":
                user(token);
                return redeemables;
            case "POST /api/tj/redeem":
                return redeem(user(token), form(body));
            default:
                throw new ApiException(404, "Not found");
        }
    }

    private JsonElement login(Map<String, String> form) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(form.getOrDefault("email", ""))
                    && account.password.equals(form.get("password"))) {
                Token token = new Token();
                token.account = account;
                token.expiresAt = now() + tokenValidity;
                String key = UUID.randomUUID().toString();
                tokens.put(key, token);
                return obj("access_token", key, "expires_in", tokenValidity);
            }
        }
        throw new ApiException(401, "Wrong email or password.");
    }

    private JsonElement forgotPassword(String email) {
        if (email == null || email.trim().isEmpty()) {
            throw new ApiException(404, "Please enter your email address.");
        }
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email.trim())) {
                return obj("status", "success", "message", "A password reset link has been sent to " + account.email + ".");
            }
        }
        throw new ApiException(404, "No account is registered with " + email.trim() + ".");
    }

    private JsonElement upgradeApp(String versionCode) {
        if (versionCode == null) {
            throw new ApiException(422, "version_code is required.");
        }
        int version = Integer.parseInt(versionCode);
        return obj("message", version < minimumVersion ? "must" : version < latestVersion ? "optional" : "none");
    }

    private Account user(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || now() >= t.expiresAt) {
            if (t != null) {
                tokens.remove(token);
            }
            throw new ApiException(401, "Unauthorized: the access token is missing, unknown or expired.");
        }
        return t.account;
    }

    /** The user's number with that id, its free trial brought up to date. */
    private Tracked find(Account account, int id) {
        for (Tracked t : account.numbers) {
            if (t.id == id) {
                refresh(t);
                return t;
            }
        }
        throw new ApiException(404, "Tracked number not found.");
    }

    /** Moves the free trial on as time passes: queued, then active, then used up. */
    private static void refresh(Tracked t) {
        Trial trial = t.trial;
        long now = now();
        if (IN_QUEUE.equals(trial.status) && now >= trial.startTime) {
            trial.status = ACTIVE;
        }
        if (ACTIVE.equals(trial.status)) {
            long end = trial.startTime + trial.trialPeriod * DAY;
            t.validUntil = Math.max(t.validUntil, end);
            if (now >= end) {
                trial.status = UNAVAILABLE;
            }
        }
    }

    private JsonElement trackedNumbers(Account account, Map<String, String> query) {
        long page = Long.parseLong(query.getOrDefault("page", "1"));
        long size = Long.parseLong(query.getOrDefault("page_size", "10"));
        if (page < 1 || size < 1) {
            throw new ApiException(422, "page and page_size must be at least 1.");
        }
        JsonArray list = new JsonArray();
        for (long i = (page - 1) * size; i < Math.min(page * size, account.numbers.size()); i++) {
            Tracked t = account.numbers.get((int) i);
            refresh(t);
            list.add(numberJson(t));
        }
        return list;
    }

    private JsonElement addNumber(Account account, JsonObject body) {
        String name = str(body, "name").trim();
        String number = str(body, "number").trim();
        if (name.isEmpty() || number.isEmpty()) {
            throw new ApiException(422, "Both a name and a number are required.");
        }
        Tracked t = newNumber(name, number);
        account.numbers.add(t);
        return numberJson(t);
    }

    /** {last online start, last online end}; the end equals the start while online now. */
    private static long[] lastOnline(Tracked t) {
        if (t.sessions.isEmpty()) {
            return new long[] {0, 0};
        }
        long[] last = t.sessions.get(t.sessions.size() - 1);
        return new long[] {last[0], last[1] == ONGOING ? last[0] : last[1]};
    }

    private static JsonObject numberJson(Tracked t) {
        long[] last = lastOnline(t);
        return obj("id", t.id, "name", t.name, "number", t.number,
                "last_online_start_time", last[0], "last_online_end_time", last[1], "valid_until", t.validUntil,
                "wants_online_push_notification", t.wantsOnline, "wants_offline_push_notification", t.wantsOffline);
    }

    private static JsonElement onlineLog(Tracked t) {
        long now = now();
        long total = 0;
        JsonArray timings = new JsonArray();
        for (long[] s : t.sessions) {
            long end = s[1] == ONGOING ? now : s[1];
            total += end - s[0];
            JsonArray pair = new JsonArray();
            pair.add(s[0]);
            pair.add(end);
            timings.add(pair);
        }
        long[] last = lastOnline(t);
        return obj("tracked_number_id", t.id, "name", t.name, "number", t.number,
                "last_online_start_time", last[0], "last_online_end_time", last[1], "valid_until", t.validUntil,
                "wants_online_push_notifications", t.wantsOnline, "wants_offline_push_notifications", t.wantsOffline,
                "total_online_time", total, "timings", timings);
    }

    private JsonElement pushNotifications(Account account, JsonObject body) {
        Tracked t = find(account, parseId(str(body, "id")));
        String type = str(body, "notification_type");
        if (type.equals("WANTS_ONLINE_NOTIFICATION")) {
            t.wantsOnline = !t.wantsOnline;
            return success(obj("wants_online_push_notifications", t.wantsOnline));
        } else if (type.equals("WANTS_OFFLINE_NOTIFICATION")) {
            t.wantsOffline = !t.wantsOffline;
            return success(obj("wants_offline_push_notifications", t.wantsOffline));
        }
        return obj("status", "error", "message", "Unknown notification type: " + type);
    }

    private static JsonElement freeTrial(Account account, Tracked t) {
        Trial trial = t.trial;
        return obj("status", trial.status, "start_time", trial.startTime, "trial_period", trial.trialPeriod,
                "video_limit", trial.videoLimit, "min_rating", trial.minRating, "user_rated", account.userRated);
    }

    private JsonElement claim(Account account, int id) {
        Tracked t = find(account, id);
        if (!AVAILABLE.equals(t.trial.status)) {
            throw new ApiException(409, "The free trial can't be claimed, it is " + t.trial.status.replace('_', ' ') + ".");
        }
        t.trial.status = IN_QUEUE;
        t.trial.startTime = now() + t.trial.queueHours * HOUR;
        refresh(t);
        return freeTrial(account, t);
    }

    private JsonElement videoJump(Tracked t) {
        Trial trial = t.trial;
        if (!IN_QUEUE.equals(trial.status)) {
            throw new ApiException(409, "The free trial is not in the queue");
        }
        if (trial.videosUsed >= trial.videoLimit) {
            throw new ApiException(422, "Video limit reached");
        }
        trial.startTime -= trial.jumpHours * HOUR;
        trial.videosUsed++;
        refresh(t);
        return success(obj("start_time", trial.startTime));
    }

    private JsonElement redeem(Account account, Map<String, String> form) {
        Tracked t = find(account, parseId(form.get("tracked_number_id")));
        for (JsonElement e : redeemables) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("sku").getAsString().equals(form.get("sku"))) {
                int points = item.get("points").getAsInt();
                if (account.points < points) {
                    return obj("status", "error", "message", "You need " + points + " points for this.");
                }
                account.points -= points;
                t.validUntil = Math.max(now(), t.validUntil) + item.get("hours").getAsLong() * HOUR;
                return success(obj("points", account.points));
            }
        }
        throw new ApiException(404, "Unknown item " + form.get("sku") + ".");
    }

    private static JsonObject success(JsonObject data) {
        return obj("status", "success", "data", data);
    }

    private static JsonObject error(int code, String message) {
        return obj("status", code, "message", message);
    }

    /** A JSON object from key, value pairs; values are strings, numbers, booleans or JSON. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Number) {
                o.addProperty((String) pairs[i], (Number) value);
            } else if (value instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) value);
            } else if (value instanceof Boolean) {
                o.addProperty((String) pairs[i], (Boolean) value);
            } else {
                o.addProperty((String) pairs[i], (String) value);
            }
        }
        return o;
    }

    /** A string field, "" when absent or null. */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A tracked number id, or 0 (no number has it) when the text is not one. */
    private static int parseId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long longOr(JsonObject o, String key, long fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : fallback;
    }

    /** A seed value in hours, as seconds. */
    private static long hours(JsonObject o, String key) {
        return Math.round(o.get(key).getAsDouble() * HOUR);
    }

    private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
