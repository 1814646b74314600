package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrilor.fenxiao.R;

import app.adapter.RowTypeListAdapter;
import app.data.Row;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 选择列表对话框的视图绑定实现：标题加数据列表，点一行回调 callback 并关闭。
 */
public final class SelectListFragment extends CustomerPickerFragment implements HasViews, OnViewChangedListener {

    public View contentView;
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global notifier is swapped so this fragment registers with its own notifier, then
        // restored after super.onCreate so that later registrations go back to the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is created before super.onCreate, so it already exists when the superclass
        // runs.
        adapter = new RowTypeListAdapter(getActivity(), this);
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
        // A view from the superclass wins; the default layout is inflated only when it returns
        // null.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.dialog_select_list, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references lets the old hierarchy go, and internalFindViewById returns
        // null until a new view is created.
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
                    Row row = (Row) adapter.getItem(position);
                    if (row != null && callback != null) {
                        callback.onResult(row);
                    }
                    // The dialog closes on every tap, even when the row is null or no callback is
                    // set.
                    dismiss();
                }
            });
        }
        // Clearing first stops a recreated view from showing each row twice; a null dataSource
        // leaves the list empty.
        adapter.clear();
        if (dataSource != null) {
            adapter.addAll(dataSource.rows);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }
}
