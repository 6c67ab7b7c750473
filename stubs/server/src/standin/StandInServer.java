/*
 * StandInServer: a stand-in for the app's server (R.string.server, http://localhost:18480/), its map tile
 * servers (reached through http.proxyHost=localhost, http.proxyPort=18480) and its https crash-report host
 * (through https.proxyHost=localhost, https.proxyPort=18481, trusting KEY_STORE), written for the tests and
 * the README. Data lives in memory, seeded from stubs/server/seed (relative to the
 * working directory; -Dstandin.seed=DIR overrides). JDK + Gson only.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {
    public static final int PORT = 18480, TLS_PROXY_PORT = PORT + 1;
    static final String SEED = System.getProperty("standin.seed", "stubs/server/seed") + "/", GRID = "file/grid/large/",
            NO_SESSION = "session过期";
    /** The https side's key and self-signed certificate for crash-reports.example (made once by the JDK's keytool), also the client's trust store. */
    public static final String KEY_STORE = SEED + "standin.p12", KEY_PASS = "standin";
    static final List<String> COLLECTIONS = List.of("projects", "records", "images", "trajectories", "messages", "crashReports", "tiles", "accounts", "species");
    static final String[] PROJECT = {"creatorName", "department", "name", "remark", "template", "type", "coverImg", "createTime"},
            RECORD = ("species lat ele recordProject uuId grid isPublic lon codePrefix codeIndex remark gatherer administrative_area "
                    + "small_place morphological_description info createTime observeTime fieldIdentification").split(" "),
            IMAGE = ("uuId recordProject record species lat ele lon imgStatus grid exif gatherer administrative_area small_place "
                    + "morphological_description createTime observeTime").split(" ");
    static final long SHARE_TTL = 24 * 3600_000L;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RND = new SecureRandom();
    static final String MACHINE = String.format("%010x", RND.nextLong() & 0xffffffffffL);
    static final AtomicInteger SEQ = new AtomicInteger(RND.nextInt());
    private static StandInServer running;

    record Reply(int code, String type, byte[] body) { }
    record Share(String project, long until) { }

    private final HttpServer http;
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Share> shares = new HashMap<>();

    public static synchronized StandInServer start() {
        if (running == null) running = new StandInServer();
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        if (s.http == null) { System.err.println("port " + PORT + " is already in use"); System.exit(1); }
        System.out.println("StandInServer listening on http://localhost:" + PORT + "/ (seed: " + new File(SEED).getAbsolutePath() + ")");
        System.out.println("https through the CONNECT proxy on localhost:" + TLS_PROXY_PORT + ", trust store " + KEY_STORE + " (" + KEY_PASS + ")");
        Thread.currentThread().join();
    }

    private StandInServer() {
        System.setProperty("java.awt.headless", "true");
        HttpServer h = null;
        try {
            h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 64);
        } catch (BindException e) {
            // The port is served already, e.g. by this class loaded in another Robolectric sandbox class loader:
            // reset() and stored() then go to that one over HTTP.
        } catch (IOException e) { throw new UncheckedIOException(e); }
        http = h;
        if (h == null) return;
        load();
        h.createContext("/", this::handle);
        h.setExecutor(Executors.newFixedThreadPool(16, r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; }));
        h.start();
        try { tls(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** An HTTPS side of the same routes, reached through a CONNECT proxy on TLS_PROXY_PORT whatever host is asked. */
    private void tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) { keys.load(in, KEY_PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(http.getExecutor());
        https.start();
        ServerSocket proxy = new ServerSocket(TLS_PROXY_PORT, 16, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> {
                    try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                        InputStream in = client.getInputStream();
                        for (int matched = 0, c; matched < 4 && (c = in.read()) >= 0; )   // the CONNECT head, to its blank line
                            matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                        Thread back = daemon(() -> server.getInputStream().transferTo(client.getOutputStream()));
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                        back.join();
                    }
                });
            }
        });
    }

    interface Work { void run() throws Exception; }

    private static Thread daemon(Work work) {
        Thread t = new Thread(() -> { try { work.run(); } catch (Exception ignored) { } }, "standin-tls");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Reloads all data from the seeds (and forgets sessions and share tokens). */
    public synchronized void reset() {
        if (http == null) admin("reset"); else load();
    }

    /** A copy of one collection: projects, records, images, trajectories, messages, crashReports, tiles (also accounts, species). */
    public synchronized JsonArray stored(String collection) {
        if (http == null) return JsonParser.parseString(admin("stored/" + collection)).getAsJsonArray();
        List<JsonObject> c = db.get(collection);
        if (c == null) throw new IllegalArgumentException("no collection " + collection);
        JsonArray a = new JsonArray();
        c.forEach(x -> a.add(x.deepCopy()));
        return a;
    }

    private String admin(String p) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/standin/" + p).openConnection(Proxy.NO_PROXY);
            try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), UTF_8); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private synchronized void load() {
        db.clear(); files.clear(); sessions.clear(); shares.clear();
        COLLECTIONS.forEach(c -> db.put(c, new ArrayList<>()));
        for (String c : List.of("accounts", "species", "projects", "records", "images")) db.get(c).addAll(seed(c + ".json"));
        Map<String, byte[][]> seen = new HashMap<>();
        for (JsonObject p : db.get("projects"))
            p.addProperty("coverImg", put("file/cover/" + s(p, "_id") + ".jpg", bytes(p.remove("cover").getAsString())));
        for (JsonObject i : db.get("images")) {
            byte[][] b = seen.computeIfAbsent(i.remove("file").getAsString(), f -> { byte[] a = bytes(f); return new byte[][]{a, thumb(a)}; });
            storeImage(i, b[0], b[1]);
        }
        File[] grid = new File(SEED + "grid").listFiles();
        for (File f : grid == null ? new File[0] : grid) put(GRID + f.getName(), bytes("grid/" + f.getName()));
    }

    private static List<JsonObject> seed(String name) {
        List<JsonObject> l = new ArrayList<>();
        JsonParser.parseString(new String(bytes(name), UTF_8)).getAsJsonArray().forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private static byte[] bytes(String name) {
        try { return Files.readAllBytes(Path.of(SEED + name)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            Req q = new Req(ex);
            synchronized (this) { r = route(q); }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(o("status", "error", "success", false, "message", String.valueOf(e)));
            r = new Reply(500, r.type, r.body);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        } catch (IOException ignored) {
        } finally { ex.close(); }
    }

    private Reply route(Req q) throws IOException {
        String lp = q.path.toLowerCase(Locale.ROOT);
        if (lp.endsWith("get/crashreport/addreport") && q.secure) {   // the crash-report host takes reports over https only
            String text = new String(q.body, UTF_8);
            JsonObject r;
            try { r = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { r = o("raw", text); }
            db.get("crashReports").add(r);
            return json(o("success", true));
        }
        if (q.foreign) return tile(q);
        JsonObject user = find("accounts", "_id", q.session == null ? null : sessions.get(q.session));
        String uid = user == null ? null : s(user, "_id");
        JsonObject noUser = o("status", "error", "message", "未登录或登录已过期"), x;
        switch (lp) {
            case "standin/reset": load(); return json(o("success", true));
            case "user/vercode/getsessionid": return json(o("status", "success", "data", newSession("")));
            case "user/user/refreshsession":
                return json(o("status", "success", "data", sessions.containsKey(q.session) ? q.session : newSession("")));
            case "user/user/getsessionstatus": return json(o("status", "success", "data", o("isNormal", user != null)));
            case "user/user/login":
                x = find("accounts", "phone", q.get("phone"));
                if (x == null || !s(x, "password").equals(q.get("password"))) return json(o("status", "error", "message", "手机号或密码错误"));
                return json(o("status", "success", "data", o("id", s(x, "_id"), "email", s(x, "email"), "name", s(x, "name"), "token", newSession(s(x, "_id")))));
            case "user/record/getprojectlist": {
                if (user == null) return json(noUser);
                JsonArray a = new JsonArray(), d = new JsonArray();
                db.get("projects").stream().filter(p -> s(p, "creator").equals(uid)).forEach(p -> a.add(project(p, true)));
                d.add(a);
                return json(o("status", "success", "data", d));
            }
            case "user/record/getprojectsharetoken": {
                if (user == null) return fail(NO_SESSION);
                if ((x = find("projects", "_id", q.get("_id"))) == null) return fail("项目不存在");
                String token = UUID.randomUUID().toString().replace("-", "");
                shares.put(token, new Share(s(x, "_id"), System.currentTimeMillis() + SHARE_TTL));
                return json(o("success", true, "data", token));
            }
            case "user/record/getshareinfobytoken": {
                if (user == null) return fail(NO_SESSION);
                Share sh = shares.get(Objects.toString(q.get("token"), ""));
                x = sh == null || sh.until < System.currentTimeMillis() ? null : find("projects", "_id", sh.project);
                return x == null ? fail("分享码无效或已过期") : json(o("success", true, "data", project(x, false)));
            }
            case "user/record/saveproject": {
                if (user == null) return fail(NO_SESSION);
                if ((x = find("projects", "_id", q.get("_id"))) != null && !s(x, "creator").equals(uid)) return fail("无权修改该项目");
                String id = x == null ? newId() : s(x, "_id");
                x = x == null ? add("projects", new JsonObject()) : x;
                q.form.forEach(x::addProperty);
                x.addProperty("_id", id);
                x.addProperty("creator", uid);
                x.addProperty("creatorName", s(user, "name"));
                byte[] cover = q.files.get("coverImg");
                if (cover != null) x.addProperty("coverImg", put("file/cover/" + id + ".jpg", cover));
                fill(x, PROJECT);
                return json(o("success", true, "data", o("id", id)));
            }
            case "user/record/saverecord": {
                if (user == null) return fail(NO_SESSION);
                String given = q.get("_id");   // an edited record may come back without its _id, by its uuId
                boolean isNew = (x = given == null || given.isEmpty() ? find("records", "uuId", q.get("uuId")) : find("records", "_id", given)) == null;
                String id = isNew ? newId() : s(x, "_id");
                if (isNew) x = add("records", o("creator", uid));
                for (Map.Entry<String, String> e : q.form.entrySet())   // a blank place does not wipe a stored one
                    if (isNew || !(e.getKey().equals("administrative_area") || e.getKey().equals("small_place")) || !e.getValue().isBlank())
                        x.addProperty(e.getKey(), e.getValue());
                x.addProperty("_id", id);
                fill(x, RECORD);
                return json(o("success", true, "data", o("id", id, "data",
                        o("administrative_area", s(x, "administrative_area"), "small_place", s(x, "small_place")))));
            }
            case "user/record/saveimg": {
                if (user == null) return fail(NO_SESSION);
                byte[] img = q.files.get("image");
                if (img == null) return fail("缺少图片文件");
                if ((x = find("images", "_id", q.get("_id"))) == null) x = add("images", o("_id", newId()));
                String id = s(x, "_id");
                q.form.forEach(x::addProperty);
                x.addProperty("_id", id);
                x.addProperty("creator", uid);
                x.addProperty("filename", q.fileNames.get("image"));
                fill(x, IMAGE);
                storeImage(x, img, thumb(img));
                return json(o("success", true, "data", o("id", id)));
            }
            case "user/record/getrecordlist": {
                if (user == null) return json(noUser);
                String pid = Objects.toString(q.get("recordProjectId"), "");
                long page = Math.max(1, (long) num(q.get("currentPage"), 1)), size = Math.max(1, (long) num(q.get("pageSize"), 12));
                List<JsonObject> rs = db.get("records").stream().filter(r -> s(r, "recordProject").equals(pid)).toList();
                JsonArray list = new JsonArray(), d = new JsonArray();
                for (long i = (page - 1) * size; i < Math.min(rs.size(), page * size); i++) {
                    JsonObject r = rs.get((int) i);
                    JsonArray pair = new JsonArray(), imgs = new JsonArray();
                    db.get("images").stream().filter(im -> s(im, "record").equals(s(r, "_id"))).forEach(im -> imgs.add(image(im)));
                    pair.add(record(r));
                    pair.add(imgs);
                    list.add(pair);
                }
                d.add(list);
                return json(o("status", "success", "data", d));
            }
            case "user/grid/getlist": {
                JsonArray a = new JsonArray();
                files.keySet().stream().filter(k -> k.startsWith(GRID) && k.endsWith(".shp")).sorted().forEach(k -> {
                    String base = k.substring(GRID.length(), k.length() - 4);
                    a.add(o("name", base.replace('_', ' '), "file_path_large", "/" + GRID + base));
                });
                return json(o("status", "success", "data", a));
            }
            case "user/trajectory/savetrajectory": {
                if (user == null) return json(noUser);
                byte[] gpx = q.files.get("gpx");
                if (gpx == null) return json(o("status", "error", "message", "缺少gpx文件"));
                String id = newId();
                x = add("trajectories", new JsonObject());
                q.form.forEach(x::addProperty);
                x.addProperty("_id", id);
                x.addProperty("creator", uid);
                x.addProperty("filename", q.fileNames.get("gpx"));
                x.addProperty("size", gpx.length);
                x.addProperty("path", put("file/trajectory/" + id + ".gpx", gpx));
                x.addProperty("gpx", new String(gpx, UTF_8));
                return json(o("status", "success", "data", o("_id", id)));
            }
            case "get/iplant/plantlikesearch": {
                String t = Objects.toString(q.get("content"), "").trim().toLowerCase(Locale.ROOT);
                if (t.isEmpty()) return fail("请输入物种名称");
                JsonArray a = new JsonArray();
                for (JsonObject sp : db.get("species"))
                    if (Arrays.stream(new String[]{"latin", "latin_cn", "family_latin", "genus_latin"}).anyMatch(k -> s(sp, k).toLowerCase(Locale.ROOT).contains(t)))
                        a.add(sp.deepCopy());
                return json(o("success", true, "data", a));
            }
            case "get/species/iplant": {
                // Plain stand-in: nothing here recognises plants. Any decodable image gets 5 candidates drawn from the
                // species list in an order seeded by a hash of its bytes, with descending made-up scores.
                byte[] img;
                try { img = Base64.getMimeDecoder().decode(Objects.toString(q.get("image"), "")); } catch (IllegalArgumentException e) { img = new byte[0]; }
                JsonArray list = new JsonArray();
                if (decode(img) == null) return json(o("status", "success", "data", o("is_plant", 0, "list", list)));
                List<JsonObject> sp = new ArrayList<>(db.get("species"));
                Random rnd = new Random(Arrays.hashCode(img));
                Collections.shuffle(sp, rnd);
                double score = 60 + rnd.nextDouble() * 39;
                for (JsonObject c : sp.subList(0, Math.min(5, sp.size()))) {
                    list.add(o("latin", s(c, "latin"), "latin_cn", s(c, "latin_cn"), "score", Math.round(score * 100) / 100.0));
                    score *= 0.3 + rnd.nextDouble() * 0.5;
                }
                return json(o("status", "success", "data", o("is_plant", 1, "list", list)));
            }
            case "user/message/savemessage":
                if (user == null) return fail(NO_SESSION);
                x = add("messages", q.json != null ? q.json.deepCopy() : new JsonObject());
                q.form.forEach(x::addProperty);
                x.addProperty("_id", newId());
                x.addProperty("creator", uid);
                if (!x.has("creatorName")) x.addProperty("creatorName", s(user, "name"));
                return json(o("success", true));
            case "user/message/getnewlymessage": {
                if (user == null) return fail(NO_SESSION);
                JsonArray a = new JsonArray();
                db.get("messages").stream().sorted(Comparator.comparing((JsonObject m) -> s(m, "createTime")).reversed()).forEach(m -> a.add(m.deepCopy()));
                return json(o("success", true, "data", a));
            }
            default:
        }
        if (lp.startsWith("standin/stored/")) return json(stored(q.path.substring(15)));
        byte[] f = files.get(q.path);
        if (f == null) return new Reply(404, "text/plain; charset=utf-8", ("not found: /" + q.path).getBytes(UTF_8));
        return new Reply(200, lp.endsWith(".jpg") ? "image/jpeg" : lp.endsWith(".gpx") ? "application/gpx+xml" : "application/octet-stream", f);
    }

    /**
     * Any request for a host other than localhost or loopback is answered here as a map tile: a
     * flat 256×256 PNG whose hue is hashed from the URL with its digits removed, so every z/x/y
     * tile from one server has the same colour. A real tile server draws the map for the requested
     * tile instead.
     */
    private Reply tile(Req q) throws IOException {
        db.get("tiles").add(o("url", q.url));
        BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((q.url.replaceAll("\\d", "").hashCode() & 0xfff) / 4096f, 0.3f, 0.92f));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static JsonObject project(JsonObject p, boolean oid) {
        JsonObject j = new JsonObject();
        for (String k : List.of("_id", "creator")) j.add(k, oid ? o("$oid", s(p, k)) : new JsonPrimitive(s(p, k)));
        for (String k : PROJECT) j.addProperty(k, s(p, k));
        return j;
    }

    private static JsonObject record(JsonObject r) {
        JsonObject j = common(r, "_id creator recordProject", "species remark fieldIdentification info grid codePrefix administrative_area small_place morphological_description gatherer");
        j.addProperty("codeIndex", (int) num(s(r, "codeIndex"), 0));
        return j;
    }

    private static JsonObject image(JsonObject im) {
        JsonObject j = common(im, "_id creator record recordProject", "species image thumbnail exif grid administrative_area small_place morphological_description gatherer");
        j.addProperty("size", (long) num(s(im, "size"), 0));
        return j;
    }

    private static JsonObject common(JsonObject x, String oids, String strings) {
        JsonObject j = new JsonObject();
        for (String k : oids.split(" ")) j.add(k, o("$oid", s(x, k)));
        for (String k : strings.split(" ")) j.addProperty(k, s(x, k));
        for (String k : List.of("lon", "lat", "ele")) j.addProperty(k, num(s(x, k), 0));
        j.addProperty("create_time", s(x, "createTime"));
        j.addProperty("createTime", s(x, "observeTime").isBlank() ? s(x, "createTime") : s(x, "observeTime"));
        return j;
    }

    private void storeImage(JsonObject x, byte[] img, byte[] thumb) {
        String id = s(x, "_id");
        x.addProperty("image", "/" + put("file/image/" + id + ".jpg", img));
        x.addProperty("thumbnail", "/" + put("file/thumbnail/" + id + ".jpg", thumb));
        x.addProperty("size", img.length);
    }

    /** JPEG scaled to at most 200 px; the bytes themselves when they are not an image. */
    private static byte[] thumb(byte[] img) {
        BufferedImage src = decode(img);
        if (src == null) return img;
        double f = Math.min(1, 200.0 / Math.max(src.getWidth(), src.getHeight()));
        BufferedImage t = new BufferedImage(Math.max(1, (int) (src.getWidth() * f)), Math.max(1, (int) (src.getHeight() * f)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, t.getWidth(), t.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(t, "jpg", out); } catch (IOException e) { return img; }
        return out.toByteArray();
    }

    private static BufferedImage decode(byte[] b) {
        try { return ImageIO.read(new ByteArrayInputStream(b)); } catch (Exception e) { return null; }
    }

    private String put(String path, byte[] b) { files.put(path, b); return path; }

    private JsonObject add(String c, JsonObject x) { db.get(c).add(x); return x; }

    private JsonObject find(String c, String k, String v) {
        return v == null ? null : db.get(c).stream().filter(x -> s(x, k).equals(v)).findFirst().orElse(null);
    }

    private String newSession(String user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user);
        return id;
    }

    static String newId() {
        return String.format("%08x%s%06x", System.currentTimeMillis() / 1000, MACHINE, SEQ.incrementAndGet() & 0xffffff);
    }

    static void fill(JsonObject x, String[] keys) { for (String k : keys) if (!x.has(k) || x.get(k).isJsonNull()) x.addProperty(k, ""); }

    static String s(JsonObject x, String k) {
        JsonElement e = x.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(String v, double dflt) {
        try { double d = Double.parseDouble(v.trim()); return Double.isFinite(d) ? d : dflt; } catch (RuntimeException e) { return dflt; }
    }

    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return r;
    }

    static Reply json(JsonElement e) { return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(UTF_8)); }

    static Reply fail(String message) { return json(o("success", false, "message", message)); }
}
