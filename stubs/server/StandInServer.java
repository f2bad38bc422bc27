/*
 * StandInServer: a stand-in for the watch backend.
 *
 * The real backend is a server that commands the children's GPS phone-watches (binding, locating,
 * voice clips, alarms, numbers, ...). It can't be had, so this plain HTTP server answers every call
 * the app makes with the envelope {"result","description","data"} and the
 * fields the app's parsers read, from state kept in memory. Nothing is canned: a write changes what
 * later reads return; watch-side commands (locate, record, monitor, shutdown, USB mode, voice) are
 * accepted and recorded per watch, and the data they would produce comes from the state file.
 *
 * Start (JDK 17, no libraries, single-file source launch):
 *     java stubs/server/StandInServer.java PORT [state.json]
 * It listens on 127.0.0.1:PORT. In the app: base_url = http://127.0.0.1:PORT (no trailing slash),
 * h5_url = http://127.0.0.1:PORT/h5. The SMS "gateway" is the console: every code it sends is
 * printed as "SMS code for <phone>: <code>" (and listed by GET /standin/sms).
 *
 * Besides the API paths it serves: /files/<name> (voice clips, APK, QR images; with Content-Length),
 * /h5/health/health.html, /h5/help.html, /pay/<orderId> (stand-in Alipay page), /standin/state (dump of the whole
 * state, for tests) and /standin/sms (the SMS outbox).
 *
 * State file (JSON; every part optional; numbers may be given as strings or numbers):
 * {
 *   "settings": {"bindPendingPolls": 0},      // getBindStatus answers "02" this many times first
 *   "accounts": [{"id","phone","passwd" (MD5 hex as the app sends it),"token" (optional, a live
 *                 session),"name","email","sex","birthday","cityName","cityCode","provCode",
 *                 "picName0","picName1","regTime","status"}],
 *   "watches": [{"deviceId","babyId","code" (the QR string),"phone" (watch SIM),"admin" (user id,
 *                "" = unbound),"bindReply" ("immediate" answers 98 at bind/init),
 *                "members": [{"id","userId","familyName","familyIndex"}],
 *                "name","nickName","sex","birthday","height","weight","batchNo","version","meid",
 *                "newVersion","functionList","picName0","picName1","qrImage" (a name in "files"),
 *                "elc","position": {"x" (lng),"y" (lat),"addr","type","rtime" (yyyyMMddHHmmss)},
 *                "locType","safeMode","savePowerMode",
 *                "syncStatus" (what the setting reads answer as syncStatus: "1" default, "0" = the
 *                watch is still applying an earlier change),
 *                "track": {"yyyyMMdd": [{"x","y","addr","type","rtime"}]},
 *                "messages": [{"id","content" or "clip" (a name in "files"),"sendTime",
 *                              "senderName","messageDirection" (1 = from watch),"type" (0 text,
 *                              1 voice),"familyIndex","voiceTip","audioFlag","messageType"}],
 *                "recordClip" (a name in "files": the clip the watch sends back on record),
 *                "voiceUndelivered" (the watch takes none of the next this many clips: stored with
 *                                    audioFlag 0, answered "01", delivered by voiceresend),
 *                "familyNumbers": [{"name","phone"}], "friends": [{"id","friendMobile","nickName"}],
 *                "contacts": [{"id","familyName","familyIndex","phone","custodyFlg","isNodisturb"}],
 *                "alarms": [{"id","name","alarmTime" (HH:mm),"alarmDays" ("1,3,5" or "0"),"status"}],
 *                "classBlocks": [{"id","name","days","timeBegin","timeEnd","isOpen"}],
 *                "sleep": {"id","name","days","timeBegin","timeEnd","isOpen"},
 *                "safeAreas": [{"id","barrierName","barrierAddr","gtype","coords" ("lng,lat"),
 *                               "radius","status","addUserId","updtUserId","createTime","updateTime"}],
 *                "commands": [...recorded by the server...]}],
 *   "version": {"version" (versionName offered),"desc","isoptional" (1 = mandatory),"apk" (a name
 *               in "files")},
 *   "files": {"<name>": {"file": "path, relative to the state file"} | {"base64": "..."}},
 *   "products": [{"id","pkgCode","pkgName","price"}],
 *   "orders": [{"id","userId","phone","productid","pkgCode","pkgName","payType","payStatus",
 *               "quantity","price","amt","startDate","endDate","createTime"}]
 * }
 * Result codes: "00" ok, "01" failure (description says why), "02" in progress / locate without a
 * fix, "90"/"91"/"98"/"99" bind codes, "4015" unknown token, "4009" unknown or foreign watch.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StandInServer {

    static Map<String, Object> S = new LinkedHashMap<>();            // the whole state
    static final Map<String, byte[]> BLOBS = new HashMap<>();        // uploaded voice clips
    static final Map<String, Function<Req, Map<String, Object>>> ROUTES = new LinkedHashMap<>();
    static final SecureRandom RND = new SecureRandom();
    static Path stateDir = Path.of(".");
    static int port;

    // ------------------------------------------------------------------------------------------
    // Start-up and HTTP plumbing

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java StandInServer.java PORT [state.json]");
            System.exit(2);
        }
        port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            Path p = Path.of(args[1]).toAbsolutePath();
            S = m(Json.parse(Files.readString(p, StandardCharsets.UTF_8)));
            stateDir = p.getParent();
        }
        routes();
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        srv.createContext("/", StandInServer::handle);
        srv.setExecutor(Executors.newFixedThreadPool(8));
        srv.start();
        log("stand-in backend listening on http://127.0.0.1:" + port + " (" + list(S, "accounts").size()
                + " accounts, " + list(S, "watches").size() + " watches)");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = new Req(ex);
            if (path.startsWith("/files/")) { serveFile(ex, URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8)); return; }
            if (path.startsWith("/h5/")) { serveH5(ex, path); return; }
            if (path.startsWith("/pay/")) { servePay(ex, r, path.substring(5)); return; }
            Map<String, Object> reply;
            int status = 200;
            synchronized (S) {
                if (path.equals("/standin/state")) reply = S;
                else if (path.equals("/standin/sms")) reply = ok("SMS outbox", list(S, "smsOutbox"));
                else {
                    Function<Req, Map<String, Object>> h = ROUTES.get(path);
                    if (h == null) { status = 404; reply = env("01", "unknown path " + path, null); }
                    else {
                        try { reply = h.apply(r); } catch (Fail f) { reply = env(f.code, f.getMessage(), null); }
                    }
                }
                log(ex.getRequestMethod() + " " + path + " -> " + reply.get("result"));
                send(ex, status, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=UTF-8",
                    Json.write(env("01", "server error: " + e, null)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    static void log(String s) { System.out.println(s); System.out.flush(); }

    /** One request: its parameters (query and form body merged) and the session it carries. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final String host;

        Req(HttpExchange ex) throws IOException {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = "http://" + (h == null || h.isEmpty() ? "127.0.0.1:" + port : h);
            // GET values arrive URL-encoded (UTF-8) as form values do: "+" is a space.
            parse(ex.getRequestURI().getRawQuery(), true);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
        }

        void parse(String q, boolean form) {
            if (q == null || q.isEmpty()) return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                p.put(dec(k, form), dec(v, form));
            }
        }

        static String dec(String s, boolean form) {
            try { return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { return s; }
        }

        String p(String k) { String v = p.get(k); return v == null || v.equals("null") ? "" : v.trim(); }

        String need(String k) {
            String v = p(k);
            if (v.isEmpty()) throw new Fail("01", "缺少参数 " + k);
            return v;
        }

        boolean has(String k) { return p.containsKey(k); }

        /** The account of the token in "at"; "4015" when there is none. */
        Map<String, Object> user() {
            String at = p("at");
            for (Map<String, Object> a : list(S, "accounts"))
                if (!at.isEmpty() && at.equals(s(a, "token"))) return a;
            throw new Fail("4015", "登录已失效，您的账号可能已在其他手机登录，请重新登录");
        }
    }

    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    static Map<String, Object> env(String code, String desc, Object data) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("result", code);
        e.put("description", desc);
        if (data != null) e.put("data", data);
        return e;
    }

    static Map<String, Object> ok(String desc, Object data) { return env("00", desc, data); }

    static Map<String, Object> paged(Req r, List<Map<String, Object>> all, String defRows) {
        int rows = Math.max(1, toInt(r.p("rows"), toInt(defRows, 10)));
        int page = Math.max(1, toInt(r.p("page"), 1));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("rowCount", "" + all.size());
        d.put("pageCount", "" + Math.max(1, (all.size() + rows - 1) / rows));
        d.put("pageIndex", "" + page);
        d.put("pageSize", "" + rows);
        int from = Math.min(all.size(), (page - 1) * rows);
        d.put("rows", new ArrayList<>(all.subList(from, Math.min(all.size(), from + rows))));
        return d;
    }

    // ------------------------------------------------------------------------------------------
    // State helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) { return (Map<String, Object>) o; }

    /** The list under key k, created when missing. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> o, String k) {
        Object v = o.get(k);
        if (!(v instanceof List)) { v = new ArrayList<>(); o.put(k, v); }
        return (List<Map<String, Object>>) v;
    }

    /** A list of plain values under key k, created when missing. */
    @SuppressWarnings("unchecked")
    static List<Object> raw(Map<String, Object> o, String k) { return (List<Object>) (List<?>) list(o, k); }

    /** The object under key k, created when missing. */
    static Map<String, Object> obj(Map<String, Object> o, String k) {
        Object v = o.get(k);
        if (!(v instanceof Map)) { v = new LinkedHashMap<String, Object>(); o.put(k, v); }
        return m(v);
    }

    static String s(Map<String, Object> o, String k) { Object v = o == null ? null : o.get(k); return v == null ? "" : v.toString(); }

    static String s(Map<String, Object> o, String k, String def) { String v = s(o, k); return v.isEmpty() ? def : v; }

    static int toInt(String v, int def) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return def; } }

    static Map<String, Object> find(List<Map<String, Object>> l, String k, String v) {
        if (v == null || v.isEmpty()) return null;
        for (Map<String, Object> o : l) if (v.equals(s(o, k))) return o;
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Copies the named request parameters that were sent into o. */
    static void copy(Req r, Map<String, Object> o, String... keys) { for (String k : keys) if (r.has(k)) o.put(k, r.p(k)); }

    static String newId(String prefix) { return prefix + Long.toHexString(RND.nextLong() & 0xffffffffffL); }

    /** Message ids are numbers: the older message box reads them as int (model.MessageItem.id). */
    static String msgId() { return String.valueOf(1000 + RND.nextInt(Integer.MAX_VALUE - 1000)); }

    static String now(String fmt) { return new SimpleDateFormat(fmt).format(new Date()); }

    static String nowTime() { return now("yyyy-MM-dd HH:mm:ss"); }

    static Map<String, Object> accountByPhone(String phone) { return find(list(S, "accounts"), "phone", phone); }

    static Map<String, Object> account(String id) { return find(list(S, "accounts"), "id", id); }

    static String babyId(Map<String, Object> w) { return s(w, "babyId", "b" + s(w, "deviceId")); }

    static Map<String, Object> member(Map<String, Object> w, String userId) { return find(list(w, "members"), "userId", userId); }

    static boolean isAdmin(Map<String, Object> w, Map<String, Object> u) { return s(u, "id").equals(s(w, "admin")); }

    /** A watch the user is a member of, found by key (deviceId, babyId or phone); else "4009". */
    static Map<String, Object> myWatch(Map<String, Object> u, String key, String value) {
        for (Map<String, Object> w : list(S, "watches")) {
            String v = key.equals("babyId") ? babyId(w) : s(w, key);
            // The older screens send the watch phone as deviceId: accept it as well.
            boolean hit = value.equals(v) || (key.equals("deviceId") && value.equals(s(w, "phone")));
            if (!value.isEmpty() && hit && member(w, s(u, "id")) != null) return w;
        }
        throw new Fail("4009", "设备不存在或您已不再关注该设备");
    }

    static List<Map<String, Object>> myWatches(Map<String, Object> u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> w : list(S, "watches")) if (member(w, s(u, "id")) != null) l.add(w);
        return l;
    }

    /** Records a watch-side command and answers the "task reply" with its messageSeq. */
    static Map<String, Object> task(Map<String, Object> w, Map<String, Object> u, String cmd, String desc, Object... args) {
        // Unlike a backend that passes commands on to the watch, this only appends the command to
        // the watch's commands list and logs it. getBindStatus then answers this seq as 已完成 at
        // once.
        String seq = newId("t");
        Map<String, Object> c = map("seq", seq, "command", cmd, "time", nowTime(), "by", s(u, "id"));
        c.putAll(map(args));
        list(w, "commands").add(c);
        log("  watch " + s(w, "deviceId") + " <- " + cmd + " " + map(args));
        return ok(desc, map("messageSeq", seq));
    }

    /** The SMS gateway: stores the code for its purpose and "sends" it (prints it). */
    static void sendSms(String phone, String purpose) {
        String code = String.format("%06d", RND.nextInt(1_000_000));
        obj(S, "smsCodes").put(purpose, code);
        list(S, "smsOutbox").add(map("phone", phone, "code", code, "purpose", purpose, "time", nowTime()));
        log("SMS code for " + phone + ": " + code);
    }

    static void checkSms(String purpose, String code) {
        Map<String, Object> codes = obj(S, "smsCodes");
        if (code.isEmpty() || !code.equals(s(codes, purpose))) throw new Fail("01", "验证码错误");
        codes.remove(purpose);
    }

    static Object parseJsonParam(Req r, String k) {
        try { return Json.parse(r.need(k)); } catch (Fail f) { throw f; } catch (RuntimeException e) { throw new Fail("01", k + " 格式错误"); }
    }

    static String fileUrl(Req r, String name) {
        return name.isEmpty() ? "" : r.host + "/files/" + name;
    }

    static byte[] fileBytes(String name) throws IOException {
        if (BLOBS.containsKey(name)) return BLOBS.get(name);
        Map<String, Object> f = m(obj(S, "files").get(name));
        if (f == null) return null;
        if (!s(f, "base64").isEmpty()) return Base64.getMimeDecoder().decode(s(f, "base64"));
        Path p = stateDir.resolve(s(f, "file"));
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    // ------------------------------------------------------------------------------------------
    // Non-JSON paths

    static void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] b;
        synchronized (S) { b = fileBytes(name); }
        if (b == null) { send(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8)); return; }
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".amr") ? "audio/amr" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        log(ex.getRequestMethod() + " /files/" + name + " -> " + b.length + " bytes");
        send(ex, 200, type, b);
    }

    static void serveH5(HttpExchange ex, String path) throws IOException {
        if (path.equals("/h5/help.html")) {  // the help page the More tab opens
            log("GET " + path);
            send(ex, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>帮助</title></head><body>"
                    + "<h3>帮助 (stand-in page)</h3><p>扫描手表上的二维码绑定手表；首页查看手表位置，聊天页和手表语音对讲。</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!path.equals("/h5/health/health.html")) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>健康</title></head><body>"
                + "<h3>健康 (stand-in page)</h3><p id=\"p\"></p><script>"
                + "var q={};location.hash.substring(1).split('&').forEach(function(kv){var i=kv.indexOf('=');"
                + "if(i>0)q[kv.substring(0,i)]=decodeURIComponent(kv.substring(i+1));});"
                + "document.getElementById('p').textContent=(q.page==='sports'?'运动':'小红花')+' · babyid '+(q.babyid||'')"
                + "+' · tel '+(q.tel||'');</script></body></html>";
        log("GET " + path);
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Stand-in for the Alipay page of an order. Billing is not rebuilt: the page pays nothing, an order stays as it is. */
    static void servePay(HttpExchange ex, Req r, String orderId) throws IOException {
        String html;
        synchronized (S) {
            Map<String, Object> o = find(list(S, "orders"), "id", orderId);
            if (o == null) { send(ex, 404, "text/plain", "no order".getBytes()); return; }
            html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body><h3>订单 "
                    + orderId + "</h3><p>" + s(o, "pkgName") + " × " + s(o, "quantity") + " = ¥" + s(o, "amt") + "</p><p>"
                    + (s(o, "payStatus").equals("2") ? "已支付" : "未支付") + "</p></body></html>";
        }
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------
    // API routes

    static void on(String path, Function<Req, Map<String, Object>> h) { ROUTES.put(path, h); }

    static final String[] ACCOUNT_FIELDS = {"id", "token", "phone", "name", "email", "picName0", "picName1",
            "birthday", "sex", "cityName", "cityCode", "provCode", "regTime", "status"};
    static final String[] PROFILE_FIELDS = {"name", "nickName", "birthday", "picName0", "picName1", "sex", "weight",
            "height", "updateTime", "updateUserId", "createUserId", "createTime", "version", "meid", "batchNo",
            "functionList"};

    static void routes() {
        // ---- users
        on("/valicode/01/send", r -> {
            String phone = r.need("phone"), type = r.p("type");
            boolean known = accountByPhone(phone) != null;
            if (type.equals("1") && known) throw new Fail("01", "该手机号已注册");
            if (type.equals("3") && !known) throw new Fail("01", "该手机号未注册");
            sendSms(phone, (type.equals("3") ? "reset:" : "register:") + phone);
            return ok("验证码已发送", null);
        });
        on("/user/01/register", r -> {
            String phone = r.need("phone"), pw = r.need("passwd");
            if (accountByPhone(phone) != null) throw new Fail("01", "该手机号已注册");
            checkSms("register:" + phone, r.p("valicode"));
            Map<String, Object> a = map("id", newId("u"), "phone", phone, "passwd", pw, "token", "", "name", "",
                    "regTime", nowTime(), "status", "1");
            list(S, "accounts").add(a);
            return ok("注册成功", List.of(map("id", a.get("id"), "phone", phone, "regTime", a.get("regTime"), "status", "1")));
        });
        on("/user/01/login", r -> {
            Map<String, Object> a = accountByPhone(r.p("phone"));
            if (a == null || !s(a, "passwd").equalsIgnoreCase(r.p("passwd"))) throw new Fail("01", "手机号或密码错误");
            a.put("token", newId("k") + newId(""));  // a new session ends the one on another phone
            Map<String, Object> d = new LinkedHashMap<>();
            for (String k : ACCOUNT_FIELDS) d.put(k, s(a, k));
            return ok("登录成功", d);
        });
        on("/user/01/update", r -> {
            Map<String, Object> a = accountByPhone(r.need("phone"));
            if (a == null) throw new Fail("01", "用户不存在");
            copy(r, a, "name", "email", "picName0", "picName1", "birthday", "sex", "cityName", "cityCode", "provCode");
            return ok("修改成功", null);
        });
        on("/user/01/modifypasswd", r -> {
            Map<String, Object> u = r.user();
            if (!r.p("id").isEmpty() && !r.p("id").equals(s(u, "id"))) throw new Fail("01", "用户不匹配");
            if (!s(u, "passwd").equalsIgnoreCase(r.p("oldpasswd"))) throw new Fail("01", "原密码错误");
            u.put("passwd", r.need("passwd"));
            u.put("token", newId("k") + newId(""));
            return ok("密码修改成功", map("token", u.get("token")));
        });
        on("/user/01/resetpasswd", r -> {
            String phone = r.need("phone"), pw = r.need("passwd");
            Map<String, Object> a = accountByPhone(phone);
            if (a == null) throw new Fail("01", "该手机号未注册");
            checkSms("reset:" + phone, r.p("valicode"));
            a.put("passwd", pw);
            a.put("token", "");
            return ok("密码已重置", null);
        });
        on("/user/01/feedback", r -> {
            String content = r.need("content");
            list(S, "feedback").add(map("phone", r.p("phone"), "content", content, "backType", r.p("backType"), "time", nowTime()));
            log("  feedback from " + r.p("phone") + ": " + content);
            return ok("感谢您的反馈", null);
        });

        // ---- app version
        on("/version/01/check", r -> {
            Map<String, Object> v = obj(S, "version");
            if (s(v, "version").isEmpty() || compareVersions(s(v, "version"), r.p("version")) <= 0)
                return ok("已是最新版本", map());
            return ok("发现新版本", map("version", s(v, "version"), "desc", s(v, "desc"),
                    "isoptional", s(v, "isoptional", "0"), "path", fileUrl(r, s(v, "apk"))));
        });

        // ---- binding
        on("/bind/02/scan", r -> {
            Map<String, Object> u = r.user(), w = find(list(S, "watches"), "code", r.need("pdCodeSeq"));
            if (w == null) throw new Fail("01", "无效的二维码");
            if (member(w, s(u, "id")) != null) throw new Fail("01", "您已经绑定了该手表");
            Map<String, Object> d = map("pdCodeSeq", s(w, "code"), "id", s(w, "deviceId"), "adminPhone", "");
            Map<String, Object> admin = account(s(w, "admin"));
            if (admin == null) return env("90", "请输入手表的手机号码", d);
            d.put("adminPhone", s(admin, "phone"));
            sendSms(s(admin, "phone"), "join:" + s(w, "deviceId") + ":" + s(u, "id"));
            return env("91", "验证码已发送给管理员", d);
        });
        on("/bind/02/init", r -> {
            Map<String, Object> u = r.user(), w = find(list(S, "watches"), "code", r.need("pdCodeSeq"));
            String babyPhone = r.need("babyPhone");
            if (w == null) throw new Fail("99", "无效的二维码，请重新扫描");
            if (!s(w, "admin").isEmpty()) throw new Fail("99", "该手表已被绑定，请重新扫描");
            if (s(w, "bindReply").equals("immediate")) {
                if (!babyPhone.equals(s(w, "phone"))) throw new Fail("99", "手表号码不正确，请重新扫描");
                bind(w, u);
                return env("98", "绑定成功", map("messageSeq", ""));
            }
            Map<String, Object> reply = task(w, u, "bind", "绑定请求已发送给手表", "deviceMobile", babyPhone);
            list(S, "bindTasks").add(map("seq", m(reply.get("data")).get("messageSeq"), "deviceId", s(w, "deviceId"),
                    "userId", s(u, "id"), "deviceMobile", babyPhone, "state", "pending", "polls", "0"));
            return reply;
        });
        on("/operator/01/getBindStatus", r -> {
            String seq = r.need("seq");
            Map<String, Object> t = find(list(S, "bindTasks"), "seq", seq);
            if (t == null) {  // another command: done once recorded
                for (Map<String, Object> w : list(S, "watches"))
                    if (find(list(w, "commands"), "seq", seq) != null) return ok("已完成", null);
                throw new Fail("01", "任务不存在");
            }
            // The watch's answer is simulated here, not awaited. The first bindPendingPolls polls
            // answer "02", and the next poll decides from the numbers alone: it binds only when
            // the number given at init and this poll's deviceMobile both equal the watch's phone
            // and the watch has no admin. With bindPendingPolls 2, polls one and two answer "02",
            // poll three settles the task, and every later poll repeats that outcome.
            if (t.get("state").equals("pending")) {
                int polls = toInt(s(t, "polls"), 0);
                if (polls < toInt(s(obj(S, "settings"), "bindPendingPolls"), 0)) {
                    t.put("polls", "" + (polls + 1));
                    return env("02", "等待手表确认", null);
                }
                Map<String, Object> w = find(list(S, "watches"), "deviceId", s(t, "deviceId"));
                boolean answers = s(t, "deviceMobile").equals(s(w, "phone")) && r.p("deviceMobile").equals(s(w, "phone"));
                if (answers && s(w, "admin").isEmpty()) { bind(w, account(s(t, "userId"))); t.put("state", "done"); }
                else t.put("state", answers ? "taken" : "noanswer");
            }
            switch (s(t, "state")) {
                case "done": return ok("绑定成功", null);
                case "taken": throw new Fail("01", "该手表已被其他账号绑定");
                default: throw new Fail("01", "手表无应答，请检查手表号码");
            }
        });
        on("/bind/02/addmember", r -> {
            Map<String, Object> u = r.user(), w = find(list(S, "watches"), "deviceId", r.need("deviceId"));
            if (w == null) throw new Fail("4009", "设备不存在");
            if (member(w, s(u, "id")) != null) throw new Fail("01", "您已经绑定了该手表");
            checkSms("join:" + s(w, "deviceId") + ":" + s(u, "id"), r.p("valicode"));
            list(w, "members").add(map("id", newId("m"), "userId", s(u, "id"), "familyName", "", "familyIndex", ""));
            return ok("绑定成功", null);
        });
        on("/bind/02/delmember", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            String del = r.p("delUserId").isEmpty() ? s(u, "id") : r.p("delUserId");
            if (!del.equals(s(u, "id")) && !isAdmin(w, u)) throw new Fail("01", "只有管理员可以删除成员");
            Map<String, Object> mem = member(w, del);
            if (mem == null) throw new Fail("01", "该用户不是手表成员");
            list(w, "members").remove(mem);
            if (del.equals(s(w, "admin")))  // the admin leaves: the next member takes over, or the watch is free
                w.put("admin", list(w, "members").isEmpty() ? "" : s(list(w, "members").get(0), "userId"));
            return ok(del.equals(s(u, "id")) ? "已取消关注" : "已删除成员", null);
        });

        // ---- baby records
        on("/baby/02/list", r -> {
            Map<String, Object> u = r.user();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> w : myWatches(u)) rows.add(babyRow(r, w, u));
            return ok("查询成功", paged(r, rows, "50"));
        });
        on("/baby/01/update", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "babyId", r.need("id"));
            copy(r, w, "name", "nickName", "height", "weight", "sex", "birthday");
            w.put("updateUserId", s(u, "id"));
            w.put("updateTime", nowTime());
            copy(r, member(w, s(u, "id")), "familyName", "familyIndex");
            return ok("保存成功", null);
        });
        on("/baby/01/route", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "phone", r.need("tel"));
            Object pts = obj(w, "track").get(r.need("date"));
            if (!(pts instanceof List) || ((List<?>) pts).isEmpty()) return env("01", "当天没有位置记录", List.of());
            return ok("查询成功", pts);
        });

        // ---- watch operations
        on("/operator/02/locate", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> reply = task(w, u, "locate", "定位成功");
            Map<String, Object> pos = obj(w, "position"), d = m(reply.get("data"));
            // No fix is asked of the watch: the answer is the position already in the state, given
            // at once, or "02" when that position lacks x or y.
            if (s(pos, "x").isEmpty() || s(pos, "y").isEmpty()) return env("02", "手表暂未上报位置", d);
            d.putAll(map("x", s(pos, "x"), "y", s(pos, "y"), "addr", s(pos, "addr"), "type", s(pos, "type"),
                    "outtime", s(pos, "rtime"), "elc", s(w, "elc")));
            return reply;
        });
        on("/operator/02/canCall", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            String me = r.p("appMobile").isEmpty() ? s(u, "phone") : r.p("appMobile");
            boolean allowed = find(list(w, "familyNumbers"), "phone", me) != null || find(list(w, "contacts"), "phone", me) != null;
            return ok(allowed ? "可以拨打" : "您的号码不在手表的亲情号码中", allowed ? "1" : "0");
        });
        on("/operator/02/monitor", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            return task(w, u, "monitor", "监听指令已发送，手表将回拨 " + s(u, "phone"), "callback", s(u, "phone"));
        });
        on("/operator/01/shutdown", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            return task(w, u, "shutdown", "关机指令已发送");
        });
        on("/operator/02/usbmode", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            return task(w, u, "usbmode", "手表已进入USB升级模式");
        });
        on("/operator/01/voicesend", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            byte[] audio;
            try { audio = Base64.getMimeDecoder().decode(r.need("audio").replace(' ', '+')); }
            catch (IllegalArgumentException e) { throw new Fail("01", "语音数据格式错误"); }
            if (audio.length == 0) throw new Fail("01", "语音数据为空");
            String id = msgId(), clip = "voice-" + id + ".amr";
            BLOBS.put(clip, audio);
            Map<String, Object> mem = member(w, s(u, "id"));
            int undelivered = toInt(s(w, "voiceUndelivered"), 0);  // the watch takes no clip: kept for resend
            list(w, "messages").add(map("id", id, "clip", clip, "sendTime", nowTime(), "senderName", senderName(u, mem),
                    "messageDirection", "2", "type", "1", "familyIndex", s(mem, "familyIndex"),
                    "voiceTip", s(w, "nickName", s(w, "name")), "audioFlag", undelivered > 0 ? "0" : "1", "messageType", "0",
                    "size", "" + audio.length));
            if (undelivered > 0) {
                w.put("voiceUndelivered", "" + (undelivered - 1));
                throw new Fail("01", "手表未接收到语音，请稍后重发");
            }
            task(w, u, "voice", "", "clip", clip);
            return ok("录音发送成功", null);
        });
        on("/operator/01/voiceresend", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> msg = find(list(w, "messages"), "id", r.need("messageId"));
            if (msg == null) throw new Fail("01", "消息不存在");
            msg.put("audioFlag", "1");
            task(w, u, "voice", "", "clip", s(msg, "clip"), "resend", "1");
            return ok("语音已重新发送", null);
        });
        on("/operator/01/record", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> reply = task(w, u, "record", "已通知手表录音");
            if (!s(w, "recordClip").isEmpty())  // the watch's recording, from the state file
                list(w, "messages").add(map("id", msgId(), "clip", s(w, "recordClip"), "sendTime", nowTime(),
                        "senderName", s(w, "nickName", s(w, "name")), "messageDirection", "1", "type", "1",
                        "familyIndex", "", "voiceTip", senderName(u, member(w, s(u, "id"))), "audioFlag", "1", "messageType", "11"));
            return reply;
        });

        // ---- messages
        on("/message/02/getmessage", r -> {
            Map<String, Object> u = r.user();
            boolean onlyNew = r.p("isRead").equals("0");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> w : myWatches(u))
                for (Map<String, Object> msg : list(w, "messages")) {
                    List<Object> readBy = raw(msg, "readBy");
                    if (raw(msg, "clearedBy").contains(s(u, "id"))) continue;
                    if (onlyNew && readBy.contains(s(u, "id"))) continue;
                    if (!readBy.contains(s(u, "id"))) readBy.add(s(u, "id"));
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String k : new String[]{"id", "sendTime", "senderName", "messageDirection", "familyIndex",
                            "voiceTip", "messageType"}) row.put(k, s(msg, k));
                    row.put("content", s(msg, "clip").isEmpty() ? s(msg, "content") : fileUrl(r, s(msg, "clip")));
                    row.put("audioFlag", s(msg, "audioFlag", "1"));
                    row.put("type", s(msg, "type", "0"));
                    row.put("deviceId", s(w, "deviceId"));
                    rows.add(row);
                }
            rows.sort(Comparator.comparing(x -> s(x, "sendTime")));
            return ok("查询成功", map("rows", rows));
        });
        on("/message/02/clearmessage", r -> {  // the message box: clears my messages, or only "messageIds"
            Map<String, Object> u = r.user();
            List<String> ids = Arrays.asList(r.p("messageIds").split(","));
            for (Map<String, Object> w : myWatches(u))
                for (Map<String, Object> msg : list(w, "messages")) {
                    List<Object> clearedBy = raw(msg, "clearedBy");
                    if ((r.p("messageIds").isEmpty() || ids.contains(s(msg, "id"))) && !clearedBy.contains(s(u, "id")))
                        clearedBy.add(s(u, "id"));
                }
            return ok("清空成功", null);
        });

        // ---- alarms
        on("/devcalarm/02/getdevcalarm", r -> ok("查询成功", alarmRows(myWatch(r.user(), "deviceId", r.need("deviceId")))));
        on("/devcalarm/02/alarmlist", r -> {
            Map<String, Object> w = myWatch(r.user(), "deviceId", r.need("deviceId"));
            Map<String, Object> reply = ok("查询成功", alarmRows(w));
            reply.put("syncStatus", s(w, "syncStatus", "1"));
            return reply;
        });
        on("/devcalarm/02/add", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> a = map("id", newId("a"), "status", "1");
            setAlarm(r, a);
            list(w, "alarms").add(a);
            return task(w, u, "alarms", "闹钟已添加");
        });
        on("/devcalarm/02/update", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> a = find(list(w, "alarms"), "id", r.need("alarmId"));
            if (a == null) throw new Fail("01", "闹钟不存在");
            setAlarm(r, a);
            copy(r, a, "status");
            return task(w, u, "alarms", "闹钟已修改");
        });
        on("/devcalarm/02/delete", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            if (!list(w, "alarms").remove(find(list(w, "alarms"), "id", r.need("id")))) throw new Fail("01", "闹钟不存在");
            return task(w, u, "alarms", "闹钟已删除");
        });
        on("/devcalarm/02/savealarm", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            List<Map<String, Object>> items = items(r, "alarmList");
            for (Map<String, Object> a : items) {
                checkTime(s(a, "alarmTime"));
                a.put("status", s(a, "status", "1"));
            }
            w.put("alarms", items);
            return task(w, u, "alarms", "闹钟已保存");
        });

        // ---- location, class and sleep modes
        on("/devc/02/setloctype", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            String t = r.need("locType");
            if (!t.matches("[012]")) throw new Fail("01", "定位模式无效");
            w.put("locType", t);
            return task(w, u, "loctype", "定位模式已设置", "locType", t);
        });
        on("/devc/02/getloctype", r -> {
            Map<String, Object> w = myWatch(r.user(), "deviceId", r.need("deviceId"));
            return ok("查询成功", map("id", s(w, "deviceId"), "locType", s(w, "locType", "0"), "syncStatus", s(w, "syncStatus", "1"),
                    "safeMode", s(w, "safeMode"), "savePowerMode", s(w, "savePowerMode")));
        });
        on("/devc/02/allnodisturb", r -> {
            Map<String, Object> w = myWatch(r.user(), "deviceId", r.need("deviceId"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> b : list(w, "classBlocks"))
                rows.add(map("id", s(b, "id"), "name", s(b, "name"), "syncStatus", s(w, "syncStatus", "1"), "deviceId", s(w, "deviceId"),
                        "nodisturbDays", s(b, "days"), "timeBegin", s(b, "timeBegin"), "timeEnd", s(b, "timeEnd"),
                        "isCircle", s(b, "isOpen", "1")));
            return ok("查询成功", rows);
        });
        on("/devc/02/disturblist", r -> {
            Map<String, Object> w = myWatch(r.user(), "deviceId", r.need("deviceId"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> b : list(w, "classBlocks"))
                rows.add(map("id", s(b, "id"), "name", s(b, "name"), "nodisturbDays", s(b, "days"),
                        "timeBegin", s(b, "timeBegin"), "timeEnd", s(b, "timeEnd"), "isOpen", s(b, "isOpen", "1")));
            Map<String, Object> reply = ok("查询成功", rows);
            reply.put("syncStatus", s(w, "syncStatus", "1"));
            return reply;
        });
        on("/devc/02/addnodisturb", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> b = map("id", newId("c"), "isOpen", "1");
            setBlock(r, b);
            list(w, "classBlocks").add(b);
            return task(w, u, "classmode", "上课模式已添加");
        });
        on("/devc/02/updatenodisturb", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> b = find(list(w, "classBlocks"), "id", r.need("id"));
            if (b == null) throw new Fail("01", "时间段不存在");
            setBlock(r, b);
            return task(w, u, "classmode", "上课模式已修改");
        });
        on("/devc/02/deletenodisturb", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            if (!list(w, "classBlocks").remove(find(list(w, "classBlocks"), "id", r.need("id")))) throw new Fail("01", "时间段不存在");
            return task(w, u, "classmode", "上课模式已删除");
        });
        on("/devc/02/savedisturb", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            List<Map<String, Object>> items = items(r, "disturbList");
            for (Map<String, Object> b : items) {
                b.put("days", s(b, "nodisturbDays"));
                b.remove("nodisturbDays");
                checkTime(s(b, "timeBegin"));
                checkTime(s(b, "timeEnd"));
            }
            w.put("classBlocks", items);
            return task(w, u, "classmode", "上课模式已保存");
        });
        on("/devc/02/getsleep", r -> {
            Map<String, Object> w = myWatch(r.user(), "deviceId", r.need("deviceId"));
            Map<String, Object> b = m(w.get("sleep"));
            if (b == null || b.isEmpty()) return ok("未设置睡眠模式", null);
            return ok("查询成功", map("id", s(b, "id"), "name", s(b, "name"), "syncStatus", s(w, "syncStatus", "1"), "deviceId", s(w, "deviceId"),
                    "sleepDays", s(b, "days"), "sleepTimeBegin", s(b, "timeBegin"), "sleepTimeEnd", s(b, "timeEnd"),
                    "isCircle", s(b, "isOpen", "1")));
        });
        on("/devc/02/addsleep", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            if (w.get("sleep") instanceof Map && !m(w.get("sleep")).isEmpty()) throw new Fail("01", "睡眠模式已存在");
            Map<String, Object> b = map("id", newId("s"), "isOpen", "1");
            setBlock(r, b);
            w.put("sleep", b);
            return task(w, u, "sleepmode", "睡眠模式已添加");
        });
        on("/devc/02/updatesleep", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> b = m(w.get("sleep"));
            if (b == null || b.isEmpty()) throw new Fail("01", "睡眠模式不存在");
            setBlock(r, b);
            return task(w, u, "sleepmode", "睡眠模式已修改");
        });
        on("/devc/02/savesleep", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            Map<String, Object> b = map("id", s(m(w.get("sleep")), "id", newId("s")), "name", r.p("name"),
                    "days", r.p("sleepDays"), "timeBegin", checkTime(r.p("sleepTimeBegin")),
                    "timeEnd", checkTime(r.p("sleepTimeEnd")), "isOpen", r.p("isOpen").isEmpty() ? "1" : r.p("isOpen"));
            w.put("sleep", b);
            return task(w, u, "sleepmode", "睡眠模式已保存");
        });
        on("/devc/02/deletesleep", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            w.remove("sleep");
            return task(w, u, "sleepmode", "睡眠模式已删除");
        });

        // ---- friends, family numbers, family members
        on("/friends/01/getfriends", r -> {
            Map<String, Object> w = myWatch(r.user(), "deviceId", r.need("deviceId"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> f : list(w, "friends"))
                rows.add(map("id", s(f, "id"), "friendMobile", s(f, "friendMobile"), "nickName", s(f, "nickName"), "syncStatus", s(w, "syncStatus", "1")));
            return ok("查询成功", rows);
        });
        on("/friends/01/delete", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> w = friendWatch(u, r.need("friendId"));
            list(w, "friends").remove(find(list(w, "friends"), "id", r.p("friendId")));
            return task(w, u, "friends", "好友已删除");
        });
        on("/friends/01/update", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> w = friendWatch(u, r.need("friendId"));
            find(list(w, "friends"), "id", r.p("friendId")).put("nickName", r.need("nickName"));
            return task(w, u, "friends", "好友已修改");
        });
        on("/familyphone/02/getfamilyphone", r -> {
            Map<String, Object> w = myWatch(r.user(), "deviceId", r.need("deviceId"));
            StringJoiner phones = new StringJoiner(","), names = new StringJoiner(",");
            for (Map<String, Object> f : list(w, "familyNumbers")) { phones.add(s(f, "phone")); names.add(s(f, "name")); }
            return ok("查询成功", map("phones", phones.toString(), "names", names.toString(), "syncStatus", s(w, "syncStatus", "1")));
        });
        on("/familyphone/02/add", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            String[] phones = r.p("phones").split(",", -1), names = r.p("names").split(",", -1);
            List<Map<String, Object>> nums = new ArrayList<>();
            for (int i = 0; i < phones.length; i++)
                if (!phones[i].trim().isEmpty())
                    nums.add(map("name", i < names.length ? names[i].trim() : "", "phone", phones[i].trim()));
            if (nums.size() > 8) throw new Fail("01", "最多设置8个亲情号码");
            w.put("familyNumbers", nums);
            return task(w, u, "familynumbers", "亲情号码已保存");
        });
        on("/userbaby/01/list", r -> {
            Map<String, Object> w = myWatch(r.user(), "babyId", r.need("babyid"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> mem : list(w, "members")) {
                Map<String, Object> row = map("id", s(mem, "id"), "babyId", babyId(w), "familyName", s(mem, "familyName"),
                        "adminFlg", s(mem, "userId").equals(s(w, "admin")) ? "1" : "0", "deviceId", s(w, "deviceId"),
                        "userId", s(mem, "userId"));
                Map<String, Object> a = account(s(mem, "userId"));
                if (a != null) row.put("user", map("name", s(a, "name"), "phone", s(a, "phone"), "picName0", s(a, "picName0"),
                        "picName1", s(a, "picName1"), "sex", s(a, "sex")));
                rows.add(row);
            }
            Map<String, Object> reply = ok("查询成功", null);
            reply.putAll(paged(r, rows, "20"));
            return reply;
        });
        on("/userbaby/01/admintransfer", r -> {
            Map<String, Object> u = r.user(), w = adminWatch(u, r.need("adminid"));
            Map<String, Object> to = find(list(w, "members"), "id", r.need("id"));
            if (to == null) throw new Fail("01", "成员不存在");
            w.put("admin", s(to, "userId"));
            return ok("管理员已转让", null);
        });
        on("/userbaby/01/delete", r -> {
            Map<String, Object> u = r.user(), w = adminWatch(u, r.need("adminid"));
            Map<String, Object> mem = find(list(w, "members"), "id", r.need("id"));
            if (mem == null) throw new Fail("01", "成员不存在");
            if (s(mem, "userId").equals(s(u, "id"))) throw new Fail("01", "请先转让管理员");
            list(w, "members").remove(mem);
            return ok("成员已删除", null);
        });

        // ---- safe areas
        on("/barrier/01/add", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "babyId", r.need("babyId"));
            Map<String, Object> a = map("id", newId("g"), "addUserId", s(u, "id"), "createTime", nowTime());
            setArea(r, a, u);
            list(w, "safeAreas").add(a);
            return ok("安全区域已添加", null);
        });
        on("/barrier/01/update", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "babyId", r.need("babyId"));
            Map<String, Object> a = find(list(w, "safeAreas"), "id", r.need("id"));
            if (a == null) throw new Fail("01", "安全区域不存在");
            setArea(r, a, u);
            return ok("安全区域已修改", null);
        });
        on("/barrier/01/updatestatus", r -> {
            Map<String, Object> u = r.user(), a = myArea(u, r.need("id"));
            a.put("status", r.need("status"));
            a.put("updtUserId", s(u, "id"));
            a.put("updateTime", nowTime());
            return ok("状态已修改", null);
        });
        on("/barrier/01/delete", r -> {
            Map<String, Object> u = r.user(), a = myArea(u, r.need("id"));
            for (Map<String, Object> w : myWatches(u)) list(w, "safeAreas").remove(a);
            return ok("安全区域已删除", null);
        });
        on("/barrier/01/list", r -> {
            Map<String, Object> w = myWatch(r.user(), "babyId", r.need("babyId"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> a : list(w, "safeAreas")) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String k : new String[]{"id", "status", "barrierName", "barrierAddr", "updtUserId", "createTime",
                        "updateTime", "addUserId", "coords", "gtype", "radius"}) row.put(k, s(a, k));
                row.put("babyId", babyId(w));
                rows.add(row);
            }
            Map<String, Object> reply = ok("查询成功", null);
            reply.putAll(paged(r, rows, "10"));
            return reply;
        });

        // ---- phone book
        on("/phonebook/02/list", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : list(w, "contacts"))
                rows.add(map("id", s(c, "id"), "familyName", s(c, "familyName"), "familyIndex", s(c, "familyIndex", "0"),
                        "custodyFlg", s(c, "custodyFlg", "3"), "phone", s(c, "phone"), "isNodisturb", s(c, "isNodisturb", "0")));
            Map<String, Object> reply = ok("查询成功", rows);
            reply.put("syncStatus", s(w, "syncStatus", "1"));
            reply.put("bakField", isAdmin(w, u) ? "1" : "2");
            return reply;
        });
        on("/phonebook/02/savephonebook", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "deviceId", r.need("deviceId"));
            if (!isAdmin(w, u)) throw new Fail("01", "只有管理员可以修改通讯录");
            List<Map<String, Object>> items = items(r, "phonebook");
            if (items.size() > 20) throw new Fail("01", "通讯录最多20个号码");
            for (Map<String, Object> c : items) if (s(c, "phone").isEmpty()) throw new Fail("01", "号码不能为空");
            w.put("contacts", items);
            return task(w, u, "phonebook", "通讯录已保存");
        });

        // ---- orders
        on("/order/01/sendpaycode", r -> {
            Map<String, Object> u = r.user();
            if (find(list(S, "products"), "id", r.need("productid")) == null) throw new Fail("01", "产品不存在");
            sendSms(s(u, "phone"), "pay:" + s(u, "id"));
            return ok("验证码已发送", null);
        });
        on("/order/01/submit", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "phone", r.need("phone"));
            Map<String, Object> p = find(list(S, "products"), "id", r.need("productid"));
            if (p == null) throw new Fail("01", "产品不存在");
            int qty = toInt(r.p("quantity"), 0);
            if (qty < 1) throw new Fail("01", "数量无效");
            String payType = r.need("payType");
            if (payType.equals("1")) checkSms("pay:" + s(u, "id"), r.p("code"));
            else if (!payType.equals("2")) throw new Fail("01", "支付方式无效");
            // billing is not rebuilt: an order stays unpaid ("1"); only a state file can hold a paid one
            Map<String, Object> o = newOrder(u, w, p, payType, qty, "1");
            return ok("订单已提交，未支付", map("payurl", payType.equals("2") ? r.host + "/pay/" + s(o, "id") : ""));
        });
        on("/order/01/funcardpay", r -> {
            myWatch(r.user(), "phone", r.need("phone"));
            throw new Fail("01", "充值卡无效");    // no card is valid here: billing is not rebuilt
        });
        on("/order/01/getorder", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "phone", r.need("phone"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> o : list(S, "orders"))
                if (s(o, "phone").equals(s(w, "phone"))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String k : new String[]{"id", "startDate", "endDate", "createTime", "payType", "pkgCode", "pkgName",
                            "payStatus", "quantity", "price", "amt"}) row.put(k, s(o, k));
                    rows.add(row);
                }
            return ok("查询成功", map("orderDetails", rows));
        });
        on("/order/01/unsubscribe", r -> {
            Map<String, Object> u = r.user(), w = myWatch(u, "phone", r.need("phone"));
            int n = 0;
            for (Map<String, Object> o : list(S, "orders"))
                if (s(o, "phone").equals(s(w, "phone")) && s(o, "payType").equals("1") && s(o, "payStatus").equals("2")) {
                    o.put("payStatus", "3");
                    n++;
                }
            if (n == 0) throw new Fail("01", "没有可退订的业务");
            return ok("退订成功", null);
        });
    }

    // ------------------------------------------------------------------------------------------
    // Route helpers

    static void bind(Map<String, Object> w, Map<String, Object> u) {
        w.put("admin", s(u, "id"));
        if (member(w, s(u, "id")) == null)
            list(w, "members").add(map("id", newId("m"), "userId", s(u, "id"), "familyName", "", "familyIndex", ""));
        w.putIfAbsent("createUserId", s(u, "id"));
        w.putIfAbsent("createTime", nowTime());
    }

    static String senderName(Map<String, Object> u, Map<String, Object> mem) {
        return s(mem, "familyName", s(u, "name", s(u, "phone")));
    }

    static Map<String, Object> babyRow(Req r, Map<String, Object> w, Map<String, Object> u) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : PROFILE_FIELDS) row.put(k, s(w, k));
        Map<String, Object> mem = member(w, s(u, "id")), pos = obj(w, "position");
        row.put("id", babyId(w));
        row.put("deviceId", s(w, "deviceId"));
        row.put("phone", s(w, "phone"));
        row.put("familyName", s(mem, "familyName"));
        row.put("familyIndex", s(mem, "familyIndex"));
        for (String k : new String[]{"x", "y", "rtime", "addr", "type"}) row.put(k, s(pos, k));
        row.put("elc", s(w, "elc"));
        row.put("newVersion", s(w, "newVersion", "0"));
        row.put("qrCodeUrl", s(w, "qrImage").isEmpty() ? s(w, "qrCodeUrl") : fileUrl(r, s(w, "qrImage")));
        return row;
    }

    static List<Map<String, Object>> alarmRows(Map<String, Object> w) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : list(w, "alarms"))
            rows.add(map("id", s(a, "id"), "name", s(a, "name"), "status", s(a, "status", "1"), "deviceId", s(w, "deviceId"),
                    "alarmDays", s(a, "alarmDays", "0"), "alarmTime", s(a, "alarmTime"), "syncStatus", s(w, "syncStatus", "1"),
                    "isCircle", s(a, "alarmDays", "0").equals("0") ? "0" : "1"));
        return rows;
    }

    static String checkTime(String t) {
        if (!t.matches("([01]\\d|2[0-3]):[0-5]\\d")) throw new Fail("01", "时间格式应为 HH:mm");
        return t;
    }

    static void setAlarm(Req r, Map<String, Object> a) {
        a.put("alarmTime", checkTime(r.need("alarmTime")));
        a.put("name", r.p("name"));
        a.put("alarmDays", r.p("alarmDays").isEmpty() ? "0" : r.p("alarmDays"));
    }

    static void setBlock(Req r, Map<String, Object> b) {
        b.put("timeBegin", checkTime(r.need("timeBegin")));
        b.put("timeEnd", checkTime(r.need("timeEnd")));
        b.put("name", r.p("name"));
        b.put("days", r.p("days"));
    }

    /** A JSON-array parameter (alarmList, disturbList, phonebook): items with no id or "-1" get one. */
    static List<Map<String, Object>> items(Req r, String k) {
        Object v = parseJsonParam(r, k);
        if (!(v instanceof List)) throw new Fail("01", k + " 应为数组");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : (List<?>) v) {
            if (!(o instanceof Map)) throw new Fail("01", k + " 格式错误");
            Map<String, Object> it = new LinkedHashMap<>(m(o));
            if (s(it, "id").isEmpty() || s(it, "id").equals("-1")) it.put("id", newId("i"));
            l.add(it);
        }
        return l;
    }

    static Map<String, Object> friendWatch(Map<String, Object> u, String friendId) {
        for (Map<String, Object> w : myWatches(u)) if (find(list(w, "friends"), "id", friendId) != null) return w;
        throw new Fail("01", "好友不存在");
    }

    static Map<String, Object> adminWatch(Map<String, Object> u, String adminMemberId) {
        for (Map<String, Object> w : myWatches(u)) {
            Map<String, Object> mem = find(list(w, "members"), "id", adminMemberId);
            if (mem != null && s(mem, "userId").equals(s(u, "id"))) {
                if (!isAdmin(w, u)) throw new Fail("01", "只有管理员可以操作");
                return w;
            }
        }
        throw new Fail("01", "成员不存在");
    }

    static void setArea(Req r, Map<String, Object> a, Map<String, Object> u) {
        String[] c = r.need("coords").split(",");
        try {
            if (c.length != 2) throw new NumberFormatException();
            Double.parseDouble(c[0]);
            Double.parseDouble(c[1]);
        } catch (NumberFormatException e) { throw new Fail("01", "坐标格式应为 经度,纬度"); }
        int radius = toInt(r.p("radius"), -1);
        if (radius < 100 || radius > 5000) throw new Fail("01", "半径无效");
        copy(r, a, "barrierName", "barrierAddr", "coords", "radius");
        a.put("gtype", r.p("gtype").isEmpty() ? "0" : r.p("gtype"));
        a.put("status", r.p("status").isEmpty() ? "1" : r.p("status"));
        a.put("updtUserId", s(u, "id"));
        a.put("updateTime", nowTime());
    }

    static Map<String, Object> myArea(Map<String, Object> u, String id) {
        for (Map<String, Object> w : myWatches(u)) {
            Map<String, Object> a = find(list(w, "safeAreas"), "id", id);
            if (a != null) return a;
        }
        throw new Fail("01", "安全区域不存在");
    }

    static Map<String, Object> newOrder(Map<String, Object> u, Map<String, Object> w, Map<String, Object> p,
                                        String payType, int months, String payStatus) {
        Calendar c = Calendar.getInstance();
        String start = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        c.add(Calendar.MONTH, months);
        double price = Double.parseDouble(s(p, "price", "0"));
        Map<String, Object> o = map("id", newId("o"), "userId", s(u, "id"), "phone", s(w, "phone"), "productid", s(p, "id"),
                "pkgCode", s(p, "pkgCode"), "pkgName", s(p, "pkgName"), "payType", payType, "payStatus", payStatus,
                "quantity", "" + months, "price", s(p, "price"), "amt", String.format("%.2f", price * months),
                "startDate", start, "endDate", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), "createTime", nowTime());
        list(S, "orders").add(o);
        return o;
    }

    /** Compares dotted version names numerically ("1.10" > "1.9"); an empty one is the oldest. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? toInt(x[i], 0) : 0, i < y.length ? toInt(y[i], 0) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> their literal text
    // (the app reads every field leniently), true/false -> Boolean, null -> null (written as "").

    static class Json {
        final String t;
        int i;

        Json(String t) { this.t = t; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.err("trailing text");
            return v;
        }

        RuntimeException err(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        void ws() { while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++; }

        Object value() {
            ws();
            if (i >= t.length()) throw err("unexpected end");
            char c = t.charAt(i);
            if (c == '{') {
                Map<String, Object> o = new LinkedHashMap<>();
                i++; ws();
                if (t.charAt(i) == '}') { i++; return o; }
                while (true) {
                    ws();
                    if (t.charAt(i) != '"') throw err("expected key");
                    String k = str();
                    ws();
                    if (t.charAt(i++) != ':') throw err("expected :");
                    o.put(k, value());
                    ws();
                    char d = t.charAt(i++);
                    if (d == '}') return o;
                    if (d != ',') throw err("expected , or }");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (t.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    char d = t.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw err("expected , or ]");
                }
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"})
                if (t.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
            if (st == i) throw err("unexpected " + c);
            return t.substring(st, i);
        }

        String str() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                char c = t.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = t.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(t.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) { StringBuilder b = new StringBuilder(); write(v, b); return b.toString(); }

        static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(e.getKey().toString(), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object o : (Collection<?>) v) { if (!first) b.append(','); first = false; write(o, b); }
                b.append(']');
            } else if (v instanceof Boolean) b.append(v);
            else quote(v == null ? "" : v.toString(), b);
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
