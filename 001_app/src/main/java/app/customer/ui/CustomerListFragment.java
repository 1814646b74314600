/*
 * Customer list screen built on StaffListFragment that binds its widgets through an
 * OnViewChangedNotifier. onCreate registers the fragment as listener and sets up two broadcast
 * receivers. onCreateView keeps the root view, and onViewCreated fires the notifier so that
 * onViewChanged can look up every widget and wire the clicks, the pull-to-refresh header and the
 * delayed search box. refreshList, refreshData and loadData hand the base work to
 * BackgroundExecutor and pass any failure to the default uncaught handler. The receivers live from
 * onCreate to onDestroy, and the widget references live from onViewChanged to onDestroyView.
 */
package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.sales.SearchHistory;
import app.ui.dialog.VoiceInputDialog;
import app.config.AppConfig;

import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Customer list built on StaffListFragment; views are looked up through the a/b finder interfaces
 * and notifier OnViewChangedNotifier.
 */
public final class CustomerListFragment extends StaffListFragment implements HasViews, OnViewChangedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView. While it is null, every lookup through
     * internalFindViewById gives null.
     */
    public View rootView;
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups made before the view exists, or after it is destroyed, return null instead of
        // throwing. This is why onViewChanged checks its optional views for null.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    //广播接收器
    public final IntentFilter downloadFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * Fires when the base data download finishes and only runs checkPermission again. The boolean
     * it returns is ignored here.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkPermission();
        }
    };

    public final IntentFilter customerFilter = new IntentFilter();
    /**
     * The int extra broadcastFlag goes straight to refreshList, with 1 used when the broadcast has
     * no such extra. The refresh itself then runs on the background executor.
     */
    public final BroadcastReceiver customerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList(intent.getIntExtra("broadcastFlag", 1));
        }
    };

    //页面创建时的初始化工作
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier as the current OnViewChangedNotifier.b while it registers itself and the
        // base class initialises, then restores the previous one.
        OnViewChangedNotifier notifier = viewChangedNotifier;
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        // Registering before any view exists lets the notifyViewChanged call in onViewCreated
        // reach onViewChanged on this fragment.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each filter gets its action before registerReceiver, because an IntentFilter with no
        // action matches no intent.
        downloadFilter.addAction("action.ixrilor.basedataDownloadFinish");
        customerFilter.addAction("action.ixrilor.newCustomerList");
        super.onCreate(savedInstanceState);
        // The receivers are registered on the host activity after super.onCreate, so the fragment
        // must already be attached. Each registration is undone in onDestroy.
        getActivity().registerReceiver(downloadReceiver, downloadFilter);
        getActivity().registerReceiver(customerReceiver, customerFilter);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void refreshList(final int h) {
        // Wraps the base refresh in a BackgroundExecutor task; any Throwable goes to the default uncaught
        // handler instead of being lost.
        BackgroundExecutor.Task wrapper = new BackgroundExecutor.Task("", 0 , "") {
            @Override
            public void execute() {
                try {
                    // Calls the StaffListFragment version with the same flag, so the base refresh
                    // runs on the executor's thread and not on the caller's.
                    CustomerListFragment.super.refreshList(h);
                } catch (Throwable unhandledException) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), unhandledException);
                }
            }
        };
        BackgroundExecutor.execute(wrapper);
    }

    @Override
    public void refreshData() {
        // Same wrapping as refreshList, applied to the base refreshData, so a failure there also
        // reaches the default uncaught handler.
        BackgroundExecutor.Task wrapper = new BackgroundExecutor.Task("", 0 , "") {
            @Override
            public void execute() {
                try {
                    CustomerListFragment.super.refreshData();
                } catch (Throwable unhandledException) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), unhandledException);
                }
            }
        };
        BackgroundExecutor.execute(wrapper);
    }

    //初始化
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whatever the base class returns is kept as rootView, so internalFindViewById searches
        // that hierarchy.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may not supply HasViews view; this layout is the fallback.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_customer_list, container, false);
        }
        return rootView;
    }

    //销毁时注销所有广播接收器
    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy pairs off both registrations from onCreate while
        // getActivity still returns the host.
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(customerReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every widget reference lets the destroyed view hierarchy be released. A
        // recreated view fills the references again through onViewCreated and onViewChanged.
        rootView = null;
        listView = null;
        countText = null;
        letterBar = null;
        letterHint = null;
        contentLayout = null;
        noPermissionLayout = null;
        noPermissionText = null;
        refreshLayout = null;
        searchIcon = null;
        searchEdit = null;
        clearIcon = null;
        hotKeyView = null;
        rootLayout = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // super runs first, and rootView was already set in onCreateView, so the lookups triggered
        // by the notifier can find the widgets.
        super.onViewCreated(view, savedInstanceState);
        //初始化所有控件
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Widgets kept in fields and local views are both fetched here. refreshLayout, searchEdit
        // and hotKeyView are used below without null checks, so the layout must contain them. The
        // guarded views may be absent.
        listView = finder.internalFindViewById(R.id.recyclerView_customerList);
        countText = finder.internalFindViewById(R.id.lblMessage);
        letterBar = finder.internalFindViewById(R.id.rightTool);
        letterHint = finder.internalFindViewById(R.id.txtPopUp);
        contentLayout = finder.internalFindViewById(R.id.fl_main);
        noPermissionLayout = finder.internalFindViewById(R.id.ll_load);
        noPermissionText = finder.internalFindViewById(R.id.tvLoading);
        refreshLayout = finder.internalFindViewById(R.id.ssrl);
        searchIcon = finder.internalFindViewById(R.id.iv_search);
        searchEdit = finder.internalFindViewById(R.id.search_et_input);
        clearIcon = finder.internalFindViewById(R.id.search_iv_delete);
        hotKeyView = finder.internalFindViewById(R.id.searchHotKeyView);
        rootLayout = finder.internalFindViewById(R.id.ll_search_layout);
        View userCenterViewButton = finder.internalFindViewById(R.id.btnUserCenter);
        View userCenterViewTitle = finder.internalFindViewById(R.id.textView_title_userCenter);
        View searchBackgroundLayout = finder.internalFindViewById(R.id.ll_search_background_layout);
        View speekView = finder.internalFindViewById(R.id.tv_speech);
        View newAddCustomerView = finder.internalFindViewById(R.id.textView_newAddCustomer);

        if(userCenterViewButton != null){
            userCenterViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserCenter();
                }
            });
        }
        if(userCenterViewTitle != null){
            userCenterViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserCenter();
                }
            });
        }
        if(searchIcon != null){
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the search icon opens the search UI and then the loading state.
                    // Tapping the search background only hides loading, and tapping the edit box
                    // only shows it.
                    showSearch();
                    showLoading();
                }
            });
        }
        if(searchBackgroundLayout != null){
            searchBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLoading();
                }
            });
        }
        if(searchEdit != null){
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                }
            });
        }
        if(clearIcon != null){
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With trimmed text present, the clear icon records the search and resets the
                    // list. With empty text, it collapses the search box back to the icon and
                    // hides loading.
                    if (ValueHelper.editTrimmedLength(searchEdit) > 0) {
                        // createCounter is asked for an existing entry matching this text under
                        // the ygcx key. If it returns null, a new xs_searchHistory row is inserted
                        // with a fresh id, the trimmed text, a time value and sypl set to 1.
                        // Otherwise the existing entry, its useCount and 1 go to setCounterSum.
                        SearchHistory history = ValueHelper.createCounter(searchEdit, "ygcx");
                        if (history == null) {
                            UUID id = ValueHelper.currentUuid();
                            String searchValue = ValueHelper.trimmedChangedText(searchEdit);
                            ContentValues vals = new ContentValues();
                            ValueHelper.putUuidValues(id, vals, "id", "lx", "ygcx");
                            ValueHelper.putValuesWithTime(vals, "gjz", searchValue, "gxsj");
                            vals.put("sypl", "1");
                            DbUtils.insert("xs_searchHistory", vals);
                        } else
                            ValueHelper.setCounterSum(history.useCount, 1, history);
                        // Clearing the text and calling loadStaff with an empty filter brings back
                        // the full list after the search is recorded.
                        searchEdit.setText("");
                        loadStaff("");
                    } else {
                        searchEdit.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        clearIcon.setVisibility(View.GONE);
                        hideLoading();
                    }
                }
            });
        }
        if(speekView != null){
            speekView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //在录音之前判断和获取权限
                    if (activity.requestAudioPermission()) {
                        //创建语音输入布局
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        // The dialog gets three string arrays. The labels go to labels, hintItems
                        // goes into items, and the example names go into values.
                        String[] labels = {"我在倾听..."};
                        String[] hintItems = {"我在听，试着说...", "请说出门店的名称，如..."};
                        String[] items = {"某某超市", "某某批发超市"};
                        dialog.labels = labels;
                        dialog.items = hintItems;
                        dialog.values = items;
                        // The dialog opens only when requestAudioPermission returns true. Its
                        // result is handed to a TextCallback built around this fragment.
                        dialog.resultCallback = new TextCallback(CustomerListFragment.this);
                        dialog.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        //新增客户的点击事件
        if(newAddCustomerView != null){
            newAddCustomerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding is allowed only when the current customer id compares equal to the
                    // empty GUID. Otherwise a toast asks the user to leave the store first.
                    if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {
                        AddCustomerFragment fragment = CustomerListFragment4.newInstance();
                        activity.pushFragment(fragment, false);
                    } else {
                        UiHelper.showToast("请先离店再添加客户");
                    }
                }
            });
        }

        //判断是否有权限，如果有权限，pendingLoad=true
        if (checkPermission())
            this.pendingLoad = true;

        //添加刷新监听事件
        refreshLayout.setOnPullRefreshListener(this);
        //下拉操作添加自定义头部View
        View headView = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
        // The header is inflated without a parent. It starts with the down arrow and its pull
        // prompt visible and the progress view hidden.
        View pbView = headView.findViewById(R.id.pb_view);
        refreshText = headView.findViewById(R.id.text_view);
        refreshText.setText("下拉数据下载");
        refreshArrow = headView.findViewById(R.id.image_view);
        refreshArrow.setVisibility(View.VISIBLE);
        refreshArrow.setImageResource(R.drawable.down_arrow);
        pbView.setVisibility(View.GONE);
        //将自定义View添加到头部刷新
        refreshLayout.setHeaderView(headView);

        //为搜索框注册焦点监听
        attachFocusListeners(new EditText[]{searchEdit});
        //设置热键命令key
        hotKeyView.setCommandKey("ygcx");
        //热键点击事件
        hotKeyView.setHotKeyClickListener(new StatusTextListener2(this));
        //添加延迟搜索
        SearchTextWatcher5 delayListener = new SearchTextWatcher5(this);
        // The delay and its listener are fields on the search box itself, so searchEdit must be a
        // custom edit type. Text changes reach SearchTextWatcher5 through these fields with a 500
        // ms delay.
        searchEdit.delayMillis = 500;
        searchEdit.delayListener = delayListener;
        //注册获取焦点监听事件
        searchEdit.setOnFocusChangeListener(this::onFocusChanged);
    }

    //加载数据时调用
    @Override
    public void loadData() {
        // Loads the list with an empty filter on the executor, forwarding any failure to the
        // default uncaught handler as refreshList does.
        BackgroundExecutor.Task wrapper = new BackgroundExecutor.Task("", 0 , "") {
            @Override
            public void execute() {
                try {
                    CustomerListFragment.this.loadStaff("");
                } catch (Throwable unhandledException) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), unhandledException);
                }
            }
        };
        BackgroundExecutor.execute(wrapper);
    }
}
