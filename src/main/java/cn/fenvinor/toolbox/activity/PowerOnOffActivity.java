/*
 * Edits the power on/off schedule loaded by ConfigSaveHelper in one of three modes: disabled, one
 * list of on/off time pairs for every day, or a list of weekdays. One RecyclerView switches
 * between OnOffTimeListAdapter and OnOffByWeekAdapter. Tapping a weekday opens a sub-screen in
 * which mSettingDayOfWeek holds that day and the time-list adapter shows its pairs. Any edit sets
 * mConfigModified. Confirm validates the config with OnOffTimeHelper, saves it, posts a
 * SettingServiceEvent and finishes. Back first leaves the day sub-screen, then asks whether to
 * save if anything changed.
 */
package cn.fenvinor.toolbox.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.adapter.OnOffByWeekAdapter;
import cn.fenvinor.toolbox.adapter.OnOffTimeListAdapter;
import cn.fenvinor.toolbox.dialog.ListMenuDialog;
import cn.fenvinor.toolbox.dialog.TimePickerDialog;
import cn.fenvinor.toolbox.model.SettingServiceEvent;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.model.config.OnOffTimeOfDay;
import cn.fenvinor.toolbox.model.config.PowerOnOffConfig;
import cn.fenvinor.toolbox.tool.GlobalContext;
import cn.fenvinor.toolbox.util.ConfigSaveHelper;
import cn.fenvinor.toolbox.util.OnOffTimeHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PowerOnOffActivity extends AppCompatActivity implements
    OnOffTimeListAdapter.OnItemClickListener,
    OnOffByWeekAdapter.OnItemClickListener {

  private static final String TAG = "PowerOnOffActivity";

  private TextView mTxtTitle;
  private ViewGroup mItemMode;
  private TextView mTxtMode;
  private Button mBtnConfirm;
  private RecyclerView mRecyclerView;
  private OnOffTimeListAdapter mOnOffTimeListAdapter;
  private OnOffByWeekAdapter mOnOffByWeekAdapter;

  private ViewGroup mItemOnOffAllDay;
  private View mImgAllDayOnMark;
  private View mImgAllDayOffMark;

  private PowerOnOffConfig mConfig;
  /**
   * Non-null exactly while the per-day sub-screen is shown; back handling, the all-day clicks and
   * group add/delete all branch on it.
   */
  private OnOffTimeOfDay mSettingDayOfWeek;
  /**
   * Set by every edit that may change the config and never cleared, since the activity finishes
   * after a save or a discard.
   */
  private boolean mConfigModified;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_power_on_off);
    // Paired with exit(POWER_ON_OFF) in onDestroy. Keep both calls, with the same argument.
    GlobalContext.getInstance().enter(GlobalContext.POWER_ON_OFF);
    initView();
    initData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    GlobalContext.getInstance().exit(GlobalContext.POWER_ON_OFF);
  }

  @Override
  public void onBackPressed() {
    // Checked before mConfigModified so that back from a day returns to the week list instead of
    // prompting to save.
    if (mSettingDayOfWeek != null) {
      exitSettingDayOfWeek();
      return;
    }
    if (mConfigModified) {
      showSaveDialog();
      return;
    }
    super.onBackPressed();
  }

  private void initView() {
    mTxtTitle = findViewById(R.id.txt_title);
    mItemMode = findViewById(R.id.item_mode);
    mTxtMode = findViewById(R.id.txt_mode);
    mBtnConfirm = findViewById(R.id.btn_confirm);
    mItemOnOffAllDay = findViewById(R.id.item_on_off_all_day);
    mImgAllDayOnMark = findViewById(R.id.img_all_day_on_mark);
    mImgAllDayOffMark = findViewById(R.id.img_all_day_off_mark);
    mRecyclerView = findViewById(R.id.recycler_view);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    mRecyclerView.setItemAnimator(null);
  }

  private void initData() {
    // This loaded object is the one config validated and saved by onConfirmClick for the life of
    // the activity.
    mConfig = ConfigSaveHelper.loadPowerOnOffConfig(this);
    mOnOffTimeListAdapter = new OnOffTimeListAdapter();
    mOnOffTimeListAdapter.setOnItemClickListener(this);
    mOnOffByWeekAdapter = new OnOffByWeekAdapter();
    mOnOffByWeekAdapter.setOnItemClickListener(this);
    switchAdapter(mConfig.getMode());
  }

  /**
   * 按指定模式加载相应的Adapter界面
   */
  private void switchAdapter(int mode) {
    // Mode values are 0 disabled (else branch), 1 every day and 2 every week, matching the menu
    // order in onModeItemClick, whose position is stored directly as the mode.
    if (mode == 1) {
      mTxtMode.setText(R.string.every_day);
      mRecyclerView.setVisibility(View.VISIBLE);
      mOnOffTimeListAdapter.setData(mConfig.getOnOffTimes(), 1, 3);
      mRecyclerView.setAdapter(mOnOffTimeListAdapter);
    } else if (mode == 2) {
      mTxtMode.setText(R.string.every_week);
      mRecyclerView.setVisibility(View.VISIBLE);
      mOnOffByWeekAdapter.setData(mConfig.getOnOffByWeek());
      mRecyclerView.setAdapter(mOnOffByWeekAdapter);
    } else {
      mTxtMode.setText(R.string.disable);
      // In disabled mode the previous adapter stays attached; only the list is hidden.
      mRecyclerView.setVisibility(View.GONE);
    }
  }

  /**
   * 进入按天设置的界面
   */
  private void enterSettingDayOfWeek(String dayOfWeek, OnOffTimeOfDay onOffTime) {
    // Keeping the day object makes later all-day and group clicks apply to that day instead of the
    // every-day list.
    mSettingDayOfWeek = onOffTime;
    mTxtTitle.setText(dayOfWeek);
    // 隐藏模式、确定按钮
    mItemMode.setVisibility(View.GONE);
    mBtnConfirm.setVisibility(View.GONE);
    // 整天开关选择
    mItemOnOffAllDay.setVisibility(View.VISIBLE);
    setOnOffAllDayMark(onOffTime);
    // On-Off time 列表
    mOnOffTimeListAdapter.setData(onOffTime.getOnOffTimes(), 0, 3);
    mRecyclerView.setAdapter(mOnOffTimeListAdapter);
  }

  /**
   * 退出按天设置的界面
   */
  private void exitSettingDayOfWeek() {
    // The day is validated before leaving; on any error a toast shows and the user stays on the
    // sub-screen, so back cannot leave a day that fails the check.
    List<OnOffTime> onOffTimes = mSettingDayOfWeek.getOnOffTimes();
    int errorCode = OnOffTimeHelper.checkOnOffTimes(onOffTimes, false);
    if (errorCode != OnOffTimeHelper.ERROR_NONE) {
      String errorMessage = getErrorMessage(errorCode);
      Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
      return;
    }
    // Sorting only happens after validation passes, so each day's pairs are stored in order.
    OnOffTimeHelper.sortOnOffTimes(onOffTimes);
    mSettingDayOfWeek = null;
    // 显示模式、确定按钮
    mTxtTitle.setText(R.string.timer_switch);
    mItemMode.setVisibility(View.VISIBLE);
    mBtnConfirm.setVisibility(View.VISIBLE);
    mItemOnOffAllDay.setVisibility(View.GONE);
    // Rebinding by the current mode reloads the week adapter so the edited day's summary is shown.
    switchAdapter(mConfig.getMode());
  }

  private void setOnOffAllDayMark(OnOffTimeOfDay onOffTime) {
    // INVISIBLE rather than GONE keeps the marks' space in the row.
    mImgAllDayOnMark.setVisibility(onOffTime.isAllDayOn() ? View.VISIBLE : View.INVISIBLE);
    mImgAllDayOffMark.setVisibility(onOffTime.isAllDayOff() ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * 点击选择模式
   */
  public void onModeItemClick(View view) {
    ListMenuDialog dialog = ListMenuDialog.newInstance(getString(R.string.mode),
        new String[]{getString(R.string.disable), getString(R.string.every_day),
            getString(R.string.every_week)});
    dialog.setOnMenuItemClickListener((position) -> {
      // Position 0, 1 and 2 are Disable, Every day and Every week, written straight into the
      // config as the mode; picking the current mode does not flag a change but still rebinds.
      if (mConfig.getMode() != position) {
        mConfigModified = true;
      }
      mConfig.setMode(position);
      switchAdapter(position);
    });
    dialog.show(getSupportFragmentManager(), "ListMenuDialog");
  }

  /**
   * 选择整天开机
   */
  public void onAllDayOnClick(View view) {
    // Ignored outside the day sub-screen, where the all-day row is hidden.
    if (mSettingDayOfWeek == null) {
      return;
    }
    mConfigModified = true;
    mSettingDayOfWeek.setAllDayOn(!mSettingDayOfWeek.isAllDayOn());
    setOnOffAllDayMark(mSettingDayOfWeek);
    // Refreshes the time rows after the day's all-day flag changes.
    mOnOffTimeListAdapter.notifyDataSetChanged();
  }

  /**
   * 选择整天关机
   */
  public void onAllDayOffClick(View view) {
    if (mSettingDayOfWeek == null) {
      return;
    }
    mConfigModified = true;
    mSettingDayOfWeek.setAllDayOff(!mSettingDayOfWeek.isAllDayOff());
    setOnOffAllDayMark(mSettingDayOfWeek);
    mOnOffTimeListAdapter.notifyDataSetChanged();
  }

  /**
   * 确定按钮
   */
  public void onConfirmClick(View view) {
    // Whole-config validation; on error nothing is saved and the screen stays open.
    int errorCode = OnOffTimeHelper.checkOnOffConfig(mConfig);
    if (errorCode != OnOffTimeHelper.ERROR_NONE) {
      showToast(getErrorMessage(errorCode));
      return;
    }
    // Only every-day mode sorts here; weekday lists are sorted in exitSettingDayOfWeek as each day
    // is left.
    if (mConfig.getMode() == 1) {
      OnOffTimeHelper.sortOnOffTimes(mConfig.getOnOffTimes());
    }
    boolean result = ConfigSaveHelper.savePowerOnOffConfig(this, mConfig);
    if (result) {
      showToast(getString(R.string.save_success));
      // The event is posted only after a successful save and carries the saved config.
      EventBus.getDefault().post(SettingServiceEvent.powerOnOffEvent(mConfig));
      finish();
    } else {
      // On failure the activity stays open with mConfigModified still set, so back prompts again.
      showToast(getString(R.string.save_fail));
    }
  }

  /**
   * 返回键点击事件。
   */
  public void onBackClick(View view) {
    onBackPressed();
  }

  private void showSaveDialog() {
    // Save reuses onConfirmClick, which does not read its view argument, hence null; if validation
    // or saving fails the dialog closes but the activity stays.
    new AlertDialog.Builder(this).setMessage(R.string.save_config_prompt)
        .setNegativeButton(R.string.do_not_save, (DialogInterface dialog, int which) -> finish())
        .setPositiveButton(R.string.save, (DialogInterface dialog, int which) -> onConfirmClick(null))
        .show();
  }

  private String getErrorMessage(int errorCode) {
    switch (errorCode) {
      case OnOffTimeHelper.ERROR_TIME_CONFLICT:
        return getString(R.string.time_conflict);
      case OnOffTimeHelper.ERROR_TIME_INTERVAL:
        return getString(R.string.on_off_interval_rule);
      case OnOffTimeHelper.ERROR_NO_CONFIG:
        return getString(R.string.all_times_no_config);
      case OnOffTimeHelper.ERROR_ALWAYS_ON:
        return getString(R.string.all_times_are_on);
      case OnOffTimeHelper.ERROR_ALWAYS_OFF:
        return getString(R.string.all_times_are_off);
      default:
        // Unknown codes fall back to the number itself as text.
        return String.valueOf(errorCode);
    }
  }

  private void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onTurnOnTimeClick(int position, int time) {
    TimePickerDialog dialog = TimePickerDialog.newInstance(time);
    dialog.setCallback((newTime) -> {
      // Choosing the same time does not flag a change, but the value is still written to the
      // adapter.
      if (newTime != time) {
        mConfigModified = true;
      }
      mOnOffTimeListAdapter.setTurnOnTime(position, newTime);
    });
    dialog.show(getSupportFragmentManager(), "TimePickerDialog");
  }

  @Override
  public void onTurnOffTimeClick(int position, int time) {
    TimePickerDialog dialog = TimePickerDialog.newInstance(time);
    dialog.setCallback((newTime) -> {
      if (newTime != time) {
        mConfigModified = true;
      }
      mOnOffTimeListAdapter.setTurnOffTime(position, newTime);
    });
    dialog.show(getSupportFragmentManager(), "TimePickerDialog");
  }

  @Override
  public void onDeleteGroupClick(int position) {
    mConfigModified = true;
    mOnOffTimeListAdapter.deleteGroup(position);
    // Deleting a day's last pair turns on all-day on, so that day does not end up with neither
    // times nor an all-day flag.
    if (mOnOffTimeListAdapter.isListEmpty() && mSettingDayOfWeek != null) {
      mSettingDayOfWeek.setAllDayOn(true);
      setOnOffAllDayMark(mSettingDayOfWeek);
    }
  }

  @Override
  public void onAddGroupClick() {
    if (mSettingDayOfWeek != null) {
      // Adding a pair clears both all-day flags, since a day with explicit times is no longer
      // all-day.
      if (mSettingDayOfWeek.isAllDayOn() || mSettingDayOfWeek.isAllDayOff()) {
        mSettingDayOfWeek.setAllDayOn(false);
        mSettingDayOfWeek.setAllDayOff(false);
        setOnOffAllDayMark(mSettingDayOfWeek);
      }
    }
    mConfigModified = true;
    mOnOffTimeListAdapter.addNewGroup();
  }

  @Override
  public void onDayOfWeekClick(String dayOfWeek, OnOffTimeOfDay onOffTime) {
    enterSettingDayOfWeek(dayOfWeek, onOffTime);
  }
}
