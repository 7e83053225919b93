/*
 * Reads the JSON "payload" header of the current request into an AuthInfo and answers who the
 * caller is and which client they came from. getPayload is the single path every other method goes
 * through: it fetches the request from ContextHolderUtils and parses the header with JsonUtils.
 * The *Req and client checks pass its WrappedException on, while getCurrentLoginUser turns failure
 * into null.
 */
package com.raltetix.ctbj.common.util.web;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.JsonUtils;

/**
 * * 功能描述: 权限信息,全方位获取
 * *
 */
public class ContextAuthUtils {
    //获取当前登录用户 Id  在 Request
    public static String getCurrentLoginUserReq() throws WrappedException {
        AuthInfo authInfo = getPayload();
        return authInfo.getId();
    }

    //获取当前登录用户 Id
    public static String getCurrentLoginUser() {
        AuthInfo authInfo = null;
        try {
            // The failure is swallowed here, so callers get null instead of an exception when no
            // payload can be read.
            authInfo = getPayload();
        } catch (WrappedException e) {

        }
        return authInfo == null ? null : authInfo.getId();
    }

    //判断用户来源是否为小程序
    public static Boolean isMiniAppUser() throws WrappedException {
        AuthInfo authInfo = getPayload();
        return authInfo.getClientId().equals("mall-ma");
    }

    //判断用户来源是否为MiniApp管理员
    public static Boolean isMiniAppAdmin() throws WrappedException {
        AuthInfo authInfo = getPayload();
        // Only an exact, case-sensitive client id match gives true.
        return authInfo.getClientId().equals("mall-admin");
    }

    //获取权限信息
    public static AuthInfo getPayload() throws WrappedException {
        AuthInfo authInfo = null;
        try {
            // A missing request, a missing header or malformed JSON all end up in the catch below,
            // leaving authInfo null.
            String payloadStr = ContextHolderUtils.getRequest().getHeader("payload");
            authInfo = JsonUtils.parseObject(payloadStr, AuthInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Turns every failure, thrown or a null parse, into one WrappedException.
        if (authInfo == null) throw new WrappedException("获取当前用户ID失败");
        return authInfo;
    }

    public static void main(String[] args) {
        String ss = "{    \"user_name\": \"admin\",    \"scope\": [        \"all\"    ],    \"ati\": \"4ba6e434-eb90-4ffb-8a38-22ea238a892d\",    \"id\": 1,\n" +
                "    \"exp\": 1607046894,    \"authorities\": [        \"1\",        \"2\"    ],    \"jti\": \"b02f5941-83e4-416b-9b5a-86f04eb2588b\",    \"client_id\": \"mall-admin\"}";
        // Parses a sample payload directly with fastjson, without any request, and prints the
        // mapped object.
        JSONObject jsonObject = JSONObject.parseObject(ss);
        AuthInfo authInfo = jsonObject.toJavaObject(AuthInfo.class);
        System.out.println(authInfo);
    }
}
