/*
 * Checks, through a standalone MockMvc with GlobalExceptionHandler as controller advice, the JSON
 * code and message answered for each kind of exception a controller throws. ThrowingController has
 * one GET route per exception, and the Error enum supplies the EnumBase code and message for the
 * checked WrappedException; the test walks a table of route, code and message and checks both
 * fields for each.
 */
package com.raltetix.ctbj.common.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.raltetix.ctbj.common.enums.EnumBase;
import com.raltetix.ctbj.common.exception.AccessForbiddenException;
import com.raltetix.ctbj.common.exception.NotLoginException;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;
import com.raltetix.ctbj.common.web.exception.GlobalExceptionHandler;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

class GlobalExceptionHandlerTest {

    enum Error implements EnumBase {
        OUT_OF_STOCK;

        public Integer getCode() {
            return 2001;
        }

        public String getMessage() {
            return "库存不足";
        }
    }

    @RestController
    static class ThrowingController {
        @GetMapping("/argument")
        void argument() {
            // An IllegalArgumentException answers 1000 with its own message passed through.
            throw new IllegalArgumentException("参数错误");
        }

        @GetMapping("/wrapped")
        void wrapped() throws WrappedException {
            // Built from the enum, so the answer carries 2001 and the enum's message.
            throw new WrappedException(Error.OUT_OF_STOCK);
        }

        @GetMapping("/runtime")
        void runtime() {
            // A code given to WrappedRuntimeException, here 1200, is answered unchanged.
            throw new WrappedRuntimeException(1200, "运行异常");
        }

        @GetMapping("/login")
        void login() {
            // NotLoginException and AccessForbiddenException answer their own codes, 401 and 403.
            throw new NotLoginException("请先登录");
        }

        @GetMapping("/forbidden")
        void forbidden() {
            throw new AccessForbiddenException("无权限");
        }

        @GetMapping("/other")
        void other() {
            // Any other exception answers 1000 with a fixed generic message, so this text is not
            // returned.
            throw new IllegalStateException("内部细节");
        }
    }

    @Test
    void eachExceptionAnswersItsCodeAndMessage() throws Exception {
        // standaloneSetup registers only this controller and advice, with no application context,
        // so the handler is tested on its own.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ThrowingController()).setControllerAdvice(new GlobalExceptionHandler()).build();
        String[][] cases = {
                {"/argument", "1000", "参数错误"},
                {"/wrapped", "2001", "库存不足"},
                {"/runtime", "1200", "运行异常"},
                {"/login", "401", "请先登录"},
                {"/forbidden", "403", "无权限"},
                {"/other", "1000", "服务器异常。"},
        };
        for (String[] c : cases) {
            // Each row is route, expected code and expected message; the code is compared as a
            // number.
            mvc.perform(get(c[0])).andExpect(jsonPath("$.code").value(Integer.parseInt(c[1]))).andExpect(jsonPath("$.message").value(c[2]));
        }
    }
}
