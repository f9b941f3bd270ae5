/*
 * Lists the switch-on/off schedules stored by ConfigSaveHelper and lets the user add, edit or
 * delete them through TimerModifyActivity. The adapter calls back switchMachineTimeAddClick or
 * onSwitchMachineTimeUpdateClick, and this activity records the target in mCurrentModel (null for
 * a new entry) before it starts the editor for a result. onActivityResult then deletes, adds or
 * updates using that same mCurrentModel, so it must be set before the editor is launched. Each new
 * or edited entry is checked against every other entry by checkOnOffItem before it is accepted,
 * and the whole list is saved after each change and again in onDestroy.
 */
package cn.fenvinor.toolbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.ScreenOnOffListAdapter;
import cn.fenvinor.toolbox.model.SwitchMachineItemModel;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.StringFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class TimerSwitchActivity extends AppCompatActivity implements ScreenOnOffListAdapter.OnSwitchMachineTimeChangeListener {
    private static final String TAG = "TimerSwitchActivity";

    /**
     * Request codes tell onActivityResult whether the returned data creates a new entry or
     * overwrites mCurrentModel.
     */
    private static final int REQUEST_CODE_ADD = 1;
    private static final int REQUEST_CODE_UPDATE = 2;
    /**
     * Adding is refused once the list holds this many entries; editing and deleting are still
     * allowed.
     */
    private static final int MAX_ITEM_COUNT = 4;

    private RecyclerView mRecyclerView;
    private ScreenOnOffListAdapter mOnOffListAdapter;
    private List<SwitchMachineItemModel> mModelList = new ArrayList<>();
    /**
     * The entry being edited, or null while adding; the delete and update results act on it.
     */
    private SwitchMachineItemModel mCurrentModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_switch);

        initView();
        initData();
        // The list is reloaded from storage above, so the saved index points into that list; -1
        // means no entry was being edited.
        if (savedInstanceState != null && savedInstanceState.getInt("current_index", -1) >= 0) {
            mCurrentModel = mModelList.get(savedInstanceState.getInt("current_index"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edited entry's place in the list, so its result still finds it after recreation.
        outState.putInt("current_index", mModelList.indexOf(mCurrentModel));
    }

    @Override
    protected void onDestroy() {
        // Writes the list once more as the activity goes away; each change has already saved it.
        saveConfig(false);
        super.onDestroy();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recycler_view_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    private void initData() {
        mModelList = loadConfig();
        mOnOffListAdapter = new ScreenOnOffListAdapter(this, 2);
        mOnOffListAdapter.setHasStableIds(true);
        mOnOffListAdapter.setSwitchMachineTimeChangeListener(this);
        mOnOffListAdapter.setSwitchMachineTimeList(mModelList);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mOnOffListAdapter);
    }

    private List<SwitchMachineItemModel> loadConfig() {
        List<SwitchMachineItemModel> list = ConfigSaveHelper.loadSwitchList(this);
        // A null result from the loader becomes an empty list, so the size check, add and indexOf
        // never see null.
        return list != null ? list : new ArrayList<>();
    }

    private void saveConfig(boolean isNeedNotify) {
        Log.d(TAG, "saveConfig: ");
        // Always writes the full list; the flag argument has no effect on what is written.
        ConfigSaveHelper.saveSwitchList(this, mModelList);
    }

    /**
     * Packs one schedule into the extras for TimerModifyActivity; the result comes back under the
     * same keys, which addNewItemWith reads.
     */
    private void startActivityWithData(String startTime, String endTime, boolean isWeek, boolean isPlayOnMonday,
                                       boolean isPlayOnTuesday, boolean isPlayOnWednesday, boolean isPlayOnThursday,
                                       boolean isPlayOnFriday, boolean isPlayOnSaturday, boolean isPlayOnSunday, boolean isDate,
                                       String startDate, String endDate, int requestCode) {
        Intent intent = new Intent(this, TimerModifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.timer_switch));
        bundle.putString("start_title", getString(R.string.machine_on_time));
        bundle.putString("end_title", getString(R.string.machine_off_time));
        bundle.putString("start_time", startTime);
        bundle.putString("end_time", endTime);
        bundle.putBoolean("isMachine", true);
        bundle.putBoolean("is_week",isWeek);
        bundle.putBoolean("is_playOnMonday",isPlayOnMonday);
        bundle.putBoolean("is_playOnTuesday",isPlayOnTuesday);
        bundle.putBoolean("is_playOnWednesday",isPlayOnWednesday);
        bundle.putBoolean("is_playOnThursday",isPlayOnThursday);
        bundle.putBoolean("is_playOnFriday",isPlayOnFriday);
        bundle.putBoolean("is_playOnSaturday",isPlayOnSaturday);
        bundle.putBoolean("is_playOnSunday",isPlayOnSunday);
        bundle.putBoolean("is_date",isDate);
        bundle.putString("start_date",startDate);
        bundle.putString("end_date",endDate);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void switchMachineTimeAddClick() {
        // For example, with 4 entries already listed the user only sees a toast and no editor
        // opens.
        if (mModelList.size() >= MAX_ITEM_COUNT) {
            Toast.makeText(this, getString(R.string.max_setting_count_limit), Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing the target means a later delete result finds nothing to remove, and the first
        // check in checkOnOffItem compares against null.
        mCurrentModel = null;
        startActivityWithData("", "", false, false,
                false, false, false, false,
                false, false, false, "", "", REQUEST_CODE_ADD);
    }

    @Override
    public void onSwitchMachineTimeUpdateClick(SwitchMachineItemModel model) {
        mCurrentModel = model;
        // Every field of the entry is sent, so the editor opens showing its current values.
        startActivityWithData(model.getStartTime(), model.getEndTime(), model.isWeek(), model.isPlayOnMonday(),
                model.isPlayOnTuesday(), model.isPlayOnWednesday(), model.isPlayOnThursday(),
                model.isPlayOnFriday(), model.isPlayOnSaturday(), model.isPlayOnSunday(), model.isDate(), model.getStartDate(),
                model.getEndDate(), REQUEST_CODE_UPDATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor changes nothing and saves nothing.
        if (resultCode == RESULT_CANCELED) return;
        // RESULT_CODE_DELETE means delete and is handled before the extras check, because a delete
        // result may carry no data.
        if (resultCode == TimerModifyActivity.RESULT_CODE_DELETE) { // delete current item
            // Removal goes by equals, so the first entry equal to the target is removed; without a
            // target the delete result is ignored.
            if (mCurrentModel != null) {
                mModelList.remove(mCurrentModel);
                mOnOffListAdapter.setSwitchMachineTimeList(mModelList);
                mOnOffListAdapter.notifyDataSetChanged();
                saveConfig(true);
            }
            return;
        }
        // Add and update both need extras; without them the result is dropped silently.
        if (data == null || data.getExtras() == null) return;
        Bundle extras = data.getExtras();
        // Any other request code is ignored.
        if (requestCode == REQUEST_CODE_ADD) {
            addNewItemWith(extras, true);
        } else if (requestCode == REQUEST_CODE_UPDATE) {
            addNewItemWith(extras, false);
        }
    }

    private void addNewItemWith(Bundle bundle, boolean isAdd) {
        String startTime = bundle.getString("start_time");
        String endTime = bundle.getString("end_time");
        boolean isWeek = bundle.getBoolean("is_week");
        boolean isPlayOnMonday = bundle.getBoolean("is_playOnMonday");
        boolean isPlayOnTuesday = bundle.getBoolean("is_playOnTuesday");
        boolean isPlayOnWednesday = bundle.getBoolean("is_playOnWednesday");
        boolean isPlayOnThursday = bundle.getBoolean("is_playOnThursday");
        boolean isPlayOnFriday = bundle.getBoolean("is_playOnFriday");
        boolean isPlayOnSaturday = bundle.getBoolean("is_playOnSaturday");
        boolean isPlayOnSunday = bundle.getBoolean("is_playOnSunday");
        boolean isDate = bundle.getBoolean("is_date");
        String startDate = bundle.getString("start_date");
        String endDate = bundle.getString("end_date");

        // A separate object is built first so that validation runs before any stored entry is
        // touched.
        SwitchMachineItemModel itemModel = new SwitchMachineItemModel(startTime, endTime);
        itemModel.setWeek(isWeek);
        // Day flags are copied only when weekly repeat is on; otherwise they stay as the
        // constructor sets them.
        if (isWeek) {
            itemModel.setPlayOnMonday(isPlayOnMonday);
            itemModel.setPlayOnTuesday(isPlayOnTuesday);
            itemModel.setPlayOnWednesday(isPlayOnWednesday);
            itemModel.setPlayOnThursday(isPlayOnThursday);
            itemModel.setPlayOnFriday(isPlayOnFriday);
            itemModel.setPlayOnSaturday(isPlayOnSaturday);
            itemModel.setPlayOnSunday(isPlayOnSunday);
        }
        itemModel.setDate(isDate);
        // Likewise the date range is copied only when the date limit is on.
        if (isDate) {
            itemModel.setStartDate(startDate);
            itemModel.setEndDate(endDate);
        }
        if (isAdd) {
            if (checkOnOffItem(false, itemModel)) {
                // New entries go to the front, so the newest appears first.
                mModelList.add(0, itemModel);
            }
        } else {
            // An update with no target returns here, before the refresh and save below.
            if (mCurrentModel == null) return;
            // Only the fields are rewritten in place, so the entry keeps its position in the list.
            // When weekly repeat or the date limit is switched off, the previous day flags or
            // dates are left as they were.
            if (checkOnOffItem(true, itemModel)) {
                mCurrentModel.setEndTime(endTime);
                mCurrentModel.setStartTime(startTime);
                mCurrentModel.setWeek(isWeek);
                if (isWeek) {
                    mCurrentModel.setPlayOnMonday(isPlayOnMonday);
                    mCurrentModel.setPlayOnTuesday(isPlayOnTuesday);
                    mCurrentModel.setPlayOnWednesday(isPlayOnWednesday);
                    mCurrentModel.setPlayOnThursday(isPlayOnThursday);
                    mCurrentModel.setPlayOnFriday(isPlayOnFriday);
                    mCurrentModel.setPlayOnSaturday(isPlayOnSaturday);
                    mCurrentModel.setPlayOnSunday(isPlayOnSunday);
                }
                mCurrentModel.setDate(isDate);
                if (isDate) {
                    mCurrentModel.setStartDate(startDate);
                    mCurrentModel.setEndDate(endDate);
                }
            }
        }
        // This refresh and save also run when validation rejected the entry; in that case the list
        // is unchanged.
        mOnOffListAdapter.setSwitchMachineTimeList(mModelList);
        mOnOffListAdapter.notifyDataSetChanged();
        saveConfig(true);
    }

    /**
     * 校验新增/编辑的数据：与当前项相同、日期范围不包含所选星期、与其他项时间冲突或间隔不合法时不允许保存
     */
    private boolean checkOnOffItem(boolean isEdit, SwitchMachineItemModel addModel) {
        // Rejects the entry when it equals the one being edited, so saving an edit with nothing
        // changed reports a time conflict. In add mode mCurrentModel is null.
        if (addModel.equals(mCurrentModel)) {
            Toast.makeText(this, getString(R.string.time_conflict), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The date range is checked against the chosen weekdays only when both a date range and a
        // weekly repeat are set.
        if (addModel.isDate() && addModel.isWeek()) {
            if (!StringFormatUtils.isDateIncludeWeeks(addModel)) {
                Toast.makeText(this, getString(R.string.illegal_date_format), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // For an edit the entry's own old version is skipped, so it cannot clash with itself. For
        // an add every stored entry is compared.
        for (SwitchMachineItemModel model : mModelList) {
            if (isEdit) {
                if (model.equals(mCurrentModel)) continue;
            }
            // For each pair, overlap is checked first and the interval rule only when they do not
            // overlap. The first failing pair ends the check with its own toast.
            if (StringFormatUtils.isConflictMachineTimeRange(addModel, model)) {
                Toast.makeText(this, getString(R.string.time_conflict), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (!StringFormatUtils.isAllMachineTimeRangeIntervalRight(addModel, model)) {
                    Toast.makeText(this, getString(R.string.illegal_time_interval), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        return true;
    }
}
