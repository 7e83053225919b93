/*
 * Unit tests for EnumUtils, BigDecimalUtils and CalendarUtils, with Color as a two-item EnumBase
 * to look up. They pin the code lookups with and without a default, the money helpers' half-up
 * rounding and fixed scales, and the date parsing, formatting and month-list helpers, several of
 * which read the current clock, so those checks are built relative to now.
 */
package com.raltetix.ctbj.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltetix.ctbj.common.enums.EnumBase;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;
import com.raltetix.ctbj.common.util.BigDecimalUtils;
import com.raltetix.ctbj.common.util.CalendarUtils;
import com.raltetix.ctbj.common.util.EnumUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * Codes 1 and 2 leave 3 as a code that no item has.
     */
    enum Color implements EnumBase {
        RED(1, "红"), GREEN(2, "绿");

        private final Integer code;
        private final String message;

        Color(Integer code, String message) {
            this.code = code;
            this.message = message;
        }

        public Integer getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    @Test
    void enumLookupByCode() {
        assertEquals(Color.GREEN, EnumUtils.getByCode(Color.class, 2));
        assertNull(EnumUtils.getByCode(Color.class, 3));
        // With no match the three-argument lookup gives the default, the two-argument one null,
        // and getByCodeReq throws.
        assertEquals(Color.RED, EnumUtils.getByCode(Color.class, 3, Color.RED));
        WrappedRuntimeException missing = assertThrows(WrappedRuntimeException.class, () -> EnumUtils.getByCodeReq(Color.class, 3));
        assertEquals(1000, missing.getCode());
        assertEquals("枚举“" + Color.class + "”中没有找到 code 为“3”的项。", missing.getMessage());
        // getItems lists items in declaration order as maps of text from the message and value
        // from the code, so index 1 is GREEN.
        assertEquals("绿", EnumUtils.getItems(Color.class).get(1).get("text"));
        assertEquals(2, EnumUtils.getItems(Color.class).get(1).get("value"));
    }

    @Test
    void moneyRoundsHalfUpAndKeepsItsScale() {
        // One argument divides by 100 to two places, half up: 1234.5 / 100 = 12.345 becomes 12.35.
        assertEquals("12.35", BigDecimalUtils.divide("1234.5"));
        // Two arguments keep two places, so 1 / 3 gives 0.33; a third argument sets the scale, so
        // 2 / 3 gives 0.667.
        assertEquals("0.33", BigDecimalUtils.divide("1", "3"));
        assertEquals("0.667", BigDecimalUtils.divide("2", "3", 3));
        // multiply scales by 100 to a whole number and will not round: 12.34 gives 1234, while
        // 12.345 would need rounding and throws.
        assertEquals("1234", BigDecimalUtils.multiply("12.34"));
        assertEquals(Integer.valueOf(1234), BigDecimalUtils.intMultiply("12.34"));
        assertThrows(ArithmeticException.class, () -> BigDecimalUtils.multiply("12.345"));
        // 1 of 3 gives 33 percent, and a zero denominator gives 100 instead of failing.
        assertEquals("33", BigDecimalUtils.percentage("1", "3"));
        assertEquals("100", BigDecimalUtils.percentage("1", "0"));
        // Sums and differences keep two places: 0.10 + 0.2 = 0.30 and 0.10 - 0.2 = -0.10.
        assertEquals("0.30", BigDecimalUtils.add("0.10", "0.2"));
        assertEquals("-0.10", BigDecimalUtils.subtract("0.10", "0.2"));
        assertEquals(1, BigDecimalUtils.compareTo("1.0", "0.99"));
    }

    @Test
    void dateFormatsAndMonths() throws Exception {
        // Compact digits gain dashes and colons; an already formatted time passes through and
        // blank input gives an empty string.
        assertEquals("2021-05-14", CalendarUtils.formatDay("20210514"));
        assertEquals("2021-05-14 08:09:10", CalendarUtils.timeTrans("20210514080910"));
        assertEquals("2021-05-14 08:09:10", CalendarUtils.timeTrans("2021-05-14 08:09:10"));
        assertEquals("", CalendarUtils.timeTrans(" "));
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2021-03-05");
        // The month is written as its number plus 月, with no leading zero.
        assertEquals("3月", CalendarUtils.getMonth(day));
        // The first and last day span the stamp's whole month, from midnight to 23:59:59.
        assertEquals("2021-03-01 00:00:00", CalendarUtils.getFirstDayByStamp(day.getTime(), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2021-03-31 23:59:59", CalendarUtils.getLastDayByStamp(day.getTime(), "yyyy-MM-dd HH:mm:ss"));
        // Text that does not fit the pattern gives null rather than an exception.
        assertNull(CalendarUtils.str2Date("2021/03/05", "yyyy-MM-dd"));
        assertEquals(Long.valueOf(0), CalendarUtils.ValidMoth(CalendarUtils.getYearMonth()));
        assertNull(CalendarUtils.ValidMoth("bad"));

        // Three months are returned, ending with last month, so the current month is not among
        // them.
        List<Date> past = CalendarUtils.getYearMonths(3);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        assertEquals(3, past.size());
        assertEquals(CalendarUtils.getMonth("yyyyMM", lastMonth.getTime()), CalendarUtils.getMonth("yyyyMM", past.get(2)));
        // getYearMonthsII(2) puts the current month at index 1, and a count of 0 from
        // getYearMonthsFromThis still yields one month.
        assertEquals(CalendarUtils.getYearMonth(), CalendarUtils.getMonth("yyyyMM", CalendarUtils.getYearMonthsII(2).get(1)));
        assertEquals(1, CalendarUtils.getYearMonthsFromThis(0).size());
    }
}
