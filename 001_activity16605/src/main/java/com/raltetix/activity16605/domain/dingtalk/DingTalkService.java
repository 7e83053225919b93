/*
 * Builds the previous day's statistics report from the repository and posts it as a text message
 * to a signed group-chat webhook. The signature is HMAC-SHA256, keyed by the secret, over the
 * timestamp, a newline and the secret; it is Base64-encoded and then URL-encoded. The same
 * timestamp travels in the query string with the signature. After sending, a task callback is
 * fired when an id and URL are given.
 */
package com.raltetix.activity16605.domain.dingtalk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raltetix.activity16605.common.util.ProxyRestTemplate;
import com.raltetix.activity16605.domain.activity.ActivityRepository;
import com.raltetix.ctbj.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DingTalkService {

    @Value("${dingTalk-webhook-url}")
    private String webhookUrl;

    @Value("${dingTalk-webhook-secret}")
    private String secret;

    @Autowired
    ActivityRepository activityRepository;

    @Autowired
    TaskCallBackService taskCallBackService;

    /**
     * 加签
     *
     * @param timestamp
     * @return
     */
    public String getSign(final Long timestamp) {
        // The timestamp in this string must be the same value sent as the timestamp query
        // parameter.
        String stringToSign = timestamp + "\n" + secret;
        Mac mac = null;
        byte[] signData = new byte[0];
        String sign = "";
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            signData = mac.doFinal(stringToSign.getBytes("UTF-8"));
            sign = URLEncoder.encode(new String(Base64.getEncoder().encode(signData)), "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * 文本信息发送
     *
     * @param paramStr
     */
    public void sendDingTalkMessage(final String paramStr) {
        Long timestamp = System.currentTimeMillis();
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode jsonNode = mapper.createObjectNode();
        // The body becomes
        // {"msgtype":"text","text":{"content":...},"at":{"atMobiles":[],"isAtAll":false}}, so no
        // one is mentioned.
        jsonNode.put("msgtype", "text");
        ObjectNode textJsonNode = new ObjectMapper().createObjectNode();
        textJsonNode.put("content", paramStr);
        jsonNode.put("text", textJsonNode);
        ObjectNode atJsonNode = new ObjectMapper().createObjectNode();
        ArrayNode arrayNode = new ObjectMapper().createArrayNode();
        atJsonNode.put("atMobiles", arrayNode);
        atJsonNode.put("isAtAll", false);
        jsonNode.put("at", atJsonNode);

        // The parameters are joined with "&", so webhookUrl must already contain a query string;
        // the send result is only printed.
        String result = ProxyRestTemplate.postJsonData(webhookUrl + "&timestamp=" + timestamp + "&sign=" + getSign(timestamp), jsonNode.toString());
        System.out.println("发送钉钉消息状态：" + result);
    }

    public void dailyInfoSend(String runtimeTaskId, String callBackUrl) {
        // Despite its name, todayStr holds the date one day before the current date, and that day
        // is the one reported.
        String todayStr = LocalDate.now().plusDays(-1).toString();
        DailyInfo dailyInfo = activityRepository.dailyInfo(todayStr);
        // When the repository returns null, no message is sent, but the callback below still runs.
        if (null != dailyInfo) {
            String content = "【" + todayStr + "】 绑定有礼统计数据 :\n\n";
            content += todayStr + " 新增关注 : " + dailyInfo.getNewSubscribe() + "\n";
            content += todayStr + " 新增绑定 : " + dailyInfo.getNewBind() + "\n";
            content += todayStr + " 中奖人数 : " + dailyInfo.getDailyPrize() + "\n";
            content += "累积中奖人数 : " + dailyInfo.getPrizeCount() + "\n";
            content += "当前剩余库存 : " + dailyInfo.getStockCount() + "\n\n";
            if (null != dailyInfo.getTodayPrizeInfo()) {
                content += todayStr + " 中奖明细:\n";
                // next() moves the row set's cursor, so each breakdown can be read only once.
                while (dailyInfo.getTodayPrizeInfo().next()) {
                    content += dailyInfo.getTodayPrizeInfo().getString("prize_name") + " : " + dailyInfo.getTodayPrizeInfo().getString("prize_count") + "人\n";
                }
                content += "\n\n";
            } else {
                content += todayStr + " 暂无中奖明细信息\n\n";
            }
            if (null != dailyInfo.getSqlRowSet()) {
                content += "累积中奖情况明细:\n";
                while (dailyInfo.getSqlRowSet().next()) {
                    content += dailyInfo.getSqlRowSet().getString("prize_name") + " : " + dailyInfo.getSqlRowSet().getString("prize_count") + "人\n";
                }
            }
            sendDingTalkMessage(content);
        }
        // The callback fires only when both values are non-blank, and it always reports success,
        // whatever the send returned.
        if (StringUtils.isNotBlank(runtimeTaskId) && StringUtils.isNotBlank(callBackUrl)) {
            taskCallBackService.callBack(runtimeTaskId, callBackUrl, true);
        }
    }

}
