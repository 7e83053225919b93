/*
 * Pairs a masked phone number with a prize name for display lists, with optional prize id and date
 * fields.
 */
package com.raltetix.activity16605.domain.activity;

import java.util.Date;

public class PrizeUser {
    private String phoneNum;
    private String prizeName;
    /**
     * prizeId is a String here, while Prize uses Long; the constructors never set it, so it stays
     * null unless the setter is called.
     */
    private String prizeId;
    private Date dateTime;

    /**
     * randomPrizeUser uses this constructor, which leaves dateTime and prizeId null.
     */
    public PrizeUser(String phoneNum, String prizeName) {
        this.phoneNum = phoneNum;
        this.prizeName = prizeName;
    }

    public PrizeUser(String phoneNum, String prizeName, Date dateTime) {
        this.phoneNum = phoneNum;
        this.prizeName = prizeName;
        this.dateTime = dateTime;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPrizeName() {
        return prizeName;
    }

    public void setPrizeName(String prizeName) {
        this.prizeName = prizeName;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getPrizeId() {
        return prizeId;
    }

    public void setPrizeId(String prizeId) {
        this.prizeId = prizeId;
    }
}
