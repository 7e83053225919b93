/*
 * Tests RestTemplateUtils against a JDK HttpServer on a free loopback port, started once for the
 * class and stopped after all tests. Each post helper is checked for the method, content type and
 * UTF-8 body it sends, the ReturnJson helpers for parsing a JSON answer and for raising
 * WrappedRuntimeException on plain text or an empty body, and the upload helper for the multipart
 * part it builds from a RestTemplateInputStreamResource.
 */
package com.raltetix.ctbj.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.ctbj.common.exception.WrappedRuntimeException;
import com.raltetix.ctbj.common.util.RestTemplateUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

/**
 * The peer is the test's own server: /echo answers the method, content type and body it got,
 * /json answers a JSON object and /empty answers no body.
 */
class RestTemplateUtilsTest {

    static HttpServer peer;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; url is built from the real one once the
        // server has started.
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String got = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // The /json answer uses non-ASCII key and value, so reading the response in any
            // charset but UTF-8 would fail the getString checks.
            byte[] answer = (path.equals("/json") ? "{\"名称\":\"值\"}" : path.equals("/empty") ? "" : got).getBytes(StandardCharsets.UTF_8);
            // Even the JSON answer is labelled text/plain, and the ReturnJson helpers parse it all
            // the same.
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        peer.start();
        url = "http://127.0.0.1:" + peer.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        peer.stop(0);
    }

    @Test
    void postsEachKindOfBodyInUtf8() {
        assertEquals("POST application/json {\"a\":\"中文\"}", RestTemplateUtils.postJsonData(url + "/echo", "{\"a\":\"中文\"}"));
        assertEquals("POST application/xml <a>中文</a>", RestTemplateUtils.postXmlData(url + "/echo", "<a>中文</a>"));
        assertEquals("POST text/plain 中文", RestTemplateUtils.postTextPlainData(url + "/echo", "中文"));
        MultiValueMap<String, Object> form = RestTemplateUtils.tranMap(Collections.singletonMap("a", "1"));
        // Only the form post carries a charset in its content type, as the expected string shows.
        assertEquals("POST application/x-www-form-urlencoded;charset=UTF-8 a=1", RestTemplateUtils.postFormData(url + "/echo", form));
        // getJsonData sends its JSON body with a GET; only the start of the echo is checked.
        assertTrue(RestTemplateUtils.getJsonData(url + "/echo", "{\"a\":1}").startsWith("GET application/json"));
    }

    @Test
    void jsonAnswersAreParsedAndOthersRefused() {
        assertEquals("值", RestTemplateUtils.postJsonDataReturnJson(url + "/json").getString("名称"));
        assertEquals("值", RestTemplateUtils.postFormDataReturnJson(url + "/json").getString("名称"));
        // A body that is not JSON, here the echo line, fails with a message distinct from the
        // empty-body case below.
        assertEquals("返回数据转json出错", assertThrows(WrappedRuntimeException.class, () -> RestTemplateUtils.postJsonDataReturnJson(url + "/echo")).getMessage());
        WrappedRuntimeException empty = assertThrows(WrappedRuntimeException.class, () -> RestTemplateUtils.postJsonDataReturnJson(url + "/empty"));
        assertEquals("请求接口出错", empty.getMessage());
        // The empty answer fails with the default code 1000, not with an HTTP status.
        assertEquals(1000, empty.getCode());
    }

    @Test
    void uploadsAStreamWithItsNameAndLength() {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The stream, its length 5 and the name a.txt reappear in the part as its content,
        // Content-Length and filename.
        parts.add("file", new RestTemplateInputStreamResource(new ByteArrayInputStream("hello".getBytes()), 5L, "a.txt"));
        String got = RestTemplateUtils.postUploadData(url + "/echo", new HttpEntity<>(parts), String.class);
        assertTrue(got.startsWith("POST multipart/form-data"), got);
        assertTrue(got.contains("name=\"file\"; filename=\"a.txt\"") && got.contains("Content-Length: 5") && got.contains("hello"), got);
        // Built without a length or name, the resource reports 1 as its contentLength, the value
        // this assertion pins.
        assertEquals(1, new RestTemplateInputStreamResource(new ByteArrayInputStream(new byte[0])).contentLength());
    }
}
