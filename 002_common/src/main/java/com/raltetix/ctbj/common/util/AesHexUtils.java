/*
 * Turns hex text from the front end back into a UTF-8 string: the hex is decoded to bytes, then
 * AES in ECB mode with PKCS5 padding decrypts them under the fixed KEY.
 */
package com.raltetix.ctbj.common.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.hutool.core.util.HexUtil;

/**
 * 前端传来的数据: AES/ECB/PKCS5Padding 加密后转十六进制
 */
public class AesHexUtils {

    private static final String KEY = "ctbj-common-aes1";

    /**
     * 解密, 无法解密时返回 null
     */
    public static String decryption(String hex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The UTF-8 bytes of KEY are the AES key, so KEY must stay 16, 24 or 32 bytes long or
            // init throws, which also ends in null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(HexUtil.decodeHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Hex, cipher and padding failures all land here alike, so a caller cannot tell bad
            // input from a bad key.
            return null;
        }
    }
}
