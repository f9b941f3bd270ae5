package cn.fenvinor.toolbox.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers with EventBus.getDefault(), which every poster uses; repeated calls do nothing.
 */
public class EventBusHelper {

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
