/*
 * Sends a WeChat customer-service news message with a single article to one user. sendNews builds
 * the JSON body with touser, msgtype "news" and a news object holding the articles array. send
 * puts the access token into the configured URL pattern, posts the body and returns the raw
 * response text.
 */
package com.raltetix.activity16605.domain.wechat.custom_message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raltetix.ctbj.common.util.RestTemplateUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SendCustomMessage {
    @Value("${custom.send}")
    private String customSendUrl;

    public String sendNews(String token, CustomNewsMessage customNewsMessage) {
        //请求参数JsonObject组装
        JSONObject data = new JSONObject();
        JSONObject news = new JSONObject();
        data.put("touser", customNewsMessage.getOpenId());
        data.put("msgtype", "news");
        data.put("news", news);
        JSONObject articlesNode = new JSONObject();
        articlesNode.put("title", customNewsMessage.getTitle());
        articlesNode.put("description", customNewsMessage.getDescription());
        articlesNode.put("url", customNewsMessage.getUrl());
        articlesNode.put("picurl", customNewsMessage.getPicUrl());
        JSONArray articles = new JSONArray();
        // The array holds exactly one article, taken from the message's title, description, url
        // and picUrl.
        articles.add(articlesNode);
        news.put("articles", articles);
        return this.send(token, data);
    }

    private String send(String token, JSONObject data) {
        // The token replaces the pattern's first %s; a pattern without one leaves the token out of
        // the URL.
        String sendUrl = String.format(customSendUrl, token);
        return RestTemplateUtils.postJsonData(sendUrl, data.toJSONString());
    }
}
