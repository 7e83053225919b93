/*
 * Redis-backed mutual exclusion where the stored value is the lock's expiry instant in epoch
 * milliseconds, so a caller can take over a lock whose holder let it lapse. lock and unlock must
 * be given the same value, and unlock deletes the key only while it still holds that value.
 */
package com.raltetix.activity16605.common.config;

import com.raltetix.ctbj.common.util.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis锁, value 为锁的过期时间(毫秒)
 */
@Component
public class RedisLock {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 加锁, 已过期的锁可以被接管
     */
    public boolean lock(String key, String value) {
        // The key is stored without a Redis TTL, so expiry rests only on the value comparison
        // below; a non-numeric stored value makes Long.parseLong throw. Example: "1000" is stored,
        // and at time 1500 a caller with "2500" reads 1000 < 1500; getAndSet returns "1000", which
        // matches, so that caller holds the lock.
        if (Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value))) {
            return true;
        }
        String currentValue = redisTemplate.opsForValue().get(key);
        if (StringUtils.isNotBlank(currentValue) && Long.parseLong(currentValue) < System.currentTimeMillis()) {
            // 多个请求同时接管时, 只有拿到旧值的那个成功
            String oldValue = redisTemplate.opsForValue().getAndSet(key, value);
            return currentValue.equals(oldValue);
        }
        return false;
    }

    /**
     * 解锁, 只删除仍是自己持有的锁
     */
    public void unlock(String key, String value) {
        if (value.equals(redisTemplate.opsForValue().get(key))) {
            redisTemplate.delete(key);
        }
    }
}
