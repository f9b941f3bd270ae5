/*
 * Edits one scheduled time entry and hands the edited values back to the activity that started it.
 * onCreate inflates the layout, then initView binds the widgets, initData fills them from the
 * starting intent's extras and picks which sections are visible, and initListener wires the
 * switches and the auto-formatting of the four text fields. The extras select one of three modes:
 * a plain start/end pair, a "machine" mode that adds weekday switches and a date range, or a
 * "reboot" mode with only a start time and weekday switches. onConfirm validates the values for
 * the active mode and returns them with RESULT_OK, while cancel and delete finish with
 * RESULT_CANCELED or RESULT_CODE_DELETE. The mode flags and per-day fields are shared between
 * initData and onConfirm, but onConfirm reads every value again from the widgets before it uses
 * it.
 */
package cn.fenvinor.toolbox.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvinor.toolbox.BaseActivity;
import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.util.StringFormatUtils;
import cn.fenvinor.toolbox.util.TimeUtils;
import cn.fenvinor.toolbox.view.FocusIndexEditText;

/**
 * One onClick serves the three buttons, the four field rows and the four fields. mKeyboardBg,
 * mRelativeLayout, mKeyboardXml and showKeyboardOnPosition are not declared in this class and are
 * inherited from BaseActivity.
 */
public class TimerModifyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TimerModifyActivity";
    /**
     * RESULT_OK is -1, RESULT_CANCELED is 0 and RESULT_FIRST_USER is 1, so 2 collides with none of
     * them and a caller reading the result code can tell a delete apart from a confirm or a
     * cancel.
     */
    public static final int RESULT_CODE_DELETE = 2;
    /**
     * Passed as the minimum to each isRightTimeInterval call in onConfirm. The reboot path never
     * reaches those calls.
     */
    private static final int MIN_TIME_INTERVAL = 180;
    private TextView mTvTitle;
    private TextView mTvStartTime;
    private TextView mTvEndTime;
    private FocusIndexEditText mEdtStartTime;
    private FocusIndexEditText mEdtEndTime;
    private FocusIndexEditText mEdtStartDate;
    private FocusIndexEditText mEdtEndDate;
    private Switch mSwtSpecifyWeek;
    private Switch mSwtWeekMonday;
    private Switch mSwtWeekTuesday;
    private Switch mSwtWeekWednesday;
    private Switch mSwtWeekThursday;
    private Switch mSwtWeekFriday;
    private Switch mSwtWeekSaturday;
    private Switch mSwtWeekSunday;
    private Switch mSwtSpecifyDate;
    private LinearLayout mLlStartTime;
    private LinearLayout mLlEndTime;
    private LinearLayout mLlMachineSet;
    private LinearLayout mLlWeekShow;
    private LinearLayout mLlDateShow;
    /**
     * Read from the "isMachine" extra. It shows the weekday and date panel and turns on the date
     * checks in onConfirm.
     */
    private boolean mIsMachine;
    /**
     * Read from the "isReboot" extra. In onConfirm it is tested before mIsMachine, so reboot
     * validation wins when both are true. initData also uses it to hide the end-time and date
     * rows.
     */
    private boolean mIsReboot;
    private LinearLayout mLlStartDate;
    private LinearLayout mLlEndDate;

    /**
     * Copies of the switch states. initData fills them from the extras, and onConfirm overwrites
     * them from the switches before it validates and returns them.
     */
    private boolean mIsWeek;
    private boolean mIsPlayOnMonday;
    private boolean mIsPlayOnTuesday;
    private boolean mIsPlayOnWednesday;
    private boolean mIsPlayOnThursday;
    private boolean mIsPlayOnFriday;
    private boolean mIsPlayOnSaturday;
    private boolean mIsPlayOnSunday;
    private boolean mIsDate;
    /**
     * These stay null unless the machine branch of initData runs. onConfirm always replaces them
     * with the date fields' text before putting them in the result.
     */
    private String mStartDate;
    private String mEndDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_off_item_modify);

        // The order matters. initData calls setText on the fields before initListener attaches the
        // TextWatchers. If the watchers were attached first, loading a stored five-character time
        // would arrive with before 0 and count 5, match the length-5 rule, and be rebuilt through
        // the completion string.
        initView();
        initData();
        initListener();
    }

    /**
     * Rows register through the normal setOnClickListener, while fields register through
     * FocusIndexEditText's setCustomClickListener. Both paths end in onClick.
     */
    private void initView() {
        findViewById(R.id.set_query_btn).setOnClickListener(this);
        findViewById(R.id.set_cancel_btn).setOnClickListener(this);
        findViewById(R.id.set_delete_btn).setOnClickListener(this);
        mLlStartTime = findViewById(R.id.start_time_set);
        mLlStartDate = findViewById(R.id.start_date_set);
        mLlEndDate = findViewById(R.id.end_date_set);
        mTvTitle = findViewById(R.id.title_text_view);
        mLlEndTime = findViewById(R.id.end_time_set);
        mTvStartTime = findViewById(R.id.start_time_title);
        mTvEndTime = findViewById(R.id.end_time_title);

        mEdtStartTime = findViewById(R.id.edt_start_time);
        mEdtEndTime = findViewById(R.id.edt_end_time);
        mLlMachineSet = findViewById(R.id.ll_machine_set);
        mSwtSpecifyWeek = findViewById(R.id.swt_specify_week);
        mLlWeekShow = findViewById(R.id.ll_week_show);
        mSwtWeekMonday = findViewById(R.id.swt_week_monday);
        mSwtWeekTuesday = findViewById(R.id.swt_week_tuesday);
        mSwtWeekWednesday = findViewById(R.id.swt_week_wednesday);
        mSwtWeekThursday = findViewById(R.id.swt_week_thursday);
        mSwtWeekFriday = findViewById(R.id.swt_week_friday);
        mSwtWeekSaturday = findViewById(R.id.swt_week_saturday);
        mSwtWeekSunday = findViewById(R.id.swt_week_sunday);
        mSwtSpecifyDate = findViewById(R.id.swt_specify_date);
        mLlDateShow = findViewById(R.id.ll_date_show);
        mEdtStartDate = findViewById(R.id.edt_start_date);
        mEdtEndDate = findViewById(R.id.edt_end_date);


        // Assigns the inherited keyboard fields. mKeyboardXml is set to the hd_number_symbol XML
        // resource.
        mKeyboardBg = findViewById(R.id.keyboard_layout);
        mRelativeLayout = findViewById(R.id.system_item_set);
        mLlStartTime.setOnClickListener(this);
        mLlEndTime.setOnClickListener(this);
        mLlStartDate.setOnClickListener(this);
        mLlEndDate.setOnClickListener(this);
        mEdtStartTime.setCustomClickListener(this);
        mEdtEndTime.setCustomClickListener(this);
        mEdtStartDate.setCustomClickListener(this);
        mEdtEndDate.setCustomClickListener(this);
        mKeyboardXml = R.xml.hd_number_symbol;
    }

    /**
     * With no extras the method returns at once. Both mode flags then stay false, and every
     * section, including the end-time row, keeps the visibility the layout gives it.
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        // The title and the two field labels are replaced only when their extras are present.
        // Otherwise the layout's own text stays.
        String title = bundle.getString("title", null);
        if (title != null) {
            mTvTitle.setText(title);
        }

        String startTitle = bundle.getString("start_title", null);
        String endTitle = bundle.getString("end_title", null);
        if (startTitle != null) {
            mTvStartTime.setText(startTitle);
        }

        if (endTitle != null) {
            mTvEndTime.setText(endTitle);
        }

        // Missing time keys default to empty text rather than null, so each field always receives
        // a string.
        String startTime = bundle.getString("start_time", "");
        String endTime = bundle.getString("end_time", "");
        mEdtStartTime.setText(startTime);
        mEdtEndTime.setText(endTime);
        mIsMachine = bundle.getBoolean("isMachine", false);
        mIsReboot = bundle.getBoolean("isReboot", false);
        // The machine panel is shown only in machine mode here. The reboot branch below may show
        // it again.
        mLlMachineSet.setVisibility(mIsMachine ? View.VISIBLE : View.GONE);
        if (mIsMachine) {
            mIsWeek = bundle.getBoolean("is_week", false);
            mIsPlayOnMonday = bundle.getBoolean("is_playOnMonday", false);
            mIsPlayOnTuesday = bundle.getBoolean("is_playOnTuesday", false);
            mIsPlayOnWednesday = bundle.getBoolean("is_playOnWednesday", false);
            mIsPlayOnThursday = bundle.getBoolean("is_playOnThursday", false);
            mIsPlayOnFriday = bundle.getBoolean("is_playOnFriday", false);
            mIsPlayOnSaturday = bundle.getBoolean("is_playOnSaturday", false);
            mIsPlayOnSunday = bundle.getBoolean("is_playOnSunday", false);
            mIsDate = bundle.getBoolean("is_date", false);
            mStartDate = bundle.getString("start_date", "");
            mEndDate = bundle.getString("end_date", "");
            mLlWeekShow.setVisibility(mIsWeek ? View.VISIBLE : View.GONE);
            mLlDateShow.setVisibility(mIsDate ? View.VISIBLE : View.GONE);


            // setChecked here fires no visibility listener, because initListener has not run yet.
            // That is why panel visibility is also set explicitly from the same flags.
            mSwtSpecifyWeek.setChecked(mIsWeek);
            mLlWeekShow.setVisibility(mIsWeek ? View.VISIBLE : View.GONE);
            mSwtWeekMonday.setChecked(mIsPlayOnMonday);
            mSwtWeekTuesday.setChecked(mIsPlayOnTuesday);
            mSwtWeekWednesday.setChecked(mIsPlayOnWednesday);
            mSwtWeekThursday.setChecked(mIsPlayOnThursday);
            mSwtWeekFriday.setChecked(mIsPlayOnFriday);
            mSwtWeekSaturday.setChecked(mIsPlayOnSaturday);
            mSwtWeekSunday.setChecked(mIsPlayOnSunday);
            mSwtSpecifyDate.setChecked(mIsDate);
            mLlDateShow.setVisibility(mIsDate ? View.VISIBLE : View.GONE);
            mEdtStartDate.setText(mStartDate);
            mEdtEndDate.setText(mEndDate);
            // Moves the cursor after the loaded date so further typing appends to it.
            mEdtStartDate.setSelection(mEdtStartDate.getText().length());
            mEdtEndDate.setSelection(mEdtEndDate.getText().length());
            // Pressing down from the end-time row moves focus to the specify-week row instead of
            // wherever the default focus search would lead.
            mLlEndTime.setNextFocusDownId(R.id.ll_specify_week);
        }
        // Reboot mode reuses the machine panel but hides the specific-date row and the date panel,
        // so only weekday selection is offered. Date extras are not read in this branch.
        if (mIsReboot) {
            mLlMachineSet.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_specify_date).setVisibility(View.GONE);
            mLlDateShow.setVisibility(View.GONE);

            // Reads the same weekday keys the machine branch uses, so one caller bundle format
            // serves both modes.
            mIsWeek = bundle.getBoolean("is_week", false);
            mIsPlayOnMonday = bundle.getBoolean("is_playOnMonday", false);
            mIsPlayOnTuesday = bundle.getBoolean("is_playOnTuesday", false);
            mIsPlayOnWednesday = bundle.getBoolean("is_playOnWednesday", false);
            mIsPlayOnThursday = bundle.getBoolean("is_playOnThursday", false);
            mIsPlayOnFriday = bundle.getBoolean("is_playOnFriday", false);
            mIsPlayOnSaturday = bundle.getBoolean("is_playOnSaturday", false);
            mIsPlayOnSunday = bundle.getBoolean("is_playOnSunday", false);

            mLlWeekShow.setVisibility(mIsWeek ? View.VISIBLE : View.GONE);
            mSwtSpecifyWeek.setChecked(mIsWeek);
            mLlWeekShow.setVisibility(mIsWeek ? View.VISIBLE : View.GONE);
            mSwtWeekMonday.setChecked(mIsPlayOnMonday);
            mSwtWeekTuesday.setChecked(mIsPlayOnTuesday);
            mSwtWeekWednesday.setChecked(mIsPlayOnWednesday);
            mSwtWeekThursday.setChecked(mIsPlayOnThursday);
            mSwtWeekFriday.setChecked(mIsPlayOnFriday);
            mSwtWeekSaturday.setChecked(mIsPlayOnSaturday);
            mSwtWeekSunday.setChecked(mIsPlayOnSunday);
            mLlEndTime.setNextFocusDownId(R.id.ll_specify_week);
        }
        // In reboot mode the end-time row is hidden. Its field keeps whatever value was passed in,
        // and onConfirm returns that value unvalidated.
        mLlEndTime.setVisibility(mIsReboot ? View.GONE : View.VISIBLE);
    }

    private void initListener() {
        // After startup these listeners keep each panel's visibility in step with its switch. They
        // also fire when a row click below flips the switch.
        mSwtSpecifyWeek.setOnCheckedChangeListener((buttonView, isChecked) ->
                mLlWeekShow.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        mSwtSpecifyDate.setOnCheckedChangeListener((buttonView, isChecked) ->
                mLlDateShow.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        // Tapping anywhere on a row flips its switch, so the whole row acts as a touch and focus
        // target. For the week and date rows, that flip then runs the visibility listeners above.
        findViewById(R.id.ll_specify_week).setOnClickListener(v -> mSwtSpecifyWeek.setChecked(!mSwtSpecifyWeek.isChecked()));
        findViewById(R.id.ll_monday_week).setOnClickListener(v -> mSwtWeekMonday.setChecked(!mSwtWeekMonday.isChecked()));
        findViewById(R.id.ll_tuesday_week).setOnClickListener(v -> mSwtWeekTuesday.setChecked(!mSwtWeekTuesday.isChecked()));
        findViewById(R.id.ll_wednesday_week).setOnClickListener(v -> mSwtWeekWednesday.setChecked(!mSwtWeekWednesday.isChecked()));
        findViewById(R.id.ll_thursday_week).setOnClickListener(v -> mSwtWeekThursday.setChecked(!mSwtWeekThursday.isChecked()));
        findViewById(R.id.ll_friday_week).setOnClickListener(v -> mSwtWeekFriday.setChecked(!mSwtWeekFriday.isChecked()));
        findViewById(R.id.ll_saturday_week).setOnClickListener(v -> mSwtWeekSaturday.setChecked(!mSwtWeekSaturday.isChecked()));
        findViewById(R.id.ll_sunday_week).setOnClickListener(v -> mSwtWeekSunday.setChecked(!mSwtWeekSunday.isChecked()));
        findViewById(R.id.ll_specify_date).setOnClickListener(v -> mSwtSpecifyDate.setChecked(!mSwtSpecifyDate.isChecked()));

        // Auto-inserts a separator while a time is typed into the start field. The end field below
        // uses the same watcher.
        mEdtStartTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only insertions count, because count must exceed before. Typing the second digit
                // gives length 2 with before 0 and count 1, so the text is rebuilt through the
                // time_completion string with s as its argument; length 5 works the same way.
                // Deleting from three characters to two gives count 0 and before 1, so nothing is
                // added back and the user can erase past the separator.
                if (count > before) {
                    if (s.length() == 2 || s.length() == 5) {
                        mEdtStartTime.setText(getString(R.string.time_completion, s));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEdtEndTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > before) {
                    if (s.length() == 2 || s.length() == 5) {
                        mEdtEndTime.setText(getString(R.string.time_completion, s));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same scheme for dates. It triggers at lengths 4 and 7 and rebuilds the text through the
        // data_completion string resource.
        mEdtStartDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > before) {
                    // For example, entering the fourth character of a date from three characters
                    // gives count 1 and before 0, so the completion string is applied. Backspacing
                    // to length 4 is skipped.
                    if (s.length() == 4 || s.length() == 7) {
                        mEdtStartDate.setText(getString(R.string.data_completion, s));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEdtEndDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > before) {
                    if (s.length() == 4 || s.length() == 7) {
                        mEdtEndDate.setText(getString(R.string.data_completion, s));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * A row and its field share a case, so tapping either one opens input for the same field.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_query_btn:
                onConfirm();
                break;

            case R.id.set_cancel_btn:
                onCancel();
                break;

            case R.id.set_delete_btn:
                onDelete();
                break;

            case R.id.start_time_set:
            case R.id.edt_start_time:
                // The cursor jumps to the end only when the row was clicked. A tap on the field
                // itself keeps whatever cursor position the tap produced.
                if (v.getId() == R.id.start_time_set) {
                    mEdtStartTime.setSelection(mEdtStartTime.getTextString().length());
                }
                showKeyboardOnPosition(mLlStartTime, mEdtStartTime);
                // Hides the cursors of the other three fields, so only the field now being edited
                // shows one.
                mEdtEndTime.setCursorVisible(false);
                mEdtStartDate.setCursorVisible(false);
                mEdtEndDate.setCursorVisible(false);
                break;

            case R.id.end_time_set:
            case R.id.edt_end_time:
                if (v.getId() == R.id.end_time_set) {
                    mEdtEndTime.setSelection(mEdtEndTime.getTextString().length());
                }
                showKeyboardOnPosition(mLlEndTime, mEdtEndTime);
                mEdtStartTime.setCursorVisible(false);
                mEdtStartDate.setCursorVisible(false);
                mEdtEndDate.setCursorVisible(false);
                break;

            case R.id.start_date_set:
            case R.id.edt_start_date:
                if (v.getId() == R.id.start_date_set) {
                    mEdtStartDate.setSelection(mEdtStartDate.getTextString().length());
                }
                showKeyboardOnPosition(mLlStartDate, mEdtStartDate);
                mEdtStartTime.setCursorVisible(false);
                mEdtEndTime.setCursorVisible(false);
                mEdtEndDate.setCursorVisible(false);
                break;

            case R.id.end_date_set:
            case R.id.edt_end_date:
                if (v.getId() == R.id.end_date_set) {
                    mEdtEndDate.setSelection(mEdtEndDate.getTextString().length());
                }
                showKeyboardOnPosition(mLlEndDate, mEdtEndDate);
                mEdtStartTime.setCursorVisible(false);
                mEdtEndTime.setCursorVisible(false);
                mEdtStartDate.setCursorVisible(false);
                break;
            default:
                break;
        }
    }

    /**
     * Copies every value from the widgets, then validates for the active mode. On the first
     * failure it shows a toast and returns, leaving the screen open with the input intact.
     */
    private void onConfirm() {
        String startTime = mEdtStartTime.getText().toString();
        String endTime = mEdtEndTime.getText().toString();
        // All switches are read even when their panels are hidden, so the result always carries
        // every key. In plain mode these values are just the states the hidden switches happen to
        // hold.
        mIsWeek = mSwtSpecifyWeek.isChecked();
        mIsPlayOnMonday = mSwtWeekMonday.isChecked();
        mIsPlayOnTuesday = mSwtWeekTuesday.isChecked();
        mIsPlayOnWednesday = mSwtWeekWednesday.isChecked();
        mIsPlayOnThursday = mSwtWeekThursday.isChecked();
        mIsPlayOnFriday = mSwtWeekFriday.isChecked();
        mIsPlayOnSaturday = mSwtWeekSaturday.isChecked();
        mIsPlayOnSunday = mSwtWeekSunday.isChecked();
        mIsDate = mSwtSpecifyDate.isChecked();
        mStartDate = mEdtStartDate.getText().toString();
        mEndDate = mEdtEndDate.getText().toString();
        // Reboot mode checks only the start time's format. With weekday selection on, at least one
        // day must be selected.
        if (mIsReboot) {
            if (TimeUtils.isTimeIllegal(startTime)) {
                Toast.makeText(this, getString(R.string.illegal_time_format), Toast.LENGTH_SHORT).show();
                return;
            }
            if (mIsWeek) {
                if (!mIsPlayOnMonday && !mIsPlayOnTuesday && !mIsPlayOnWednesday && !mIsPlayOnThursday
                        && !mIsPlayOnFriday && !mIsPlayOnSaturday && !mIsPlayOnSunday) {
                    Toast.makeText(this, getString(R.string.no_specific_week_was_specified), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

        } else {
            // In machine mode with dates, the order is date format, then time format, then the
            // interval, which is checked only when the date comparison allows it.
            if (mIsMachine) {
                if (mIsDate) { // 定时开关机，选择特定日期
                    if (TimeUtils.isDateIllegal(mStartDate) || TimeUtils.isDateIllegal(mEndDate)) {
                        Toast.makeText(this, getString(R.string.illegal_date_format), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (TimeUtils.isTimeIllegal(startTime) || TimeUtils.isTimeIllegal(endTime)) {
                            Toast.makeText(this, getString(R.string.illegal_time_format), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The start/end interval is checked only when getDateComparison returns
                        // true, since on different days the end may be earlier in the day.
                        if (StringFormatUtils.getDateComparison(mStartDate, mEndDate)) {
                            if (!StringFormatUtils.isRightTimeInterval(startTime, endTime, MIN_TIME_INTERVAL)) {
                                Toast.makeText(this, getString(R.string.illegal_time_interval), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                } else {
                    // Without a date range, both times must be well formed and the interval check
                    // always applies.
                    if (TimeUtils.isTimeIllegal(startTime) || TimeUtils.isTimeIllegal(endTime)) {
                        Toast.makeText(this, getString(R.string.illegal_time_format), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (!StringFormatUtils.isRightTimeInterval(startTime, endTime, MIN_TIME_INTERVAL)) {
                            Toast.makeText(this, getString(R.string.illegal_time_interval), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            } else {
                // Plain mode uses the same checks as machine mode without dates.
                if (TimeUtils.isTimeIllegal(startTime) || TimeUtils.isTimeIllegal(endTime)) {
                    Toast.makeText(this, getString(R.string.illegal_time_format), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (!StringFormatUtils.isRightTimeInterval(startTime, endTime, MIN_TIME_INTERVAL)) {
                        Toast.makeText(this, getString(R.string.illegal_time_interval), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // Runs after every non-reboot branch. Identical start and end times are refused even
            // in date mode, where the interval check may have been skipped.
            if (startTime.equals(endTime)) {
                Toast.makeText(this, getString(R.string.illegal_time_interval), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The keys match those initData reads, so the caller can read the result back under the
        // same names it sent.
        Bundle bundle = new Bundle();
        bundle.putString("start_time", startTime);
        bundle.putString("end_time", endTime);
        bundle.putBoolean("is_week", mIsWeek);
        bundle.putBoolean("is_playOnMonday", mIsPlayOnMonday);
        bundle.putBoolean("is_playOnTuesday", mIsPlayOnTuesday);
        bundle.putBoolean("is_playOnWednesday", mIsPlayOnWednesday);
        bundle.putBoolean("is_playOnThursday", mIsPlayOnThursday);
        bundle.putBoolean("is_playOnFriday", mIsPlayOnFriday);
        bundle.putBoolean("is_playOnSaturday", mIsPlayOnSaturday);
        bundle.putBoolean("is_playOnSunday", mIsPlayOnSunday);
        bundle.putBoolean("is_date", mIsDate);
        bundle.putString("start_date", mStartDate);
        bundle.putString("end_date", mEndDate);
        // putExtras merges into the starting intent's existing extras. The title, labels and mode
        // flags sent in therefore come back as well, and only the keys written above are
        // overwritten.
        setResult(RESULT_OK, getIntent().putExtras(bundle));
        finish();
    }

    /**
     * Finishes without data. The caller receives only RESULT_CANCELED.
     */
    private void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Finishes without data. Only the result code tells the caller to remove the entry.
     */
    private void onDelete() {
        setResult(RESULT_CODE_DELETE);
        finish();
    }
}
