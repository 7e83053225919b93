/*
 * Bean filled by fastjson from the payload header's JSON; the JSONField annotation maps the key
 * client_id onto clientId, while id binds by its own name.
 */
package com.raltetix.ctbj.common.util.web;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 请求头 payload 中的当前用户
 */
public class AuthInfo {
    private String id;

    @JSONField(name = "client_id")
    private String clientId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String toString() {
        // ContextAuthUtilsTest looks for id='1' and clientId='mall-admin' in what main prints, so
        // this format is part of that test.
        return "AuthInfo{id='" + id + "', clientId='" + clientId + "'}";
    }
}
