/*
 * Stand-in for the app's server (the SHERP_SQCLOUDWEB web application, which can't be had here):
 * a small working replacement on 127.0.0.1. Its state lives in memory and starts from
 * stubs/server/data.json. The HTTP actions run on the JDK's HTTP server; every reply is a
 * ReturnResult JSON {retcode, retmsg, data}. One front port serves both HTTP and the WebSocket
 * endpoint: each connection goes to the HTTP server or to the WebSocket server by its request head.
 * The SMS gateway's stand-in writes each code to standard output.
 */
package sherp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final long CODE_VALID_MS = 5 * 60 * 1000L;
    static final long TOKEN_VALID_MS = 7 * 24 * 60 * 60 * 1000L;
    private static final Gson GSON = new Gson();

    /** Accounts by phone; the published version record; the areas list. */
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    public final JsonObject version;
    final JsonArray areas;
    final String testPhone;
    final String testCode;
    /** Current SMS codes and live tokens. */
    final Map<String, Code> codes = new ConcurrentHashMap<>();
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** The last code "sent" to each phone (the SMS gateway's stand-in). */
    public final Map<String, String> sms = new ConcurrentHashMap<>();

    /** The data folder of the WebSocket file channel (a new temporary folder for each server). */
    public final File files;
    private final FileChannel channel;
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket front;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    static class Code {
        final String code;
        final long validUntil;

        Code(String code, long validUntil) {
            this.code = code;
            this.validUntil = validUntil;
        }
    }

    static class Token {
        final String phone;
        final long validUntil;

        Token(String phone, long validUntil) {
            this.phone = phone;
            this.validUntil = validUntil;
        }
    }

    public StubServer(int port) throws IOException {
        JsonObject data = JsonParser.parseString(new String(
                Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            accounts.put(account.getAsJsonObject().get("cellphone").getAsString(), account.getAsJsonObject());
        }
        version = data.getAsJsonObject("version");
        areas = data.getAsJsonArray("areas");
        testPhone = data.getAsJsonObject("testAccount").get("cellphone").getAsString();
        testCode = data.getAsJsonObject("testAccount").get("code").getAsString();

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        files = Files.createTempDirectory("sherp-files").toFile();
        try {
            channel = new FileChannel(this);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        front = new ServerSocket(port, 50, loopback);
        pool.execute(this::acceptLoop);
    }

    /** host:port, the value for the app's cpm.server setting. */
    public String getAddress() {
        return "127.0.0.1:" + front.getLocalPort();
    }

    /** The ids of the live-camera requests that reached the WebSocket endpoint. */
    public List<String> cameraRequests() {
        return channel.cameraRequests;
    }

    /** How many recording fragments the WebSocket endpoint was asked for. */
    public int fragmentRequests() {
        return channel.fragmentRequests.get();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        try {
            channel.stop(1000);
        } catch (InterruptedException ignored) {
        }
        pool.shutdownNow();
    }

    // ---- front port: a connection goes to the WebSocket server if it asks to upgrade, else to HTTP

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> route(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            String end = "\r\n\r\n";
            int matched = 0;
            int b;
            while (matched < end.length() && (b = in.read()) != -1) {
                head.write(b);
                matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            if (head.size() == 0) {
                client.close();
                return;
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
            Socket back = new Socket("127.0.0.1", upgrade ? channel.getPort() : http.getAddress().getPort());
            back.getOutputStream().write(head.toByteArray());
            pool.execute(() -> pipe(in, back, client));
            pipe(back.getInputStream(), client, back);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static void pipe(InputStream from, Socket to, Socket other) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = from.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(to);
            closeQuietly(other);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---- HTTP actions

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply;
        try {
            switch (path) {
                case "/SHERP_SQCLOUDWEB/login/LoginAction.action":
                    reply = login(form(body));
                    break;
                case "/SHERP_SQCLOUDWEB/register/RegisterAction.action":
                    reply = register(form(body));
                    break;
                case "/SHERP_SQCLOUDWEB/mainjson/MainJsonAction.action":
                case "/SHERP_SQCLOUDWEB/main/MainAction.action":
                    reply = main(JsonParser.parseString(body).getAsJsonObject());
                    break;
                default:
                    if (path.startsWith("/SHERP_SQCLOUDWEB/") && path.endsWith(".html")) {
                        send(exchange, 200, "text/html", "<!DOCTYPE html><html><body><h1>" + path + "</h1></body></html>");
                    } else {
                        send(exchange, 404, "text/plain", "not found: " + path);
                    }
                    return;
            }
        } catch (RuntimeException e) {
            reply = result(-1, "请求格式错误：" + e.getMessage(), null);
        }
        send(exchange, 200, "application/json", GSON.toJson(reply));
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static JsonObject result(int retcode, String retmsg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("retcode", retcode);
        reply.addProperty("retmsg", retmsg);
        reply.add("data", data);
        return reply;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private JsonObject login(Map<String, String> p) {
        String phone = p.getOrDefault("cellphone", "");
        switch (p.getOrDefault("dealkind", "")) {
            case "getsmscode":
                if (!accounts.containsKey(phone)) {
                    return result(-1, "该手机号未注册！", null);
                }
                return sendCode(phone);
            case "logincodeverify": {
                if (!accounts.containsKey(phone)) {
                    return result(-1, "该手机号未注册！", null);
                }
                String refused = checkCode(phone, p.get("verify_code"));
                return refused != null ? result(-1, refused, null) : result(0, "登录成功", profileWithToken(phone));
            }
            case "logintokenverify": {
                String owner = livePhone(p.get("verify_token"));
                if (owner == null || !owner.equals(phone)) {
                    return result(1, "登录已失效，请重新登录！", null);
                }
                JsonObject profile = accounts.get(owner).deepCopy();
                profile.addProperty("verify_token", p.get("verify_token"));
                profile.addProperty("token_valid_time", time(tokens.get(p.get("verify_token")).validUntil));
                return result(0, "登录成功", profile);
            }
            case "logouttokenverify":
                if (p.get("verify_token") != null) {
                    tokens.remove(p.get("verify_token"));
                }
                return result(0, "已退出登录", null);
            default:
                return result(-1, "未知的操作：" + p.get("dealkind"), null);
        }
    }

    private JsonObject register(Map<String, String> p) {
        String phone = p.getOrDefault("cellphone", "");
        String refused = !phone.matches("1\\d{10}") ? "手机号格式错误！"
                : accounts.containsKey(phone) ? "该手机号已注册！" : null;
        switch (p.getOrDefault("dealkind", "")) {
            case "checkphone":
                return refused != null ? result(-1, refused, null) : result(0, "手机号可以注册", null);
            case "getsmscode":
                return refused != null ? result(-1, refused, null) : sendCode(phone);
            case "register": {
                if (refused == null) {
                    refused = checkCode(phone, p.get("verify_code"));
                }
                if (refused == null && (isEmpty(p.get("username")) || isEmpty(p.get("idcode")))) {
                    refused = "请填写姓名和身份证号码！";
                }
                if (refused != null) {
                    return result(-1, refused, null);
                }
                JsonObject account = new JsonObject();
                int userno = 0;
                for (JsonObject other : accounts.values()) {
                    userno = Math.max(userno, other.get("userno").getAsInt());
                }
                account.addProperty("userno", userno + 1);
                account.addProperty("username", p.get("username"));
                account.addProperty("idcode", p.get("idcode"));
                account.addProperty("sex", "");
                account.addProperty("cellphone", phone);
                account.addProperty("brief", "");
                accounts.put(phone, account);
                return result(0, "注册成功", profileWithToken(phone));
            }
            default:
                return result(-1, "未知的操作：" + p.get("dealkind"), null);
        }
    }

    private JsonObject main(JsonObject request) {
        String dealkind = request.has("dealkind") ? request.get("dealkind").getAsString() : "";
        if ("getversion".equals(dealkind)) {
            return result(0, "成功", version);
        }
        if ("getjmqs".equals(dealkind)) {
            String token = request.has("token") ? request.get("token").getAsString() : null;
            return livePhone(token) == null ? result(-1, "登录已失效，请重新登录！", null) : result(0, "成功", areas);
        }
        return result(-1, "未知的操作：" + dealkind, null);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private JsonObject sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        long now = System.currentTimeMillis();
        codes.put(phone, new Code(code, now + CODE_VALID_MS));
        sms.put(phone, code);
        System.out.println("[SMS] " + phone + " 验证码 " + code);
        JsonObject data = new JsonObject();
        data.addProperty("send_time", time(now));
        data.addProperty("valid_time", time(now + CODE_VALID_MS));
        return result(0, "验证码已发送", data);
    }

    /** Null when the code is the phone's current one (or the test account's); else why not. */
    private String checkCode(String phone, String code) {
        if (testPhone.equals(phone) && testCode.equals(code)) {
            return null;
        }
        Code current = codes.get(phone);
        if (current == null || !current.code.equals(code)) {
            return "验证码错误！";
        }
        if (current.validUntil < System.currentTimeMillis()) {
            return "验证码已过期，请重新获取！";
        }
        codes.remove(phone);
        return null;
    }

    private JsonObject profileWithToken(String phone) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long validUntil = System.currentTimeMillis() + TOKEN_VALID_MS;
        tokens.put(token, new Token(phone, validUntil));
        JsonObject profile = accounts.get(phone).deepCopy();
        profile.addProperty("verify_token", token);
        profile.addProperty("token_valid_time", time(validUntil));
        return profile;
    }

    /** The phone whose live token this is, or null. */
    public String livePhone(String token) {
        Token live = token == null ? null : tokens.get(token);
        return live == null || live.validUntil < System.currentTimeMillis() ? null : live.phone;
    }

    /** A token for the phone, as a login would give it (for a run that starts signed in). */
    public String issueToken(String phone) {
        return profileWithToken(phone).get("verify_token").getAsString();
    }
}
