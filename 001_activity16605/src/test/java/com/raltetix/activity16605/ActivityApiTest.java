/*
 * Drives the player endpoints under /activity over real HTTP as user o1, checking response codes
 * and the rows and Redis keys they leave. Each test starts from the tables and keys emptied by the
 * inherited clean step. Requests send encrypted phone numbers and openIds, and the activity window
 * is placed around the current time. Several tests walk one endpoint through a sequence of states,
 * so later assertions depend on rows that earlier requests or inserts created.
 */
package com.raltetix.activity16605;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The player endpoints under /activity, called over HTTP.
 */
class ActivityApiTest extends ActivityTestSupport {

    private static final String PHONE = "13300000001";

    @Test
    void interceptorRefusesWithoutOpenIdAndKeepsItInTheSession() {
        JSONObject refused = JSONObject.parseObject(http.getForObject("/activity/head-img", String.class));
        assertEquals(1000, refused.getIntValue("code"));
        assertEquals("非法访问", refused.getString("message"));
        // an openId in plain text is not taken: anyone could send another user's
        assertEquals("非法访问", JSONObject.parseObject(http.getForObject("/activity/head-img?openId=o1", String.class)).getString("message"));

        // The first request with an encrypted openId is accepted. Its session cookie is then
        // replayed on a request that carries no openId at all, and that request still gets code 0,
        // so the openId stored in the session is what admits it.
        ResponseEntity<String> first = http.getForEntity("/activity/head-img?openId=" + encrypted("o1"), String.class);
        HttpHeaders headers = new HttpHeaders();
        // Only the name=value part before the first semicolon is sent back; attributes such as
        // Path belong to Set-Cookie, not to a Cookie header.
        headers.set(HttpHeaders.COOKIE, first.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0]);
        String again = http.exchange("/activity/head-img", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        assertEquals(0, JSONObject.parseObject(again).getIntValue("code"));
    }

    @Test
    void headImgIsTheUsersOrTheFallback() {
        // With no wx_user row for o1, the endpoint returns a default image ending in that file
        // name; once o1 is inserted with a headimgurl, that URL comes back unchanged.
        assertTrue(get("head-img").getString("data").endsWith("16085409332026028.jpg"));
        subscribedBeijingUser(PHONE, "2099-01-01 00:00:00");
        assertEquals("http://img/o1.jpg", get("head-img").getString("data"));
    }

    @Test
    void frontCheckLogsTheJoinThenRunsItsChecksInOrder() {
        // With no phoneNum the code is -1, and a value that is not valid encrypted hex yields the
        // phone-lookup failure message. After that, each insert clears one check so that the next
        // check answers: 1660507 with no wx_user row, 1660508 once subscribed, 1660502 when bound
        // to another number, 1660505 when bound to this one, and 1660510 once a bind log exists.
        assertEquals(-1, post("front-check").getIntValue("code"));
        assertEquals("获取手机号码失败...", post("front-check", "phoneNum", "0123abcd").getString("message"));

        assertEquals(1660507, post("front-check", "phoneNum", encrypted(PHONE)).getIntValue("code"));
        // The join-log row exists although the request ended with 1660507, so the join is logged
        // before any check runs.
        assertEquals(PHONE, activity.queryForObject("select phone_num from activity16605_join_log where open_id = 'o1' limit 1", String.class));

        main.update("insert into wx_user (u_openid, u_subscribe) values ('o1', 1)");
        assertEquals(1660508, post("front-check", "phoneNum", encrypted(PHONE)).getIntValue("code"));

        main.update("insert into wx_user_bind_info (ubi_openid, ubi_bind_identity, ubi_area) values ('o1', '13300000009', '010')");
        assertEquals(1660502, post("front-check", "phoneNum", encrypted(PHONE)).getIntValue("code"));

        // The earlier row binding another number stays, yet adding a row with this number moves
        // the answer on to 1660505.
        main.update("insert into wx_user_bind_info (ubi_openid, ubi_bind_identity, ubi_area) values ('o1', ?, '010')", PHONE);
        assertEquals(1660505, post("front-check", "phoneNum", encrypted(PHONE)).getIntValue("code"));

        main.update("insert into wx_user_bind_log (ubl_bind_identity, ubl_bind_type, ubl_action, ubl_createtime) values (?, 1, 1, now())", PHONE);
        assertEquals(1660510, post("front-check", "phoneNum", encrypted(PHONE)).getIntValue("code"));
    }

    @Test
    void addStepKeepsOneRowAndGetStepReadsTheBoardPosition() {
        // A stepNum of 23 is refused with -1, while 5 and 7 succeed. The second call overwrites
        // rather than adds, leaving one row with step_num 7.
        assertEquals(-1, post("add-step", "phoneNum", encrypted(PHONE), "stepNum", "23").getIntValue("code"));
        assertEquals(0, post("add-step", "phoneNum", encrypted(PHONE), "stepNum", "5").getIntValue("code"));
        assertEquals(0, post("add-step", "phoneNum", encrypted(PHONE), "stepNum", "7").getIntValue("code"));
        assertEquals(Integer.valueOf(7), activity.queryForObject("select step_num from activity16605_step_log where phone_num = ?", Integer.class, PHONE));

        // get-step answers 0 although step_num is 7, so it does not read that column. After a
        // throw with stepNum 4 it answers 4, the position start-or-get-dice stored.
        assertEquals(0, get("get-step?phoneNum=" + encrypted(PHONE)).getIntValue("data"));
        post("start-or-get-dice", "phoneNum", encrypted(PHONE), "type", "1", "stepNum", "4");
        assertEquals(4, get("get-step?phoneNum=" + encrypted(PHONE)).getIntValue("data"));
    }

    @Test
    void addDiceTimeSetsOneOfFiveChances() {
        // Without num the five chance slots come back unchanged. num counts from 0, so 2 sets the
        // third slot and 1 the second; setting a slot again leaves it at 1. num 5, one past the
        // last index, gives 1660501.
        assertEquals(JSONArray.parseArray("[0,0,0,0,0]"), post("add-dice-time", "phoneNum", encrypted(PHONE)).getJSONArray("data"));
        assertEquals(JSONArray.parseArray("[0,0,1,0,0]"), post("add-dice-time", "phoneNum", encrypted(PHONE), "num", "2").getJSONArray("data"));
        assertEquals(JSONArray.parseArray("[0,1,1,0,0]"), post("add-dice-time", "phoneNum", encrypted(PHONE), "num", "1").getJSONArray("data"));
        assertEquals(JSONArray.parseArray("[0,1,1,0,0]"), post("add-dice-time", "phoneNum", encrypted(PHONE), "num", "1").getJSONArray("data"));
        assertEquals(1660501, post("add-dice-time", "phoneNum", encrypted(PHONE), "num", "5").getIntValue("code"));
    }

    @Test
    void diceThrowsUseTheAllowanceThenAreRefused() {
        JSONObject before = post("start-or-get-dice", "phoneNum", encrypted(PHONE), "type", "0").getJSONObject("data");
        // Type 0 only reads: a new player has dickTime 1, position 0 and dueNum 0.
        assertEquals(JSONObject.parseObject("{\"dickTime\":1,\"stepNum\":0,\"dueNum\":0}"), before);

        JSONObject thrown = post("start-or-get-dice", "phoneNum", encrypted(PHONE), "type", "1", "stepNum", "6").getJSONObject("data");
        // Type 1 throws and stores stepNum as the new position. dickTime drops to 0 and dueTime
        // counts 1 throw, so a further throw is refused with 1660513.
        assertEquals(JSONObject.parseObject("{\"dickTime\":0,\"dueTime\":1,\"stepNum\":6}"), thrown);
        assertEquals(1660513, post("start-or-get-dice", "phoneNum", encrypted(PHONE), "type", "1", "stepNum", "9").getIntValue("code"));

        // Setting chance slot 3 grants one more throw: the read shows dickTime 1 with dueNum 1,
        // and the next throw brings dueTime to 2 at position 9. Type 2 is neither read nor throw
        // and gets 1660501.
        post("add-dice-time", "phoneNum", encrypted(PHONE), "num", "3");
        JSONObject read = post("start-or-get-dice", "phoneNum", encrypted(PHONE), "type", "0").getJSONObject("data");
        assertEquals(JSONObject.parseObject("{\"dickTime\":1,\"stepNum\":6,\"dueNum\":1}"), read);
        JSONObject second = post("start-or-get-dice", "phoneNum", encrypted(PHONE), "type", "1", "stepNum", "9").getJSONObject("data");
        assertEquals(JSONObject.parseObject("{\"dickTime\":0,\"dueTime\":2,\"stepNum\":9}"), second);
        assertEquals(1660501, post("start-or-get-dice", "phoneNum", encrypted(PHONE), "type", "2").getIntValue("code"));
    }

    @Test
    void joinPrizeAnswersNoStockInsideTheActivity() {
        // With no phoneNum the code is -1; with one, and an empty prize table inside the window,
        // it is 1660510.
        assertEquals(-1, post("join-prize").getIntValue("code"));
        assertEquals(1660510, post("join-prize", "phoneNum", encrypted(PHONE)).getIntValue("code"));
    }

    @Test
    void top20IsMaskedAndCachedForFiveMinutes() {
        // Each row's phone is masked as 3 digits, 4 asterisks and 4 digits. The list key holds a
        // TTL above 290 seconds, and a second call returns the identical list.
        JSONArray first = get("get-prize-top-20").getJSONArray("data");
        assertEquals(20, first.size());
        assertTrue(first.getJSONObject(0).getString("phoneNum").matches("\\d{3}\\*{4}\\d{4}"));
        assertTrue(redis.getExpire("ACTIVITY16605:STATIC:LIST") > 290);
        assertEquals(first, get("get-prize-top-20").getJSONArray("data"));
    }

    @Test
    void myPrizeGivesTheAmountButNotTheThankYou() {
        // An award of prize 10 (stock 0) alone gives 1660506. After a prize-3 award, prizeName
        // carries "5", the prize_amount value rather than prize_name, together with the phone and
        // a timestamp.
        activity.update("insert into activity16605_prize_info (prize_id, prize_name, prize_stock, prize_amount) values (3, '5元话费', 10, '5'), (10, '谢谢参与', 0, '0')");
        activity.update("insert into activity16605_award_info (award_id, open_id, prize_id, phone_num, create_time) values (1, 'o1', 10, ?, now())", PHONE);
        assertEquals(1660506, post("my-prize", "phoneNum", encrypted(PHONE)).getIntValue("code"));

        activity.update("insert into activity16605_award_info (award_id, open_id, prize_id, phone_num, create_time) values (2, 'o1', 3, ?, now())", PHONE);
        JSONObject prize = post("my-prize", "phoneNum", encrypted(PHONE)).getJSONObject("data");
        assertEquals(PHONE, prize.getString("phoneNum"));
        assertEquals("5", prize.getString("prizeName"));
        assertTrue(prize.getString("dateTime") != null);
    }
}
