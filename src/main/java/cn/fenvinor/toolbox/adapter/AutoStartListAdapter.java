/*
 * Lists apps with an icon, a name and an on/off auto-start status, and hands the tapped row's
 * AutoStartModel to a listener. setAutoStartList copies the given models into the adapter's own
 * list, which the RecyclerView reads by position through getItemCount and onBindViewHolder. The
 * copy is not followed by a notify call, so the caller refreshes the view. Each holder stores the
 * model of its last bind, and its click handler reads both that model and the current listener at
 * tap time.
 */
package cn.fenvinor.toolbox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.AutoStartModel;

import java.util.ArrayList;
import java.util.List;

public class AutoStartListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to load the on and off status strings each time a row binds.
     */
    private final Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private final List<AutoStartModel> mAutoStartModels;

    public AutoStartListAdapter(Context context) {
        this.mContext = context;
        mAutoStartModels = new ArrayList<>();
    }

    /**
     * A null argument leaves the list empty. Otherwise the models are copied, so the caller's
     * later changes to its own list aren't seen.
     */
    public void setAutoStartList(List<AutoStartModel> autoStartList) {
        mAutoStartModels.clear();
        if (autoStartList != null) {
            mAutoStartModels.addAll(autoStartList);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_auto_start_cell_layout, parent, false);

        return new AutoStartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AutoStartViewHolder viewHolder = (AutoStartViewHolder) holder;
        viewHolder.setItemModel(mAutoStartModels.get(position));
    }

    @Override
    public int getItemCount() {
        return mAutoStartModels.size();
    }

    class AutoStartViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mImageView;
        private final TextView mTextView;
        private final TextView mStatusView;
        /**
         * The model of the last bind, which the click handler reports.
         */
        private AutoStartModel mAutoStartModel;

        AutoStartViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image_auto_start);
            mTextView = itemView.findViewById(R.id.text_auto_start);
            mStatusView = itemView.findViewById(R.id.status_auto_start);
            itemView.setOnClickListener(v -> {
                // Read at tap time, so a listener set after the rows are built still receives
                // taps.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mAutoStartModel);
                }
            });
        }

        /**
         * Every bind sets the icon, name, colour and text anew, so nothing from a recycled row's
         * earlier app stays.
         */
        void setItemModel(AutoStartModel autoStartModel) {
            this.mAutoStartModel = autoStartModel;

            mImageView.setImageDrawable(autoStartModel.getAppIcon());
            mTextView.setText(autoStartModel.getAppName());

            String statusDesc;

            // Enabled shows auto_start_on in green and disabled shows auto_start_off in white.
            // Both branches set the colour, which a recycled row would otherwise keep.
            if (autoStartModel.isAutoStart()) {
                mStatusView.setTextColor(Color.GREEN);
                statusDesc = mContext.getString(R.string.auto_start_on);
            } else {
                mStatusView.setTextColor(Color.WHITE);
                statusDesc = mContext.getString(R.string.auto_start_off);
            }

            mStatusView.setText(statusDesc);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(AutoStartModel autoStartModel);
    }
}
