/*
 * Lets the user set, for camera ids 0 and 1, a facing, an image rotation, a sensor rotation and a
 * mirror flag, and saves them. On create, the views are bound first, and then the stored
 * CameraConfig list is read through CameraConfigXmlUtils. Each entry's numbers are shown by
 * checking the radio button at that child position in the matching group. Saving reads the checked
 * positions back into the same CameraConfig objects, writes the whole list back, and asks for a
 * reboot. Because values are child positions, the order of buttons in each group is what gives a
 * stored number its meaning.
 */
package cn.fenvinor.toolbox;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.dialog.AlertDialogs;
import cn.fenvinor.toolbox.model.CameraConfig;
import cn.fenvinor.toolbox.util.CameraConfigXmlUtils;

import java.util.ArrayList;

public class CameraConfigActivity extends AppCompatActivity {
    private static final String TAG = "CameraConfigActivity";

    /**
     * One group per camera id for each setting; the selected option is read and written as the
     * child position inside the group.
     */
    private RadioGroup rgFacing0, rgFacing1;
    private RadioGroup rgImgRotation0, rgImgRotation1;
    private RadioGroup rgSensorRotation0, rgSensorRotation1;
    private TextView tvSave;
    private TextView tvCameraId0, tvCameraId1;

    private LinearLayout llMirror1, llMirror0;
    private Switch swMirror0, swMirror1;

    /**
     * Holds the objects loaded at start; the save step changes them in place and writes the whole
     * list, so entries whose id is neither 0 nor 1 are written back unchanged.
     */
    private ArrayList<CameraConfig> cameraConfigs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera_config);
        initView();
        initData();
    }

    private void initView() {
        rgFacing0 = findViewById(R.id.camera_config_facing_group0);
        rgFacing1 = findViewById(R.id.camera_config_facing_group1);
        rgImgRotation0 = findViewById(R.id.camera_config_image_rotation_group0);
        rgImgRotation1 = findViewById(R.id.camera_config_image_rotation_group1);
        rgSensorRotation0 = findViewById(R.id.camera_config_video_rotation_group0);
        rgSensorRotation1 = findViewById(R.id.camera_config_video_rotation_group1);
        tvSave = findViewById(R.id.tv_save);
        tvCameraId0 = findViewById(R.id.tv_camera_id_0);
        tvCameraId1 = findViewById(R.id.tv_camera_id_1);
        llMirror1 = findViewById(R.id.ll_mirror1);
        llMirror0 = findViewById(R.id.ll_mirror0);
        swMirror0 = findViewById(R.id.sw_mirror0);
        swMirror1 = findViewById(R.id.sw_mirror1);
    }

    private void initData() {
        tvCameraId0.setText(getString(R.string.camera_config_id) + " 0");
        tvCameraId1.setText(getString(R.string.camera_config_id) + " 1");
        cameraConfigs = new ArrayList<>();
        cameraConfigs.addAll(CameraConfigXmlUtils.readFromXml());
        // A camera with no stored entry gets a default, so that both camera rows get a checked
        // state and the save loop has objects to update.
        boolean hasCamera0 = false, hasCamera1 = false;
        for (CameraConfig config : cameraConfigs) {
            hasCamera0 |= config.getCameraId() == 0;
            hasCamera1 |= config.getCameraId() == 1;
        }
        if (!hasCamera0) cameraConfigs.add(new CameraConfig(0,0,0,0,false));
        if (!hasCamera1) cameraConfigs.add(new CameraConfig(1,0,1,0,false));

        // Entries are matched by id, not by list position; each stored value must be a valid child
        // index of its group, because setCheckItem uses it directly as a position.
        for (int i = 0; i < cameraConfigs.size(); i++) {
            if (cameraConfigs.get(i).getCameraId() == 0){
                setCheckItem(rgFacing0, cameraConfigs.get(i).getFacing());
                setCheckItem(rgImgRotation0, cameraConfigs.get(i).getJpegOrientation());
                setCheckItem(rgSensorRotation0, cameraConfigs.get(i).getDegree());
                setFrontMirror(llMirror0,swMirror0,cameraConfigs.get(i));
            }else if (cameraConfigs.get(i).getCameraId() == 1){
                setCheckItem(rgFacing1, cameraConfigs.get(i).getFacing());
                setCheckItem(rgImgRotation1, cameraConfigs.get(i).getJpegOrientation());
                setCheckItem(rgSensorRotation1, cameraConfigs.get(i).getDegree());
                setFrontMirror(llMirror1,swMirror1,cameraConfigs.get(i));
            }
        }

        // This listener is attached only after the loaded values are checked, so loading does not
        // fire it; the starting mirror-row visibility comes from setFrontMirror instead. Here
        // visibility is chosen by comparing the button's label with the front-facing string, not
        // by its position.
        rgFacing0.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton checkedRb = findViewById(checkedId);
            if (checkedRb == null) {
                return;
            }
            if (checkedRb.getText().equals(getString(R.string.camera_config_facing_front))){
                llMirror0.setVisibility(View.VISIBLE);
            }else {
                llMirror0.setVisibility(View.GONE);
            }
        });
        // Tapping the row toggles the switch only while facing position 1 is checked; with any
        // other facing the tap does nothing.
        llMirror0.setOnClickListener( v -> {
            if (getCheckItem(rgFacing0) == 1){
                swMirror0.setChecked(!swMirror0.isChecked());
            }
        });
        rgFacing1.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton checkedRb = findViewById(checkedId);
            if (checkedRb == null) {
                return;
            }
            if (checkedRb.getText().equals(getString(R.string.camera_config_facing_front))){
                llMirror1.setVisibility(View.VISIBLE);
            }else {
                llMirror1.setVisibility(View.GONE);
            }
        });
        llMirror1.setOnClickListener( v -> {
            if (getCheckItem(rgFacing1) == 1){
                swMirror1.setChecked(!swMirror1.isChecked());
            }
        });

        // Collects the current positions; for example, if the second button of rgImgRotation0 is
        // checked, orientation0 becomes 1 and is stored as the JPEG orientation of camera 0.
        tvSave.setOnClickListener(v -> {
            int facing0 = getCheckItem(rgFacing0);
            int orientation0 = getCheckItem(rgImgRotation0);
            int degree0 = getCheckItem(rgSensorRotation0);

            int facing1 = getCheckItem(rgFacing1);
            int orientation1 = getCheckItem(rgImgRotation1);
            int degree1 = getCheckItem(rgSensorRotation1);

            boolean mirror0 = swMirror0.isChecked();
            boolean mirror1 = swMirror1.isChecked();

            for (int i = 0; i < cameraConfigs.size(); i++) {
                if (cameraConfigs.get(i).getCameraId() == 0){
                    cameraConfigs.get(i).setFacing(facing0);
                    cameraConfigs.get(i).setDegree(degree0);
                    cameraConfigs.get(i).setJpegOrientation(orientation0);
                    cameraConfigs.get(i).setMirror(mirror0);
                }else if (cameraConfigs.get(i).getCameraId() == 1){
                    cameraConfigs.get(i).setFacing(facing1);
                    cameraConfigs.get(i).setDegree(degree1);
                    cameraConfigs.get(i).setJpegOrientation(orientation1);
                    cameraConfigs.get(i).setMirror(mirror1);
                }
            }

            if (cameraConfigs.isEmpty()){
                Log.w(TAG,"no camera config to export");
                return;
            }

            // The mirror flag is stored even when its row is hidden, so a rear-facing camera keeps
            // whatever switch state it had.
            CameraConfigXmlUtils.writeToXml(cameraConfigs);

            AlertDialogs.showRebootDialog(this, getString(R.string.setup_success_request_reboot));
        });
    }

    /**
     * Returns the position of the first checked child, and also returns 0 for an empty group or
     * when nothing is checked, so an unset group saves as its first option. Every child is cast to
     * RadioButton, so a group must contain only radio buttons.
     */
    private int getCheckItem(RadioGroup radioGroup) {
        int childCount = radioGroup.getChildCount();
        if (childCount == 0) {
            return 0;
        }
        for (int i = 0; i < childCount; i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            if (radioButton.isChecked()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Checking one button makes RadioGroup clear the others; the index must be within the group's
     * child count.
     */
    private void setCheckItem(RadioGroup radioGroup, int index) {
        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index);
        radioButton.setChecked(true);
    }

    /**
     * Only ever hides the row (for facing 0) and never shows it, so for any other facing the row
     * keeps the visibility set in the layout.
     */
    private void setFrontMirror(LinearLayout mirrorRow, Switch mirrorSwitch,CameraConfig cameraConfig){
        mirrorSwitch.setChecked(cameraConfig.isMirror());
        if (cameraConfig.getFacing() == 0){ // 后置摄像头不显示镜像
            mirrorRow.setVisibility(View.GONE);
        }
    }

}
