package com.raltetix.ctbj.common.constans;

/**
 * Cache Redis KEYs 
 *
 */
public interface RedisKeys {
    /**
     * Web AccessToken
     */
    String WEB_APP_ACCESS_TOKEN = "WEB_APP:ACCESS_TOKEN";
    /**
     * 验证码
     */
    String SMS_CODE_PREFIX = "SMS:";
    /**
     * 用户激活码
     */
    String USER_ACTIVE_PERFIX = "USER_ACTIVE:";

    /**
     * 小程序会话
     */
    String MINI_APP_SESSION_KEY = "MINI_APP_SESSION_KEY:";

}
