/*
 * Time helpers for scheduled on/off and reboot items, built on seconds since midnight.
 * parseTimeSeconds turns clock strings into seconds, getCurrentTimeSeconds gives the current
 * value, and the range and reboot checks compare the two. Weekdays are mapped from Calendar
 * constants to 1 = Monday through 7 = Sunday, the numbering hasWeekCurrentTime expects. All
 * Calendar reads use the default time zone.
 */
package cn.fenvinor.toolbox.util;

import android.text.TextUtils;

import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.OnRebootItemModel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeUtils {
    private static final String TAG = "TimeUtils";

    /**
     * 判断传入的日期是否在今天之前
     *
     */
    public static boolean myDateBeforeToday(int y, int m, int d) {
        try {
            //获取当前
            Calendar nowCal = Calendar.getInstance();

            //设置WillCal
            Calendar willCal = Calendar.getInstance();
            // m is 1-based and is converted to Calendar's 0-based month. Only the date is set, so
            // willCal keeps a time of day taken at or after nowCal's: today gives false and
            // yesterday gives true.
            willCal.set(y, m - 1, d);
            return willCal.before(nowCal);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Seconds since midnight, from 0 to 86399; 13:05:09 gives 47109.
     */
    public static int getCurrentTimeSeconds() {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        return h * 3600 + m * 60 + s;
    }

    /**
     * Because DAY_OF_YEAR starts at 1, midnight on 1 January gives 86400, and 2 February at 00:00
     * gives 33 * 86400 = 2851200.
     */
    public static int getCurrentDateSeconds() {
        Calendar calendar = Calendar.getInstance();
        int date = calendar.get(Calendar.DAY_OF_YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        // Seconds since the start of the year, counted from day 1.
        return (date * 24 * 60 * 60 + hour * 60 * 60 + min * 60 + sec);
    }

    public static int getCurrentWeek() {
        Calendar calendar = Calendar.getInstance();
        return getActualDay(calendar.get(Calendar.DAY_OF_WEEK));
    }

    public static Integer dayForWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return getActualDay(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns true for anything but exactly three colon-separated integers within 0-23, 0-59 and
     * 0-59: "08:05:00" passes, while "08:05" is illegal.
     */
    public static boolean isTimeIllegal(String timeValue) {
        if (TextUtils.isEmpty(timeValue)) return true;
        String [] times = timeValue.split(":");
        if(times.length != 3) return true;
        try {
            int hour = Integer.parseInt(times[0]);
            int min = Integer.parseInt(times[1]);
            int second = Integer.parseInt(times[2]);
            if (hour < 0 || hour >= 24) return true;
            if (min < 0 || min >= 60) return true;
            if (second < 0 || second >= 60) return true;
        }catch (Exception ex){
            return true;
        }
        return false;
    }

    /**
     * Accepts year, month and day split on '-', ':' or a space, so "2024-05-31" passes, but a date
     * with a time part has too many fields and is illegal.
     */
    public static boolean isDateIllegal(String dateValue) {
        if (TextUtils.isEmpty(dateValue)) return true;
        String [] times = dateValue.split("\\-|:| ");
        if(times.length != 3) return true;
        try {
            int year = Integer.parseInt(times[0]);
            int month = Integer.parseInt(times[1]);
            int date = Integer.parseInt(times[2]);
            // maxDays is taken before the month is range-checked, so calculateDays also sees
            // invalid months; anything it throws counts as illegal.
            int maxDays = StringFormatUtils.calculateDays("" + year, "" + month);
            if (year > 2099 || year < 1970) return true;
            if (month > 12 || month < 1) return true;
            if (date > maxDays|| date < 1) return true;
        }catch (Exception ex){
            return true;
        }
        return false;
    }

    /**
     * True when any item matches; an empty list gives false, as in isTimeInRanges.
     */
    public static boolean isRebootTimeInRanges(List<OnRebootItemModel> timeRanges, int currentTimeValue) {
        for (OnRebootItemModel rebootRange : timeRanges) {
            if (isRebootTime(rebootRange.getRebootTime(), currentTimeValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when value is 0 to 5 seconds after the reboot time: for "03:00:00" (10800), values
     * 10800 to 10805 match and 10799 does not.
     */
    public static boolean isRebootTime(String rebootTime, int value){
        int rebootTimeValue = TimeUtils.parseTimeSeconds(rebootTime);
        int differTime = rebootTimeValue - value;
        return (differTime <= 0 && differTime >= -5);
    }

    public static boolean isTimeInRanges(List<OnOffItemModel> timeRanges, int value) {
        for (OnOffItemModel switchRange : timeRanges) {
            if (isTimeInRange(switchRange, value)) {
                return true;
            }
        }
        return false;
    }

    // current: 1 = 周一 ... 7 = 周日
    public static boolean hasWeekCurrentTime(OnRebootItemModel rebootItem, int current){
        // Any other value, such as the 0 that getActualDay returns for an unknown day, gives
        // false.
        switch (current) {
            case 1:
                return rebootItem.isPlayOnMonday();
            case 2:
                return rebootItem.isPlayOnTuesday();
            case 3:
                return rebootItem.isPlayOnWednesday();
            case 4:
                return rebootItem.isPlayOnThursday();
            case 5:
                return rebootItem.isPlayOnFriday();
            case 6:
                return rebootItem.isPlayOnSaturday();
            case 7:
                return rebootItem.isPlayOnSunday();
            default:
                return false;
        }
    }

    /**
     * The range is half-open on the shifted values, and when start is after end it wraps past
     * midnight. For example, 22:00:00-06:00:00 gives 79195 and 21585, so 01:00 (3600) matches.
     */
    private static boolean isTimeInRange(OnOffItemModel switchRange, int value) {

        //开始时间 -5秒
        int startTimeValue = TimeUtils.parseTimeSeconds(switchRange.getStartTime()) - 5;
        //结束时间 -15秒
        int endTimeValue = TimeUtils.parseTimeSeconds(switchRange.getEndTime()) - 15;
        if (startTimeValue <= endTimeValue) {//区间未跨越零点
            return value >= startTimeValue && value < endTimeValue;
        }
        return value >= startTimeValue || value < endTimeValue;
    }

    /**
     * Accepts one to three colon-separated fields, and missing ones count as 0, so "7:30" gives
     * 27000. A null or unparsable string returns 0, the same as midnight.
     */
    public static int parseTimeSeconds(String time) {
        int h = 0, m = 0, s = 0;
        try {
            String[] times = time.split(":");
            h = Integer.parseInt(times[0]);
            if (times.length > 1) m = Integer.parseInt(times[1]);
            if (times.length > 2) s = Integer.parseInt(times[2]);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        return h * 60 * 60 + m * 60 + s;
    }

    /**
     * Drops the seconds and does not wrap hours: 45296 gives "12:34" and 90000 gives "25:00".
     */
    public static String formatHHmm(int value) {
        int hour = value / (60 * 60);
        int min = (value % (60 * 60)) / 60;
        return String.format(Locale.ENGLISH, "%02d:%02d", hour, min);
    }

    /**
     * Needs hour and minute fields and ignores any seconds: "08:30" gives 30600. A string without
     * ':' throws ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
     */
    public static int HHmmToInt(String time) {
        String[] times = time.split(":");
        String hour = times[0];
        String min = times[1];
        return (Integer.parseInt(hour) * 60 * 60) + (Integer.parseInt(min) * 60);
    }

    /**
     * Any value that is not a Calendar weekday constant returns 0.
     */
    public static int getActualDay(int week) {
        switch (week) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }
        return 0;
    }
}
