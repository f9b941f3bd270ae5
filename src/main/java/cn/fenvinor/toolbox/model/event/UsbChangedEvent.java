/*
 * Wraps a USB event code fixed at construction, with ATTACHED and DETACHED defined as the codes.
 */
package cn.fenvinor.toolbox.model.event;

public class UsbChangedEvent {
    public static final int ATTACHED = 1;
    public static final int DETACHED = 2;

    private int mEvent;

    public UsbChangedEvent(int event) {
        mEvent = event;
    }

    public int getEvent() {
        return mEvent;
    }
}
