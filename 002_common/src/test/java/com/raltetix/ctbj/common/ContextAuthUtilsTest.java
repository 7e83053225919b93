/*
 * Tests ContextAuthUtils against mock requests bound to the current thread: the user id and
 * client-id checks read from the payload header, the null or WrappedException answers when the
 * header is missing or not JSON, and the sample that main prints. Each check binds a fresh
 * MockHttpServletRequest through request, and reset unbinds it after every test so no request
 * leaks into the next one.
 */
package com.raltetix.ctbj.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.web.ContextAuthUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ContextAuthUtilsTest {

    private void request(String payload) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A null payload leaves the header off entirely, which is how the missing-user case is
        // built.
        if (payload != null) {
            request.addHeader("payload", payload);
        }
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void reset() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void readsTheUserFromThePayloadHeader() throws Exception {
        request("{\"user_name\":\"admin\",\"id\":1,\"client_id\":\"mall-admin\"}");
        assertEquals("1", ContextAuthUtils.getCurrentLoginUserReq());
        assertEquals("1", ContextAuthUtils.getCurrentLoginUser());
        // The client id mall-admin counts as a mini-app admin and not as a mini-app user.
        assertTrue(ContextAuthUtils.isMiniAppAdmin());
        assertFalse(ContextAuthUtils.isMiniAppUser());

        // Binding again replaces the first request, so isMiniAppUser now sees the client id
        // mall-ma.
        request("{\"id\":2,\"client_id\":\"mall-ma\"}");
        assertTrue(ContextAuthUtils.isMiniAppUser());
    }

    @Test
    void withoutAPayloadThereIsNoUser() {
        request(null);
        assertNull(ContextAuthUtils.getCurrentLoginUser());
        // The same missing header gives null from getCurrentLoginUser but an exception from the
        // Req variant.
        assertEquals("获取当前用户ID失败", assertThrows(WrappedException.class, ContextAuthUtils::getCurrentLoginUserReq).getMessage());
        request("not json");
        // Text that is not JSON makes isMiniAppUser throw rather than answer false.
        assertThrows(WrappedException.class, ContextAuthUtils::isMiniAppUser);
        RequestContextHolder.resetRequestAttributes();
        // With no request bound at all, getCurrentLoginUser still gives null instead of failing.
        assertNull(ContextAuthUtils.getCurrentLoginUser());
    }

    @Test
    void mainPrintsTheSampleItParses() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so main's output can be inspected; finally restores
        // it even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            ContextAuthUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("id='1'") && printed.toString().contains("clientId='mall-admin'"), printed.toString());
    }
}
