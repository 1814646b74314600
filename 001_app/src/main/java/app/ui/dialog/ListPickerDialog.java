/*
 * Base list dialog that keeps the title and list views, the adapter, the source table and two
 * callbacks in public fields, which a subclass binds and fills. It removes the window title and
 * caps the dialog height at 80% of the screen once the content grows taller. It also forwards
 * cancellation to cancelCallback. newInstance creates an ItemPickerDialog, and showWithCallback
 * shows the dialog with a selection callback.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.DiscountListAdapter;
import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;

/**
 * 选择项目对话框。
 */
public class ListPickerDialog extends DialogFragment {

    /**
     * 选择项目的回调接口。
     */
    public interface ItemSelectedCallback {
        void onItemSelected(Row data);
    }

    /**
     * 对话框取消的回调接口。
     */
    public interface CancelCallback {
        void onCancel();
    }

    public TextView titleView;

    public ListView listView;

    public DiscountListAdapter adapter;
    public Table itemData;
    public ListPickerDialog.ItemSelectedCallback itemCallback;
    public ListPickerDialog.CancelCallback cancelCallback;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 根据内容大小动态调整尺寸：内容高度超过 0.8*屏幕高度时，横向为屏幕宽度，纵向为 0.8*屏幕高度
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Example: on a screen 2000 px high and 1080 px wide, content 1700 px high exceeds
                // 1600, so the window becomes 1080 by 1600; content 1500 px high leaves the window
                // as it is. The listener stays attached and runs on every layout change.
                int viewH = v.getHeight();

                int windowH = UiHelper.getScreenHeight(getActivity());
                int windowW = UiHelper.getScreenWidth(getActivity());

                double newSize = windowH * 0.8;
                if (viewH > newSize) {
                    Window dialogWindow = getDialog().getWindow();
                    if (dialogWindow != null) {
                        double widthProportion = 1;
                        double newWidth = windowW * widthProportion;
                        dialogWindow.setLayout((int) newWidth, (int) newSize);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 去掉对话框的标题栏
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature is requested before the view is returned and set as the dialog's
        // content.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // 如果设置了不允许被取消，则不执行取消回调
        if (!isCancelable()) return;
        // Call cancel callback.
        if (cancelCallback != null) {
            // Runs only when the dialog is cancelable and a cancel callback has been set.
            cancelCallback.onCancel();
        }
    }

    /**
     * 以给定参数创建对话框实例。
     */
    public static ItemPickerDialog newInstance(Bundle args) {
        // The returned object is always the ItemPickerDialog subclass, which does the view
        // binding; the bundle may carry title, price and unitName.
        ItemPickerDialog dialog = new ItemPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * 设置选择回调并显示对话框。
     */
    public void showWithCallback(FragmentManager manager, ItemSelectedCallback callback) {
        // cancelCallback is cleared here, so a cancel callback must be assigned after this call to
        // take effect.
        itemCallback = callback;
        cancelCallback = null;
        super.show(manager, null);
    }
}
