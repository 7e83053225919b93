/*
 * Checks repository and service rules directly rather than over HTTP: what counts as a first bind
 * after the activity start, when a user counts as having won, and how the activity window is
 * enforced. The repository tests write rows into both databases through the inherited templates.
 * The window test builds its own ActivityService and sets its time strings by reflection, outside
 * the Spring context.
 */
package com.raltetix.activity16605;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.activity16605.domain.activity.ActivityRepository;
import com.raltetix.activity16605.domain.activity.ActivityService;
import com.raltetix.ctbj.common.exception.WrappedException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the player endpoints rest on.
 */
class ActivityRulesTest extends ActivityTestSupport {

    private static final String START = "2026-12-01 00:00:00";

    @Autowired
    ActivityRepository repository;

    /**
     * Inserts a bind-log row of type 1 for the fixed number, with the given action and timestamp
     * string.
     */
    private void bindLog(int action, String time) {
        main.update("insert into wx_user_bind_log (ubl_bind_identity, ubl_bind_type, ubl_action, ubl_createtime) values ('13300000001', 1, ?, ?)", action, time);
    }

    @Test
    void firstBindIsOneBindRecordStrictlyAfterTheStart() throws Exception {
        // Traced: no rows gives false, and a bind at exactly START also gives false. Moved one
        // second later, it gives true. A later action-0 row added beside it turns the answer false
        // again, and an action-0 row on its own gives false.
        assertFalse(repository.checkIsFirstBind("13300000001", START));
        bindLog(1, START);
        assertFalse(repository.checkIsFirstBind("13300000001", START));
        main.update("update wx_user_bind_log set ubl_createtime = '2026-12-01 00:00:01'");
        assertTrue(repository.checkIsFirstBind("13300000001", START));
        bindLog(0, "2026-12-02 00:00:00");
        assertFalse(repository.checkIsFirstBind("13300000001", START));

        main.update("delete from wx_user_bind_log");
        bindLog(0, "2026-12-02 00:00:00");
        assertFalse(repository.checkIsFirstBind("13300000001", START));

        // requests at the same time all get the same answer
        main.update("update wx_user_bind_log set ubl_action = 1");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> answers = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            answers.add(pool.submit(() -> repository.checkIsFirstBind("13300000001", START)));
        }
        for (Future<Boolean> answer : answers) {
            assertTrue(answer.get());
        }
        pool.shutdown();
    }

    @Test
    void isPrizeCountsAPhoneMatchOrTwoRows() {
        // No rows gives false. A row with o1 but another phone gives false for o1, so an openId
        // match alone does not count, while that row's phone with an unrelated openId gives true.
        // A second row under o1's phone but with openId o2 makes o1 true.
        assertFalse(repository.isPrize("13300000001", "o1"));
        activity.update("insert into activity16605_award_info (award_id, open_id, prize_id, phone_num) values (1, 'o1', 3, '13300000002')");
        assertFalse(repository.isPrize("13300000001", "o1"));
        assertTrue(repository.isPrize("13300000002", "o9"));
        activity.update("insert into activity16605_award_info (award_id, open_id, prize_id, phone_num) values (2, 'o2', 3, '13300000001')");
        assertTrue(repository.isPrize("13300000001", "o1"));
    }

    @Test
    void activityTimeRefusesBeforeAndAfterTheWindow() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        ActivityService service = new ActivityService();
        // A window one to two hours ahead fails with 1660503, and one to two hours past fails with
        // 1660504. A start two hours ago with an end one minute ahead passes. An empty endTime
        // fails with the time-unavailable message rather than a parse error.
        ReflectionTestUtils.setField(service, "startTime", LocalDateTime.now().plusHours(1).format(format));
        ReflectionTestUtils.setField(service, "endTime", LocalDateTime.now().plusHours(2).format(format));
        assertEquals(1660503, assertThrows(WrappedException.class, service::checkActivityTime).getCode());

        ReflectionTestUtils.setField(service, "startTime", LocalDateTime.now().minusHours(2).format(format));
        ReflectionTestUtils.setField(service, "endTime", LocalDateTime.now().minusHours(1).format(format));
        assertEquals(1660504, assertThrows(WrappedException.class, service::checkActivityTime).getCode());

        ReflectionTestUtils.setField(service, "endTime", LocalDateTime.now().plusMinutes(1).format(format));
        service.checkActivityTime();

        ReflectionTestUtils.setField(service, "endTime", "");
        assertEquals("无法获取活动时间,请稍后再试", assertThrows(WrappedException.class, service::checkActivityTime).getMessage());
    }
}
