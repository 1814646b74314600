/*
 * Offers a dialog fragment for choosing one row from a table, shown with a title and a result
 * callback through showPicker. Cancelling reports to an optional cancel listener, but only while
 * the dialog is cancelable. After layout, the content is capped at 80% of the screen height so
 * long lists scroll inside it.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.RowTypeListAdapter;
import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;

public class CustomerPickerFragment extends DialogFragment {

	public CancelListener cancelListener;
	public CustomerPickerFragment.ResultCallback callback;
	public Table dataSource;
	public RowTypeListAdapter adapter;
	public String title = "";
	public ListView listView;
	public TextView titleView;

	public static SelectListFragment newInstance() {
		return new SelectListFragment();
	}

	/**
	 * The cancel listener is cleared on each call, so one left from an earlier use is not fired
	 * for this picker.
	 */
	public void showPicker(FragmentManager parent, String title, CustomerPickerFragment.ResultCallback callback) {
		this.callback = callback;
		this.cancelListener = null;
		this.title = title;
		show(parent, null);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Returns early when the dialog is not cancelable, so cancelListener is not told in that
		// case.
		if (!isCancelable()) {
			return;
		}
		if (cancelListener != null) {
			cancelListener.onCancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/*此对话框不显示标题*/
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(final View contentView, Bundle dialogState) {
		super.onViewCreated(contentView, dialogState);
		/*根据内容控制最大高度*/
		contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int childHeight = view.getHeight();
				double parentHeight = UiHelper.getScreenHeight(getActivity()) * 0.8;
				if (childHeight > parentHeight) {
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) parentHeight);
					contentView.setLayoutParams(lp);
				}
			}
		});
	}

	public interface ResultCallback {
		void onResult(Row entry);
	}

	public interface CancelListener {
		void onCancel();
	}

}
