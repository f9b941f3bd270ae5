/*
 * Screen for a central-control switch and for choosing which serial port drives the LCD controls.
 * Two comma-separated system properties supply port values and their display names, matched by
 * position. The port list decides whether the LCD row appears, and the saved port's name is found
 * by its index. A row click either flips and stores the switch or opens a ListMenuDialog to pick a
 * port, both through PlatformTool, and each change is followed by a reboot prompt.
 */
package cn.fenvinor.toolbox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.dialog.ListMenuDialog;
import cn.fenvinor.toolbox.util.PlatformTool;
import cn.fenvinor.toolbox.util.SysPropUtils;

import java.util.Arrays;

public class CentralControlActivity extends AppCompatActivity implements View.OnClickListener {

    private View mCentralControl;
    private View mItemLcdControls;
    private Switch mCentralControlSw;
    private String[] mSerialPorts;
    private String[] mSerialNames;
    private TextView mCentralTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_central_control);
        initView();
        initData();
    }

    private void initView() {
        mCentralControl = findViewById(R.id.item_central_control);
        mCentralControlSw = findViewById(R.id.swt_central_control);
        mItemLcdControls = findViewById(R.id.item_set_lcd_Controls);
        mCentralTextView = findViewById(R.id.tv_lcd_Controls);
        mCentralControl.setOnClickListener(this);
        mItemLcdControls.setOnClickListener(this);
    }

    private void initData() {
        // A property with no comma gives null, so a single port value leaves the LCD row hidden.
        this.mSerialPorts = getListProperty("ro.player.serials");
        this.mSerialNames = getListProperty("ro.player.serials.name");
        if (mSerialPorts != null && mSerialPorts.length > 0) {
            mItemLcdControls.setVisibility(View.VISIBLE);
            String centralSerialPort = PlatformTool.getCentralSerialPort();
            // Exact string match; if the saved port is not in the list or has no name, the label
            // keeps its layout text.
            int index = Arrays.asList(this.mSerialPorts).indexOf(centralSerialPort);
            if (index != -1 && mSerialNames != null && index < mSerialNames.length
                    && !TextUtils.isEmpty(mSerialNames[index])) {
                mCentralTextView.setText(mSerialNames[index]);
            }
        } else {
            mItemLcdControls.setVisibility(View.GONE);
        }
        mCentralControlSw.setChecked(PlatformTool.getCentralSwitch());
    }

    /**
     * Splits only when a comma is present: "a,b" becomes {"a","b"}, while "a" or an empty value
     * becomes null.
     */
    private String[] getListProperty(String key) {
        String value = SysPropUtils.getSystemProperty(key);
        if (!TextUtils.isEmpty(value) && value.contains(",")) {
            return value.split(",");
        }
        return null;
    }

    /**
     * The menu shows mSerialNames, and the clicked position indexes both arrays, so the two
     * properties must list ports and names in the same order. Without names no menu opens, and a
     * name with no port does nothing.
     */
    private void onSetLcdController() {
        if (mSerialNames == null) return;
        ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.lcd_controls), mSerialNames);
        dialog.setOnMenuItemClickListener(position -> {
            if (position < mSerialNames.length && position < mSerialPorts.length) {
                setLcdController(mSerialPorts[position],mSerialNames[position]);
            }
        });
        dialog.show(getSupportFragmentManager(), "ListMenuDialog");
    }

    private void setLcdController(String value,String itemText) {
        PlatformTool.setCentralSerialPort(this, value);
        mCentralTextView.setText(itemText);
        AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_set_lcd_Controls:
                onSetLcdController();
                break;
            case R.id.item_central_control:
                // The new state is taken from the switch's current display and then stored, so the
                // shown and stored values agree after each click.
                boolean checked = !mCentralControlSw.isChecked();
                mCentralControlSw.setChecked(checked);
                PlatformTool.setCentralSwitch(checked);
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
                break;
        }
    }
}
