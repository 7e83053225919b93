// Stand-in, not the real services: plays WeChat's access-token and custom-message APIs, the
// DingTalk robot webhook behind the HTTP proxy, and the task scheduler's callback, on 127.0.0.1,
// so that the scan callback and the daily report of activity16605 run on this machine.
// Start: java stubs/WeChatDingTalkStub.java [port, default 9000] [DingTalk secret, default the one in application.yml]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WeChatDingTalkStub {

    private static final long TOKEN_SECONDS = 7200;

    /** issued token -> expiry in milliseconds */
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();

    private static String secret = "SEClocal-activity16605-secret";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        if (args.length > 1) {
            secret = args[1];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wechat/token", WeChatDingTalkStub::token);
        server.createContext("/wechat/custom/send", WeChatDingTalkStub::customSend);
        server.createContext("/robot/send", WeChatDingTalkStub::robotSend);
        server.createContext("/task/callback", WeChatDingTalkStub::taskCallback);
        server.start();
        System.out.println("stand-in listening on 127.0.0.1:" + port);
    }

    /**
     * Issues a token for any request and ignores app id and secret, unlike WeChat's access-token
     * API, which checks both and refuses unknown ones.
     */
    private static void token(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        System.out.println("[wechat] issued token " + token);
        answer(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":" + TOKEN_SECONDS + "}");
    }

    private static void customSend(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        Long expiry = TOKENS.get(query(exchange).getOrDefault("access_token", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            System.out.println("[wechat] refused a message with an unknown token");
            answer(exchange, "{\"errcode\":40001,\"errmsg\":\"invalid credential, access_token is invalid\"}");
            return;
        }
        System.out.println("[wechat] custom message to " + field(body, "touser") + ": " + field(body, "title"));
        answer(exchange, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    /**
     * Reached through the proxy: the request line holds the webhook's whole address.
     */
    private static void robotSend(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        Map<String, String> query = query(exchange);
        long timestamp;
        try {
            timestamp = Long.parseLong(query.get("timestamp"));
        } catch (NumberFormatException e) {
            answer(exchange, "{\"errcode\":310000,\"errmsg\":\"timestamp missing\"}");
            return;
        }
        String expected = sign(timestamp);
        String sign = query.getOrDefault("sign", "");
        // The sign is URL-encoded by the sender and may be encoded once more on the way.
        boolean signOk = expected.equals(sign) || expected.equals(URLDecoder.decode(sign, "UTF-8"));
        if (!signOk || Math.abs(System.currentTimeMillis() - timestamp) > 3600 * 1000) {
            System.out.println("[dingtalk] refused: sign not match");
            answer(exchange, "{\"errcode\":310000,\"errmsg\":\"sign not match\"}");
            return;
        }
        System.out.println("[dingtalk] via proxy " + exchange.getRequestURI().getHost() + ":\n" + field(body, "content"));
        answer(exchange, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    private static void taskCallback(HttpExchange exchange) throws IOException {
        System.out.println("[task] callback " + body(exchange));
        answer(exchange, "{\"code\":0}");
    }

    private static String sign(long timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] data = mac.doFinal((timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    /**
     * A string field of a JSON body, searched by name at any depth; enough for the bodies sent here.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\n", "\n").replace("\\\"", "\"") : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
