/*
 * Lets the user keep up to two scheduled reboot entries, stored through ConfigSaveHelper and shown
 * in a vertical RecyclerView through ScreenOnOffListAdapter, which calls back here when an entry
 * is added or tapped. Both actions open TimerModifyActivity for a result and pass the entry's time
 * and weekday flags in a Bundle. onActivityResult then deletes, creates or updates the entry,
 * depending on the result and request codes. mCurrentModel carries the edited entry from the tap
 * to the result. Each edit is saved without an event, and onDestroy saves once more and posts a
 * SettingServiceEvent with the final list.
 */
package cn.fenvinor.toolbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.ScreenOnOffListAdapter;
import cn.fenvinor.toolbox.model.OnRebootItemModel;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.tool.GlobalContext;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 定时重启
 */

public class RestartRegularlyActivity extends AppCompatActivity implements ScreenOnOffListAdapter.OnSwitchRebootChangeListener {
    private static final String TAG = "RestartRegularlyActivity";
    private RecyclerView mRecyclerView;
    /**
     * Checked only when adding: with two entries already in the list, the add tap shows a toast
     * and opens no editor. Updates and deletes are not limited.
     */
    private static final int MAX_ITEM_COUNT = 2;

    private List<OnRebootItemModel> mModelList = new ArrayList<>();
    private ScreenOnOffListAdapter mOnOffListAdapter;
    /**
     * Null while adding and set to the tapped entry while updating. onActivityResult reads it to
     * pick the entry to delete or change, and checkOnOffItem reads it to skip or compare against
     * that entry.
     */
    private OnRebootItemModel mCurrentModel;

    private static final int REQUEST_CODE_ADD = 0x0001;
    private static final int REQUEST_CODE_UPDATE = 0x0002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restart_regularly);
        // Paired with exit(RESTART_REGULARLY) in onDestroy, so keep the two arguments the same.
        GlobalContext.getInstance().enter(GlobalContext.RESTART_REGULARLY);

        initView();
        initData();

    }

    @Override
    protected void onDestroy() {
        // This is the only saveConfig call here with false, so the reboot event is posted once, on
        // leaving the screen, after the edits below have been saved with true.
        saveConfig(false);
        super.onDestroy();
        GlobalContext.getInstance().exit(GlobalContext.RESTART_REGULARLY);
    }


    /**
     * 初始化视图控件
     */
    private void initView() {
        mRecyclerView = findViewById(R.id.recycler_view_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
    }

    private void initData() {
        // Replaces the empty list the field starts with. loadConfig never returns null, so the
        // list can be mutated and sized safely afterwards.
        mModelList = loadConfig();

        mOnOffListAdapter = new ScreenOnOffListAdapter(this, 3);
        mOnOffListAdapter.setHasStableIds(true);
        mOnOffListAdapter.setSwitchRebootChangeListener(this);
        // Every later change to mModelList is followed by passing the list here again and calling
        // notifyDataSetChanged, so the rows match the list.
        mOnOffListAdapter.setSwitchRebootList(mModelList);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mOnOffListAdapter);
    }

    private List<OnRebootItemModel> loadConfig(){
        List<OnRebootItemModel> list = ConfigSaveHelper.loadRebootList(this);
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    private void saveConfig(boolean withoutNotify) {
        ConfigSaveHelper.saveRebootList(this, mModelList);
        if (!withoutNotify) {
            EventBus.getDefault().post(SettingServiceEvent.rebootEvent(mModelList));
        }
    }

    /**
     * start a activity with {@link Bundle} contain data of model
     *
     * @param rebootTime reboot time of the item, empty when creating a new item
     * @param isWeek     are every week
     * @param isMonday   monday
     * @param isTuesday  tuesday
     * @param isWednesday on wednesday
     * @param isThursday on thursday
     * @param isFriday   friday
     * @param isSaturday saturday
     * @param isSunday   sunday
     * @param requestCode 请求code
     */
    private void startActivityWithData(String rebootTime, boolean isWeek, boolean isMonday, boolean isTuesday, boolean isWednesday, boolean isThursday, boolean isFriday, boolean isSaturday, boolean isSunday, int requestCode) {
        // The start_time and is_week/is_playOn* keys are the same ones addNewItemWith reads back
        // from the result, so a rename must be made on both sides.
        Intent intent = new Intent(this, TimerModifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.restart_regularly));
        bundle.putString("start_title", getString(R.string.reboot_on_time));
        bundle.putString("start_time", rebootTime);
        bundle.putBoolean("isReboot", true);
        bundle.putBoolean("is_week", isWeek);
        bundle.putBoolean("is_playOnMonday", isMonday);
        bundle.putBoolean("is_playOnTuesday", isTuesday);
        bundle.putBoolean("is_playOnWednesday", isWednesday);
        bundle.putBoolean("is_playOnThursday", isThursday);
        bundle.putBoolean("is_playOnFriday", isFriday);
        bundle.putBoolean("is_playOnSaturday", isSaturday);
        bundle.putBoolean("is_playOnSunday", isSunday);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void switchRebootAddClick() {
        // Example: with 2 entries, 2 >= 2 shows the limit toast. With 1 entry, the editor opens
        // with an empty time and all flags false.
        if (mModelList.size() >= MAX_ITEM_COUNT){
            Toast.makeText(this, getString(R.string.max_setting_count_limit_2), Toast.LENGTH_SHORT).show();
        } else {
            // Clears any entry left from an earlier update, so the delete branch removes nothing
            // and checkOnOffItem compares the new entry against null.
            mCurrentModel = null;
            startActivityWithData("", false, false, false, false, false, false, false, false, REQUEST_CODE_ADD);
        }
    }

    @Override
    public void onSwitchRebootUpdateClick(OnRebootItemModel itemModel) {
        mCurrentModel = itemModel;
        startActivityWithData(
                itemModel.getRebootTime(),
                itemModel.isWeek(),
                itemModel.isPlayOnMonday(),
                itemModel.isPlayOnTuesday(),
                itemModel.isPlayOnWednesday(),
                itemModel.isPlayOnThursday(),
                itemModel.isPlayOnFriday(),
                itemModel.isPlayOnSaturday(),
                itemModel.isPlayOnSunday(),

                REQUEST_CODE_UPDATE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the list, the file and mCurrentModel unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // For an add, mCurrentModel is null, so a delete result does nothing. Otherwise the entry
        // is removed by List.remove, which uses OnRebootItemModel.equals, and the shorter list is
        // saved.
        if(resultCode == TimerModifyActivity.RESULT_CODE_DELETE) {//删除事件
            if (mCurrentModel != null) {
                mModelList.remove(mCurrentModel);
                mOnOffListAdapter.setSwitchRebootList(mModelList);
                mOnOffListAdapter.notifyDataSetChanged();
                saveConfig(true);
            }
            return;
        }

        // The request code picks the branch: REQUEST_CODE_ADD creates a new entry and
        // REQUEST_CODE_UPDATE rewrites mCurrentModel. Results without extras are ignored.
        if (data != null && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            switch (requestCode) {
                case REQUEST_CODE_ADD:
                    addNewItemWith(extras, true);
                    break;
                case REQUEST_CODE_UPDATE:
                    addNewItemWith(extras, false);
                    break;
            }
        }
    }

    /**
     * create or update a item
     *  @param extras data bundle when add or update a item
     * @param isCreate true to create a new item, false to update the current one
     */
    private void addNewItemWith(Bundle extras, boolean isCreate) {
        String restartTime = extras.getString("start_time");
        boolean isWeek = extras.getBoolean("is_week");
        boolean isMonday = extras.getBoolean("is_playOnMonday");
        boolean isTuesday = extras.getBoolean("is_playOnTuesday");
        boolean isWednesday = extras.getBoolean("is_playOnWednesday");
        boolean isThursday = extras.getBoolean("is_playOnThursday");
        boolean isFriday = extras.getBoolean("is_playOnFriday");
        boolean isSaturday = extras.getBoolean("is_playOnSaturday");
        boolean isSunday = extras.getBoolean("is_playOnSunday");

        // The weekday flags are copied only for a weekly entry. Otherwise they stay as the
        // constructor sets them.
        OnRebootItemModel model = new OnRebootItemModel(restartTime);
        model.setWeek(isWeek);
        if (isWeek) {
            model.setPlayOnMonday(isMonday);
            model.setPlayOnTuesday(isTuesday);
            model.setPlayOnWednesday(isWednesday);
            model.setPlayOnThursday(isThursday);
            model.setPlayOnFriday(isFriday);
            model.setPlayOnSaturday(isSaturday);
            model.setPlayOnSunday(isSunday);
        }

        if (isCreate) {
            // A new entry goes to index 0, so the newest shows first.
            if (checkOnOffItem(false, model)) { // 不存在时才添加
                mModelList.add(0, model);
            }
        } else {
            // mCurrentModel 不为空
            if (mCurrentModel == null) return;
            // The update changes mCurrentModel in place, so the list keeps the same object. When
            // isWeek is false, the old day flags stay. For example, a weekly Monday entry turned
            // non-weekly keeps Monday set.
            if (checkOnOffItem(true, model)) { // 不存在时才更新
                mCurrentModel.setRebootTime(restartTime);
                mCurrentModel.setWeek(isWeek); //循环
                if (isWeek) {
                    mCurrentModel.setPlayOnMonday(isMonday);
                    mCurrentModel.setPlayOnTuesday(isTuesday);
                    mCurrentModel.setPlayOnWednesday(isWednesday);
                    mCurrentModel.setPlayOnThursday(isThursday);
                    mCurrentModel.setPlayOnFriday(isFriday);
                    mCurrentModel.setPlayOnSaturday(isSaturday);
                    mCurrentModel.setPlayOnSunday(isSunday);
                }
            }
        }

        // Runs even when the conflict check refused the change, so the list is refreshed and saved
        // as it was.
        mOnOffListAdapter.setSwitchRebootList(mModelList);
        mOnOffListAdapter.notifyDataSetChanged();
        saveConfig(true);
    }

    /**
     * first check the item whether is same as current item
     * second check the item whether is exist in list
     *
     * @param haveCurrent true when the current item is being updated and should be skipped in the list
     * @param addModel       model to check
     * @return return true when the model does not conflict in time
     */
    private boolean checkOnOffItem(boolean haveCurrent, OnRebootItemModel addModel) {
        // Relies on OnRebootItemModel.equals. When adding, mCurrentModel is null, so the conflict
        // is found only by the loop below.
        if (addModel.equals(mCurrentModel)) { // same as the current item
            Toast.makeText(this, getString(R.string.time_conflict), Toast.LENGTH_SHORT).show();
            return false;
        }
        for (OnRebootItemModel onOffItemModel : mModelList) {
            // While updating, the edited entry is skipped, so keeping its own time does not
            // conflict with itself.
            if (haveCurrent && onOffItemModel.equals(mCurrentModel)) {
                continue;
            }
            // Conflict means an equal reboot-time string. Weekday flags are ignored, so a weekly
            // Monday entry and a non-weekly entry at the same time still clash.
            if (addModel.getRebootTime().equals(onOffItemModel.getRebootTime())) {// this is conflict item
                Toast.makeText(this, getString(R.string.time_conflict), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
