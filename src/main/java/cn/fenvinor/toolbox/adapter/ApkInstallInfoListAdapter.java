/*
 * Shows a list of ApkInstallInfoModel entries as rows with an app name and a short intro, and
 * reports a tapped row's model to a listener. setApkInstallInfoList copies the given entries into
 * the adapter's own list, which getItemCount and onBindViewHolder then read by position. It sends
 * no notify call, so the caller has to refresh the RecyclerView after it. Each view holder keeps
 * the model it was last bound to, and its click handler passes that model to whichever listener is
 * set when the tap happens.
 */
package cn.fenvinor.toolbox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.model.ApkInstallInfoModel;
import cn.fenvinor.toolbox.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class ApkInstallInfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ApkInstallInfoListAdapter";
    /**
     * Read only when a row binds, to choose the Chinese or the English intro.
     */
    private Context mContext;
    /**
     * The adapter's own list, which setApkInstallInfoList refills in place; the caller's list is
     * never stored.
     */
    private List<ApkInstallInfoModel> mApkInstallInfoModels;

    private OnItemClickListener mOnItemClickListener;

    public ApkInstallInfoListAdapter(Context context) {
        this.mContext = context;
        mApkInstallInfoModels = new ArrayList<>();
    }

    /**
     * A null argument leaves the adapter empty. Otherwise the entries are copied, so later adds or
     * removes on the caller's list don't show here.
     */
    public void setApkInstallInfoList(List<ApkInstallInfoModel> apkInstallInfoModels) {
        mApkInstallInfoModels.clear();
        if (apkInstallInfoModels != null) {
            mApkInstallInfoModels.addAll(apkInstallInfoModels);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_apk_install_cell_layout, parent, false);

        return new ApkInstallInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ApkInstallInfoViewHolder viewHolder = (ApkInstallInfoViewHolder) holder;
        viewHolder.setItemModel(mApkInstallInfoModels.get(position));
    }

    @Override
    public int getItemCount() {
        return mApkInstallInfoModels.size();
    }

    class ApkInstallInfoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Replaced on every bind, so a recycled holder's tap reports the row it currently shows.
         */
        private ApkInstallInfoModel mApkInstallInfoModel;
        private final TextView mTvApkInfo;
        private final TextView mTvApkInstallInfo;

        public ApkInstallInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvApkInfo = itemView.findViewById(R.id.tv_apk_info);
            mTvApkInstallInfo = itemView.findViewById(R.id.tv_apk_install_info);
            itemView.setOnClickListener(v -> {
                // The listener is read at tap time, so one set after the rows exist still gets the
                // taps.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mApkInstallInfoModel);
                }
            });
        }


        @SuppressLint("SetTextI18n")
        void setItemModel(ApkInstallInfoModel apkInstallInfoModel) {
            this.mApkInstallInfoModel = apkInstallInfoModel;
            mTvApkInfo.setText(apkInstallInfoModel.getAppName());

            Log.d(TAG, "setItemModel: apkInstallInfoModel--->" + apkInstallInfoModel);
            // The locale picks which field of the intro is shown. In both branches a null
            // getIntro() leaves the cleared text.
            boolean zh = AndroidUtils.isZh(mContext);
            // Cleared first, so a recycled row shows no other app's intro when this one has none.
            mTvApkInstallInfo.setText("");
            if (zh) {
                if (apkInstallInfoModel.getIntro() != null) {
                    mTvApkInstallInfo.setText(apkInstallInfoModel.getIntro().zh);
                }
            } else {
                if (apkInstallInfoModel.getIntro() != null) {
                    mTvApkInstallInfo.setText(apkInstallInfoModel.getIntro().en);
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ApkInstallInfoModel apkInstallInfoModel);
    }
}
