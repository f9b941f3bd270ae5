/*
 * Lets the user keep a list of at most four screen on/off time ranges, loaded from
 * ConfigSaveHelper into mModelList and shown through ScreenOnOffListAdapter. Tapping the add row
 * or an existing row opens TimerModifyActivity with that range's start and end times.
 * onActivityResult then deletes, inserts or updates the entry, after a conflict and interval
 * check. mCurrentModel links the open editor to the entry it edits, and it survives recreation as
 * a list index. Each change is saved at once without telling anyone; the list is posted as a
 * SettingServiceEvent on EventBus only when the screen is destroyed.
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
import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.tool.GlobalContext;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.StringFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScreenOnOffSettingActivity extends AppCompatActivity implements ScreenOnOffListAdapter.OnItemClickListener{

    private RecyclerView mRecyclerView;
    private ScreenOnOffListAdapter mOnOffListAdapter;

    private static final String TAG = "OnOffSettingActivity";

    /**
     * onAddItemClick refuses to open the editor once the list holds this many entries, so a fifth
     * range cannot be added from here.
     */
    private static final int MAX_ITEM_COUNT = 4;

    private List<OnOffItemModel> mModelList = new ArrayList<>();//不可能null
    /**
     * Set when a row is opened and cleared when adding; the delete and update results act on this
     * exact object.
     */
    private OnOffItemModel mCurrentModel;//非修改时一直为null

    /**
     * Passed to startActivityForResult and handed back to onActivityResult, where it decides
     * between inserting and updating.
     */
    private static final int REQUEST_CODE_ADD = 1;
    private static final int REQUEST_CODE_UPDATE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_off_setting);
        // Paired with the exit call in onDestroy for the same key.
        GlobalContext.getInstance().enter(GlobalContext.SCREEN_ON_OFF);
        initView();
        initData();
        // Must run after initData because the index refers to mModelList as reloaded from the
        // saved config; each edit saves the list, so its order matches the one the index was taken
        // from. A stored -1 means nothing was being edited and leaves mCurrentModel null.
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
        // Saves with onlySave false, so leaving the screen is the one point where the final list
        // is posted to EventBus subscribers.
        saveConfig(false);
        super.onDestroy();
        GlobalContext.getInstance().exit(GlobalContext.SCREEN_ON_OFF);
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recycler_view_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
    }

    private void initData() {
        mModelList = loadConfig();
        mOnOffListAdapter = new ScreenOnOffListAdapter(this, 1);
        // Stable ids let RecyclerView keep row identity across the notifyDataSetChanged calls made
        // after each edit.
        mOnOffListAdapter.setHasStableIds(true);
        mOnOffListAdapter.setOnItemClickListener(this);
        mOnOffListAdapter.setSwitchTimeList(mModelList);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mOnOffListAdapter);
    }

    /**
     * Returns an empty list instead of null when nothing is saved yet, so mModelList stays
     * non-null for size checks and iteration.
     */
    private List<OnOffItemModel> loadConfig() {
        List<OnOffItemModel> onOffItemModels = ConfigSaveHelper.loadOnOffList(this);
        if (onOffItemModels == null) {
            onOffItemModels = new ArrayList<>();
        }
        return onOffItemModels;
    }

    /**
     * With onlySave true it only writes to storage; with false it also posts screenOnOffEvent with
     * the current list.
     */
    private void saveConfig(boolean onlySave) {
        Log.d(TAG, "saveConfig: ");
        ConfigSaveHelper.saveOnOffList(this, mModelList);
        //只保存时不发出事件
        if (!onlySave) {
            EventBus.getDefault().post(SettingServiceEvent.screenOnOffEvent(mModelList));
        }
    }

    /**
     * Adding passes empty strings for both times; the editor's reply comes back in
     * onActivityResult under the same extras keys start_time and end_time.
     */
    private void startActivityWithData(String startTime, String endTime, int requestCode) {
        Intent intent = new Intent(this, TimerModifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("start_time", startTime);
        bundle.putString("end_time", endTime);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAddItemClick() {
        if (mModelList.size() >= MAX_ITEM_COUNT) {
            Toast.makeText(this, getString(R.string.max_setting_count_limit), Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared so that a delete result for an add request removes nothing.
        mCurrentModel = null;
        startActivityWithData("", "", REQUEST_CODE_ADD);
    }

    @Override
    public void onOnOffItemClick(OnOffItemModel model) {
        // Kept as the object reference so the later result changes this exact entry in place.
        mCurrentModel = model;
        startActivityWithData(model.getStartTime(), model.getEndTime(), REQUEST_CODE_UPDATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_DELETE is the delete result. It only acts when the editor was opened from an
        // existing item.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (resultCode == TimerModifyActivity.RESULT_CODE_DELETE) {
            //删除条目
            if (mCurrentModel != null) {
                // Removes by equals on the stored object, then gives the list to the adapter again
                // and saves without posting.
                mModelList.remove(mCurrentModel);
                mOnOffListAdapter.setSwitchTimeList(mModelList);
                mOnOffListAdapter.notifyDataSetChanged();
                saveConfig(true);
            }
        } else {
            //获取到设定数据生成model
            if (data == null || data.getExtras() == null) {
                return;
            }
            Bundle resultData = data.getExtras();
            if (requestCode == REQUEST_CODE_ADD) {
                addNewItemWith(resultData, true);
            } else if (requestCode == REQUEST_CODE_UPDATE) {
                addNewItemWith(resultData, false);
            }

        }
    }

    /**
     * check true means add: the new range must not clash with any entry and goes to the top of the
     * list. check false means update: the range is checked against all other entries and, if
     * accepted, copied into mCurrentModel so that object keeps its place. The adapter refresh and
     * the save run either way, also when the check rejects the range.
     */
    private void addNewItemWith(Bundle data, boolean check) {
        String startTime = data.getString("start_time");
        String endTime = data.getString("end_time");
        OnOffItemModel model = new OnOffItemModel(startTime, endTime);
        if (check) {
            if (checkOnOffItem(false,model)) {
                mModelList.add(0, model);
            }
        } else {
            if (mCurrentModel == null) {
                return;//防止意外
            }
            if (checkOnOffItem(true, model)) {
                mCurrentModel.setStartTime(startTime);
                mCurrentModel.setEndTime(endTime);
            }
        }
        mOnOffListAdapter.setSwitchTimeList(mModelList);
        mOnOffListAdapter.notifyDataSetChanged();
        saveConfig(true);
    }

    /**
     * Returns true when addModel passes both tests against each compared entry, so an empty list
     * returns true. With update, the entry equal to mCurrentModel is skipped so a range is not
     * compared with its own old values. The first failing test shows its toast and stops the scan,
     * so only one message appears.
     */
    private boolean checkOnOffItem(boolean update, OnOffItemModel addModel) {
        for (OnOffItemModel listModel : mModelList) {
            if (update && listModel.equals(mCurrentModel)) {
                continue;
            }
            if (StringFormatUtils.isConflictTimeRange(addModel, listModel)) {
                Toast.makeText(this, getString(R.string.time_conflict), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!StringFormatUtils.isAllTimeRangeIntervalRight(addModel, listModel, false)) {
                Toast.makeText(this, getString(R.string.illegal_time_interval), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
