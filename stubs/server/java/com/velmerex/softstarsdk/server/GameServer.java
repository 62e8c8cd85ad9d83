// Stand-in for the game company's servers (auth, customer service, reward, portal and payment
// hosts), which are not here: a small in-memory HTTP server on 127.0.0.1 that answers every path
// the SDK calls, whatever the host, with {"auth":"1"|"0","desc":…}. A game's data (version, fan
// page, servers, reward events, products, Float_* flags, news) is the classpath file
// <gameid>-game.json (stubs/server/data). It reads requests from a plain ServerSocket rather than
// com.sun.net.httpserver, which refuses (400) the raw JSON the SDK puts in pay/google/verify's URL.
package com.velmerex.softstarsdk.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    /** A text message "sent" by sendPhoneAuth: phone is "<country code>-<number>". */
    public static class Sms {
        public final String type, phone, code;
        boolean used;
        Sms(String type, String phone, String code) { this.type = type; this.phone = phone; this.code = code; }
    }

    public static class Account {
        public String uid, accId, recoveryId, guid, token, partnerId, partnerName = "", sgAccId = "";
        public String fbId, googleId, phone, email, createDate, lastLogin;
    }

    /** One message of a ticket: flag "0" the player, "1" customer service. */
    public static class Message {
        public final String flag, content, date;
        public final List<String> images;
        Message(String flag, String content, String date, List<String> images) {
            this.flag = flag; this.content = content; this.date = date; this.images = images;
        }
    }

    /** A support ticket; status "0" awaiting reply, "2" replied, "1" closed. */
    public static class Ticket {
        public int nid;
        public String uid, gameId, serverId, subject, sort, sortName, date, status = "0";
        public final List<Message> messages = new CopyOnWriteArrayList<>();
    }

    /** An order made by api_askpay; purchaseToken is set once pay/google/verify credits it. */
    public static class Order {
        public String orderId, uid, gameId, serverId, chaname, cardPayId, facPayId, amount, googleKey, date, purchaseToken;
    }

    public final List<Sms> sms = new CopyOnWriteArrayList<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();   // by Uid
    public final List<Ticket> tickets = new CopyOnWriteArrayList<>();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    public final List<String> loginLog = new CopyOnWriteArrayList<>();      // "Uid/GameID/ServerID"
    public final List<Map<String, String>> logins = new CopyOnWriteArrayList<>();   // auth_game's fields, as they arrived

    private static final String EXPIRED = "登入資訊已失效，請重新登入";
    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList("auth_login/auth_game",
            "auth_sdk/sendPhoneAuth", "auth_sdk/accBind", "auth_sdk/SerEvent", "auth_sdk/GetSerNum",
            "auth_sdk/service_new", "auth_sdk/service_query", "auth_sdk/service_list", "auth_sdk/delete_account",
            "auth_sdk/FansUrl", "auth_sdk/News", "auth_sdk/game_loginlog", "api_service/Get_GameNo",
            "fac_service/ServerList", "mobile_main/api_askpay", "pay/google", "pay/order_list"));
    private static final Set<String> SIGNED = new HashSet<>(Arrays.asList("auth_sdk/accBind", "auth_sdk/SerEvent",
            "auth_sdk/GetSerNum", "auth_sdk/service_new", "auth_sdk/service_query", "auth_sdk/service_list",
            "auth_sdk/delete_account", "pay/order_list"));
    private static final Set<String> GAME_IN_PATH = new HashSet<>(Arrays.asList("auth_sdk/delete_account",
            "auth_sdk/FansUrl", "auth_sdk/News", "fac_service/ServerList"));

    private final Map<String, String> serials = new HashMap<>();   // "Uid/GameID/SerID" -> SerNum
    private final List<Object[]> images = new ArrayList<>();       // {content type, bytes}
    private final Map<String, JSONObject> games = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 10000001;
    private ServerSocket socket;
    private int port;

    /** Listens on 127.0.0.1 at a free port and returns it. */
    public int start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = socket.getLocalPort();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket c = socket.accept();
                    Thread t = new Thread(() -> serve(c), "GameServer-" + port);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "GameServer-" + port);
        accept.setDaemon(true);
        accept.start();
        return port;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Customer service answers ticket nid (as staff would on the back office); close ends it. */
    public synchronized void staffReply(int nid, String content, boolean close) {
        for (Ticket t : tickets) {
            if (t.nid == nid) {
                t.messages.add(new Message("1", content, now(), Collections.<String>emptyList()));
                t.status = close ? "1" : "2";
            }
        }
    }

    /** Sets a game's GameNo (the newest versionCode that must still update), as the back office would. */
    public synchronized void setGameNo(String gameId, int gameNo) throws Exception {
        game(gameId).put("GameNo", gameNo);
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = c.getInputStream();
            String line = readLine(in);
            if (line.isEmpty()) return;
            Map<String, String> head = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) head.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body, Integer.parseInt(head.getOrDefault("content-length", "0")));
            Object[] r = answer(line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')), head.get("content-type"), body.toByteArray());
            byte[] b = (byte[]) r[2];
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + r[0] + "\r\nContent-Type: " + r[1] + "\r\nContent-Length: " + b.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(b);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized Object[] answer(String target, String type, byte[] body) {
        int q = target.indexOf('?');
        String[] s = (q < 0 ? target : target.substring(0, q)).replaceAll("^/+|/+$", "").split("/+");
        try {
            if (s.length == 2 && s[0].equals("img")) {
                int i = Integer.parseInt("0" + s[1].replaceAll("\\D.*", ""));
                if (i >= 1 && i <= images.size()) return new Object[]{"200 OK", images.get(i - 1)[0], images.get(i - 1)[1]};
            }
            Map<String, String> p = new HashMap<>();
            List<Object[]> files = new ArrayList<>();
            if (q >= 0) for (String kv : target.substring(q + 1).split("&")) put(p, kv, false);
            if (type != null && type.startsWith("multipart/")) multipart(type, body, p, files);
            else for (String kv : new String(body, UTF_8).split("&")) put(p, kv, true);
            Object r = route(s, p, files);
            if (r instanceof String) return new Object[]{"200 OK", "text/html; charset=utf-8", ((String) r).getBytes(UTF_8)};
            return new Object[]{r == null ? "404 Not Found" : "200 OK", "application/json; charset=utf-8",
                    (r == null ? err("查無此服務") : r).toString().getBytes(UTF_8)};
        } catch (Exception e) {
            e.printStackTrace();
            return new Object[]{"500 Internal Server Error", "application/json; charset=utf-8",
                    "{\"auth\":\"0\",\"desc\":\"伺服器錯誤\"}".getBytes(UTF_8)};
        }
    }

    private Object route(String[] s, Map<String, String> p, List<Object[]> files) throws Exception {
        String r = at(s, 0) + "/" + at(s, 1);
        if (!ROUTES.contains(r)) return null;
        String gid = r.equals("api_service/Get_GameNo") ? at(s, 3) : GAME_IN_PATH.contains(r) ? at(s, 2) : p.get("GameID");
        JSONObject g = game(gid);
        if (g == null) return err("查無此遊戲");
        Account a = SIGNED.contains(r) ? signedIn(p) : null;
        if (SIGNED.contains(r) && a == null) return err(EXPIRED);
        switch (r) {
            case "auth_login/auth_game": return login(p, g);
            case "auth_sdk/sendPhoneAuth": return sendPhoneAuth(p);
            case "auth_sdk/accBind": return accBind(p, a);
            case "auth_sdk/SerEvent": {
                JSONArray list = new JSONArray(), events = g.getJSONArray("Events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i);
                    list.put(new JSONObject().put("SerID", e.getString("SerID")).put("SerName", e.getString("SerName"))
                            .put("SerMemo", e.getString("SerMemo")));
                }
                return ok(list);
            }
            case "auth_sdk/GetSerNum": {
                JSONObject e = byKey(g.getJSONArray("Events"), "SerID", p.get("SerID"));
                if (e == null) return err("查無此活動");
                String key = a.uid + "/" + gid + "/" + e.getString("SerID"), num = serials.get(key);
                String desc = num == null ? "序號領取成功，請至遊戲內輸入序號" : "您已領取過此活動序號";
                if (num == null) serials.put(key, num = e.getString("Prefix") + randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10));
                return ok(desc).put("SerNum", num);
            }
            case "auth_sdk/service_new": return serviceNew(at(s, 2), p, files, a, g);
            case "auth_sdk/service_query": {
                Ticket t = ticket(p.get("nid"), a, gid);
                if (t == null) return err("查無此問題單");
                JSONArray list = new JSONArray();
                for (Message m : t.messages) {
                    JSONObject o = new JSONObject().put("Subject", t.subject).put("Flag", m.flag).put("Content", m.content)
                            .put("CreateDate", m.date).put("Sort", t.sort).put("SortName", t.sortName);
                    if (!m.images.isEmpty()) o.put("ImgUrl", new JSONArray(m.images).toString());
                    list.put(o);
                }
                return ok(list).put("re_pass", canReply(t));
            }
            case "auth_sdk/service_list": {
                JSONArray list = new JSONArray();
                for (int i = tickets.size() - 1; i >= 0; i--) {
                    Ticket t = tickets.get(i);
                    if (t.uid.equals(a.uid) && t.gameId.equals(gid)) list.put(new JSONObject().put("nid", String.valueOf(t.nid))
                            .put("CreateDate", t.date).put("SortName", t.sortName).put("Subject", t.subject).put("Status", t.status));
                }
                return ok(list);
            }
            case "auth_sdk/delete_account":
                accounts.remove(a.uid);
                return ok("帳號已刪除");
            case "auth_sdk/FansUrl": return ok(g.getString("FansUrl"));
            case "auth_sdk/News": return news(g);
            case "api_service/Get_GameNo":
                return "Android".equals(at(s, 2)) ? ok(String.valueOf(g.getInt("GameNo"))) : err("不支援的平台");
            case "fac_service/ServerList":
            case "auth_sdk/game_loginlog": {
                String guid = (r.equals("fac_service/ServerList") ? at(s, 3) : p.getOrDefault("Guid", "")).replaceFirst("^G\\.", "");
                Account owner = find(x -> x.guid.equals(guid));
                if (owner == null) return err("查無此帳號");
                if (r.equals("fac_service/ServerList")) return ok(g.getJSONArray("Servers"));
                loginLog.add(owner.uid + "/" + gid + "/" + p.getOrDefault("ServerID", ""));
                return ok("登入紀錄完成");
            }
            case "mobile_main/api_askpay": return askPay(p, g);
            case "pay/google": return "verify".equals(at(s, 2)) ? verify(p, gid) : null;
            case "pay/order_list": {
                JSONArray list = new JSONArray();
                for (int i = orders.size() - 1; i >= 0; i--) {
                    Order o = orders.get(i);
                    JSONObject server = byKey(g.getJSONArray("Servers"), "ServerID", o.serverId);
                    if (o.purchaseToken != null && o.uid.equals(a.uid) && o.gameId.equals(gid)) list.put(new JSONObject()
                            .put("OrderID", o.orderId).put("CreateDate", o.date).put("Amount", o.amount)
                            .put("ServerName", server == null ? "" : server.getString("ServerName")));
                }
                return ok(list);
            }
            default: return null;
        }
    }

    private JSONObject login(Map<String, String> p, JSONObject g) throws Exception {
        logins.add(p);
        String type = p.getOrDefault("LoginType", ""), id = p.getOrDefault("AccID", ""), email = p.getOrDefault("Email", "");
        String pwd = URLDecoder.decode(p.getOrDefault("Pwd", ""), "UTF-8");   // the SDK encodes Pwd before posting
        Account a;
        switch (type) {
            case "0":
                a = create("Softstar", null);
                break;
            case "3":
                a = find(x -> x.accId.equals(id));
                if (a == null || !a.token.equals(pwd)) return err("帳號或密碼錯誤");
                break;
            case "6":
                a = accounts.get(id);
                if (a == null || !a.recoveryId.equals(pwd)) return err("帳號或密碼錯誤");
                break;
            case "4":
            case "10": {
                boolean fb = type.equals("4");
                if (id.isEmpty()) return err("第三方登入資料不完整");
                a = find(x -> id.equals(fb ? x.fbId : x.googleId));
                if (a == null) {
                    a = create(fb ? "FaceBook" : "Google", (fb ? "FB" : "GG") + id);
                    if (fb) a.fbId = id; else a.googleId = id;
                    a.partnerName = a.partnerId;
                }
                if (!email.isEmpty()) a.email = email;
                break;
            }
            case "7": {
                String phone = new JSONObject(p.getOrDefault("Desc", "{}")).optString("Codes") + "-" + id;
                if (!takeCode("Login", phone, pwd)) return err("驗證碼錯誤或已失效");
                a = find(x -> phone.equals(x.phone));
                if (a == null) {
                    a = create("MobilePhone", "MP" + phone.replace("-", ""));
                    a.phone = phone;
                    a.partnerName = a.partnerId;
                    a.sgAccId = a.accId;
                }
                break;
            }
            default:
                return err("不支援的登入方式");
        }
        a.lastLogin = now();
        JSONObject d = new JSONObject().put("PartnerID", a.partnerId).put("PartnerName", a.partnerName)
                .put("SocialLoginStatus", new JSONObject().put("4", flag(a.fbId)).put("7", flag(a.phone))
                        .put("10", flag(a.googleId)).toString());
        JSONObject floats = g.getJSONObject("Float");
        for (Iterator<String> k = floats.keys(); k.hasNext(); ) {
            String key = k.next();
            d.put(key, floats.getString(key));
        }
        return ok(d.put("Uid", a.uid).put("RecoveryID", a.recoveryId).put("Guid", a.guid).put("Token", a.token)
                .put("AccID", a.accId).put("SGAccID", a.sgAccId).put("ProjectID", g.getString("GameID"))
                .put("CreateDate", a.createDate).put("LastLogin", a.lastLogin).put("AccWSGFlag", a.sgAccId.isEmpty() ? "0" : "1"));
    }

    private JSONObject sendPhoneAuth(Map<String, String> p) throws JSONException {
        String type = p.getOrDefault("Type", ""), number = p.getOrDefault("Phone", ""), phone = p.getOrDefault("Codes", "") + "-" + number;
        if (!type.equals("Login") && !type.equals("AccBind")) return err("驗證類型錯誤");
        if (!phone.matches("\\d{1,4}-\\d{6,15}")) return err("請輸入正確的手機門號");
        if (type.equals("AccBind") && find(x -> phone.equals(x.phone)) != null) return err("此手機門號已綁定其他帳號");
        for (Sms m : sms) if (m.type.equals(type) && m.phone.equals(phone)) m.used = true;   // only the newest code counts
        sms.add(new Sms(type, phone, String.format(Locale.US, "%06d", random.nextInt(1000000))));
        return ok("驗證碼已發送至 " + number + "，請輸入簡訊中的驗證碼");
    }

    private JSONObject accBind(Map<String, String> p, Account a) throws JSONException {
        JSONObject d = new JSONObject(p.getOrDefault("Desc", "{}"));
        String phone = d.optString("Codes") + "-" + p.getOrDefault("BindUid", "");
        if (!"MobilePhone".equals(p.get("PartID"))) return err("不支援的綁定方式");
        if (a.phone != null) return err("此帳號已綁定手機門號");
        if (find(x -> phone.equals(x.phone)) != null) return err("此手機門號已綁定其他帳號");
        if (!takeCode("AccBind", phone, d.optString("AuthCodes"))) return err("驗證碼錯誤或已失效");
        a.phone = phone;
        a.partnerName = "MobilePhone";
        a.sgAccId = "MP" + phone.replace("-", "");
        return ok(new JSONObject().put("AccWSGFlag", "1").put("SGAccID", a.sgAccId).put("PartnerName", a.partnerName));
    }

    private JSONObject serviceNew(String nid, Map<String, String> p, List<Object[]> files, Account a, JSONObject g) throws JSONException {
        if (files.size() > 4) return err("附加檔案請勿超過4個");
        for (Object[] f : files) if (((byte[]) f[2]).length > 5 * 1024 * 1024) return err("附加檔案已超過5MB");
        String content = p.getOrDefault("Content", "");
        Ticket t;
        if (nid.equals("-1")) {
            String subject = p.getOrDefault("Subject", "").trim();
            if (subject.isEmpty()) return err("請輸入問題主旨");
            JSONArray sorts = g.getJSONArray("Sorts");
            String sort = p.getOrDefault("Sort", "");   // the SDK may send "null" before the spinner reports
            int i = sort.matches("\\d{1,3}") && Integer.parseInt(sort) < sorts.length() ? Integer.parseInt(sort) : 0;
            t = new Ticket();
            t.nid = tickets.size() + 1;
            t.uid = a.uid;
            t.gameId = g.getString("GameID");
            t.serverId = p.getOrDefault("ServerID", "");
            t.subject = subject;
            t.sort = String.valueOf(i);
            t.sortName = sorts.getString(i);
            t.date = now();
            tickets.add(t);
        } else {
            t = ticket(nid, a, g.getString("GameID"));
            if (t == null) return err("查無此問題單");
            if (!canReply(t)) return err(t.status.equals("1") ? "此問題已結案" : "回覆次數已達上限，請等候客服回覆");
            if (content.trim().isEmpty()) return err("請說明您的問題");
            t.status = "0";
        }
        List<String> urls = new ArrayList<>();
        for (Object[] f : files) {
            String name = (String) f[0], ext = name.replaceAll("^.*?(\\.[A-Za-z0-9]{1,5})?$", "$1").toLowerCase(Locale.ROOT);
            String type = f[1] != null && ((String) f[1]).startsWith("image/") ? (String) f[1]
                    : ext.equals(".png") ? "image/png" : ext.matches("\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
            images.add(new Object[]{type, f[2]});
            urls.add("http://127.0.0.1:" + port + "/img/" + images.size() + ext);
        }
        t.messages.add(new Message("0", content, now(), urls));
        return ok(nid.equals("-1") ? "問題已送出，客服人員將盡快回覆" : "回覆已送出");
    }

    /** The payment hosts' signing key: sign = md5(Uid + key + GameID + timecall + last), lower-case hex. */
    private static final String PAY_KEY = "SIGN_KEY_PLACEHOLDER";

    private static boolean paySigned(Map<String, String> p, String last) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("MD5").digest((p.get("Uid") + PAY_KEY + p.get("GameID")
                    + p.get("timecall") + last).getBytes(UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, h)).equals(p.get("sign"));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject askPay(Map<String, String> p, JSONObject g) throws JSONException {
        Account a = accounts.get(p.getOrDefault("Uid", ""));
        if (a == null) return err("查無此帳號");
        if (!paySigned(p, p.get("ChannelID"))) return err("簽章錯誤");
        JSONObject item = g.getJSONObject("Products").optJSONObject(p.getOrDefault("CardPayID", ""));
        if (item == null) return err("查無此商品");
        if (byKey(g.getJSONArray("Servers"), "ServerID", p.get("ServerID")) == null) return err("查無此伺服器");
        Order o = new Order();
        o.orderId = g.getString("GameID") + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())
                + String.format(Locale.US, "%05d", orders.size() + 1);
        o.uid = a.uid;
        o.gameId = g.getString("GameID");
        o.serverId = p.get("ServerID");
        o.chaname = p.getOrDefault("chaname", "");
        o.cardPayId = p.get("CardPayID");
        o.facPayId = item.getString("FacPayID");
        o.amount = item.getString("Amount");
        o.googleKey = randomText("0123456789abcdef", 16);
        o.date = now();
        orders.add(o);
        return ok(new JSONObject().put("FacPayID", o.facPayId).put("OrderID", o.orderId).put("Uid", o.uid).put("GoogleKey", o.googleKey));
    }

    /** Credits an order once per purchase token; with no OrderID, the player's newest open order for the product. */
    private JSONObject verify(Map<String, String> p, String gid) throws JSONException {
        JSONObject d = new JSONObject(p.getOrDefault("Desc", "{}"));
        String token = d.optString("FacToken"), item = d.optString("FacPayID");
        String id = p.getOrDefault("OrderID", ""), uid = p.getOrDefault("Uid", "");
        if (token.isEmpty()) return err("缺少購買憑證");
        if (!paySigned(p, id.isEmpty() ? p.get("ChannelID") : id)) return err("簽章錯誤");   // a restore signs with its channel
        for (Order o : orders) if (token.equals(o.purchaseToken)) return err("此筆購買已完成儲值，請勿重複驗證");
        Order o = null;
        for (Order x : orders) {
            if (x.uid.equals(uid) && x.gameId.equals(gid)
                    && (id.isEmpty() ? x.purchaseToken == null && x.facPayId.equals(item) : x.orderId.equals(id))) o = x;
        }
        if (o == null) return err("查無此訂單");
        if (o.purchaseToken != null) return err("此訂單已完成儲值");
        if (!o.facPayId.equals(item)) return err("購買商品與訂單不符");
        o.purchaseToken = token;
        return ok("儲值成功");
    }

    private static String news(JSONObject g) throws JSONException {
        String title = g.getString("GameName") + " 最新消息";
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        JSONArray news = g.getJSONArray("News");
        for (int i = 0; i < news.length(); i++) {
            JSONObject n = news.getJSONObject(i);
            b.append("<h2>").append(n.getString("Date")).append(' ').append(n.getString("Title")).append("</h2><p>")
                    .append(n.getString("Body")).append("</p>");
        }
        return b.append("</body></html>").toString();
    }

    private JSONObject game(String id) throws IOException, JSONException {
        if (id == null || !id.matches("[A-Za-z0-9]+")) return null;
        if (!games.containsKey(id)) {
            JSONObject g = null;
            try (InputStream in = GameServer.class.getResourceAsStream("/" + id.toLowerCase(Locale.ROOT) + "-game.json")) {
                if (in != null) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    copy(in, b, Integer.MAX_VALUE);
                    g = new JSONObject(new String(b.toByteArray(), UTF_8));
                }
            }
            games.put(id, g != null && g.getString("GameID").equals(id) ? g : null);
        }
        return games.get(id);
    }

    private Account create(String partner, String accId) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.accId = accId != null ? accId : "SS" + a.uid;
        a.recoveryId = randomText("abcdefghjkmnpqrstuvwxyz23456789", 10);
        a.token = randomText("0123456789abcdef", 32);
        a.guid = UUID.randomUUID().toString();
        a.partnerId = partner;
        a.createDate = now();
        accounts.put(a.uid, a);
        return a;
    }

    private Account signedIn(Map<String, String> p) {
        Account a = accounts.get(p.getOrDefault("Uid", ""));
        return a != null && a.token.equals(p.get("Token")) ? a : null;
    }

    private Account find(Predicate<Account> f) {
        for (Account a : accounts.values()) if (f.test(a)) return a;
        return null;
    }

    private boolean takeCode(String type, String phone, String code) {
        for (Sms m : sms) {
            if (!m.used && m.type.equals(type) && m.phone.equals(phone) && m.code.equals(code)) return m.used = true;
        }
        return false;
    }

    private Ticket ticket(String nid, Account a, String gid) {
        for (Ticket t : tickets) if (String.valueOf(t.nid).equals(nid) && t.uid.equals(a.uid) && t.gameId.equals(gid)) return t;
        return null;
    }

    private static boolean canReply(Ticket t) {
        int asked = 0;
        for (Message m : t.messages) if (m.flag.equals("0")) asked++;
        return !t.status.equals("1") && asked < 3;
    }

    private static JSONObject byKey(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i);
        return null;
    }

    private static JSONObject ok(Object desc) throws JSONException {
        return new JSONObject().put("auth", "1").put("desc", desc);
    }

    private static JSONObject err(String desc) throws JSONException {
        return new JSONObject().put("auth", "0").put("desc", desc);
    }

    private static String flag(String linked) {
        return linked == null ? "0" : "1";
    }

    private static String at(String[] s, int i) {
        return i < s.length ? s[i] : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private String randomText(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    /** Form bodies decode '+' as a space; the raw query string (verify's) keeps '+'. */
    private static void put(Map<String, String> p, String kv, boolean form) throws IOException {
        if (kv.isEmpty()) return;
        int i = kv.indexOf('=');
        String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
        p.put(URLDecoder.decode(form ? k : k.replace("+", "%2B"), "UTF-8"), URLDecoder.decode(form ? v : v.replace("+", "%2B"), "UTF-8"));
    }

    /** Splits a multipart/form-data body at its boundary: text fields into p, files as {filename, type, bytes}. */
    private static void multipart(String type, byte[] body, Map<String, String> p, List<Object[]> files) {
        String boundary = "--" + type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = header(head, "(?:^|[;\\s])name=\"([^\"]*)\""), file = header(head, "filename=\"([^\"]*)\"");
            if (name == null) continue;
            if (file == null) p.put(name, new String(data.getBytes(ISO_8859_1), UTF_8));
            else files.add(new Object[]{file, header(head, "(?im)^content-type:[ \\t]*(\\S+)"), data.getBytes(ISO_8859_1)});
        }
    }

    private static String header(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return new String(b.toByteArray(), UTF_8);
    }

    private static void copy(InputStream in, OutputStream out, int n) throws IOException {
        byte[] b = new byte[8192];
        for (int r; n > 0 && (r = in.read(b, 0, Math.min(n, b.length))) > 0; n -= r) out.write(b, 0, r);
    }
}
