/*
 * Decrypts an encrypted phone value with AesHexUtils and throws a checked WrappedException when
 * the result is blank, so callers never receive an empty number.
 */
package com.raltetix.activity16605.common.util;

import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.util.AesHexUtils;
import com.raltetix.ctbj.common.util.StringUtils;

public class PhoneUtils {

    public static String decryptionPhone(String phone) throws WrappedException{
        phone = AesHexUtils.decryption(phone);
        if(StringUtils.isBlank(phone)){
            throw new WrappedException("获取手机号码失败...");
        }
        return phone;
    }
}
