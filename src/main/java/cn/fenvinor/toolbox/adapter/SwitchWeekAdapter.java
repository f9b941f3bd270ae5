/*
 * Lists localized weekday labels horizontally, one cell per label. A setter fills the label list
 * from a schedule model's weekly flags in Monday-to-Sunday order. The RecyclerView then binds each
 * label into the cell's tv_week text. The setters append without clearing, so each call adds to
 * what earlier calls left. ScreenOnOffListAdapter therefore creates a fresh instance for every
 * bound row.
 */
package cn.fenvinor.toolbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.OnRebootItemModel;
import cn.fenvinor.toolbox.model.SwitchMachineItemModel;

import java.util.ArrayList;
import java.util.List;

public class SwitchWeekAdapter extends RecyclerView.Adapter<SwitchWeekAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Labels in display order. The list only grows, and only through the two setters.
     */
    private final List<String> mWeekList;

    public SwitchWeekAdapter(Context context) {
        mContext = context;
        mWeekList = new ArrayList<>();
    }

    /**
     * Appends the labels for the days the machine model flags, but only for weekly models.
     * Otherwise it adds nothing and the row shows no cells. It needs a non-null model and does not
     * notify the RecyclerView.
     */
    public void setSwitchMachineItemModel(SwitchMachineItemModel itemModel) {
        if (itemModel.isWeek()) {
            if (itemModel.isPlayOnMonday()) {
                mWeekList.add(mContext.getString(R.string.timer_monday));
            }
            if (itemModel.isPlayOnTuesday()) {
                mWeekList.add(mContext.getString(R.string.timer_tuesday));
            }
            if (itemModel.isPlayOnWednesday()) {
                mWeekList.add(mContext.getString(R.string.timer_wednesday));
            }
            if (itemModel.isPlayOnThursday()) {
                mWeekList.add(mContext.getString(R.string.timer_thursday));
            }
            if (itemModel.isPlayOnFriday()) {
                mWeekList.add(mContext.getString(R.string.timer_friday));
            }
            if (itemModel.isPlayOnSaturday()) {
                mWeekList.add(mContext.getString(R.string.timer_saturday));
            }
            if (itemModel.isPlayOnSunday()) {
                mWeekList.add(mContext.getString(R.string.timer_sunday));
            }
        }
    }

    /**
     * Same as the machine setter, applied to a reboot model's weekly flags. It also appends to any
     * labels already present.
     */
    public void setRebootItemModel(OnRebootItemModel itemModel){
        if (itemModel.isWeek()) {
            if (itemModel.isPlayOnMonday()) {
                mWeekList.add(mContext.getString(R.string.timer_monday));
            }
            if (itemModel.isPlayOnTuesday()) {
                mWeekList.add(mContext.getString(R.string.timer_tuesday));
            }
            if (itemModel.isPlayOnWednesday()) {
                mWeekList.add(mContext.getString(R.string.timer_wednesday));
            }
            if (itemModel.isPlayOnThursday()) {
                mWeekList.add(mContext.getString(R.string.timer_thursday));
            }
            if (itemModel.isPlayOnFriday()) {
                mWeekList.add(mContext.getString(R.string.timer_friday));
            }
            if (itemModel.isPlayOnSaturday()) {
                mWeekList.add(mContext.getString(R.string.timer_saturday));
            }
            if (itemModel.isPlayOnSunday()) {
                mWeekList.add(mContext.getString(R.string.timer_sunday));
            }
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_machine_week_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each position maps directly to one label, so the cell count always equals the list size.
        String week = mWeekList.get(position);
        holder.mTvWeek.setText(week);
    }

    @Override
    public int getItemCount() {
        return mWeekList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTvWeek;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvWeek = itemView.findViewById(R.id.tv_week);
        }
    }
}
