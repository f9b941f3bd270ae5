/*
 * Shows a borderless popup with a title and a list of strings, and reports which row was tapped.
 * newInstance stores the title and items in the fragment arguments. onCreateView styles the
 * window, and onViewCreated wires the RecyclerView and adapter. initData then copies the arguments
 * into mItems, which the inner adapter reads when it binds rows. Tapping a row dismisses the
 * dialog and passes the row index to the listener.
 */
package cn.fenvinor.toolbox.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListMenuDialog extends DialogFragment {
  private TextView mTvTitle;
  private RecyclerView mRecyclerView;
  private List<String> mItems;
  private ListMenuAdapter mListMenuAdapter;
  private OnMenuItemClickListener mOnMenuItemClickListener;

  /**
   * Keeping the values in arguments lets them survive fragment re-creation. A null title shows as
   * empty text, and a null array gives an empty list.
   */
  public static ListMenuDialog newInstance(String title, String[] menuItems) {
    ListMenuDialog listMenuDialog = new ListMenuDialog();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putStringArray("items", menuItems);
    listMenuDialog.setArguments(args);
    return listMenuDialog;
  }

  /**
   * The listener lives only in a field, not in the arguments. After the fragment is re-created it
   * is null, and taps then only dismiss.
   */
  public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
    mOnMenuItemClickListener = listener;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    Window window = dialog.getWindow();
    // A transparent window background lets the inflated layout draw its own shape. WRAP_CONTENT
    // sizes the window to the list rather than to the dialog's default width.
    if (window != null) {
      window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    // The no-title feature must be requested before the dialog's content is set, and the fragment
    // sets that content only after onCreateView returns.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return inflater.inflate(R.layout.dialog_list_menu, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mTvTitle = view.findViewById(R.id.tv_title);
    mRecyclerView = view.findViewById(R.id.recycler_view);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    mListMenuAdapter = new ListMenuAdapter();
    mRecyclerView.setAdapter(mListMenuAdapter);
    // This runs after the adapter is attached, so the notifyDataSetChanged in initData reaches the
    // list.
    initData(getArguments());
  }

  private void initData(Bundle arguments) {
    String title = null;
    String[] items = null;
    if (arguments != null) {
      title = arguments.getString("title");
      items = arguments.getStringArray("items");
    }
    if (title != null) {
      mTvTitle.setText(title);
    } else {
      mTvTitle.setText("");
    }
    if (items != null) {
      // Arrays.asList gives a fixed-size list backed by the argument array. Row positions
      // therefore match the array indices passed to newInstance.
      mItems = Arrays.asList(items);
    } else {
      mItems = new ArrayList<>();
    }
    mListMenuAdapter.notifyDataSetChanged();
  }



  private class ListMenuItemHolder extends RecyclerView.ViewHolder {

    private final TextView mTvItemTitle;

    public ListMenuItemHolder(View itemView) {
      super(itemView);
      mTvItemTitle = itemView.findViewById(R.id.tv_item_title);
      // The dialog is dismissed before the callback so that a listener opening another dialog is
      // not stacked over this one. getAdapterPosition returns RecyclerView.NO_POSITION (-1) when
      // the row's position is not currently known.
      itemView.setOnClickListener(v -> {
        dismissAllowingStateLoss();
        if (mOnMenuItemClickListener != null) {
          mOnMenuItemClickListener.onMenuItemClick(getAdapterPosition());
        }
      });
    }

    public void setTitle(String title) {
      mTvItemTitle.setText(title);
    }
  }

  private class ListMenuAdapter extends RecyclerView.Adapter<ListMenuItemHolder> {

    @NonNull
    @Override
    public ListMenuItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple_menu, parent, false);
      return new ListMenuItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ListMenuItemHolder holder, int position) {
      holder.setTitle(mItems.get(position));
    }

    @Override
    public int getItemCount() {
      // mItems stays null until initData runs, so the adapter reports zero rows until then.
      return mItems != null ? mItems.size() : 0;
    }
  }

  public interface OnMenuItemClickListener {
    void onMenuItemClick(int position);
  }
}
