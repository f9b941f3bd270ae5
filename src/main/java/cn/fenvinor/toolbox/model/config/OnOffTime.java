package cn.fenvinor.toolbox.model.config;

/**
 * One power on/off pair, each time in seconds of the day. An off earlier than the on runs across
 * midnight.
 */
public class OnOffTime {
    private int on;
    private int off;

    public OnOffTime() {
    }

    public OnOffTime(int on, int off) {
        this.on = on;
        this.off = off;
    }

    public int getOn() {
        return on;
    }

    public void setOn(int on) {
        this.on = on;
    }

    public int getOff() {
        return off;
    }

    public void setOff(int off) {
        this.off = off;
    }
}
