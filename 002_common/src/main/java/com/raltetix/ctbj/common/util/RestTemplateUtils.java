/*
 * Static helpers that send GET and POST requests through two lazily created, process-wide
 * RestTemplate instances and return the response body. The JSON, XML, plain-text and form helpers
 * differ only in the Content-Type they set before handing off to getData or postData, which use
 * the pooled Apache HttpClient template from getRestTemplate. Uploads go through
 * getUploadRestTemplate, which streams bodies over the JDK connection. The ReturnJson variants
 * pass the body through strToJson, which turns a null body or unparsable text into a
 * WrappedRuntimeException.
 */
package com.raltetix.ctbj.common.util;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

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
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * @ClassName: RestTemplateUtils
 * @description: RestTemplate工具类
 **/
public class RestTemplateUtils {

    /**
     * Created on first use by getRestTemplate and reused by every later request, so all of them
     * share one connection pool.
     */
    private static RestTemplate restTemplate;

    /**
     * Used only for uploads; its request factory is replaced on each getUploadRestTemplate call.
     */
    private static RestTemplate postDataRestTemplate;

    public static String getJsonData(String url, String param) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The param string becomes the body of a GET request; a null param sends no body.
        HttpEntity<String> entity = new HttpEntity<>(param, headers);
        return getData(url, entity, String.class);
    }

    public static String getJsonData(String url){
        return getJsonData(url, null);
    }

    public static String getFormData(String url, MultiValueMap<String, Object> param) {
        HttpHeaders headers = new HttpHeaders();
        // No Content-Type is set, so the form converter picks the encoding: url-encoded when every
        // value is a String, multipart when any value is not, such as a resource.
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(param, headers);
        return getData(url, entity, String.class);
    }

    public static String getFormData(String url){
        return getFormData(url, null);
    }


    public static <T> T getData(String url, HttpEntity httpEntity, Class<T> clazz) {
        RestTemplate restTemplate = getRestTemplate();
        // With the default error handler, exchange throws for 4xx and 5xx responses as well as for
        // connection failures, so only a successful body comes back, and that body may be null
        // when the response is empty.
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, clazz);
        return responseEntity.getBody();
    }

    public static String postJsonData(String url, String param) {
        RestTemplate restTemplate = getRestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity<>(param, headers);
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, entity, String.class);
        return responseEntity.getBody();
    }

    public static String postJsonData(String url){
        return postJsonData(url, null);
    }


    public static JSONObject postJsonDataReturnJson(String url, String param) {
        // strToJson turns a null body into an exception instead of returning null.
        return strToJson(postJsonData(url, param));
    }

    public static JSONObject postJsonDataReturnJson(String url){
        return strToJson(postJsonData(url, null));
    }


    public static String postFormData(String url, MultiValueMap<String, Object> param) {
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(param, headers);
        return postData(url, entity, String.class);
    }

    public static String postFormData(String url){
        return postFormData(url, null);
    }


    public static JSONObject postFormDataReturnJson(String url, MultiValueMap<String, Object> param) {
        return strToJson(postFormData(url, param));
    }

    public static JSONObject postFormDataReturnJson(String url){
        return strToJson(postFormData(url, null));
    }

    public static String postXmlData(String url, String strXml) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        HttpEntity<String> formEntity = new HttpEntity<>(strXml,headers);
        return postData(url,formEntity,String.class);
    }

    public static String postTextPlainData(String url, String textPlain) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        HttpEntity<String> formEntity = new HttpEntity<>(textPlain,headers);
        return postData(url,formEntity,String.class);
    }


    public static <T> T postData(String url, HttpEntity entity, Class<T> clazz) {
        RestTemplate restTemplate = getRestTemplate();
        ResponseEntity<T> responseEntity = restTemplate.postForEntity(url, entity, clazz);
        return responseEntity.getBody();
    }

    public static synchronized RestTemplate getRestTemplate() {
        if (restTemplate == null) {
            // The HttpClient and its 200-connection pool are built only on first use; synchronized
            // keeps concurrent first callers from building two.
            restTemplate = new RestTemplate(httpRequestFactory());
        }
        // Index 1 of RestTemplate's default converter list is the String converter, which defaults
        // to ISO-8859-1; replacing it on every call makes String bodies read and write as UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        return restTemplate;
    }

    /**
     * Meant for bodies such as multipart maps holding RestTemplateInputStreamResource parts, so
     * that a large stream is written out as it is read rather than collected in memory first.
     */
    public static <T> T postUploadData(String url, HttpEntity entity, Class<T> clazz) {
        RestTemplate restTemplate = getUploadRestTemplate();
        ResponseEntity<T> responseEntity = restTemplate.postForEntity(url, entity, clazz);
        return responseEntity.getBody();
    }

    /**
     * 获取上传文件用的 RestTemplate
     *
     * @return RestTemplate for post
     */
    public static RestTemplate getUploadRestTemplate() {
        // Each call builds a new JDK-based factory and installs it on the shared upload template;
        // these requests use neither the HttpClient pool nor its timeouts.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        //不缓存请求体，避免出现OOM
        requestFactory.setBufferRequestBody(false);
        if (postDataRestTemplate == null) {
            postDataRestTemplate = new RestTemplate(requestFactory);
            return postDataRestTemplate;
        }
        postDataRestTemplate.setRequestFactory(requestFactory);
        return postDataRestTemplate;
    }

    private static JSONObject strToJson(String result) {
        // A null body, as from an empty response, becomes a WrappedRuntimeException with code
        // 1000.
        if (result == null) {
            throw new WrappedRuntimeException("请求接口出错");
        }
        try {
            return JSONObject.parseObject(result);
        } catch (Exception e) {
            // The parse exception is not attached as the cause, so only this message reaches the
            // caller.
            throw new WrappedRuntimeException("返回数据转json出错");
        }
    }

    public static MultiValueMap<String, Object> tranMap(Map<String, String> params) {
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // set keeps exactly one value per key; a null params map throws NullPointerException.
            map.set(param.getKey(), param.getValue());
        }
        return map;
    }


    /**
     * httpComponent
     *
     * @return 基于 HttpClient 连接池的请求工厂
     */
    public static ClientHttpRequestFactory httpRequestFactory() {
        // Each call wraps a newly built HttpClient with its own pool; getRestTemplate calls it
        // only once.
        return new HttpComponentsClientHttpRequestFactory(restTemplateConfigHttpClient());
    }

    public static HttpClient restTemplateConfigHttpClient() {
        // Maps the http and https schemes to socket factories; the https factory uses the JVM's
        // default SSL context and hostname checks.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory()).build();

        // With 200 in total and 100 per route, any one host can hold at most half the pool, so two
        // busy hosts can take all of it.
        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(registry);
        //maximum total number of connections
        connectionManager.setMaxTotal(200);
        //maximum number of concurrent connections per host
        connectionManager.setDefaultMaxPerRoute(100);

        // Timeouts are in milliseconds: 10 s without data on a socket, 5 s to connect, and 5 s
        // waiting for a pooled connection before the request fails.
        RequestConfig requestConfig = RequestConfig.custom()
                //数据传输的最长时间
                .setSocketTimeout(10000)
                //连接主机服务超时间
                .setConnectTimeout(5000)
                //连接池获取连接超时间
                .setConnectionRequestTimeout(5000).build();

        return HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager).build();
    }




}
