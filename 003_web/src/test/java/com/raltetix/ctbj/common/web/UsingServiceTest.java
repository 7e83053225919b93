/*
 * Builds the context and starts a JDK HttpServer on a free loopback port once before all tests,
 * closing both afterwards, and unbinds any request from the thread after each test. One test runs
 * every static LoadBalancedUtils call against that server through the context's RestTemplate; the
 * other drives AuthInfoTransmitterIntercepter directly with bare Feign RequestTemplates to see
 * when it adds the payload header.
 */
package com.raltetix.ctbj.common.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raltetix.ctbj.common.RestTemplateInputStreamResource;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;
import com.raltetix.ctbj.common.web.transmitter.AuthInfoTransmitterIntercepter;
import com.raltetix.ctbj.common.web.transmitter.EnableAuthInfoTransmitter;
import com.raltetix.ctbj.common.web.util.LoadBalancedUtils;
import com.sun.net.httpserver.HttpServer;

import feign.RequestTemplate;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A service that uses 003_web as the README shows: the loadBalanced RestTemplate, a scan of the
 * package and @EnableAuthInfoTransmitter. Its peer is the test's own server, which echoes what it
 * got.
 */
class UsingServiceTest {

    @Configuration
    @ComponentScan("com.raltetix.ctbj.common.web")
    @EnableAuthInfoTransmitter
    static class UsingService {
        @Bean(name = "loadBalanced")
        RestTemplate loadBalanced() {
            return new RestTemplate();
        }
    }

    static AnnotationConfigApplicationContext context;
    static HttpServer peer;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        // The context is built before any test so LoadBalancedUtils already holds the RestTemplate
        // when its static methods run.
        context = new AnnotationConfigApplicationContext(UsingService.class);
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", exchange -> {
            String got = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // /json answers the method it received, so GET and POST helpers can be told apart.
            byte[] answer = (path.equals("/json") ? "{\"got\":\"" + exchange.getRequestMethod() + "\"}" : path.equals("/empty") ? "" : got)
                    .getBytes(StandardCharsets.UTF_8);
            // An empty answer is sent with length -1, meaning no body at all.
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
        context.close();
    }

    @AfterEach
    void noRequest() {
        // Unbinding after each test keeps the payload bound by the Feign test out of later tests
        // on this thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void loadBalancedCallsGoThroughTheServicesRestTemplate() {
        // the scan built LoadBalancedUtils from the service's loadBalanced bean
        context.getBean(LoadBalancedUtils.class);
        assertEquals("POST application/json {\"a\":1}", LoadBalancedUtils.postJsonData(url + "/echo", "{\"a\":1}"));
        assertEquals("POST application/xml <a/>", LoadBalancedUtils.postXmlData(url + "/echo", "<a/>"));
        assertEquals("POST text/plain hi", LoadBalancedUtils.postTextPlainData(url + "/echo", "hi"));
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("a", "1");
        // tranMap turns the single-valued map back into the MultiValueMap form that postFormData
        // takes.
        assertEquals("POST application/x-www-form-urlencoded;charset=UTF-8 a=1", LoadBalancedUtils.postFormData(url + "/echo", LoadBalancedUtils.tranMap(form.toSingleValueMap())));
        // postJsonDataReturnJson posts and parses, while getJsonData with a URL alone sends a GET
        // and returns raw text, which the test parses itself.
        assertEquals("POST", LoadBalancedUtils.postJsonDataReturnJson(url + "/json").getString("got"));
        assertEquals("GET", JSON.parseObject(LoadBalancedUtils.getJsonData(url + "/json")).getString("got"));
        // The two-argument getJsonData sends a JSON body on a GET.
        assertTrue(LoadBalancedUtils.getJsonData(url + "/echo", "{\"a\":1}").startsWith("GET application/json"));

        MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        // 3L is the byte length of abc, and a.txt becomes the part's file name.
        upload.add("file", new RestTemplateInputStreamResource(new ByteArrayInputStream("abc".getBytes()), 3L, "a.txt"));
        String got = LoadBalancedUtils.postUploadData(url + "/echo", new HttpEntity<>(upload), String.class);
        assertTrue(got.startsWith("POST multipart/form-data") && got.contains("filename=\"a.txt\"") && got.contains("abc"), got);

        // Text that is not JSON and an empty body fail with the same two messages
        // RestTemplateUtilsTest expects.
        assertEquals("返回数据转json出错", assertThrows(WrappedRuntimeException.class, () -> LoadBalancedUtils.postJsonDataReturnJson(url + "/echo")).getMessage());
        assertEquals("请求接口出错", assertThrows(WrappedRuntimeException.class, () -> LoadBalancedUtils.postFormDataReturnJson(url + "/empty")).getMessage());
    }

    @Test
    void feignRequestsCarryThePayloadOnlyWhenThereIsOne() {
        AuthInfoTransmitterIntercepter intercepter = context.getBean(AuthInfoTransmitterIntercepter.class);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The id holds + and %, which URL encoding would change; the check below shows they reach
        // the Feign header unaltered.
        request.addHeader("payload", "{\"id\":\"7+1%\",\"client_id\":\"mall-ma\",\"user_name\":\"u\"}");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // A bare RequestTemplate stands for an outgoing Feign call, and apply adds headers to it
        // in place.
        RequestTemplate template = new RequestTemplate();
        intercepter.apply(template);
        // Only the first value of the payload header is read and parsed as JSON.
        JSONObject payload = JSON.parseObject(template.headers().get("payload").iterator().next());
        assertEquals("7+1%", payload.getString("id"));
        assertEquals("mall-ma", payload.getString("client_id"));

        // A bound request with no payload header makes apply add nothing, not even an empty
        // header.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        RequestTemplate without = new RequestTemplate();
        intercepter.apply(without);
        assertFalse(without.headers().containsKey("payload"));
    }
}
