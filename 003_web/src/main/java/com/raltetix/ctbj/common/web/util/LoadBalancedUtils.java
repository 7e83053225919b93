/*
 * Static HTTP client helpers over the RestTemplate bean qualified "loadBalanced". When Spring
 * constructs the component, it stores that template in a static field, after which any code can
 * call the static methods without injection. Each convenience method builds an HttpEntity with a
 * suitable Content-Type and hands it to getData (GET) or postData (POST), which return only the
 * response body. The ReturnJson variants then parse that body with strToJson, turning a missing
 * body or unparsable text into WrappedRuntimeException.
 */
package com.raltetix.ctbj.common.web.util;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 远程调用客户端
 *
 */
@Component
public class LoadBalancedUtils {

    /**
     * Shared by every static call; it stays null until Spring constructs this component, so the
     * helpers must not run before then.
     */
    private static RestTemplate loadBalanced;

    @Autowired
    public LoadBalancedUtils(@Qualifier("loadBalanced") RestTemplate restTemplate) {
        // Assigning the static field from the constructor is what exposes the injected bean to
        // static callers; each new instance overwrites it.
        loadBalanced = restTemplate;
    }

    public static String getJsonData(String url, String param) {
        // 请求头设置
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The JSON string goes as the body of a GET; a null param yields an entity carrying only
        // the headers.
        HttpEntity<String> httpEntity = new HttpEntity(param, headers);
        return getData(url, httpEntity, String.class);
    }

    public static String getJsonData(String url) {
        return getJsonData(url, null);
    }

    public static String getFormData(String url, MultiValueMap<String, Object> param) {
        // 请求头设置
        HttpHeaders headers = new HttpHeaders();
        // No Content-Type is set here, so RestTemplate's converters choose the form encoding from
        // the map's contents.
        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity(param, headers);
        return getData(url, httpEntity, String.class);
    }

    public static String getFormData(String url) {
        return getFormData(url, null);
    }

    public static <T> T getData(String url, HttpEntity httpEntity, Class<T> clazz) {
        // exchange is used because getForEntity accepts no request entity, and the headers and
        // body built by the callers would otherwise be lost.
        ResponseEntity<T> responseEntity = loadBalanced.exchange(url, HttpMethod.GET, httpEntity, clazz);
        T body = responseEntity.getBody();
        return body;
    }

    public static String postJsonData(String url, String param) {
        // 请求头设置
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> httpEntity = new HttpEntity(param, headers);
        // Posts directly rather than through postData, with the same result: the body, or null if
        // the response has none.
        ResponseEntity<String> responseEntity = loadBalanced.postForEntity(url, httpEntity, String.class);
        String body = responseEntity.getBody();
        return body;
    }

    public static String postJsonData(String url) {
        return postJsonData(url, null);
    }

    public static JSONObject postJsonDataReturnJson(String url, String param) {
        // A null body from postJsonData makes strToJson throw instead of returning null.
        String result = postJsonData(url, param);
        return strToJson(result);
    }
    public static JSONObject postJsonDataReturnJson(String url) {
        String result = postJsonData(url, null);
        return strToJson(result);
    }


    public static String postFormData(String url, MultiValueMap<String, Object> param) {
        // 请求头设置
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity(param, headers);
        return postData(url, httpEntity, String.class);
    }

    public static String postFormData(String url) {
        return postFormData(url,null);
    }

    public static JSONObject postFormDataReturnJson(String url, MultiValueMap<String, Object> param) {
        String result = postFormData(url, param);
        return strToJson(result);
    }

    public static JSONObject postFormDataReturnJson(String url) {
        String result = postFormData(url, null);
        return strToJson(result);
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

    public static <T> T postData(String url, HttpEntity httpEntity, Class<T> clazz) {
        ResponseEntity<T> responseEntity = loadBalanced.postForEntity(url, httpEntity, clazz);
        T body = responseEntity.getBody();
        return body;
    }

    /**
     * Same call as postData; the caller builds the entity, for example with multipart headers for
     * file uploads.
     */
    public static <T> T postUploadData(String url, HttpEntity httpEntity, Class<T> clazz) {
        ResponseEntity<T> responseEntity = loadBalanced.postForEntity(url, httpEntity, clazz);
        T body = responseEntity.getBody();
        return body;
    }

    private static JSONObject strToJson(String result) {
        if(result == null) {
            throw new WrappedRuntimeException("请求接口出错");
        }
        try {
            // For example, the body {"ok":1} gives a JSONObject with key ok, while text such as
            // abc makes the parser throw, which becomes the WrappedRuntimeException below.
            JSONObject json = JSONObject.parseObject(result);
            return json;
        }catch (Exception e) {
            throw new WrappedRuntimeException("返回数据转json出错");
        }
    }

    /**
     * 将map 转为 MultiValueMap
     */
    public static MultiValueMap<String, Object> tranMap(Map<String,String> params) {
        MultiValueMap<String, Object> bodyMap = new LinkedMultiValueMap();
        for (Map.Entry<String,String> param : params.entrySet()) {
            // set replaces rather than appends, so each key keeps one value; a null params map
            // throws NullPointerException at entrySet.
            bodyMap.set(param.getKey(),param.getValue());
        }
        return bodyMap;
    }
}
