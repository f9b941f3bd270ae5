/*
 * Shows one of three kinds of time entries in a RecyclerView. The kind is fixed by the timeStatus
 * given to the constructor: 1 uses the on/off list, 2 the machine list and 3 the reboot list. Each
 * setter copies its items into the matching list, and the adapter adds one trailing cell for
 * adding a new entry. Binding passes each regular cell to the holder setter for the active list.
 * Clicks on either kind of cell go to the listener that matches the same status. None of the
 * setters notifies the RecyclerView of changes.
 */
package cn.fenvinor.toolbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.OnOffItemModel;
import cn.fenvinor.toolbox.model.OnRebootItemModel;
import cn.fenvinor.toolbox.model.SwitchMachineItemModel;

import java.util.ArrayList;
import java.util.List;

public class ScreenOnOffListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ScreenOnOffListAdapter";

    private final Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private OnSwitchMachineTimeChangeListener mOnSwitchMachineTimeChangeListener;
    private OnSwitchRebootChangeListener mOnSwitchRebootChangeListener;
    private final List<OnOffItemModel> mModelList;
    private final List<SwitchMachineItemModel> mMachineModelList;
    private final List<OnRebootItemModel> mRebootItemModelList;
    /**
     * Chooses the active list and listener for the adapter's whole life. The switches handle 1, 2
     * and 3. getItemCount and getItemViewType treat any other value like 3, but binding and click
     * handling do nothing for it.
     */
    private final int mTimeStatus;

    /**
     * Type for a data row. ITEM_TYPE_ADD marks the single trailing cell used to add a new entry.
     */
    private static final int ITEM_TYPE_REGULAR = 1;
    private static final int ITEM_TYPE_ADD = 2;

    public ScreenOnOffListAdapter(Context context, int timeStatus) {
        mContext = context;
        mTimeStatus = timeStatus;
        mModelList = new ArrayList<>();
        mMachineModelList = new ArrayList<>();
        mRebootItemModelList = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onOnOffItemClick(OnOffItemModel itemModel);
        void onAddItemClick();
    }

    /**
     * Replaces the on/off entries with a copy of the given list. A null list just empties it,
     * which leaves only the add cell.
     */
    public void setSwitchTimeList(List<OnOffItemModel> list) {
        mModelList.clear();
        if (list != null) {
            mModelList.addAll(list);
        }
    }


    public interface OnSwitchMachineTimeChangeListener {
            void onSwitchMachineTimeUpdateClick(SwitchMachineItemModel itemModel);

        void switchMachineTimeAddClick();
    }

    public void setSwitchMachineTimeChangeListener(OnSwitchMachineTimeChangeListener listener) {
        mOnSwitchMachineTimeChangeListener = listener;
    }

    /**
     * Replaces the machine entries with a copy of the list, or empties them on null. A later bind
     * then builds a week row per entry from this data.
     */
    public void setSwitchMachineTimeList(List<SwitchMachineItemModel> list) {
        mMachineModelList.clear();
        if (list != null) {
            mMachineModelList.addAll(list);
        }
    }

    public interface OnSwitchRebootChangeListener {
        void onSwitchRebootUpdateClick(OnRebootItemModel itemModel);

        void switchRebootAddClick();
    }

    public void setSwitchRebootChangeListener(OnSwitchRebootChangeListener listener) {
        mOnSwitchRebootChangeListener = listener;
    }

    /**
     * Replaces the reboot entries with a copy of the list, or empties them on null.
     */
    public void setSwitchRebootList(List<OnRebootItemModel> list) {
        mRebootItemModelList.clear();
        if (list != null) {
            mRebootItemModelList.addAll(list);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Any view type other than ITEM_TYPE_REGULAR gets the add cell's layout.
        return viewType == ITEM_TYPE_REGULAR
                ? new TimeUpdateViewHolder(inflater.inflate(R.layout.list_item_update_cell_layout,
                viewGroup, false))
                : new TimeAddViewHolder(inflater.inflate(R.layout.list_item_add_cell_layout,
                viewGroup, false));
    }

    /**
     * Collects localized day labels in Monday-to-Sunday order for the days the model flags, and
     * only when the model is weekly. For example, Monday and Friday flagged give a two-element
     * list with those two labels. A non-weekly model gives an empty list. The model must not be
     * null, because isWeek is called on it.
     */
    public List<String> getRebootDayLabels(OnRebootItemModel itemModel){
        List<String> labels=new ArrayList<>();
        if(itemModel.isWeek()){
            if(itemModel.isPlayOnMonday()){
                labels.add(mContext.getString(R.string.timer_monday));
            }
            if(itemModel.isPlayOnTuesday()){
                labels.add(mContext.getString(R.string.timer_tuesday));
            }
            if(itemModel.isPlayOnWednesday()){
                labels.add(mContext.getString(R.string.timer_wednesday));
            }
            if(itemModel.isPlayOnThursday()){
                labels.add(mContext.getString(R.string.timer_thursday));
            }
            if(itemModel.isPlayOnFriday()){
                labels.add(mContext.getString(R.string.timer_friday));
            }
            if(itemModel.isPlayOnSaturday()){
                labels.add(mContext.getString(R.string.timer_saturday));
            }
            if(itemModel.isPlayOnSunday()){
                labels.add(mContext.getString(R.string.timer_sunday));
            }
        }
        return labels;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        viewHolder.itemView.setFocusable(true);
        // Add cells carry no data, so only regular holders are bound. Regular rows fill positions
        // 0 to size-1, so the position indexes the active list directly.
        if (viewHolder instanceof TimeUpdateViewHolder) {
            switch (mTimeStatus){
                case 1:
                    ((TimeUpdateViewHolder) viewHolder).setItemModel(mModelList.get(position));
                    break;
                case 2:
                    ((TimeUpdateViewHolder) viewHolder).setMachineItemModel(mMachineModelList.get(position));
                    break;
                case 3:
                    ((TimeUpdateViewHolder) viewHolder).setRebootItemModel(mRebootItemModelList.get(position));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per entry plus the trailing add cell. For example, 3 entries give 4 rows:
        // positions 0 to 2 are regular and 3 is the add cell. An empty list still gives 1 row.
        switch (mTimeStatus){
            case 1:
                return mModelList.size() + 1;
            case 2:
                return mMachineModelList.size() + 1;
            default:
                return mRebootItemModelList.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // All three sizes are read, but only the one for mTimeStatus decides the type.
        int onOffSize = mModelList.size();
        int machineSize = mMachineModelList.size();
        int rebootSize = mRebootItemModelList.size();
        // The position after the last item holds the add cell.
        switch (mTimeStatus){
            case 1:
                return position != onOffSize ? ITEM_TYPE_REGULAR : ITEM_TYPE_ADD;
            case 2:
                return position != machineSize ? ITEM_TYPE_REGULAR : ITEM_TYPE_ADD;
            default:
                return position != rebootSize ? ITEM_TYPE_REGULAR : ITEM_TYPE_ADD;
        }
    }

    @Override
    public long getItemId(int position) {
        // The ID is the adapter position, so an entry's ID changes when entries before it are
        // added or removed.
        return position;
    }

    /**
     * An inner class, so it reads the adapter's mTimeStatus, mContext and listeners. It keeps the
     * model last bound to it so the click handler can report that model. Because mTimeStatus never
     * changes, only one of the three model fields is ever set.
     */
    class TimeUpdateViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitleText;
        private final TextView mValueText;
        private final TextView mDateValueText;
        private final RecyclerView mRvWeek;
        private final TextView mRvWeekText;
        private SwitchWeekAdapter mSwitchWeekAdapter;
        private OnOffItemModel mItemModel;
        private SwitchMachineItemModel mMachineItemModel;
        private OnRebootItemModel mRebootItemModel;
        TimeUpdateViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleText = itemView.findViewById(R.id.item_name_text);
            mRvWeek = itemView.findViewById(R.id.rv_week);
            mRvWeekText = itemView.findViewById(R.id.rv_week_text);
            mDateValueText = itemView.findViewById(R.id.item_date_text);
            mValueText = itemView.findViewById(R.id.audio_value_text);

            // Registered once when the holder is created. It reads the model field when the click
            // happens, so a recycled holder reports whatever it was bound to most recently.
            itemView.setOnClickListener(v -> {
                switch (mTimeStatus){
                    case 1:
                        if (mOnItemClickListener != null){
                            mOnItemClickListener.onOnOffItemClick(mItemModel);
                        }
                        break;
                    case 2:
                        if (mOnSwitchMachineTimeChangeListener != null) {
                            mOnSwitchMachineTimeChangeListener.onSwitchMachineTimeUpdateClick(mMachineItemModel);
                        }
                        break;
                    case 3:
                        if (mOnSwitchRebootChangeListener != null) {
                            mOnSwitchRebootChangeListener.onSwitchRebootUpdateClick(mRebootItemModel);
                        }
                        break;
                }

            });
        }

        /**
         * The title becomes start and end joined by "~". For example, times that render as 08:00
         * and 18:00 show as "08:00~18:00". INVISIBLE keeps the value text's space in the layout,
         * while GONE removes the date line entirely.
         */
        void setItemModel(OnOffItemModel itemModel){
            mItemModel = itemModel;
            mTitleText.setTextSize(28);
            StringBuilder start = new StringBuilder();
            start.append(mItemModel.getStartTime()).append("~").append(mItemModel.getEndTime());
            mTitleText.setText(start.toString());
            mValueText.setVisibility(View.INVISIBLE);
            mDateValueText.setVisibility(View.GONE);
        }

        /**
         * Uses the same title format as the on/off entries. It then shows the flagged weekdays as
         * a horizontal nested list. Neither this method nor the constructor sets the text size
         * here.
         */
        void setMachineItemModel(SwitchMachineItemModel machineItemModel){
            mMachineItemModel = machineItemModel;
            StringBuilder start = new StringBuilder();
            start.append(mMachineItemModel.getStartTime()).append("~").append(mMachineItemModel.getEndTime());
            mTitleText.setText(start.toString());
            mValueText.setVisibility(View.INVISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            mRvWeek.setLayoutManager(layoutManager);
            // A new SwitchWeekAdapter is made on every bind. Its setters append labels without
            // clearing, so reusing one across binds would keep piling up days from earlier
            // entries.
            mSwitchWeekAdapter = new SwitchWeekAdapter(mContext);
            mSwitchWeekAdapter.setSwitchMachineItemModel(machineItemModel);
            mRvWeek.setAdapter(mSwitchWeekAdapter);
            // The date range line appears only for date-limited entries, and the week row only for
            // weekly ones. Each view is set both ways, so a recycled holder cannot keep an earlier
            // entry's visibility.
            if (machineItemModel.isDate()) {
                mDateValueText.setVisibility(View.VISIBLE);
                mDateValueText.setText(mMachineItemModel.getStartDate() + "~" + mMachineItemModel.getEndDate());
            } else {
                mDateValueText.setVisibility(View.GONE);
            }
            if (machineItemModel.isWeek()) {
                mRvWeek.setVisibility(View.VISIBLE);
            } else {
                mRvWeek.setVisibility(View.GONE);
            }
        }

        /**
         * The title shows only the reboot time. Weekdays appear as one space-joined text line
         * instead of a nested list.
         */
        void setRebootItemModel(OnRebootItemModel itemModel){
            mRebootItemModel = itemModel;
            mTitleText.setTextSize(28);
            StringBuilder start = new StringBuilder();
            start.append(mRebootItemModel.getRebootTime());
            mTitleText.setText(start.toString());
            mValueText.setVisibility(View.INVISIBLE);
            mDateValueText.setVisibility(View.GONE);
            if(itemModel.isWeek()){
                mRvWeekText.setVisibility(View.VISIBLE);
                List<String> week = getRebootDayLabels(itemModel);
                StringBuilder builder = new StringBuilder();
                // Puts a separator only between labels, never after the last one. For example,
                // Monday and Wednesday give their two labels joined by one space. An empty list
                // leaves the text empty.
                for (int i = 0; i < week.size(); i++) {
                    builder.append(week.get(i));
                    if (i < week.size() - 1) {
                        builder.append(" ");
                    }
                }
                mRvWeekText.setText(builder);
            }else{
                mRvWeekText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The trailing cell. It binds no data, and its click calls the add callback of the listener
     * for the active status. Nothing happens if that listener is null or the status is outside 1
     * to 3.
     */
    class TimeAddViewHolder extends RecyclerView.ViewHolder {

        TimeAddViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener((View v) -> {
                switch (mTimeStatus){
                    case 1:
                        if (mOnItemClickListener != null){
                            mOnItemClickListener.onAddItemClick();
                        }
                        break;
                    case 2:
                        if (mOnSwitchMachineTimeChangeListener != null) {
                            mOnSwitchMachineTimeChangeListener.switchMachineTimeAddClick();
                        }
                        break;
                    case 3:
                        if (mOnSwitchRebootChangeListener != null) {
                            mOnSwitchRebootChangeListener.switchRebootAddClick();
                        }
                        break;

                }
            });
        }
    }
}
