/*
 * Adds view binding, broadcast receivers and threading to HomeFragment's screen. onCreate attaches
 * this fragment to lifecycleHelper and registers two receivers, which onDestroy unregisters.
 * onViewCreated then fires onViewChanged, which finds the grid and refresh layout, wires the scan
 * and user-center clicks and installs a pull-to-refresh header. syncData, loadTotals and
 * countUnreadMessages run the parent's versions on BackgroundExecutor, while refreshItemCounts
 * runs its parent's version on the UI thread.
 */
package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReportMainFragment extends HomeFragment implements HasViews, OnViewChangedListener{
    public View rootView;
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    /**
     * Returns null before onCreateView sets rootView and after onDestroyView clears it.
     */
    public <T extends View> T internalFindViewById(int resourceID) {
        return rootView == null ? null : (T) rootView.findViewById(resourceID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in lifecycleHelper makes the registration below land on it; the previous
        // notifier is restored once setup ends.
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);

        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // The filters get their actions before the receivers are registered below, so each
        // receiver hears its own action.
        outStoreFilter.addAction("action.ixrilor.outStore");
        infoFilter.addAction("action.ixrilor.myInformation");

        super.onCreate(savedInstanceState);
        // The receivers are registered on the host activity here and unregistered in onDestroy, so
        // they live as long as the fragment does, not just while its view exists.
        getActivity().registerReceiver(outStoreReceiver, outStoreFilter);
        getActivity().registerReceiver(infoReceiver, infoFilter);

        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it builds one; otherwise the report layout is inflated
        // without attaching it to container.
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            rootView = inflater.inflate(R.layout.fragment_report_main, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Must pair with the registrations in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(outStoreReceiver);
        getActivity().unregisterReceiver(infoReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only view references are cleared here; the receivers stay registered until onDestroy.
        rootView = null;
        gridView = null;
        refreshLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews viewFinder) {
        gridView = viewFinder.internalFindViewById(R.id.gvMain);
        refreshLayout = viewFinder.internalFindViewById(R.id.ssrl);
        View scanView = viewFinder.internalFindViewById(R.id.tvScaner);
        View userCenterView = viewFinder.internalFindViewById(R.id.btnUserCenter);
        View titleView = viewFinder.internalFindViewById(R.id.textView_title_userCenter);

        if (scanView != null) {
            scanView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onShake();
                }
            });
        }

        if (userCenterView != null) {
            userCenterView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showUserCenter();
                }
            });
        }

        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showUserCenter();
                }
            });
        }

        // Both flags are set once the views are bound, and the fragment itself becomes the
        // pull-refresh listener.
        viewReady = true;
        shakeEnabled = true;
        refreshLayout.setOnPullRefreshListener(ReportMainFragment.this);

        // The header is inflated with no parent and handed to the refresh layout. It starts with
        // its prompt text and a visible down arrow, with the progress view hidden.
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
        View loadingView = headerView.findViewById(R.id.pb_view);
        refreshText = headerView.findViewById(R.id.text_view);
        refreshArrow = headerView.findViewById(R.id.image_view);
        refreshText.setText("下拉数据下载");
        refreshArrow.setVisibility(View.VISIBLE);
        refreshArrow.setImageResource(R.drawable.down_arrow);
        loadingView.setVisibility(View.GONE);
        refreshLayout.setHeaderView(headerView);
    }

    public void syncData() {
        // The parent's syncData runs off the main thread, and any Throwable is forwarded to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ReportMainFragment.super.syncData();
                } catch(Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    public void loadTotals() {
        // The task carries the id refreshTipInfo, which BackgroundExecutor can use to cancel it;
        // failures go to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("refreshTipInfo", 0L, "") {
            @Override
            public void execute() {
                try {
                    ReportMainFragment.super.loadTotals();
                } catch(Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    public void refreshItemCounts() {
        // Posts the parent's refreshItemCounts to the UI thread with no delay, so callers on
        // background threads can use it directly.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ReportMainFragment.super.refreshItemCounts();
            }
        }, 0L);
    }

    public void countUnreadMessages() {
        // Also run by infoReceiver, so each information broadcast queues another background count.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ReportMainFragment.super.countUnreadMessages();
                    return;
                } catch(Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                    return;
                }
            }
        });
    }



    public final IntentFilter outStoreFilter = ValueHelper.newEmptyIntentFilter();
    public final BroadcastReceiver outStoreReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Ignored until dataLoaded is set, so broadcasts that arrive before the first load do
            // not ask for a refresh tip.
            if(ReportMainFragment.this.dataLoaded) {
                ReportMainFragment.this.sendRefreshTip();
            }
        }
    };

    public final IntentFilter infoFilter = new IntentFilter();
    public final BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ReportMainFragment.this.countUnreadMessages();
        }
    };
}
