/*
 * Shows the rotation of the screen, aux screen, touch input and cameras, and lets the user change
 * them through PlatformTool. PlatformTool works in index steps of 0 to 3, and each index is
 * multiplied by 90 to show degrees. onCreate reads the board type and the DeviceProperties support
 * flags once, hides the rows that do not apply, and fills in the others. Each public click handler
 * opens a ListMenuDialog whose item position is the new index. On success it updates the label and
 * asks for a reboot; on failure it shows a toast. Changing the screen or aux rotation also
 * re-applies touch rotation when touch is set to follow the screen.
 */
package cn.fenvinor.toolbox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.dialog.ListMenuDialog;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.DeviceProperties;
import cn.fenvinor.toolbox.util.DeviceType;
import cn.fenvinor.toolbox.util.PlatformTool;

/**
 * 旋转设置
 */

public class RotationSettingsActivity extends AppCompatActivity {

    /**
     * Read once in onCreate. The board type decides which rows are hidden and whether separate
     * aux rotation is allowed.
     */
    private int mDeviceType;
    private TextView mTvScreenRotation;
    private TextView mTvCameraRotation;
    private TextView mTvAuxRotation;
    private TextView mTvTouchRotation;
    private TextView mTvFrontCameraRotation; // 前置摄像头
    private TextView mTvBackCameraRotation; // 后置摄像头

    /**
     * Holds only the result of the last touch-rotation call. It is not read outside that listener.
     */
    private boolean mRotation;
    private Switch mSwIgnoreAppOrientation;
    private View mItemSensorRotation;
    /**
     * Last sensor-rotation state that PlatformTool accepted. The switch is reset to it when a
     * change fails.
     */
    private boolean mSensorRotation;
    private Switch mSwSensorRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.rotation_settings);
        setContentView(R.layout.activity_rotation_settings);

        mTvScreenRotation = findViewById(R.id.tv_screen_rotation);
        mTvCameraRotation = findViewById(R.id.tv_camera_rotation);
        mTvAuxRotation = findViewById(R.id.tv_aux_rotation);
        mTvTouchRotation = findViewById(R.id.tv_touch_rotation);
        mTvFrontCameraRotation = findViewById(R.id.tv_front_camera_rotation);
        mTvBackCameraRotation = findViewById(R.id.tv_back_camera_rotation);
        mSwIgnoreAppOrientation = findViewById(R.id.sw_ignore_app_orientation);
        mItemSensorRotation = findViewById(R.id.item_sensor_rotation);
        mSwSensorRotation = findViewById(R.id.sw_sensor_rotation);

        mDeviceType = DeviceProperties.getDeviceType();
        int screenRotation = PlatformTool.getScreenRotation();
        // Index to degrees: 0 shows 0, 1 shows 90, 3 shows 270.
        screenRotation *= 90;
        mTvScreenRotation.setText(String.valueOf(screenRotation));
        // These boards hide the camera row and never read the camera rotation.
        if (mDeviceType == DeviceType.M10 ||
                mDeviceType == DeviceType.HD_40S ||
                mDeviceType == DeviceType.HD_M8D ||
                mDeviceType == DeviceType.HD_972S) {
            findViewById(R.id.item_camera_rotation).setVisibility(View.GONE);
        } else {
            int cameraRotation = PlatformTool.getCameraRotation();
            cameraRotation *= 90;
            mTvCameraRotation.setText(String.valueOf(cameraRotation));
        }

        // The follow-screen flag saved by ConfigSaveHelper takes precedence over the platform
        // value. A platform index outside 0 to 3 shows an empty label, and 2 shows 180.
        if (DeviceProperties.isSupportTouchRotation()) {
            int touchRotation = PlatformTool.getTouchRotation();
            if (ConfigSaveHelper.getFollowScreenRotation(this)) {
                mTvTouchRotation.setText(R.string.follow_screen_rotation);
            } else if (touchRotation >= 0 && touchRotation < 4) {
                touchRotation *= 90;
                mTvTouchRotation.setText(String.valueOf(touchRotation));
            } else {
                mTvTouchRotation.setText("");
            }
        } else {
            findViewById(R.id.item_touch_rotation).setVisibility(View.GONE);
        }

        if (!DeviceProperties.isSupportAuxRotation()) {
            findViewById(R.id.item_aux_rotation).setVisibility(View.GONE);
        } else {
            // The value is read and shown before the 3566S check below, so on that board the row
            // is filled and then hidden.
            int auxScreenRotation = PlatformTool.getAuxScreenRotation();
            auxScreenRotation *= 90;
            mTvAuxRotation.setText(String.valueOf(auxScreenRotation));
            // 该设备类型不支持单独旋转副屏
            if(mDeviceType == DeviceType.HD_3566S){
                findViewById(R.id.item_aux_rotation).setVisibility(View.GONE);
            }
        }

        // Only the 972S shows separate front and back camera rows. It also hides the general
        // camera row above.
        if (mDeviceType == DeviceType.HD_972S) {
            int frontCameraRotation = PlatformTool.getFrontCameraRotation();
            frontCameraRotation *= 90;
            mTvFrontCameraRotation.setText(String.valueOf(frontCameraRotation));
            int backCameraRotation = PlatformTool.getBackCameraRotation();
            backCameraRotation *= 90;
            mTvBackCameraRotation.setText(String.valueOf(backCameraRotation));
        } else {
            findViewById(R.id.item_front_camera_rotation).setVisibility(View.GONE);
            findViewById(R.id.item_back_camera_rotation).setVisibility(View.GONE);
        }

        // The switch starts from the platform's current setting, and later clicks toggle it from
        // there.
        boolean ignoreAppOrientation = PlatformTool.isIgnoreAppOrientation(this);
        mSwIgnoreAppOrientation.setChecked(ignoreAppOrientation);

        // The sensor row is hidden for the M30. Unlike the public View handlers, its click is wired
        // here.
        mItemSensorRotation.setVisibility(mDeviceType == DeviceType.M30 ? View.GONE : View.VISIBLE);
        mItemSensorRotation.setOnClickListener(view -> onSensorRotationClick());
        // The switch is initialised from the platform so that the first click flips the real
        // current state.
        mSensorRotation = PlatformTool.isSensorRotationEnable(this);
        mSwSensorRotation.setChecked(mSensorRotation);
    }

    public void onScreenRotationClick(View view) {
        showRotationListMenu(getString(R.string.screen_rotation), position -> {
            // On success, the aux screen is also set to the same index when aux rotation is
            // supported. A failed aux call does not change the result shown.
            boolean result = PlatformTool.setScreenRotation(getApplicationContext(), position);
            if (result) {
                if (DeviceProperties.isSupportAuxRotation()) {
                    PlatformTool.setAuxScreenRotation(getApplicationContext(), position);
                }

                if (DeviceProperties.isSupportTouchRotation() &&
                        ConfigSaveHelper.getFollowScreenRotation(this)) {
                    // 4 is the value the touch menu sends for its fifth item, follow screen
                    // rotation, so touch input is re-applied to follow the new screen rotation.
                    PlatformTool.setTouchRotation(this,4);
                }
            }
            if (result) {
                mTvScreenRotation.setText(String.valueOf(position * 90));
                // Updated even on boards without aux support, where the row is hidden, so the
                // label always shows the screen index times 90.
                mTvAuxRotation.setText(String.valueOf(position * 90));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onAuxRotationClick(View view) {
        // The 3566S cannot rotate the aux screen separately. onCreate also hides this row for
        // that board.
        if (mDeviceType == DeviceType.HD_3566S){
            Toast.makeText(this, "不支持单独旋转副屏!", Toast.LENGTH_SHORT).show();
            return;
        }
        showRotationListMenu(getString(R.string.aux_screen_rotation), position -> {
            // position 0 to 3 comes straight from the four-item menu. For example, choosing the
            // second item sets index 1 and shows 90.
            if (PlatformTool.setAuxScreenRotation(getApplicationContext(), position)) {
                mTvAuxRotation.setText(String.valueOf(position * 90));


                if (DeviceProperties.isSupportTouchRotation() && ConfigSaveHelper.getFollowScreenRotation(this)) {
                    PlatformTool.setTouchRotation(this,4);
                }
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only reachable where onCreate left the camera row visible; the listed boards hide it and
     * never read the camera rotation.
     */
    public void onCameraRotationClick(View view) {
        showRotationListMenu(getString(R.string.camera_rotation), position -> {
            if (PlatformTool.setCameraRotation(position)) {
                mTvCameraRotation.setText(String.valueOf(position * 90));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The front and back camera rows are visible only on the 972S, so these two handlers only run
     * there.
     */
    public void onFrontCameraRotationClick(View view) {
        showRotationListMenu(getString(R.string.front_camera_rotation), position -> {
            if (PlatformTool.setFrontCameraRotation(position)) {
                mTvFrontCameraRotation.setText(String.valueOf(position * 90));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onBackCameraRotationClick(View view) {
        showRotationListMenu(getString(R.string.back_camera_rotation), position -> {
            if (PlatformTool.setBackCameraRotation(position)) {
                mTvBackCameraRotation.setText(String.valueOf(position * 90));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onTouchRotationClick(View view) {
        // Unlike showRotationListMenu, this menu has a fifth item, so position runs from 0 to 4.
        ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.touch_rotation), new String[]{
                getString(R.string.rotation_0),
                getString(R.string.rotation_90),
                getString(R.string.rotation_180),
                getString(R.string.rotation_270),
                getString(R.string.follow_screen_rotation),
        });
        dialog.setOnMenuItemClickListener(position -> {
            // Every position, including 4, goes to the platform, and the saved follow flag changes
            // only after it succeeds.
            mRotation = PlatformTool.setTouchRotation(this, position);
            if (mRotation) {
                // Positions 0 to 3 clear the follow flag and show degrees; for example, 3 shows
                // 270. Position 4 sets the flag and shows the follow-screen text, which onCreate
                // also checks first.
                if (position < 4) {
                    ConfigSaveHelper.setFollowScreenRotation(this, false);
                    mTvTouchRotation.setText(String.valueOf(position * 90));
                } else {
                    ConfigSaveHelper.setFollowScreenRotation(this, true);
                    mTvTouchRotation.setText(R.string.follow_screen_rotation);
                }
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show(getSupportFragmentManager(), "ListMenuDialog");
    }

    /**
     * The four entries are in index order, so the position passed to the listener is the rotation
     * index 0 to 3 that the setters expect.
     */
    private void showRotationListMenu(String title, ListMenuDialog.OnMenuItemClickListener listener) {
        ListMenuDialog dialog = ListMenuDialog.newInstance(title, new String[]{
                getString(R.string.rotation_0),
                getString(R.string.rotation_90),
                getString(R.string.rotation_180),
                getString(R.string.rotation_270),
        });
        dialog.setOnMenuItemClickListener(listener);
        dialog.show(getSupportFragmentManager(), "ListMenuDialog");
    }

    public void onIgnoreAppOrientationClick(View view) {
        // The new state is taken from the switch itself and written straight to the platform.
        boolean ignore = !mSwIgnoreAppOrientation.isChecked();
        mSwIgnoreAppOrientation.setChecked(ignore);
        PlatformTool.setIgnoreAppOrientation(this, ignore);
    }

    private void onSensorRotationClick() {
        // Toggles from the stored state rather than from the switch. The switch is flipped first
        // and is put back to mSensorRotation if the platform call fails.
        boolean enable = !mSensorRotation;
        mSwSensorRotation.setChecked(enable);
        boolean success = PlatformTool.setSensorRotationEnable(this, enable);

        if (success) {
            mSensorRotation = enable;
            Toast.makeText(this, getString(R.string.setup_success), Toast.LENGTH_SHORT).show();
        } else {
            mSwSensorRotation.setChecked(mSensorRotation);
            Toast.makeText(this, getString(R.string.setup_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
