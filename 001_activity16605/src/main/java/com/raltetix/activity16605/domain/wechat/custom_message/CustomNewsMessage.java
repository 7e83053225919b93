/*
 * Immutable carrier for one customer-service news message. It holds the recipient's openId plus
 * the title, description, link and picture of its single article, set once in the constructor and
 * only read back through getters.
 */
package com.raltetix.activity16605.domain.wechat.custom_message;

/**
 * 客服图文消息, 只有一篇图文
 */
public class CustomNewsMessage {
    private String openId;
    private String title;
    private String description;
    private String url;
    private String picUrl;

    public CustomNewsMessage(String openId, String title, String description, String url, String picUrl) {
        this.openId = openId;
        this.title = title;
        this.description = description;
        this.url = url;
        this.picUrl = picUrl;
    }

    public String getOpenId() {
        return openId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
