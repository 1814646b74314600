/*
 * Category selection popup built on ListSelectorFragment. onCreate makes eventRegistry the current
 * notifier only while super.onCreate runs, and onViewCreated triggers onViewChanged. Binding
 * attaches the superclass's adapter and item listener to the list, and its click listener to the
 * surrounding container.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 弹出窗，商品类别选择
 */
public final class PopupCategoryFragment extends ListSelectorFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier eventRegistry = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(final HasViews rootView) {
        listView = rootView.internalFindViewById(R.id.popuCategory_listView);
        listContainer = rootView.internalFindViewById(R.id.linearLayout_popuCategory);
        // adapter, itemClickListener and clickListener come from the superclass and must be ready
        // before the view is bound; neither view is null-checked, so the layout must contain both.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listContainer.setOnClickListener(clickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 切换当前的视图变化通知器
        // The notifier is redirected only for super.onCreate and then restored, so other fragments
        // keep theirs.
        OnViewChangedNotifier prevRegistry = OnViewChangedNotifier.replaceNotifier(eventRegistry);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        // 恢复之前的通知器
        OnViewChangedNotifier.replaceNotifier(prevRegistry);
    }

    public PopupCategoryFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the destroyed views until the next onViewChanged binds new ones.
        this.rootView = null;
        this.listView = null;
        this.listContainer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup list layout is inflated only when the superclass returns no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // 最后使用默认根布局文件
        if (rootView == null) rootView =
            inflater.inflate(R.layout.popu_category_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after rootView has been assigned.
        eventRegistry.notifyViewChanged(this);
    }
}
