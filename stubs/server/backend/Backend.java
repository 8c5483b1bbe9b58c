/*
 * The small replacement of the app's HTTP/JSON backend, written for this project (the real backend
 * can't be had). One in-memory world served by com.sun.net.httpserver on 127.0.0.1: the API under
 * /meijia/api/v1 and /v2 (AccountApi, ActivityApi, FriendApi), pictures under /static/, the help
 * pages, the maker's config at /app.out/config and the upgrade package at /download/meijia.apk.
 * Passwords arrive encrypted with the app's public key; this replacement holds no private key, so
 * it only checks that they are well formed.
 */
package backend;

import backend.Records.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    static final String V1 = "/meijia/api/v1", V2 = "/meijia/api/v2";

    /** A business error: answered as status "ok", data null, code N. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("code " + code);
            this.code = code;
        }
    }

    interface Api {
        Object call(Req r);
    }

    static class Part {
        final String name, fileName;
        final byte[] bytes;

        Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** One request: its form fields (query, url-encoded or multipart text parts) and file parts. */
    class Req {
        final Map<String, String> form = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        String s(String name) {
            String v = form.get(name);
            return v == null ? "" : v.trim();
        }

        /** The signed-in user of the field token, else code 403. */
        User me() {
            Session se = sessions.get(s("token"));
            User u = se == null ? null : users.get(se.userId);
            if (u == null) {
                throw new Fail(403);
            }
            return u;
        }

        Family myFamily() {
            return families.get(me().familyId);
        }

        Part file(String name) {
            for (Part p : files) {
                if (p.name.equals(name)) {
                    return p;
                }
            }
            return null;
        }
    }

    public static class Session {
        public final String userId;
        /** Opened with a code sent by SMS: the password may then be set without the old one. */
        public final boolean byCode;

        Session(String userId, boolean byCode) {
            this.userId = userId;
            this.byCode = byCode;
        }
    }

    // ---- the world, read and seeded by tests (lock on this Backend when reading) ----
    public final Map<String, Family> families = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Activity> activities = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Friendship> friendships = new ArrayList<>();
    public final List<Invite> invites = new ArrayList<>();
    public final List<Binding> bindings = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    public final Map<String, Resource> resources = new LinkedHashMap<>();
    /** The last code sent to each mobile number. */
    public final Map<String, String> codes = new LinkedHashMap<>();
    /** Every SMS or e-mail text "sent", as "address: text". */
    public final List<String> outbox = new ArrayList<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    /** The config carries the "version_upgrade" note while this is true. */
    public volatile boolean offerUpgrade = true;
    private volatile byte[] upgradePackage = new byte[0];

    private final Map<String, Api> apis = new HashMap<>();
    private final Random random = new Random();
    private HttpServer server;
    private long lastTime, seq;

    public static Backend start(int port) {
        Backend b = new Backend();
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend cannot listen on port " + port, e);
        }
        b.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        b.server.createContext("/", b::serve);
        AccountApi.register(b);
        ActivityApi.register(b);
        FriendApi.register(b);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String configUrl() {
        return baseUrl() + "/app.out";
    }

    public void stop() {
        server.stop(0);
    }

    public void setUpgradePackage(byte[] bytes) {
        upgradePackage = bytes == null ? new byte[0] : bytes;
    }

    public static void main(String[] args) throws InterruptedException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend listening on " + b.baseUrl());
        System.out.println("config: " + b.configUrl());
        Thread.currentThread().join();
    }

    // ---- seeding, for tests that build a world without the app ----

    /** A family with its first member; loginId is an e-mail or a mobile; password may be null. */
    public synchronized User addFamily(String familyName, String role, String userName, String loginId, String password) {
        Family f = newFamily(familyName, null, null);
        User u = newUser(f.id, role, userName, null, null);
        setLogin(u, loginId);
        u.hasPwd = password != null && password.length() > 0;
        return u;
    }

    /** A member without an account (a child, say). */
    public synchronized User addMember(String familyId, String role, String name) {
        return newUser(familyId, role, name, null, null);
    }

    public synchronized void makeFriends(String familyId, String otherFamilyId) {
        Friendship fs = link(familyId, otherFamilyId);
        if (fs == null) {
            fs = new Friendship();
            fs.fromFamilyId = familyId;
            fs.toFamilyId = otherFamilyId;
            friendships.add(fs);
        }
        fs.status = "A";
        fs.time = now();
        families.get(familyId).friendsTime = fs.time;
        families.get(otherFamilyId).friendsTime = fs.time;
    }

    /** A photo activity posted by that user, one resource per photo. */
    public synchronized Activity addActivity(String userId, String desc, byte[]... photos) {
        StringBuilder ids = new StringBuilder();
        for (byte[] p : photos) {
            ids.append(ids.length() > 0 ? "," : "").append(store("photo.jpg", p));
        }
        return newActivity(users.get(userId), "0", desc, ids.toString(), null);
    }

    public synchronized void bindSocial(String userId, String authType, String openId) {
        Binding b = new Binding();
        b.userId = userId;
        b.authType = authType;
        b.openId = openId;
        b.accessToken = "token-" + openId;
        b.expireTime = now() + 86400000L * 90;
        bindings.add(b);
    }

    public synchronized void lockAccount(String loginId, boolean locked) {
        findByLogin(loginId).locked = locked;
    }

    public synchronized User findByLogin(String loginId) {
        for (User u : users.values()) {
            if (loginId.equals(u.loginId) || u.email != null && loginId.equalsIgnoreCase(u.email)
                    || loginId.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    public synchronized Family familyNamed(String name) {
        for (Family f : families.values()) {
            if (f.name.equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    // ---- shared helpers ----

    void on(String path, Api api) {
        apis.put(path, api);
    }

    /** Milliseconds, strictly increasing, so that checkpoints never tie. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    String newId(String prefix) {
        return prefix + (++seq);
    }

    String store(String name, byte[] bytes) {
        Resource r = new Resource();
        r.id = newId("r");
        r.name = name;
        r.bytes = bytes;
        resources.put(r.id, r);
        return r.id;
    }

    String store(Part p) {
        return p == null ? null : store(p.fileName, p.bytes);
    }

    Family newFamily(String name, Long marriedDate, String picture) {
        Family f = new Family();
        f.id = newId("f");
        f.name = name;
        f.marriedDate = marriedDate;
        f.picture = picture;
        f.createTime = now();
        families.put(f.id, f);
        return f;
    }

    User newUser(String familyId, String role, String name, Long birthday, String picture) {
        User u = new User();
        u.id = newId("u");
        u.familyId = familyId;
        u.familyRole = role;
        u.name = name;
        u.birthday = birthday;
        u.picture = picture;
        users.put(u.id, u);
        return u;
    }

    void setLogin(User u, String loginId) {
        u.loginId = loginId;
        if (loginId.contains("@")) {
            u.email = loginId;
            u.emailStatus = "2";
        } else {
            u.mobile = loginId;
        }
    }

    Activity newActivity(User u, String type, String desc, String resId, Long occur) {
        Activity a = new Activity();
        a.id = newId("a");
        a.type = type;
        a.desc = desc;
        a.resId = resId;
        a.userId = u.id;
        a.familyId = u.familyId;
        a.createTime = now();
        a.upTime = a.createTime;
        a.occurTime = occur != null ? occur : a.createTime;
        activities.put(a.id, a);
        return a;
    }

    Notice notice(String type, String toFamilyId, User from, String refId, String content) {
        Notice n = new Notice();
        n.id = newId("n");
        n.type = type;
        n.toFamilyId = toFamilyId;
        n.familyId = from.familyId;
        n.userId = from.id;
        n.refId = refId;
        n.content = content;
        n.createTime = now();
        notices.add(n);
        return n;
    }

    /** The friendship between two families, whichever asked. */
    Friendship link(String a, String b) {
        for (Friendship f : friendships) {
            if (f.fromFamilyId.equals(a) && f.toFamilyId.equals(b) || f.fromFamilyId.equals(b) && f.toFamilyId.equals(a)) {
                return f;
            }
        }
        return null;
    }

    boolean friends(String a, String b) {
        Friendship f = link(a, b);
        return f != null && "A".equals(f.status);
    }

    int actCount(String familyId) {
        int n = 0;
        for (Activity a : activities.values()) {
            if (!a.deleted && a.familyId.equals(familyId)) {
                n++;
            }
        }
        return n;
    }

    String signIn(User u, boolean byCode) {
        String token = "t" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(u.id, byCode));
        return token;
    }

    String sixDigits() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean isMobile(String s) {
        return s.matches("\\+?[0-9]{6,15}");
    }

    /** What the app's Encrypt gives: base64, a space, base64 (line breaks allowed). */
    static boolean wellFormedPassword(String s) {
        return s.replaceAll("[\r\n]", "").trim().matches("[A-Za-z0-9+/=]+ [A-Za-z0-9+/=]+");
    }

    static Long time(String s) {
        try {
            return s.isEmpty() ? null : Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- JSON of the records, with the field names and types the app's model classes read ----

    JSONObject json(User u) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", u.id).put("name", u.name).put("nickName", u.shownName()).put("familyId", u.familyId)
                    .put("picture", u.picture).put("loginId", loginIdOf(u)).put("mobile", u.mobile)
                    .put("birthday", u.birthday).put("email", u.email).put("familyRole", u.familyRole)
                    .put("status", u.status).put("emailStatus", u.emailStatus).put("hasPwd", u.hasPwd ? "y" : "n");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** Accounts without a login of their own (a social sign-in, a child) answer their id, as the app reads it. */
    String loginIdOf(User u) {
        return u.loginId != null ? u.loginId : u.id;
    }

    JSONObject json(Family f) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", f.id).put("name", f.name).put("picture", f.picture).put("createTime", f.createTime)
                    .put("count", actCount(f.id)).put("marriedDate", f.marriedDate);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    JSONObject json(Activity a) {
        User u = users.get(a.userId);
        JSONObject o = new JSONObject();
        try {
            o.put("id", a.id).put("type", a.type).put("desc", a.desc).put("tag", a.tag).put("latitude", a.latitude)
                    .put("longitude", a.longitude).put("address", a.address).put("city", a.city)
                    .put("userId", a.userId).put("familyId", a.familyId).put("resId", a.resId)
                    .put("commCount", a.commCount).put("viewCount", a.viewCount).put("occurTime", a.occurTime)
                    .put("createTime", a.createTime).put("deleted", a.deleted ? "y" : "n");
            if (u != null) {
                o.put("name", u.shownName()).put("avatar", u.picture);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    JSONObject json(Comment c) {
        User u = users.get(c.userId);
        JSONObject o = new JSONObject();
        try {
            o.put("id", c.id).put("activityId", c.activityId).put("content", c.content).put("userId", c.userId)
                    .put("refId", c.refId).put("familyId", c.familyId).put("createTime", c.createTime);
            if (u != null) {
                o.put("name", u.shownName()).put("avatar", u.picture);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    JSONObject json(Notice n) {
        User u = users.get(n.userId);
        Family f = families.get(n.familyId);
        JSONObject o = new JSONObject();
        try {
            o.put("id", n.id).put("type", n.type).put("refId", n.refId).put("familyId", n.familyId)
                    .put("userId", n.userId).put("content", n.content).put("status", n.status)
                    .put("createTime", n.createTime);
            if (u != null) {
                o.put("name", u.shownName()).put("avatar", u.picture == null ? "" : u.picture);
            }
            if (f != null) {
                o.put("familyName", f.name);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    JSONObject json(Binding b) {
        JSONObject o = new JSONObject();
        try {
            o.put("authType", b.authType).put("accessToken", b.accessToken).put("expireTime", b.expireTime)
                    .put("openId", b.openId).put("expired", b.expireTime < System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The answer of every sign-in: token, user, family and the user's social bindings. */
    JSONObject login(User u, boolean byCode) {
        JSONObject o = new JSONObject();
        try {
            o.put("meijiaToken", signIn(u, byCode)).put("user", json(u)).put("family", json(families.get(u.familyId)));
            JSONObject auth = new JSONObject();
            for (Binding b : bindings) {
                if (b.userId.equals(u.id)) {
                    auth.put(b.authType, b.openId);
                }
            }
            if (auth.length() > 0) {
                o.put("userAuth", auth);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.form);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type, r);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.form);
            }
            if (path.equals("/app.out/config")) {
                send(ex, 200, "application/json; charset=UTF-8", config().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download/meijia.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", upgradePackage);
            } else if (path.equals("/help.html") || path.equals("/html/marriedDesc.html")) {
                send(ex, 200, "text/html; charset=UTF-8", page(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/static/")) {
                String name = path.substring("/static/".length());
                int cut = name.lastIndexOf('_');
                picture(ex, cut > 0 ? name.substring(0, cut) : name);
            } else if (path.startsWith(V1 + "/resource/@me/") && path.endsWith("/download")) {
                boolean signedIn;
                synchronized (this) {
                    signedIn = sessions.containsKey(r.s("token"));
                }
                String id = path.substring((V1 + "/resource/@me/").length(), path.length() - "/download".length());
                if (signedIn) {
                    picture(ex, id);
                } else {
                    send(ex, 403, "text/plain", "403".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                api(ex, path, r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, Req r) throws IOException {
        String key = path.startsWith(V1) ? path.substring(V1.length()) : path.startsWith(V2) ? "v2:" + path.substring(V2.length()) : path;
        Api api = apis.get(key);
        if (api == null && key.lastIndexOf('/') > 0) {
            api = apis.get(key.substring(0, key.lastIndexOf('/')) + "/*");
        }
        if (api == null) {
            send(ex, 404, "text/plain", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject o = new JSONObject();
        try {
            Object data;
            int code = 0;
            try {
                synchronized (this) {
                    data = api.call(r);
                }
            } catch (Fail f) {
                data = null;
                code = f.code;
            }
            o.put("status", "ok").put("data", data == null ? JSONObject.NULL : data).put("code", code);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("backend " + key + " " + r.form.keySet() + " -> code " + o.optInt("code"));
        send(ex, 200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void picture(HttpExchange ex, String id) throws IOException {
        Resource res;
        synchronized (this) {
            res = resources.get(id);
        }
        if (res == null || res.bytes.length == 0) {
            send(ex, 404, "text/plain", ("no picture " + id).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/jpeg", res.bytes);
        }
    }

    /** Always an exact Content-Length (the app refuses chunked downloads). */
    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private String config() {
        String base = baseUrl();
        try {
            JSONObject configs = new JSONObject()
                    .put("app_url", new JSONObject().put("content", base))
                    .put("static_url", new JSONObject().put("content", base + "/static/"));
            JSONObject notes = new JSONObject();
            if (offerUpgrade) {
                notes.put("version_upgrade", new JSONObject().put("title", "发现新版本")
                        .put("content", "新版本已经发布，马上升级吧。")
                        .put("link", "meijia://upgrade?version_url=" + base + "/download/meijia.apk"));
            }
            return new JSONObject().put("configs", configs).put("notes", notes).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String page(String path) {
        if (path.equals("/help.html")) {
            return "<html><head><meta charset=\"UTF-8\"><title>帮助</title></head><body><h3>帮助</h3>"
                    + "<p>在家庭页点相机按钮发布照片，家人和好友家庭都能看到。</p>"
                    + "<p>在好友页搜索家庭名称，发出好友请求，对方接受后即可互看照片。</p>"
                    + "<p>有问题请写信给 <a href=\"mailto:support@family-album.example\">support@family-album.example</a></p>"
                    + "</body></html>";
        }
        return "<html><head><meta charset=\"UTF-8\"><title>结婚纪念</title></head><body><h3>结婚纪念</h3>"
                + "<p>填写结婚日期后，家庭页会显示你们结婚的年数和对应的纪念名称，如纸婚、布婚、皮婚。</p>"
                + "</body></html>";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** name=value&... in UTF-8; a bare name (a null value in the app) gives "". */
    private static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    /** multipart/form-data: text parts go to the form, parts with a filename to the files. */
    private static void parseMultipart(byte[] body, String type, Req r) {
        Matcher m = BOUNDARY.matcher(type);
        if (!m.find()) {
            return;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name"), fileName = attribute(head, "filename");
            if (name != null && fileName != null) {
                r.files.add(new Part(name, fileName, data));
            } else if (name != null) {
                r.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static JSONArray array(Collection<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(o);
        }
        return a;
    }
}
