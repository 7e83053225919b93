/*
 * String-in, string-out arithmetic on BigDecimal; every input goes through new BigDecimal(String),
 * so a null or non-numeric string throws. The one-argument divide scales down by 100, the
 * one-argument multiply scales up by 100, and percentage combines the two.
 */
package com.raltetix.ctbj.common.util;

import java.math.BigDecimal;

public class BigDecimalUtils {

    public static final int MONEY_POINT = 2;
    /**
     * 除以100，保留两位小数
     */
    public static String divide(String value) {
        return divide(value, "100");
    }

    public static String divide(String value1, String value2) {
        return divide(value1, value2, MONEY_POINT);
    }

    public static String divide(String value1, String value2, int scale) {
        BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        // Rounds half-up to scale places: divide("1","3") gives "0.33" and divide("12345") gives
        // "123.45"; a zero divisor throws ArithmeticException.
        return v1.divide(v2, scale, BigDecimal.ROUND_HALF_UP).toString();
    }

    public static String add(String value1, String value2) {
        BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        return v1.add(v2).toString();
    }

    public static String multiply(String value1) {
        return multiply(value1, new BigDecimal(100).toString(), 0);
    }

    public static Integer intMultiply(String value1) {
        // Parses the 0-scale product, so "1.23" becomes 123; a product beyond int range throws
        // NumberFormatException.
        return Integer.parseInt(multiply(value1, new BigDecimal(100).toString(), 0));
    }

    public static Integer intMultiply(BigDecimal value1) {
        return Integer.parseInt(multiply(value1.toString(), new BigDecimal(100).toString(), 0));
    }

    public static String multiply(String value1, String value2) {
        return multiply(value1, value2, 0);
    }

    public static String multiply(String value1, String value2, int scale) {
        BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        // setScale has no rounding mode, so it throws ArithmeticException when non-zero digits
        // would be dropped: multiply("1.234") gives 123.400, which cannot shrink to 0 places.
        return v1.multiply(v2).setScale(scale).toString();
    }

    public static int compareTo(String value1, String value2) {
        BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        // Compares by value regardless of scale, so "2.0" against "2" gives 0.
        return v1.compareTo(v2);
    }

    public static String percentage(String value1, String value2) {
        // A zero or negative denominator returns "100" without dividing; otherwise the quotient is
        // rounded to two places before scaling, so ("1","3") gives 0.33 and then "33".
        if (compareTo(value2, "0") > 0) {
            return multiply(divide(value1, value2), "100");
        } else {
            return "100";
        }
    }

    public static String subtract(String value1, String value2) {
        BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        return v1.subtract(v2).toString();
    }

}
