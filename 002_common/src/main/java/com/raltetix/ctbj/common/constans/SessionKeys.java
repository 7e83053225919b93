package com.raltetix.ctbj.common.constans;

/**
 * Session Keys
 *
 */
public interface SessionKeys {
    /**
     * 存储到Session中的微信 openid
     */
    String WECHAT_OPENID = "WECHAT_OPENID";
}
