package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.internal.view.SupportMenu;
import androidx.fragment.app.FragmentActivity;

import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.adapter.TypedRowAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StockOutDetailFragment extends StockOutChildFragment implements HasViews, OnViewChangedListener {
    public LinearLayout contentLayout;
    public SuperSwipeRefreshLayout emptySwipeRefresh;
    public ScrollView emptyView;
    public TextView loadingText;
    public TextView offlineInfoText;
    public SingleLineZoomTextView orderInfoText;
    public RelativeLayout permissionLayout;
    public int selectedTab;
    public View emptyGoneView;
    public StatisticsQuantityView statisticsView;
    public SuperSwipeRefreshLayout swipeRefresh;
    public SingleLineZoomTextView totalInfoText;

    public View contentView;
    public final OnViewChangedNotifier listenerRegistry = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews viewFinder) {
        StockOutDetailFragment _this = this;
        _this.listView = (DelayBindListView) viewFinder.internalFindViewById(R.id.grid);
        _this.emptyView = (ScrollView) viewFinder.internalFindViewById(R.id.llEmpty);
        _this.contentLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.linear_stock_out_content);
        _this.permissionLayout = (RelativeLayout) viewFinder.internalFindViewById(R.id.relative_stock_out_permissions);
        _this.loadingText = (TextView) viewFinder.internalFindViewById(R.id.text_stock_out_loading);
        _this.swipeRefresh = (SuperSwipeRefreshLayout) viewFinder.internalFindViewById(R.id.swipeRefreshLayout);
        _this.emptySwipeRefresh = (SuperSwipeRefreshLayout) viewFinder.internalFindViewById(R.id.superSwipeRefreshLayout_llEmpty);
        _this.progressBar = (ProgressBar) viewFinder.internalFindViewById(R.id.pb);
        _this.orderInfoText = (SingleLineZoomTextView) viewFinder.internalFindViewById(R.id.bottom_info_order);
        _this.totalInfoText = (SingleLineZoomTextView) viewFinder.internalFindViewById(R.id.bottom_info_total);
        _this.statisticsView = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.statisticsQuantity);
        _this.offlineInfoText = (TextView) viewFinder.internalFindViewById(R.id.txtOfflineDataInfo);
        // the base list code reads these views under its own names
        _this.listRefreshLayout = _this.swipeRefresh;
        _this.emptyRefreshLayout = _this.emptySwipeRefresh;
        _this.quantityView = _this.statisticsView;
        _this.countText = _this.orderInfoText;
        _this.totalText = _this.totalInfoText;
        _this.sumHint = _this.offlineInfoText;
        _this.scrollView = _this.emptyView;
        if (_this.listView != null) {
            _this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (position != _this.adapter.selectedIndex) {
                        _this.adapter.selectedIndex = position;
                        _this.adapter.notifyDataSetInvalidated();
                    }
                    int i = _this.adapter.selectedIndex;
                    if (i >= 0) {
                        TypedRowAdapter typedRowAdapter = _this.adapter;
                        Object item = typedRowAdapter.getItem(i);
                        Row row = (Row) item;
                        if (row == null) {
                            return;
                        }
                        if (row.getInt(row.table.getFieldIndex("type")) != 1) {
                            _this.showDetail(row);
                        }
                    }
                }
            });
        }
        _this.footerView = LayoutInflater.from(_this.activity).inflate(R.layout.no_more_data_footer_view, _this.listView, false);
        _this.listView.addFooterView(_this.footerView, null, false);
        _this.listView.setAdapter(_this.adapter);
        _this.listView.setEmptyView(_this.emptyView);
        _this.listView.removeFooterView(_this.footerView);
        _this.emptyGoneView = getLayoutInflater().inflate(R.layout.ll_empty_gone, null);
        _this.listView.setOnItemLongClickListener(_this);
        int currentTab = _this.orderType + 1;
        Row permission = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("4BA18C12-4007-4C47-86D8-E9F666D7D682"));
        boolean hasPermission = false;
        if (permission == null || permission.getBoolean(ValueHelper.newBuilder("Field").append(currentTab).toString())) {
            hasPermission = true;
        }
        if (hasPermission) {
            _this.contentLayout.setVisibility(View.VISIBLE);
            _this.permissionLayout.setVisibility(View.GONE);
        } else {
            _this.contentLayout.setVisibility(View.GONE);
            _this.permissionLayout.setVisibility(View.VISIBLE);
            _this.loadingText.setText(String.format("您还没有添加%s查询的权限%s", AppConfig.statusLabels[_this.orderType], getString(R.string.no_permissions)));
        }
        if (hasPermission) {
            _this.swipeRefresh.setTargetScrollWithLayout(false);
            _this.swipeRefresh.setDefaultCircleProgressColor(SupportMenu.CATEGORY_MASK);
            _this.emptySwipeRefresh.setTargetScrollWithLayout(false);
            _this.emptySwipeRefresh.setDefaultCircleProgressColor(SupportMenu.CATEGORY_MASK);
            _this.refreshListener = new RefreshListener3(_this);
            _this.swipeRefresh.setOnPullRefreshListener(_this.refreshListener);
            _this.emptySwipeRefresh.setOnPullRefreshListener(_this.refreshListener);
            View inflateLayoutFor = ValueHelper.inflateLayoutFor(_this.swipeRefresh, R.layout.system_information_load_more, null);
            _this.swipeRefresh.setFooterView(inflateLayoutFor);
            _this.swipeRefresh.setOnPushLoadMoreListener(new SwipeRefreshListener(_this));
            _this.loadOnlineData(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier notifier = this.listenerRegistry;
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        this.adapter = new TypedRowAdapter(activity, this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public StockOutDetailFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        View view = this.contentView;
        if (view == null) {
            return null;
        }
        return view.findViewById(resId);
    }

    @Override
    public void showDetail(Row row) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StockOutDetailFragment.super.showDetail(row);
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    /**
     * 刷新数据
     */
    @Override
    public void loadOnlineData(boolean isRefresh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StockOutDetailFragment.super.loadOnlineData(isRefresh);
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void redFlushModify() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StockOutDetailFragment.super.redFlushModify();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void redFlushRevoke() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StockOutDetailFragment.super.redFlushRevoke();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.contentView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.contentView == null) {
            this.contentView = layoutInflater.inflate(R.layout.fragement_child_stock_out_detail, viewGroup, false);
        }
        return this.contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.contentView = null;
        this.listView = null;
        this.emptyView = null;
        this.contentLayout = null;
        this.permissionLayout = null;
        this.loadingText = null;
        this.swipeRefresh = null;
        this.emptySwipeRefresh = null;
        this.progressBar = null;
        this.orderInfoText = null;
        this.totalInfoText = null;
        this.statisticsView = null;
        this.offlineInfoText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        listenerRegistry.notifyViewChanged(this);
    }
}
