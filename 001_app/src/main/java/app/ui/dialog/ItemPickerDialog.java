/*
 * Binds the list layout for ListPickerDialog and wires its clicks. onCreate builds the
 * DiscountListAdapter before the base onCreate runs, and onViewCreated fires the notifier.
 * onViewChanged then finds titleView and listView, fills the adapter from itemData and the
 * arguments, and attaches it. A click on a selectable row goes to itemCallback and closes the
 * dialog.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrilor.fenxiao.R;

import app.adapter.DiscountListAdapter;
import app.data.Row;
import app.util2.ConvertUtils;

import androidx.fragment.app.FragmentActivity;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * 选择项目对话框的视图绑定实现。
 */
public final class ItemPickerDialog extends ListPickerDialog implements HasViews, OnViewChangedListener {

    public View contentView;
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public ItemPickerDialog() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate 期间使用本对象的通知器，之后恢复原通知器
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        FragmentActivity activity = getActivity();
        // The adapter must exist before any view does, because onViewChanged fills it; it receives
        // the host activity and this dialog.
        adapter = new DiscountListAdapter(activity, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call removes the title bar; when it returns no view, dialog_select_list is
        // inflated here.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.dialog_select_list, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        titleView = null;
        listView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = hasViews.internalFindViewById(R.id.tv_title);
        listView = hasViews.internalFindViewById(R.id.lv_data);
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Row data = (Row) adapter.getItem(position);
                    // Rows that pass the rowType check go to itemCallback before the dialog
                    // closes; a row with rowType 1 leaves the dialog open and calls nothing.
                    if (data != null) {
                        // rowType 为 1 的行不可选择
                        boolean isStopUsing = (data.table.fieldNames.contains("rowtype")) && (data.getInt(data.table.getFieldIndex("rowType")) == 1);
                        if (!isStopUsing) { // 注：此处的字段名称有别
                            if (itemCallback != null) {
                                itemCallback.onItemSelected(data);
                            }
                            dismiss();
                        }
                    }
                }
            });
        }

        // Parse parameters.
        Bundle args = getArguments();
        // 替换原全部绑定数据
        adapter.clear();
        // itemData must be set before the view is created because its rows are read here without a
        // null check; clearing first keeps a recreated view from duplicating rows.
        adapter.addAll(itemData.rows);

        if (args != null) {
            // The price argument is converted by ConvertUtils into adapter.amount and unitName
            // goes to adapter.label, both before setAdapter; without arguments the title keeps its
            // layout text.
            adapter.amount = ConvertUtils.toBigDecimalOrZero((Object) args.getString("price"));
            adapter.label = args.getString("unitName");
            titleView.setText(args.getString("title"));
        }
        listView.setAdapter(adapter);
    }
}
