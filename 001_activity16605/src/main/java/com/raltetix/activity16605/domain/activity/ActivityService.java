/*
 * Runs a phone-bound prize draw against a Redis list of prizes and a repository of subscription,
 * binding and win records. frontCheck and checkIsFirstBind gate a user on subscription, binding,
 * the configured time window, region and first binding. prize() takes a per-phone Redis lock,
 * refuses repeat winners, pops one prize from the list that initStock fills, and records the
 * result. When the pool is empty the draw yields the thank-join entry with id 10. randomPrizeUser
 * serves a generated display list that is cached in Redis.
 */
package com.raltetix.activity16605.domain.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raltetix.activity16605.common.RedisKeys;
import com.raltetix.activity16605.common.config.RedisLock;
import com.raltetix.activity16605.common.enums.ActivityEnum;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 代码逻辑服务
 *
 */
@Service
public class ActivityService {

    private static final Logger logger = LoggerFactory.getLogger(ActivityService.class);

    @Autowired
    ActivityRepository activityRepository;

    /**
     * 从配置文件获取活动开始时间
     */
    @Value("${activity.start-time}")
    private String startTime;

    /**
     * 从配置文件获取活动结束时间
     */
    @Value("${activity.end-time}")
    private String endTime;

    /**
     * 注入Redis锁 工具
     */
    @Autowired
    private RedisLock redisLock;

    /**
     * Redis锁时间限制 10S
     */
    private final int TIMEOUT = 10 * 1000;

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Masked-number prefixes and prize labels that randomPrizeUser picks from at random.
     */
    private static List<String> phonePrefixList = null;

    private static List<String> prizeInfoList = null;

    static {
        phonePrefixList = Arrays.asList("133", "153", "173", "177", "180", "181", "189", "199", "191");
        prizeInfoList = Arrays.asList("1元话费", "2元话费", "5元话费", "10元话费", "20元话费", "50元话费", "100元话费");
    }

    /**
     * 检查是否首次绑定
     *
     * @param phoneNum 传递的手机号
     * @return 是否首次绑定
     */
    public Boolean checkIsFirstBind(String phoneNum) throws WrappedException {
        // The region check runs first, so a failing number gets NOT_BEIJING_USER and the
        // first-bind query is never made.
        Boolean isExistBindNum = activityRepository.checkIsBeiJingUser(phoneNum);
        if (!isExistBindNum) {
            throw new WrappedException(ActivityEnum.NOT_BEIJING_USER);
        }
        Boolean isFirstBind = false;
        // A repository error is logged and swallowed, leaving false, which frontCheck reports as
        // NOT_FIRST_BIND.
        try {
            isFirstBind = activityRepository.checkIsFirstBind(phoneNum, startTime);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("判断是否首次绑定出现异常:{}", e.getMessage());
        }
        return isFirstBind;
    }


    /**
     * 检查活动时间，未开始或已结束时抛出异常
     *
     * @throws WrappedException 异常信息
     */
    public void checkActivityTime() throws WrappedException {
        if (StringUtils.isBlank(startTime) || StringUtils.isBlank(endTime)) {
            throw new WrappedException("无法获取活动时间,请稍后再试");
        }
        // These copies read the fields; the locals declared below share their names and hide the
        // fields from then on.
        String startStr = startTime + "";
        String endStr = endTime + "";
        // Both config values must match this pattern exactly, or parse throws
        // DateTimeParseException rather than WrappedException.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime startTime = LocalDateTime.parse(startStr, dateTimeFormatter);
        LocalDateTime endTime = LocalDateTime.parse(endStr, dateTimeFormatter);
        //判断活动是否已经开始
        boolean isBefore = LocalDateTime.now().isBefore(startTime);
        // isBefore and isAfter are strict, so a request at exactly the start or end instant
        // passes.
        if (isBefore) {
            throw new WrappedException(ActivityEnum.ACTIVITY_NOT_START);
        }
        //判断活动是否已经结束
        boolean isAfter = LocalDateTime.now().isAfter(endTime);
        if (isAfter) {
            throw new WrappedException(ActivityEnum.ACTIVITY_END);
        }
    }

    /**
     * 提前检查条件，用于判断按钮是否可点击
     *
     * @param openId 用户唯一id
     */
    public void frontCheck(String openId, String phoneNum) throws WrappedException {
        //判断是否关注
        if (!activityRepository.isSubscribe(openId)) {
            // The checks run in this order and the first failure decides the error; when every
            // check passes it still throws NO_STOCK, so this method never returns normally.
            throw new WrappedException(ActivityEnum.NO_SUBSCRIBE);
        }
        //判断是否有绑定记录
        if (!activityRepository.isBind(openId)) {
            throw new WrappedException(ActivityEnum.NO_BIND);
        }
        //判断活动时间
        checkActivityTime();
        //判断是否首次绑定
        if (!checkIsFirstBind(phoneNum)) {
            throw new WrappedException(ActivityEnum.NOT_FIRST_BIND);
        }
        //所有条件通过后仍提示无库存
        throw new WrappedException(ActivityEnum.NO_STOCK);
    }

    /**
     * 抽奖
     *
     * @param openId
     * @param phoneNum
     * @throws WrappedException
     */
    public Prize prize(String openId, String phoneNum) throws WrappedException {
        // The lock value is an expiry time ten seconds ahead, and the same value is passed to
        // unlock; a second request for the same phone while the lock is held gets TO_HOT instead
        // of waiting.
        String userKey = RedisKeys.USER_LOCK + phoneNum; // lockId 也就是当前点击按钮的用户,用户身份进行排队
        String userKeyTimeOut = String.valueOf(System.currentTimeMillis() + TIMEOUT);
        if (!redisLock.lock(userKey, userKeyTimeOut)) {
            throw new WrappedException(ActivityEnum.TO_HOT);
        }
        Prize prize = null;
        //判断是否已经中过奖
        try {
            // This check sits inside the try so that the finally block releases the lock on every
            // exit, including this exception.
            boolean isPrize = activityRepository.isPrize(phoneNum, openId);
            if (isPrize) {
                throw new WrappedException(ActivityEnum.ALREADY_PRIZE);
            }
            // Popping removes the prize from the Redis list; when the insert below affects no row, it
            // is pushed back.
            prize = getRedisPrize();
            //返回用户真正操作数据库后影响的行数
            Integer rowCount = activityRepository.insertPrize(openId, phoneNum, prize.getPrizeId());
            // 插入失败则记录为感谢参与
            if (rowCount < 1) {
                // leftPush puts the prize back at the head, where leftPop reads, so it is the next
                // one drawn; a thank-join row is then stored for this user.
                redisTemplate.opsForList().leftPush(RedisKeys.PRIZE_POOL, JSON.toJSONString(prize));
                recordThankJoin(openId, phoneNum);
                throw new WrappedException(ActivityEnum.NO_STOCK);
            } else {
                // 抽到感谢参与则提示无库存
                if (prize.getPrizeId().equals(10L)) {
                    // A thank-join draw has already been inserted as a row, but the caller gets
                    // NO_STOCK, so a Prize is returned only for a real prize.
                    throw new WrappedException(ActivityEnum.NO_STOCK);
                }
            }
        } finally {
            redisLock.unlock(userKey, userKeyTimeOut);
        }
        return prize;
    }


    /**
     * 记录为感谢参与
     *
     * @param openId
     * @param phoneNum
     * @return
     * @throws WrappedException
     */
    private Prize recordThankJoin(String openId, String phoneNum) throws WrappedException {
        // The insert's row count is ignored, and prize() throws without using the returned object.
        Prize thankJoinPrize = getThankJoinPrize();
        activityRepository.insertPrize(openId, phoneNum, 10L);
        return thankJoinPrize;
    }

    /**
     * 从Redis获取一个奖品 如果没有剩余 则返回 感谢参与
     *
     * @return 奖品实体
     */
    public Prize getRedisPrize() {
        // The size check and the pop are separate calls, so another caller can empty the list in
        // between; the null check below covers that race.
        Long size = redisTemplate.opsForList().size(RedisKeys.PRIZE_POOL);
        if (size > 0) {
            String s = redisTemplate.opsForList().leftPop(RedisKeys.PRIZE_POOL);
            //说明没有奖品了
            if (null == s) {
                return getThankJoinPrize();
            }
            // Each element is the JSON that initStock wrote for one Prize.
            Prize prize = JSONObject.parseObject(s, Prize.class);
            return prize;
        } else {
            return getThankJoinPrize();
        }
    }

    /**
     * 获取感谢参与对象
     *
     * @return
     */
    private Prize getThankJoinPrize() {
        Prize thankJoin = new Prize();
        thankJoin.setPrizeId(10L);
        thankJoin.setPrizeName("谢谢参与");
        return thankJoin;
    }

    /**
     * 初始化Redis奖品库存
     */
    public void initStock() {
        // Keys have the form id##name and values are Integer counts; for example, an entry 3##5元话费
        // mapped to 2 adds two JSON prizes with id 3.
        Map<String, Object> stockByRedis = activityRepository.getNowStock();
        Set<Map.Entry<String, Object>> entries = stockByRedis.entrySet();
        List<String> prizeList = new ArrayList<>();
        for (Map.Entry<String, Object> item : entries) {
            Integer times = (Integer) item.getValue();
            String[] key = item.getKey().split("##");
            for (int i = 0; i < times; i++) {
                Prize prize = new Prize();
                prize.setPrizeId(Long.parseLong(key[0]));
                prize.setPrizeName(key[1]);
                prizeList.add(JSON.toJSONString(prize));
            }
        }
        // 乱序
        Collections.shuffle(prizeList);
        // The shuffle makes leftPop hand out prizes in random order. The push appends to whatever
        // the list already holds, so each call adds the full counts again.
        redisTemplate.opsForList().leftPushAll(RedisKeys.PRIZE_POOL, prizeList);
    }

    /**
     * 获取展示用的随机中奖名单，缓存5分钟
     */
    public List<PrizeUser> randomPrizeUser() {
        // On a cache hit the same list is returned until the five-minute expiry set below.
        String staticPrizeInfo = redisTemplate.opsForValue().get(RedisKeys.STATIC_PRIZE_INFO);
        List<PrizeUser> prizeUserList = new ArrayList<>();
        if (StringUtils.isBlank(staticPrizeInfo)) {
            for (int i = 0; i < 20; i++) {
                String phonePrefix = phonePrefixList.get(new Random().nextInt(phonePrefixList.size()));
                // nextInt(9999) yields 0 to 9998, padded to four digits, so 42 becomes
                // 133****0042.
                String phone = phonePrefix + "****" + String.format("%04d", new Random().nextInt(9999));
                prizeUserList.add(new PrizeUser(phone, prizeInfoList.get(new Random().nextInt(prizeInfoList.size()))));
            }
            redisTemplate.opsForValue().set(RedisKeys.STATIC_PRIZE_INFO, JSON.toJSONString(prizeUserList), 5 * 60, TimeUnit.SECONDS);
        } else {
            prizeUserList = JSONArray.parseArray(staticPrizeInfo, PrizeUser.class);

        }
        return prizeUserList;
    }

}
