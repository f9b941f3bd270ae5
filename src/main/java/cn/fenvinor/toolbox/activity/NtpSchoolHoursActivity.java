/*
 * Screen for NTP time sync that shows the saved enable flag and server host, then applies each
 * change to the TimeManager singleton and saves it through ConfigSaveHelper. initView must run
 * before initData, which fills the switch and host text from saved config. The two public click
 * handlers take a View argument and are not wired in this class.
 */
package cn.fenvinor.toolbox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.dialog.TextInputDialog;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.time.TimeManager;

public class NtpSchoolHoursActivity extends AppCompatActivity {

    private Switch mSwtAutoNtpTime;
    private TextView mEdtNtpServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ntp_school_hours);
        setContentView(R.layout.activity_ntp_school_hours);
        initView();
        initData();
    }

    private void initData() {
        String ntpTimeHost = ConfigSaveHelper.getNtpTimeHost(this);
        boolean timeEnable = ConfigSaveHelper.isNtpTimeEnable(this);
        mSwtAutoNtpTime.setChecked(timeEnable);
        mEdtNtpServer.setText(ntpTimeHost);
    }

    private void initView() {
        mSwtAutoNtpTime = findViewById(R.id.swt_automatic_timing);
        mEdtNtpServer = findViewById(R.id.edt_ntp_server);
    }


    public void onAutomaticTimingClick(View view) {
        //开启/关闭 NTP 授时
        final boolean enable = !mSwtAutoNtpTime.isChecked();
        mSwtAutoNtpTime.setChecked(enable);
        TimeManager.getInstance().setNtpTimeEnable(enable);
        ConfigSaveHelper.setNtpTimeEnable(this, enable);
    }

    public void onNtpHostClick(View view) {
        //设置 NTP host
        TextInputDialog dialog = TextInputDialog.newInstance(mEdtNtpServer.getText().toString());
        dialog.setOnConfirmListener(text -> {
            mEdtNtpServer.setText(text);
            TimeManager.getInstance().setNtpHost(text);
            ConfigSaveHelper.setNtpTimeHost(this, text);
        });
        dialog.show(getSupportFragmentManager(), "TextInputDialog");
    }
}
