/*
 * Shows one fixed row per weekday, Monday first, each with the weekday's localized name and a
 * summary of its on/off schedule from an OnOffByWeek. A tapped day's title and OnOffTimeOfDay go
 * to a listener. DAYS_OF_WEEK turns each row position into a Calendar day constant, and both
 * binding and the click handler look that day up in the same OnOffByWeek given to setData. setData
 * only stores the reference and sends no notify call, so it has to come before rows bind. Changes
 * made inside that object show once the rows are bound again.
 */
package cn.fenvinor.toolbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.config.OnOffByWeek;
import cn.fenvinor.toolbox.model.config.OnOffTime;
import cn.fenvinor.toolbox.model.config.OnOffTimeOfDay;
import cn.fenvinor.toolbox.util.TimeUtils;

import java.util.Calendar;
import java.util.List;

/**
 * 设置周一~周日的开关机时间
 */
public class OnOffByWeekAdapter extends RecyclerView.Adapter<OnOffByWeekAdapter.DayOfWeekItemViewHolder> {
    /**
     * Maps row position to a Calendar day constant so rows run Monday to Sunday. Position 0 is
     * Calendar.MONDAY and position 6 is Calendar.SUNDAY. Its length is the row count.
     */
    private static final int[] DAYS_OF_WEEK = new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * Gets the weekday's display title and its day config, as looked up in the current OnOffByWeek
     * at tap time.
     */
    public interface OnItemClickListener {
        void onDayOfWeekClick(String title, OnOffTimeOfDay onOffTimeOfDay);
    }

    private OnItemClickListener mOnItemClickListener;
    /**
     * Shared with the caller, not copied. It is read again on every bind and every tap.
     */
    private OnOffByWeek mOnOffByWeek;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setData(OnOffByWeek onOffByWeek) {
        mOnOffByWeek = onOffByWeek;
    }

    @Override
    public DayOfWeekItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_on_off_by_week, parent, false);
        return new DayOfWeekItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DayOfWeekItemViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        // Always seven rows, whatever the data holds.
        return DAYS_OF_WEEK.length;
    }

    /**
     * Maps a Calendar day constant to its string resource. Any value outside Monday to Sunday
     * yields an empty title.
     */
    private static String getItemTitle(Context context, int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                return context.getString(R.string.week_monday);
            case Calendar.TUESDAY:
                return context.getString(R.string.week_tuesday);
            case Calendar.WEDNESDAY:
                return context.getString(R.string.week_wednesday);
            case Calendar.THURSDAY:
                return context.getString(R.string.week_thursday);
            case Calendar.FRIDAY:
                return context.getString(R.string.week_friday);
            case Calendar.SATURDAY:
                return context.getString(R.string.week_saturday);
            case Calendar.SUNDAY:
                return context.getString(R.string.week_sunday);
            default:
                return "";
        }
    }

    /**
     * Joins each range as on~off, with ", " between ranges and each time formatted by
     * TimeUtils.formatHHmm, so two ranges give the form A~B, C~D. A null or empty list returns
     * null rather than an empty string, and bindData uses that null to show not_set.
     */
    private static String getTimeRangesDesc(List<OnOffTime> onOffTimes) {
        if (onOffTimes == null || onOffTimes.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < onOffTimes.size(); i++) {
            OnOffTime onOffTime = onOffTimes.get(i);

            if (i > 0) {
                builder.append(", ");
            }

            builder.append(TimeUtils.formatHHmm(onOffTime.getOn()));
            builder.append("~");
            builder.append(TimeUtils.formatHHmm(onOffTime.getOff()));
        }

        return builder.toString();
    }

    class DayOfWeekItemViewHolder extends RecyclerView.ViewHolder {
        private final Context mContext;
        private final TextView mTxtTitle;
        private final TextView mTxtTimeRanges;

        public DayOfWeekItemViewHolder(View itemView) {
            super(itemView);
            // Taken from the row's own view and used to load the weekday titles.
            this.mContext = itemView.getContext();
            mTxtTitle = itemView.findViewById(R.id.txt_title);
            mTxtTimeRanges = itemView.findViewById(R.id.txt_time_ranges);
            itemView.setOnClickListener(v -> {
                // The position is read at tap time and mapped through the same table as bindData,
                // so the listener gets the day the row shows.
                int position = getAdapterPosition();
                int dayOfWeek = DAYS_OF_WEEK[position];
                String title = getItemTitle(mContext, dayOfWeek);
                OnOffTimeOfDay onOffTimeOfDay = mOnOffByWeek.getDayOfWeek(dayOfWeek);
                mOnItemClickListener.onDayOfWeekClick(title, onOffTimeOfDay);
            });
        }

        public void bindData(int position) {
            int dayOfWeek = DAYS_OF_WEEK[position];
            mTxtTitle.setText(getItemTitle(mContext, dayOfWeek));
            OnOffTimeOfDay onOffTimeOfDay = mOnOffByWeek.getDayOfWeek(dayOfWeek);
            // Checked in order: all-day on wins over all-day off. Only when neither is set are the
            // individual ranges listed, and a day with no ranges reads not_set.
            if (onOffTimeOfDay.isAllDayOn()) {
                mTxtTimeRanges.setText(R.string.turn_on_all_day);
                return;
            }

            if (onOffTimeOfDay.isAllDayOff()) {
                mTxtTimeRanges.setText(R.string.turn_off_all_day);
                return;
            }

            String timeRangesDesc = getTimeRangesDesc(onOffTimeOfDay.getOnOffTimes());
            if (timeRangesDesc != null) {
                mTxtTimeRanges.setText(timeRangesDesc);
            } else {
                mTxtTimeRanges.setText(R.string.not_set);
            }
        }
    }
}
