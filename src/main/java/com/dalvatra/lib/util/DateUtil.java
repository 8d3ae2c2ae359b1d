/*
 * Formats, parses and describes dates, relative times and durations. Most helpers build a new
 * SimpleDateFormat per call in the default time zone. getMouthDayFormat, getApplyDateFormat and
 * getFormatRecordTime instead create one static formatter on first use and reuse it. Relative
 * descriptions measure elapsed seconds against System.currentTimeMillis and compare Calendar
 * day-of-month values. Parsing helpers log failures and return null, which callers such as
 * getChatTimestampString and getMillsecond turn into fallbacks.
 */
package com.dalvatra.lib.util;


import com.dalvatra.lib.log.ILogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 管理与时间相关的类
 */
public class DateUtil {

    /**
     * Ten minutes in milliseconds (600000), the inclusive limit used by isCloseEnough.
     */
    public static final long CHAT_TIME_INTEVAL = 10 * 60 * 1000;

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Thirteen entries: getHoroscope reads index month-1 or month, and the repeated last entry
     * lets late December wrap back to the first sign.
     */
    private static final String[] constellationArr = new String[]{"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
            "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    /**
     * Per month, the day from which the next sign applies; index 0 is January.
     */
    private static final int[] dayArr = new int[]{20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    public static final String DATE_TIME_FORMAT_NO_SECOND = "yyyy-MM-dd HH:mm";//精确到分钟
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_CHINESE_DAY_FORMAT = "yyyy年MM月dd日";
    public static final String DATE_TIME_FORMAT_NO_SECOND_NO_YEAR = "MM-dd HH:mm";//精确到分钟
    public static final String DATE_TIME_FORMAT_BLACKLIST = "yyyy.MM.dd HH:mm";//获取黑名单的时间

    public static final String MERGE_FORMAT = "yyyyMMddHHmmss";
    public static final String HOUR_MINUTE_FORMAT = "HH:mm";
    public static final String DATE_IMG_NAME = "yyyyMMddHHmm";
    public static final String MONTH_DAY_FORMAT = "MM-dd";
    public static final String DATE_FORMAT_NEW = "yyyy/M/d";
    public static final String MONTH_DAY_FORMAT_CN = "MM月dd号";
    public static final String MONTH_DAY_FORMAT_POINT = "MM.dd";
    /**
     * Created on first use and reused afterwards, so their pattern and time zone are fixed by that
     * first call.
     */
    private static SimpleDateFormat applyDateFormat;
    private static SimpleDateFormat montDayFormat;
    private static SimpleDateFormat recordTimeFormat;
    private static final String TAG = "DateUtil";

    public static String getBlacklistTimeFormat(long timeStamp) {
        // A new formatter per call in the default locale, giving dotted dates with hours and
        // minutes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT_BLACKLIST, Locale.getDefault());
        return simpleDateFormat.format(new Date(timeStamp));
    }

    /**
     * 获取当前日期
     *
     * @return
     */
    public static String getCurrentDate(String format) {
        return getSpecialDate(format, new Date());
    }

    /**
     * The long is passed to Format.format, which SimpleDateFormat accepts as epoch milliseconds,
     * so no Date object is built here.
     */
    public static String getMouthDayFormat(long timeStamp) {
        if (null == montDayFormat) {
            montDayFormat = new SimpleDateFormat(MONTH_DAY_FORMAT, Locale.getDefault());
        }
        return montDayFormat.format(timeStamp);
    }

    /**
     * 根据格式(convertFormat)转换时间，返回字符串
     *
     * @param specialDate
     * @param convertFormat
     * @return
     */
    public static String format(Date specialDate, String convertFormat) {
        // No locale is given, so the default locale applies, matching the Locale.getDefault
        // formatters elsewhere.
        return new SimpleDateFormat(convertFormat).format(specialDate);
    }

    /**
     * 精确到天
     *
     * @param specialDate
     * @return
     */
    public static String format(Date specialDate) {
        return format(specialDate, DATE_FORMAT);
    }

    //毫秒时间戳，精确到天
    public static String format(long timestamp) {
        return format(new Date(timestamp));
    }

    /**
     * Compares full yyyy-MM-dd strings, so the same day number in another month or year is not
     * treated as today. Today's messages show HH:mm and all others show MM-dd.
     */
    static public String getMsgShowTime(long timeStamp) {
        String currentDay = getCurrentDate(DATE_FORMAT);
        Date msgDay = new Date(timeStamp);
        if (currentDay.equals(format(msgDay))) {
            return format(msgDay, HOUR_MINUTE_FORMAT);
        }
        return format(msgDay, MONTH_DAY_FORMAT);
    }

    /**
     * 返回指定时间指定format的字符串
     *
     * @param parten
     * @return
     */
    public static String getSpecialDate(String parten, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(parten, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * The argument is handed to Date as milliseconds despite its name.
     */
    public static String getSpecialMsgDate(long seconds) {
        return getSpecialDate(DATE_TIME_FORMAT, new Date(seconds));
    }

    //毫秒 -> 天
    public static int getDaysFromMil(long mil) {
        // Integer division truncates toward zero, so 1.9 days' worth of milliseconds gives 1.
        return (int) (mil / 1000 / 60 / 60 / 24);
    }

    //精确到天
    public static Date format(String date) {
        return format(date, DATE_FORMAT);
    }

    public static String getCurrentMsgDate() {
        return getCurrentDate(DATE_TIME_FORMAT);
    }

    //将时间转为格式convertFormat
    public static Date format(String date, String convertFormat) {

        // Null or empty text returns null without logging; a parse failure is logged and also
        // yields null.
        if (date == null || date.equals("")) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(convertFormat);
            return format.parse(date);
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
            return null;
        }
    }

    /**
     * 获取友好的时间显示
     *
     * @param timestamp
     * @return
     */
    public static String friendlyTime(long timestamp) {
        return friendlyTime(timestamp, false);
    }

    public static String friendlyTime(long timestamp, boolean tilMonth) {
        //获取时间间隔 单位为秒
        int ct = (int) ((System.currentTimeMillis() - timestamp) / 1000);
        // ct is elapsed seconds; a timestamp at or after now makes it zero or negative, which
        // getDiscription reports as 刚刚.
        return getDiscription(ct, tilMonth, timestamp);

    }

    //秒转精确时间
    public static String getDurationShow(int duration) {
        // Splits seconds into parts without zero padding: 3725 gives 1小时2分钟5秒.
        int hour = duration / 3600;
        int minute = (duration - hour * 60 * 60) / 60;
        int secondDuration = duration - hour * 60 * 60 - minute * 60;
        return String.format("%d小时%d分钟%d秒", hour, minute, secondDuration);
    }

    /**
     * Reuses one cached HH:mm formatter in the default time zone.
     */
    public static String getApplyDateFormat(long startLiveTime) {
        if (applyDateFormat == null) {
            applyDateFormat = new SimpleDateFormat(HOUR_MINUTE_FORMAT);
        }
        Date date = new Date(startLiveTime);
        return applyDateFormat.format(date);
    }

    //获取精确时间
    public static String getCompletelyDate(long timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT_NO_SECOND, Locale.getDefault());
        return simpleDateFormat.format(new Date(timestamp));
    }

    /**
     * 通话时长显示
     *
     * @param milliseconds
     * @return
     */
    public static String getCallDurationShow(long milliseconds) {

        return getCallDurationShow(milliseconds, false);

    }

    /**
     * 通话时长显示
     *
     * @param milliseconds
     * @return
     */
    public static String getCallDurationShow(long milliseconds, boolean showChinese) {

        return getCallDurationShow(milliseconds, showChinese, false);

    }

    /**
     * 通话时长显示
     *
     * @param milliseconds
     * @return
     */
    public static String getCallDurationShow(long milliseconds, boolean showChinese, boolean showHour) {

        String hourStr = null;
        String durationStr = null;
        String secondStr = null;

        // Traced: 3725000 ms gives 3725 s, hour 1, minute 2 and second 5, so "01:02:05", or
        // "01时02分05秒" with showChinese.
        long seconds = milliseconds / 1000;
        long hour = seconds / 3600;
        long minute = seconds % 3600 / 60;
        long second = seconds % 3600 % 60;

        // Values under 10 are padded to two digits; 100 hours or more keep all their digits.
        hourStr = hour < 10 ? ("0" + hour) : String.valueOf(hour);
        durationStr = minute < 10 ? ("0" + minute) : String.valueOf(minute);
        secondStr = second < 10 ? ("0" + second) : String.valueOf(second);

        // A zero hour is dropped unless showHour is set, so 125000 ms shows "02:05" rather than
        // "00:02:05".
        if (hour == 0 && !showHour) {
            hourStr = null;
        }

        return getCallDurationText(showChinese, hourStr, durationStr, secondStr);

    }

    /**
     * 拼接通话时长文本，为null的部分不显示
     *
     * @param showChinese 是否使用中文单位
     * @param hour
     * @param minute
     * @param second
     * @return
     */
    private static String getCallDurationText(boolean showChinese, String hour, String minute, String second) {

        String formatStrs = null;

        Object[] params = null;

        StringBuilder strBuilder = new StringBuilder();

        // Pieces are inserted at the front, from seconds up to hours. params is replaced each time
        // so its length matches the %s placeholders built so far.
        if (second != null) {
            strBuilder.insert(0, showChinese ? "%s秒" : "%s");
            params = new Object[]{second};
        }

        if (minute != null) {
            strBuilder.insert(0, showChinese ? "%s分" : "%s:");
            params = new Object[]{minute, second};

        }

        if (hour != null) {
            strBuilder.insert(0, showChinese ? "%s时" : "%s:");
            params = new Object[]{hour, minute, second};
        }

        formatStrs = strBuilder.toString();

        return String.format(formatStrs, params);

    }

    /**
     * Maps elapsed seconds to a description in tiers: not positive, under an hour, under a day,
     * under 32 days, then months or years.
     */
    private static String getDiscription(int ct, boolean tilMonth, long timestamp) {

        String ftime = "";

        if (ct <= 0) {

            ftime = "刚刚";

        } else if (ct < 60 * 60) {
            // Minutes round up: 30 s gives 1分钟前, and 3599 s gives 60, which is shown as 1小时前.
            int minute = ct / 60 + 1;
            if (minute == 60) {
                ftime = 1 + "小时前";
            } else {
                ftime = minute + "分钟前";
            }
        } else if (ct >= 60 * 60 && ct < 24 * 60 * 60) {

            // Hours also round up from the start of this tier: 3600 s gives 2小时前, and 86399 s
            // gives 24, shown as 1天前.
            int hour = ct / 3600 + 1;
            if (hour == 24) {
                ftime = 1 + "天前";
            } else {
                ftime = hour + "小时前";
            }
        } else if (ct < 32 * 24 * 60 * 60) {

            // From one day up to under 32 days, the description is replaced by the MM-dd date.
            return getMouthDayFormat(timestamp);
        } else if (!tilMonth && ct >= 365 * 24 * 60 * 60) {
            // Reached only without tilMonth, at 365 days or more; whole years are floored, so 400
            // days gives 1年前.
            ftime = ct / (365 * 24 * 60 * 60)
                    + "年前";
        } else {
            // With tilMonth, every age from 32 days upward reads 1个月前. Otherwise months are
            // counted in 31-day units, so 40 days gives 1月前.
            if (tilMonth) {

                ftime = 1 + "个月前";
            } else {
                ftime = ct / (31 * 24 * 60 * 60)
                        + "月前";

            }
        }
        return ftime;

    }

    /**
     * 判断当前时间是否处于免打扰区间时间
     *
     * @param startHour
     * @param endHour
     * @return
     */
    public static boolean isTimeInSilent(int startHour, int endHour) {

        // Both zero means the whole day is silent; any other equal pair means never silent.
        if (startHour == 0 && endHour == 0) {
            return true;
        }

        if (startHour == endHour) {
            return false;
        }

        // The current hour is read as an HH string in the default time zone and parsed back to
        // 0..23.
        String hour = getCurrentDate("HH");
        ILogger.getLogger(ILogger.UTIL_MODULE).debug(String.format("当前时间-->%s时", hour));
        int hourOfDay = Integer.parseInt(hour);

        // A start after the end wraps past midnight: with 22 and 7, hours 23 and 3 are silent
        // while hour 12 is not. With 9 and 18, hours 9 to 17 are silent. The end hour is excluded
        // in both cases.
        if (startHour > endHour) {
            if (hourOfDay < startHour && hourOfDay >= endHour) {
                return false;
            }
        } else {
            if (hourOfDay < startHour || hourOfDay >= endHour) {
                return false;
            }
        }

        return true;

    }

    /**
     * 获取相对当前时间的状态描述
     *
     * @param timestamp
     * @return
     */
    public static String getDailyStatus(long timestamp) {
        // Only day-of-month values are compared below, so the ct limits keep a matching day number
        // from another month from counting as today or yesterday.
        int ct = (int) ((System.currentTimeMillis() - timestamp) / 1000);
        Calendar calendar = Calendar.getInstance();

        //获取当前时间的date
        int nowDayNum = calendar.get(Calendar.DAY_OF_MONTH);

        //获取传入时间的date
        calendar.setTimeInMillis(timestamp);
        int lastDayNum = calendar.get(Calendar.DAY_OF_MONTH);
        // the day after, so yesterday is found across a month's end too
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int nextDayNum = calendar.get(Calendar.DAY_OF_MONTH);

        String status = null;
        // 今天内
        if (nowDayNum == lastDayNum && ct < (24 * 60 * 60)) {
            // A future time on the same day number reads 刚刚, and under a minute reads 1分钟前. Longer
            // spans are floored, so 3599 s gives 59分钟前.
            if (ct < 0) {
                status = "刚刚";
            } else if (ct >= 0 && ct < 60) {
                //少于一分钟
                status = 1 + "分钟前";
            } else if (ct >= 60 && ct < 60 * 60) {
                //少于一小时
                int minute = ct / 60;
                status = minute + "分钟前";

            } else if (ct >= 60 * 60 && ct < 24 * 60 * 60) {
                //少于一天
                int time = ct / 3600;
                status = time + "小时前";
            }
            // 昨天
        } else if (nextDayNum == nowDayNum && ct < (48 * 60 * 60)) {
            // Requires the day after the timestamp to be today and less than 48 hours elapsed;
            // every other case falls through to the formatted date.
            status = "昨天";
            // 更早
        } else {
            status = getSpecialDate(DATE_FORMAT, new Date(timestamp));
        }
        return status;

    }

    /**
     * 获取提醒时间
     *
     * @param timestamp
     * @return
     */
    public static String getReminderDate(long timestamp) {
        // Same decision path as getDailyStatus; only the fallback date uses the yyyy年MM月dd日
        // pattern.
        int ct = (int) ((System.currentTimeMillis() - timestamp) / 1000);
        Calendar calendar = Calendar.getInstance();

        //获取当前时间的date
        int nowDayNum = calendar.get(Calendar.DAY_OF_MONTH);

        //获取传入时间的date
        calendar.setTimeInMillis(timestamp);
        int lastDayNum = calendar.get(Calendar.DAY_OF_MONTH);
        // the day after, so yesterday is found across a month's end too
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int nextDayNum = calendar.get(Calendar.DAY_OF_MONTH);

        String status = null;
        // 今天内
        if (nowDayNum == lastDayNum && ct < (24 * 60 * 60)) {
            if (ct < 0) {
                status = "刚刚";
            } else if (ct >= 0 && ct < 60) {
                //少于一分钟
                status = 1 + "分钟前";
            } else if (ct >= 60 && ct < 60 * 60) {
                //少于一小时
                int minute = ct / 60;
                status = minute + "分钟前";

            } else if (ct >= 60 * 60 && ct < 24 * 60 * 60) {
                //少于一天
                int time = ct / 3600;
                status = time + "小时前";
            }
            // 昨天
        } else if (nextDayNum == nowDayNum && ct < (48 * 60 * 60)) {
            status = "昨天";
            // 更早
        } else {
            status = getSpecialDate(DATE_CHINESE_DAY_FORMAT, new Date(timestamp));
        }
        return status;
    }

    /**
     * 获取 MM-dd HH:mm 格式的时间
     *
     * @param timestamp
     * @return
     */
    public static String getMonthDayDateFormat(long timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT_NO_SECOND_NO_YEAR, Locale.getDefault());
        return simpleDateFormat.format(new Date(timestamp));
    }


    public static String spanTime(Date date) {
        long span = new Date().getTime() - date.getTime();
        // Thresholds are strict and results floored: exactly 24 hours is not over a day, so it
        // reads 24小时前. A minute or less, or a future date, gives 刚才.
        if (span > 24 * 60 * 60 * 1000) {
            return (int) (span / (24 * 60 * 60 * 1000)) + "天前";
        }
        if (span > 60 * 60 * 1000) {
            return (int) (span / (60 * 60 * 1000)) + "小时前";
        }
        if (span > 60 * 1000) {
            return (int) (span / (60 * 1000)) + "分钟前";
        }
        return "刚才";
    }

    /**
     * 转换为格式 yyyy-MM-dd HH:mm:ss 的时间
     *
     * @param strDate yyyy-MM-dd HH:mm:ss
     * @return 若不满足 yyyy-MM-dd HH:mm:ss 的格式，则返回null
     */
    public static Date changeChatTime(String strDate) {
        return changeTime(DATE_TIME_FORMAT, strDate);
    }

    /**
     * 转换字符串时间类型为Data
     *
     * @param formateType
     * @param strDate
     * @return
     */
    public static Date changeTime(String formateType, String strDate) {
        Date resultDate = null;
        // Pattern and text must have the same character count before parsing. With yyyy-MM-dd
        // HH:mm:ss, only 19-character, zero-padded text is tried; other lengths log an error and
        // return null.
        if (formateType == null || strDate == null || formateType.length() != strDate.length()) {
            ILogger.getLogger(ILogger.UTIL_MODULE).error("转换格式与时间的格式不符");
            return resultDate;
        }

        try {
            SimpleDateFormat format = new SimpleDateFormat(formateType);
            // Parse errors are logged and leave resultDate null.
            resultDate = format.parse(strDate);
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
        }
        return resultDate;
    }

    /**
     * 判断两个相互转换的时间戳是否处于10分钟的误差
     *
     * @param chatTime 这种类型的时间：yyyy-MM-dd HH:mm:ss
     * @param lastTime 这种类型的时间：yyyy-MM-dd HH:mm:ss
     * @return 返回是否处于误差范围
     * true  误差小于10分钟
     * false 否则
     */
    public static boolean isCloseEnoughByChatTime(String chatTime, String lastTime) {

        Date currentDate = changeChatTime(chatTime);
        Date formerDate = changeChatTime(lastTime);
        // If either string fails to parse, the two times are treated as not close.
        if (currentDate == null || formerDate == null) {
            return false;
        }

        long currentTimeMillis = currentDate.getTime();
        long formerTimeMillis = formerDate.getTime();
        return isCloseEnough(currentTimeMillis, formerTimeMillis);
    }

    /**
     * 判断两个相互转换的时间戳是否处于10分钟的误差
     *
     * @param time1 以 Millis 为单位
     * @param time2 以 Millis 为单位
     * @return 返回是否处于误差范围
     * true  误差小于10分钟
     * false 否则
     */
    public static boolean isCloseEnough(long time1, long time2) {

        // The absolute difference makes argument order irrelevant, and exactly 600000 ms apart
        // still counts as close.
        if (Math.abs(time1 - time2) <= CHAT_TIME_INTEVAL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 返回格式化后的时间形式
     * 在同一天的消息则返回小时和分钟
     * 否则返回 format 格式的时间戳
     *
     * @param format      格式化的时间形式
     * @param messageDate
     * @return
     */
    public static String getChatTimestampString(String format, Date messageDate) {
        Date presentDate = new Date();
        long dateInterval = 24 * 60 * 60 * 1000;
        // Times 24 hours or more apart, in either direction, use the given format. Within 24
        // hours, an equal day-of-month means the same calendar day, so HH:mm is shown.
        if (Math.abs(presentDate.getTime() - messageDate.getTime()) >= dateInterval) {
            return getSpecialDate(format, messageDate);
        }

        Calendar presentCalendar = Calendar.getInstance();
        presentCalendar.setTime(presentDate);
        int presentDays = presentCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(messageDate);
        int messageDays = messageCalendar.get(Calendar.DAY_OF_MONTH);
        if (messageDays != presentDays) {
            return getSpecialDate(format, messageDate);
        } else {
            return getSpecialDate(HOUR_MINUTE_FORMAT, messageDate);
        }
    }

    /**
     * 返回格式化后的时间形式
     * 形式为精确到分钟
     * 在同一天的消息则返回小时和分钟
     * 否则返回 yyyy-MM-dd HH:mm 格式的时间戳
     *
     * @param messageDate
     * @return
     */
    public static String getChatTimestampString(Date messageDate) {
        return getChatTimestampString(DATE_TIME_FORMAT_NO_SECOND, messageDate);
    }

    /**
     * 返回现在时间的格式化后的时间形式
     * 在同一天的消息则返回小时和分钟
     * 否则返回 MM-dd HH:mm 格式的时间戳
     *
     * @param messageDate
     * @return
     */
    public static String getPresentTimestampString(Date messageDate) {
        final long dateInterval = 24 * 60 * 60 * 1000;
        Date presentDate = new Date();
        // Same rule as getChatTimestampString, with MM-dd HH:mm as the fallback pattern.
        if (Math.abs(presentDate.getTime() - messageDate.getTime()) >= dateInterval) {
            return getSpecialDate(DATE_TIME_FORMAT_NO_SECOND_NO_YEAR, messageDate);
        }

        Calendar presentCalendar = Calendar.getInstance();
        presentCalendar.setTime(presentDate);
        int presentDays = presentCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(messageDate);
        int messageDays = messageCalendar.get(Calendar.DAY_OF_MONTH);
        if (messageDays != presentDays) {
            return getSpecialDate(DATE_TIME_FORMAT_NO_SECOND_NO_YEAR, messageDate);
        } else {
            return getSpecialDate(HOUR_MINUTE_FORMAT, messageDate);
        }
    }

    /**
     * 返回格式化后的时间形式
     * 形式为精确到分钟
     * 在同一天的消息则返回小时和分钟
     * 否则返回  yyyy-MM-dd HH:mm  格式的时间戳
     * 无法解析时原样返回
     *
     * @param chatTime yyyy-MM-dd HH:mm:ss
     * @return
     */
    public static String getChatTimestampString(String chatTime) {

        Date date = changeChatTime(chatTime);
        // Unparseable text, including text of the wrong length, is returned unchanged.
        return date != null ? getChatTimestampString(date) : chatTime;
    }


    /**
     * 返回录音时间，格式：00:00:00
     *
     * @return
     */
    public static String getFormatRecordTime(long totoalTime) {

        if (recordTimeFormat == null) {
            // Formats the duration as a time of day in GMT, which reads as hh:mm:ss of elapsed
            // time; durations of 24 hours or more wrap.
            recordTimeFormat = new SimpleDateFormat("HH:mm:ss");
            recordTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // For example, 3725000 ms formats as 01:02:05.
        return recordTimeFormat.format(new Date(totoalTime));

    }

    /**
     * 毫秒转秒
     *
     * @return
     */
    public static int getFormatAudioTime(long totoalTime) {

        // Truncates, so 1999 ms gives 1.
        return (int) (totoalTime / 1000);

    }

    public static String friendlyTime(Date date) {
        int ct = (int) ((System.currentTimeMillis() - date.getTime()) / 1000);
        // Always takes the non-tilMonth path, so old dates yield month or year counts.
        return getDiscription(ct, false, date.getTime());
    }

    public static String getCNMonthDayFormat(long timeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MONTH_DAY_FORMAT_CN, Locale.getDefault());
        // The long goes to Format.format as epoch milliseconds.
        return simpleDateFormat.format(timeStamp);

    }

    /**
     * 将时间戳转为 yyyy/M/d 格式
     *
     * @return
     */
    public static String getJuziVoicePublishDate(long timeStamp) {
        // M and d are unpadded, so a single-digit month or day appears as one digit.
        return format(new Date(timeStamp), DATE_FORMAT_NEW);
    }

    public static long getMillsecond(String formateType, String strDate) {
        Date date = changeTime(formateType, strDate);
        // A failed parse gives 0, the same value as the epoch itself.
        return (date != null ? date.getTime() : 0);
    }

    public static String getHoroscope(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Day 25 of month 3 checks dayArr[2], which is 21. Since 25 is not below it,
        // constellationArr[3], 白羊座, is returned; day 10 would stay at index 2, 双鱼座.
        return day < dayArr[month - 1] ? constellationArr[month - 1] : constellationArr[month];
    }


    public static String getBirthdayFormat(int year, int monthOfYear, int dayOfMonth) {

        String month;
        // Month and day are zero-padded to two digits and not range-checked, so (year, 3, 7) ends
        // in -03-07.
        if (monthOfYear < 10) {
            month = "0" + monthOfYear;
        } else {
            month = "" + monthOfYear;
        }

        String day;
        if (dayOfMonth < 10) {
            day = "0" + dayOfMonth;
        } else {
            day = "" + dayOfMonth;
        }

        return year + "-" + month + "-" + day;

    }

}
