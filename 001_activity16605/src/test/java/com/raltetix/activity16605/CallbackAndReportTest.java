/*
 * Exercises the WeChat scan callback, access-token caching and the daily report, with the
 * inherited peer answering for WeChat, the proxy and the task scheduler. The callback test posts
 * event XML and counts the peer's recorded calls, and the token test seeds the Redis token key
 * with chosen TTLs. The report test seeds yesterday's users, binds and awards, calls daily-info,
 * and then checks the signed webhook message and the task callback in that order.
 */
package com.raltetix.activity16605;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.activity16605.common.util.ProxyRestTemplate;
import com.raltetix.activity16605.domain.wechat.TokenService;
import com.raltetix.ctbj.common.exception.WrappedException;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The scan callback and the daily report, with the test's own server as WeChat, the proxy and the
 * task scheduler.
 */
class CallbackAndReportTest extends ActivityTestSupport {

    private static final String KEY = "ACTIVITY16605:WECHAT_TOKEN";

    @Autowired
    TokenService tokenService;

    private void scan(String fromUser, String event, String eventKey) {
        HttpHeaders headers = new HttpHeaders();
        // text/xml makes the endpoint read the body as XML; only the sender, event and key vary
        // between calls.
        headers.setContentType(MediaType.TEXT_XML);
        String xml = "<xml><ToUserName>gh_1</ToUserName><FromUserName>" + fromUser + "</FromUserName><MsgType>event</MsgType>"
                + "<Event>" + event + "</Event><EventKey>" + eventKey + "</EventKey></xml>";
        http.postForObject("/activity/callback/scan", new HttpEntity<>(xml, headers), String.class);
    }

    @Test
    void scanOfTheActivityCodeSendsTheNewsWithACachedToken() {
        // Both the subscribe key with its qrscene_ prefix and the upper-case SCAN key match the
        // activity code. That makes three calls: one token fetch, then one send per user, with the
        // second send reusing the token cached in Redis.
        scan("o1", "subscribe", "qrscene_activity16605");
        scan("o2", "SCAN", "ACTIVITY16605");
        assertEquals(3, CALLS.size());
        assertTrue(CALLS.get(0)[0].startsWith("/wechat/token"));
        assertEquals("/wechat/custom/send?access_token=token-1", CALLS.get(1)[0]);
        JSONObject message = JSONObject.parseObject(CALLS.get(1)[1]);
        assertEquals("o1", message.getString("touser"));
        assertEquals("【话费红包】您有一份好运待领取，点我试试手气吧～", message.getJSONObject("news").getJSONArray("articles").getJSONObject(0).getString("title"));
        assertEquals("o2", JSONObject.parseObject(CALLS.get(2)[1]).getString("touser"));
        assertEquals("token-1", redis.opsForValue().get(KEY));

        CALLS.clear();
        // None of these sends a message: an unsubscribe, another scene, an empty sender, and a
        // body whose sender comes from a DOCTYPE entity.
        scan("o1", "unsubscribe", "activity16605");
        scan("o1", "subscribe", "qrscene_other");
        scan("", "subscribe", "activity16605");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        http.postForObject("/activity/callback/scan", new HttpEntity<>("<!DOCTYPE xml [<!ENTITY u \"o1\">]><xml><FromUserName>&u;</FromUserName>"
                + "<Event>subscribe</Event><EventKey>activity16605</EventKey></xml>", headers), String.class);
        assertEquals(0, CALLS.size());
    }

    @Test
    void tokenIsCachedAndRefreshedEarly() throws Exception {
        // With 1000 seconds left, the cached value is returned and WeChat is not called.
        redis.opsForValue().set(KEY, "cached", 1000, TimeUnit.SECONDS);
        assertEquals("cached", tokenService.getAccessToken());
        assertEquals(0, CALLS.size());

        // With 149 seconds left, this call still returns the old value, but a new token is fetched
        // and stored with its 7200-second lifetime. Early refresh therefore starts at a remaining
        // TTL between 149 and 1000 seconds.
        redis.opsForValue().set(KEY, "old", 149, TimeUnit.SECONDS);
        assertEquals("old", tokenService.getAccessToken());
        assertEquals("token-1", redis.opsForValue().get(KEY));
        assertTrue(redis.getExpire(KEY) > 7000);

        redis.delete(KEY);
        // With no cached key, an error reply without access_token makes getAccessToken throw
        // WrappedException.
        ANSWERS.put("/wechat/token", "{\"errcode\":40013,\"errmsg\":\"invalid appid\"}");
        assertThrows(WrappedException.class, tokenService::getAccessToken);
    }

    @Test
    void dailyInfoSendsYesterdaysReportThroughTheProxyThenCallsBack() throws Exception {
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Seeds one subscription and one binding yesterday, plus two awards yesterday: prize 3,
        // which has a prize_info row, and prize 10, which has none. The report below counts one
        // winner, so the prize-10 award is not counted.
        main.update("insert into wx_user (u_openid, u_subscribe, u_qr_scene_str, u_createtime) values ('o1', 1, 'qrscene_activity16605', ?)", yesterday + " 10:00:00");
        main.update("insert into wx_user_bind_info (ubi_openid, ubi_bind_identity, ubi_area, ubi_channel, ubi_createtime) values ('o1', '13300000001', '010', 'activity16605', ?)", yesterday + " 10:05:00");
        activity.update("insert into activity16605_prize_info (prize_id, prize_name, prize_stock, prize_amount) values (3, '5元话费', 10, '5')");
        activity.update("insert into activity16605_award_info (award_id, open_id, prize_id, phone_num, create_time) values (1, 'o1', 3, '13300000001', ?), (2, 'o2', 10, '13300000002', ?)", yesterday + " 11:00:00", yesterday + " 11:00:00");

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("runtimeTaskId", "42");
        form.add("callBackUrl", "http://127.0.0.1:" + PEER.getAddress().getPort() + "/task/callback");
        // an upload before leaves the proxied calls going through the proxy
        ProxyRestTemplate.postUploadData("http://127.0.0.1:" + PEER.getAddress().getPort() + "/upload", new HttpEntity<>("file"), String.class);
        // The upload's own request is dropped from CALLS so that only the report's calls are
        // counted.
        CALLS.clear();
        assertEquals("ok", http.postForObject("/activity/daily-info", form, String.class));

        assertEquals(2, CALLS.size());
        // The webhook is the first call and arrives with an absolute URI, having come through the
        // proxy; its timestamp and sign travel as query parameters.
        URI webhook = URI.create(CALLS.get(0)[0]);
        assertEquals("dingtalk.test", webhook.getHost());
        assertEquals("/robot/send", webhook.getPath());
        MultiValueMap<String, String> query = UriComponentsBuilder.fromUri(webhook).build().getQueryParams();
        String timestamp = query.getFirst("timestamp");
        // Recomputes the signature: HmacSHA256 keyed by the configured secret over the timestamp,
        // a newline and the secret, then Base64.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("SEClocal-activity16605-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal((timestamp + "\n" + "SEClocal-activity16605-secret").getBytes(StandardCharsets.UTF_8)));
        // getSign URL-encodes the Base64 sign, and the RestTemplate encodes the address once more
        assertEquals(URLEncoder.encode(expected, "UTF-8"), URLDecoder.decode(query.getFirst("sign"), "UTF-8"));

        String content = JSONObject.parseObject(CALLS.get(0)[1]).getJSONObject("text").getString("content");
        // Passing content as the message prints the whole report when the assertion fails.
        assertTrue(content.contains(yesterday + " 新增关注 : 1\n" + yesterday + " 新增绑定 : 1\n" + yesterday + " 中奖人数 : 1\n累积中奖人数 : 1\n当前剩余库存 : 17259"), content);
        assertTrue(content.contains("中奖明细:\n5元话费 : 1人"), content);

        // The task callback comes second, after the webhook, with isSuccess true and the task id
        // echoed as a string.
        assertEquals("/task/callback", CALLS.get(1)[0]);
        assertEquals(JSONObject.parseObject("{\"isSuccess\":true,\"runtimeTaskId\":\"42\"}"), JSONObject.parseObject(CALLS.get(1)[1]));

        CALLS.clear();
        // Without runtimeTaskId the report is still sent and the endpoint still answers ok, but no
        // task callback follows.
        form.remove("runtimeTaskId");
        assertEquals("ok", http.postForObject("/activity/daily-info", form, String.class));
        assertEquals(1, CALLS.size());
    }
}
