/*
 * Copies the current user's AuthInfo onto each outgoing Feign request: it is read from
 * ContextAuthUtils, serialized to JSON with fastjson and set as a request header, letting the
 * called service rebuild the same user context.
 */
package com.raltetix.ctbj.common.web.transmitter;

import com.alibaba.fastjson.JSON;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.web.AuthInfo;
import com.raltetix.ctbj.common.util.web.ContextAuthUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户上下文信息传递给微服务拦截器
 */

public class AuthInfoTransmitterIntercepter implements RequestInterceptor {

    private final static Logger log = LoggerFactory.getLogger(AuthInfoTransmitterIntercepter.class);
    @Override
    public void apply(RequestTemplate requestTemplate) {
        AuthInfo authInfo = null;
        try {
            authInfo = ContextAuthUtils.getPayload();
            String userJson = JSON.toJSONString(authInfo);
            // User context travels as JSON in the "payload" header of every outgoing Feign
            // request, as ContextAuthUtils.getPayload reads it.
            requestTemplate.header("payload", userJson);
        } catch (WrappedException e) {
            // On failure the error is only logged, and the request proceeds without the header
            // rather than being aborted.
            System.out.println("获取用户信息失败");
            log.error("获取用户信息失败");
        }
    }
}
