/*
 * Edits the settings for TelePhoneMonitorService and stores them as a TelephoneMonitorModel
 * through ConfigSaveHelper: an on/off switch, a ping address, a ping count, a delay and a reset
 * limit. onCreate fills the fields from a saved model if one exists. Saving checks and writes the
 * model and then closes the screen. With the switch on it also starts the service and a
 * minute-tick receiver; with it off it stops TelephonyMonitor. Cancel closes without saving.
 */
package cn.fenvinor.toolbox.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.TelePhoneMonitorService;
import cn.fenvinor.toolbox.TimeTickBroadcastReceiver;
import cn.fenvinor.toolbox.model.TelephoneMonitorModel;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.TelephonyMonitor;

public class TelePhoneMonitorActivity extends AppCompatActivity {

    /**
     * Null until a saved config is loaded or the first save creates one; later saves update this
     * same object.
     */
    private TelephoneMonitorModel mTelephoneMonitorModel;

    /**
     * Registered once on the application, so the minute tick still arrives after this screen closes.
     */
    private static TimeTickBroadcastReceiver sReceiver;

    private EditText mEdtPingAddress;
    private EditText mEdtPingNumber;
    private EditText mEdtPingDelayTime;
    private EditText mEdtResetNumber;
    private Switch mSwitchMonitor;
    private static final String TAG = "TelePhoneMonitorActivity";
    private View mBtnSave;
    private View mBtnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.boot_telephone_monitor);
        setContentView(R.layout.activity_tele_phone_monitor);
        initView();
        initData();
        initListener();
    }

    // 读取是否有已保存的配置信息，显示出来
    private void initData() {
        mTelephoneMonitorModel = ConfigSaveHelper.loadTelephoneMonitor(this);
        if (mTelephoneMonitorModel != null) {
            // Numbers are shown with String.valueOf, so the save handler can parse them back with
            // Integer.parseInt.
            mSwitchMonitor.setChecked(mTelephoneMonitorModel.isOnMonitor());
            mEdtPingAddress.setText(mTelephoneMonitorModel.getMonitorAddress());
            mEdtPingNumber.setText(String.valueOf(mTelephoneMonitorModel.getMonitorNumber()));
            mEdtPingDelayTime.setText(String.valueOf(mTelephoneMonitorModel.getMonitorDelayTime()));
            mEdtResetNumber.setText(String.valueOf(mTelephoneMonitorModel.getMonitorResetNumber()));
        }

    }

    private void initListener() {
        mBtnSave.setOnClickListener(v -> {
            String pingAddress = mEdtPingAddress.getText().toString();
            String pingNumber = mEdtPingNumber.getText().toString();
            String pingDelayTime = mEdtPingDelayTime.getText().toString();
            String pingResetCount = mEdtResetNumber.getText().toString();

            // 如果输入参数有空值，提示，不执行操作
            if (pingAddress.isEmpty() || pingNumber.isEmpty() || pingDelayTime.isEmpty() || pingResetCount.isEmpty()) {
                Toast.makeText(this, getString(R.string.edt_content_empty), Toast.LENGTH_SHORT).show();
                return;
            }

            // mTelephoneMonitorModel为空,new对象；否则修改其属性，并保存
            if (mTelephoneMonitorModel == null) {
                // Integer.parseInt throws NumberFormatException for text that is not a whole
                // number or lies outside the int range, and nothing here catches it. Version is
                // always written as 1, for new and existing models alike.
                mTelephoneMonitorModel = new TelephoneMonitorModel(mSwitchMonitor.isChecked(), pingAddress, Integer.parseInt(pingNumber),
                        Integer.parseInt(pingDelayTime), Integer.parseInt(pingResetCount), 1);
            } else {
                mTelephoneMonitorModel.setOnMonitor(mSwitchMonitor.isChecked());
                mTelephoneMonitorModel.setMonitorAddress(pingAddress);
                mTelephoneMonitorModel.setMonitorNumber(Integer.parseInt(pingNumber));
                mTelephoneMonitorModel.setMonitorDelayTime(Integer.parseInt(pingDelayTime));
                mTelephoneMonitorModel.setMonitorResetNumber(Integer.parseInt(pingResetCount));
                mTelephoneMonitorModel.setVersion(1);
            }
            // Written in both switch states, so turning the monitor off is saved too.
            ConfigSaveHelper.saveTelephoneMonitor(this, mTelephoneMonitorModel);
            if (mSwitchMonitor.isChecked()) {
                // 开启Service监控事务
                Intent serviceIntent = new Intent(this, TelePhoneMonitorService.class);
                startService(serviceIntent);

                // finish() follows right away, so the receiver is registered on the application.
                if (sReceiver == null) {
                    IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
                    sReceiver = new TimeTickBroadcastReceiver();
                    getApplicationContext().registerReceiver(sReceiver, timeTickFilter);
                }
            } else {
                // Turning the switch off stops the running monitor through its singleton.
                TelephonyMonitor.getInstance().stop();
            }
            finish();
        });
        mBtnCancel.setOnClickListener(v -> finish());
    }

    private void initView() {
        mSwitchMonitor = findViewById(R.id.monitor_switch);
        mEdtPingAddress = findViewById(R.id.edt_ping_address);
        mEdtPingNumber = findViewById(R.id.edt_ping_number);
        mEdtPingDelayTime = findViewById(R.id.edt_loop_time);
        mEdtResetNumber = findViewById(R.id.edt_reset_limit);
        mBtnSave = findViewById(R.id.btn_save);
        mBtnCancel = findViewById(R.id.btn_cancel);
    }

}
