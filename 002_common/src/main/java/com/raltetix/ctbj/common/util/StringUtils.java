/*
 * Forwards both checks to Apache Commons Lang, where null, empty and whitespace-only text all
 * count as blank.
 */
package com.raltetix.ctbj.common.util;

public class StringUtils {

    public static boolean isBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isBlank(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
    }
}
