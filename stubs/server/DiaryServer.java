/*
 * Stand-in for the diary app's server at https://www.diary.example (the host every gWeb_* URL in
 * MyApplication is built from). Plain JDK only, run as a single source file:
 *
 *     java stubs/server/DiaryServer.java [port] [datadir]
 *
 * port defaults to 443, datadir to a new temp dir. It binds 127.0.0.1, serves TLS with
 * keystore.p12 (beside this file, password changeit) and prints
 * "DiaryServer listening on 127.0.0.1:PORT" once it accepts calls. System lists come from
 * sysdata.json beside this file.
 *
 * Every call is a multipart/form-data POST to one of the paths the app uses; replies are JSON
 * with "retcode" ("OK" or an error code), except /sync/downmedia/ and /user/dlheadimg/, which send
 * the raw bytes with "Content-Disposition: attachment;filename=NAME" (404 when there is none).
 * Nested lists and objects the app reads with getString(...) and parses again are sent as
 * JSON-encoded strings, which both Android's and Maven's org.json accept.
 *
 * State (users, diaries, media, sessions, orders, comments, usage reports) is kept in memory; media and head
 * images are stored as files under datadir.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class DiaryServer {

    static final String BASE = "https://www.diary.example";

    // ---------------------------------------------------------------- state

    static class User {
        String username, password, alias = "", mobile = "", email = "", userType = "common";
        String phonemaker = "", phonemodel = "", version = "";
        String headimgFile;            // stored file name under datadir/headimg, null if none
        int rijiTotalLimit;
        long adExpireTime = 0;
        String selfcomment = "", gender = "";
    }

    static class Diary {
        int gid;
        String username;
        Map<String, String> f = new LinkedHashMap<>();   // the string fields as uploaded
        long createTime, updateTime, allupdateTs;
        boolean top, favorite;
        double latitude, longitude;
        int stepNumber;
        String url;
    }

    static class Media {
        int gid, rijiGid;
        String username, type, localpathApp, fileName;
        Path file;
        long size;
        String url() { return BASE + "/media/" + gid + "/" + fileName; }
        String cloudPath() { return "media/" + username + "/" + file.getFileName(); }
    }

    static class Order {
        String outTradeNo, username, productName;
        long totalFee;   // fen; orders are never marked paid here
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<Integer, Diary> diaries = new LinkedHashMap<>();
    static final Map<Integer, Media> medias = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();   // session id -> username
    static final Map<String, Order> orders = new HashMap<>();
    static final List<String> comments = new ArrayList<>();
    static final List<String> usage = new ArrayList<>();
    static int nextDiaryId = 1, nextMediaId = 1;
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();

    static Path dataDir;
    static Map<String, Object> sys;

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        dataDir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("diaryserver");
        Files.createDirectories(dataDir.resolve("media"));
        Files.createDirectories(dataDir.resolve("headimg"));
        Path here = sourceDir();
        sys = asMap(Json.parse(new String(Files.readAllBytes(here.resolve("sysdata.json")), StandardCharsets.UTF_8)));

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(here.resolve("keystore.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DiaryServer::handle);
        server.start();
        System.out.println("DiaryServer listening on 127.0.0.1:" + port);
        System.out.flush();
        log("datadir " + dataDir.toAbsolutePath());
    }

    /** The directory of this source file (from the launch command), else stubs/server or ".". */
    static Path sourceDir() {
        String cmd = System.getProperty("sun.java.command", "");
        for (String tok : cmd.split(" ")) {
            if (tok.endsWith("DiaryServer.java")) {
                Path p = Paths.get(tok).toAbsolutePath().getParent();
                if (p != null && Files.exists(p.resolve("keystore.p12"))) return p;
            }
        }
        Path p = Paths.get("stubs", "server");
        return Files.exists(p.resolve("keystore.p12")) ? p : Paths.get(".");
    }

    static void log(String s) {
        System.err.println("[DiaryServer] " + s);
    }

    // ---------------------------------------------------------------- dispatch

    static class Reply {
        int status = 200;
        String json;            // JSON body, or
        byte[] bytes;           // raw file bytes with
        String fileName;        // Content-Disposition name
        String setCookie;
    }

    interface Handler {
        Reply call(Form form, String sessionUser) throws IOException;
    }

    static final Map<String, Handler> ROUTES = new HashMap<>();

    static {
        ROUTES.put("/user/createuser/", DiaryServer::createUser);
        ROUTES.put("/user/userlogin/", DiaryServer::userLogin);
        ROUTES.put("/user/userlogout/", DiaryServer::userLogout);
        ROUTES.put("/user/changeprofile/", DiaryServer::changeProfile);
        ROUTES.put("/user/upheadimg/", DiaryServer::upHeadImg);
        ROUTES.put("/user/dlheadimg/", DiaryServer::dlHeadImg);
        ROUTES.put("/sync/updiary/", DiaryServer::upDiary);
        ROUTES.put("/sync/updiarycontent/", DiaryServer::upDiaryContent);
        ROUTES.put("/sync/rmdiary/", DiaryServer::rmDiary);
        ROUTES.put("/sync/setup/", DiaryServer::setTop);
        ROUTES.put("/sync/setfav/", DiaryServer::setFav);
        ROUTES.put("/sync/getalldiarysindex/", DiaryServer::getAllDiarysIndex);
        ROUTES.put("/sync/getdiary/", DiaryServer::getDiary);
        ROUTES.put("/sync/getalldiaryscount/", DiaryServer::getAllDiarysCount);
        ROUTES.put("/sync/upmedia/", DiaryServer::upMedia);
        ROUTES.put("/sync/getmedias/", DiaryServer::getMedias);
        ROUTES.put("/sync/downmedia/", DiaryServer::downMedia);
        ROUTES.put("/sync/rmmedia/", DiaryServer::rmMedia);
        ROUTES.put("/sync/updatemedialp/", DiaryServer::updateMediaLp);
        ROUTES.put("/sys/getsysconfig/", DiaryServer::getSysConfig);
        ROUTES.put("/sys/getusertype/", DiaryServer::getUserType);
        ROUTES.put("/sys/getproduct/", DiaryServer::getProduct);
        ROUTES.put("/sys/gettag/", DiaryServer::getTag);
        ROUTES.put("/sys/sendcomment/", DiaryServer::sendComment);
        ROUTES.put("/sys/appopenduration/", DiaryServer::appOpenDuration);
        ROUTES.put("/pay/weixinpayget/", DiaryServer::weixinPayGet);
        ROUTES.put("/pay/weixinpayquery/", DiaryServer::weixinPayQuery);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Handler h = ROUTES.get(path);
            if (h == null) {
                r = new Reply();
                r.status = 404;
                r.json = "{\"retcode\":\"NOTFOUND\"}";
            } else if (!"POST".equals(ex.getRequestMethod())) {
                r = new Reply();
                r.status = 405;
                r.json = "{\"retcode\":\"POSTONLY\"}";
            } else {
                Form form = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                String sessionUser;
                synchronized (LOCK) {
                    sessionUser = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie"), "sessionid"));
                }
                r = h.call(form, sessionUser);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply();
            r.status = 500;
            r.json = "{\"retcode\":\"SERVERERROR\"}";
        }
        byte[] out;
        if (r.bytes != null) {
            out = r.bytes;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + r.fileName);
        } else {
            out = r.json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        log(ex.getRequestMethod() + " " + path + " -> " + r.status
                + (r.bytes != null ? " [" + out.length + " bytes " + r.fileName + "]" : " " + abbreviate(r.json)));
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    static Reply ok(Map<String, Object> m) {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("retcode", "OK");
        if (m != null) all.putAll(m);
        Reply r = new Reply();
        r.json = Json.write(all);
        return r;
    }

    static Reply ok() {
        return ok(null);
    }

    static Reply fail(String code) {
        Reply r = new Reply();
        r.json = Json.write(Map.of("retcode", code));
        return r;
    }

    static Reply notFound() {
        Reply r = new Reply();
        r.status = 404;
        r.json = "{\"retcode\":\"NOTFOUND\"}";
        return r;
    }

    static Reply file(Path p, String name) throws IOException {
        if (p == null || !Files.isRegularFile(p)) return notFound();
        Reply r = new Reply();
        r.bytes = Files.readAllBytes(p);
        r.fileName = name;
        return r;
    }

    // ---------------------------------------------------------------- users

    /** The eleven profile keys the app reads after login and register. */
    static Map<String, Object> profile(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("alias", u.alias);
        // A stored head image is named by its server file name: the app finds no such local file
        // and fetches it through /user/dlheadimg/. No image: "" (the app keeps its default).
        m.put("headimgurl", u.headimgFile == null ? "" : u.headimgFile);
        m.put("userType", u.userType);
        m.put("rijiTotalLimit", u.rijiTotalLimit);
        m.put("rijiTotalCurrent", diariesOf(u.username).size());
        m.put("adExpireTime", u.adExpireTime);
        m.put("mobile", u.mobile);
        m.put("email", u.email);
        m.put("spaceUsedByte", spaceUsed(u.username));
        m.put("selfcomment", u.selfcomment);
        m.put("gender", u.gender);
        return m;
    }

    static int totalLimit(String userType) {
        Object v = asMap(sys.get("totalLimits")).get(userType);
        return v == null ? 0 : ((Number) v).intValue();
    }

    static String newSession(String username) {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), username);
        return "sessionid=" + sb + "; Path=/";
    }

    static boolean hasCjk(String s) {
        return s.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }

    static boolean hasSpace(String s) {
        return s.codePoints().anyMatch(Character::isWhitespace);
    }

    static Reply createUser(Form f, String su) {
        String name = f.get("username"), pass = f.get("password");
        if (name.isEmpty() || pass.isEmpty()) return fail("USERPASS_EMPTY");
        if (hasCjk(name) || hasCjk(pass)) return fail("USERPASS_NOCHINESE");
        if (hasSpace(name) || hasSpace(pass)) return fail("USERPASS_NOSPACE");
        synchronized (LOCK) {
            if (users.containsKey(name)) return fail("ALREADY");
            User u = new User();
            u.username = name;
            u.password = pass;
            u.alias = f.get("alias");
            u.mobile = f.get("mobile");
            u.email = f.get("email");
            u.phonemaker = f.get("phonemaker");
            u.phonemodel = f.get("phonemodel");
            u.version = f.get("version");
            u.rijiTotalLimit = totalLimit(u.userType);
            users.put(name, u);
            Reply r = ok(profile(u));
            r.setCookie = newSession(name);
            return r;
        }
    }

    static Reply userLogin(Form f, String su) {
        synchronized (LOCK) {
            User u = users.get(f.get("username"));
            if (u == null) return fail("NOUSER");
            if (!u.password.equals(f.get("password"))) return fail("PASSWORD_WRONG");
            u.phonemaker = f.get("phonemaker");
            u.phonemodel = f.get("phonemodel");
            u.version = f.get("version");
            Reply r = ok(profile(u));
            r.setCookie = newSession(u.username);
            return r;
        }
    }

    static Reply userLogout(Form f, String su) {
        synchronized (LOCK) {
            String name = f.get("username");
            if (!users.containsKey(name)) return fail("NOUSER");
            sessions.values().removeIf(name::equals);
            return ok();
        }
    }

    static Reply changeProfile(Form f, String su) {
        synchronized (LOCK) {
            User u = users.get(f.get("username"));
            if (u == null) return fail("NOUSER");
            String value = f.get("value");
            switch (f.get("type")) {
                case "alias": u.alias = value; break;
                case "mobile": u.mobile = value; break;
                case "email": u.email = value; break;
                default: return fail("BADTYPE");
            }
            return ok();
        }
    }

    static Reply upHeadImg(Form f, String su) throws IOException {
        Form.FilePart part = f.files.get("headimg");
        synchronized (LOCK) {
            User u = users.get(f.get("username"));
            if (u == null) return fail("NOUSER");
            if (part == null || part.data.length == 0) return fail("NOFILE");
            String name = safeName(part.filename, u.username + "_headimg.jpg");
            if (u.headimgFile != null) Files.deleteIfExists(dataDir.resolve("headimg").resolve(u.headimgFile));
            Files.write(dataDir.resolve("headimg").resolve(name), part.data);
            u.headimgFile = name;
            return ok();
        }
    }

    static Reply dlHeadImg(Form f, String su) throws IOException {
        synchronized (LOCK) {
            User u = users.get(f.get("username"));
            if (u == null || u.headimgFile == null) return notFound();
            return file(dataDir.resolve("headimg").resolve(u.headimgFile), u.headimgFile);
        }
    }

    /** The last path element, without characters that would break the header or the path. */
    static String safeName(String name, String fallback) {
        if (name == null) return fallback;
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).replaceAll("[\\r\\n\";]", "_");
        return n.isEmpty() || n.equals(".") || n.equals("..") ? fallback : n;
    }

    // ---------------------------------------------------------------- diaries

    static List<Diary> diariesOf(String username) {
        List<Diary> l = new ArrayList<>();
        for (Diary d : diaries.values()) if (d.username.equals(username)) l.add(d);
        return l;
    }

    static long spaceUsed(String username) {
        long s = 0;
        for (Media m : medias.values()) if (m.username.equals(username)) s += m.size;
        return s;
    }

    static final String[] DIARY_STRINGS = {"title", "subtitle", "content", "tag_1", "tag_2", "tag_3",
            "city", "location_text", "weather", "paper", "energy", "content_version"};

    static Reply upDiary(Form f, String su) {
        synchronized (LOCK) {
            String name = f.get("username");
            if (!users.containsKey(name)) return fail("NOUSER");
            int gid = f.getInt("riji_global_id", 0);
            long createTime = f.getLong("create_time", 0);
            Diary d = null;
            if (gid > 0) {
                d = diaries.get(gid);
                if (d != null && !d.username.equals(name)) return fail("NOTOWNER");
                // An id this server does not know (e.g. after a restart) gets a new record.
            } else {
                // Re-send of a new diary still in flight (the app sends it again every 10 s until
                // the reply arrives): same user, create_time, title and content -> same record.
                for (Diary x : diaries.values()) {
                    if (x.username.equals(name) && x.createTime == createTime
                            && x.f.get("title").equals(f.get("title")) && x.f.get("content").equals(f.get("content"))) {
                        d = x;
                        break;
                    }
                }
            }
            if (d == null) {
                d = new Diary();
                d.gid = nextDiaryId++;
                d.username = name;
                d.url = BASE + "/diary/" + d.gid + "/";
                diaries.put(d.gid, d);
            }
            for (String k : DIARY_STRINGS) d.f.put(k, f.get(k));
            d.createTime = createTime;
            d.updateTime = f.getLong("update_time", 0);
            d.allupdateTs = f.getLong("allupdate_ts", 0);
            d.top = "1".equals(f.get("top"));
            d.favorite = "1".equals(f.get("favorite"));
            d.latitude = f.getDouble("latitude");
            d.longitude = f.getDouble("longitude");
            d.stepNumber = f.getInt("step_number", 0);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("riji_global_id", d.gid);
            m.put("url", d.url);
            return ok(m);
        }
    }

    /** The user's diary with that id, or null. */
    static Diary ownDiary(Form f) {
        Diary d = diaries.get(f.getInt("riji_global_id", -1));
        return d != null && d.username.equals(f.get("username")) ? d : null;
    }

    static Reply upDiaryContent(Form f, String su) {
        synchronized (LOCK) {
            Diary d = ownDiary(f);
            if (d == null) return fail("NODIARY");
            d.f.put("content", f.get("content"));
            d.allupdateTs = f.getLong("allupdate_ts", d.allupdateTs);
            return ok();
        }
    }

    static Reply rmDiary(Form f, String su) throws IOException {
        synchronized (LOCK) {
            Diary d = ownDiary(f);
            if (d == null) return fail("NODIARY");
            diaries.remove(d.gid);
            Iterator<Media> it = medias.values().iterator();
            while (it.hasNext()) {
                Media m = it.next();
                if (m.rijiGid == d.gid) {
                    Files.deleteIfExists(m.file);
                    it.remove();
                }
            }
            return ok();
        }
    }

    static Reply setTop(Form f, String su) {
        synchronized (LOCK) {
            Diary d = ownDiary(f);
            if (d == null) return fail("NODIARY");
            d.top = "1".equals(f.get("top"));
            return ok();
        }
    }

    /** The app sends no username here: the session cookie from login names the user, if any. */
    static Reply setFav(Form f, String su) {
        synchronized (LOCK) {
            Diary d = diaries.get(f.getInt("riji_global_id", -1));
            if (d == null || (su != null && !d.username.equals(su))) return fail("NODIARY");
            d.favorite = "1".equals(f.get("favorite"));
            return ok();
        }
    }

    static Reply getAllDiarysIndex(Form f, String su) {
        synchronized (LOCK) {
            List<Object> items = new ArrayList<>();
            for (Diary d : diariesOf(f.get("username"))) {
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("allupdate_ts", d.allupdateTs);
                items.add(item(d.gid, fields));
            }
            return ok(Map.of("alldiarysindex", Json.write(items)));
        }
    }

    /** {"pk": id, "fields": "<JSON text>"}: the app reads fields with getString and parses it. */
    static Map<String, Object> item(int pk, Map<String, Object> fields) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pk", pk);
        m.put("fields", Json.write(fields));
        return m;
    }

    static Reply getDiary(Form f, String su) {
        synchronized (LOCK) {
            Diary d = ownDiary(f);
            if (d == null) return fail("NODIARY");
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("username", d.username);
            fields.put("title", d.f.get("title"));
            fields.put("subtitle", d.f.get("subtitle"));
            fields.put("content", d.f.get("content"));
            fields.put("tag_1", d.f.get("tag_1"));
            fields.put("tag_2", d.f.get("tag_2"));
            fields.put("tag_3", d.f.get("tag_3"));
            fields.put("create_time", d.createTime);
            fields.put("update_time", d.updateTime);
            fields.put("top", d.top);
            fields.put("favorite", d.favorite);
            fields.put("latitude", d.latitude);
            fields.put("longitude", d.longitude);
            fields.put("city", d.f.get("city"));
            fields.put("location_text", d.f.get("location_text"));
            fields.put("weather", d.f.get("weather"));
            fields.put("step_number", d.stepNumber);
            fields.put("paper", d.f.get("paper"));
            fields.put("url", d.url);
            fields.put("energy", d.f.get("energy"));
            fields.put("content_version", d.f.get("content_version"));
            fields.put("allupdate_ts", d.allupdateTs);
            return ok(Map.of("diary", Json.write(List.of(item(d.gid, fields)))));
        }
    }

    static Reply getAllDiarysCount(Form f, String su) {
        synchronized (LOCK) {
            String name = f.get("username");
            int pics = 0, auds = 0;
            for (Media m : medias.values()) {
                if (!m.username.equals(name)) continue;
                String t = m.type.toLowerCase(Locale.ROOT);
                if (t.equals("jpg") || t.equals("jpeg") || t.equals("png")) pics++;
                else if (t.equals("amr")) auds++;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("allDiarysCount", diariesOf(name).size());
            m.put("allPicsCount", pics);
            m.put("allAudiosCount", auds);
            return ok(m);
        }
    }

    // ---------------------------------------------------------------- media

    static Reply upMedia(Form f, String su) throws IOException {
        Form.FilePart part = f.files.get("mediafile");
        synchronized (LOCK) {
            String name = f.get("username");
            if (!users.containsKey(name)) return fail("NOUSER");
            Diary d = ownDiary(f);
            if (d == null) return fail("NODIARY");
            if (part == null) return fail("NOFILE");
            String localpath = f.get("localpath");
            // A re-send of the same file of the same diary (same local path) replaces the stored
            // copy and keeps its id.
            Media m = null;
            for (Media x : medias.values()) {
                if (x.username.equals(name) && x.rijiGid == d.gid && x.localpathApp.equals(localpath)) {
                    m = x;
                    break;
                }
            }
            if (m == null) {
                m = new Media();
                m.gid = nextMediaId++;
                m.username = name;
                m.rijiGid = d.gid;
                m.localpathApp = localpath;
                medias.put(m.gid, m);
            } else {
                Files.deleteIfExists(m.file);
            }
            String type = f.get("type");
            m.type = type;
            m.fileName = safeName(part.filename, name + "_" + m.gid + "." + type);
            Path dir = dataDir.resolve("media").resolve(name);
            Files.createDirectories(dir);
            m.file = dir.resolve(m.gid + "_" + m.fileName);
            Files.write(m.file, part.data);
            m.size = part.data.length;
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("url", m.url());
            fields.put("media_global_id", m.gid);
            return ok(fields);
        }
    }

    static Reply getMedias(Form f, String su) {
        synchronized (LOCK) {
            String name = f.get("username");
            int rgid = f.getInt("riji_global_id", -1);
            List<Object> items = new ArrayList<>();
            for (Media m : medias.values()) {
                if (!m.username.equals(name) || m.rijiGid != rgid) continue;
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("username", m.username);
                fields.put("riji_global_id", m.rijiGid);
                fields.put("type", m.type);
                fields.put("sizebyte", m.size);
                fields.put("localpath_app", m.localpathApp);
                fields.put("localpath_cloud", m.cloudPath());
                fields.put("url", m.url());
                items.add(item(m.gid, fields));
            }
            return ok(Map.of("medias", Json.write(items)));
        }
    }

    static Media ownMedia(Form f) {
        Media m = medias.get(f.getInt("media_global_id", -1));
        return m != null && m.username.equals(f.get("username")) ? m : null;
    }

    static Reply downMedia(Form f, String su) throws IOException {
        synchronized (LOCK) {
            Media m = ownMedia(f);
            if (m == null) return notFound();
            return file(m.file, m.fileName);
        }
    }

    static Reply rmMedia(Form f, String su) throws IOException {
        synchronized (LOCK) {
            Media m = ownMedia(f);
            if (m == null) return fail("NOMEDIA");
            medias.remove(m.gid);
            Files.deleteIfExists(m.file);
            return ok();
        }
    }

    static Reply updateMediaLp(Form f, String su) {
        synchronized (LOCK) {
            Media m = ownMedia(f);
            if (m == null) return fail("NOMEDIA");
            m.localpathApp = f.get("localpath");
            return ok();
        }
    }

    // ---------------------------------------------------------------- system lists

    /** Objects nested in an object become their JSON text (the app reads them with getString). */
    static Object textNested(Object o) {
        if (!(o instanceof Map)) return o;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : asMap(o).entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof Map ? Json.write(textNested(v)) : v);
        }
        return out;
    }

    static Reply getSysConfig(Form f, String su) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("adcontrol", Json.write(textNested(sys.get("adcontrol"))));
        m.put("webdc", sys.get("webdc"));
        m.put("httphttps", sys.get("httphttps"));
        return ok(m);
    }

    static Reply list(String key) {
        List<Object> items = new ArrayList<>();
        int pk = 1;
        for (Object o : (List<?>) sys.get(key)) {
            Map<String, Object> fields = new LinkedHashMap<>(asMap(o));
            items.add(item(pk++, fields));
        }
        return ok(Map.of(key, Json.write(items)));
    }

    static Reply getUserType(Form f, String su) {
        return list("types");
    }

    static Reply getProduct(Form f, String su) {
        return list("products");
    }

    static Reply getTag(Form f, String su) {
        return list("tags");
    }

    static Reply sendComment(Form f, String su) {
        String comment = f.get("username") + " | " + f.get("contact") + " | " + f.get("comments");
        synchronized (LOCK) {
            comments.add(comment);
        }
        log("comment: " + comment);
        return ok();
    }

    static Reply appOpenDuration(Form f, String su) {
        String report = f.get("username") + " | " + f.get("device") + " | " + f.get("open") + " | " + f.get("close");
        synchronized (LOCK) {
            usage.add(report);
        }
        log("app open: " + report);
        return ok();
    }

    // ---------------------------------------------------------------- WeChat pay

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Makes an unpaid order for a product and returns it with the fields of a WeChat PayReq. */
    static Reply weixinPayGet(Form f, String su) {
        synchronized (LOCK) {
            User u = users.get(f.get("username"));
            if (u == null) return fail("NOUSER");
            Map<String, Object> product = null;
            for (Object o : (List<?>) sys.get("products")) {
                if (asMap(o).get("productName").equals(f.get("productName"))) product = asMap(o);
            }
            if (product == null) return fail("NOPRODUCT");
            Order o = new Order();
            o.outTradeNo = System.currentTimeMillis() + hex(4);
            o.username = u.username;
            o.productName = (String) product.get("productName");
            o.totalFee = Math.round(((Number) product.get("yuanjia")).doubleValue()
                    * ((Number) product.get("zhekou")).intValue());   // yuan * percent = fen
            orders.put(o.outTradeNo, o);
            Map<String, Object> wx = asMap(sys.get("wechat"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("out_trade_no", o.outTradeNo);
            m.put("appid", wx.get("appid"));
            m.put("partnerid", wx.get("partnerid"));
            // The prepayid here and the sign below are random hex, not a prepay id issued by
            // WeChat Pay's order API or the digest it computes over these fields with the merchant
            // key. Only the field names and shapes match what the WeChat Pay SDK expects.
            m.put("prepayid", "wx" + hex(14));
            m.put("package", wx.get("package"));
            m.put("noncestr", hex(16));
            m.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
            m.put("sign", hex(16).toUpperCase(Locale.ROOT));
            log("order " + o.outTradeNo + " " + o.username + " " + o.productName + " " + o.totalFee + " fen");
            return ok(m);
        }
    }

    /** Orders stay unpaid here; the app treats any retcode other than "OK" as not paid. */
    static Reply weixinPayQuery(Form f, String su) {
        synchronized (LOCK) {
            Order o = orders.get(f.get("out_trade_no"));
            if (o == null || !o.username.equals(f.get("username"))) return fail("NOORDER");
            return fail("NOTPAY");
        }
    }

    // ---------------------------------------------------------------- multipart

    static class Form {
        static class FilePart {
            String filename;
            byte[] data;
        }

        final Map<String, String> fields = new HashMap<>();
        final Map<String, FilePart> files = new HashMap<>();

        /** A missing field reads as "". */
        String get(String k) {
            String v = fields.get(k);
            return v == null ? "" : v;
        }

        int getInt(String k, int def) {
            try {
                return Integer.parseInt(get(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long getLong(String k, long def) {
            try {
                return Long.parseLong(get(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double getDouble(String k) {
            try {
                return Double.parseDouble(get(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        static Form parse(String contentType, byte[] body) throws IOException {
            Form form = new Form();
            String boundary = null;
            if (contentType != null) {
                for (String p : contentType.split(";")) {
                    p = p.trim();
                    if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                        boundary = p.substring(9);
                        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
                            boundary = boundary.substring(1, boundary.length() - 1);
                    }
                }
            }
            if (boundary == null) return form;   // not multipart: no fields
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int after = pos + delim.length;
                if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') break;   // closing delimiter
                int headStart = after + 2;   // skip CRLF
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                if (headEnd < 0) break;
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
                if (next < 0) break;
                String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
                String name = null, filename = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                        name = param(line, "name");
                        filename = param(line, "filename");
                    }
                }
                if (name != null) {
                    if (filename != null) {
                        FilePart fp = new FilePart();
                        fp.filename = filename;
                        fp.data = data;
                        form.files.put(name, fp);
                    } else {
                        form.fields.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next + 2;
            }
            return form;
        }

        /** A parameter of a Content-Disposition line, quoted or not ("filename" is not "name"). */
        static String param(String line, String key) {
            for (String p : line.split(";")) {
                p = p.trim();
                int eq = p.indexOf('=');
                if (eq < 0 || !p.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
                String v = p.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v.replace("%22", "\"");
            }
            return null;
        }

        static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    // ---------------------------------------------------------------- JSON

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Minimal JSON: maps, lists, strings, numbers (Long or Double), booleans, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.parseDouble(num);
            return Long.parseLong(num);
        }

        void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof String) {
                quote((String) o, sb);
            } else if (o instanceof Boolean || o instanceof Integer || o instanceof Long) {
                sb.append(o);
            } else if (o instanceof Number) {
                double d = ((Number) o).doubleValue();
                sb.append(Double.isFinite(d) ? Double.toString(d) : "0");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(v, sb);
                }
                sb.append(']');
            } else {
                quote(o.toString(), sb);
            }
        }

        static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
