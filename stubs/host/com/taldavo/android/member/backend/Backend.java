/*
 * Stand-in for the telehealth service's backend, which can't be had: a small working replacement that
 * serves the REST requests the app's responders send (JSON over HTTP, Basic auth) from in-memory state
 * seeded by backend-seed.json. It binds 127.0.0.1 on a free port. Each group of requests lives in its
 * own class (AnonApi, ...), registered in the constructor.
 */
package com.taldavo.android.member.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A request as the handlers see it: verb, path, matched groups, params, credentials, body parts. */
    public static class Call {
        public final String method;
        public final String path;
        public Matcher match;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String user;
        public String password;

        Call(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        public String group(int i) {
            return match.group(i);
        }
    }

    /** An answer: status and body (JSON, text or bytes). */
    public static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply json(int status, Object body) {
            String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Reply ok(Object body) {
            return json(200, body);
        }

        public static Reply empty(int status) {
            return new Reply(status, new byte[0], "text/plain");
        }

        public static Reply bytes(byte[] body, String type) {
            return new Reply(200, body, type);
        }

        /** An error with the RestClientError body the app parses. */
        public static Reply error(int status, String olcError, String message) {
            JsonObject error = new JsonObject();
            if (olcError != null) {
                error.addProperty("olcError", olcError);
            }
            if (message != null) {
                error.addProperty("message", message);
            }
            return json(status, error);
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    /** Every request served, as "VERB path", for a run to read back. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** The seed data, changed in place as requests change the state. */
    public final JsonObject data;
    /** The time in millis by which things that take time (an eligibility check...) are done; the host may set it. */
    public volatile java.util.function.LongSupplier clock = System::currentTimeMillis;

    public Backend() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("backend-seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        new AnonApi(this).register();
        new MemberApi(this).register();
        new SettingsApi(this).register();
        new UmbrellaApi(this).register();
        new AppointmentsApi(this).register();
        new DependentsApi(this).register();
        new HealthPlanApi(this).register();
        new EnrollmentApi(this).register();
        new MessagesApi(this).register();
        new ProvidersApi(this).register();
        new MatchmakerApi(this).register();
        new SignInApi(this).register();
        new LegacyApi(this).register();
        new VisitApi(this).register();
        new HealthSummaryApi(this).register();
        new VisitRoomApi(this).register();
        new ParticipantApi(this).register();
    }

    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The umbrella service's REST root on this same server. */
    public String umbrellaUrl() {
        return baseUrl() + "/umbrella/restws";
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** Device tokens issued at login, each to one account key. */
    final Map<String, String> deviceTokens = new java.util.concurrent.ConcurrentHashMap<>();

    /** The account record ({accountKey, password, member, ...}) whose member credentials the call carries, or null. */
    public JsonObject account(Call call) {
        if (call.user == null || !call.user.equals(deviceTokens.get(call.password))) {
            return null;
        }
        return accountByKey(call.user);
    }

    public JsonObject accountByKey(String accountKey) {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            if (accountKey.equals(account.getAsJsonObject().get("accountKey").getAsString())) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    /** Issues a device token for an account (keeping the one the device already holds for it). */
    String issueDeviceToken(String accountKey, String held) {
        if (held != null && accountKey.equals(deviceTokens.get(held))) {
            return held;
        }
        String token = java.util.UUID.randomUUID().toString();
        deviceTokens.put(token, accountKey);
        return token;
    }

    /** A new identity {encryptedId, persistentId} for something the stand-in creates. */
    public JsonObject newIdentity(String prefix) {
        JsonObject id = new JsonObject();
        String persistent = prefix + "-" + nextId.incrementAndGet();
        id.addProperty("persistentId", persistent);
        id.addProperty("encryptedId", "enc-" + persistent);
        return id;
    }

    private final java.util.concurrent.atomic.AtomicInteger nextId = new java.util.concurrent.atomic.AtomicInteger(1000);

    /** True when the call carries the anonymous credentials of the app's installation. */
    boolean isAnonymous(Call call) {
        return data.get("anonUser").getAsString().equals(call.user)
                && data.get("anonPassword").getAsString().equals(call.password);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        Reply reply;
        try {
            readRequest(exchange, call);
            log.add(call.method + " " + call.path);
            reply = refusal(call);
            if (reply == null) {
                reply = dispatch(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, null, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * What the service answers before serving a request, from its own state: 503 to every request during the
     * installation's maintenance period ({from, until} on the clock), 400 to an app whose version (its
     * X-Client-Version header) the installation's supportedAndroidVersions leave out, and 503 to the member
     * requests of an account that is locked or has mobile access disabled. Null when the request is served.
     */
    private Reply refusal(Call call) {
        JsonObject config = data.getAsJsonObject("installationConfig");
        JsonObject maintenance = config.getAsJsonObject("maintenance");
        long now = clock.getAsLong();
        if (now >= maintenance.get("from").getAsLong() && now < maintenance.get("until").getAsLong()) {
            return refused(503, "AUTH_SCHEDULED_DOWNTIME", "The service is down for scheduled maintenance");
        }
        String version = call.headers.get("x-client-version");
        if (version != null && version.startsWith("A") && !inVersionSet(version, config.get("supportedAndroidVersions").getAsString())) {
            return Reply.error(400, "VERSION_INCOMPATIBLE", "This version of the app is no longer supported");
        }
        JsonObject account = account(call);
        return account == null ? null : accountRefusal(account);
    }

    /** 503 for an account that is locked or has mobile access disabled (login and the member's requests); else null. */
    Reply accountRefusal(JsonObject account) {
        if (account.has("locked") && account.get("locked").getAsBoolean()) {
            return refused(503, "AUTH_ACCOUNT_LOCKED", "The account is locked");
        }
        if (account.has("mobileAccessDisabled") && account.get("mobileAccessDisabled").getAsBoolean()) {
            return refused(503, "AUTH_IOS_DISABLED", "Mobile access is not enabled for the account");
        }
        return null;
    }

    /** An error whose body also tells the installation's customer support phone. */
    private Reply refused(int status, String olcError, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("olcError", olcError);
        error.addProperty("message", message);
        error.add("csrPhoneNumber", data.getAsJsonObject("installationConfig").get("csrPhoneNumber"));
        return Reply.json(status, error);
    }

    /**
     * Whether a version such as "A1.0.0" is in a set such as "A1.0.0-A1.9.9,A2.0.0" (ranges, either end open, and
     * single versions); a range of another component (the first letter) holds none of its versions.
     */
    private static boolean inVersionSet(String version, String set) {
        for (String range : set.split(",")) {
            int dash = range.indexOf('-');
            String low = dash < 0 ? range : range.substring(0, dash);
            String high = dash < 0 ? range : range.substring(dash + 1);
            if ((low.isEmpty() ? high : low).charAt(0) == version.charAt(0)
                    && (low.isEmpty() || compareVersions(low, version) <= 0) && (high.isEmpty() || compareVersions(version, high) <= 0)) {
                return true;
            }
        }
        return false;
    }

    /** Orders two versions of one component by major, minor and revision. */
    private static int compareVersions(String a, String b) {
        String[] x = a.substring(1).split("\\.");
        String[] y = b.substring(1).split("\\.");
        for (int i = 0; i < 3; i++) {
            int order = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private Reply dispatch(Call call) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(call.path);
            if (matcher.matches()) {
                pathKnown = true;
                if (route.method.equals(call.method)) {
                    call.match = matcher;
                    return route.handler.handle(call);
                }
            }
        }
        return Reply.error(pathKnown ? 405 : 404, null, call.method + " " + call.path + " is not served");
    }

    private static void readRequest(HttpExchange exchange, Call call) throws IOException {
        exchange.getRequestHeaders().forEach((k, v) -> call.headers.put(k.toLowerCase(), v.get(0)));
        String auth = call.headers.get("authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            call.user = pair.substring(0, colon);
            call.password = pair.substring(colon + 1);
        }
        parseForm(exchange.getRequestURI().getRawQuery(), call);
        byte[] body = readAll(exchange.getRequestBody());
        String type = call.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), call);
        } else if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, call);
        }
    }

    static void parseForm(String form, Call call) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            call.params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in on its own until the process is stopped; prints its base URL. */
    public static void main(String[] args) throws IOException {
        Backend backend = start();
        System.out.println("Backend stand-in at " + backend.baseUrl() + " (umbrella " + backend.umbrellaUrl() + ")");
    }
}
