/*
 * Static helpers for an Android settings screen. They clamp typed numbers for year, month, day,
 * hour, minute, percent and IP fields, cut and lay out fixed-width strings, and step hour and
 * minute views by half hours. They also check schedule entries against each other for overlap and
 * for a minimum gap. Clock times "HH:mm:ss" become seconds of the day through getTotalSecond,
 * which is built on getEveryCharBySeparator. Dated switch-machine entries are instead parsed to
 * millisecond instants, and weekly entries are first matched on shared weekdays. No state is kept
 * between calls, and each date-handling method makes its own SimpleDateFormat.
 */
package cn.fenvinor.toolbox.util;

import android.view.KeyEvent;
import android.widget.TextView;

import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.SwitchMachineItemModel;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Every member is static, so callers use the class name and never need an instance.
 */
public class StringFormatUtils {
    private static final String TAG = "StringFormatUtils";
    /**
     * Minimum gap, in seconds, between on/off entries, used by isAllTimeRangeIntervalRight through
     * isRightTimeInterval.
     */
    private static final int MAX_TIME_RANGE = 60;//允许的最大时间段
    /**
     * Minimum gap, in seconds, between switch-machine entries, used by isMachineInterval; it
     * matches the 3 * 60 * 1000 ms window applied to dated entries.
     */
    private static final int MAX_MACHINE_RANGE = 180;

    /**
     * 根据年份和月份计算天数
     *
     * @param year  需要检测的年份
     * @param month 需要检测的月份
     * @return 当前月份所包含的天数
     */
    public static int calculateDays(String year, String month) {
        // The month is capped at 12 and raised to 1 if it is 0 or below, so any parsable month
        // gives 28 to 31. The year is only capped at 2037.
        int max = 12;
        int maxYear = 2037;
        int inputYear = getValueFromMax(maxYear, year);
        int newMonth = getValueFromMax(max, month);
        if (newMonth < 1) newMonth = 1;
        // Gregorian rule: 2000 is a leap year (divisible by 400) and 1900 is not (divisible by 100
        // but not 400), so February gives 29 and 28.
        boolean isLeapYear = (inputYear % 4 == 0 && (inputYear % 100 != 0)) || (inputYear % 400 == 0);
        if (newMonth == 2) {
            return isLeapYear ? 29 : 28;
        } else if (newMonth == 4 || newMonth == 6 || newMonth == 9 || newMonth == 11) {
            return 30;
        } else {
            return 31;
        }

    }

    /**
     * 获取当前时间
     *
     * @return 当前时间字符串 如：2017-03-22
     */
    public static String getCurrentDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date curDate = new Date();
        return simpleDateFormat.format(curDate);
    }

    public static String getYearFormatString(String year) {
        // The year is capped at 2037, then raised to 1970 only when it already has four digits.
        // "1969" becomes "1970", while "199" is returned as typed, so a partly entered year is
        // left alone.
        int maxYear = 2037;
        int yearNum = getValueFromMax(maxYear, year);
        int minYear = 1970;
        if (("" + yearNum).length() == 4 && yearNum < minYear) {
            return "" + minYear;
        }
        return "" + yearNum;
    }

    public static String getMinYearFormatString(String year) {
        // Unlike getYearFormatString, any value below 1970 is raised, including short ones: "19"
        // becomes "1970".
        int maxYear = 2037;
        int yearNum = getValueFromMax(maxYear, year);
        int minYear = 1970;
        if (yearNum < minYear) {
            return "" + minYear;
        }
        return "" + yearNum;
    }

    public static String getMonthFormatString(String month) {
        int max = 12;
        // Zero becomes "1" because months start at 1. Values above 12 are capped at "12", and
        // negative values pass through unchanged.
        int temp = getValueFromMax(max, month);
        if (temp == 0) {
            return "" + 1;
        } else {
            return "" + temp;
        }
    }

    public static String getDayFormatString(int num, String day) {
        // num is the month length, usually from calculateDays, so "31" in a 30-day month becomes
        // "30", and "0" becomes "1".
        int temp = getValueFromMax(num, day);
        if (temp == 0) {
            return "" + 1;
        } else {
            return "" + temp;
        }
    }

    public static String registerFilter(String ss) {
        StringBuilder newSs = new StringBuilder();
        // Keeps only characters from index 15 through length - 9, dropping a 15-character head and
        // an 8-character tail. A 30-character input keeps indices 15..21, which is 7 characters.
        // Inputs of 23 characters or fewer give "".
        for (int i = 0; i < ss.length(); i++) {
            char c = ss.charAt(i);
            if (i > 14 && i <= (ss.length() - 9)) {
                newSs.append(c);
            }
        }
        return newSs.toString();
    }

    public static String register16Filter(String origin) {
        if (origin != null) {
            StringBuilder newSs = new StringBuilder();
            // Splits the input into eight equal rows joined by "\n", each length / 8 characters
            // long. At length 384 each row is 48 characters. At 385 the extra character goes on
            // the last row, because its substring ends one past 8 * limit.
            int oneLineBit = 8;
            int length = origin.length();
            int limit = length / oneLineBit;
            newSs.append(origin.substring(0, limit));
            newSs.append("\n");
            newSs.append(origin.substring(limit, 2 * limit));
            newSs.append("\n");
            newSs.append(origin.substring(2 * limit, 3 * limit));
            newSs.append("\n");
            newSs.append(origin.substring(3 * limit, 4 * limit));
            newSs.append("\n");
            newSs.append(origin.substring(4 * limit, 5 * limit));
            newSs.append("\n");
            newSs.append(origin.substring(5 * limit, 6 * limit));
            newSs.append("\n");
            newSs.append(origin.substring(6 * limit, 7 * limit));
            newSs.append("\n");
            // The eighth row is written only for lengths 384 and 385. Any other length yields
            // seven rows followed by a trailing newline.
            if (length == 384) {
                newSs.append(origin.substring(7 * limit, 8 * limit));
            } else if (length == 385) {
                newSs.append(origin.substring(7 * limit, 8 * limit + 1));
            }
            return newSs.toString();
        }
        return "";
    }

    public static String getHourFormatString(String hour) {
        int max = 23;
        // The hour is capped at 23 and padded to two digits, so "7" becomes "07" and "30" becomes
        // "23".
        int temp = getValueFromMax(max, hour);
        int smallValue = 10;
        if (temp < smallValue) {
            return "0" + temp;
        } else {
            return "" + temp;
        }
    }

    public static String getMinuteFormatString(String minute) {
        int max = 59;
        // Same as the hour field but capped at 59: "5" becomes "05" and "75" becomes "59".
        int temp = getValueFromMax(max, minute);
        int smallValue = 10;
        if (temp < smallValue) {
            return "0" + temp;
        } else {
            return "" + temp;
        }
    }

    public static String getPercentFormatString(String percent) {
        int max = 100;
        // Capped at 100 with no padding, so "150" becomes "100".
        int temp = getValueFromMax(max, percent);

        return "" + temp;
    }

    public static String getIpFormatString(String ip) {
        int max = 255;
        // One IP octet, capped at 255. Pair it with getIpPerStr to take one octet at a time from a
        // dotted address.
        int temp = getValueFromMax(max, ip);
        return "" + temp;
    }

    public static int getValueFromMax(int max, String value) {
        // Dots are removed rather than used as a split point, so "1.5" parses as 15. Text that is
        // still not an integer, including "", makes Integer.parseInt throw NumberFormatException,
        // and a null value throws before that.
        if (value.contains(".")) {
            value = value.replace(".", "");
        }
        int result = Integer.parseInt(value);
        // Only the upper bound is applied; negative input comes back unchanged.
        return result <= max ? result : max;
    }

    public static void timeInputDealMethod(TextView hourView, TextView minuteView, boolean isAdd) {
        // Both views must hold plain integers, or parseInt throws before either view changes.
        int hour = Integer.parseInt(hourView.getText().toString());
        int minute = Integer.parseInt(minuteView.getText().toString());

        if (isAdd) {
            // Adds half an hour and carries into the hour. 23:45 + 30 gives 75 minutes, which
            // becomes 15 with the hour moving to 24 and wrapping to 0, so the views show 00:15. A
            // single carry is enough only while the minute starts within 0..59.
            minute += 30;
            //分钟溢出时向小时进位
            if (minute > 59) {
                minute -= 60;
                hour++;
                if (hour > 23) {
                    hour -= 24;
                }
            }

        } else {
            // Subtracts half an hour and borrows from the hour. 00:10 - 30 gives -20, which
            // becomes 40 with the hour moving to -1 and wrapping to 23, so the views show 23:40.
            minute -= 30;
            //分钟不足时向小时借位
            if (minute < 0) {
                minute += 60;
                hour--;
                if (hour < 0) {
                    hour += 24;
                }
            }
        }

        // Both views are written back zero-padded to two digits, matching what the hour and minute
        // formatters produce.
        hourView.setText(hour < 10 ? "0" + hour : "" + hour);
        minuteView.setText(minute < 10 ? "0" + minute : "" + minute);
    }

    public static String getDatePerStr(String time, int per) {
        // Separators are regular expressions passed to String.split. "-" and ":" are literal here,
        // while the IP form escapes the dot because a bare "." would match every character.
        return getEveryCharBySeparator(time, "-", per);
    }

    public static String getTimePerStr(String time, int per) {
        return getEveryCharBySeparator(time, ":", per);
    }

    public static String getTimeMachinePerStr(String time, int per) {
        // Splits on '-', ':' or a space, so a "yyyy-MM-dd HH:mm:ss" string gives six parts: index
        // 0 is the year and index 3 the hour.
        return getEveryCharBySeparator(time, "\\-|:| ", per);
    }

    public static String getIpPerStr(String ip, int per) {
        return getEveryCharBySeparator(ip, "\\.", per);
    }

    /**
     * 判断时间是否在时间段内
     *
     * @param range  时间段
     * @param nowSec 现在时间秒数
     * @return 判断时间是否在时间段内
     */
    public static boolean isOpenScreenTimeInRange(OnOffItemModel range, int nowSec) {
        // The window opens 8 seconds before the start time and closes 10 seconds before the end
        // time. For 08:00:00 to 18:00:00 the test is 28792 <= nowSec < 64790.
        int startSec = getTotalSecond(range.getStartTime()) - 8;
        int endSec = getTotalSecond(range.getEndTime());
        // Equal or later end: the span lies within one day. Earlier end: it crosses midnight, so
        // nowSec matches either after the start or before the adjusted end.
        if (endSec >= startSec) {
            if (nowSec >= startSec && nowSec < endSec - 10) {
                return true;
            }
        } else {
            if (startSec <= nowSec || nowSec < endSec - 10) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConflictMachineTimeRange(SwitchMachineItemModel addTime, SwitchMachineItemModel oldTime) {
        // Dated against undated entries compare only clock times. Two dated entries compare full
        // instants built from date plus time.
        if (addTime.isDate()) {
            if (!oldTime.isDate()) {
                return isTimeConflict(addTime.getStartTime(), addTime.getEndTime(), oldTime.getStartTime(), oldTime.getEndTime());
            } else {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date startDate1 = simpleDateFormat.parse(addTime.getStartDate() + " " + addTime.getStartTime());
                    Date endDate1 = simpleDateFormat.parse(addTime.getEndDate() + " " + addTime.getEndTime());
                    Date startDate2 = simpleDateFormat.parse(oldTime.getStartDate() + " " + oldTime.getStartTime());
                    Date endDate2 = simpleDateFormat.parse(oldTime.getEndDate() + " " + oldTime.getEndTime());
                    if (startDate1 != null && startDate2 != null && endDate1 != null && endDate2 != null) {
                        long startTime1 = startDate1.getTime();
                        long endTime1 = endDate1.getTime();
                        long startTime2 = startDate2.getTime();
                        long endTime2 = endDate2.getTime();
                        //A开始时间包含在B之内
                        if (startTime1 >= startTime2 && startTime1 <= endTime2) {
                            return true;
                        }
                        //A结束时间包含在B之内
                        if (endTime1 >= startTime2 && endTime1 <= endTime2) {
                            return true;
                        }
                        //A开始时间在B开始之前，A结束时间在B结束之后
                        if (startTime1 <= startTime2 && endTime1 >= endTime2) {
                            return true;
                        }
                        if (endTime1 <= startTime2 && startTime1 >= startTime2) {
                            return true;
                        }
                        if (startTime1 >= startTime2 && startTime1 <= endTime2) {
                            return true;
                        }
                        if (endTime1 >= startTime2 && endTime1 <= endTime2) {
                            return true;
                        }
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }

        }
        // Two weekly entries conflict only if they share at least one weekday and their clock
        // times overlap. Every other pairing that reaches here compares clock times alone.
        if (addTime.isWeek()) {
            if (oldTime.isWeek()) {
                if ((addTime.isPlayOnMonday() && oldTime.isPlayOnMonday())
                        || (addTime.isPlayOnTuesday() && oldTime.isPlayOnTuesday())
                        || (addTime.isPlayOnWednesday() && oldTime.isPlayOnWednesday())
                        || (addTime.isPlayOnThursday() && oldTime.isPlayOnThursday())
                        || (addTime.isPlayOnFriday() && oldTime.isPlayOnFriday())
                        || (addTime.isPlayOnSaturday() && oldTime.isPlayOnSaturday())
                        || (addTime.isPlayOnSunday() && oldTime.isPlayOnSunday())) {
                    return isTimeConflict(addTime.getStartTime(), addTime.getEndTime(), oldTime.getStartTime(), oldTime.getEndTime());
                } else {
                    return false;
                }
            } else {
                return isTimeConflict(addTime.getStartTime(), addTime.getEndTime(), oldTime.getStartTime(), oldTime.getEndTime());
            }
        } else {
            return isTimeConflict(addTime.getStartTime(), addTime.getEndTime(), oldTime.getStartTime(), oldTime.getEndTime());
        }
    }

    public static boolean isAllMachineTimeRangeIntervalRight(SwitchMachineItemModel addTime, SwitchMachineItemModel oldTime) {
        // Returns false if the two entries sit too close. A parse failure in the dated branch
        // prints the error and falls through to the weekday logic below.
        boolean isRight = true;
        String addStartTime = addTime.getStartTime();
        String addEndTime = addTime.getEndTime();
        String oldStartTime = oldTime.getStartTime();
        String oldEndTime = oldTime.getEndTime();
        if (addTime.isDate()) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startDate1 = simpleDateFormat.parse(addTime.getStartDate() + " " + addTime.getStartTime());
                Date endDate1 = simpleDateFormat.parse(addTime.getEndDate() + " " + addTime.getEndTime());
                Date startDate2 = simpleDateFormat.parse(oldTime.getStartDate() + " " + oldTime.getStartTime());
                Date endDate2 = simpleDateFormat.parse(oldTime.getEndDate() + " " + oldTime.getEndTime());
                long startTime1 = startDate1.getTime();
                long endTime1 = endDate1.getTime();
                long startTime2 = startDate2.getTime();
                long endTime2 = endDate2.getTime();
                // Dated entries are too close when any start-to-end pair of instants lies within 3
                // minutes (180000 ms), in either direction.
                if (Math.abs(startTime1 - endTime2) <= 3 * 60 * 1000
                        || Math.abs(endTime1 - startTime2) <= 3 * 60 * 1000
                        || Math.abs(startTime2 - endTime1) <= 3 * 60 * 1000
                        || Math.abs(endTime2 - startTime1) <= 3 * 60 * 1000) {
                    return false;
                }
                return isRight;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        // The first weekday both entries share picks the check. All seven branches run the same
        // isMachineInterval, so any shared day gives the same result, and no shared day returns
        // true.
        if (addTime.isWeek()) {
            if (addTime.isPlayOnMonday() && oldTime.isPlayOnMonday()) {
                return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
            } else if (addTime.isPlayOnTuesday() && oldTime.isPlayOnTuesday()) {
                return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
            } else if (addTime.isPlayOnWednesday() && oldTime.isPlayOnWednesday()) {
                return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
            } else if (addTime.isPlayOnThursday() && oldTime.isPlayOnThursday()) {
                return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
            } else if (addTime.isPlayOnFriday() && oldTime.isPlayOnFriday()) {
                return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
            } else if (addTime.isPlayOnSaturday() && oldTime.isPlayOnSaturday()) {
                return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
            } else if (addTime.isPlayOnSunday() && oldTime.isPlayOnSunday()) {
                return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
            }
        } else {
            return isMachineInterval(addEndTime, oldStartTime, addStartTime, oldEndTime);
        }
        return isRight;
    }

    /**
     * The new entry's start must be more than MAX_MACHINE_RANGE seconds from the old entry's end,
     * measured around the clock both ways. The same must hold for the new end and the old start.
     */
    private static boolean isMachineInterval(String addEndTime, String oldStartTime, String addStartTime, String oldEndTime) {
        if (!isRightTimeInterval(addStartTime, oldEndTime, MAX_MACHINE_RANGE)) {
            return false;
        }
        return isRightTimeInterval(addEndTime, oldStartTime, MAX_MACHINE_RANGE);
    }

    /**
     * 检测任务时间段是否与其他时间段存在冲突
     *
     * @param addTime 新添加的时间段
     * @param oldTime 旧有的时间段
     * @return 是否与其他时间段存在冲突
     */
    public static boolean isConflictTimeRange(OnOffItemModel addTime, OnOffItemModel oldTime) {
        return isTimeConflict(addTime.getStartTime(), addTime.getEndTime(), oldTime.getStartTime(), oldTime.getEndTime());
    }

    /**
     * An end at or before its start is read as ending on the next day. For example,
     * 22:00:00-02:00:00 becomes 79200-93600 seconds, and so also meets 01:00-03:00 of the next
     * day. Touching endpoints count as a conflict, so 08:00-09:00 and 09:00-10:00 conflict.
     */
    private static boolean isTimeConflict(String startTime, String endTime, String oldStartTime, String oldEndTime) {
        int daySec = 24 * 60 * 60;
        // Missing time parts read as 0, so "08:30" is 30600 seconds.
        int startSec = getTotalSecond(startTime);
        int endSec = getTotalSecond(endTime);
        if (endSec <= startSec) {
            endSec += daySec;
        }
        int oldStartSec = getTotalSecond(oldStartTime);
        int oldEndSec = getTotalSecond(oldEndTime);
        if (oldEndSec <= oldStartSec) {
            oldEndSec += daySec;
        }
        // Reached only after each end has been pushed past midnight when needed, so ends can lie
        // up to two days out. This catches a span that runs into the other span's next-day copy:
        // 23:00-01:00 (82800-90000) reaches 00:30-02:00 (1800-7200) because 90000 >= 1800 + 86400.
        if (endSec >= oldStartSec + daySec || oldEndSec >= startSec + daySec) {
            return true;
        }
        // When the new span starts first, it conflicts exactly when it reaches the old start.
        // Otherwise it starts after the old start and conflicts exactly when it starts at or
        // before the old end.
        if (startSec <= oldStartSec) {
            if (endSec < oldStartSec) {
                return false;
            } else {
                return true;
            }
        } else {
            if (endSec < oldEndSec) {
                return true;
            } else {
                if (startSec > oldEndSec) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }


    /**
     * 检测时间段是否满足规则
     *
     * @param addTime       新添加的时间段
     * @param oldTime       旧有的时间段
     */
    public static boolean isAllTimeRangeIntervalRight(OnOffItemModel addTime, OnOffItemModel oldTime, boolean isAddOrDelete) {
        String startTime = addTime.getStartTime();
        String endTime = addTime.getEndTime();
        String oldStartTime = oldTime.getStartTime();
        String oldEndTime = oldTime.getEndTime();
        // Both boundary pairs must be more than MAX_TIME_RANGE (60) seconds apart around the
        // clock: new start against old end, and new end against old start. isAddOrDelete does not
        // affect the result.
        if (!isRightTimeInterval(startTime, oldEndTime, MAX_TIME_RANGE)) {
            return false;
        }

        if (!isRightTimeInterval(endTime, oldStartTime, MAX_TIME_RANGE)) {
            return false;
        }
        return true;
    }

    public static boolean isRightTimeInterval(String startTime, String endTime, int maxTime) {
        int daySec = 24 * 60 * 60;
        int startSec = getTotalSecond(startTime);
        int endSec = getTotalSecond(endTime);
        // The gap is checked both ways around a 24-hour clock. With 00:00:30 (30) and 23:59:50
        // (86390) and maxTime 60, the wrap-around gap is 86400 + 30 - 86390 = 40, which is less
        // than 60, so the result is false.
        if (startSec < endSec) {
            if (daySec + startSec < endSec + maxTime) {
                return false;
            }
        } else {
            if (daySec + endSec < startSec + maxTime) {
                return false;
            }
        }
        // The direct gap must be strictly greater than maxTime, so two times exactly 60 seconds
        // apart fail when maxTime is 60.
        return Math.abs(endSec - startSec) > maxTime;
    }

    public static boolean isRightTimeIntervalVolume(String startTime, String endTime, int maxTime) {
        int daySec = 24 * 60 * 60;
        int startSec = getTotalSecond(startTime);
        int endSec = getTotalSecond(endTime);
        // Orders the two times so startSec <= endSec, so argument order does not matter here,
        // unlike isRightTimeInterval.
        if (startSec >= endSec) {
            int c = endSec;
            endSec = startSec;
            startSec = c;
        }
        // Both the direct gap and the wrap-around gap must be at least maxTime; a gap exactly
        // equal to maxTime passes. With 01:00:00 and 01:01:00 and maxTime 60, the direct gap is
        // 60, so the result is true.
        if (startSec + maxTime > endSec) {
            return false;
        }
        if (startSec + daySec - maxTime < endSec) {
            return false;
        }
        return true;
    }

    private static int getTotalSecond(String time) {
        // Parses hour, minute and second from a ':'-separated string. Absent parts, and a null
        // time, count as 0, while a non-numeric part throws NumberFormatException.
        return Integer.parseInt(getTimePerStr(time, 0)) * 60 * 60 + Integer.parseInt(getTimePerStr(time, 1)) * 60 + Integer.parseInt(getTimePerStr(time, 2));
    }

    private static int getTimeTotalSecond(String time) {
        if (time.length() <= 8) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date curDate = new Date();
            String curDateStr = simpleDateFormat.format(curDate);
            time = curDateStr + " " + time;
        }

        int year = Integer.parseInt(getTimeMachinePerStr(time, 0));
        int month = Integer.parseInt(getTimeMachinePerStr(time, 1));
        int day = Integer.parseInt(getTimeMachinePerStr(time, 2));
        int hour = Integer.parseInt(getTimeMachinePerStr(time, 3));
        int minute = Integer.parseInt(getTimeMachinePerStr(time, 4));
        int second = Integer.parseInt(getTimeMachinePerStr(time, 5));
        int calculateDays = calculateDays(year + "", month + "");
        return month * calculateDays * 24 * 60 * 60 + day * 24 * 60 * 60 + hour * 60 * 60 + minute * 60 + second;
    }


    /**
     * 将字符串按指定分隔符切割
     *
     * @param value     需要分隔的字符串
     * @param separator 用于分隔的正则分隔符
     * @param index     分隔后返回的指定下标位置的字符串
     * @return 指定下标位置的字符串
     */
    public static String getEveryCharBySeparator(String value, String separator, int index) {
        // Null input and an index past the last part both yield "0", so numeric callers parse a
        // zero instead of failing. split also drops trailing empty parts, so "08:" has only one
        // part.
        if (value == null) {
            return "0";
        }
        String[] str = value.split(separator);
        if (str.length > index) {
            return str[index];
        } else {
            return "0";
        }

    }


    public static String getRandomPassWord() {
        // Builds an 8-character string from lowercase letters and digits. Each character comes
        // from SecureRandom.nextInt(36), which always falls within the 36-entry table, so every
        // pass of the loop appends one character.
        char[] str = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
                'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        StringBuilder builder = new StringBuilder();
        Random random = new SecureRandom();
        int maxCount = 8;
        int count = 0;
        while (count < maxCount) {
            int number = Math.abs(random.nextInt(36));
            if (number >= 0 && number < str.length) {
                builder.append(str[number]);
                count++;
            }
        }
        return builder.toString();
    }

    public static boolean getDateComparison(String startTime, String endTime) {
        // Returns true only when both "yyyy-MM-dd" strings parse to the same midnight instant. A
        // parse failure prints the error and returns false.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date startDate = simpleDateFormat.parse(startTime);
            Date endDate = simpleDateFormat.parse(endTime);

            if (startDate.equals(endDate)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isDateIncludeWeeks(SwitchMachineItemModel addModel) {
        // Asks whether the entry's own date span covers any weekday it is set to play on.
        return getInclude(addModel.getStartDate(), addModel.getEndDate(), addModel);
    }

    public static boolean isDateWeekIncludeWeeks(SwitchMachineItemModel dateModel, SwitchMachineItemModel weekModel) {
        // Takes the date span from weekModel but the selected weekdays from dateModel.
        return getInclude(weekModel.getStartDate(), weekModel.getEndDate(), dateModel);
    }

    /**
     * Returns true as soon as a weekday selected on model falls on some day between the two dates;
     * the span may be given in either order. A parse failure returns true.
     */
    private static boolean getInclude(String startTime, String endTime, SwitchMachineItemModel model) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date startDate = simpleDateFormat.parse(startTime);
            Date endDate = simpleDateFormat.parse(endTime);
            ArrayList<Integer> weekList = new ArrayList<>();
            ArrayList<Integer> roundWeekList = new ArrayList<>();
            long startMillis = startDate.getTime();//相应的毫秒数
            long endMillis = endDate.getTime();
            if (startMillis <= endMillis) {
                while (startMillis <= endMillis) {
                    // Date.getDay gives 0 for Sunday through 6 for Saturday. The stored value maps
                    // Sunday to 7, so the list uses 1 for Monday through 7 for Sunday, matching
                    // roundWeekList below.
                    if (!weekList.contains(startDate.getDay())) {
                        int day = startDate.getDay();
                        if (day == 0) {
                            day = 7;
                        }
                        weekList.add(day);
                        if (weekList.size() == 7) {
                            break;
                        }
                    }

                    // Integer division gives (129600000 - 1) / 86400000 = 1, so each step moves
                    // exactly one day (86400000 ms).
                    long between = (36 * 60 * 60 * 1000 - 1) / (24 * 60 * 60 * 1000);
                    startMillis += between * 24 * 60 * 60 * 1000;
                    startDate.setTime(startMillis);
                }
            } else {
                while (startMillis >= endMillis) {
                    if (!weekList.contains(endDate.getDay())) {
                        int day = endDate.getDay();
                        if (day == 0) {
                            day = 7;
                        }
                        weekList.add(day);
                        if (weekList.size() == 7) {
                            break;
                        }
                    }

                    long between = (36 * 60 * 60 * 1000 - 1) / (24 * 60 * 60 * 1000);
                    endMillis = endMillis + between * 24 * 60 * 60 * 1000;
                    endDate.setTime(endMillis);
                }
            }
            if (model.isPlayOnMonday()) {
                roundWeekList.add(1);
            }
            if (model.isPlayOnTuesday()) {
                roundWeekList.add(2);
            }
            if (model.isPlayOnWednesday()) {
                roundWeekList.add(3);
            }
            if (model.isPlayOnThursday()) {
                roundWeekList.add(4);
            }
            if (model.isPlayOnFriday()) {
                roundWeekList.add(5);
            }
            if (model.isPlayOnSaturday()) {
                roundWeekList.add(6);
            }
            if (model.isPlayOnSunday()) {
                roundWeekList.add(7);
            }
            // True as soon as any selected weekday lies in the span.
            for (int i = 0; i < roundWeekList.size(); i++) {
                if (weekList.contains(roundWeekList.get(i))) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Counts the days in the span that fall on a selected weekday, looking at no more than the
     * first 14 days. A parse failure returns 0.
     */
    public static int getDateIncludeWeek(SwitchMachineItemModel model) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date startDate = simpleDateFormat.parse(model.getStartDate());
            Date endDate = simpleDateFormat.parse(model.getEndDate());
            ArrayList<Integer> weekList = new ArrayList<>();
            ArrayList<Integer> roundWeekList = new ArrayList<>();
            long startMillis = startDate.getTime();//相应的毫秒数
            long endMillis = endDate.getTime();
            if (startMillis <= endMillis) {
                while (startMillis <= endMillis) {
                    int day = startDate.getDay();
                    if (day == 0) {
                        day = 7;
                    }
                    // Days are recorded with repeats here, unlike getInclude, so that each
                    // matching day adds to the count.
                    weekList.add(day);
                    // Walking stops once 14 days are recorded, so a longer span gives the same
                    // count as its first two weeks.
                    if (weekList.size() == 14) {
                        break;
                    }
                    long between = (36 * 60 * 60 * 1000 - 1) / (24 * 60 * 60 * 1000);
                    startMillis += between * 24 * 60 * 60 * 1000;
                    startDate.setTime(startMillis);
                }
            } else {
                while (startMillis >= endMillis) {
                    int day = endDate.getDay();
                    if (day == 0) {
                        day = 7;
                    }
                    weekList.add(day);
                    if (weekList.size() == 14) {
                        break;
                    }

                    long between = (36 * 60 * 60 * 1000 - 1) / (24 * 60 * 60 * 1000);
                    endMillis += between * 24 * 60 * 60 * 1000;
                    endDate.setTime(endMillis);
                }
            }
            if (model.isPlayOnMonday()) {
                roundWeekList.add(1);
            }
            if (model.isPlayOnTuesday()) {
                roundWeekList.add(2);
            }
            if (model.isPlayOnWednesday()) {
                roundWeekList.add(3);
            }
            if (model.isPlayOnThursday()) {
                roundWeekList.add(4);
            }
            if (model.isPlayOnFriday()) {
                roundWeekList.add(5);
            }
            if (model.isPlayOnSaturday()) {
                roundWeekList.add(6);
            }
            if (model.isPlayOnSunday()) {
                roundWeekList.add(7);
            }
            // Each recorded day matches at most one selected weekday, since roundWeekList holds no
            // repeats, so the count equals the number of matching days. For a 10-day span starting
            // on a Monday with only Monday selected, the count is 2.
            int count = 0;
            for (int i = 0; i < weekList.size(); i++) {
                for (int j = 0; j < roundWeekList.size(); j++) {
                    if (weekList.get(i).equals(roundWeekList.get(j))) {
                        count++;
                    }
                }
            }
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Maps the top-row digit keys KEYCODE_0 to KEYCODE_9 to "0" through "9". Any other key code
     * returns "".
     */
    public static String KeycodeToNum(int keyCode) {
        String num = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                num = "0";
                break;
            case KeyEvent.KEYCODE_1:
                num = "1";
                break;
            case KeyEvent.KEYCODE_2:
                num = "2";
                break;
            case KeyEvent.KEYCODE_3:
                num = "3";
                break;
            case KeyEvent.KEYCODE_4:
                num = "4";
                break;
            case KeyEvent.KEYCODE_5:
                num = "5";
                break;
            case KeyEvent.KEYCODE_6:
                num = "6";
                break;
            case KeyEvent.KEYCODE_7:
                num = "7";
                break;
            case KeyEvent.KEYCODE_8:
                num = "8";
                break;
            case KeyEvent.KEYCODE_9:
                num = "9";
                break;
        }
        return num;
    }
}
