/*
 * Stand-in replacement of the app's own server (Data.serverIP + "/wake/..."), which is not to be had.
 * A small HTTP server on 127.0.0.1 that does the work of every endpoint the app calls, with the
 * request keys and reply shapes its callers read. It takes the app's multipart or url-encoded
 * form (api_client, api_target, api_secret = MD5(api_input + Data.api_secret), api_input JSON,
 * api_files), answers {"code","errorMsg","resultData"}, keeps its data in memory and serves the
 * uploaded and generated files back by URL (GET /files/NAME).
 * Start: WakeServer s = WakeServer.start(0); s.url(); s.stop();  or  java wakeserver.WakeServer PORT
 */
package wakeserver;

import com.galvevia.alarmclock.bean.Data;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WakeServer implements HttpHandler {

    static final Charset UTF8 = Charset.forName("UTF-8"), LATIN1 = Charset.forName("ISO-8859-1");
    static final int PAGE = 10;
    /** Endpoints whose callers read resultData as an array, or as an object, before checking code. */
    static final List<String> ARRAY_REPLIES = Arrays.asList("/wake/user/getUserList", "/wake/user/getFriends",
            "/wake/user/getFriendMsg", "/wake/user/getSysMsg");

    static class Fail extends Exception {
        Fail(String msg) { super(msg); }
    }

    static class Part {
        String name, filename;
        byte[] data;
    }

    static class User {
        int id, sex, gold;
        String type, account, password, nickname, region, headimage, token = "", clientid = "";
        Set<Integer> follows = new LinkedHashSet<Integer>();
    }

    static class Alarm {
        int id, uid, status, type, roleId, free, freestatus, callsex, ringMid;
        String repeats, waketime, remark;
    }

    static class Media {
        int id, uid, type, duration, status = 1;
        String remark, time, url, image = "", scaled = "";
    }

    static class Dynamic {
        int id, uid;
        String content, time, imageUrl = "", scaled = "";
        List<Integer> praise = new ArrayList<Integer>();
    }

    static class Reply {
        int id, did, sender, receiver;
        String content;
    }

    static class DynMsg {
        int to, sender, did;
        String replay, date;
    }

    static class Msg {
        int id, sender, receiver, status;
        boolean sys;
        String content, time;
    }

    static class Call {
        int id, caller, callee, aid, duration, award, status;
        String time;
    }

    private HttpServer server;
    private ExecutorService executor;
    private File dir;
    private String base;
    /** The secret shared with the app, as it was when the server started. */
    private String secret;
    private int seq;
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<Integer, Alarm> alarms = new LinkedHashMap<Integer, Alarm>();
    private final Map<Integer, Media> media = new LinkedHashMap<Integer, Media>();
    private final Map<Integer, Dynamic> dynamics = new LinkedHashMap<Integer, Dynamic>();
    private final Map<Integer, Reply> replies = new LinkedHashMap<Integer, Reply>();
    private final Map<Integer, Msg> msgs = new LinkedHashMap<Integer, Msg>();
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private final List<DynMsg> dynMsgs = new ArrayList<DynMsg>();

    /** Starts a server on 127.0.0.1 at the given port (0 = a free port). */
    public static WakeServer start(int port) throws IOException {
        WakeServer s = new WakeServer();
        s.secret = Data.api_secret;
        s.dir = Files.createTempDirectory("wakeserver").toFile();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        s.base = "http://127.0.0.1:" + s.server.getAddress().getPort();
        s.save("head.png", png(64, 64, new Color(0x9E9E9E)));
        s.save("banner1.png", png(320, 120, new Color(0xE53935)));
        s.save("banner2.png", png(320, 120, new Color(0x43A047)));
        s.save("banner3.png", png(320, 120, new Color(0x1E88E5)));
        s.save("ring.wav", wav());
        return s;
    }

    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
    }

    public static void main(String[] args) throws IOException {
        WakeServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("WakeServer listening on " + s.url());
    }

    // ---------------------------------------------------------------- transport

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                String name = path.substring(7);
                File f = new File(dir, name);
                if (name.contains("/") || name.contains("..") || !f.isFile()) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith("/wake/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> form = new HashMap<String, String>();
            List<Part> files = new ArrayList<Part>();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
                parseMultipart(ct, body, form, files);
            } else {
                for (String pair : new String(body, UTF8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            JSONObject reply = answer(path, form, files);
            if (reply == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body: text parts go to form (UTF-8), parts with a filename to files. */
    private static void parseMultipart(String ct, byte[] body, Map<String, String> form, List<Part> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!b.find()) return;
        String text = new String(body, LATIN1);
        String[] sections = text.split(Pattern.quote("--" + b.group(1)), -1);
        for (int i = 1; i < sections.length; i++) {
            String s = sections[i];
            if (s.startsWith("--")) break;
            int head = s.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = s.substring(0, head);
            int end = s.endsWith("\r\n") ? s.length() - 2 : s.length();
            byte[] data = s.substring(head + 4, Math.max(head + 4, end)).getBytes(LATIN1);
            Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
            if (!n.find()) continue;
            if (f.find()) {
                Part p = new Part();
                p.name = n.group(1);
                p.filename = f.group(1);
                p.data = data;
                files.add(p);
            } else {
                form.put(n.group(1), new String(data, UTF8));
            }
        }
    }

    /** Checks the signature, runs the endpoint and wraps the result; null for an unknown path. */
    private synchronized JSONObject answer(String path, Map<String, String> form, List<Part> files) throws Exception {
        Object data;
        try {
            String input = form.get("api_input");
            if (input == null) throw new Fail("缺少参数");
            if (!md5(input + secret).equalsIgnoreCase(String.valueOf(form.get("api_secret")))) {
                throw new Fail("签名错误");
            }
            JSONObject in;
            try {
                in = new JSONObject(input);
            } catch (JSONException e) {
                throw new Fail("参数错误");
            }
            data = call(path, in, files);
            if (data == UNKNOWN) return null;
        } catch (Fail f) {
            return new JSONObject().put("code", "0").put("errorMsg", f.getMessage())
                    .put("resultData", ARRAY_REPLIES.contains(path) ? new JSONArray() : new JSONObject());
        }
        return new JSONObject().put("code", "1").put("errorMsg", "").put("resultData", data == null ? "" : data);
    }

    private static final Object UNKNOWN = new Object();

    private Object call(String path, JSONObject in, List<Part> files) throws Exception {
        switch (path) {
            case "/wake/user/login": return login(in);
            case "/wake/user/regist": return regist(in);
            case "/wake/user/forgetPws": return forgetPws(in);
            case "/wake/user/modifyPws": return modifyPws(in);
            case "/wake/user/getSelfInfo": return self(user(in.optInt("id")));
            case "/wake/user/getUserInfo": return userInfo(user(in.optInt("uid")), in.optInt("ownerId"));
            case "/wake/user/getUserBaseInfo": return userBaseInfo(user(in.optInt("uid")));
            case "/wake/user/getUserList": return userList(in);
            case "/wake/user/updateUser": return updateUser(in, files);
            case "/wake/user/regardUser": return regardUser(in);
            case "/wake/user/getFriends": return friends(user(in.optInt("id")), in.optInt("page", 1));
            case "/wake/user/getFriendMsg": return messages(user(in.optInt("id")).id, false);
            case "/wake/user/getSysMsg": return messages(user(in.optInt("id")).id, true);
            case "/wake/user/sendFriendMsg": return sendFriendMsg(in);
            case "/wake/user/delFriendMsg": return delFriendMsg(in);
            case "/wake/user/updateMsgStatus": return updateMsgStatus(in);
            case "/wake/user/callRecord": return callRecord(user(in.optInt("id")));
            case "/wake/user/updateCallRecord": return updateCallRecord(in);
            case "/wake/user/getbanners": return banners();
            case "/wake/alarm/saveAlarm": return saveAlarm(in);
            case "/wake/alarm/getAlarms": return getAlarms(user(in.optInt("id")), in.optInt("page", 1));
            case "/wake/alarm/getAlarm": return alarmJson(alarm(in.optInt("id")));
            case "/wake/alarm/switchAlarm": return switchAlarm(in);
            case "/wake/alarm/removeAlarm": return removeAlarm(in);
            case "/wake/alarm/getCurrentAlarmCount": return currentAlarmCount(in);
            case "/wake/media/uploadMedia": return uploadMedia(in, files);
            case "/wake/media/getMedia": return getMedia(in);
            case "/wake/media/getMediaList": return mediaList(in);
            case "/wake/media/deleteMedia": return deleteMedia(in);
            case "/wake/media/holdMedia": return holdMedia(in);
            case "/wake/media/getRing": return ringJson(alarm(in.optInt("aid")));
            case "/wake/dynamic/publishDynamic": return publishDynamic(in, files);
            case "/wake/dynamic/getDynamics": return getDynamics(in);
            case "/wake/dynamic/getDynamic": return dynamicJson(dynamic(in.optInt("did")), in.optInt("uid"));
            case "/wake/dynamic/replyDynamic": return replyDynamic(in);
            case "/wake/dynamic/getReplylist": return replyList(dynamic(in.optInt("did")).id);
            case "/wake/dynamic/deleteReply": return deleteReply(in);
            case "/wake/dynamic/deleteDynamic": return deleteDynamic(in);
            case "/wake/dynamic/praise": return praise(in);
            case "/wake/dynamic/msgList": return msgList(user(in.optInt("uid")).id);
            case "/wake/dynamic/clearMsg": return clearMsg(user(in.optInt("uid")).id);
            case "/wake/dynamic/callByMedia": return callByMedia(in);
            case "/wake/im/callUser": return callUser(in);
            case "/wake/im/randomCall": return randomCall(in);
            default: return UNKNOWN;
        }
    }

    // ---------------------------------------------------------------- users

    private User user(int id) throws Fail {
        User u = users.get(id);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private User account(String type, String account) {
        for (User u : users.values()) {
            if (u.type.equals(type) && u.account.equals(account)) return u;
        }
        return null;
    }

    private User newUser(String type, String account, String password, String nickname, int sex, String region, String head) {
        User u = new User();
        u.id = ++seq;
        u.type = type;
        u.account = account;
        u.password = password;
        u.nickname = nickname;
        u.sex = sex;
        u.region = region;
        u.headimage = head == null || head.isEmpty() ? file("head.png") : head;
        users.put(u.id, u);
        Msg m = new Msg();
        m.id = ++seq;
        m.sys = true;
        m.receiver = u.id;
        m.content = "欢迎加入，" + nickname + "！设置一个闹钟，让别人叫你起床吧。";
        m.time = now();
        msgs.put(m.id, m);
        return u;
    }

    private Object login(JSONObject in) throws Exception {
        String type = in.optString("type", "0"), account = in.optString("account");
        User u = account(type, account);
        if ("0".equals(type)) {
            if (u == null) throw new Fail("账号不存在");
            if (!u.password.equals(in.optString("password"))) throw new Fail("密码错误");
        } else if (u == null) {
            // A platform login (Wechat, QQ, Weibo) makes the account on its first use.
            u = newUser(type, account, in.optString("password"), in.optString("nickname"), in.optInt("sex"),
                    in.optString("region"), in.optString("imageurl"));
        }
        if (in.has("clientid")) u.clientid = in.optString("clientid");
        u.token = UUID.randomUUID().toString().replace("-", "");
        JSONArray list = new JSONArray();
        for (Alarm a : alarms.values()) if (a.uid == u.id) list.put(alarmJson(a));
        return self(u).put("token", u.token).put("roles", new JSONArray()).put("alarms", list)
                .put("unreadMessageNum", new JSONObject().put("friendmsg", unread(u.id, false)).put("sysmsg", unread(u.id, true)));
    }

    private Object regist(JSONObject in) throws Exception {
        String account = in.optString("account");
        if (account.isEmpty() || in.optString("password").isEmpty()) throw new Fail("账号或密码不能为空");
        if (account("0", account) != null) throw new Fail("该手机号已注册");
        return newUser("0", account, in.optString("password"), in.optString("nickname"), in.optInt("sex"),
                in.optString("region"), null).id;
    }

    private Object forgetPws(JSONObject in) throws Fail {
        User u = account("0", in.optString("account"));
        if (u == null) throw new Fail("账号不存在");
        u.password = in.optString("password");
        return "";
    }

    private Object modifyPws(JSONObject in) throws Fail {
        User u = user(in.optInt("id"));
        if (!u.password.equals(in.optString("oldPws"))) throw new Fail("原密码错误");
        u.password = in.optString("newPws");
        return "";
    }

    private JSONObject self(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("account", u.account).put("nickname", u.nickname)
                .put("sex", u.sex).put("region", u.region).put("headimage", u.headimage).put("goldNum", u.gold);
    }

    private JSONObject brief(User u) throws JSONException {
        return new JSONObject().put("uid", u.id).put("nickname", u.nickname).put("headimage", u.headimage);
    }

    private Object userInfo(User u, int viewer) throws JSONException {
        User v = users.get(viewer);
        int friend = u.id == viewer ? 2 : v != null && v.follows.contains(u.id) ? 1 : 0;
        Alarm current = null;
        for (Alarm a : alarms.values()) if (a.uid == u.id && a.status == 1 && current == null) current = a;
        JSONArray list = new JSONArray();
        for (Dynamic d : newest(dynamics.values())) if (d.uid == u.id) list.put(dynamicJson(d, viewer));
        return new JSONObject().put("nickname", u.nickname).put("headimage", u.headimage).put("sex", u.sex)
                .put("region", u.region).put("friend", friend).put("clientid", u.clientid)
                .put("alarm", current == null ? "" : alarmJson(current)).put("dynamics", list);
    }

    /** The user and the alarm of the latest call this user made (the alarm the callee gets back). */
    private Object userBaseInfo(User u) throws JSONException {
        int aid = 0;
        for (Call c : calls.values()) if (c.caller == u.id) aid = c.aid;
        return brief(u).put("aid", aid);
    }

    private Object userList(JSONObject in) throws JSONException {
        // Android's org.json writes a java.util.List as its toString(), "[12, 34]"; a JSON array also works.
        String ids = in.optString("uids").replaceAll("[\\[\\]\"\\s]", "");
        JSONArray list = new JSONArray();
        for (String id : ids.split(",")) {
            User u = id.matches("\\d+") ? users.get(Integer.parseInt(id)) : null;
            if (u != null) list.put(brief(u));
        }
        return list;
    }

    private Object updateUser(JSONObject in, List<Part> files) throws Exception {
        User u = user(in.optInt("id"));
        u.nickname = in.optString("nickname", u.nickname);
        u.sex = in.optInt("sex", u.sex);
        u.region = in.optString("region", u.region);
        if (!files.isEmpty()) u.headimage = file(store(files.get(0)));
        return self(u);
    }

    private Object regardUser(JSONObject in) throws Fail {
        User u = user(in.optInt("uid")), f = user(in.optInt("fid"));
        if (u == f) throw new Fail("不能关注自己");
        if (in.optInt("status") == 1) u.follows.add(f.id);
        else u.follows.remove(f.id);
        return "";
    }

    private Object friends(User u, int page) throws JSONException {
        JSONArray list = new JSONArray();
        List<Integer> ids = new ArrayList<Integer>(u.follows);
        for (int i = (Math.max(page, 1) - 1) * 20; i < ids.size() && i < Math.max(page, 1) * 20; i++) {
            User f = users.get(ids.get(i));
            int rank = 1, unread = 0;
            for (User o : users.values()) if (o.gold > f.gold) rank++;
            for (Msg m : msgs.values()) if (!m.sys && m.receiver == u.id && m.sender == f.id && m.status == 0) unread++;
            list.put(new JSONObject().put("id", f.id).put("nickname", f.nickname).put("sex", f.sex)
                    .put("region", f.region).put("level", 1 + f.gold / 100).put("rank", rank)
                    .put("unreadMessageNum", unread).put("headimage", f.headimage));
        }
        return list;
    }

    // ---------------------------------------------------------------- messages

    private int unread(int uid, boolean sys) {
        int n = 0;
        for (Msg m : msgs.values()) if (m.sys == sys && m.receiver == uid && m.status == 0) n++;
        return n;
    }

    private Object messages(int uid, boolean sys) throws JSONException {
        JSONArray list = new JSONArray();
        for (Msg m : newest(msgs.values())) {
            if (m.sys != sys || m.receiver != uid) continue;
            JSONObject o = new JSONObject().put("mid", m.id).put("content", m.content)
                    .put("publishtime", m.time).put("status", m.status);
            if (!sys) {
                User s = users.get(m.sender);
                o.put("sender", s.id).put("nickname", s.nickname).put("sex", s.sex)
                        .put("region", s.region).put("headimage", s.headimage);
            }
            list.put(o);
        }
        return list;
    }

    private Object sendFriendMsg(JSONObject in) throws Fail {
        Msg m = new Msg();
        m.sender = user(in.optInt("sid")).id;
        m.receiver = user(in.optInt("rid")).id;
        m.content = in.optString("content");
        m.time = now();
        m.id = ++seq;
        msgs.put(m.id, m);
        return m.id;
    }

    private Object delFriendMsg(JSONObject in) throws Fail {
        Msg m = msgs.get(in.optInt("mid"));
        if (m == null || m.sys) throw new Fail("留言不存在");
        msgs.remove(m.id);
        return "";
    }

    private Object updateMsgStatus(JSONObject in) throws Fail {
        Msg m = msgs.get(in.optInt("mid"));
        if (m == null || m.receiver != in.optInt("uid") || m.sys != (in.optInt("type") == 2)) throw new Fail("消息不存在");
        m.status = 1;
        return "";
    }

    // ---------------------------------------------------------------- calls

    private Call record(int caller, int callee, int aid) {
        Call c = new Call();
        c.id = ++seq;
        c.caller = caller;
        c.callee = callee;
        c.aid = aid;
        c.time = now();
        calls.put(c.id, c);
        return c;
    }

    private Object callRecord(User u) throws JSONException {
        JSONArray out = new JSONArray(), in = new JSONArray();
        for (Call c : newest(calls.values())) {
            if (c.caller != u.id && c.callee != u.id) continue;
            User other = users.get(c.caller == u.id ? c.callee : c.caller);
            JSONObject o = brief(other).put("callTime", c.time).put("duration", c.duration).put("award", c.award);
            (c.caller == u.id ? out : in).put(o);
        }
        return new JSONObject().put("callout", out).put("callin", in);
    }

    private Object updateCallRecord(JSONObject in) throws Fail {
        Call c = calls.get(in.optInt("recordid"));
        if (c == null) throw new Fail("通话记录不存在");
        c.duration = in.optInt("duration");
        c.status = in.optInt("status");
        users.get(c.caller).gold += in.optInt("award") - c.award;
        c.award = in.optInt("award");
        return "";
    }

    /** Switched-on alarms of other users that want a caller of this sex, one per user. */
    private List<Alarm> currentAlarms(int uid, int sex) {
        List<Alarm> list = new ArrayList<Alarm>();
        Set<Integer> owners = new LinkedHashSet<Integer>();
        for (Alarm a : alarms.values()) {
            if (a.status == 1 && a.uid != uid && wants(a, sex) && owners.add(a.uid)) list.add(a);
        }
        return list;
    }

    /** callsex 2 takes anyone; 0 asks for a man (sex 1) and 1 for a woman (sex 0), as AddAlarmClock's hints say. */
    private static boolean wants(Alarm a, int sex) {
        return a.callsex == 2 || a.callsex == 1 - sex;
    }

    private Object currentAlarmCount(JSONObject in) throws Exception {
        User u = user(in.optInt("id"));
        JSONArray list = new JSONArray();
        for (Alarm a : currentAlarms(u.id, in.optInt("sex", u.sex))) {
            list.put(brief(users.get(a.uid)).put("aid", a.id));
        }
        return new JSONObject().put("count", list.length()).put("userinfo", list);
    }

    private Object callUser(JSONObject in) throws Exception {
        User callee = user(in.optInt("uid")), caller = user(in.optInt("ownerId"));
        Alarm a = alarms.get(in.optInt("alarmid"));
        return new JSONObject().put("recordid", record(caller.id, callee.id, a == null ? 0 : a.id).id);
    }

    private Object randomCall(JSONObject in) throws Exception {
        User caller = user(in.optInt("id"));
        List<Alarm> list = currentAlarms(caller.id, caller.sex);
        if (list.isEmpty()) throw new Fail("现在没有需要叫醒的人");
        Alarm a = list.get(random.nextInt(list.size()));
        return brief(users.get(a.uid)).put("alarmId", a.id).put("recordid", record(caller.id, a.uid, a.id).id);
    }

    /** Sends the sender's recording as the ring of a matching user's alarm. */
    private Object callByMedia(JSONObject in) throws Exception {
        User sender = user(in.optInt("sender"));
        Media m = media.get(in.optInt("mid"));
        if (m == null) throw new Fail("录音不存在");
        List<Alarm> list = currentAlarms(sender.id, sender.sex);
        if (list.isEmpty()) throw new Fail("暂时没有匹配到用户");
        Alarm a = list.get(random.nextInt(list.size()));
        a.ringMid = m.id;
        User u = users.get(a.uid);
        return brief(u).put("region", u.region).put("alarmId", a.id).put("recordid", record(sender.id, u.id, a.id).id);
    }

    // ---------------------------------------------------------------- alarms and rings

    private Alarm alarm(int id) throws Fail {
        Alarm a = alarms.get(id);
        if (a == null) throw new Fail("闹钟不存在");
        return a;
    }

    private JSONObject alarmJson(Alarm a) throws JSONException {
        return new JSONObject().put("id", a.id).put("repeats", a.repeats).put("waketime", a.waketime)
                .put("status", a.status).put("type", a.type).put("roleId", a.roleId).put("free", a.free)
                .put("freestatus", a.freestatus).put("callsex", a.callsex).put("remark", a.remark);
    }

    private Object saveAlarm(JSONObject in) throws Exception {
        User u = user(in.optInt("uid"));
        Alarm a = alarms.get(in.optInt("id"));
        if (a == null || a.uid != u.id) {
            a = new Alarm();
            a.id = ++seq;
            a.uid = u.id;
            alarms.put(a.id, a);
        }
        a.repeats = in.optString("repeats");
        a.waketime = in.optString("waketime");
        a.status = in.optInt("status", 1);
        a.type = in.optInt("type");
        a.roleId = in.optInt("roleId");
        a.remark = in.optString("remark");
        a.free = in.optInt("free");
        a.freestatus = in.optInt("freestatus");
        a.callsex = in.optInt("callsex", 2);
        return ringJson(a);
    }

    private Object getAlarms(User u, int page) throws JSONException {
        List<Alarm> own = new ArrayList<Alarm>();
        for (Alarm a : alarms.values()) if (a.uid == u.id) own.add(a);
        JSONArray list = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * PAGE; i < own.size() && i < Math.max(page, 1) * PAGE; i++) {
            list.put(alarmJson(own.get(i)));
        }
        return new JSONObject().put("bannerVersion", "1").put("banners", banners()).put("alarms", list);
    }

    private JSONArray banners() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 1; i <= 3; i++) list.put(new JSONObject().put("id", i).put("imageUrl", file("banner" + i + ".png")));
        return list;
    }

    private Object switchAlarm(JSONObject in) throws Fail {
        Alarm a = alarm(in.optInt("aid"));
        if (a.uid != in.optInt("uid")) throw new Fail("不是你的闹钟");
        a.status = in.optInt("status");
        return "";
    }

    private Object removeAlarm(JSONObject in) throws Fail {
        Alarm a = alarm(in.optInt("aid"));
        if (a.uid != in.optInt("uid")) throw new Fail("不是你的闹钟");
        alarms.remove(a.id);
        return "";
    }

    /**
     * The alarm's ring: the recording sent to it, else the newest approved recording of another
     * user of the sex the alarm asks for, else the server's own tone (mid 0).
     */
    private JSONObject ringJson(Alarm a) throws JSONException {
        Media m = media.get(a.ringMid);
        if (m == null) {
            for (Media c : newest(media.values())) {
                User owner = users.get(c.uid);
                if (m == null && c.status == 1 && c.uid != a.uid && owner != null && wants(a, owner.sex)) m = c;
            }
            a.ringMid = m == null ? 0 : m.id;
        }
        JSONObject r = new JSONObject().put("aid", a.id);
        if (m == null) return r.put("image", "").put("url", file("ring.wav")).put("type", 1).put("mid", 0);
        return r.put("image", m.image).put("url", m.url).put("type", m.type).put("mid", m.id);
    }

    // ---------------------------------------------------------------- media

    private Media mediaOf(int id) throws Fail {
        Media m = media.get(id);
        if (m == null) throw new Fail("录音不存在");
        return m;
    }

    private Object uploadMedia(JSONObject in, List<Part> files) throws Exception {
        User u = user(in.optInt("uid"));
        if (files.isEmpty()) throw new Fail("没有收到文件");
        Media m = new Media();
        m.id = ++seq;
        m.uid = u.id;
        m.type = in.optInt("type", 1);
        m.duration = in.optInt("duration");
        m.remark = in.optString("remark");
        m.time = now();
        m.url = file(store(files.get(0)));
        if (files.size() > 1) {
            String image = store(files.get(1));
            m.image = file(image);
            m.scaled = file(scale(image));
        }
        media.put(m.id, m);
        return new JSONObject().put("id", m.id);
    }

    private Object getMedia(JSONObject in) throws Exception {
        Media m = mediaOf(in.optInt("id"));
        return new JSONObject().put("url", m.url).put("image", m.image);
    }

    private Object mediaList(JSONObject in) throws Exception {
        int uid = user(in.optInt("uid")).id, status = in.optInt("status", 1), type = in.optInt("type", 1);
        int last = in.optInt("page");
        JSONArray list = new JSONArray();
        for (Media m : newest(media.values())) {
            if (m.uid != uid || m.type != type || (status != 0 && m.status != status) || (last > 0 && m.id >= last)) continue;
            if (list.length() == PAGE) break;
            list.put(new JSONObject().put("id", m.id).put("uid", m.uid).put("remark", m.remark)
                    .put("duration", m.duration).put("status", m.status).put("type", m.type)
                    .put("createdate", m.time).put("url", m.url).put("image", m.image).put("scaledimage", m.scaled));
        }
        return list;
    }

    private Object deleteMedia(JSONObject in) throws Fail {
        media.remove(mediaOf(in.optInt("id")).id);
        return "";
    }

    /** Keeps a copy of another user's recording in this user's own list. */
    private Object holdMedia(JSONObject in) throws Fail {
        User u = user(in.optInt("uid"));
        Media m = mediaOf(in.optInt("mid"));
        for (Media c : media.values()) if (c.uid == u.id && c.url.equals(m.url)) throw new Fail("已经收藏过了");
        Media c = new Media();
        c.id = ++seq;
        c.uid = u.id;
        c.type = m.type;
        c.duration = m.duration;
        c.remark = m.remark;
        c.time = now();
        c.url = m.url;
        c.image = m.image;
        c.scaled = m.scaled;
        media.put(c.id, c);
        return "";
    }

    // ---------------------------------------------------------------- dynamics

    private Dynamic dynamic(int id) throws Fail {
        Dynamic d = dynamics.get(id);
        if (d == null) throw new Fail("动态不存在");
        return d;
    }

    private Object publishDynamic(JSONObject in, List<Part> files) throws Exception {
        Dynamic d = new Dynamic();
        d.uid = user(in.optInt("id")).id;
        d.content = in.optString("content");
        d.time = now();
        List<String> urls = new ArrayList<String>(), scaled = new ArrayList<String>();
        for (Part p : files) {
            String name = store(p);
            urls.add(file(name));
            scaled.add(file(scale(name)));
        }
        d.imageUrl = join(urls);
        d.scaled = join(scaled);
        d.id = ++seq;
        dynamics.put(d.id, d);
        return "";
    }

    private Object getDynamics(JSONObject in) throws Exception {
        int viewer = user(in.optInt("id")).id, last = in.optInt("lastdid");
        boolean own = in.optInt("type") == 1;
        JSONArray list = new JSONArray();
        for (Dynamic d : newest(dynamics.values())) {
            if ((own && d.uid != viewer) || (last > 0 && d.id >= last)) continue;
            if (list.length() == PAGE) break;
            list.put(dynamicJson(d, viewer));
        }
        return list;
    }

    private JSONObject dynamicJson(Dynamic d, int viewer) throws JSONException {
        User u = users.get(d.uid);
        JSONArray praise = new JSONArray();
        for (int uid : d.praise) praise.put(new JSONObject().put("uid", String.valueOf(uid)).put("nickname", users.get(uid).nickname));
        return new JSONObject().put("did", d.id).put("id", d.id).put("uid", u.id).put("nickname", u.nickname)
                .put("headimage", u.headimage).put("publishTime", d.time).put("content", d.content)
                .put("imageUrl", d.imageUrl).put("scaledimages", d.scaled).put("praiseNum", d.praise.size())
                .put("self", d.uid == viewer ? 1 : 0).put("hasPraise", d.praise.contains(viewer) ? 1 : 0)
                .put("praiseList", praise).put("replylist", replyList(d.id));
    }

    private JSONArray replyList(int did) throws JSONException {
        JSONArray list = new JSONArray();
        for (Reply r : replies.values()) {
            if (r.did != did) continue;
            User to = users.get(r.receiver);
            list.put(new JSONObject().put("rid", String.valueOf(r.id)).put("sender", String.valueOf(r.sender))
                    .put("sendernickname", users.get(r.sender).nickname).put("recevier", String.valueOf(r.receiver))
                    .put("receviernickname", to == null ? "" : to.nickname).put("content", r.content));
        }
        return list;
    }

    private void notice(int to, int sender, Dynamic d, String text) {
        if (to == sender || !users.containsKey(to)) return;
        DynMsg m = new DynMsg();
        m.to = to;
        m.sender = sender;
        m.did = d.id;
        m.replay = text;
        m.date = now();
        dynMsgs.add(m);
    }

    private Object replyDynamic(JSONObject in) throws Fail {
        Reply r = new Reply();
        r.sender = user(in.optInt("uid")).id;
        Dynamic d = dynamic(in.optInt("did"));
        r.did = d.id;
        r.receiver = in.optInt("receiver");
        if (r.receiver != 0) user(r.receiver);
        r.content = in.optString("content");
        r.id = ++seq;
        replies.put(r.id, r);
        notice(d.uid, r.sender, d, r.content);
        if (r.receiver != d.uid) notice(r.receiver, r.sender, d, r.content);
        return "";
    }

    private Object deleteReply(JSONObject in) throws Fail {
        if (replies.remove(in.optInt("rid")) == null) throw new Fail("评论不存在");
        return "";
    }

    private Object deleteDynamic(JSONObject in) throws Fail {
        Dynamic d = dynamic(in.optInt("did"));
        if (d.uid != in.optInt("uid")) throw new Fail("只能删除自己的动态");
        dynamics.remove(d.id);
        for (Iterator<Reply> it = replies.values().iterator(); it.hasNext(); ) if (it.next().did == d.id) it.remove();
        for (Iterator<DynMsg> it = dynMsgs.iterator(); it.hasNext(); ) if (it.next().did == d.id) it.remove();
        return "";
    }

    private Object praise(JSONObject in) throws Exception {
        int uid = user(in.optInt("uid")).id;
        Dynamic d = dynamic(in.optInt("did"));
        if (in.optInt("status") == 1) {
            if (!d.praise.contains(uid)) {
                d.praise.add(uid);
                notice(d.uid, uid, d, "赞了这条动态");
            }
        } else {
            d.praise.remove(Integer.valueOf(uid));
        }
        JSONObject o = dynamicJson(d, uid);
        return new JSONObject().put("praiseNum", o.getInt("praiseNum")).put("praiseList", o.getJSONArray("praiseList"));
    }

    private Object msgList(int uid) throws JSONException {
        JSONArray list = new JSONArray();
        List<DynMsg> all = new ArrayList<DynMsg>(dynMsgs);
        Collections.reverse(all);
        for (DynMsg m : all) {
            if (m.to != uid) continue;
            User s = users.get(m.sender);
            list.put(new JSONObject().put("sender", String.valueOf(s.id)).put("did", String.valueOf(m.did))
                    .put("nickname", s.nickname).put("headimage", s.headimage)
                    .put("content", dynamics.get(m.did).content).put("replaycontent", m.replay).put("date", m.date));
        }
        return list;
    }

    private Object clearMsg(int uid) {
        for (Iterator<DynMsg> it = dynMsgs.iterator(); it.hasNext(); ) if (it.next().to == uid) it.remove();
        return "";
    }

    // ---------------------------------------------------------------- files and helpers

    private String file(String name) {
        return base + "/files/" + name;
    }

    private void save(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    /** Keeps an uploaded part under a new name with the extension of its file name. */
    private String store(Part p) throws IOException {
        int dot = p.filename.lastIndexOf('.');
        String ext = dot >= 0 ? p.filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        String name = "f" + (++seq) + ext;
        save(name, p.data);
        return name;
    }

    /** A copy at most 100 px wide and high; the image itself when it cannot be read. */
    private String scale(String name) throws IOException {
        BufferedImage src = ImageIO.read(new File(dir, name));
        if (src == null) return name;
        double k = Math.min(1.0, 100.0 / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * k)), h = Math.max(1, (int) (src.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        boolean png = name.toLowerCase().endsWith(".png");
        String scaled = name.replaceAll("\\.[^.]*$", "") + "_s" + (png ? ".png" : ".jpg");
        ImageIO.write(out, png ? "png" : "jpg", new File(dir, scaled));
        return scaled;
    }

    private static byte[] png(int w, int h, Color color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The server's own ring: one second of an 880 Hz tone, 8 kHz 8-bit mono WAV. */
    private static byte[] wav() {
        int n = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(LATIN1), 0, 4);
        le(out, 36 + n, 4);
        out.write("WAVEfmt ".getBytes(LATIN1), 0, 8);
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write("data".getBytes(LATIN1), 0, 4);
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 880 * i / 8000.0)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }

    private static <T> List<T> newest(java.util.Collection<T> items) {
        List<T> list = new ArrayList<T>(items);
        Collections.reverse(list);
        return list;
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) sb.append(sb.length() == 0 ? "" : ",").append(s);
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
