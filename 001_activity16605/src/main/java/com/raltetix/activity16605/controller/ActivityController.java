/*
 * Serves HTTP endpoints under /activity for a dice-and-prize activity keyed by phone number, plus
 * two callbacks. Most endpoints reject a blank encrypted phone number, decrypt it with PhoneUtils
 * and pass the plain number to activityRepository or activityService, wrapping the answer in
 * Result. Some bad input returns Result.error(-1, ...), while other bad input throws
 * WrappedException with an ActivityEnum code, so callers see two error shapes. Where an open ID is
 * needed, it is read from the session attribute RedisKeys.OPEN_ID. The scan callback parses posted
 * XML and, for matching subscribe or scan events, sends a news message built by scanSendMessage.
 */
package com.raltetix.activity16605.controller;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.activity16605.common.RedisKeys;
import com.raltetix.activity16605.common.enums.ActivityEnum;
import com.raltetix.activity16605.common.util.PhoneUtils;
import com.raltetix.activity16605.domain.activity.ActivityRepository;
import com.raltetix.activity16605.domain.activity.ActivityService;
import com.raltetix.activity16605.domain.activity.JoinLogDto;
import com.raltetix.activity16605.domain.activity.PrizeUser;
import com.raltetix.activity16605.domain.dingtalk.DingTalkService;
import com.raltetix.activity16605.domain.wechat.TokenService;
import com.raltetix.activity16605.domain.wechat.custom_message.CustomNewsMessage;
import com.raltetix.activity16605.domain.wechat.custom_message.SendCustomMessage;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.Result;
import com.raltetix.ctbj.common.util.StringUtils;
import com.raltetix.ctbj.common.util.XmlUtils;

import java.io.StringReader;
import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.xml.sax.SAXException;

/**
 * 活动接口
 */
@RestController
@RequestMapping("/activity")
public class ActivityController {

    protected final static Logger logger = LoggerFactory.getLogger(ActivityController.class);

    @Autowired
    TokenService tokenService;

    @Autowired
    SendCustomMessage sendCustomMessage;

    @Autowired
    ActivityService activityService;

    @Autowired
    ActivityRepository activityRepository;

    @Autowired
    DingTalkService dingTalkService;


    /*================================================================================*/
    /*=============================   活动通用部分获取   ================================**/
    /*================================================================================*/


    /**
     * 获取用户头像
     *
     * @param session
     * @return
     */
    @GetMapping("head-img")
    public Result getUserHeadImg(HttpSession session) {
        // The open ID is read from the session with no null check, so a session without it passes
        // null on to the repository.
        String openId = (String) session.getAttribute(RedisKeys.OPEN_ID);

        String headImg = activityRepository.getHeadImg(openId);

        return Result.success("获取头像信息成功", headImg);
    }


    /**
     * 前端判断活动时间
     *
     * @param session  会话
     * @param phoneNum 手机号
     * @return
     */
    @PostMapping("/front-check")
    public Result isActivityTime(HttpSession session, String phoneNum) throws WrappedException {
        if (StringUtils.isBlank(phoneNum)) {
            return Result.error(-1, "请求参数错误");
        }

        String openId = (String) session.getAttribute(RedisKeys.OPEN_ID);

        // 手机号解密，存入参与表日志
        String decryptionPhone = PhoneUtils.decryptionPhone(phoneNum);
        // The join log is written before the eligibility check. Any failure here is only logged
        // and swallowed, so frontCheck still runs.
        try {
            activityRepository.insertJoinRecord(new JoinLogDto(openId, decryptionPhone));
        } catch (Exception ex) {
            logger.error("记录参与日志错误: {} === {} ", openId, decryptionPhone);
        }

        // 活动前置检查 用户绑定的号码
        activityService.frontCheck(openId, decryptionPhone);

        // Reached only if frontCheck returns normally. Any exception frontCheck raises propagates
        // out of this method.
        return Result.success("符合条件,可参与活动");
    }

    /**
     * 新增步骤数
     *
     * @return
     */
    @PostMapping("/add-step")
    public Result addStep(String phoneNum, Integer stepNum) throws WrappedException {
        // stepNum is checked for null first, so a missing count never reaches the comparison
        // below, where unboxing null would throw.
        if (StringUtils.isBlank(phoneNum) || Objects.isNull(stepNum)) {
            return Result.error(-1, "请求参数错误....");
        }
        // 电话号码
        String decryptionPhone = PhoneUtils.decryptionPhone(phoneNum);

        // Accepted step counts are 1 to 22 inclusive, so 0 or 23 is rejected. The phone number has
        // already been decrypted by this point.
        if (stepNum < 1 || stepNum > 22) {
            return Result.error(-1, "步数不合法");
        }

        // 插入步骤数
        activityRepository.addStep(decryptionPhone, stepNum);

        return Result.success("新增步骤成功");
    }


    /**
     * Returns the stored step count for the decrypted phone number. No range check applies when
     * reading.
     */
    @GetMapping("/get-step")
    public Result getStep(String phoneNum) throws WrappedException {
        if (StringUtils.isBlank(phoneNum)) {
            return Result.error(-1, "请求参数错误....");
        }
        String decryptionPhone = PhoneUtils.decryptionPhone(phoneNum);
        Integer userStep = activityRepository.getUserStep(decryptionPhone);
        return Result.success("查询步数成功", userStep);
    }


    /**
     * 查询 投骰子次数
     *
     * @param phoneNum 手机号
     * @param num      可选, 取值 0 到 4
     * @return
     */
    @PostMapping("/add-dice-time")
    public Result addDiceTime(String phoneNum, Integer num) throws WrappedException {
        if (StringUtils.isBlank(phoneNum)) {
            throw new WrappedException(ActivityEnum.COMMON_ERROR);
        }

        // num is optional. Null passes straight through to the repository, while a given value
        // must lie in 0 to 4, so 5 or -1 raises COMMON_ERROR.
        if (!Objects.isNull(num) && (num < 0 || num > 4)) {
            throw new WrappedException(ActivityEnum.COMMON_ERROR);
        }

        String decryptionPhone = PhoneUtils.decryptionPhone(phoneNum);

        return Result.success("查询成功", activityRepository.getDickTime(decryptionPhone, num));
    }

    /*================================================================================*/
    /*=============================   活动抽奖板块     ================================**/
    /*================================================================================*/

    /**
     * 点击 投掷骰子
     *
     * @param phoneNum 手机号
     * @param stepNum  步数
     * @param type     类型, 0 或 1
     * @return
     */
    @PostMapping("/start-or-get-dice")
    public Result startDice(String phoneNum, Integer stepNum, Integer type) throws WrappedException {
        if (StringUtils.isBlank(phoneNum) || Objects.isNull(type)) {
            throw new WrappedException(ActivityEnum.COMMON_ERROR);
        }
        // type selects the mode. With 1, a step count in 0 to 22 is required, and unlike add-step,
        // 0 is allowed. With 0, all step checks are skipped, so stepNum may be null.
        if (type != 1 && type != 0) {
            throw new WrappedException(ActivityEnum.COMMON_ERROR);
        }

        if (type == 1) {
            if (Objects.isNull(stepNum)) {
                throw new WrappedException(ActivityEnum.COMMON_ERROR);
            }
            //校验 步骤数
            if (stepNum < 0 || stepNum > 22) {
                throw new WrappedException(ActivityEnum.COMMON_ERROR);
            }
        }

        String decryptionPhone = PhoneUtils.decryptionPhone(phoneNum);
        // The repository builds the JSON payload for both modes. A type 0 call can pass a null
        // stepNum into it.
        JSONObject jsonObject = activityRepository.insertDick(decryptionPhone, stepNum, type);
        return Result.successData(jsonObject);
    }


    /**
     * 参与抽奖接口
     *
     * @param session
     * @param phoneNum
     * @return
     */
    @PostMapping("/join-prize")
    public Result joinPrize(HttpSession session, String phoneNum) throws WrappedException {
        String openId = (String) session.getAttribute(RedisKeys.OPEN_ID);

        if (StringUtils.isBlank(phoneNum)) {
            return Result.error(-1, "请求参数错误....");
        }

        //检查活动时间, 库存已领完
        activityService.checkActivityTime();
        // After checkActivityTime returns, this line always throws NO_STOCK, so this endpoint
        // never answers with success.
        throw new WrappedException(ActivityEnum.NO_STOCK);
    }


    /*================================================================================*/
    /*=============================   活动获得板块     =================================**/
    /*================================================================================*/


    /**
     * 随机获取20条中奖记录
     *
     * @return
     */
    @GetMapping("/get-prize-top-20")
    public Result getPrizeTop20() {

        // Needs no phone number or session and delegates the selection entirely to
        // activityService.randomPrizeUser.
        return Result.success("--查询成功--", activityService.randomPrizeUser());
    }

    /**
     * 获取已中奖的中奖信息;
     *
     * @param phoneNum 手机号
     * @return
     */
    @PostMapping("/my-prize")
    public Result getMyPrizeByPhoneNum(String phoneNum) throws WrappedException {
        if (StringUtils.isBlank(phoneNum)) {
            return Result.error(-1, "请求参数错误");
        }

        //解密手机号
        String decryptionPhone = PhoneUtils.decryptionPhone(phoneNum);

        PrizeUser prizeUser = activityRepository.getPrizeByPhoneNum(decryptionPhone);

        // A null lookup result becomes NO_PRIZE_INFO rather than a success with empty data.
        if (Objects.isNull(prizeUser)) {
            throw new WrappedException(ActivityEnum.NO_PRIZE_INFO);
        }
        return Result.success("获取我的奖品成功", prizeUser);
    }


    /* ----------------------------------------------------------------------------------------
    | 消息回调(衔接推送消息)
    |-----------------------------------------------------------------------------------------*/

    /**
     * 扫码推送消息
     *
     * @param xml
     * @throws WrappedException
     */
    @RequestMapping(value = "/callback/scan", method = RequestMethod.POST)
    public void subscribeCallback(@RequestBody String xml) throws WrappedException {
        Document document;
        try {
            // 禁止 DOCTYPE, 防止外部实体注入
            SAXReader reader = new SAXReader();
            // With this feature set, any DOCTYPE makes read fail, and that failure lands in the
            // catch below.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = reader.read(new StringReader(xml));
        } catch (DocumentException | SAXException ex) {
            // A body that cannot be parsed, or is rejected for a DOCTYPE, ends the request
            // silently with no response body.
            return;
        }

        Element root = document.getRootElement();
        // The event name is lowercased so that "SCAN" and "scan" compare equal in the check below.
        String event = XmlUtils.getTextTrim(root, "Event").toLowerCase();

        // 判断是否为扫码事件
        if (!event.equals("subscribe") && !event.equals("scan"))
            return;

        String openId = XmlUtils.getTextTrim(root, "FromUserName");
        if (StringUtils.isBlank(openId))
            return;

        String eventKey = XmlUtils.getTextTrim(root,"EventKey");

        if (StringUtils.isBlank(eventKey)) {
            return;
        }

        logger.info("eventKey:" + eventKey);

        // Matching is a case-insensitive substring test. An EventKey such as "XY_Activity16605_1"
        // lowercases to contain "activity16605" and triggers the message, while other keys are
        // only logged.
        if (eventKey.toLowerCase().contains("activity16605")) {
            scanSendMessage(openId);
        }
    }


    /* ----------------------------------------------------------------------------------------
    | 每日信息回调
    |-----------------------------------------------------------------------------------------*/

    @PostMapping("daily-info")
    public String dailyInfo(String runtimeTaskId, String callBackUrl) {
        // Passes both request parameters unchanged to dingTalkService and replies with the plain
        // string "ok" unless that call throws.
        dingTalkService.dailyInfoSend(runtimeTaskId, callBackUrl);

        return "ok";
    }


    /**
     * 扫描推送消息:  点击进入活动主页
     *
     * @param openId
     * @throws WrappedException
     */
    public void scanSendMessage(String openId) throws WrappedException {
        String title = "【话费红包】您有一份好运待领取，点我试试手气吧～";

        String description = "首次绑定星河通信公众号抽100元话费";

        // A fresh access token is requested from tokenService for every message sent.
        String token = tokenService.getAccessToken();

        String url = "https://activity-site.example/spa-activity16605";


        String picUrl = "https://images-site.example/image/2021/05/14/590509603670720512.png";

        // Sends the title, description, link and picture to the given open ID. The send result is
        // only logged and is never returned to the caller.
        logger.info("话费加油站, 推送客服消息结果如下:{}",
                sendCustomMessage.sendNews(token, new CustomNewsMessage(openId, title, description, url, picUrl)));
    }

}
