/*
 * Static helpers that format the current time or a given Date or timestamp into strings, convert
 * between compact and dashed date formats, and build lists of dates one month apart counted back
 * from now. Each method creates its own SimpleDateFormat, which is not thread-safe, so no
 * formatter is shared between threads. Current time comes from Calendar.getInstance in the JVM
 * default time zone, which getMaxDayOfMoth and getCurrentDay switch to GMT+8 for the whole process
 * whenever they are called.
 */
package com.raltetix.ctbj.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("ALL")
public class CalendarUtils {

    /**
     * setDefault changes the zone for every later Calendar and formatter in the JVM, not only this
     * call; getActualMaximum then gives 28 to 31 for the current month in that zone.
     */
    public static int getMaxDayOfMoth() {
        //使用中国时间
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        Calendar cal = Calendar.getInstance();
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Same process-wide zone switch as getMaxDayOfMoth, then returns today's day of month, 1 to
     * 31.
     */
    public static int getCurrentDay() {
        //使用中国时间
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DATE);
    }


    /**
     * 获取时间 HH:mm:ss
     *
     * @return 当前时间字符串
     */
    public static String getTimeByNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    /**
     * 获取日期 yyyyMMdd 改成 yyyy-MM-dd
     *
     * @return 转换后的日期字符串
     */
    public static String formatDay(String stringFormat) {


        // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls
        // over instead of failing, and parse may stop before the end of the text, ignoring
        // trailing characters; only text that cannot be parsed at all reaches the catch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Date dateFormater = null;
        try {
            dateFormater = sdf.parse(stringFormat);
        } catch (Exception e) {
            // Catching Exception also turns the NullPointerException from a null input into this
            // IllegalArgumentException.
            throw new IllegalArgumentException("日期格式应为 yyyyMMdd: " + stringFormat, e);
        }
        SimpleDateFormat sdfString = new SimpleDateFormat("yyyy-MM-dd");
        return sdfString.format(dateFormater);

    }

    /**
     * 获取当前年月 yyyyMM
     *
     * @return 年月字符串
     */
    public static String getYearMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    /**
     * 获取当前日期 yyyy-MM-dd HH:mm:ss
     *
     * @return 年月日字符串
     */
    public static String getNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    /**
     * 获取当前日期 yyyyMMddHHmmss
     *
     * @return 年月日字符串
     */
    public static String getNow1() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }


    /**
     * 获取当前日期 自定义格式
     *
     * @return 年月日字符串
     */
    public static String getNowByPartten(String partten) {
        // partten goes straight to SimpleDateFormat, so an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(partten);
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }


    /**
     * 获取之前若干个月的时间列表
     *
     * @param monthSize 查询月份
     * @return 年，去掉了当前月
     */
    public static List<Date> getYearMonths(int monthSize) {

        List<Date> dateList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // A monthSize of 0 or less leaves the list empty.
        for (int i = 0; i < monthSize; i++) {
            // Stepping back before recording leaves out the current month: monthSize 3 yields the
            // three previous months, each keeping today's time of day; Calendar.add clamps the day
            // to a shorter month's length, so the 31st becomes the 30th, and later steps start
            // from that clamped day.
            calendar.add(Calendar.MONTH, -1);
            Date date = calendar.getTime();
            dateList.add(date);
        }


        // The loop collects newest first; sorting returns them oldest first.
        Collections.sort(dateList);
        return dateList;
    }

    /**
     * 获取若干个月的时间列表(包括当前月)
     *
     * @param monthSize 查询月份
     * @return 年
     */
    public static List<Date> getYearMonthsFromThis(int monthSize) {
        List<Date> dateList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // The current instant is always added, so monthSize 0 or 1 returns exactly one date; each
        // further entry is one month earlier.
        dateList.add(calendar.getTime());
        for (int i = 0; i < monthSize - 1; i++) {
            calendar.add(Calendar.MONTH, -1);
            Date date = calendar.getTime();
            dateList.add(date);
        }
        Collections.sort(dateList);
        return dateList;
    }

    /**
     * 获取若干个月的时间列表(从当前月开始)
     *
     * @param monthSize 查询月份
     * @return 年
     */
    public static List<Date> getYearMonthsII(int monthSize) {
        List<Date> dateList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Moving forward one month first makes the loop's first step land back on the current
        // month, so monthSize 3 yields the current and two previous months; unlike
        // getYearMonthsFromThis, monthSize 0 yields an empty list, and the round trip can clamp
        // the day, turning the 31st into the 30th when next month has 30 days.
        calendar.add(Calendar.MONTH, 1);
        for (int i = 0; i < monthSize; i++) {
            calendar.add(Calendar.MONTH, -1);
            Date date = calendar.getTime();
            dateList.add(date);
        }
        Collections.sort(dateList);
        return dateList;
    }


    public static String getMonth(Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM");
        // Strips leading zeros from the two-digit month, so "03" becomes "3月" while "10" and "12"
        // stay whole.
        String month = sdf.format(dt).replaceAll("^(0+)", "").trim() + "月";
        return month;
    }


    public static String getMonth(String format, Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String month = sdf.format(dt);
        return month;
    }

    public static String getBeforeToString(String format, int day) {
        int beforeDay = day;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        // Negating day counts backwards, so a negative day moves into the future.
        date.add(Calendar.DATE, -beforeDay);
        String startDay = simpleDateFormat.format(date.getTime());
        return startDay;
    }

    public static String getTodayToString(String formatType) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatType);
        return simpleDateFormat.format(new Date());
    }

    public static String getDateToString(Date dt, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(dt);
    }


    public static String getFirstDay(String fromatType) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fromatType);
        Calendar calendar = Calendar.getInstance();
        // Only the day is reset; the time of day stays at now and shows if the pattern prints time
        // fields.
        calendar.set(Calendar.DATE, 1);
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String getNowDate(String fromatType) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fromatType);
        Calendar calendar = Calendar.getInstance();
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * 获取某月第一天
     *
     * @param stamp
     * @param formatType
     * @return
     */
    public static String getFirstDayByStamp(long stamp, String formatType) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatType);
        Date date = new Date(stamp);//根据时间戳获取时间
        calendar.setTime(date);
        // stamp is read as epoch milliseconds in the default zone; the day becomes the month's
        // first and the time 00:00:00, with milliseconds left as they were, which shows only if
        // formatType prints them.
        int last = calendar.getActualMinimum(calendar.DATE);//获取第一天
        calendar.set(Calendar.DAY_OF_MONTH, last);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        String firstday = simpleDateFormat.format(calendar.getTime());
        return firstday;
    }

    /**
     * 获取某月最后一天
     *
     * @param stamp
     * @param formatType
     * @return
     */
    public static String getLastDayByStamp(long stamp, String formatType) {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatType);
        Date date = new Date(stamp);
        calendar.setTime(date);
        // getActualMaximum follows the month's length and leap years, giving 28 to 31, and the
        // time is set to 23:59:59.
        int last = calendar.getActualMaximum(calendar.DATE);//获取最后一天
        calendar.set(Calendar.DAY_OF_MONTH, last);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        String lastDay = simpleDateFormat.format(calendar.getTime());
        return lastDay;
    }


    public static String timeTrans(String dateTime) {
        if (StringUtils.isBlank(dateTime)) {
            return "";
        } else if (dateTime.contains("-") && dateTime.contains(":")) {
            return dateTime;
        }
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Any other text must match yyyyMMddHHmmss exactly, or LocalDateTime.parse throws
        // DateTimeParseException.
        LocalDateTime ldt = LocalDateTime.parse(dateTime, dtf);
        DateTimeFormatter fa = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String resultTime = ldt.format(fa);
        return resultTime;
    }

    public static Long ValidMoth(String queryMonth) {
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMM");
        // Formatting the month's first day as yyyyMM and reparsing it gives midnight on the first
        // of the current month, the same kind of instant that parsing queryMonth produces, so the
        // difference is measured between two month starts.
        String currentMonth = CalendarUtils.getFirstDayByStamp(new Date().getTime(), "yyyyMM");
        Date CMDate = null;
        try {
            CMDate = sd.parse(currentMonth);
            Date getDate = sd.parse(queryMonth);
            long CMTime = CMDate.getTime();
            long getTime = getDate.getTime();
            // Positive when queryMonth is earlier than the current month, 0 for the same month,
            // negative for a later one.
            long result = CMTime - getTime;
            return result;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A ParseException, such as for text with no leading digits, prints its trace and returns
        // null, so callers must check before unboxing; a null queryMonth is not caught and throws
        // NullPointerException.
        return null;

    }

    public static Date str2Date(String time, String format) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            return simpleDateFormat.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null time or an invalid pattern, prints the trace and
            // returns null instead of throwing.
            return null;
        }
    }
}
