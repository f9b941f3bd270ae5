/*
 * Validates power on/off schedules and, at run time, decides whether the device should be off now
 * and how many seconds remain until the next power-on. A config is in mode 0 (disabled), mode 1
 * (one daily list of on/off pairs) or mode 2 (a list for each weekday), and each public entry
 * point dispatches on this mode to a list overload or a weekly overload. Times are seconds since
 * midnight. Validation turns a schedule into TimeEvent lists, which checkTimeInterval sorts to
 * measure the gaps across a day or a week, wrapping from the last event to the first.
 */
package cn.fenvinor.toolbox.util;

import android.util.Log;

import cn.fenvinor.toolbox.model.config.OnOffByWeek;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.model.config.OnOffTimeOfDay;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class OnOffTimeHelper {

    private static final String TAG = "OnOffTimeHelper";

    /**
     * Result codes of the check methods; ERROR_NONE means the schedule passed.
     */
    public static final int ERROR_NONE = 0;

    public static final int ERROR_TIME_CONFLICT = 1;

    public static final int ERROR_TIME_INTERVAL = 2;

    public static final int ERROR_NO_CONFIG = 3;

    public static final int ERROR_ALWAYS_ON = 4;

    public static final int ERROR_ALWAYS_OFF = 5;

    /**
     * The shortest allowed gap, 180 seconds, between an on and an off, or between an off and the
     * following on.
     */
    public static final int MIN_TIME_INTERVAL = 3 * 60;

    /**
     * An off-to-on gap that ends exactly at a midnight is tolerated when it lasts at most these 60
     * seconds.
     */
    public static final int MIN_SHUTDOWN_TIME = 60;

    private static final int EVENT_TURN_ON = 1;

    private static final int EVENT_TURN_OFF = 2;

    private static final int SECONDS_OF_DAY = 24 * 3600;

    /**
     * A single power action, with its time counted from midnight for daily lists or from Monday
     * 00:00 for weekly schedules.
     */
    private static class TimeEvent {
        TimeEvent(int time, int event) {
            this.time = time;
            this.event = event;
        }


        int time;
        int event;
    }

    public static int checkOnOffConfig(PowerOnOffConfig config) {

        // Modes other than 1 and 2, including 0, pass without any check.
        if (config.getMode() == 1) {
            return checkOnOffTimes(config.getOnOffTimes(), true);
        } else if (config.getMode() == 2) {
            return checkOnOffByWeek(config.getOnOffByWeek());
        } else {
            return ERROR_NONE;
        }
    }


    public static int checkOnOffTimes(List<OnOffTime> configList, boolean daily) {
        for (int i = 0; i < configList.size(); i++) {
            OnOffTime time = configList.get(i);
            // A pair that crosses midnight gets one day added; for example, on 79200 (22:00) and
            // off 3600 (01:00) gives -75600 + 86400 = 10800, so it passes the 180-second minimum.
            int interval = time.getOff() - time.getOn();
            if (interval < 0) {
                interval += SECONDS_OF_DAY;
            }
            if (interval < MIN_TIME_INTERVAL) {
                return ERROR_TIME_INTERVAL;
            }
            // Every later pair is compared with this one, and the first overlap found returns a
            // conflict.
            for (int j = i + 1; j < configList.size(); j++) {
                OnOffTime otherConfig = configList.get(j);
                boolean conflict = checkTimeConflict(time, otherConfig);
                if (conflict) {
                    return ERROR_TIME_CONFLICT;
                }
            }
        }

        ArrayList<TimeEvent> events = new ArrayList<>();
        for (OnOffTime config : configList) {
            events.add(new TimeEvent(config.getOn(), EVENT_TURN_ON));
            events.add(new TimeEvent(config.getOff(), EVENT_TURN_OFF));
        }

        // When daily is true, the value 1 lets the last event of the day wrap to the first across
        // midnight; when it is false, the value 0 makes the scan stop at the last event.
        boolean conflict = checkTimeInterval(events, daily ? 1 : 0);
        if (conflict) {
            return ERROR_TIME_INTERVAL;
        }

        return ERROR_NONE;
    }

    /**
     * Places the seven days, Monday first, on one week-long timeline with day i starting at
     * i*86400; for example, Monday 08:00 is 28800 and Tuesday 08:00 is 115200. A day that is on
     * all day or off all day adds a single event at its midnight, and an empty day adds nothing.
     */
    public static int checkOnOffByWeek(OnOffByWeek onOffByWeek) {
        ArrayList<TimeEvent> events = new ArrayList<>();
        // Iteration starts at Calendar.MONDAY, and getNextDayOfWeek wraps Saturday to Sunday, so
        // Sunday becomes index 6.
        int nextDay = Calendar.MONDAY;
        int emptyDays = 0, allOnDays = 0, allOffDays = 0;
        for (int i = 0; i < 7; i++) {
            int day = i * SECONDS_OF_DAY;
            OnOffTimeOfDay onOffTimeOfDay = onOffByWeek.getDayOfWeek(nextDay);
            nextDay = getNextDayOfWeek(nextDay);
            if (onOffTimeOfDay.isEmpty()) {
                emptyDays++;
            } else if (onOffTimeOfDay.isAllDayOn()) {
                allOnDays++;
                events.add(new TimeEvent(day, EVENT_TURN_ON));
            } else if (onOffTimeOfDay.isAllDayOff()) {
                allOffDays++;
                events.add(new TimeEvent(day, EVENT_TURN_OFF));
            } else {
                List<OnOffTime> configList = onOffTimeOfDay.getOnOffTimes();
                for (OnOffTime config : configList) {
                    events.add(new TimeEvent(day + config.getOn(), EVENT_TURN_ON));
                    events.add(new TimeEvent(day + config.getOff(), EVENT_TURN_OFF));
                }
            }
        }

        // The all-empty case is tested first, so a week with no config reports NO_CONFIG rather
        // than ALWAYS_ON or ALWAYS_OFF.
        if (emptyDays == 7) {
            return ERROR_NO_CONFIG;
        }

        if (allOnDays + emptyDays == 7) {
            return ERROR_ALWAYS_ON;
        }

        if (allOffDays + emptyDays == 7) {
            return ERROR_ALWAYS_OFF;
        }

        // Passing 7 wraps Sunday's last event to Monday's first across the week boundary.
        boolean conflict = checkTimeInterval(events, 7);
        if (conflict) {
            return ERROR_TIME_INTERVAL;
        }

        return ERROR_NONE;
    }

    /**
     * Sorts the caller's list in place by time, then compares each event with the next; neighbours
     * of the same kind are skipped. An on followed by an off within 180 seconds fails. An off
     * followed by an on within 180 seconds also fails, unless the on falls exactly on a midnight
     * and the gap is at most 60 seconds; for example, an off at 86340 and an all-day-on at 86400
     * gives a gap of 60 and passes.
     */
    private static boolean checkTimeInterval(List<TimeEvent> eventList, int daysOfWeek) {

        Collections.sort(eventList, (t1, t2) -> t1.time - t2.time);

        for (int i = 0; i < eventList.size(); i++) {
            TimeEvent event = eventList.get(i);
            TimeEvent nextEvent;
            if (i + 1 < eventList.size()) {
                nextEvent = eventList.get(i + 1);
            } else {
                if (daysOfWeek > 0) {
                    nextEvent = eventList.get(0);
                } else {
                    break;
                }
            }

            if (event.event == nextEvent.event) {
                continue;
            }

            int interval = nextEvent.time - event.time;
            // The gap is negative only on the wrap from the last event to the first. For a daily
            // list, a last off at 86000 and a first on at 100 give 100 - 86000 + 86400 = 500.
            if (interval < 0) {
                interval += daysOfWeek * SECONDS_OF_DAY;
            }

            if (interval < MIN_TIME_INTERVAL) {
                if (event.event == EVENT_TURN_ON && nextEvent.event == EVENT_TURN_OFF) {
                    return true;
                } else if (event.event == EVENT_TURN_OFF && nextEvent.event == EVENT_TURN_ON) {
                    if (nextEvent.time % SECONDS_OF_DAY != 0 || interval > MIN_SHUTDOWN_TIME) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Two pairs that both wrap (on >= off, so on == off also counts) always conflict, because each
     * covers midnight. Two plain pairs conflict when their ranges overlap; for example,
     * 08:00-12:00 and 11:00-14:00 conflict because 28800 < 50400 and 39600 < 43200. A plain pair
     * against a wrapping pair conflicts when either pair's on is below the other's off; for
     * example, 22:00-02:00 against 08:00-12:00 gives 79200 < 43200 false and 28800 < 7200 false,
     * so there is no conflict.
     */
    private static boolean checkTimeConflict(OnOffTime config1, OnOffTime config2) {

        if (config1.getOn() >= config1.getOff() && config2.getOn() >= config2.getOff()) {
            return true;
        }

        if (config1.getOn() < config1.getOff() && config2.getOn() < config2.getOff()) {
            if (config1.getOn() < config2.getOff() && config2.getOn() < config1.getOff()) {
                return true;
            }
        } else {
            if (config1.getOn() < config2.getOff() || config2.getOn() < config1.getOff()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Orders the pairs by on time, ascending, in place; a null or empty list is left untouched.
     */
    public static void sortOnOffTimes(List<OnOffTime> configList) {
        if (configList == null || configList.isEmpty()) {
            return;
        }
        Collections.sort(configList, (c1, c2) -> {
            return c1.getOn() - c2.getOn();
        });
    }

    /**
     * In mode 2 the day used is Calendar.DAY_OF_WEEK of now, which runs from Sunday = 1 to
     * Saturday = 7.
     */
    public static boolean shouldShutdown(PowerOnOffConfig config, Calendar now) {
        // mode 0: power on/off disabled
        if (config == null || config.getMode() == 0) {
            return false;
        }

        int seconds = getSecondsOfDay(now);
        if (config.getMode() == 1) {
            return shouldShutdown(config.getOnOffTimes(), seconds);
        } else if (config.getMode() == 2) {
            int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
            return shouldShutdown(config.getOnOffByWeek(), seconds, dayOfWeek);
        }

        return false;
    }

    /**
     * The device stays on when now falls inside any pair: [on, off) for a plain pair, or at/after
     * on or before off for a pair crossing midnight. For example, with 22:00-06:00 and now at
     * 03:00 (10800 < 21600), it stays on. It shuts down only when every pair misses.
     */
    private static boolean shouldShutdown(List<OnOffTime> configList, int seconds) {
        if (configList == null || configList.isEmpty()) {
            return false;
        }

        for (OnOffTime config : configList) {

            if (config.getOn() < config.getOff()) {
                if (seconds >= config.getOn() && seconds < config.getOff()) {
                    // shouldn't shutdown
                    return false;
                }
            } else {
                if (seconds >= config.getOn() || seconds < config.getOff()) {
                    // shouldn't shutdown
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean shouldShutdown(OnOffByWeek config, int seconds, int dayOfWeek) {

        if (config == null || config.isEmpty()) {
            return false;
        }

        OnOffTimeOfDay onOffTimeOfDay = config.getDayOfWeek(dayOfWeek);
        if (onOffTimeOfDay.isAllDayOn()) {
            return false;
        }

        if (onOffTimeOfDay.isAllDayOff()) {
            return true;
        }

        // For a wrapping pair only the part after today's on is checked here. Pairs whose off has
        // already passed today are counted, and any count means today's latest action was an off.
        int countOfShutdown = 0;
        List<OnOffTime> configList = onOffTimeOfDay.getOnOffTimes();
        for (OnOffTime onOffTime : configList) {
            if (onOffTime.getOn() < onOffTime.getOff()) {
                if (seconds >= onOffTime.getOn() && seconds < onOffTime.getOff()) {
                    // shouldn't shutdown
                    return false;
                }
            } else {
                if (seconds >= onOffTime.getOn()) {
                    // shouldn't shutdown
                    return false;
                }
            }

            if (seconds >= onOffTime.getOff()) {
                countOfShutdown++;
            }
        }

        // if it has executed one or more off action, then should shutdown
        if (countOfShutdown > 0) {
            return true;
        }

        // if it's start of the day, then it will be executed the last action
        // of previous day that has configured
        // if last action is off, then should shutdown
        // if last action is on, then shouldn't shutdown
        return isLastActionShutdown(config, dayOfWeek);
    }


    /**
     * whether last action of previous days is shutdown
     *
     * @return return true if last action is shutdown, otherwise, return false
     */
    private static boolean isLastActionShutdown(OnOffByWeek config, int dayOfWeek) {
        // Walks back one day at a time, for up to seven steps, to the nearest day that has any
        // config; the seventh step lands on today itself. If every lookup is empty, the loop ends
        // holding today's entry. The method then reports whether that day's latest action was an
        // off.
        int previousDayOfWeek = dayOfWeek;
        OnOffTimeOfDay onOffTimeOfDay = null;
        for (int i = 0; i < 7; i++) {
            previousDayOfWeek = getPreviousDayOfWeek(previousDayOfWeek);
            onOffTimeOfDay = config.getDayOfWeek(previousDayOfWeek);
            if (onOffTimeOfDay != null && !onOffTimeOfDay.isEmpty()) {
                Log.d(TAG, "previous configured day of week: " + previousDayOfWeek + "~" + dayOfWeek);
                break;
            }
        }

        if (onOffTimeOfDay == null) {
            return false;
        }

        // check whether last action of previous days configured as shutdown
        if (onOffTimeOfDay.isAllDayOn()) {
            return false;
        }

        if (onOffTimeOfDay.isAllDayOff()) {
            return true;
        }

        // get last action
        int lastSeconds = 0;
        boolean shutdown = false;
        List<OnOffTime> configList = onOffTimeOfDay.getOnOffTimes();
        for (OnOffTime onOffTime : configList) {
            if (onOffTime.getOn() > lastSeconds) {
                lastSeconds = onOffTime.getOn();
                shutdown = false;
            }

            if (onOffTime.getOff() > lastSeconds) {
                lastSeconds = onOffTime.getOff();
                shutdown = true;
            }
        }

        return shutdown;
    }


    /**
     * Returns the seconds from now until the next power-on, or 0 when the config is disabled, the
     * mode is unknown or nothing can be scheduled.
     */
    public static int getNextBootTime(PowerOnOffConfig config, Calendar now) {
        if (config == null || config.getMode() == 0) {
            return 0;
        }

        int seconds = getSecondsOfDay(now);
        if (config.getMode() == 1) {
            return getNextBootTime(config.getOnOffTimes(), seconds);
        } else if (config.getMode() == 2) {
            int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
            return getNextBootTime(config.getOnOffByWeek(), seconds, dayOfWeek);
        }

        return 0;
    }

    /**
     * Picks the earliest on time strictly after now, moving on times at or before now into
     * tomorrow. For example, at 10:00 (36000) with ons at 08:00 and 18:00, 08:00 becomes 115200
     * and 18:00 stays 64800, so the result is 28800.
     */
    private static int getNextBootTime(List<OnOffTime> configList, int seconds) {
        if (configList == null || configList.isEmpty()) {
            return 0;
        }

        int nextTime = -1;
        for (OnOffTime config : configList) {
            int onSeconds = config.getOn();
            if (onSeconds <= seconds) {
                onSeconds += SECONDS_OF_DAY;
            }
            if (nextTime == -1 || onSeconds < nextTime) {
                nextTime = onSeconds;
            }
        }

        if (nextTime > seconds) {
            return nextTime - seconds;
        }

        return 0;
    }

    private static int getNextBootTime(OnOffByWeek config, int seconds, int dayOfWeek) {
        if (config == null || config.isEmpty()) {
            return 0;
        }
        int nextTime = 0;

        // Scans seven days starting today, offsetting day i by i*86400 and moving on times at or
        // before now a full week ahead. This loop advances the dayOfWeek parameter itself.
        for (int i = 0; i < 7; i++) {
            int day = i * SECONDS_OF_DAY;
            OnOffTimeOfDay onOffTimeOfDay = config.getDayOfWeek(dayOfWeek);
            dayOfWeek = getNextDayOfWeek(dayOfWeek);
            if (onOffTimeOfDay.isAllDayOn()) {
                // An all-day-on day counts as a boot at its midnight; today's midnight has already
                // passed, so i == 0 uses next week's, 604800.
                int nextBootTime = i == 0 ? SECONDS_OF_DAY * 7 : i * SECONDS_OF_DAY;
                if (nextTime == 0 || nextBootTime < nextTime) {
                    nextTime = nextBootTime;
                }
            }

            if (onOffTimeOfDay.isAllDayOff()) {
                continue;
            }

            List<OnOffTime> configList = onOffTimeOfDay.getOnOffTimes();
            for (OnOffTime onOffTime : configList) {
                int onSeconds = day + onOffTime.getOn();
                if (onSeconds <= seconds) {
                    onSeconds += SECONDS_OF_DAY * 7;
                }

                if (nextTime == 0 || onSeconds < nextTime) {
                    nextTime = onSeconds;
                }
            }
        }

        // A nextTime of 0 means no candidate was found, and in that case the method returns 0.
        if (nextTime > seconds) {
            return nextTime - seconds;
        }

        return 0;
    }

    public static int getSecondsOfDay(Calendar cal) {
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // For example, 13:05:09 gives (13*60 + 5)*60 + 9 = 47109.
        return ((hour * 60) + minute) * 60 + second;
    }

    public static int getNextDayOfWeek(int dayOfWeek) {
        // Uses Calendar numbering, so Saturday (7) wraps to Sunday (1); getPreviousDayOfWeek wraps
        // the other way.
        if (dayOfWeek < Calendar.SATURDAY) {
            return dayOfWeek + 1;
        }
        return Calendar.SUNDAY;
    }

    public static int getPreviousDayOfWeek(int dayOfWeek) {
        if (dayOfWeek > Calendar.SUNDAY) {
            return dayOfWeek - 1;
        }
        return Calendar.SATURDAY;
    }

}
