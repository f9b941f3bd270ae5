/*
 * Shows a list of ApkVersionInfoModel entries and passes a tapped row's model to a listener. Each
 * row is labelled with the app name plus its version name and carries update notes in Chinese or
 * English. setApkVersionInfoList copies entries into the adapter's list and setApkName stores the
 * name. Neither sends a notify call, and both values are read only when rows bind, so they should
 * be set before the list is shown or followed by a refresh. Each holder remembers the model it
 * last bound, for its click handler.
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
import cn.fenvinor.toolbox.model.ApkVersionInfoModel;
import cn.fenvinor.toolbox.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class ApkVersionInfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ApkVersionInfoListAdapter";
    private Context mContext;
    private List<ApkVersionInfoModel> mApkVersionInfoModels;

    private OnItemClickListener mOnItemClickListener;
    /**
     * Prefix of every version row, read at bind time. Until setApkName is called it is null, which
     * string concatenation prints as "null".
     */
    private String mAppName;

    public ApkVersionInfoListAdapter(Context context) {
        this.mContext = context;
        mApkVersionInfoModels = new ArrayList<>();
    }

    /**
     * A null argument empties the adapter. Otherwise the entries are copied into the adapter's own
     * list.
     */
    public void setApkVersionInfoList(List<ApkVersionInfoModel> apkVersionInfoModels) {
        mApkVersionInfoModels.clear();
        if (apkVersionInfoModels != null) {
            mApkVersionInfoModels.addAll(apkVersionInfoModels);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_apk_version_cell_layout, parent, false);

        return new ApkVersionInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ApkVersionInfoViewHolder viewHolder = (ApkVersionInfoViewHolder) holder;
        viewHolder.setItemModel(mApkVersionInfoModels.get(position));
    }

    @Override
    public int getItemCount() {
        return mApkVersionInfoModels.size();
    }

    class ApkVersionInfoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Replaced on every bind, so the tap reports the version this recycled row now shows.
         */
        private ApkVersionInfoModel mApkVersionInfoModel;
        private final TextView mTvApkVersionInfo;
        private final TextView mTvApkUpdateInfo;

        public ApkVersionInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvApkVersionInfo = itemView.findViewById(R.id.tv_apk_version_info);
            mTvApkUpdateInfo = itemView.findViewById(R.id.tv_apk_update_info);
            itemView.setOnClickListener(v -> {
                // The listener is read at tap time, so setting it after rows are created still
                // works.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mApkVersionInfoModel);
                }
            });
        }


        @SuppressLint("SetTextI18n")
        void setItemModel(ApkVersionInfoModel apkVersionInfoModel) {
            this.mApkVersionInfoModel = apkVersionInfoModel;
            // For app name "Notes" and version name "2.1" the row reads "Notes_2.1".
            mTvApkVersionInfo.setText(mAppName + "_" + apkVersionInfoModel.getVersionName());

            Log.d(TAG, "setItemModel: mTvApkVersionInfo--->" + mTvApkVersionInfo);
            // The locale chooses the zh or en field of getDesc(). A null description keeps the
            // cleared text in either language.
            boolean zh = AndroidUtils.isZh(mContext);
            // Cleared first, so a recycled row shows no other version's notes when this one has
            // none.
            mTvApkUpdateInfo.setText("");
            if (zh) {
                if (apkVersionInfoModel.getDesc() != null) {
                    mTvApkUpdateInfo.setText(apkVersionInfoModel.getDesc().zh);
                }
            } else {
                if (apkVersionInfoModel.getDesc() != null) {
                    mTvApkUpdateInfo.setText(apkVersionInfoModel.getDesc().en);
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ApkVersionInfoModel apkVersionInfoModel);
    }

    /**
     * Only stores the name. Rows that are already bound keep the old prefix until they are bound
     * again.
     */
    public void setApkName(String appName) {
        this.mAppName = appName;
    }
}
