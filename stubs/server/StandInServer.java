/*
 * Serves JSON, HTML, PDF and file replies from a loopback JDK HTTP server: handle splits the raw
 * request target into a decoded path and a query map, and route picks a branch by the first path
 * segment and, under api, by "METHOD path". Any exception becomes a 500 reply. Api calls other
 * than sign-in, region, SSO lookup, code resend, password reset and anonymous dispatch links need
 * a live session from the X-Gatekeeper-Session header. Later calls change the seed JSON read by
 * start in place, such as dispatch status and two-factor settings. Uploads need a policy from
 * media/uploadparams, and downloads need a signature from media/downloadurl.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the company's server that GatekeeperApiClient calls (sign-in, password reset and two-factor
 * codes, single sign-on page, form library, groups, dispatches, lists and lookups, media store
 * with signed URLs, form results and their PDF reports), for an account's own direct-post
 * endpoint (SubmissionUtils) and for a remote list's own URL (remotelists/<globalListId>).
 * A JDK HTTP server on 127.0.0.1, seeded from the data folder (stubs/server/data, or the folder
 * named by the system property standin.data). What it keeps (sessions, media, results, dispatch
 * states) lives in memory; start() begins afresh.
 */
public final class StandInServer {

    private static final String SESSION_HEADER = "X-Gatekeeper-Session";
    private static final long SESSION_MILLIS = 12 * 60 * 60 * 1000L;

    private static final String TERMS_PAGE = "<html><body><h2>Terms and Conditions</h2>"
            + "<p>Forms and data you submit are kept for your organisation.</p></body></html>";
    private static final String SSO_PAGE = "<html><body><h2>%s sign-on</h2>%s"
            + "<form method=\"post\" action=\"/sso/%s\">User name <input name=\"username\"><br>"
            + "Password <input name=\"password\" type=\"password\"><br><input type=\"submit\" value=\"Sign in\"></form></body></html>";

    private static HttpServer server;
    private static File dataDir;
    private static String baseUrl;

    private static JsonArray users;
    private static JsonArray accounts;
    private static JsonArray orgs;
    private static JsonArray formEntries;
    private static JsonArray groups;
    private static JsonArray dispatches;
    private static JsonObject lists;

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> submissions = Collections.synchronizedMap(new LinkedHashMap<>());
    // "bucket/key" -> bytes
    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    // signature -> "bucket/key"
    private static final Map<String, String> signatures = new ConcurrentHashMap<>();
    // upload policy -> keys uploaded with it
    private static final Map<String, List<String>> policies = new ConcurrentHashMap<>();
    private static final List<JsonObject> directPosts = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> deviceRegistrations = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> ssoSignedIn = ConcurrentHashMap.newKeySet();

    private static final class Session {
        JsonObject user;
        int accountId;
        long expires;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StandInServer() {
    }

    /**
     * Reads the data folder and serves on 127.0.0.1:port (0 for a free port); gives the port.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        dataDir = new File(System.getProperty("standin.data", "stubs/server/data"));
        if (!new File(dataDir, "users.json").isFile())
            throw new IOException("No server data in " + dataDir.getAbsolutePath());
        users = readJson("users.json").getAsJsonArray();
        accounts = readJson("accounts.json").getAsJsonArray();
        orgs = readJson("orgs.json").getAsJsonArray();
        formEntries = readJson("forms.json").getAsJsonArray();
        groups = readJson("groups.json").getAsJsonArray();
        dispatches = readJson("dispatches.json").getAsJsonArray();
        lists = readJson("lists.json").getAsJsonObject();
        sessions.clear();
        submissions.clear();
        media.clear();
        signatures.clear();
        policies.clear();
        directPosts.clear();
        deviceRegistrations.clear();
        passwordResets.clear();
        ssoSignedIn.clear();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + baseUrl);
        Thread.currentThread().join();
    }

    // ---- what it kept, for tests

    /** http://127.0.0.1:PORT/ */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /** Form results by submission id, as posted, with "userName", "client", "receivedAt" and "media". */
    public static Map<String, JsonObject> getSubmissions() {
        synchronized (submissions) {
            return new LinkedHashMap<>(submissions);
        }
    }

    /** Uploaded files by "bucket/key": "media/<file>", or "direct/<file>" for direct posts. */
    public static Map<String, byte[]> getMedia() {
        return new HashMap<>(media);
    }

    public static String getDispatchStatus(int dispatchId) {
        JsonObject d = find(dispatches, "id", String.valueOf(dispatchId));
        return d != null ? str(d, "status") : null;
    }

    public static List<String> getDeviceRegistrations() {
        return new ArrayList<>(deviceRegistrations);
    }

    /** User names whose password reset was requested. */
    public static List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    public static List<JsonObject> getDirectPosts() {
        return new ArrayList<>(directPosts);
    }

    // ---- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // read from the raw request line: URI would take the host out of "//api/..."
            String[] target = ex.getRequestURI().toString().split("\\?", 2);
            String path = URLDecoder.decode(target[0].replace("+", "%2B"), "UTF-8").replaceAll("^/|/$", "");
            reply = route(ex.getRequestMethod(), path, form(target.length > 1 ? target[1] : null), ex.getRequestBody().readAllBytes(), ex.getRequestHeaders());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet())
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static Reply route(String method, String path, Map<String, String> q, byte[] body, Headers headers) throws IOException {
        String[] p = path.split("/");
        switch (p[0]) {
            case "terms":
                return html(TERMS_PAGE);
            case "sso":
                return p.length == 2 ? ssoPage(method, p[1], body) : error(404, "Not found");
            case "files":
                return files(method, p, q, body, headers);
            case "directpost":
                return directPost(p, body, headers);
            case "remotelists":
                return p.length == 2 ? dataSource(p[1], q.get("search")) : error(404, "Not found");
            case "api":
                break;
            default:
                return error(404, "Not found: " + path);
        }
        if (p.length < 2)
            return error(404, "Not found");
        String call = method + " " + path.substring(4);

        // calls made before there is a session
        if (call.equals("POST authenticate"))
            return authenticate(object(body));
        if (call.equals("GET region"))
            return user(q.get("username")) != null ? ok(obj("url", baseUrl)) : error(404, "Unknown user");
        if (call.equals("GET sso")) {
            JsonObject org = find(orgs, "code", q.get("code"));
            return org != null ? ok(obj("ssoUrl", str(org, "ssoUrl").replace("{base}", baseUrl))) : error(404, "Unknown organisation code");
        }
        if (call.equals("POST resendcode"))
            return resendCode(object(body));
        if (call.equals("POST resetpassword")) {
            JsonObject user = user(str(object(body), "username"));
            if (user == null)
                return error(404, "There is no user with this user name.");
            passwordResets.add(str(user, "userName"));
            return ok(obj("sent", true));
        }
        if (p[1].equals("anondispatch") && p.length >= 3 && !p[2].equals("globallists"))
            return anonDispatch(method, p, body);

        Session s = sessions.get(String.valueOf(headers.getFirst(SESSION_HEADER)));
        if (s == null)
            return error(401, "Not signed in, or signed in on another device");
        if (s.expires < System.currentTimeMillis())
            return error(403, "Session expired");
        JsonObject user = s.user;
        int n = p.length;
        String what = p[1];

        if (what.equals("tfa"))
            return twoFactor(method + " " + path.substring("api/tfa".length()), q, user);
        if (call.equals("GET forms"))
            return ok(obj("forms", formList(s.accountId, null)));
        if (method.equals("GET") && what.equals("forms") && n == 3) {
            JsonObject def = formDef(p[2]);
            return def != null ? ok(withEntry(def, p[2], "createdAt", "updatedAt")) : error(404, "No form " + p[2]);
        }
        if (method.equals("GET") && what.equals("forms") && n == 4 && p[3].equals("version")) {
            JsonObject def = formDef(p[2]);
            return def != null ? ok(obj("version", def.get("version"))) : error(404, "No form " + p[2]);
        }
        if (call.equals("GET librarygroups")) {
            JsonArray out = new JsonArray();
            for (JsonObject g : objects(groups)) {
                if (ofAccount(g, s.accountId)) {
                    JsonObject o = obj("id", g.get("id"));
                    o.add("name", g.get("name"));
                    out.add(o);
                }
            }
            return ok(obj("groups", out));
        }
        if (method.equals("GET") && what.equals("librarygroups") && n == 3) {
            JsonObject g = find(groups, "id", p[2]);
            if (g == null || !ofAccount(g, s.accountId))
                return error(404, "No library " + p[2]);
            Set<Integer> ids = new HashSet<>();
            for (JsonElement id : g.getAsJsonArray("formIds"))
                ids.add(id.getAsInt());
            return ok(obj("forms", formList(s.accountId, ids)));
        }
        if (call.equals("GET dispatches")) {
            JsonArray out = new JsonArray();
            for (JsonObject d : objects(dispatches)) {
                String status = str(d, "status");
                if (d.get("userId").getAsInt() == user.get("userId").getAsInt() && ofAccount(d, s.accountId)
                        && !status.equals("Recalled") && !status.equals("Completed")) {
                    JsonObject def = formDef(str(d, "formId"));
                    JsonObject o = d.deepCopy();
                    o.remove("anonToken");
                    o.addProperty("formName", str(def, "formName"));
                    o.add("version", def.get("version"));
                    if (!o.has("displayMask"))
                        o.add("displayMask", def.get("displayMask"));
                    out.add(o);
                }
            }
            return ok(obj("dispatches", out));
        }
        if (what.equals("dispatches") && n >= 3) {
            JsonObject d = find(dispatches, "id", p[2]);
            if (d == null || d.get("userId").getAsInt() != user.get("userId").getAsInt())
                return error(404, "No dispatch " + p[2]);
            if (method.equals("GET") && n == 3)
                return ok(dispatchForm(d));
            if (method.equals("PUT") && n == 4 && p[3].equals("status"))
                return setStatus(d, body);
            if (method.equals("POST") && n == 4 && p[3].equals("recall")) {
                if (str(d, "status").equals("Completed"))
                    return ok(obj("recalled", false));
                d.addProperty("status", "Recalled");
                return ok(obj("recalled", true));
            }
        }
        if (call.equals("GET media/uploadparams")) {
            String policy = UUID.randomUUID().toString();
            policies.put(policy, Collections.synchronizedList(new ArrayList<>()));
            JsonObject o = obj("url", baseUrl + "files");
            o.addProperty("policy", policy);
            o.addProperty("expiration", s.expires);
            return ok(o);
        }
        if (call.equals("GET media/downloadurl")) {
            String bucket = q.get("bucket");
            String key = q.get("key");
            if (mediaBytes(bucket, key) == null)
                return error(404, "No file " + key);
            String signature = UUID.randomUUID().toString();
            signatures.put(signature, bucket + "/" + key);
            return ok(obj("url", baseUrl + "files/" + bucket + "/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20") + "?signature=" + signature));
        }
        if (call.equals("POST formresults")) {
            JsonObject result = object(body);
            String id = str(result, "submissionId");
            if (id.isEmpty())
                id = UUID.randomUUID().toString();
            result.addProperty("submissionId", id);
            result.add("userName", user.get("userName"));
            result.addProperty("client", headers.getFirst("X-Gatekeeper-Client"));
            result.addProperty("receivedAt", System.currentTimeMillis());
            JsonArray keys = new JsonArray();
            for (String key : policies.getOrDefault(str(result, "mediaPolicy"), new ArrayList<>()))
                keys.add(key);
            result.add("media", keys);
            submissions.put(id, result);
            JsonObject d = find(dispatches, "id", str(result, "dispatchId"));
            if (d != null)
                d.addProperty("status", "Completed");
            return json(201, obj("submissionId", id));
        }
        if (call.equals("POST formresults/track"))
            return ok(new JsonObject());
        if (method.equals("GET") && what.equals("formresults") && n == 4 && p[3].equals("pdf")) {
            JsonObject result = submissions.get(p[2]);
            if (result == null)
                return error(404, "No result " + p[2]);
            return new Reply(200, "application/pdf", PdfReport.make(result));
        }
        if (call.equals("GET lists")) {
            JsonObject o = new JsonObject();
            for (String kind : new String[]{"globalLists", "lookupLists"}) {
                JsonArray ids = new JsonArray();
                for (JsonObject l : objects(lists.getAsJsonArray(kind))) {
                    if (ofAccount(l, s.accountId))
                        ids.add(obj("listId", l.get("id")));
                }
                o.add(kind, ids);
            }
            return ok(o);
        }
        if (method.equals("GET") && (what.equals("globallists") && n == 3 || what.equals("anondispatch") && n == 4)) {
            JsonObject l = find(lists.getAsJsonArray("globalLists"), "id", p[n - 1]);
            return l != null ? ok(l) : error(404, "No global list " + p[n - 1]);
        }
        if (method.equals("GET") && what.equals("lookuplists") && n == 3) {
            File f = dataFile("lookups", p[2] + ".json");
            return f != null ? ok(readJson(f)) : error(404, "No lookup list " + p[2]);
        }
        if (call.equals("POST lookups/remote"))
            return remoteLookup(object(body));
        if (call.equals("GET accounts")) {
            JsonArray out = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("accounts")) {
                JsonObject a = find(accounts, "accountId", id.getAsString());
                JsonObject override = a.has("dataPostOverride") ? a.getAsJsonObject("dataPostOverride") : new JsonObject();
                JsonObject o = obj("accountId", a.get("accountId"));
                o.add("accountName", a.get("accountName"));
                o.addProperty("hasDataPostUrlOverride", !str(override, "dataPostURLOverride").isEmpty());
                o.addProperty("hasMediaPostUrlOverride", !str(override, "mediaPostURLOverride").isEmpty());
                out.add(o);
            }
            return ok(obj("accounts", out));
        }
        if (call.equals("PUT accounts/current")) {
            int accountId = object(body).get("accountId").getAsInt();
            if (!user.getAsJsonArray("accounts").contains(new JsonPrimitive(accountId)))
                return error(403, "Not a member of account " + accountId);
            user.addProperty("accountId", accountId);
            s.accountId = accountId;
            return ok(obj("success", true));
        }
        if (method.equals("GET") && what.equals("accounts") && n == 4 && p[3].equals("datapostoverride")) {
            JsonObject a = find(accounts, "accountId", p[2]);
            if (a == null || !a.has("dataPostOverride") || !user.getAsJsonArray("accounts").contains(a.get("accountId")))
                return error(404, "No data post override for account " + p[2]);
            return ok(JsonParser.parseString(a.getAsJsonObject("dataPostOverride").toString().replace("{base}", baseUrl)));
        }
        if (call.equals("POST pushnotifications/deviceregister")) {
            deviceRegistrations.add(str(object(body), "registrationId"));
            return ok(new JsonObject());
        }
        return error(404, "No such call: " + call);
    }

    // ---- sign-in

    private static Reply authenticate(JsonObject body) {
        JsonObject user = user(str(body, "username"));
        String password = str(body, "password");
        boolean signedOn = user != null && (!password.isEmpty() ? password.equals(str(user, "password"))
                : body.has("singleSignOn") && body.get("singleSignOn").getAsBoolean() && ssoSignedIn.contains(str(user, "userName").toLowerCase()));
        if (!signedOn)
            return error(401, "The user name or password is incorrect.");
        if (user.has("passwordExpired"))
            return error(410, "The password has expired.");
        if (user.has("twoFactorSetupRequired"))
            return error(408, "Two-factor sign-in must be set up.");
        JsonObject tfa = user.getAsJsonObject("twoFactor");
        boolean twoFactorOn = tfa != null && (tfa.get("hasGoogleCode").getAsBoolean() || tfa.get("hasSms").getAsBoolean() || tfa.get("hasBackupCode").getAsBoolean());
        if (twoFactorOn && !twoFactorCodeAccepted(tfa, str(body, "tfaCode"))) {
            JsonObject o = obj("error", "An authentication code is needed.");
            for (String flag : new String[]{"hasGoogleCode", "hasSms", "hasBackupCode"})
                o.add(flag, tfa.get(flag));
            return json(409, o);
        }
        return ok(newSession(user, user.get("accountId").getAsInt()));
    }

    private static boolean twoFactorCodeAccepted(JsonObject tfa, String code) {
        if (code.isEmpty())
            return false;
        if (code.equals(str(tfa, "code")))
            return true;
        // a backup code works once
        JsonArray backup = tfa.getAsJsonArray("backupCodes");
        return backup != null && backup.remove(new JsonPrimitive(code));
    }

    /**
     * A new session for the user, ending the user's earlier ones; gives the user's sign-in data.
     */
    private static JsonObject newSession(JsonObject user, int accountId) {
        sessions.values().removeIf(other -> other.user == user);
        Session s = new Session();
        s.user = user;
        s.accountId = accountId;
        s.expires = System.currentTimeMillis() + SESSION_MILLIS;
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);

        JsonObject data = new JsonObject();
        for (String key : new String[]{"userId", "userName", "firstName", "lastName"})
            data.add(key, user.get(key));
        data.addProperty("accountId", accountId);
        data.addProperty("sessionToken", token);
        data.addProperty("sessionExpiration", s.expires);
        JsonObject account = find(accounts, "accountId", String.valueOf(accountId));
        if (account != null && account.has("settings")) {
            for (Map.Entry<String, JsonElement> e : account.getAsJsonObject("settings").entrySet())
                data.add(e.getKey(), e.getValue());
        }
        return data;
    }

    private static Reply resendCode(JsonObject body) {
        JsonObject user = user(str(body, "username"));
        if (user == null)
            return error(404, "Unknown user");
        JsonObject tfa = user.getAsJsonObject("twoFactor");
        if (tfa == null || !tfa.get("hasSms").getAsBoolean())
            return error(400, "No phone number is set up for two-factor sign-in.");
        return ok(obj("sent", true));
    }

    /**
     * The two-factor settings of the signed-in user (paths under api/tfa).
     */
    private static Reply twoFactor(String call, Map<String, String> q, JsonObject user) {
        if (!user.has("twoFactor")) {
            JsonObject fresh = obj("code", "123456");
            for (String flag : new String[]{"hasGoogleCode", "hasSms", "hasBackupCode"})
                fresh.addProperty(flag, false);
            user.add("twoFactor", fresh);
        }
        JsonObject tfa = user.getAsJsonObject("twoFactor");
        boolean codeOk = str(tfa, "code").equals(q.get("code"));
        switch (call) {
            case "GET ":
                JsonObject o = tfa.deepCopy();
                o.remove("code");
                o.remove("backupCodes");
                return ok(o);
            case "POST /ga":
                String secret = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
                JsonObject ga = obj("secretKey", secret);
                ga.addProperty("qrCodeUrl", "otpauth://totp/" + str(user, "userName") + "?secret=" + secret);
                return ok(ga);
            case "POST /ga/validate":
            case "POST /sms/validate":
                if (!codeOk)
                    return error(400, "The code is not valid.");
                tfa.addProperty(call.contains("ga") ? "hasGoogleCode" : "hasSms", true);
                return ok(new JsonObject());
            case "POST /sms":
                if (str(q, "number").isEmpty())
                    return error(400, "No phone number given.");
                tfa.addProperty("phoneNumber", q.get("number"));
                return ok(new JsonObject());
            case "POST /backupcodes":
                JsonArray codes = new JsonArray();
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < 5; i++) {
                    String c = String.valueOf(10000000 + (int) (Math.random() * 89999999));
                    codes.add(c);
                    text.append(i > 0 ? " " : "").append(c);
                }
                tfa.add("backupCodes", codes);
                tfa.addProperty("hasBackupCode", true);
                return ok(obj("codes", text.toString()));
            case "DELETE /ga":
            case "DELETE /sms":
            case "DELETE /backupcodes":
                tfa.addProperty(call.endsWith("ga") ? "hasGoogleCode" : call.endsWith("sms") ? "hasSms" : "hasBackupCode", false);
                return ok(new JsonObject());
            default:
                return error(404, "No such call: " + call);
        }
    }

    /**
     * The organisation's sign-on page: a good user name and password set the __ff cookie and go
     * back to the server's address, where the app reads the cookie.
     */
    private static Reply ssoPage(String method, String code, byte[] body) throws IOException {
        JsonObject org = find(orgs, "code", code);
        if (org == null)
            return error(404, "Unknown organisation code");
        String message = "";
        if (method.equals("POST")) {
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            JsonObject user = user(f.get("username"));
            if (user != null && str(user, "password").equals(f.get("password"))) {
                ssoSignedIn.add(str(user, "userName").toLowerCase());
                Reply r = new Reply(302, "text/html", new byte[0]);
                r.headers.put("Set-Cookie", "__ff=" + str(user, "userName") + "; Path=/");
                r.headers.put("Location", baseUrl);
                return r;
            }
            message = "<p>The user name or password is incorrect.</p>";
        }
        return html(String.format(SSO_PAGE, str(org, "name"), message, code));
    }

    // ---- anonymous dispatch links

    private static Reply anonDispatch(String method, String[] p, byte[] body) {
        JsonObject d = find(dispatches, "anonToken", p[2]);
        if (d == null)
            return error(404, "Unknown dispatch link");
        String call = method + (p.length > 3 ? " " + p[3] : "");
        switch (call) {
            case "GET":
                return ok(dispatchForm(d));
            case "POST session":
                return ok(newSession(find(users, "userId", str(d, "userId")), d.get("accountId").getAsInt()));
            case "GET status":
                return ok(obj("status", d.get("status")));
            case "PUT status":
                return setStatus(d, body);
            default:
                return error(404, "No such call");
        }
    }

    // ---- forms

    private static JsonObject formDef(String formId) {
        File f = dataFile("forms", formId + ".json");
        return f != null ? JsonParser.parseString(readJson(f).toString().replace("{base}", baseUrl)).getAsJsonObject() : null;
    }

    /**
     * A library entry (FormSimple JSON) for every form definition of the account: the entry in
     * forms.json when there is one, with the definition's id, name and version.
     */
    private static JsonArray formList(int accountId, Set<Integer> only) {
        JsonArray out = new JsonArray();
        File[] files = new File(dataDir, "forms").listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File f : files) {
            JsonObject def = readJson(f).getAsJsonObject();
            int id = def.get("formId").getAsInt();
            JsonObject entry = find(formEntries, "id", String.valueOf(id));
            entry = entry != null ? entry.deepCopy() : new JsonObject();
            if ((only != null && !only.contains(id)) || !ofAccount(entry, accountId))
                continue;
            entry.addProperty("id", id);
            if (!entry.has("name"))
                entry.add("name", def.get("formName"));
            entry.add("version", def.get("version"));
            if (!entry.has("displayMask") && def.has("displayMask"))
                entry.add("displayMask", def.get("displayMask"));
            out.add(entry);
        }
        return out;
    }

    /**
     * The dispatched form: its definition with the dispatch's keys as the app stores them.
     */
    private static JsonObject dispatchForm(JsonObject d) {
        JsonObject form = formDef(str(d, "formId"));
        form.add("dispatchId", d.get("id"));
        form.add("dispatchTitle", d.get("name"));
        form.add("dispatchMessage", d.get("message"));
        for (String key : new String[]{"referenceId", "dueDate", "location", "priority", "project", "updatedAt", "submissionId"}) {
            if (d.has(key))
                form.add(key, d.get(key));
        }
        return withEntry(form, str(d, "formId"));
    }

    /**
     * The form with its library entry's thumbnail (forms.json) and the entry keys named, where
     * the form has none of its own.
     */
    private static JsonObject withEntry(JsonObject form, String formId, String... keys) {
        JsonObject entry = find(formEntries, "id", formId);
        if (entry == null)
            return form;
        if (!form.has("formThumbnail") && entry.has("formThumbnailFileName"))
            form.add("formThumbnail", entry.get("formThumbnailFileName"));
        for (String key : keys) {
            if (!form.has(key) && entry.has(key))
                form.add(key, entry.get(key));
        }
        return form;
    }

    // ---- lists

    /**
     * Finds the first row of the mapping's lookup list whose search columns hold the values
     * sent, and answers {fieldKey: value} for the mapping's display fields ({} when none match).
     */
    private static Reply remoteLookup(JsonObject request) {
        JsonObject mappings = lists.getAsJsonObject("remoteLookups");
        JsonObject mapping = mappings.getAsJsonObject(str(request, "mappingName"));
        if (mapping == null)
            return error(404, "No remote lookup " + str(request, "mappingName"));
        JsonObject list = readJson(dataFile("lookups", str(mapping, "listId") + ".json")).getAsJsonObject();
        JsonObject searchColumns = mapping.getAsJsonObject("searchColumns");
        JsonObject answer = new JsonObject();
        for (JsonObject row : objects(list.getAsJsonArray("data"))) {
            boolean match = true;
            for (JsonObject search : objects(request.getAsJsonArray("searchMappings"))) {
                String column = str(searchColumns, str(search, "searchField"));
                match &= !column.isEmpty() && str(row, column).equalsIgnoreCase(str(search, "searchValue"));
            }
            if (match) {
                for (Map.Entry<String, JsonElement> display : mapping.getAsJsonObject("displayColumns").entrySet())
                    answer.add(display.getKey(), row.get(display.getValue().getAsString()));
                break;
            }
        }
        return ok(answer);
    }

    /**
     * A global list as a remote list's URL answers (ListPickerRemoteActivity, no session):
     * {"dataSource":[{name, value, filterValue, numberValue}]}, the rows whose name holds the search text.
     */
    private static Reply dataSource(String listId, String search) throws IOException {
        JsonObject l = find(lists.getAsJsonArray("globalLists"), "id", listId);
        File f = l != null ? dataFile("lists", str(l, "path")) : null;
        if (f == null)
            return error(404, "No list " + listId);
        JsonArray out = new JsonArray();
        String[] keys = {"name", "value", "filterValue", "numberValue"};
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String[] cols = line.split(",");
            JsonObject o = new JsonObject();
            for (int i = 0; i < cols.length && i < keys.length; i++)
                o.addProperty(keys[i], cols[i].replace("&#44;", ","));
            if (search == null || cols[0].toLowerCase().contains(search.toLowerCase()))
                out.add(o);
        }
        return ok(obj("dataSource", out));
    }

    // ---- media

    /**
     * GET files/<bucket>/<key>?signature= serves a file for a signed URL. POST files takes an
     * upload (multipart: key, bucket, policy, file) authorised by an upload policy.
     */
    private static Reply files(String method, String[] p, Map<String, String> q, byte[] body, Headers headers) {
        if (method.equals("GET") && p.length == 3) {
            String file = p[1] + "/" + p[2];
            byte[] bytes = mediaBytes(p[1], p[2]);
            if (!file.equals(signatures.get(str(q, "signature"))))
                return error(403, "Signature does not match");
            return bytes != null ? new Reply(200, guessType(p[2]), bytes) : error(404, "No file " + p[2]);
        }
        if (method.equals("POST") && p.length == 1) {
            Map<String, Part> parts = multipart(body, headers.getFirst("Content-Type"));
            List<String> policy = parts.containsKey("policy") ? policies.get(parts.get("policy").text()) : null;
            if (policy == null || !parts.containsKey("file") || !parts.containsKey("key"))
                return error(403, "Upload not authorised");
            String key = parts.get("key").text();
            String bucket = parts.containsKey("bucket") ? parts.get("bucket").text() : "media";
            if (!validKey(key))
                return error(400, "Bad key " + key);
            media.put(bucket + "/" + key, parts.get("file").data);
            policy.add(key);
            return json(201, obj("key", key));
        }
        return error(404, "Not found");
    }

    private static byte[] mediaBytes(String bucket, String key) {
        if (!validKey(key) || bucket == null)
            return null;
        byte[] kept = media.get(bucket + "/" + key);
        if (kept != null)
            return kept;
        File f = bucket.equals("media") || bucket.equals("lists") ? dataFile(bucket, key) : null;
        try {
            return f != null ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- an account's own direct-post endpoint

    /**
     * directpost/<accountId>/data (JSON) and directpost/<accountId>/media (multipart "file"),
     * signed in as the account's data-post override says (Basic auth and/or X-API-KEY).
     */
    private static Reply directPost(String[] p, byte[] body, Headers headers) {
        JsonObject account = p.length == 3 ? find(accounts, "accountId", p[1]) : null;
        if (account == null || !account.has("dataPostOverride"))
            return error(404, "Not found");
        JsonObject o = account.getAsJsonObject("dataPostOverride");
        if (str(o, "dataPostSecurityMethod").equalsIgnoreCase("Basic Auth")) {
            String credentials = str(o, "dataPostUserName") + ":" + str(o, "dataPostPassword");
            String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(headers.getFirst("Authorization")))
                return error(401, "Direct post credentials refused");
        }
        if (!str(o, "dataPostAPIKey").isEmpty() && !str(o, "dataPostAPIKey").equals(headers.getFirst("X-API-KEY")))
            return error(401, "Direct post API key refused");
        if (p[2].equals("data")) {
            if (!String.valueOf(headers.getFirst("Content-Type")).startsWith("application/json"))
                return error(415, "JSON expected");
            directPosts.add(object(body));
            return ok(new JsonObject());
        }
        Part file = multipart(body, headers.getFirst("Content-Type")).get("file");
        if (file == null || !validKey(file.fileName))
            return error(400, "No file");
        media.put("direct/" + file.fileName, file.data);
        return ok(new JsonObject());
    }

    // ---- helpers

    private static final class Part {
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int at = contentType != null ? contentType.indexOf("boundary=") : -1;
        if (at < 0)
            return parts;
        byte[] boundary = ("--" + contentType.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?<!file)name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0 && pos + boundary.length + 2 <= body.length && body[pos + boundary.length] != '-') {
            int start = pos + boundary.length + 2;
            int headEnd = indexOf(body, headerEnd, start);
            int next = indexOf(body, boundary, headEnd);
            if (headEnd < 0 || next < 0)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher m = name.matcher(head);
            if (m.find()) {
                Part part = new Part();
                part.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                Matcher f = fileName.matcher(head);
                part.fileName = f.find() ? f.group(1) : null;
                parts.put(m.group(1), part);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static boolean validKey(String key) {
        return key != null && !key.isEmpty() && !key.equals("..") && !key.contains("/") && !key.contains("\\");
    }

    private static File dataFile(String folder, String name) {
        File f = new File(new File(dataDir, folder), name);
        return validKey(name) && f.isFile() ? f : null;
    }

    /** A dispatch's status, as the body sets it. */
    private static Reply setStatus(JsonObject d, byte[] body) {
        d.addProperty("status", str(object(body), "status"));
        return ok(obj("status", d.get("status")));
    }

    private static JsonElement readJson(String name) {
        return readJson(new File(dataDir, name));
    }

    private static JsonElement readJson(File f) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null)
            return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static JsonObject object(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array)
                out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonObject o : objects(array)) {
            if (value != null && o.has(key) && o.get(key).getAsString().equalsIgnoreCase(value))
                return o;
        }
        return null;
    }

    private static JsonObject user(String userName) {
        return find(users, "userName", userName);
    }

    /** Items without an accountId belong to every account. */
    private static boolean ofAccount(JsonObject o, int accountId) {
        return !o.has("accountId") || o.get("accountId").getAsInt() == accountId;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String str(Map<String, String> map, String key) {
        return map.containsKey(key) ? map.get(key) : "";
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement)
            o.add(key, (JsonElement) value);
        else if (value instanceof Boolean)
            o.addProperty(key, (Boolean) value);
        else if (value instanceof Number)
            o.addProperty(key, (Number) value);
        else
            o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static String guessType(String name) {
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement body) {
        return json(200, body);
    }

    private static Reply error(int status, String message) {
        return json(status, obj("error", message));
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
