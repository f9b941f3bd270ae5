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
import cn.fenvinor.toolbox.util.PlatformTool;

/**
 * 旋转设置
 */

public class RotationSettingsActivity extends AppCompatActivity {

    /**
     * Read once in onCreate. The numeric type decides which rows are hidden and whether separate
     * aux rotation is allowed.
     */
    private int mDeviceType;
    private TextView mTvScreenRotation;
    private TextView mTvCameraRotation;
    private TextView mTvAuxRotation;
    private TextView mTvTouchRotation;
    private TextView mTvFrontCameraRotation; // 前置摄像头
    private TextView mTvBackCameraRotation; // 后置摄像头

    private boolean mRotation;
    private Switch mSwIgnoreAppOrientation;
    private View mItemSensorRotation;
    /**
     * Last state the platform accepted. On failure the switch is reset to this value.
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
        // Values from PlatformTool are quarter turns, matching menu positions 0–3. They are shown
        // in degrees, so 3 displays "270".
        screenRotation *= 90;
        mTvScreenRotation.setText(String.valueOf(screenRotation));
        // These device types hide the camera row and never read the camera rotation.
        if (mDeviceType == 1 ||
                mDeviceType == 4 ||
                mDeviceType == 13 ||
                mDeviceType == 5) {
            findViewById(R.id.item_camera_rotation).setVisibility(View.GONE);
        } else {
            int cameraRotation = PlatformTool.getCameraRotation();
            cameraRotation *= 90;
            mTvCameraRotation.setText(String.valueOf(cameraRotation));
        }

        if (DeviceProperties.isSupportTouchRotation()) {
            int touchRotation = PlatformTool.getTouchRotation();
            // The follow flag wins over the stored value. The stored value is shown only when it
            // is 0–3 (for example 2 shows "180"); anything else leaves the text blank.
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
            int auxScreenRotation = PlatformTool.getAuxScreenRotation();
            auxScreenRotation *= 90;
            mTvAuxRotation.setText(String.valueOf(auxScreenRotation));
            // 该设备类型不支持单独旋转副屏
            if(mDeviceType == 7){
                findViewById(R.id.item_aux_rotation).setVisibility(View.GONE);
            }
        }

        // Only type 5 shows separate front and back camera rows. Type 5 also hides the general
        // camera row above.
        if (mDeviceType == 5) {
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

        boolean ignoreAppOrientation = PlatformTool.isIgnoreAppOrientation(this);
        mSwIgnoreAppOrientation.setChecked(ignoreAppOrientation);

        // The sensor row is hidden for type 3. Unlike the public View handlers, its click is wired
        // here.
        mItemSensorRotation.setVisibility(mDeviceType == 3 ? View.GONE : View.VISIBLE);
        mItemSensorRotation.setOnClickListener(view -> onSensorRotationClick());
        mSensorRotation = PlatformTool.isSensorRotationEnable(this);
        mSwSensorRotation.setChecked(mSensorRotation);
    }

    public void onScreenRotationClick(View view) {
        showRotationListMenu(getString(R.string.screen_rotation), position -> {
            boolean result = PlatformTool.setScreenRotation(getApplicationContext(), position);
            if (result) {
                if (DeviceProperties.isSupportAuxRotation()) {
                    // Aux follows the main screen when supported, and its result is not checked.
                    PlatformTool.setAuxScreenRotation(getApplicationContext(), position);
                }

                // Passing 4 selects the follow-screen option (the fifth touch menu entry), so
                // touch picks up the new rotation.
                if (DeviceProperties.isSupportTouchRotation() &&
                        ConfigSaveHelper.getFollowScreenRotation(this)) {
                    PlatformTool.setTouchRotation(this,4);
                }
            }
            if (result) {
                int rotation = position;
                rotation *= 90;
                mTvScreenRotation.setText(String.valueOf(rotation));
                // The aux text is updated even when that row is hidden.
                mTvAuxRotation.setText(String.valueOf(rotation));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onAuxRotationClick(View view) {
        // Type 7 cannot rotate the aux screen separately. onCreate also hides this row for that
        // type.
        if (mDeviceType == 7){
            Toast.makeText(this, "不支持单独旋转副屏!", Toast.LENGTH_SHORT).show();
            return;
        }
        showRotationListMenu(getString(R.string.aux_screen_rotation), position -> {
            if (PlatformTool.setAuxScreenRotation(getApplicationContext(), position)) {
                int rotation = position;
                rotation *= 90;
                mTvAuxRotation.setText(String.valueOf(rotation));


                if (DeviceProperties.isSupportTouchRotation() && ConfigSaveHelper.getFollowScreenRotation(this)) {
                    PlatformTool.setTouchRotation(this,4);
                }
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onCameraRotationClick(View view) {
        showRotationListMenu(getString(R.string.camera_rotation), position -> {
            if (PlatformTool.setCameraRotation(position)) {
                int rotation = position;
                rotation *= 90;
                mTvCameraRotation.setText(String.valueOf(rotation));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onFrontCameraRotationClick(View view) {
        showRotationListMenu(getString(R.string.front_camera_rotation), position -> {
            if (PlatformTool.setFrontCameraRotation(position)) {
                int rotation = position;
                rotation *= 90;
                mTvFrontCameraRotation.setText(String.valueOf(rotation));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onBackCameraRotationClick(View view) {
        showRotationListMenu(getString(R.string.back_camera_rotation), position -> {
            if (PlatformTool.setBackCameraRotation(position)) {
                int rotation = position;
                rotation *= 90;
                mTvBackCameraRotation.setText(String.valueOf(rotation));
                AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
            } else {
                Toast.makeText(this, R.string.setup_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onTouchRotationClick(View view) {
        ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.touch_rotation), new String[]{
                getString(R.string.rotation_0),
                getString(R.string.rotation_90),
                getString(R.string.rotation_180),
                getString(R.string.rotation_270),
                getString(R.string.follow_screen_rotation),
        });
        dialog.setOnMenuItemClickListener(position -> {
            // Positions 0–3 are fixed rotations and 4 is follow-screen; PlatformTool receives the
            // raw position.
            mRotation = PlatformTool.setTouchRotation(this, position);
            if (mRotation) {
                // The follow flag is stored only after the platform accepts the change.
                if (position < 4) {
                    ConfigSaveHelper.setFollowScreenRotation(this, false);
                    int rotation = position;
                    rotation *= 90;
                    mTvTouchRotation.setText(String.valueOf(rotation));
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
        // Toggles from the switch's own state and does not check the result of
        // setIgnoreAppOrientation.
        boolean ignore = !mSwIgnoreAppOrientation.isChecked();
        mSwIgnoreAppOrientation.setChecked(ignore);
        PlatformTool.setIgnoreAppOrientation(this, ignore);
    }

    private void onSensorRotationClick() {
        boolean success;
        boolean enable = !mSensorRotation;
        // The switch is flipped before the call and set back to mSensorRotation if the call fails.
        mSwSensorRotation.setChecked(enable);
        success = PlatformTool.setSensorRotationEnable(this, enable);

        if (success) {
            mSensorRotation = enable;
            Toast.makeText(this, getString(R.string.setup_success), Toast.LENGTH_SHORT).show();
        } else {
            mSwSensorRotation.setChecked(mSensorRotation);
            Toast.makeText(this, getString(R.string.setup_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
