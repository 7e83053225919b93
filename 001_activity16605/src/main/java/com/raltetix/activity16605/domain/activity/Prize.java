/*
 * Holds a prize id and display name; ActivityService stores it as JSON in the Redis pool, and id
 * 10 marks the thank-join entry.
 */
package com.raltetix.activity16605.domain.activity;

public class Prize {

    private Long prizeId;

    private String prizeName;

    public Prize() {
    }

    public Prize(Long prizeId, String prizeName) {
        this.prizeId = prizeId;
        this.prizeName = prizeName;
    }

    public Long getPrizeId() {
        return prizeId;
    }

    public String getPrizeName() {
        return prizeName;
    }

    public void setPrizeId(Long prizeId) {
        this.prizeId = prizeId;
    }

    public void setPrizeName(String prizeName) {
        this.prizeName = prizeName;
    }

}
