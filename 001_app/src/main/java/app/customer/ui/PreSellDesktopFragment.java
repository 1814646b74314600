/*
 * Sales dashboard fragment that connects the SalesDashboardFragment base to its layout. onCreate
 * registers four broadcast receivers and this fragment as a view-change listener, onCreateView
 * inflates the layout, and onViewCreated fires the notifier so onViewChanged binds the views,
 * attaches click handlers, builds the five-page pager and starts the first data loads. Several
 * base loading methods are overridden to run the base version on the UI thread or on a background
 * executor. Receivers live until onDestroy, while view fields are cleared in onDestroyView and
 * rebound on the next view creation.
 */
package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedListener;
import org.greenrobot.eventbus.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrilor.android.control.CustomColumnChartView;
import com.ixrilor.android.control.MapViewPager;
import com.ixrilor.android.control.RedTipRadioButton;
import com.ixrilor.android.control.ScrollDrawerLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.fragment.app.Fragment;
import d.t.JsonUtil;

import app.adapter.ProductPagerAdapter;
import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sales.AttendanceSync;
import app.sales.query.SalesQueries;
import app.ui.dialog.ThreeButtonDialog;
import app.ui.list.ProgressStatsView;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.PrefsUtils;
import app.util2.UiUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import lecho.lib.hellocharts.view.LineChartView;

/**
 * Implements HasViews so the notifier can look views up in rootView, and OnViewChangedListener to
 * receive the callback that binds them.
 */
public final class PreSellDesktopFragment extends SalesDashboardFragment implements HasViews, OnViewChangedListener {
    /**
     * Layout root set in onCreateView; internalFindViewById returns null whenever it is null, that
     * is before creation and after onDestroyView.
     */
    public View rootView;
    /**
     * This fragment's own view-change notifier: onCreate makes it current while registering, and
     * onViewCreated fires it.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    /**
     * Like the other three filters, it receives its actions in onCreate before being registered.
     */
    public final IntentFilter userCenterFilter = ValueHelper.newEmptyIntentFilter();
    public final BroadcastReceiver userCenterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A user-center broadcast shows the user center page.
            PreSellDesktopFragment.this.showUserCenter();
        }
    };
    public final IntentFilter basedataFilter = new IntentFilter();
    public final BroadcastReceiver basedataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a base-data download finishes, sales data is reloaded and attendance sync runs
            // on the shared application executor, reporting back through onSyncFinished.
            SalesDashboardFragment fragment = PreSellDesktopFragment.this;
            fragment.loadSalesData();
            AttendanceSync sync = new AttendanceSync();
            AttendanceSync.AttendanceCallback callback = result -> fragment.onSyncFinished(result);
            ExecutorService executor = CurrentApplication.executor;
            Objects.requireNonNull(sync);
            executor.execute(() -> sync.syncAttendance(callback));
        }
    };
    public final IntentFilter signFilter = new IntentFilter();
    public final BroadcastReceiver signReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the sign-in and sign-out actions refresh the sign status buttons.
            PreSellDesktopFragment.this.refreshSignStatus();
        }
    };
    public final IntentFilter customerFilter = new IntentFilter();
    public final BroadcastReceiver customerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either customer action refreshes target progress and the tip visibility derived from
            // today's payment total.
            SalesDashboardFragment fragment = PreSellDesktopFragment.this;
            fragment.loadTargetProgress();
            fragment.updateTipVisibility(SalesQueries.sumTodayPayments());
        }
    };

    @Override
    public void onViewChanged(HasViews finder) {
        // Binds the base-class view fields from rootView; any id missing from the layout yields
        // null.
        tabGroup = (RadioGroup) finder.internalFindViewById(R.id.rgTab);
        drawerLayout = (ScrollDrawerLayout) finder.internalFindViewById(R.id.drawer_layout);
        viewPager = (MapViewPager) finder.internalFindViewById(R.id.viewPager);
        nameText = (TextView) finder.internalFindViewById(R.id.tvUserName_Desktop);
        photoView = (ImageView) finder.internalFindViewById(R.id.iv_userImage);
        refreshButton = (Button) finder.internalFindViewById(R.id.btnExit);
        todayVisitCard = (ProgressStatsView) finder.internalFindViewById(R.id.taskJRBF);
        todaySalesCard = (ProgressStatsView) finder.internalFindViewById(R.id.taskJRXS);
        todayNewCard = (ProgressStatsView) finder.internalFindViewById(R.id.taskJRXZ);
        monthSalesCard = (ProgressStatsView) finder.internalFindViewById(R.id.taskBYXS);
        trendChartView = (LineChartView) finder.internalFindViewById(R.id.chart);
        rankChartView = (CustomColumnChartView) finder.internalFindViewById(R.id.columnChar);
        signInButton = (Button) finder.internalFindViewById(R.id.btnQD);
        signOutButton = (Button) finder.internalFindViewById(R.id.btnQT);
        signInSpacer = (Space) finder.internalFindViewById(R.id.view_center_main);
        swipeRefresh = (SwipeRefreshLayout) finder.internalFindViewById(R.id.swipeLayout_Desktop);
        rankText = (TextView) finder.internalFindViewById(R.id.tv_ydpm);
        rankLayout = (LinearLayout) finder.internalFindViewById(R.id.llUserRanking);
        // These five views are only needed for click handling, so they stay local.
        View todayVisitLayout = finder.internalFindViewById(R.id.rt_visit);
        View personalCenterText = finder.internalFindViewById(R.id.tvPersonalCenter_Desktop);
        View userInfoLayout = finder.internalFindViewById(R.id.ll_user_layout);
        View messageText = finder.internalFindViewById(R.id.tvMyInformation_Desktop);
        View changeButton = finder.internalFindViewById(R.id.btnChange);
        if (todayVisitLayout != null) {
            todayVisitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment fragment = PreSellDesktopFragment.this;
                    // When tabChangedByUser is set, this click only clears the flag; otherwise a
                    // broadcast limited to this app's package by setPackage is sent through the
                    // activity.
                    if (fragment.tabChangedByUser) {
                        fragment.tabChangedByUser = false;
                        return;
                    }
                    Intent intent = new Intent("action.ixrilor.JumpToInStoreCustomerInformation");
                    intent.setPackage(AppUtils.packageName);
                    fragment.activity.sendBroadcast(intent);
                }
            });
        }
        // The name text, photo, personal-center text and user block all open the same settings
        // page.
        if (this.nameText != null) {
            this.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.showSettingsPage();
                }
            });
        }
        if (photoView != null) {
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.showSettingsPage();
                }
            });
        }
        if (personalCenterText != null) {
            personalCenterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.showSettingsPage();
                }
            });
        }
        if (userInfoLayout != null) {
            userInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.showSettingsPage();
                }
            });
        }
        // The message text opens the message list through the activity.
        if (messageText != null) {
            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.activity.openFragment(MessageListFragment2.newInstance(), false);
                }
            });
        }
        // Each of the four stats cards opens its own detail fragment through the activity.
        if (todayVisitCard != null) {
            todayVisitCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.activity.openFragment(VisitReportFragment2.newInstance(), false);
                }
            });
        }
        if (todaySalesCard != null) {
            todaySalesCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.activity.openFragment(RefreshFragment.newInstance(), false);
                }
            });
        }
        if (todayNewCard != null) {
            todayNewCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.activity.openFragment(CustomerListFragment4.newInstance(), false);
                }
            });
        }
        if (monthSalesCard != null) {
            monthSalesCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The summary fragment gets pendingData set to 1 before it is handed to
                    // openFragment.
                    BaseFragment summaryFragment = SalesSummaryFragment.newInstance();
                    summaryFragment.pendingData = 1;
                    PreSellDesktopFragment.this.activity.openFragment(summaryFragment, false);
                }
            });
        }
        if (changeButton != null) {
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment fragment = PreSellDesktopFragment.this;
                    // Switching user is refused while AppConfig reports a non-default customer,
                    // with a toast naming that customer.
                    if (!AppConfig.isDefaultCustomer()) {
                        fragment.showToast(String.format("还未完成【%s】客户的拜访，不能切换用户！",
                                AppConfig.getCustomerName()));
                    } else {
                        BaseFragment loginFragment = LoginFragment.newInstance();
                        // Marks a user switch in progress and clears the stored automaticLogon
                        // flag before the login fragment is shown.
                        AppConfig.userSwitching = true;
                        PrefsUtils.putBoolean2("automaticLogon", false);
                        MainActivity mainActivity = fragment.activity;
                        // currentFragment and the login fragment's activity are assigned here by
                        // hand, since the fragment is added below with JsonUtil.addFragment rather
                        // than through openFragment.
                        mainActivity.currentFragment = loginFragment;
                        loginFragment.activity = mainActivity;
                        UiUtils.hideKeyboard(mainActivity);
                        // Drop every fragment, both from the activity's own stack and from the fragment manager
                        Iterator<BaseFragment> stackIterator = mainActivity.fragmentStack.iterator();
                        // Each stacked fragment is removed from the fragment manager and, through
                        // the iterator, from fragmentStack in the same pass, leaving the stack
                        // empty.
                        while (stackIterator.hasNext()) {
                            BaseFragment stacked = stackIterator.next();
                            JsonUtil.removeFragment(mainActivity.getSupportFragmentManager(), stacked);
                            stackIterator.remove();
                        }
                        // The manager's own list is swept afterwards, so fragments attached
                        // outside fragmentStack go too.
                        Iterator<Fragment> attachedIterator = mainActivity.getSupportFragmentManager().getFragments().iterator();
                        while (attachedIterator.hasNext()) {
                            Fragment attached = attachedIterator.next();
                            JsonUtil.removeFragment(mainActivity.getSupportFragmentManager(), attached);
                            attachedIterator.remove();
                        }
                        // The login fragment is added into pnlMain under its class's simple name
                        // and becomes the only entry in fragmentStack, then the title is set and
                        // onPreLoad runs.
                        JsonUtil.addFragment(mainActivity.getSupportFragmentManager(), R.id.pnlMain, loginFragment, LoginFragment.class.getSimpleName());
                        mainActivity.fragmentStack.add(loginFragment);
                        mainActivity.setTitle(loginFragment.title);
                        loginFragment.onPreLoad();
                    }
                }
            });
        }
        if (this.refreshButton != null) {
            this.refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesDashboardFragment fragment = PreSellDesktopFragment.this;
                    // Exiting is blocked under the same non-default-customer rule; otherwise a
                    // three-button dialog offers sign out and exit, exit, or cancel, and the
                    // choice goes to onDrawerItemSelected.
                    if (!AppConfig.isDefaultCustomer()) {
                        fragment.showUnfinishedVisitWarning();
                    } else {
                        ThreeButtonDialog dialog = new ThreeButtonDialog(fragment.activity);
                        dialog.title = "提示";
                        dialog.message = "您要签退退出吗？";
                        dialog.confirmText = "签退退出";
                        dialog.neutralText = "退出";
                        dialog.cancelText = "取消";
                        dialog.listener = choice -> fragment.onDrawerItemSelected(choice);
                        dialog.show();
                    }
                }
            });
        }
        // Sign-in and sign-out both open the same clocking fragment.
        Button signIn = signInButton;
        if (signIn != null) {
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.activity.openFragment(ClockingInFragment.newInstance(), false);
                }
            });
        }
        if (signOutButton != null) {
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreSellDesktopFragment.this.activity.openFragment(ClockingInFragment.newInstance(), false);
                }
            });
        }
        // The application's shared monitor is stored as the activity's permissionCallback before
        // start() runs, and its events are routed to onMonitorEvent only after it has started.
        MainActivity mainActivity = this.activity;
        (mainActivity.permissionCallback = CurrentApplication.instance.monitor).start();
        mainActivity.permissionCallback.setListener(event -> mainActivity.onMonitorEvent(event));
        // First data and sign-status loads run right after binding; loadSalesData posts the base
        // version to the UI thread through the override below.
        loadSalesData();
        refreshSignStatus();
        // With five pages, a limit of four keeps every page alive: the farthest page is four
        // positions from any current one.
        viewPager.setOffscreenPageLimit(4);
        shakeEnabled = true;
        // Builds the pager's pages in order: storage, the home grid using the presell icon, title
        // and subtitle arrays, customer tab, staff list and about.
        fragmentAdapter = new ProductPagerAdapter(getFragmentManager());
        selectedTabIndex = 0;
        fragments = new ArrayList<>();
        StorageFragment storageFragment = StorageMainFragment.newInstance(this.activity);
        HomeFragment presellFragment = HomeFragment.createFor(this.activity);
        presellFragment.iconsResId = R.array.presell_nine_grid_icon2;
        presellFragment.titlesResId = R.array.presell_nine_grid_text2;
        presellFragment.subtitlesResId = R.array.presell_nine_grid_subtext2;
        CustomerMainFragment customerFragment = CustomerTabFragment.newInstance(this.activity);
        CustomerListFragment staffFragment = StaffListFragment.create(this.activity);
        AboutFragment2 aboutFragment = AboutFragment2.newInstance(this.activity);
        // The about page's update action runs checkLocationAndSync, which goes to a background
        // executor through the override below.
        aboutFragment.updateListener = this::checkLocationAndSync;
        fragments.add(storageFragment);
        fragments.add(presellFragment);
        fragments.add(customerFragment);
        fragments.add(staffFragment);
        fragments.add(aboutFragment);
        fragmentAdapter.fragments = fragments;
        viewPager.setAdapter(fragmentAdapter);
        viewPager.addOnPageChangeListener(new SalesDashboardFragment.PageChangeListener());
        // Each tab icon is sized to 30 by 25 dp and placed above its label; setBounds copies the
        // rectangle's values, so one Rect serves every icon.
        Rect iconBounds = new Rect(0, 0, UiUtils.dpToPx(30.0f), UiUtils.dpToPx(25.0f));
        // Tab i takes its icon from tabIconResIds[i], so that array needs at least as many entries
        // as tabGroup has children.
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            RedTipRadioButton radioButton = (RedTipRadioButton) tabGroup.getChildAt(i);
            Drawable iconDrawable = getResources().getDrawable(tabIconResIds[i]);
            iconDrawable.setBounds(iconBounds);
            radioButton.setCompoundDrawables(null, iconDrawable, null, null);
        }
        // The listener is attached before JsonUtil.checkRadio(tabGroup, 2) runs, so a check change
        // made there reaches onTabChanged.
        tabGroup.setOnCheckedChangeListener(this::onTabChanged);
        JsonUtil.checkRadio(tabGroup, 2);
        // CleanupTimerTask first runs after five minutes (300000 ms) and then every five minutes,
        // on a timer thread named loginTest.
        timer = new Timer("loginTest");
        timer.schedule(new CleanupTimerTask(this), TimeUnit.MINUTES.toMillis(5), TimeUnit.MINUTES.toMillis(5));
        // Only the first ten characters of each timestamp are compared, so time of day is ignored;
        // the sync is also skipped once configLoaded is set.
        String updateTime = AppConfig.getLastUpdate();
        // Sync again when the last update happened before today
        if (DateUtils.parseDate(DateUtils.getNowDateTime().substring(0, 10))
                .compareTo(DateUtils.parseDate(updateTime.substring(0, 10))) > 0 && !AppConfig.configLoaded) {
            // Runs on a background executor after a 100 ms delay through the override below.
            checkLocationAndSync();
        }
        // Zoom is turned off on both charts; the line chart recalculates its viewport from its
        // data.
        trendChartView.setViewportCalculationEnabled(true);
        trendChartView.setZoomEnabled(false);
        rankChartView.setZoomEnabled(false);
        // Column taps go to onColumnValueSelected, and pull-to-refresh calls refreshAll.
        rankChartView.setOnColumnChartOnValueSelectListener(this::onColumnValueSelected);
        swipeRefresh.setColorSchemeResources(R.color.ics_blue_bright, R.color.ics_green_light, R.color.ics_orange_light, R.color.ics_red_light);
        swipeRefresh.setOnRefreshListener(this::refreshAll);
        updateTipVisibility(SalesQueries.sumTodayPayments());
        // onViewChanged runs again each time the view is recreated, and EventBus throws when the
        // same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while it is being created, then restore the previous one
        OnViewChangedNotifier bus = this.eventBus;
        // replaceNotifier returns the notifier that was current, and registerOnViewChangedListener
        // adds to whichever one is current, so the swap has to come first.
        OnViewChangedNotifier previousBus = OnViewChangedNotifier.replaceNotifier(bus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Actions go in before the filters are registered further down.
        this.userCenterFilter.addAction("action_show_user_center");
        this.basedataFilter.addAction("action.ixrilor.basedataDownloadFinish");
        this.signFilter.addAction("action.ixrilor.signIn");
        this.signFilter.addAction("action.ixrilor.signOut");
        this.customerFilter.addAction("action.ixrilor.newCustomerList");
        this.customerFilter.addAction("action.ixrilor.outStore");
        // The base onCreate runs while this fragment's notifier is still current, so anything it
        // registers there joins the same notifier.
        super.onCreate(savedInstanceState);
        // These registrations last until onDestroy, which spans periods when onDestroyView has
        // already cleared the view fields.
        getActivity().registerReceiver(this.userCenterReceiver, this.userCenterFilter);
        getActivity().registerReceiver(this.basedataReceiver, this.basedataFilter);
        getActivity().registerReceiver(this.signReceiver, this.signFilter);
        getActivity().registerReceiver(this.customerReceiver, this.customerFilter);
        OnViewChangedNotifier.replaceNotifier(previousBus);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.rootView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void startDownloadIfNeeded() {
        // Posts the base implementation to the UI thread with zero delay, so callers on any thread
        // can use it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PreSellDesktopFragment.super.startDownloadIfNeeded();
            }
        }, 0);
    }

    @Override
    public void loadSalesTrend() {
        // The base trend load runs on the AndroidAnnotations background executor, and any failure
        // is passed to the default uncaught-exception handler instead of being dropped by the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    PreSellDesktopFragment.super.loadSalesTrend();
                } catch (Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }

    @Override
    public void loadSalesData() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PreSellDesktopFragment.super.loadSalesData();
            }
        }, 0);
    }

    @Override
    public void loadTargetProgress() {
        // Target progress loads in the background with the same failure handling as the trend
        // load.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    PreSellDesktopFragment.super.loadTargetProgress();
                } catch (Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }

    @Override
    public void checkLocationAndSync() {
        // Same background pattern, but the task starts after a 100 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100, "") {
            @Override
            public void execute() {
                try {
                    PreSellDesktopFragment.super.checkLocationAndSync();
                } catch (Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base class is kept; only when it returns null is the layout
        // inflated, without attaching it to container.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_preselldesktop_main, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Removes the four receivers registered in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        getActivity().unregisterReceiver(this.userCenterReceiver);
        getActivity().unregisterReceiver(this.basedataReceiver);
        getActivity().unregisterReceiver(this.signReceiver);
        getActivity().unregisterReceiver(this.customerReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Every bound view is dropped so the old view tree is not held; the next onViewCreated
        // rebinds them through onViewChanged.
        super.onDestroyView();
        this.rootView = null;
        this.tabGroup = null;
        this.drawerLayout = null;
        this.viewPager = null;
        this.nameText = null;
        photoView = null;
        this.refreshButton = null;
        this.todayVisitCard = null;
        this.todaySalesCard = null;
        this.todayNewCard = null;
        this.monthSalesCard = null;
        this.trendChartView = null;
        this.rankChartView = null;
        signInButton = null;
        signOutButton = null;
        this.signInSpacer = null;
        this.swipeRefresh = null;
        this.rankText = null;
        this.rankLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Fires onViewChanged on the registered listeners; rootView must already be set by
        // onCreateView, because internalFindViewById reads it.
        this.eventBus.notifyViewChanged(this);
    }
}
