/*
 * Keeps the WeChat proxy access token cached in Redis under one key and hands it to callers.
 * getAccessToken reads the cache, fetches from the configured URL on a miss, and fails with
 * WrappedException if nothing can be cached. It also refreshes early when the cached token is
 * close to expiry, while still returning the token it already read.
 */
package com.raltetix.activity16605.domain.wechat;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.activity16605.common.RedisKeys;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.RestTemplateUtils;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class TokenService {
    private static final String KEY = RedisKeys.WECHAT_TOKEN;
    @Value("${wa.access-token-url:#{''}}")
    String accessTokenUrl;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 获取微信代理AccessToken
     *
     * @return AccessToken
     */
    public String getAccessToken() throws WrappedException {

        String token = stringRedisTemplate.opsForValue().get(KEY);
        if (token == null) {
            refreshAccessToken();
            // refreshAccessToken returns nothing, so Redis is read again to pick up whatever it
            // stored.
            token = stringRedisTemplate.opsForValue().get(KEY);
        }
        // Still null when the fetch returned null or an errcode body, because refreshAccessToken
        // then writes nothing.
        if (token == null) {
            throw new WrappedException("获取微信代理AccessToken失败。");
        }

        long expires = stringRedisTemplate.getExpire(KEY, TimeUnit.SECONDS);
        // Below 150 seconds (2*60+30) of remaining TTL the token is renewed in advance. For
        // example, with 100 s left the new token is cached, but the older one read above is what
        // this call returns.
        if (expires < 2 * 60 + 30) {
            this.refreshAccessToken();
        }

        return token;
    }

    public void refreshAccessToken() {
        String jsonData = RestTemplateUtils.getJsonData(accessTokenUrl);

        if (jsonData != null) {
            JSONObject json = JSONObject.parseObject(jsonData);
            // An errcode response is ignored so an error body never replaces the cache, and
            // expires_in becomes the Redis TTL in seconds.
            if (!json.containsKey("errcode")) {
                stringRedisTemplate.opsForValue().set(KEY,
                        json.getString("access_token"),
                        json.getLong("expires_in"),
                        TimeUnit.SECONDS);
            }
        }
    }

}
