/*
 * Edits one day's list of on/off time groups. It shows one row per OnOffTime and, while the list
 * holds fewer than mMaxSize groups, one extra row at the end for adding a group. The list passed
 * to setData is kept and changed in place, so the caller sees every group that is added, removed
 * or edited, and setData first pads it up to mMinSize. Row taps only call the listener. After
 * setData, the list changes only through setTurnOnTime, setTurnOffTime, addNewGroup and
 * deleteGroup, which also send RecyclerView the matching notifications and rebind the rows whose
 * delete button, tips or padding depend on the list size.
 */
package cn.fenvinor.toolbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.util.TimeUtils;

import java.util.List;

/**
 * 设置一天内的TimeRange
 * 一天内可以设置若干组TimeRange
 */
@SuppressWarnings("FieldCanBeLocal")
public class OnOffTimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "OnOffTimeListAdapter";

    public interface OnItemClickListener {
        void onAddGroupClick();

        void onDeleteGroupClick(int position);

        void onTurnOnTimeClick(int position, int currentValue);

        void onTurnOffTimeClick(int position, int currentValue);
    }

    private OnItemClickListener mOnItemClickListener;
    /**
     * The caller's own list, not a copy. Its size decides whether the add row appears.
     */
    private List<OnOffTime> mOnOffTimeList;
    /**
     * Fewest groups allowed. setData pads the list up to it, and at this size the delete buttons
     * are hidden.
     */
    private int mMinSize;
    /**
     * Most groups allowed. Once the list reaches it, the add row is no longer shown.
     */
    private int mMaxSize;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Pads the list with newOnOffTime, so starting from an empty list the first group gets the
     * default times and later ones keep OnOffTime's own defaults. No notify call is sent, so call
     * this before the list is shown or refresh afterwards.
     */
    public void setData(List<OnOffTime> onOffTimeList, int minSize, int maxSize) {
        mOnOffTimeList = onOffTimeList;
        mMinSize = minSize;
        mMaxSize = maxSize;
        int currentSize = onOffTimeList.size();
        for (int i = currentSize; i < mMinSize; i++) {
            mOnOffTimeList.add(newOnOffTime(mOnOffTimeList.size()));
        }
    }

    /**
     * True both before setData has been called and when the list is empty.
     */
    public boolean isListEmpty() {
        return mOnOffTimeList == null || mOnOffTimeList.isEmpty();
    }

    /**
     * Positions outside the list are ignored. Otherwise the group is changed in place and only its
     * row rebinds.
     */
    public void setTurnOnTime(int position, int time) {
        if (position >= 0 && position < mOnOffTimeList.size()) {
            OnOffTime onOffTime = mOnOffTimeList.get(position);
            onOffTime.setOn(time);
            notifyItemChanged(position);
        }
    }

    /**
     * Same bounds rule as setTurnOnTime, applied to the off time.
     */
    public void setTurnOffTime(int position, int time) {
        if (position >= 0 && position < mOnOffTimeList.size()) {
            OnOffTime onOffTime = mOnOffTimeList.get(position);
            onOffTime.setOff(time);
            notifyItemChanged(position);
        }
    }

    /**
     * 删除一组开关机时间
     *
     * @param position 第几组开关机时间要被删除
     */
    public void deleteGroup(int position) {
        mOnOffTimeList.remove(position);
        // After the removal this is the new group count, which is also the index where the add row
        // now sits.
        int currentSize = mOnOffTimeList.size();
        int addGroupPosition = currentSize;

        // The list was full before, so there was no add row. Deleting the last group turns its
        // slot into the add row, which is a change. Any other deletion removes a row and inserts
        // the add row at the end. For example, with mMaxSize 3 and 3 groups, deleting index 1
        // sends removed 1 and inserted 2, while deleting index 2 sends changed 2.
        if (currentSize + 1 == mMaxSize) {
            if (position == currentSize) {
                notifyItemChanged(currentSize);
            } else {
                notifyItemRemoved(position);
                notifyItemInserted(addGroupPosition);
            }
        } else {
            // The add row already existed and simply moves up with the rows after the deleted one.
            notifyItemRemoved(position);
        }

        // At the minimum, every remaining row rebinds to hide its delete button. Otherwise only a
        // new last row needs rebinding, so that it shows the tips and drops its bottom padding.
        if (currentSize == mMinSize) {
            for (int i = 0; i < currentSize; i++) {
                notifyItemChanged(i);
            }
        } else {
            if (currentSize > 0 && position == currentSize) {
                notifyItemChanged(currentSize - 1);
            }
        }
    }

    /**
     * 新增一组开关机时间
     */
    public void addNewGroup() {
        // The count before adding, which is also the index the new group takes and where the add
        // row was.
        int currentSize = mOnOffTimeList.size();
        OnOffTime onOffTime = newOnOffTime(currentSize);
        mOnOffTimeList.add(onOffTime);
        // Reaching mMaxSize drops the add row, so its slot changes into the new group. Otherwise
        // the group is inserted ahead of the add row. For example, with mMaxSize 3 and 2 groups,
        // the row at index 2 is changed.
        if (currentSize + 1 == mMaxSize) {
            notifyItemChanged(currentSize);
        } else {
            notifyItemInserted(currentSize);
        }

        // Leaving the minimum makes delete buttons appear on all earlier rows, and this loop also
        // covers the old last row. Otherwise only the old last row rebinds, to hide its tips and
        // restore its padding.
        if (currentSize == mMinSize) {
            for (int i = 0; i < currentSize; i++) {
                notifyItemChanged(i);
            }
        } else {
            if (currentSize > 0) {
                notifyItemChanged(currentSize - 1);
            }
        }
    }

    /**
     * @param position 第几条TimeRange
     * @return 根据position的不同, 会新建不同的TimeRange
     */
    private OnOffTime newOnOffTime(int position) {
        // Only index 0 gets times: on is 8 * 60 * 60 = 28800 and off is 22 * 60 * 60 = 79200.
        // Other indexes keep OnOffTime's defaults.
        OnOffTime onOffTime = new OnOffTime();
        if (position == 0) {
            onOffTime.setOn(8 * 60 * 60);
            onOffTime.setOff(22 * 60 * 60);
        }
        return onOffTime;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type is itself a layout resource id returned by getItemViewType, so it is
        // inflated directly.
        View itemView = inflater.inflate(viewType, parent, false);
        if (viewType == R.layout.item_on_off_time_group) {
            return new OnOffTimeGroupViewHolder(itemView);
        } else {
            return new AddOnOffTimeViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add row has nothing to bind.
        if (holder instanceof OnOffTimeGroupViewHolder) {
            ((OnOffTimeGroupViewHolder) holder).bindData(position);
        }
    }

    @Override
    public int getItemCount() {
        if (mOnOffTimeList == null) {
            return 0;
        }

        int size = mOnOffTimeList.size();
        // Below the maximum, one add row follows the groups. For example, with mMaxSize 3, two
        // groups give 3 items and three groups also give 3.
        if (size < mMaxSize) {
            return size + 1;
        } else {
            return size;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position at or past the group count is the add row.
        int size = mOnOffTimeList.size();
        if (position < size) {
            return R.layout.item_on_off_time_group;
        } else {
            return R.layout.item_add_one_group;
        }
    }

    private class OnOffTimeGroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTxtOnTime;
        private final TextView mTxtOffTime;
        private final TextView mTxtTips;
        private final ViewGroup mItemDeleteGroup;

        public OnOffTimeGroupViewHolder(View itemView) {
            super(itemView);
            mTxtOnTime = itemView.findViewById(R.id.txt_turn_on_time);
            mTxtOffTime = itemView.findViewById(R.id.txt_turn_off_time);
            mTxtTips = itemView.findViewById(R.id.txt_tips);

            // A row being removed or rebound has no position, and its taps are ignored.
            itemView.findViewById(R.id.item_turn_on).setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                OnOffTime onOffTime = mOnOffTimeList.get(position);
                // The group's current on value is sent along with the position, so the listener
                // can start from it.
                mOnItemClickListener.onTurnOnTimeClick(position, onOffTime.getOn());
            });
            itemView.findViewById(R.id.item_turn_off).setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                OnOffTime onOffTime = mOnOffTimeList.get(position);
                mOnItemClickListener.onTurnOffTimeClick(position, onOffTime.getOff());
            });
            mItemDeleteGroup = itemView.findViewById(R.id.item_delete_group);
            mItemDeleteGroup.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                mOnItemClickListener.onDeleteGroupClick(position);
            });
        }

        public void bindData(int position) {
            OnOffTime onOffTime = mOnOffTimeList.get(position);

            String strOn = TimeUtils.formatHHmm(onOffTime.getOn());
            mTxtOnTime.setText(strOn);

            String strOff = TimeUtils.formatHHmm(onOffTime.getOff());
            mTxtOffTime.setText(strOff);
            int currentSize = mOnOffTimeList.size();

            // Delete is offered only while the list holds more groups than mMinSize.
            if (currentSize <= mMinSize) {
                mItemDeleteGroup.setVisibility(View.GONE);
            } else {
                mItemDeleteGroup.setVisibility(View.VISIBLE);
            }

            // Only the last group shows the tips, with no padding. The other groups hide the tips
            // and get 10 pixels of bottom padding. With mMinSize 0, the tips also append
            // if_not_set_use_last_on_off_state after the rule.
            if (position == currentSize - 1) {
                if (mMinSize == 0) {
                    // 配置可选
                    Context context = itemView.getContext();
                    String rule = context.getString(R.string.on_off_interval_rule);
                    String tips = rule + " " + context.getString(R.string.if_not_set_use_last_on_off_state);
                    mTxtTips.setText(tips);
                } else {
                    mTxtTips.setText(R.string.on_off_interval_rule);
                }
                mTxtTips.setVisibility(View.VISIBLE);
                itemView.setPadding(0, 0, 0, 0);
            } else {
                mTxtTips.setVisibility(View.GONE);
                itemView.setPadding(0, 0, 0, 10);
            }
        }
    }

    private class AddOnOffTimeViewHolder extends RecyclerView.ViewHolder {

        public AddOnOffTimeViewHolder(View itemView) {
            super(itemView);
            // The tap only reports to the listener. The adapter adds nothing until addNewGroup is
            // called.
            itemView.setOnClickListener(v -> mOnItemClickListener.onAddGroupClick());
        }
    }
}
