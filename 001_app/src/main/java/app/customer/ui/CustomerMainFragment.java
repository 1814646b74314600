/*
 * Hosts the customer-visit main screen: binds its views through an OnViewChangedNotifier, listens
 * for five kinds of app broadcasts, and switches between a customer list tab and a line map tab.
 * onCreate registers the fragment as view listener and registers the receivers on the activity.
 * onViewCreated fires the notifier, which runs onViewChanged to bind views, attach click handlers,
 * build the tabs and resume an unfinished same-day store visit. Receivers stay registered until
 * onDestroy, but view fields are cleared in onDestroyView, so receivers that touch views check for
 * null first.
 */
package app.customer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.sales.ArrivalStore;
import app.sales.query.SalesQueries;
import app.ui.dialog.VoiceInputDialog;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.Date;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomerMainFragment extends CustomerTabFragment implements HasViews, OnViewChangedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById returns null whenever
     * it is null, so views can only be bound between those two calls.
     */
    public View rootView;
    /**
     * onCreate registers this fragment on this notifier; onViewCreated fires it, and that call is
     * what runs onViewChanged.
     */
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
    /**
     * Each filter is created empty here and gets its actions in onCreate, before its paired
     * receiver is registered on the activity.
     */
    public final IntentFilter customerFilter;
    public final BroadcastReceiver customerReceiver;
    public final IntentFilter lineRouteFilter;
    public final BroadcastReceiver lineRouteReceiver;
    public final IntentFilter inStoreFilter;
    public final BroadcastReceiver inStoreReceiver;
    public final IntentFilter basedataFilter;
    public final BroadcastReceiver basedataReceiver;
    public final IntentFilter titleFilter;
    public final BroadcastReceiver titleReceiver;

    /**
     * Only builds the filter and receiver objects; no registration happens until onCreate, so no
     * broadcast is delivered before then.
     */
    public CustomerMainFragment() {
        customerFilter = ValueHelper.newEmptyIntentFilter();
        customerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                openCustomer(intent);
            }
        };
        lineRouteFilter = new IntentFilter();
        lineRouteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chooseRoute();
            }
        };
        inStoreFilter = new IntentFilter();
        inStoreReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This receiver lives from onCreate to onDestroy, longer than the view, so a
                // broadcast after onDestroyView finds these fields null and is ignored.
                if (titleView == null || infoView == null) {
                    return;
                }
                titleView.setText(AppConfig.getCustomerName());
                infoView.setText("(正在拜访)");
            }
        };
        basedataFilter = new IntentFilter();
        basedataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge();
            }
        };
        titleFilter = new IntentFilter();
        titleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (titleView == null || infoView == null) {
                    return;
                }
                titleView.setText("选择下一家");
                infoView.setText("");
                // With no current customer, or none after it, the title falls back to "none" and
                // customerName is cleared to an empty string, not null.
                Row customer = AppConfig.getNextCustomer();
                // Identity comparison: if the next customer is the same row object as the current
                // one, it is treated as no next customer.
                if (customer != null && customer != AppConfig.currentCustomer) {
                    customerName = customer.getString(customer.table.getFieldIndex("khmc"));
                    infoView.setText(String.format("下一家：%s", customerName));
                } else {
                    titleView.setText("当前拜访客户：无");
                    customerName = "";
                }
            }
        };
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView instead of throwing.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews view) {
        // Runs once per view creation, triggered by viewBinder in onViewCreated; any view missing
        // from the layout comes back null.
        tabGroup = view.internalFindViewById(R.id.rgTab);
        routeButton = view.internalFindViewById(R.id.rb_route);
        badgeTabButton = view.internalFindViewById(R.id.rb_main_PS);
        dealTabButton = view.internalFindViewById(R.id.rbDealOrder);
        badgeView = view.internalFindViewById(R.id.tv_ps_count);
        titleView = view.internalFindViewById(R.id.tvTitle);
        infoView = view.internalFindViewById(R.id.tvInfo);
        searchEdit = view.internalFindViewById(R.id.search_et_input);
        clearIcon = view.internalFindViewById(R.id.search_iv_delete);
        searchHelper = view.internalFindViewById(R.id.searchHotKeyView);
        searchPanel = view.internalFindViewById(R.id.ll_search_layout);
        searchIcon = view.internalFindViewById(R.id.iv_search);
        View flBg = view.internalFindViewById(R.id.ll_search_background_layout);
        View tv_speech = view.internalFindViewById(R.id.tv_speech);
        View tvScaner = view.internalFindViewById(R.id.tvScaner);
        View addCustomer = view.internalFindViewById(R.id.add_customer);
        View layoutCustomer = view.internalFindViewById(R.id.linearLayout_customer_main);
        View btnUserCenter = view.internalFindViewById(R.id.btnUserCenter);

        if (routeButton != null) {
            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The route chooser opens only while the first tab (the customer list added
                    // further down) is visible.
                    if (tabFragments.get(0).isVisible()) {
                        chooseRoute();
                    }
                }
            });
        }
        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSearchField();
                    showSearchPanel();
                }
            });
        }
        if (flBg != null) {
            flBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearchPanel();
                }
            });
        }
        if (searchEdit != null) {
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSearchPanel();
                }
            });
        }
        if (clearIcon != null) {
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Two-stage clear: the first tap empties the text, a tap on an already empty
                    // field collapses the search field back to the search icon and hides the
                    // panel.
                    if (searchEdit.getText().length() > 0) {
                        searchEdit.setText("");
                    } else {
                        searchEdit.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        clearIcon.setVisibility(View.GONE);
                        hideSearchPanel();
                    }
                }
            });
        }
        if (tv_speech != null) {
            tv_speech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The voice dialog is shown only when requestAudioPermission returns true; its
                    // result goes back to this fragment through PopupDismissListener.
                    if (activity.requestAudioPermission()) {
                        final VoiceInputDialog voiceDialog = VoiceInputDialog.newInstance();
                        voiceDialog.labels = new String[]{"我在倾听..."};
                        voiceDialog.items = new String[]{"我在听，试着说...", "请说出门店的名称，如..."};
                        voiceDialog.values = new String[]{"某某超市", "某某批发超市"};
                        voiceDialog.resultCallback = new PopupDismissListener(CustomerMainFragment.this);
                        voiceDialog.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (tvScaner != null) {
            tvScaner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseFragment) tabFragments.get(currentTab)).onShake();
                }
            });
        }
        if (addCustomer != null) {
            addCustomer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding a customer is allowed only while the current customer id equals the
                    // empty GUID, that is, no store visit is in progress; otherwise a toast asks
                    // the user to leave the store first.
                    if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {
                        AddCustomerFragment dialoger = CustomerListFragment4.newInstance();
                        activity.pushFragment(dialoger, false);
                    } else {
                        UiHelper.showToast("请先离店再添加客户");
                    }
                }
            });
        }
        if (layoutCustomer != null) {
            layoutCustomer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes null where the customer receiver passes its broadcast intent.
                    openCustomer(null);
                }
            });
        }
        if (btnUserCenter != null) {
            btnUserCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserCenter();
                }
            });
        }

        // The route and badge tab buttons share one width of a third of the display width, e.g.
        // 1080 px wide gives 360 px each; the calls below require these views to exist in the
        // layout.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels / 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        routeButton.setLayoutParams(params);
        routeButton.setOnDrawableRightClickListener(this::chooseRoute);
        badgeTabButton.setLayoutParams(params);
        // alignTabIndicator runs on every global layout pass of the badge tab button, not only the
        // first.
        badgeTabButton.getViewTreeObserver().addOnGlobalLayoutListener(this::alignTabIndicator);
        tabGroup.setOnCheckedChangeListener(this::onTabChecked);

        CustomerSelectFragment child = CustomerListFragment2.createPageFragment(activity);
        CustomerLineMapFragment linemap = LineMapFragment.newInstance(activity);

        // Insertion order fixes the tab indices: 0 is the customer list and 1 the line map, and
        // currentTab indexes into this list.
        tabFragments.add(child);
        tabFragments.add(linemap);

        currentTab = 0;
        switchFragment();

        updateBadge();
        infoView.setSelected(true);
        titleView.setSelected(true);
        // With no route chosen the label is the current weekday followed by "线路"; otherwise it is
        // the series name looked up for the route id.
        if (AppConfig.getRouteId().equals(GuidHelper.emptyGuid())) {
            routeButton.setText(String.format("%s线路", DateUtils.getWeekDay(DateUtils.getNowDateTime())));
        } else {
            routeButton.setText(SalesQueries.getSeriesName(AppConfig.getRouteId()));
        }

        // Reopen the customer's home page if a store visit was started today and not left yet
        if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
            // The visit is resumed only if an arrival record exists, its arrival time is on
            // today's date and the customer detail query returns at least one row; each other path
            // calls resetCustomer.
            ArrivalStore arrival = AppConfig.loadArrival();
            if (arrival != null) {
                Date begin = new Date(arrival.arrivalTime);
                if (DateUtils.compareDays(DateUtils.now(), begin) == 0) {
                    Table info = SalesQueries.loadCustomerDetail(AppConfig.getCustomerId());
                    if (info.getRowCount() > 0) {
                        // Saves a new visit record and keeps its id in AppConfig.uuidSession; the
                        // last argument is 0 when the salesman can print orders and 1 otherwise.
                        AppConfig.uuidSession = SalesQueries.saveVisitRecord(UserSession.salesmanGuid, AppConfig.getCustomerId(),
                                UserSession.canPrintOrder ? 0 : 1);

                        Row current = info.getRow(0);
                        // The detail table becomes the customer list and its first row the current
                        // customer.
                        AppConfig.customerList = info;
                        AppConfig.currentCustomer = current;

                        HomeFragment2 dialog = HomeFragment2.newInstance(activity);
                        // Marks the home fragment as resuming an existing visit rather than
                        // starting a new one.
                        dialog.resumeVisit = true;
                        dialog.newVisit = false;
                        AppConfig.setJeHandler(dialog);
                        activity.pushFragment(dialog, false);
                    } else {
                        AppConfig.resetCustomer();
                    }
                } else {
                    AppConfig.resetCustomer();
                }
            } else {
                AppConfig.resetCustomer();
            }
        }
        attachFocusListeners(new EditText[]{searchEdit});
        // Hot keys use this command key; a tapped hot key is handled by ContentTextSetter.
        searchHelper.setCommandKey("khcx_bf");
        searchHelper.setHotKeyClickListener(new ContentTextSetter(this));
        EditTextDelayOnChanged searchInput = searchEdit;
        DelayedTextChangeListener watcher = new DelayedTextChangeListener(this);
        // The search field is given a 500 ms delay and DelayedTextChangeListener as its delay
        // listener.
        searchInput.delayMillis = 500;
        searchInput.delayListener = watcher;
        searchEdit.setOnFocusChangeListener(this::onSearchFocusChange);
    }

    /**
     * Adds the actions to each filter before super.onCreate and before registering, so every
     * receiver is registered with its full action set; the basedata receiver answers two actions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while registering it as view listener
        // The previous notifier must be restored at the end even though registration is done.
        // Moving the restore earlier would leave this fragment's binder global for other
        // fragments.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        customerFilter.addAction("action.ixrilor.JumpToInStoreCustomerInformation");
        lineRouteFilter.addAction("action.ixrilor.selectLineRoute");
        inStoreFilter.addAction("action.ixrilor.inStore");
        basedataFilter.addAction("action.ixrilor.basedataDownloadFinish");
        basedataFilter.addAction("action_new_order");
        titleFilter.addAction("action.ixrilor.customerMainTitleChanged");
        super.onCreate(savedInstanceState);
        // Receivers are registered on the activity, so the same objects must be unregistered in
        // onDestroy.
        getActivity().registerReceiver(customerReceiver, customerFilter);
        getActivity().registerReceiver(lineRouteReceiver, lineRouteFilter);
        getActivity().registerReceiver(inStoreReceiver, inStoreFilter);
        getActivity().registerReceiver(basedataReceiver, basedataFilter);
        getActivity().registerReceiver(titleReceiver, titleFilter);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass's view when it supplies one, otherwise inflates
        // fragment_customer_main.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_customer_main, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after rootView is set in onCreateView, since the lookups in onViewChanged go
        // through rootView.
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters exactly the receivers registered in onCreate; Android throws
        // IllegalArgumentException for a receiver that is not registered.
        getActivity().unregisterReceiver(customerReceiver);
        getActivity().unregisterReceiver(lineRouteReceiver);
        getActivity().unregisterReceiver(inStoreReceiver);
        getActivity().unregisterReceiver(basedataReceiver);
        getActivity().unregisterReceiver(titleReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every bound view so the fragment holds no reference to the destroyed view
        // hierarchy; the receivers' null checks depend on titleView and infoView being cleared
        // here.
        rootView = null;
        tabGroup = null;
        routeButton = null;
        badgeTabButton = null;
        dealTabButton = null;
        badgeView = null;
        titleView = null;
        infoView = null;
        searchEdit = null;
        clearIcon = null;
        searchHelper = null;
        searchPanel = null;
        searchIcon = null;
    }
}
