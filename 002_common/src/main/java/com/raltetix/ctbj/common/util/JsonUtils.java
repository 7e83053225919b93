/*
 * Passes the text and target class straight to fastjson's JSON.parseObject and returns its result
 * unchanged.
 */
package com.raltetix.ctbj.common.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
