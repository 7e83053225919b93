/*
 * Immutable carrier, with no setters, of an openId and a phone number for one join-log entry.
 */
package com.raltetix.activity16605.domain.activity;

/**
 * 参与日志
 */
public class JoinLogDto {
    private String openId;
    private String phoneNum;

    public JoinLogDto(String openId, String phoneNum) {
        this.openId = openId;
        this.phoneNum = phoneNum;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
