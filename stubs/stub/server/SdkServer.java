package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

/**
 * A stand-in of the SDK's sign-in and billing server (the real one is not rebuilt), for tries and
 * tests on this machine. It listens on 127.0.0.1 (port 18686 by default), keeps accounts, SMS codes
 * and orders in memory and answers from them. Every API request must carry a valid sign made with
 * the game's app key (known from gameAppId, or appId for the heartbeat). SMS codes are printed to
 * stdout and readable through {@link #lastSmsCode(String)}. Orders stay unpaid until a test calls
 * {@link #payOrder(String)}; coin orders are paid from the account's coin balance.
 * The static methods below main() are hooks for tests.
 */
public class SdkServer {

    public static final int DEFAULT_PORT = 18686;
    /** Every Nth heartbeat of an hid is answered with code 2 and a new hid. */
    public static final int HID_ROTATE_EVERY = 10;

    /** Code of an /order/create answer for coins when the balance does not cover the price. */
    public static final int CODE_COIN_NOT_ENOUGH = 3;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;

    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static final Map<String, String> smsCodes = new HashMap<String, String>();
    private static final Map<String, String> lastSms = new HashMap<String, String>();
    private static final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
    /** The games this server knows: gameAppId -> appKey. */
    private static final Map<String, String> appKeys = Collections.singletonMap("YOUR_APP_ID", "YOUR_APP_KEY");
    private static Map<String, String> lastOrder;
    private static Map<String, String> lastSubmit;
    private static int payMode;
    private static boolean rotateNextBeat;
    private static int nextId;
    private static int nextOrder;

    static {
        reset();
    }

    private static class Account {
        String id, name, password, phone = "", token, hid = "", giftCode;
        int userType = 1;
        long coins;
        int beats;
    }

    public static void main(String[] args) {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(p);
        System.out.println("SdkServer (stand-in) listening on http://127.0.0.1:" + p);
    }

    /** Starts the server on 127.0.0.1:port; if it already runs on that port, returns it as it is. */
    public static HttpServer start(int p) {
        synchronized (LOCK) {
            if (server != null) {
                if (port == p) {
                    return server;
                }
                stop();
            }
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0);
                executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "SdkServer");
                        t.setDaemon(true);
                        return t;
                    }
                });
                s.setExecutor(executor);
                s.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange ex) throws IOException {
                        serve(ex);
                    }
                });
                s.start();
                server = s;
                port = p;
                return s;
            } catch (IOException e) {
                throw new RuntimeException("cannot listen on 127.0.0.1:" + p, e);
            }
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (server != null) {
                server.stop(0);
                executor.shutdownNow();
                server = null;
                executor = null;
            }
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** Clears accounts, codes and orders; pay mode 0. */
    public static void reset() {
        synchronized (LOCK) {
            accounts.clear();
            smsCodes.clear();
            lastSms.clear();
            orders.clear();
            lastOrder = null;
            lastSubmit = null;
            payMode = 0;
            rotateNextBeat = false;
            nextId = 100001;
            nextOrder = 1;
        }
    }

    /** The last SMS code sent to the phone (any type), or null. */
    public static String lastSmsCode(String phone) {
        synchronized (LOCK) {
            return lastSms.get(phone);
        }
    }

    /** Marks the order paid (status 3); false for an unknown order. */
    public static boolean payOrder(String orderId) {
        synchronized (LOCK) {
            Map<String, String> o = orders.get(orderId);
            if (o == null) {
                return false;
            }
            o.put("status", "3");
            return true;
        }
    }

    /** Order status (1 unpaid, 3 paid), or -1 for an unknown order. */
    public static int orderStatus(String orderId) {
        synchronized (LOCK) {
            Map<String, String> o = orders.get(orderId);
            return o == null ? -1 : Integer.parseInt(o.get("status"));
        }
    }

    /** A copy of the last order made: the posted fields plus orderId and status; null if none. */
    public static Map<String, String> lastOrder() {
        synchronized (LOCK) {
            return lastOrder == null ? null : new LinkedHashMap<String, String>(lastOrder);
        }
    }

    /** A copy of the fields of the last accepted /user/submit; null if none. */
    public static Map<String, String> lastSubmit() {
        synchronized (LOCK) {
            return lastSubmit == null ? null : new LinkedHashMap<String, String>(lastSubmit);
        }
    }

    public static void setCoins(String uid, long amount) {
        synchronized (LOCK) {
            account(uid).coins = amount;
        }
    }

    public static long coins(String uid) {
        synchronized (LOCK) {
            return account(uid).coins;
        }
    }

    public static int userType(String uid) {
        synchronized (LOCK) {
            return account(uid).userType;
        }
    }

    /** The user's current access token. */
    public static String token(String uid) {
        synchronized (LOCK) {
            return account(uid).token;
        }
    }

    /** The user's current heartbeat id ("" unless userType is 3 or 4). */
    public static String hid(String uid) {
        synchronized (LOCK) {
            return account(uid).hid;
        }
    }

    /** Number of heartbeats the server has accepted for the user. */
    public static int beats(String uid) {
        synchronized (LOCK) {
            return account(uid).beats;
        }
    }

    /** The next heartbeat with a known hid is answered with code 2 and a new hid. */
    public static void rotateHid() {
        synchronized (LOCK) {
            rotateNextBeat = true;
        }
    }

    public static void setPayMode(int mode) {
        synchronized (LOCK) {
            payMode = mode;
        }
    }

    /** Makes a user-name account (userType 1) as /user/register would; returns its id. */
    public static String addAccount(String name, String password) {
        synchronized (LOCK) {
            return newAccount(name, password, "").id;
        }
    }

    /** Makes an account with a bound phone ("" for none) and a user type (3 and 4 get an hid); returns its id. */
    public static String addAccount(String name, String password, String phone, int userType) {
        synchronized (LOCK) {
            Account a = newAccount(name, password, phone);
            a.userType = userType;
            a.hid = userType == 3 || userType == 4 ? newToken() : "";
            return a.id;
        }
    }

    private static Account account(String uid) {
        Account a = accounts.get(uid);
        if (a == null) {
            throw new IllegalArgumentException("no account " + uid);
        }
        return a;
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange ex) throws IOException {
        String body;
        String type = "application/json; charset=UTF-8";
        byte[] bytes = null;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port);
            synchronized (LOCK) {
                if (path.equals("/img/exit.png")) {
                    type = "image/png";
                    bytes = png(320, 180, 0x3a, 0x7b, 0xd5);
                    body = null;
                } else if (path.endsWith(".html") || path.equals("/h5pay") || path.equals("/")) {
                    type = "text/html; charset=UTF-8";
                    body = page(path, p);
                } else {
                    body = api(path, p, base).toString();
                }
            }
        } catch (Exception e) {
            body = fail(1, "server error: " + e).toString();
        }
        if (bytes == null) {
            bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static JSONObject api(String path, Map<String, String> p, String base) throws Exception {
        boolean hb = path.equals("/user/hb");
        String appKey = appKeys.get(hb ? p.get("appId") : p.get("gameAppId"));
        if (appKey == null) {
            return fail(1, "unknown game app id");
        }
        if (!expectedSign(p, appKey).equalsIgnoreCase(str(p, "sign"))) {
            return fail(1, "签名错误");
        }
        if (path.equals("/user/init")) {
            JSONObject cfg = new JSONObject();
            cfg.put("website", base + "/");
            cfg.put("phoneNum", "400-000-0000");
            cfg.put("qq", "10000");
            cfg.put("smsKey", "stub-sms-key");
            cfg.put("smsSecret", "stub-sms-secret");
            cfg.put("weixinAppID", "wxstubappid");
            cfg.put("weixinParterID", "1900000000");
            cfg.put("weixinApiKey", "stub-weixin-api-key");
            cfg.put("alipayTestMode", true);
            cfg.put("unionTestMode", true);
            cfg.put("exitImgUrl", base + "/img/exit.png");
            cfg.put("exitUrl", base + "/");
            return ok().put("juvenileSwitch", 0).put("payMode", payMode).put("config", cfg);
        }
        if (path.equals("/order/payment")) {
            // PayActivity tests the list with contains("1"), contains("2"), ...
            return ok().put("payment", "1,2,3,4");
        }
        if (path.equals("/user/sms/code/send")) {
            String phone = str(p, "phone");
            if (phone.length() == 0) {
                return fail(1, "手机号码为空");
            }
            String smsType = p.containsKey("type") ? str(p, "type") : "unknow";
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            smsCodes.put(phone + "|" + smsType, code);
            lastSms.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return new JSONObject().put("code", 200).put("msg", "验证码已发送");
        }
        if (path.equals("/user/login")) {
            Account a = byName(str(p, "name"));
            if (a == null) {
                return fail(1, "账号不存在");
            }
            if (!a.password.equals(str(p, "passport"))) {
                return fail(1, "密码错误");
            }
            return loginAnswer(a);
        }
        if (path.equals("/user/tokenLogin")) {
            Account a = authed(p);
            return a == null ? fail(1, "登录已失效，请重新登录") : loginAnswer(a);
        }
        if (path.equals("/user/register")) {
            String name = str(p, "name");
            String password = str(p, "passport");
            if (name.length() == 0 || password.length() == 0) {
                return fail(1, "账号或密码为空");
            }
            if (byName(name) != null) {
                return fail(1, "2".equals(p.get("type")) ? "该手机号已注册" : "该用户名已被注册");
            }
            String phone = "";
            if ("2".equals(p.get("type"))) {
                if (!useSmsCode(name, "register", str(p, "extra"))) {
                    return fail(1, "验证码错误");
                }
                phone = name;
            }
            Account a = newAccount(name, password, phone);
            return ok().put("id", a.id).put("name", a.name).put("accessToken", a.token)
                    .put("userType", a.userType).put("hid", a.hid);
        }
        if (path.equals("/user/registeronekey")) {
            String loginName;
            do {
                loginName = "x" + (100000 + RANDOM.nextInt(900000));
            } while (byName(loginName) != null);
            String password = newToken().substring(0, 8);
            Account a = newAccount(loginName, password, "");
            return ok().put("id", a.id).put("name", a.name).put("accessToken", a.token)
                    .put("loginName", loginName).put("password", password).put("userType", a.userType);
        }
        if (path.equals("/user/check")) {
            return ok().put("exist", byPhone(str(p, "phone")) != null ? "true" : "false");
        }
        if (path.equals("/user/forget")) {
            Account a = byPhone(str(p, "phone"));
            if (a == null) {
                return fail(1, "该手机号未注册");
            }
            if (str(p, "password").length() == 0) {
                return fail(1, "密码为空");
            }
            if (!useSmsCode(a.phone, "changePassword", str(p, "code"))) {
                return fail(1, "验证码错误");
            }
            a.password = str(p, "password");
            return ok();
        }
        if (path.equals("/user/bind")) {
            Account a = authed(p);
            if (a == null) {
                return fail(1, "登录已失效");
            }
            String phone = str(p, "phone");
            Account other = byName(phone);
            if (phone.length() == 0 || (other != null && other != a)) {
                return fail(1, "该手机号已被绑定");
            }
            if (!useSmsCode(phone, "bind", str(p, "code"))) {
                return fail(1, "验证码错误");
            }
            a.phone = phone;
            return ok();
        }
        if (path.equals("/user/real")) {
            Account a = authed(p);
            if (a == null) {
                return fail(1, "登录已失效");
            }
            int age = age(str(p, "idCardNo"));
            if (age < 0 || str(p, "realName").length() == 0) {
                return fail(1, "姓名或身份证号码无效");
            }
            a.userType = age >= 18 ? 0 : age < 8 ? 2 : age < 16 ? 3 : 4;
            a.hid = a.userType == 3 || a.userType == 4 ? newToken() : "";
            return ok().put("userType", a.userType).put("hid", a.hid);
        }
        if (path.equals("/user/submit")) {
            if (authed(p) == null) {
                return fail(1, "登录已失效");
            }
            lastSubmit = new LinkedHashMap<String, String>(p);
            return ok();
        }
        if (hb) {
            Account a = null;
            for (Account x : accounts.values()) {
                if (x.hid.length() > 0 && x.hid.equals(p.get("hid"))) {
                    a = x;
                    break;
                }
            }
            if (a == null) {
                return new JSONObject().put("code", 1).put("msg", "unknown hid");
            }
            a.beats++;
            if (rotateNextBeat || a.beats % HID_ROTATE_EVERY == 0) {
                rotateNextBeat = false;
                a.hid = newToken();
                return new JSONObject().put("code", 2).put("msg", "new hid")
                        .put("data", new JSONObject().put("hid", a.hid));
            }
            return new JSONObject().put("code", 0).put("msg", "ok");
        }
        if (path.equals("/order/create")) {
            return createOrder(p, base);
        }
        if (path.equals("/order/status")) {
            Map<String, String> o = orders.get(str(p, "orderId"));
            if (o == null) {
                return fail(1, "订单不存在");
            }
            return ok().put("orderId", o.get("orderId")).put("status", Integer.parseInt(o.get("status")));
        }
        return fail(1, "unknown path " + path);
    }

    /**
     * Price is in cents; a coin is worth 100 cents and the coin price is price / 100 (integer
     * division), as the pay screens compute it.
     */
    private static JSONObject createOrder(Map<String, String> p, String base) throws Exception {
        Account a = authed(p);
        if (a == null) {
            return fail(1, "登录已失效");
        }
        int payType;
        int price;
        try {
            payType = Integer.parseInt(str(p, "payType"));
            price = Integer.parseInt(str(p, "price"));
        } catch (NumberFormatException e) {
            return fail(1, "支付参数错误");
        }
        if (price <= 0 || payType < 1 || payType > 7 || payType == 5) {
            return fail(1, "支付参数错误");
        }
        long needCoins = price / 100;
        if (payType == 4 && a.coins < needCoins) {
            return fail(CODE_COIN_NOT_ENOUGH, "平台币余额不足");
        }
        Map<String, String> o = new LinkedHashMap<String, String>(p);
        o.remove("sign");
        String orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%05d", nextOrder++);
        o.put("orderId", orderId);
        o.put("status", "1");
        orders.put(orderId, o);
        lastOrder = o;
        String orderInfo = "orderId=" + orderId + "&price=" + price + "&payType=" + payType
                + "&productName=" + str(p, "productName");
        if (payType == 3) {
            // WeChat Pay's client takes the prepay parameters as JSON, signed with the API key.
            Map<String, String> w = new LinkedHashMap<String, String>();
            w.put("appid", "wxstubappid");
            w.put("partnerid", "1900000000");
            w.put("prepayid", "wx" + orderId);
            w.put("package", "Sign=WXPay");
            w.put("noncestr", newToken());
            w.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            w.put("sign", expectedSign(w, "&key=stub-weixin-api-key").toUpperCase());
            orderInfo = new JSONObject(w).toString();
        }
        JSONObject r = ok().put("orderId", orderId).put("orderInfo", orderInfo);
        if (payType == 4) {
            a.coins -= needCoins;
            o.put("status", "3");
            r.put("coinNum", a.coins);
        }
        if (payType == 6 || payType == 7) {
            r.put("redirectUrl", base + "/h5pay?orderId=" + orderId);
        }
        return r;
    }

    private static String page(String path, Map<String, String> p) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>");
        Account a = accounts.get(str(p, "uid"));
        if (a != null && !a.token.equals(p.get("token"))) {
            a = null;
        }
        if (path.equals("/m_usercenter.html")) {
            b.append("用户中心</title></head><body><h3>用户中心</h3>");
            b.append("<p>gameId: ").append(esc(str(p, "gameId"))).append("<br>uid: ").append(esc(str(p, "uid")));
            if (a != null) {
                b.append("<br>账号: ").append(esc(a.name)).append("<br>手机: ").append(esc(a.phone))
                        .append("<br>平台币: ").append(a.coins);
            }
            b.append("</p><p><button onclick=\"platform.payForCoin('0,coin_6,6.0,6')\">充值6个平台币(6元)</button></p>")
                    .append("<p><input id=\"ph\" placeholder=\"手机号\"> <button onclick=\"platform.sendSMS(")
                    .append("document.getElementById('ph').value)\">发送验证码</button></p>")
                    .append("<p><button onclick=\"platform.copyToClipboard('").append(esc(str(p, "uid")))
                    .append("')\">复制UID</button> <button onclick=\"platform.logout()\">退出登录</button></p>")
                    .append("<script>function reqUserData(gameId, uid, token){}</script>");
        } else if (path.equals("/m_gift.html")) {
            b.append("礼包中心</title></head><body><h3>礼包中心</h3>");
            b.append("<p>gameId: ").append(esc(str(p, "gameId"))).append("<br>uid: ").append(esc(str(p, "uid"))).append("</p>");
            if (a != null) {
                if (a.giftCode == null) {
                    a.giftCode = newToken().substring(0, 10).toUpperCase();
                }
                b.append("<p>新手礼包: ").append(a.giftCode).append(" <button onclick=\"platform.copyToClipboard('")
                        .append(a.giftCode).append("')\">复制</button></p>");
            } else {
                b.append("<p>请先登录</p>");
            }
        } else if (path.equals("/h5pay")) {
            Map<String, String> o = orders.get(str(p, "orderId"));
            b.append("H5支付</title></head><body><h3>H5支付</h3>");
            if (o == null) {
                b.append("<p>订单不存在</p>");
            } else {
                b.append("<p>订单号: ").append(esc(o.get("orderId"))).append("<br>商品: ").append(esc(str(o, "productName")))
                        .append("<br>金额: ").append(Integer.parseInt(o.get("price")) / 100.0).append(" 元<br>状态: ")
                        .append("3".equals(o.get("status")) ? "已支付" : "未支付").append("</p>");
            }
        } else {
            b.append("SDK server stand-in</title></head><body><p>SDK server stand-in on this machine.</p>");
        }
        return b.append("</body></html>").toString();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The sign rule of GUtils.md5Sign: md5 of the UTF-8 bytes of "k1=v1&k2=v2&..." over every
     * parameter except sign, sorted by key (String order), with appKey appended directly (no
     * separator). The heartbeat's md5SignForJing is the same digest in upper case, so signs are
     * compared ignoring case.
     */
    static String expectedSign(Map<String, String> p, String appKey) throws Exception {
        List<String> keys = new ArrayList<String>(p.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(k).append('=').append(p.get(k));
        }
        sb.append(appKey);
        return md5(sb.toString());
    }

    static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte x : d) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static JSONObject loginAnswer(Account a) throws Exception {
        return ok().put("id", a.id).put("name", a.name).put("accessToken", a.token)
                .put("userType", a.userType).put("hid", a.hid).put("coinNum", a.coins);
    }

    private static Account newAccount(String name, String password, String phone) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.password = password;
        a.phone = phone;
        a.token = newToken();
        accounts.put(a.id, a);
        return a;
    }

    /** The account a user name or a phone names (login accepts both). */
    private static Account byName(String name) {
        for (Account a : accounts.values()) {
            if (name.length() > 0 && (a.name.equals(name) || a.phone.equals(name))) {
                return a;
            }
        }
        return null;
    }

    private static Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.length() > 0 && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** The account named by uid when accessToken is its token, else null. */
    private static Account authed(Map<String, String> p) {
        Account a = accounts.get(str(p, "uid"));
        return a != null && a.token.equals(p.get("accessToken")) ? a : null;
    }

    /** True and the code is used up when it is the one last sent to the phone for this type. */
    private static boolean useSmsCode(String phone, String smsType, String code) {
        String key = phone + "|" + smsType;
        if (code.length() > 0 && code.equals(smsCodes.get(key))) {
            smsCodes.remove(key);
            return true;
        }
        return false;
    }

    /** Age in whole years from an 18-char ID number (birth date yyyyMMdd at chars 7-14), or -1. */
    private static int age(String id) {
        if (id.length() != 18 || !id.substring(0, 17).matches("\\d{17}")) {
            return -1;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setLenient(false);
        Date birth;
        try {
            birth = f.parse(id.substring(6, 14));
        } catch (Exception e) {
            return -1;
        }
        Calendar b = Calendar.getInstance();
        b.setTime(birth);
        Calendar now = Calendar.getInstance();
        if (b.after(now)) {
            return -1;
        }
        int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < b.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    private static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 0);
    }

    private static JSONObject fail(int code, String reason) {
        try {
            return new JSONObject().put("code", code).put("reason", reason).put("msg", reason);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.length() == 0) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    /** A w x h PNG of one RGB colour, written by hand (signature, IHDR, IDAT, IEND). */
    static byte[] png(int w, int h, int r, int g, int bl) throws IOException {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            int o = y * (1 + w * 3);
            raw[o] = 0;
            for (int x = 0; x < w; x++) {
                raw[o + 1 + x * 3] = (byte) r;
                raw[o + 2 + x * 3] = (byte) g;
                raw[o + 3 + x * 3] = (byte) bl;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
