package cn.fenvinor.toolbox.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands IToolBoxService (ToolBoxServiceImpl) to the apps on the board that bind to it.
 */
public class ToolBoxService extends Service {
    private final ToolBoxServiceImpl mBinder = new ToolBoxServiceImpl();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
