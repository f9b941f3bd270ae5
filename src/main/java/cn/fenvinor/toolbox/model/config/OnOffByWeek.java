package cn.fenvinor.toolbox.model.config;

import java.util.Calendar;

/**
 * The weekly plan, one OnOffTimeOfDay a day. getDayOfWeek takes a Calendar day (SUNDAY to SATURDAY)
 * or one of the keys "Mon", "Tues", "Wed", "Thur", "Fri", "Sat", "Sun", and never returns null.
 */
public class OnOffByWeek {
    public static final String[] KEYS = {"Mon", "Tues", "Wed", "Thur", "Fri", "Sat", "Sun"};

    private OnOffTimeOfDay monday = new OnOffTimeOfDay();
    private OnOffTimeOfDay tuesday = new OnOffTimeOfDay();
    private OnOffTimeOfDay wednesday = new OnOffTimeOfDay();
    private OnOffTimeOfDay thursday = new OnOffTimeOfDay();
    private OnOffTimeOfDay friday = new OnOffTimeOfDay();
    private OnOffTimeOfDay saturday = new OnOffTimeOfDay();
    private OnOffTimeOfDay sunday = new OnOffTimeOfDay();

    public OnOffTimeOfDay getDayOfWeek(int calendarDay) {
        switch (calendarDay) {
            case Calendar.MONDAY:
                return monday;
            case Calendar.TUESDAY:
                return tuesday;
            case Calendar.WEDNESDAY:
                return wednesday;
            case Calendar.THURSDAY:
                return thursday;
            case Calendar.FRIDAY:
                return friday;
            case Calendar.SATURDAY:
                return saturday;
            default:
                return sunday;
        }
    }

    public OnOffTimeOfDay getDayOfWeek(String key) {
        int index = java.util.Arrays.asList(KEYS).indexOf(key);
        // Monday is index 0 and Calendar.MONDAY is 2; Sunday (index 6) wraps to Calendar.SUNDAY.
        return getDayOfWeek(index == 6 ? Calendar.SUNDAY : index + Calendar.MONDAY);
    }

    public void setMonday(OnOffTimeOfDay day) {
        monday = orEmpty(day);
    }

    public void setTuesday(OnOffTimeOfDay day) {
        tuesday = orEmpty(day);
    }

    public void setWednesday(OnOffTimeOfDay day) {
        wednesday = orEmpty(day);
    }

    public void setThursday(OnOffTimeOfDay day) {
        thursday = orEmpty(day);
    }

    public void setFriday(OnOffTimeOfDay day) {
        friday = orEmpty(day);
    }

    public void setSaturday(OnOffTimeOfDay day) {
        saturday = orEmpty(day);
    }

    public void setSunday(OnOffTimeOfDay day) {
        sunday = orEmpty(day);
    }

    /**
     * True when no day has a plan.
     */
    public boolean isEmpty() {
        for (String key : KEYS) {
            if (!getDayOfWeek(key).isEmpty()) return false;
        }
        return true;
    }

    private static OnOffTimeOfDay orEmpty(OnOffTimeOfDay day) {
        return day != null ? day : new OnOffTimeOfDay();
    }
}
