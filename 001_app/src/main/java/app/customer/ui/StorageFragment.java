/*
 * Main storage screen built on StorageMainFragment. It binds the grid and the pull-to-refresh
 * layout, routes scanner and user-center taps, builds a custom pull header, and refreshes the grid
 * subtitles whenever one of three broadcast actions arrives. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it stays active for the fragment's whole life, not
 * only while its view exists. syncData is moved onto a background thread.
 */
package app.customer.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StorageFragment extends StorageMainFragment implements HasViews, OnViewChangedListener
{

    /**
     * Actions are added in onCreate, before the receiver is registered with this filter.
     */
    public final IntentFilter filter = new IntentFilter();

    /**
     * The intent's action is not checked, so all three actions trigger the same subtitle refresh.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 刷新基础数据网格区域菜单
            updateGridSubtitles();
        }
    };

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        gridView = (GridView) hasViews.internalFindViewById(R.id.gvMain);
        refreshLayout = (SuperSwipeRefreshLayout) hasViews.internalFindViewById(R.id.ssrl);
        View scanerView = hasViews.internalFindViewById(R.id.tvScaner);
        View userCenterButton = hasViews.internalFindViewById(R.id.btnUserCenter);
        View userCenterTitle = hasViews.internalFindViewById(R.id.textView_title_userCenter);

        if (scanerView != null)
        {
            scanerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // A tap on the scanner view runs the same handler as a shake.
                    onShake();
                }
            });
        }

        if (userCenterButton != null)
        {
            userCenterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    showUserCenter();
                }
            });
        }

        if (userCenterTitle != null)
        {
            userCenterTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    showUserCenter();
                }
            });
        }

        // These flags are set only once the views are bound.
        isReady = true;
        shakeEnabled = true;
        // The fragment itself handles pull events, through the listener it inherits.
        refreshLayout.setOnPullRefreshListener(this);

        // 下拉刷新的头部视图
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
        View progressView = headerView.findViewById(R.id.pb_view);
        // The header text and arrow are kept in inherited fields, so code outside this method can
        // change them during a pull.
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉数据下载");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.down_arrow);
        progressView.setVisibility(View.GONE);
        refreshLayout.setHeaderView(headerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    @Override
    public void syncData()
    {
        // StorageMainFragment's syncData runs on the background executor. Failures go to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StorageFragment.super.syncData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // All actions must be in the filter before registerReceiver runs below.
        filter.addAction("action.ixrilor.basedataDownloadFinish");
        filter.addAction("action_new_order");
        filter.addAction("action.ixrilor.outStore");

        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Registration uses the activity, and onDestroy unregisters from the same activity.
        activity.registerReceiver(receiver, filter);

        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public void onDestroy()
    {
        Activity activity = getActivity();
        // Pairs with the registration in onCreate, so the receiver is removed before the fragment
        // is destroyed.
        activity.unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are cleared with the view and bound again by onViewChanged.
        rootView = null;
        gridView = null;
        refreshLayout = null;
    }

    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View rootView = this.rootView;
        return rootView==null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass's view is used if present; otherwise fragment_storage_main is inflated.
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null)
        {
            rootView = inflater.inflate(R.layout.fragment_storage_main, container, false);
        }
        return rootView;
    }
}
