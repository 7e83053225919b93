/*
 * Boots the whole application on a random port against a local MariaDB and Redis, after loading
 * schema.sql into the server. It also starts an in-process HTTP peer for WeChat, the proxy and the
 * task callback. The peer records every request in CALLS and answers from ANSWERS by path, so
 * tests script replies and inspect what the service sent. Property overrides point outbound URLs
 * and the proxy port at the peer and set the activity window around now, and clean resets tables,
 * keys and the peer before each test.
 */
package com.raltetix.activity16605;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import cn.hutool.core.util.HexUtil;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

/**
 * The running service against MariaDB and Redis on this machine, with the shipped schema loaded
 * and a small HTTP server of the test's own playing WeChat, the proxy with the DingTalk webhook
 * behind it, and the task callback.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ActivityTestSupport {

    /** Requests the peer got: {request URI as sent, body}. */
    protected static final List<String[]> CALLS = new CopyOnWriteArrayList<>();
    /** Peer answers by path; the default is errcode 0. */
    protected static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    /**
     * Static so it starts once per JVM, before the Spring context, whose property overrides need
     * its port.
     */
    protected static final HttpServer PEER;

    static {
        // Runs in the static initializer, so the schema exists before any context connects. The
        // URL names no database, so schema.sql runs against the server as a whole.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("schema.sql"));
            // Port 0 lets the OS choose a free port; the actual port is read later through
            // getAddress.
            PEER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) {
            // A failure here aborts class initialization, so every subclass fails at once instead
            // of running without a schema or peer.
            throw new IllegalStateException(e);
        }
        PEER.createContext("/", exchange -> {
            CALLS.add(new String[]{exchange.getRequestURI().toString(),
                    StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8)});
            // The answer is chosen by path only, so a query string such as access_token does not
            // change the reply, though CALLS keeps the full URI.
            byte[] answer = ANSWERS.getOrDefault(exchange.getRequestURI().getPath(), "{\"errcode\":0,\"errmsg\":\"ok\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length passed is the UTF-8 byte count, which differs from the character count
            // for the Chinese texts tests may script.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        PEER.start();
    }

    @DynamicPropertySource
    static void peer(DynamicPropertyRegistry registry) {
        String peer = "http://127.0.0.1:" + PEER.getAddress().getPort();
        registry.add("wa.access-token-url", () -> peer + "/wechat/token");
        registry.add("custom.send", () -> peer + "/wechat/custom/send?access_token=%s");
        // This host is not the peer. With proxy.port set to the peer's port, requests the service
        // sends through its proxy arrive at the peer with their absolute URI.
        registry.add("dingTalk-webhook-url", () -> "http://dingtalk.test/robot/send?access_token=t");
        registry.add("proxy.port", () -> PEER.getAddress().getPort());
        // the activity runs from a month ago to a month ahead, whenever the tests run
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Thirty days either side of the context's start keeps every endpoint inside the window,
        // however long the run lasts.
        registry.add("activity.start-time", () -> LocalDateTime.now().minusDays(30).format(format));
        registry.add("activity.end-time", () -> LocalDateTime.now().plusDays(30).format(format));
    }

    @Autowired
    protected TestRestTemplate http;
    @Autowired
    protected StringRedisTemplate redis;
    @Autowired
    @Qualifier("mainJdbcTemplate")
    protected JdbcTemplate main;
    @Autowired
    @Qualifier("activityJdbcTemplate")
    protected JdbcTemplate activity;

    @BeforeEach
    void clean() {
        // Both databases and Redis are shared by all test classes, so each test starts empty; only
        // Redis keys under ACTIVITY16605: are removed.
        main.update("delete from wx_user");
        main.update("delete from wx_user_bind_info");
        main.update("delete from wx_user_bind_log");
        activity.update("delete from activity16605_join_log");
        activity.update("delete from activity16605_award_info");
        activity.update("delete from activity16605_prize_info");
        activity.update("delete from activity16605_step_log");
        activity.update("delete from activity16605_dick_log");
        redis.delete(redis.keys("ACTIVITY16605:*"));
        CALLS.clear();
        ANSWERS.clear();
        // Registered again after the clear because the default reply carries no access_token.
        ANSWERS.put("/wechat/token", "{\"access_token\":\"token-1\",\"expires_in\":7200}");
    }

    /** POSTs a form as user o1 (the interceptor takes the encrypted openId from the request). */
    protected JSONObject post(String path, String... keyValues) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // openId always goes first and always belongs to o1. keyValues are read in pairs, so an
        // odd count throws ArrayIndexOutOfBoundsException on the last key. For example,
        // ("add-step", "phoneNum", x, "stepNum", "5") posts openId, phoneNum and stepNum.
        form.add("openId", encrypted("o1"));
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        return JSONObject.parseObject(http.postForObject("/activity/" + path, new HttpEntity<>(form, new HttpHeaders()), String.class));
    }

    protected JSONObject get(String pathAndQuery) {
        // For example, "get-step?phoneNum=ab" becomes "get-step?phoneNum=ab&openId=…", while a
        // bare path gets "?openId=…".
        String separator = pathAndQuery.contains("?") ? "&" : "?";
        return JSONObject.parseObject(http.getForObject("/activity/" + pathAndQuery + separator + "openId=" + encrypted("o1"), String.class));
    }

    /** A phone number or openId as the front end sends it: AES, then hex. */
    protected static String encrypted(String plain) {
        try {
            // ECB with PKCS5 padding encrypts each 16-byte block alone, so the same input always
            // yields the same hex. An 11-digit phone fills one block, giving 32 hex characters.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("ctbj-common-aes1".getBytes(StandardCharsets.UTF_8), "AES"));
            return HexUtil.encodeHexStr(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A subscribed user o1, bound to a Beijing number, with one bind record at bindTime. */
    protected void subscribedBeijingUser(String phoneNum, String bindTime) {
        // Sets subscribe 1, area '010', and the activity's scene and channel, plus one bind log of
        // type 1 and action 1. The headimgurl is what head-img returns for o1.
        main.update("insert into wx_user (u_openid, u_headimgurl, u_subscribe, u_qr_scene_str, u_createtime) values ('o1', 'http://img/o1.jpg', 1, 'activity16605', now())");
        main.update("insert into wx_user_bind_info (ubi_openid, ubi_bind_identity, ubi_area, ubi_channel, ubi_createtime) values ('o1', ?, '010', 'activity16605', now())", phoneNum);
        main.update("insert into wx_user_bind_log (ubl_bind_identity, ubl_bind_type, ubl_action, ubl_createtime) values (?, 1, 1, ?)", phoneNum, bindTime);
    }
}
