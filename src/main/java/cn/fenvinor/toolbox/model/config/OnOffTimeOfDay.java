package cn.fenvinor.toolbox.model.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One weekday's plan: all day on, all day off, or on/off pairs. getOnOffTimes never returns null.
 */
public class OnOffTimeOfDay {
    private boolean allDayOn;
    private boolean allDayOff;
    private List<OnOffTime> onOffTimes = new ArrayList<>();

    public boolean isAllDayOn() {
        return allDayOn;
    }

    public void setAllDayOn(boolean allDayOn) {
        this.allDayOn = allDayOn;
    }

    public boolean isAllDayOff() {
        return allDayOff;
    }

    public void setAllDayOff(boolean allDayOff) {
        this.allDayOff = allDayOff;
    }

    public List<OnOffTime> getOnOffTimes() {
        return onOffTimes;
    }

    public void setOnOffTimes(List<OnOffTime> onOffTimes) {
        this.onOffTimes = onOffTimes != null ? onOffTimes : new ArrayList<>();
    }

    /**
     * True when the day has no plan at all.
     */
    public boolean isEmpty() {
        return !allDayOn && !allDayOff && onOffTimes.isEmpty();
    }
}
