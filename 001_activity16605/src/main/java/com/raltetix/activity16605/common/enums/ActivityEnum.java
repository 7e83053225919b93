/*
 * Business error codes with user-facing messages for this activity, exposed through EnumBase so
 * shared code can read a numeric code and text from any constant.
 */
package com.raltetix.activity16605.common.enums;

import com.raltetix.ctbj.common.enums.EnumBase;

public enum ActivityEnum implements EnumBase {

    COMMON_ERROR(1660501,"不合法的数据输入"),
    NOT_BEIJING_USER(1660502,"非北京电信用户或用户不存在,无法参与活动.."),
    ACTIVITY_NOT_START(1660503,"活动还未开始"),
    ACTIVITY_END(1660504,"活动已结束"),
    NOT_FIRST_BIND(1660505,"非首次绑定用户,无法参与活动..."),
    NO_PRIZE_INFO(1660506,"当前没有您的中奖信息"),
    NO_SUBSCRIBE(1660507,"用户未关注北京电信"),
    NO_BIND(1660508,"用户未绑定北京电信号码"),
    ALREADY_PRIZE(1660509,"尊敬的用户你已参与过抽奖"),
    NO_STOCK(1660510,"奖品库存不足,下次再来吧"),
    TO_HOT(1660511,"活动太火爆,请稍后再试"),
    NOT_LIGHT_5G(1660512,"未点亮5G"),
    NO_DICE_CHANGE(1660513,"暂无摇骰子机会"),
    DICE_ERROR(1660514,"骰子数据记录错误"),
            ;


    /**
     * Codes run from 1660501 to 1660514 in declaration order, each one distinct; a new constant
     * should take a code not yet used.
     */
    private Integer code;
    private String message;

    ActivityEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
