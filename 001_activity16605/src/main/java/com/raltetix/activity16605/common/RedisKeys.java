/*
 * Shared key strings; USER_LOCK ends in a colon so callers append a suffix, and the interceptor
 * uses OPEN_ID as an HTTP session attribute name.
 */
package com.raltetix.activity16605.common;

public interface RedisKeys {

    /**
     * 微信token key
     */
    String WECHAT_TOKEN = "ACTIVITY16605:WECHAT_TOKEN";

    /**
     * openId 缓存 session对应一个openId
     */
    String OPEN_ID = "ACTIVITY:OPEN_ID";
    /**
     * 用户锁前缀
     */
    String USER_LOCK = "ACTIVITY16605:LOCK:";
    /**
     * 奖品池
     */
    String PRIZE_POOL = "ACTIVITY16605:PRIZE:LIST";
    /**
     * 静态奖品信息
     */
    String STATIC_PRIZE_INFO = "ACTIVITY16605:STATIC:LIST";
}
