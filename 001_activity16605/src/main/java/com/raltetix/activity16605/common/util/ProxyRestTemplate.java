/*
 * Holds one shared RestTemplate whose Apache HttpClient sends every request through a configured
 * proxy, with static GET and POST helpers for JSON, form, XML and plain-text bodies. Each helper
 * ends in getData, postData or postJsonData, and all three fetch the lazily built proxied
 * template. The ReturnJson variants then parse the body with strToJson. Proxy host and port are
 * static fields that must be set before the first request, because building the client fails
 * without them. Uploads use a separate template without the proxy.
 */
package com.raltetix.activity16605.common.util;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 可以访问外网 提供代理ip调用外网服务
 */

public class ProxyRestTemplate {

    /**
     * Created on the first getRestTemplate call and reused afterwards; it keeps the proxy settings
     * in place at that moment, so later changes to proxyIp or proxyPort do not reach it.
     */
    private static RestTemplate proxyRestTemplate;

    /**
     * Upload template, built without the proxy and given a fresh non-buffering request factory on
     * each getUploadRestTemplate call.
     */
    private static RestTemplate postDataRestTemplate;

    /**
     * Set by setProxyIp at startup and read when the proxied client is first built.
     */
    private static String proxyIp;

    private static Integer proxyPort;

    /**
     * Sends the string as a JSON body on a GET request; with a null param, as from the
     * one-argument overload, only the content-type header is sent.
     */
    public static String getJsonData(String url, String param) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity(param, headers);
        return getData(url, entity, String.class);
    }

    public static String getJsonData(String url) {
        return getJsonData(url, null);
    }


    /**
     * No content type is set, so RestTemplate's form converter chooses one from the values:
     * url-encoded when every value is a String, multipart otherwise.
     */
    public static String getFormData(String url, MultiValueMap<String, Object> param) {
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity(param, headers);
        return getData(url, entity, String.class);
    }

    public static String getFormData(String url) {
        return getFormData(url, null);
    }

    /**
     * Shared GET path: exchange lets the entity's headers travel with a GET. Only the body is
     * returned, and a 4xx or 5xx status surfaces as the template's exception.
     */
    public static <T> T getData(String url, HttpEntity httpEntity, Class<T> clazz) {
        RestTemplate restTemplate = getRestTemplate();
        return restTemplate.exchange(url, HttpMethod.GET, httpEntity, clazz).getBody();
    }

    public static String postJsonData(String url, String param) {
        RestTemplate restTemplate = getRestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity(param, headers);
        return restTemplate.postForEntity(url, entity, String.class).getBody();
    }

    public static String postJsonData(String url) {
        return postJsonData(url, null);
    }


    /**
     * Adds strToJson, so a null body or unparsable text becomes a WrappedRuntimeException rather
     * than a return value.
     */
    public static JSONObject postJsonDataReturnJson(String url, String param) {
        return strToJson(postJsonData(url, param));
    }

    public static JSONObject postJsonDataReturnJson(String url) {
        return strToJson(postJsonData(url, null));
    }


    public static String postFormData(String url, MultiValueMap<String, Object> param) {
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity(param, headers);
        return postData(url, entity, String.class);
    }

    public static String postFormData(String url) {
        return postFormData(url, null);
    }

    public static JSONObject postFormDataReturnJson(String url, MultiValueMap<String, Object> param) {
        return strToJson(postFormData(url, param));
    }

    public static JSONObject postFormDataReturnJson(String url) {
        return strToJson(postFormData(url, null));
    }

    public static String postXmlData(String url, String strXml) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        HttpEntity<String> formEntity = new HttpEntity(strXml, headers);
        return postData(url, formEntity, String.class);
    }

    public static String postTextPlainData(String url, String textPlain) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        HttpEntity<String> formEntity = new HttpEntity(textPlain, headers);
        return postData(url, formEntity, String.class);
    }

    public static <T> T postData(String url, HttpEntity entity, Class<T> clazz) {
        RestTemplate restTemplate = getRestTemplate();
        return restTemplate.postForEntity(url, entity, clazz).getBody();
    }


    /**
     * synchronized so concurrent first calls build one template and one connection pool, not
     * several.
     */
    public static synchronized RestTemplate getRestTemplate() {
        if (proxyRestTemplate == null) {
            proxyRestTemplate = new RestTemplate(httpRequestFactory());
        }
        // Runs on every call: index 1 of RestTemplate's default converter list is its String
        // converter, and the replacement makes text bodies use UTF-8 instead of ISO-8859-1. This
        // depends on that default order.
        proxyRestTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        return proxyRestTemplate;
    }


    /**
     * 上傳文件使用
     */
    public static <T> T postUploadData(String url, HttpEntity entity, Class<T> clazz) {
        // Goes through the upload template, so these requests do not use the proxy.
        RestTemplate restTemplate = getUploadRestTemplate();
        return restTemplate.postForEntity(url, entity, clazz).getBody();
    }

    public static RestTemplate getUploadRestTemplate() {
        // With buffering off, the body is streamed straight to the connection instead of held in
        // memory, which suits large files; a new factory is applied on every call.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setBufferRequestBody(false);
        if (postDataRestTemplate == null) {
            postDataRestTemplate = new RestTemplate(requestFactory);
            return postDataRestTemplate;
        }
        postDataRestTemplate.setRequestFactory(requestFactory);
        return postDataRestTemplate;
    }

    private static JSONObject strToJson(String result) {
        // A null body, such as an empty response, is reported as an interface error before parsing
        // is tried.
        if (result == null) {
            throw new WrappedRuntimeException("请求接口出错");
        }
        JSONObject res = null;
        try {
            res = JSONObject.parseObject(result);
        } catch (Exception e) {
            // Any parse failure is rethrown as WrappedRuntimeException, so callers see one
            // exception type.
            throw new WrappedRuntimeException("返回数据转json出错");
        }
        return res;
    }

    /**
     * Copies a plain map into the MultiValueMap the form helpers take; set keeps exactly one value
     * per key. A null map throws NullPointerException at entrySet.
     */
    public static MultiValueMap<String, Object> tranMap(Map<String, String> params) {
        MultiValueMap<String, Object> param = new LinkedMultiValueMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            param.set(entry.getKey(), entry.getValue());
        }
        return param;
    }



    // ---------------------------代理部分------------------------

    public static ClientHttpRequestFactory httpRequestFactory() {
        // getRestTemplate calls this when it first creates the proxied template.
        return new HttpComponentsClientHttpRequestFactory(restTemplateConfigHttpClient());
    }


    public static HttpClient restTemplateConfigHttpClient() {
        // Spring's StringUtils.isEmpty treats only null and "" as empty, so a whitespace-only ip
        // passes this check.
        if(StringUtils.isEmpty(proxyIp) || proxyPort == null){
            throw new RuntimeException("error:无法初始化ProxyRestTemplate代理ip和端口");
        }
        // Registers plain and TLS socket factories so both http and https URLs go through the
        // pool.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();
        // With 200 total and 100 per route, two busy hosts can each hold 100 connections and
        // together fill the pool.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        //连接池中最大连接数
        connectionManager.setMaxTotal(200);
        //单台主机可并发访问量
        connectionManager.setDefaultMaxPerRoute(100);

        // Timeouts are in milliseconds, so 10 s waiting for data and 5 s each to connect and to
        // get a pooled connection; the proxy becomes the default for every request.
        RequestConfig requestConfig = RequestConfig.custom()
                //设置传输超时时间
                .setSocketTimeout(10000)
                //设置连接超时时间
                .setConnectTimeout(5000)
                //设置从连接池获取连接的等待超时时间
                .setConnectionRequestTimeout(5000)
                //设置代理
                .setProxy(new HttpHost(proxyIp, proxyPort))
                .build();

        HttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .build();
        return httpClient;
    }

    public static String getProxyIp() {
        return proxyIp;
    }

    /**
     * Static setter called by ProxyRestTemplateConfig during bean creation; it has effect only
     * before the first getRestTemplate call.
     */
    public static void setProxyIp(String proxyIp) {
        ProxyRestTemplate.proxyIp = proxyIp;
    }

    public static Integer getProxyPort() {
        return proxyPort;
    }

    /**
     * Same timing rule as setProxyIp: a null port makes the first client build throw.
     */
    public static void setProxyPort(Integer proxyPort) {
        ProxyRestTemplate.proxyPort = proxyPort;
    }
}
