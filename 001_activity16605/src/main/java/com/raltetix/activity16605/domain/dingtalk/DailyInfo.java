/*
 * Carries one day's activity statistics for the daily report built in DingTalkService. It holds
 * counts of new subscribers, new bindings, that day's winners, total winners and remaining stock,
 * plus two row sets that are read by the columns prize_name and prize_count.
 */
package com.raltetix.activity16605.domain.dingtalk;

import org.springframework.jdbc.support.rowset.SqlRowSet;

public class DailyInfo {
    private Integer newSubscribe;

    private Integer newBind;

    private Integer dailyPrize;

    private Integer prizeCount;

    private Integer stockCount;

    /**
     * Cumulative per-prize winner counts; unlike the other fields, this one has package-private
     * access.
     */
    SqlRowSet sqlRowSet;

    /**
     * Per-prize winner counts for the reported day; when it is null, the report prints a no-detail
     * line instead.
     */
    private SqlRowSet todayPrizeInfo;


    public DailyInfo() {
    }

    /**
     * Leaves both row sets null, so a report built from it skips both per-prize breakdowns.
     */
    public DailyInfo(Integer newSubscribe, Integer newBind, Integer dailyPrize, Integer prizeCount, Integer stockCount) {
        this.newSubscribe = newSubscribe;
        this.newBind = newBind;
        this.dailyPrize = dailyPrize;
        this.prizeCount = prizeCount;
        this.stockCount = stockCount;
    }

    public Integer getNewSubscribe() {
        return newSubscribe;
    }

    public void setNewSubscribe(Integer newSubscribe) {
        this.newSubscribe = newSubscribe;
    }

    public Integer getNewBind() {
        return newBind;
    }

    public void setNewBind(Integer newBind) {
        this.newBind = newBind;
    }

    public Integer getDailyPrize() {
        return dailyPrize;
    }

    public void setDailyPrize(Integer dailyPrize) {
        this.dailyPrize = dailyPrize;
    }

    public Integer getPrizeCount() {
        return prizeCount;
    }

    public void setPrizeCount(Integer prizeCount) {
        this.prizeCount = prizeCount;
    }

    public Integer getStockCount() {
        return stockCount;
    }

    public void setStockCount(Integer stockCount) {
        this.stockCount = stockCount;
    }

    public SqlRowSet getSqlRowSet() {
        return sqlRowSet;
    }

    public void setSqlRowSet(SqlRowSet sqlRowSet) {
        this.sqlRowSet = sqlRowSet;
    }

    public SqlRowSet getTodayPrizeInfo() {
        return todayPrizeInfo;
    }

    public void setTodayPrizeInfo(SqlRowSet todayPrizeInfo) {
        this.todayPrizeInfo = todayPrizeInfo;
    }
}
