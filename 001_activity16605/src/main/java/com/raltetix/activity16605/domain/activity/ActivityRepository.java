/*
 * Data access for activity16605, split across two databases. The main template reads the shared
 * user tables (subscription, phone binding, bind history, avatar), and the activity template reads
 * and writes this activity's own tables (join log, awards, prize stock, step log and dice log).
 * Callers use the boolean checks to decide eligibility, then record joins, awards, steps and dice
 * use. Dice slot flags set through getDickTime raise the roll allowance that insertDick enforces,
 * so the two methods share the dice-log row for a phone number. The only shared in-memory state is
 * the static date formatter.
 */
package com.raltetix.activity16605.domain.activity;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.activity16605.common.enums.ActivityEnum;
import com.raltetix.activity16605.domain.dingtalk.DailyInfo;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.SnowFlake;
import com.raltetix.ctbj.common.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityRepository {
    /**
     * Used by every query on the wx_user and wx_user_bind tables.
     */
    @Autowired
    @Qualifier("mainJdbcTemplate")
    JdbcTemplate mainJdbcTemplate;
    /**
     * Used by every query and update on the activity16605_ tables.
     */
    @Autowired
    @Qualifier("activityJdbcTemplate")
    JdbcTemplate activityJdbcTemplate;
    @Autowired
    @Qualifier("activityNamedParameterJdbcTemplate")
    NamedParameterJdbcTemplate activityNamedParameterJdbcTemplate;
    @Autowired
    @Qualifier("mainNamedParameterJdbcTemplate")
    NamedParameterJdbcTemplate mainNamedParameterJdbcTemplate;

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is wrapped in
     * synchronized (format).
     */
    private static SimpleDateFormat format = null;
    static {
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 判断用户是否为第一次注册
     */
    public Boolean checkIsFirstBind(String phoneNum,String startTime) throws ParseException {
        /**
         * 查询当前用户的全部绑定记录
         * 判断当前用户是否满足以下条件
         * 1. 当前用户退订并注销，则统计值为0
         * 2. 换机： 记录数超过1条
         * 3. 绑定时间需要在活动时间之后
         */
        String sql = "select count(1) total,count(ubl_action=1 OR NULL) bind_action,count(ubl_action=0 OR NULL) unbind_action,MAX(ubl_createtime) ubl_createtime from wx_user_bind_log where " +
                "ubl_bind_identity = ? and ubl_bind_type = 1 GROUP BY ubl_bind_identity";
        // The query groups all phone-binding history rows for this number into one summary row.
        // When the number has no history there is no row, and the method returns false.
        SqlRowSet sqlRowSet = mainJdbcTemplate.queryForRowSet(sql, phoneNum);
        if (sqlRowSet.next()) {
            String total = sqlRowSet.getString("total");
            if(StringUtils.isNotBlank(total)) {
                int totalCount = Integer.parseInt(total);
                // Exactly one history record must exist, and it must be a bind (ubl_action=1). For
                // example, a bind followed by an unbind gives total 2 and is rejected, as is a
                // single unbind record.
                if (totalCount == 1) {
                    String bindAction = sqlRowSet.getString("bind_action");
                    if(StringUtils.isNotBlank(bindAction)) {
                        int bindCount = Integer.parseInt(bindAction);
                        if(bindCount > 0){
                            String createTime = sqlRowSet.getString("ubl_createtime");
                            /**
                             * 判断绑定时间是否在活动时间之后
                             */
                            if(!Objects.isNull(createTime)) {
                                // With a single record, MAX(ubl_createtime) is that bind's own
                                // time.
                                return isActivityAfterBind(startTime, createTime);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * startTimeStr must match "yyyy-MM-dd HH:mm:ss" exactly, or LocalDateTime.parse throws
     * DateTimeParseException. A bind at the very same second as the start returns false, because
     * isAfter is strict.
     */
    private boolean isActivityAfterBind(String startTimeStr, String bindTimeStr) throws ParseException {
        // Round-tripping through SimpleDateFormat reduces the database timestamp text to exactly
        // "yyyy-MM-dd HH:mm:ss". parse reads only the leading date and ignores any trailing
        // fraction such as ".0", which LocalDateTime.parse below would reject.
        // The formatter is shared by all requests, so it is used by one thread at a time.
        synchronized (format) {
            bindTimeStr = format.format(format.parse(bindTimeStr));
        }
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime startTime = LocalDateTime.parse(startTimeStr, dateTimeFormatter);
        LocalDateTime bindTime = LocalDateTime.parse(bindTimeStr, dateTimeFormatter);
        return bindTime.isAfter(startTime);
    }

    /**
     * 根据手机号判断是否为北京用户
     */
    public Boolean checkIsBeiJingUser(String phoneNum) {
        //判断是北京用户
        String sql = "select ubi_bind_identity from wx_user_bind_info where ubi_bind_identity=? and ubi_area='010' GROUP BY ubi_bind_identity";
        // Any matching binding row counts; GROUP BY folds duplicate bindings for the phone into a
        // single row.
        SqlRowSet sqlRowSet = mainJdbcTemplate.queryForRowSet(sql, phoneNum);
        if(sqlRowSet.next()){
            return true;
        }
        return false;
    }

    /**
     * 插入用户的参与信息
     */
    public void insertJoinRecord(JoinLogDto joinLogDto) {
        // No earlier record is checked, so each call adds a new row. The id comes from SnowFlake,
        // and join_time comes from the database clock.
        String sql = "insert into activity16605_join_log (join_id,open_id,phone_num,join_time) values (?,?,?,now())";
        activityJdbcTemplate.update(sql,
                SnowFlake.instance().nextId(),
                joinLogDto.getOpenId(),
                joinLogDto.getPhoneNum());
    }


    /**
     * 查询该用户是否中奖
     */

    public boolean isPrize(String phoneNum,String openId) {
        // Matches award rows either by phone or by openId, so a row may belong to another phone
        // that shares this openId.
        String sql = "select open_id,phone_num from activity16605_award_info where phone_num=? or open_id=?";
        SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql, phoneNum,openId);
        // Moving to the last row makes getRow() return the row count; for an empty result it
        // returns 0.
        sqlRowSet.last();
        int row = sqlRowSet.getRow();
        if(row <= 0){
            return false;
        } else {
            // Moving back by the row count places the cursor before the first row again, so the
            // next() call below reads row one.
            sqlRowSet.relative(-row);
            // Two or more matching rows always count as having won.
            if(row != 1){
                return true;
            }
            sqlRowSet.next();
            String dataPhoneNum = sqlRowSet.getString("phone_num");
            // A single row counts only if its phone matches. For example, one row found by openId
            // but holding a different phone returns false.
            if(phoneNum.equals(dataPhoneNum)){
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns a map keyed "prize_id##prize_name" with the stock as value; for example, prize 3
     * named X gives key "3##X". An empty table gives an empty map.
     */
    public Map<String,Object> getNowStock() {
        try {
            String sql = "select * from activity16605_prize_info";
            SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql);
            Map<String,Object> map = new HashMap<>();
            while (sqlRowSet.next()) {
                map.put(sqlRowSet.getLong("prize_id")+"##"+sqlRowSet.getString("prize_name"),sqlRowSet.getInt("prize_stock"));
            }
            return map;
        } catch (Exception e){
            // Callers receive null rather than an exception when the query fails.
            return null;
        }
    }

    /**
     * Returns the affected row count from the insert.
     */
    public Integer insertPrize(String openId, String phoneNum, Long prizeId) throws WrappedException {
        String sql = "insert into activity16605_award_info(award_id,open_id,prize_id,phone_num,create_time) values(?,?,?,?,now())";
        Integer rowCount = null;
        try {
            rowCount = activityJdbcTemplate.update(sql, SnowFlake.instance().nextId(), openId, prizeId, phoneNum);
            return rowCount;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure of the insert, whatever its cause, is reported to the caller as
            // ActivityEnum.NO_STOCK, after its stack trace is printed.
            throw new WrappedException(ActivityEnum.NO_STOCK);
        }
    }

    public String getHeadImg(String openId) {
        String sql = "select u_headimgurl from wx_user where u_openid=?";
        SqlRowSet sqlRowSet = mainJdbcTemplate.queryForRowSet(sql, openId);
        if (sqlRowSet.next()) {
            return sqlRowSet.getString("u_headimgurl");
        }
        // A fixed default image is returned when the openId has no wx_user row.
        return "https://static.example/image/2020/12/21/16085409332026028.jpg";
    }

    public PrizeUser getPrizeByPhoneNum(String phoneNum) {
        // Award rows with prize_id 10 are excluded. The left join keeps an award even when its
        // prize row is missing, in which case prize_amount reads as null.
        String sql = "select phone_num,prize_amount,a.create_time from (select * from activity16605_award_info where phone_num=? and prize_id <> 10) a " +
                "left join activity16605_prize_info b on a.prize_id = b.prize_id ";
        SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql, phoneNum);
        // Only the first matching award is returned; null means the phone has no qualifying award.
        if(sqlRowSet.next()) {
            return new PrizeUser(
                    sqlRowSet.getString("phone_num"),
                    sqlRowSet.getString("prize_amount"),
                    sqlRowSet.getTimestamp("create_time")
            );
        } else {
            return null;
        }
    }

    /**
     * 查询用户是否关注公众号
     */
    public boolean isSubscribe(String openId) {
        String sql = "select u_openid from wx_user where u_subscribe = 1 and u_openid=?";
        SqlRowSet sqlRowSet = mainJdbcTemplate.queryForRowSet(sql, openId);
        if (sqlRowSet.next()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBind(String openId) {
        // Checks by openId rather than phone, with the same ubi_area='010' filter as
        // checkIsBeiJingUser.
        String sql = "select ubi_openid from wx_user_bind_info where ubi_openid=? and ubi_area='010'";
        SqlRowSet sqlRowSet = mainJdbcTemplate.queryForRowSet(sql, openId);
        if (sqlRowSet.next()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * activityTime must be a "yyyy-MM-dd" string, because each daily query compares it to
     * DATE_FORMAT(..., '%Y-%m-%d').
     */
    public DailyInfo dailyInfo(String activityTime) {
        DailyInfo dailyInfo = new DailyInfo();
        // New subscribers are counted by whether their QR scene string contains the activity code.
        String sql1 = "select count(1) from wx_user where u_qr_scene_str like '%activity16605%' and DATE_FORMAT(u_createtime,'%Y-%m-%d') = ?";
        Integer newSubscribe = mainJdbcTemplate.queryForObject(sql1, Integer.class, activityTime);
        dailyInfo.setNewSubscribe(newSubscribe);

        String sql2 = "select count(1) from wx_user_bind_info where ubi_channel = 'activity16605' and DATE_FORMAT(ubi_createtime,'%Y-%m-%d') = ?";
        Integer newBind = mainJdbcTemplate.queryForObject(sql2, Integer.class, activityTime);
        dailyInfo.setNewBind(newBind);

        String sql3 = "select count(1) from activity16605_award_info where prize_id <> 10 and DATE_FORMAT(create_time,'%Y-%m-%d') = ?";
        Integer dailyPrizeCount = activityJdbcTemplate.queryForObject(sql3, Integer.class, activityTime);
        dailyInfo.setDailyPrize(dailyPrizeCount);

        String sql4 = "select count(1) from activity16605_award_info where prize_id <> 10";
        Integer totalPrize = activityJdbcTemplate.queryForObject(sql4, Integer.class);
        dailyInfo.setPrizeCount(totalPrize);

        // The remaining stock is the fixed total 17260 minus all awards outside prize 10; for
        // example, 260 awards leave 17000.
        dailyInfo.setStockCount(17260-totalPrize);

        String sql5 = "select prize_name,prize_count from (select prize_id,count(1) prize_count from activity16605_award_info group by prize_id HAVING prize_id <> 10) a " +
                "left join activity16605_prize_info  b on a.prize_id = b.prize_id";
        SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql5);
        // The row set itself is stored in DailyInfo, so the per-prize rows are read later by
        // whoever uses DailyInfo.
        dailyInfo.setSqlRowSet(sqlRowSet);

        String sql6 = "select prize_name,prize_count from (select prize_id,count(1) prize_count from activity16605_award_info where DATE_FORMAT(create_time,'%Y-%m-%d')=? group by prize_id HAVING prize_id <> 10) a " +
                "left join activity16605_prize_info  b on a.prize_id = b.prize_id";

        // This has the same per-prize breakdown as sql5, but limited to awards created on
        // activityTime.
        SqlRowSet sqlRowSet1 = activityJdbcTemplate.queryForRowSet(sql6, activityTime);
        dailyInfo.setTodayPrizeInfo(sqlRowSet1);
        return dailyInfo;
    }

    public void addStep(String phoneNum, Integer step) {
        // Upsert by phone: an existing row only has its step_num and update_time overwritten.
        String sql = "select phone_num from activity16605_step_log where phone_num = ?";
        SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql, phoneNum);
        if(sqlRowSet.next()) {
            //如果存在上传记录，则更新
            String sql1 = "update activity16605_step_log set step_num = ?,update_time=now() where phone_num = ?";
            activityJdbcTemplate.update(sql1,step,phoneNum);
            return;
        }
        // The first upload for a phone creates the row, with create_time and update_time both set
        // to now.
        String sql3 = "insert into activity16605_step_log (step_id,phone_num,step_num,create_time,update_time) values(?,?,?,now(),now())";
        activityJdbcTemplate.update(sql3, SnowFlake.instance().nextId(), phoneNum, step);
    }

    public Integer getUserStep(String phoneNum) {
        // Reads step_num from the dice-log row, which insertDick writes, not from the step log
        // that addStep writes; a missing row gives 0.
        String sql = "select step_num from activity16605_dick_log where phone_num = ?";
        SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql, phoneNum);
        if(sqlRowSet.next()) {
            return sqlRowSet.getInt("step_num");
        } else {
            return 0;
        }
    }

    /**
     * Returns the five slot flags dick_0..dick_4 as 0 or 1. When num is null the flags are only
     * read. Otherwise slot num is marked clicked. num is joined into the column name, so it must
     * be 0 to 4.
     */
    public List<Integer> getDickTime(String phoneNum,Integer num) throws WrappedException {
        String sql = "select * from activity16605_dick_log where phone_num = ?";
        SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql, phoneNum);
        List<Integer> result = new ArrayList<>();
        if(!Objects.isNull(num)) {
            if(sqlRowSet.next()){
                // The flag is read before any update, so an already-clicked slot is left unchanged
                // and the stored flags are returned.
                int isClick = sqlRowSet.getInt("dick_"+num);
                if(isClick == 0){
                    //未点击
                    String sql2 = "update activity16605_dick_log set dick_"+num+"=1 where phone_num = ?";
                    activityJdbcTemplate.update(sql2, phoneNum);
                    // The row set still holds the values from before the update, so slot num is
                    // forced to 1 in the result.
                    for(int i=0;i<5;i++) {
                        if(num.intValue()==i){
                            result.add(1);
                        } else {
                            result.add(sqlRowSet.getInt("dick_"+i));
                        }
                    }
                } else {
                    for(int i=0;i<5;i++) {
                        result.add(sqlRowSet.getInt("dick_"+i));
                    }
                }
            } else {
                //未点击
                String sql1 = "insert into activity16605_dick_log (record_id,phone_num,dick_"+num+",create_time,update_time) values(?,?,1,now(),now())";
                try {
                    // No row yet: the insert creates one with only slot num set; for example,
                    // num=2 returns [0,0,1,0,0].
                    int update = activityJdbcTemplate.update(sql1, SnowFlake.instance().nextId(), phoneNum);
                    if(update < 1){
                        throw new WrappedException(ActivityEnum.DICE_ERROR);
                    } else {
                        for(int i=0;i<5;i++) {
                            if(i==num){
                                result.add(1);
                            } else {
                                result.add(0);
                            }
                        }
                    }
                } catch (Exception e) {
                    // This catch also wraps the WrappedException thrown above when no row is
                    // inserted, so every insert failure surfaces as DICE_ERROR.
                    throw new WrappedException(ActivityEnum.DICE_ERROR);
                }
            }
        } else {
            // Read-only path: a phone with no dice row reports five zeros.
            if(sqlRowSet.next()){
                for(int i=0;i<5;i++) {
                    result.add(sqlRowSet.getInt("dick_"+i));
                }
            } else {
                for(int i=0;i<5;i++) {
                    result.add(0);
                }
            }
        }
        return result;
    }

    /**
     * type must not be null, because it is unboxed for the == 1 test. Type 1 spends one roll and
     * stores stepNum. Any other type only reports the remaining rolls, the stored steps and the
     * rolls used, the last under "dueNum".
     */
    public JSONObject insertDick(String phoneNum,Integer stepNum,Integer type) throws WrappedException {
        String sql = "select * from activity16605_dick_log where phone_num =?";
        SqlRowSet sqlRowSet = activityJdbcTemplate.queryForRowSet(sql, phoneNum);
        JSONObject jsonObject = new JSONObject();
        if(type == 1) {
            if(sqlRowSet.next()) {
                // Allowance is one roll plus one per clicked slot. For example, two flags set give
                // cloudStartTime 3.
                int cloudStartTime = 1;
                for (int i=0;i<5;i++) {
                    if(1 == sqlRowSet.getInt("dick_"+i)){
                        cloudStartTime++;
                    }
                }
                int nowTime = sqlRowSet.getInt("dick_time");
                // Once used rolls (dick_time) reach the allowance, no roll is left. For example,
                // allowance 3 with dick_time 3 is refused.
                if(cloudStartTime <= nowTime){
                    throw new WrappedException(ActivityEnum.NO_DICE_CHANGE);
                } else {
                    // The update only counts while dick_time is still below the allowance, so two
                    // concurrent calls cannot both use the last chance.
                    String sql1 = "update activity16605_dick_log set step_num = ? ,dick_time = dick_time+1 where phone_num = ? and dick_time < ?";
                    if (activityJdbcTemplate.update(sql1,stepNum,phoneNum,cloudStartTime) < 1) {
                        throw new WrappedException(ActivityEnum.NO_DICE_CHANGE);
                    }
                    // Remaining rolls after this one: with allowance 3 and dick_time 2, the result
                    // is 3-(2+1)=0, and dueTime becomes 3.
                    jsonObject.put("dickTime", cloudStartTime-(nowTime + 1));
                    jsonObject.put("dueTime", nowTime+1);
                }
            } else {
                // A phone's first roll creates the row with dick_time 1 and no slot flags, so its
                // allowance of 1 is used up at once.
                String sql2 = "insert into activity16605_dick_log (record_id,phone_num,step_num,dick_time,create_time,update_time) values(?,?,?,1,now(),now())";
                int update = activityJdbcTemplate.update(sql2, SnowFlake.instance().nextId(), phoneNum, stepNum);
                if(update < 1){
                    throw new WrappedException(ActivityEnum.DICE_ERROR);
                } else {
                    jsonObject.put("dickTime", 0);
                    jsonObject.put("dueTime", 1);
                }
            }
            jsonObject.put("stepNum", stepNum);
        } else {
            if(sqlRowSet.next()) {
                int cloudStartTime = 1;
                for (int i=0;i<5;i++) {
                    if(1 == sqlRowSet.getInt("dick_"+i)){
                        cloudStartTime++;
                    }
                }
                int nowTime = sqlRowSet.getInt("dick_time");
                int dStepNum = sqlRowSet.getInt("step_num");
                // Remaining rolls are reported without consuming one; for example, a phone with no
                // flags and no rolls used would show 1.
                jsonObject.put("dickTime", cloudStartTime-nowTime);
                jsonObject.put("stepNum",dStepNum);
                jsonObject.put("dueNum", nowTime);
            } else {
                jsonObject.put("dickTime", 1);
                jsonObject.put("stepNum",0);
                jsonObject.put("dueNum",0);
            }
        }
        return jsonObject;
    }

}
