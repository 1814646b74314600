/*
 * Promotion policy screen built on AgreementFragment. onCreate makes eventRegistry the current
 * notifier while the superclass starts, and onViewCreated fires onViewChanged. That call binds the
 * recycler, the two refresh layouts and the add button, then loads the list. Both the list's
 * refresh layout and the empty-state layout report pulls to this fragment, and the add button
 * calls addClxy.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 促销政策主页面
 */
public final class PromotionFragment extends AgreementFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier eventRegistry = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(final HasViews rootView) {
        this.clxyRecycler = rootView.internalFindViewById(R.id.customer_promotion_recyclerview);
        this.refreshLayout = rootView.internalFindViewById(R.id.customer_promotion_refreshLayout);
        this.addButton = rootView.internalFindViewById(R.id.btn_xyjc_add);
        this.pushRefreshLayout = rootView.internalFindViewById(R.id.llEmpty_refreshLayout);
        // Only the add button is null-checked; refreshLayout, pushRefreshLayout and clxyRecycler
        // are used directly, so the layout must contain them.
        if (addButton != null) addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addClxy();
            }
        });
        refreshLayout.setTargetScrollWithLayout(false);
        // One fragment serves both layouts, so a pull on the empty state refreshes the same list.
        refreshLayout.setOnPullRefreshListener(this);
        pushRefreshLayout.setOnPullRefreshListener(this);
        // A vertical, non-reversed layout manager is set before refreshList fills the recycler.
        clxyRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 切换当前的视图变化通知器
        // The static OnViewChangedNotifier.b is swapped only during super.onCreate so that registration goes to this
        // fragment's registry, and then it is restored.
        OnViewChangedNotifier prevRegistry = OnViewChangedNotifier.replaceNotifier(eventRegistry);
        // Registration lands in eventRegistry because it is the current notifier here.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        // 恢复之前的通知器
        OnViewChangedNotifier.replaceNotifier(prevRegistry);
    }

    public PromotionFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no view exists.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the destroyed views so they are not held past the view's lifetime.
        this.rootView = null;
        this.clxyRecycler = null;
        this.refreshLayout = null;
        this.addButton = null;
        this.pushRefreshLayout = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The promotion layout is inflated only when the superclass gives no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // 最后使用默认根布局文件
        if (rootView == null) rootView =
            inflater.inflate(R.layout.fragment_customer_promotion_main, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with rootView in place.
        eventRegistry.notifyViewChanged(this);
    }
}
