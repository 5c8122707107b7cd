/*
 * Stand-in for the app's own server, which cannot be had here: the ApiUser endpoints
 * (http://203.0.113.10/index.php/ApiUser/<Name> and http://203.0.113.4/index.php/ApiUser/<Name>),
 * the uploaded avatars and the feedback page https://www.feedback-site.example/suggestion/
 * (served here over plain http).
 *
 * Tests and the start run the app with http.proxyHost=127.0.0.1 and http.proxyPort set to this
 * server's port, so every request for those hosts arrives here; it routes on the path only.
 * It keeps its state (users, SMS codes, logins, addresses, orders, vouchers, suggestions,
 * avatars) in memory, and reads its catalogue (banners, categories, child types, items, open
 * area ids) from stubs/server/catalogue.txt, relative to the project's root.
 * Delivering SMS codes is an SMS gateway's work: here the code is printed to stdout and kept for
 * smsCode(mobile). WeChat's payment notice is markPaid(orderId). The staff side (setAmount,
 * grantVoucher) is reachable only as Java calls.
 */
package pumi.server;

import com.example.ttouch.pumi.simcpux.WxUtil;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PumiServer {

    static final String CATALOGUE = "stubs/server/catalogue.txt";
    static final int PAGE_SIZE = 10;
    static final String AVATAR_HOST = "http://203.0.113.4";
    static final String WX_PARTNER_ID = "YOUR_WX_PARTNER_ID";
    static final String[] COMPLAINTS = {"物品未送达", "物品没洗干净", "物品洗坏了", "其他"};

    private static final String FEEDBACK_PAGE = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>意见反馈</title>
            </head>
            <body>
            <form id="form" onsubmit="return send();">
            <p><textarea id="content" name="content" rows="6" style="width:100%" placeholder="请输入您的意见或建议"></textarea></p>
            <p><input id="contact" name="contact" type="text" style="width:100%" placeholder="联系方式（手机或邮箱）"></p>
            <p><button id="submit" type="submit">提交</button></p>
            </form>
            <script>
            function send() {
                ttouch.addSuggest(JSON.stringify({
                    content: document.getElementById('content').value,
                    contact: document.getElementById('contact').value
                }));
                return false;
            }
            </script>
            </body>
            </html>
            """;

    private HttpServer http;
    private final SecureRandom random = new SecureRandom();

    // the catalogue, read once
    private final List<Map<String, Object>> banners = new ArrayList<>();
    private final List<Map<String, Object>> types = new ArrayList<>();
    private final Map<String, String> titles = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> items = new HashMap<>();
    private final Set<String> openIds = new HashSet<>();
    private boolean noBanners;                                         // cleared by reset()

    // the state, cleared by reset()
    private final Map<String, User> users = new HashMap<>();           // by mobile
    private final Map<String, User> logins = new HashMap<>();          // by authToken
    private final Map<String, String> codes = new HashMap<>();         // mobile -> SMS code
    private final List<Order> orders = new ArrayList<>();              // oldest first
    private final List<Map<String, Object>> addresses = new ArrayList<>();
    private final Map<String, String> addressOwners = new HashMap<>(); // address_id -> uid
    private final List<Voucher> vouchers = new ArrayList<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>();
    private final Map<String, byte[]> avatars = new HashMap<>();       // path -> bytes
    private int lastUid, lastOrderId, lastAddressId, lastVid, lastAvatar, lastSn;

    static class User {
        String uid, mobile;
    }

    static class Order {
        String uid;
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        List<Map<String, Object>> log = new ArrayList<>();   // newest first
        List<Voucher> chosen = new ArrayList<>();            // the vouchers of the last WxPay
    }

    static class Voucher {
        String vid, uid, type;
        long endTime;
        boolean used;
    }

    // ---------------------------------------------------------------- start, stop, test hooks

    /**
     * Starts the stand-in on 127.0.0.1:port with the catalogue of stubs/server/catalogue.txt;
     * an unreadable catalogue or a busy port is an UncheckedIOException.
     */
    public static PumiServer start(int port) {
        final PumiServer server = new PumiServer();
        try {
            server.loadCatalogue(new File(CATALOGUE));
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets users, codes, logins, addresses, orders, vouchers, suggestions and avatars; brings the banners back. */
    public synchronized void reset() {
        users.clear();
        logins.clear();
        codes.clear();
        orders.clear();
        addresses.clear();
        addressOwners.clear();
        vouchers.clear();
        suggestions.clear();
        avatars.clear();
        lastUid = lastOrderId = lastAddressId = lastVid = lastAvatar = lastSn = 0;
        noBanners = false;
    }

    /** Staff: HomeImages answers an empty list until reset(). */
    public synchronized void removeBanners() {
        noBanners = true;
    }

    /** The SMS code last sent to mobile and not used yet, or null. */
    public synchronized String smsCode(String mobile) {
        return codes.get(mobile);
    }

    /** Staff: sets the order's amount; it becomes status 2 (已确认金额) and unpaid (is_pay "1"). */
    public synchronized void setAmount(String orderId, String price) {
        Order order = findOrder(orderId);
        order.row.put("total_price", String.format(Locale.ROOT, "%.2f", new BigDecimal(price)));
        order.row.put("status", "2");
        order.row.put("is_pay", "1");
        log(order, "已确认金额");
    }

    /** Staff: gives the user of mobile a voucher of type "1" (10 元) or "2" (20 元); answers its vid. */
    public synchronized String grantVoucher(String mobile, String type, long endTimeSeconds) {
        User user = users.get(mobile);
        if (user == null) {
            throw new IllegalArgumentException("no user " + mobile);
        }
        Voucher voucher = new Voucher();
        voucher.vid = String.valueOf(++lastVid);
        voucher.uid = user.uid;
        voucher.type = type;
        voucher.endTime = endTimeSeconds;
        vouchers.add(voucher);
        return voucher.vid;
    }

    /** WeChat's payment notice: the order is paid (is_pay "2"), the vouchers of its WxPay used. */
    public synchronized void markPaid(String orderId) {
        Order order = findOrder(orderId);
        order.row.put("is_pay", "2");
        for (Voucher voucher : order.chosen) {
            voucher.used = true;
        }
        log(order, "订单已支付");
    }

    /** A copy of the order as OrderInfo answers it, or null. */
    public synchronized Map<String, Object> order(String orderId) {
        Order order = lookup(orderId);
        return order == null ? null : copy(order);
    }

    /** Copies of the orders of the user of mobile, newest first. */
    public synchronized List<Map<String, Object>> orders(String mobile) {
        List<Map<String, Object>> list = new ArrayList<>();
        User user = users.get(mobile);
        for (int i = orders.size() - 1; user != null && i >= 0; i--) {
            if (orders.get(i).uid.equals(user.uid)) {
                list.add(copy(orders.get(i)));
            }
        }
        return list;
    }

    /** Copies of the kept suggestions (Suggestion without order_id, UserSuggestion), oldest first. */
    public synchronized List<Map<String, String>> suggestions() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> suggestion : suggestions) {
            list.add(new LinkedHashMap<>(suggestion));
        }
        return list;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path == null) {
                path = "/";
            }
            int api = path.indexOf("/ApiUser/");
            if (api >= 0) {
                String name = path.substring(api + "/ApiUser/".length());
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                readParams(exchange, params, files);
                Map<String, Object> answer = call(name, params, files);
                StringBuilder json = new StringBuilder();
                writeJson(json, answer);
                send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
            } else if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/suggestion/") || path.equals("/suggestion")) {
                send(exchange, 200, "text/html; charset=utf-8", FEEDBACK_PAGE.getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] avatar;
                synchronized (this) {
                    avatar = avatars.get(path);
                }
                if (avatar != null) {
                    send(exchange, 200, "image/jpeg", avatar);
                } else {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void readParams(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, params);
        }
        InputStream in = exchange.getRequestBody();
        byte[] body = in.readAllBytes();
        in.close();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)").matcher(type);
            if (m.find()) {
                String boundary = m.group(2) != null ? m.group(2) : m.group(1);
                parseMultipart(body, boundary, params, files);
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return;
        }
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2; // after the CRLF that ends the delimiter line
            int end = indexOf(body, next, start);
            if (end < 0) {
                return;
            }
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd >= 0 && headersEnd < end) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + blank.length, end);
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                if (name != null && filename != null) {
                    files.put(name, content);
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = end + next.length;
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(headers);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- the ApiUser endpoints

    private synchronized Map<String, Object> call(String name, Map<String, String> p, Map<String, byte[]> files) {
        if (!md5(p(p, "time") + HttpUtil.KEY).equals(p(p, "token"))) {
            return fail("token错误");
        }
        switch (name) {
            case "SendSms":
                return sendSms(p);
            case "Register":
                return register(p);
            case "Login":
                return login(p);
            case "HomeImages":
                return ok("获取成功", noBanners ? new ArrayList<>() : banners);
            case "ProjectType":
                return ok("获取成功", types);
            case "Project":
                return project(p);
            case "IsOpen":
                return ok("获取成功", openIds.contains(p(p, "id")) ? "1" : "0");
            default:
                break;
        }
        User user = logins.get(p(p, "authToken"));
        if (user == null) {
            return fail("请先登录");
        }
        switch (name) {
            case "GetUserAddressList":
                return addressList(user, p);
            case "AddUserAddress":
                return addAddress(user, p);
            case "EditUserAddress":
                return editAddress(user, p);
            case "DelAddress":
                return delAddress(user, p);
            case "AddOrder":
                return addOrder(user, p);
            case "OrderLists":
                return orderLists(user, p);
            case "OrderInfo":
                return orderInfo(user, p);
            case "PushMessage":
                return pushMessage(user, p);
            case "CancelOrder":
                return cancelOrder(user, p);
            case "Suggestion":
                return suggestion(user, p);
            case "UserSuggestion":
                return userSuggestion(p);
            case "VoucherLists":
                return voucherLists(user, p);
            case "UpdateUserAvatar":
                return updateAvatar(user, files);
            case "WxPay":
                return wxPay(user, p);
            default:
                return fail("接口不存在");
        }
    }

    private Map<String, Object> sendSms(Map<String, String> p) {
        String mobile = p(p, "mobile");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return ok("验证码已发送", "");
    }

    private Map<String, Object> register(Map<String, String> p) {
        String mobile = p(p, "mobile");
        if (users.containsKey(mobile)) {
            return fail("该手机号已注册");
        }
        if (!useCode(mobile, p(p, "code"))) {
            return fail("验证码错误");
        }
        User user = new User();
        user.uid = String.valueOf(++lastUid);
        user.mobile = mobile;
        users.put(mobile, user);
        return ok("注册成功", "");
    }

    private Map<String, Object> login(Map<String, String> p) {
        String mobile = p(p, "mobile");
        User user = users.get(mobile);
        if (user == null) {
            return fail("该手机号未注册");
        }
        if (!useCode(mobile, p(p, "code"))) {
            return fail("验证码错误");
        }
        String authToken = randomHex(16);
        logins.put(authToken, user);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", user.uid);
        data.put("money", "0.00");
        Map<String, Object> answer = ok("登录成功", data);
        answer.put("authToken", authToken);
        return answer;
    }

    private boolean useCode(String mobile, String code) {
        String sent = codes.get(mobile);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    private Map<String, Object> project(Map<String, String> p) {
        List<Map<String, Object>> list = items.get(p(p, "tid"));
        if (list == null || list.isEmpty()) {
            return fail("该分类暂无物品");
        }
        return ok("获取成功", list);
    }

    private Map<String, Object> addressList(User user, Map<String, String> p) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> address : addresses) {
            if (user.uid.equals(addressOwners.get((String) address.get("address_id")))) {
                mine.add(address);
            }
        }
        return ok("获取成功", page(mine, p));
    }

    private Map<String, Object> addAddress(User user, Map<String, String> p) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("address_id", String.valueOf(++lastAddressId));
        fillAddress(address, p);
        addresses.add(address);
        addressOwners.put((String) address.get("address_id"), user.uid);
        return ok("添加成功", "");
    }

    private Map<String, Object> editAddress(User user, Map<String, String> p) {
        Map<String, Object> address = findAddress(user, p(p, "address_id"));
        if (address == null) {
            return fail("地址不存在");
        }
        fillAddress(address, p);
        return ok("修改成功", "");
    }

    private Map<String, Object> delAddress(User user, Map<String, String> p) {
        Map<String, Object> address = findAddress(user, p(p, "address_id"));
        if (address == null) {
            return fail("地址不存在");
        }
        addresses.remove(address);
        addressOwners.remove((String) address.get("address_id"));
        return ok("删除成功", "");
    }

    private static void fillAddress(Map<String, Object> address, Map<String, String> p) {
        for (String key : new String[]{"name", "mobile", "address", "street", "lng", "lat"}) {
            address.put(key, p(p, key));
        }
    }

    private Map<String, Object> findAddress(User user, String addressId) {
        for (Map<String, Object> address : addresses) {
            if (address.get("address_id").equals(addressId)) {
                return user.uid.equals(addressOwners.get(addressId)) ? address : null;
            }
        }
        return null;
    }

    private Map<String, Object> addOrder(User user, Map<String, String> p) {
        String title = titles.get(p(p, "tid"));
        if (title == null) {
            return fail("服务项目不存在");
        }
        Order order = new Order();
        order.uid = user.uid;
        order.row.put("order_id", String.valueOf(++lastOrderId));
        order.row.put("order_sn", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%04d", ++lastSn % 10000));
        order.row.put("tid", p(p, "tid"));
        order.row.put("title", title);
        order.row.put("service_time", p(p, "service_time"));
        order.row.put("status", "0");
        order.row.put("total_price", "0.00");
        order.row.put("is_pay", "0");
        order.row.put("is_complain", "0");
        order.row.put("uname", p(p, "name"));
        order.row.put("mobile", p(p, "mobile"));
        order.row.put("address", p(p, "address") + p(p, "street"));
        order.row.put("remark", p(p, "remark"));
        order.row.put("order_log", order.log);
        log(order, "订单已提交，等待分配专员");
        orders.add(order);
        return ok("预约成功", "");
    }

    private Map<String, Object> orderLists(User user, Map<String, String> p) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (order.uid.equals(user.uid)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String key : new String[]{"order_id", "tid", "title", "order_sn", "service_time", "status",
                        "total_price", "is_complain", "is_pay"}) {
                    row.put(key, order.row.get(key));
                }
                mine.add(row);
            }
        }
        return ok("获取成功", page(mine, p));
    }

    private Map<String, Object> orderInfo(User user, Map<String, String> p) {
        Order order = usersOrder(user, p);
        if (order == null) {
            return fail("订单不存在");
        }
        return ok("获取成功", copy(order));
    }

    private Map<String, Object> pushMessage(User user, Map<String, String> p) {
        Order order = usersOrder(user, p);
        if (order == null) {
            return fail("订单不存在");
        }
        String status = (String) order.row.get("status");
        if (status.equals("0")) {
            return fail("分配专员后方可催单");
        } else if (status.equals("3")) {
            return fail("订单已完成，无需催单");
        } else if (status.equals("5")) {
            return fail("订单已取消，不可催单");
        }
        log(order, "用户催单");
        return ok("催单成功", "");
    }

    private Map<String, Object> cancelOrder(User user, Map<String, String> p) {
        Order order = usersOrder(user, p);
        if (order == null) {
            return fail("订单不存在");
        }
        String status = (String) order.row.get("status");
        if ("2".equals(order.row.get("is_pay"))) {
            return fail("订单已付款，请联系客服取消");
        } else if (status.equals("5")) {
            return fail("不能重复取消订单");
        } else if (status.equals("3")) {
            return fail("订单已经完成，不能再取消订单了哦~");
        }
        order.row.put("status", "5");
        log(order, "订单已取消");
        return ok("订单已取消", "");
    }

    private Map<String, Object> suggestion(User user, Map<String, String> p) {
        if (p(p, "order_id").isEmpty()) {
            Map<String, String> suggestion = new LinkedHashMap<>();
            suggestion.put("type", p(p, "type"));
            suggestion.put("content", p(p, "content"));
            suggestions.add(suggestion);
            return ok("提交成功", "");
        }
        Order order = usersOrder(user, p);
        if (order == null) {
            return fail("订单不存在");
        }
        String status = (String) order.row.get("status");
        if (status.equals("0")) {
            return fail("分配专员后方可投诉");
        } else if (status.equals("5")) {
            return fail("订单已取消，不可投诉");
        }
        int kind;
        try {
            kind = Integer.parseInt(p(p, "kind"));
        } catch (NumberFormatException e) {
            kind = COMPLAINTS.length;
        }
        order.row.put("is_complain", "1");
        log(order, "用户投诉：" + COMPLAINTS[kind >= 1 && kind <= COMPLAINTS.length ? kind - 1 : COMPLAINTS.length - 1]);
        return ok("投诉成功", "");
    }

    private Map<String, Object> userSuggestion(Map<String, String> p) {
        Map<String, String> suggestion = new LinkedHashMap<>(new TreeMap<>(p));
        suggestion.remove("token");
        suggestion.remove("time");
        suggestion.remove("authToken");
        suggestions.add(suggestion);
        return ok("提交成功", "");
    }

    private Map<String, Object> voucherLists(User user, Map<String, String> p) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Voucher voucher : vouchers) {
            if (voucher.uid.equals(user.uid) && !voucher.used) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("vid", voucher.vid);
                row.put("type", voucher.type);
                row.put("end_time", String.valueOf(voucher.endTime));
                mine.add(row);
            }
        }
        return ok("获取成功", page(mine, p));
    }

    private Map<String, Object> updateAvatar(User user, Map<String, byte[]> files) {
        byte[] avatar = files.get("avatar");
        if (avatar == null || avatar.length == 0) {
            return fail("请选择头像");
        }
        String path = "/Uploads/avatar/" + user.uid + "_" + (++lastAvatar) + ".jpg";
        avatars.put(path, avatar);
        return ok("上传成功", AVATAR_HOST + path);
    }

    private Map<String, Object> wxPay(User user, Map<String, String> p) {
        Order order = usersOrder(user, p);
        if (order == null) {
            return fail("订单不存在");
        }
        if ("5".equals(order.row.get("status"))) {
            return fail("订单已取消");
        }
        if (!"1".equals(order.row.get("is_pay"))) {
            return fail("订单不是待支付状态");
        }
        Set<String> vids = new LinkedHashSet<>();
        for (String vid : p(p, "vids").split(",")) {
            if (!vid.trim().isEmpty()) {
                vids.add(vid.trim());
            }
        }
        long now = System.currentTimeMillis() / 1000;
        List<Voucher> chosen = new ArrayList<>();
        BigDecimal worth = BigDecimal.ZERO;
        for (String vid : vids) {
            Voucher voucher = null;
            for (Voucher v : vouchers) {
                if (v.vid.equals(vid) && v.uid.equals(user.uid)) {
                    voucher = v;
                }
            }
            if (voucher == null) {
                return fail("优惠券不存在");
            } else if (voucher.used) {
                return fail("优惠券已使用");
            } else if (voucher.endTime < now) {
                return fail("优惠券已过期");
            }
            chosen.add(voucher);
            worth = worth.add(new BigDecimal(voucher.type.equals("1") ? 10 : 20));
        }
        BigDecimal due = new BigDecimal((String) order.row.get("total_price")).subtract(worth).max(BigDecimal.ZERO);
        order.chosen = chosen;

        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("appid", WxUtil.appId);
        fields.put("partnerid", WX_PARTNER_ID);
        fields.put("noncestr", randomHex(16));
        fields.put("timestamp", String.valueOf(now));
        // The prepay id is built locally from the date and an MD5 of order_sn, the amount due and
        // the nonce, whereas WeChat Pay issues prepay_id through its unified order API, so no
        // WeChat order stands behind this one.
        fields.put("prepayid", "wx" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + md5(order.row.get("order_sn") + "&" + due + "&" + fields.get("noncestr")).substring(0, 18));
        fields.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        signed.append("key=").append(HttpUtil.KEY);
        Map<String, Object> data = new LinkedHashMap<>(fields);
        data.put("sign", md5(signed.toString()).toUpperCase(Locale.ROOT));
        return ok("获取成功", data);
    }

    // ---------------------------------------------------------------- helpers

    private Order usersOrder(User user, Map<String, String> p) {
        Order order = lookup(p(p, "order_id"));
        return order != null && order.uid.equals(user.uid) ? order : null;
    }

    private Order findOrder(String orderId) {
        Order order = lookup(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        return order;
    }

    private Order lookup(String orderId) {
        for (Order order : orders) {
            if (order.row.get("order_id").equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private static void log(Order order, String content) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("content", content);
        line.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
        order.log.add(0, line);
    }

    private static Map<String, Object> copy(Order order) {
        Map<String, Object> row = new LinkedHashMap<>(order.row);
        List<Map<String, Object>> log = new ArrayList<>();
        for (Map<String, Object> line : order.log) {
            log.add(new LinkedHashMap<>(line));
        }
        row.put("order_log", log);
        return row;
    }

    /** {page: {totalPage}, result: [the rows of page p("page"), 10 a page]} */
    private static Map<String, Object> page(List<Map<String, Object>> rows, Map<String, String> p) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(p(p, "page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("totalPage", Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("page", info);
        data.put("result", new ArrayList<>(rows.subList(from, to)));
        return data;
    }

    private static String p(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 0);
        answer.put("msg", msg);
        return answer;
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Writes maps, lists, strings and numbers as JSON. */
    static void writeJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeJson(out, item);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    // ---------------------------------------------------------------- the catalogue

    private void loadCatalogue(File file) throws IOException {
        Map<String, List<Map<String, Object>>> children = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "banner": {
                    Map<String, Object> banner = new LinkedHashMap<>();
                    banner.put("img", f[1]);
                    banners.add(banner);
                    break;
                }
                case "type": {
                    List<Map<String, Object>> child = new ArrayList<>();
                    children.put(f[1], child);
                    Map<String, Object> type = new LinkedHashMap<>();
                    type.put("tid", f[1]);
                    type.put("title", f[2]);
                    type.put("img", f[3]);
                    type.put("child", child);
                    types.add(type);
                    titles.put(f[1], f[2]);
                    break;
                }
                case "child": {
                    Map<String, Object> child = new LinkedHashMap<>();
                    child.put("tid", f[2]);
                    child.put("title", f[3]);
                    children.get(f[1]).add(child);
                    titles.put(f[2], f[3]);
                    break;
                }
                case "item": {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("img", f[2]);
                    item.put("name_cn", f[3]);
                    item.put("name_en", f[4]);
                    item.put("price", f[5]);
                    items.computeIfAbsent(f[1], k -> new ArrayList<>()).add(item);
                    break;
                }
                case "open":
                    for (String id : f[1].split(",")) {
                        openIds.add(id.trim());
                    }
                    break;
                default:
                    throw new IOException(file + ": unknown line " + line);
            }
        }
    }
}
