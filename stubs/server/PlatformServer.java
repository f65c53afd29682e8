/*
 * Stand-in for the platform's server (stubs/): a small HTTP server on 127.0.0.1 that answers the
 * paths the SDK calls (sign-in, guests, tokens, WeChat and QQ sign-in, game servers, charges, the
 * captcha image), keeping apps, accounts, guests and tokens in memory and computing each answer
 * from the request. connect() points the SDK's HTTP client at it as its proxy, so that every
 * request, whatever host it names, reaches it with its full address.
 */
package server;

import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    /** Wrong passwords after which an account's login needs the captcha. */
    public static final int CAPTCHA_AFTER = 3;

    static class User {
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String name = "";
        String site = "";
        String password;
        boolean guest;
        boolean fromGuest;
        User boundTo;
        int failures;
        final List<String> played = new ArrayList<>();
    }

    private final HttpServer http;
    private final Map<String, String[]> apps = new HashMap<>();
    private final Map<String, User> accounts = new HashMap<>();
    private final Map<String, User> guests = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> servers = new LinkedHashMap<>();
    private final Random random = new Random();
    private String captcha = "";

    private static class Reply extends Exception {
        final int status;

        Reply(int status, String error, String message) {
            super("{\"error\":" + JSONObject.quote(error) + ",\"message\":" + JSONObject.quote(message) + "}");
            this.status = status;
        }
    }

    public PlatformServer() throws IOException {
        servers.put("1", "一区 烽火连城");
        servers.put("2", "二区 群雄逐鹿");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Points the SDK's HTTP client at this server. */
    public void connect(AsyncHttpClient client) {
        client.setProxy("127.0.0.1", port());
        client.getHttpClient().getConnectionManager().getSchemeRegistry()
                .register(new Scheme("https", PlainSocketFactory.getSocketFactory(), 443));
    }

    /** An app registered on the platform: its WeChat app id and the package it may run in. */
    public void registerApp(String clientId, String wxAppId, String packageName) {
        apps.put(clientId, new String[] {wxAppId, packageName});
    }

    /** The token a web sign-in (QQ or VeryCD page) ends with, as the page's jsios address. */
    public String webSignIn(String site, String name) {
        return "jsios://login?access_token=" + issueToken(thirdParty(site, name));
    }

    /** The code that the captcha image last shown reads. */
    public String captchaShown() {
        return captcha;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> in = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), in);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int status = 200;
        String answer;
        try {
            if (path.equals("/security/captcha/refresh/")) {
                sendCaptcha(exchange);
                return;
            }
            if (type != null && type.startsWith("application/json")) {
                answer = route(path, in, new JSONObject(new String(body, StandardCharsets.UTF_8)),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            } else {
                parse(new String(body, StandardCharsets.UTF_8), in);
                answer = route(path, in, null, null);
            }
        } catch (JSONException e) {
            Reply r = new Reply(400, "bad_request", e.getMessage());
            status = r.status;
            answer = r.getMessage();
        } catch (Reply r) {
            status = r.status;
            answer = r.getMessage();
        }
        send(exchange, status, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String route(String path, Map<String, String> in, JSONObject json, String authorization)
            throws Reply, JSONException {
        switch (path.replaceFirst("^/v1", "")) {
            case "/user/get_weixin_appid": {
                String[] app = apps.get(in.get("client_id"));
                if (app == null) {
                    throw new Reply(404, "unknown_client", "应用不存在");
                }
                return new JSONObject().put("wx_appid", app[0]).put("appstore_bid", app[1]).toString();
            }
            case "/users": {
                String name = need(in, "username");
                if (accounts.containsKey(name)) {
                    throw new Reply(409, "username_taken", "账号已存在");
                }
                User user = new User();
                user.name = name;
                user.site = "1";
                user.password = need(in, "password");
                accounts.put(name, user);
                return new JSONObject().put("user_id", user.id).toString();
            }
            case "/authorizations":
                return login(account(in, false)).toString();
            case "/guests/bind": {
                User guest = guests.get(need(in, "uuid"));
                if (guest == null || guest.boundTo != null) {
                    throw new Reply(404, "guest_not_found", "游客账号不存在");
                }
                User user = account(in, true);
                guest.boundTo = user;
                user.fromGuest = true;
                user.played.addAll(guest.played);
                return login(user).toString();
            }
            case "/guests": {
                String uuid = in.getOrDefault("uuid", "");
                User guest = guests.get(uuid);
                if (uuid.isEmpty()) {
                    guest = new User();
                    guest.guest = true;
                    guests.put(guest.id, guest);
                } else if (guest == null) {
                    throw new Reply(404, "guest_not_found", "游客账号不存在");
                }
                return login(guest.boundTo != null ? guest.boundTo : guest).toString();
            }
            case "/weixin/login":
                return login(thirdParty("weixin", "微信用户" + need(in, "code"))).toString();
            case "/qq/login":
                need(in, "access_token");
                return login(thirdParty("qq", "QQ用户" + need(in, "openid"))).toString();
            case "/user": {
                User user = user(in.get("access_token"));
                return new JSONObject().put("id", user.id).put("name", user.name).put("site", user.site)
                        .put("tmp_to_xd", user.fromGuest).toString();
            }
            case "/user/auto_login_url":
                user(in.get("access_token"));
                return new JSONObject().put("url", "http://www.platform.example/auto_login?token="
                        + in.get("access_token")).toString();
            case "/servers/history": {
                JSONArray played = new JSONArray();
                for (String sid : user(in.get("access_token")).played) {
                    played.put(new JSONObject().put("sid", sid).put("name", servers.get(sid)));
                }
                return played.toString();
            }
            case "/servers":
                return new JSONObject(servers).toString();
            case "/sdk/pingpp_charge": {
                String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
                user(token);
                if (json == null || json.optInt("amount") <= 0) {
                    throw new Reply(400, "bad_amount", "金额错误");
                }
                String channel = json.optString("subPayment", json.optString("paymentType"));
                return new JSONObject().put("id", "ch_" + UUID.randomUUID().toString().replace("-", ""))
                        .put("object", "charge").put("channel", channel).put("amount", json.getInt("amount"))
                        .put("order_no", json.optString("orderid")).put("subject", json.optString("product_name"))
                        .put("app", json.optString("appid")).toString();
            }
            default:
                throw new Reply(404, "not_found", path);
        }
    }

    /** An account by name and password; after CAPTCHA_AFTER wrong passwords, with the captcha. */
    private User account(Map<String, String> in, boolean forBinding) throws Reply {
        User user = accounts.get(need(in, "username"));
        if (!forBinding && user != null && user.failures >= CAPTCHA_AFTER
                && (captcha.isEmpty() || !captcha.equalsIgnoreCase(in.getOrDefault("captcha", "")))) {
            throw new Reply(403, "captcha", "请输入验证码");
        }
        if (user == null || !user.password.equals(in.get("password"))) {
            if (user != null) {
                user.failures++;
            }
            throw new Reply(401, "invalid_password", "账号或密码错误");
        }
        user.failures = 0;
        captcha = "";
        return user;
    }

    private User thirdParty(String site, String name) {
        User user = accounts.get(site + ":" + name);
        if (user == null) {
            user = new User();
            user.name = name;
            user.site = site;
            accounts.put(site + ":" + name, user);
        }
        return user;
    }

    private User user(String token) throws Reply {
        User user = token == null ? null : tokens.get(token);
        if (user == null) {
            throw new Reply(401, "invalid_token", "登录已失效");
        }
        return user;
    }

    private String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    /**
     * A login answer: guests by their uuid alone, accounts by token and id; with the server the
     * user last played, or the newest server for a new player, who enters it.
     */
    private JSONObject login(User user) throws JSONException {
        JSONObject answer = new JSONObject();
        if (user.guest) {
            tokens.put(user.id, user);
            answer.put("uuid", user.id);
        } else {
            answer.put("access_token", issueToken(user)).put("user_id", user.id)
                    .put("name", user.name).put("site", user.site);
        }
        if (user.played.isEmpty()) {
            String newest = new ArrayList<>(servers.keySet()).get(servers.size() - 1);
            answer.put("newsid", newest).put("newserver", servers.get(newest));
            user.played.add(newest);
        } else {
            String last = user.played.get(user.played.size() - 1);
            answer.put("lastsid", last).put("lastserver", servers.get(last));
        }
        return answer;
    }

    private static String need(Map<String, String> in, String key) throws Reply {
        String value = in.get(key);
        if (value == null || value.isEmpty()) {
            throw new Reply(400, "missing_" + key, "缺少参数 " + key);
        }
        return value;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** A new captcha code, shown as an image of its four digits, dark on a light ground. */
    private void sendCaptcha(HttpExchange exchange) throws IOException {
        captcha = String.format("%04d", random.nextInt(10000));
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2E6));
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x1A237E));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.drawString(captcha, 20, 31);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
