/*
 * Describes one scheduled reboot as a time string plus a weekly-repeat flag and seven per-day
 * flags, all false until set. Only the time is given at construction; each flag is then changed on
 * its own through its setter. Nothing here ties the day flags to isWeek, so a model can hold day
 * flags set to true while isWeek is false, and the class does not decide what that combination
 * means.
 */
package cn.fenvinor.toolbox.model;

public class OnRebootItemModel {

    //重启时间
    private String  rebootTime;

    //周期
    private boolean isWeek =false;
    //每周执行的日子
    private boolean playOnMonday =false;
    private boolean playOnTuesday =false;
    private boolean playOnWednesday =false;
    private boolean playOnThursday =false;
    private boolean playOnFriday =false;
    private boolean playOnSaturday =false;
    private boolean playOnSunday =false;

    /**
     * The time string is stored exactly as passed, with no parsing or format check; null is
     * accepted too.
     */
    public OnRebootItemModel(String rebootTime) {
        this.rebootTime = rebootTime;
    }

    public String getRebootTime() {
        return rebootTime;
    }

    public void setRebootTime(String rebootTime) {
        this.rebootTime = rebootTime;
    }
    /**
     * Returns the repeat flag alone; it does not look at the seven day flags.
     */
    public boolean isWeek() {
        return isWeek;
    }

    /**
     * Named setWeek but writes the isWeek field; the parameter name differs from the field, so the
     * assignment needs no this qualifier.
     */
    public void setWeek(boolean week) {
        isWeek = week;
    }

    /**
     * Each of the seven day getters reads one flag on its own; no method combines them into a
     * single set of days.
     */
    public boolean isPlayOnMonday() {
        return playOnMonday;
    }

    public void setPlayOnMonday(boolean playOnMonday) {
        this.playOnMonday = playOnMonday;
    }

    public boolean isPlayOnTuesday() {
        return playOnTuesday;
    }

    public void setPlayOnTuesday(boolean playOnTuesday) {
        this.playOnTuesday = playOnTuesday;
    }

    public boolean isPlayOnWednesday() {
        return playOnWednesday;
    }

    public void setPlayOnWednesday(boolean playOnWednesday) {
        this.playOnWednesday = playOnWednesday;
    }

    public boolean isPlayOnThursday() {
        return playOnThursday;
    }

    public void setPlayOnThursday(boolean playOnThursday) {
        this.playOnThursday = playOnThursday;
    }

    public boolean isPlayOnFriday() {
        return playOnFriday;
    }

    public void setPlayOnFriday(boolean playOnFriday) {
        this.playOnFriday = playOnFriday;
    }

    public boolean isPlayOnSaturday() {
        return playOnSaturday;
    }

    public void setPlayOnSaturday(boolean playOnSaturday) {
        this.playOnSaturday = playOnSaturday;
    }

    public boolean isPlayOnSunday() {
        return playOnSunday;
    }

    public void setPlayOnSunday(boolean playOnSunday) {
        this.playOnSunday = playOnSunday;
    }

}
