/*
 * Offers two buttons that each write a log file through the shared LogcatFileManager, one for
 * logcat and one for dmesg. Each click stops any capture, sets the log type string, starts the
 * manager with this activity, and then shows a toast. The toast gives the save path when
 * getSaveLogStatus is true, or a failure message otherwise.
 */
package cn.fenvinor.toolbox.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.util.LogcatFileManager;

/**
 * 保存日志信息
 */

public class SaveLogcatInfoActivity extends AppCompatActivity {
    private LogcatFileManager mLogcatFileManager;
    private Button mBtnLogcat;
    private Button mBtnDmesg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.save_logcat_info);
        setContentView(R.layout.activity_save_logcat_info);

        initView();
        initData();
        initListener();
    }

    private void initData() {
        mLogcatFileManager = LogcatFileManager.getInstance();
    }

    private void initView() {
        mBtnLogcat = findViewById(R.id.btn_logcat);
        mBtnDmesg = findViewById(R.id.btn_dmesg);
    }

    private void initListener() {
        mBtnLogcat.setOnClickListener(view-> {
            // The toast reads getSaveLogStatus right after startLogcatManager returns, so it shows
            // whatever status that call has recorded by then.
            mLogcatFileManager.stopLogcatManager();
            mLogcatFileManager.setLogStatus("logcat");
            mLogcatFileManager.startLogcatManager(this);
            Toast.makeText(this, mLogcatFileManager.getSaveLogStatus() ? "保存成功 -> " + LogcatFileManager.getInstance().getSaveLogPath() : "保存失败", Toast.LENGTH_SHORT).show();
        });
        mBtnDmesg.setOnClickListener(view -> {
            // This follows the same stop, set-type and start order as the logcat button and
            // differs only in the log type string.
            mLogcatFileManager.stopLogcatManager();
            mLogcatFileManager.setLogStatus("dmesg");
            mLogcatFileManager.startLogcatManager(this);
            Toast.makeText(this, mLogcatFileManager.getSaveLogStatus() ? "保存成功 -> " + LogcatFileManager.getInstance().getSaveLogPath() : "保存失败", Toast.LENGTH_SHORT).show();
        });
    }

}
