/*
 * Customer-archive screen that wires up the views and buttons of its parent CustomerVisitFragment
 * through the androidannotations view-notification scheme. onCreate swaps in the fragment's own
 * OnViewChangedNotifier just long enough to register itself with it. It also registers a broadcast
 * receiver that republishes four finish actions on EventBus. onCreateView keeps the root view, and
 * onViewCreated fires the notifier, which calls onViewChanged to look up every view through
 * internalFindViewById, attach click handlers and finally call initView. onDestroyView drops every
 * view reference and onDestroy unregisters the receiver.
 */
package app.customer.archive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.dialog.BaseFragment;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.SelectProductWithDataAdapter;
import app.adapter.ExpandableSaleAdapter;
import app.adapter.GroupedSaleAdapter;
import app.adapter.OrderListAdapter;
import app.sales.query.SalesQueries;
import app.config.AppConfig;
import app.config.BillType;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.customer.ui.QrCodeFragment;
import app.customer.ui.StoreMapFragment;
import app.checkout.on.DeliveryOrderFragment;
import app.receipt.ui.ReceiptFragment;
import app.checkout.en.SalesCartFragment;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.greenrobot.eventbus.EventBus;

/**
 * @description 客户档案
 */

public final class CustomerInfoFragment extends CustomerVisitFragment implements HasViews, OnViewChangedListener {
    /**
     * Notifier private to this fragment: onCreate registers the fragment with it and onViewCreated
     * fires it, so onViewChanged runs once for each created view.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    /**
     * Receives its four actions in onCreate, before the receiver is registered with it.
     */
    public final IntentFilter actionFilter = new IntentFilter();

    // 将收到的广播动作转发到 EventBus
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action string is posted; any extras carried by the intent are not
            // forwarded.
            EventBus.getDefault().post(intent.getAction());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so this fragment's
        // notifier is swapped in first and the previous one restored at the end of onCreate,
        // leaving other notifiers untouched.
        OnViewChangedNotifier oldEventBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        pageAdapter = new SelectProductWithDataAdapter(getActivity(), this);
        new ExpandableSaleAdapter(getActivity(), this);
        new OrderListAdapter(getActivity(), this);
        new GroupedSaleAdapter(getActivity(), this);

        /* 更新广播行为回调 */
        actionFilter.addAction("action.ixrilor.sale_finished");
        actionFilter.addAction("action.ixrilor.dinghuo.finished");
        actionFilter.addAction("com.ixrilor.fenxiao.loadonlinebalance.finsh");
        actionFilter.addAction("action.ixrilor.caiwu.shoufukuan.finished");
        super.onCreate(savedInstanceState);
        // Registered on the activity, so it is paired with the unregister call in onDestroy.
        getActivity().registerReceiver(updateReceiver, actionFilter);
        OnViewChangedNotifier.replaceNotifier(oldEventBus);
    }

    public View rootView;

    @Override
    public void loadPhotoFromUrl(final String url, final String path) {
        // Runs the parent's download on the androidannotations background executor with an empty
        // id and serial and no delay. Any Throwable is handed to the default uncaught-exception
        // handler instead of being lost inside the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomerInfoFragment.super.loadPhotoFromUrl(url, path);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadLocalPhoto(final String path) {
        // Always posts the parent's loadLocalPhoto to the UI thread because it touches views, whichever
        // thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CustomerInfoFragment.super.loadLocalPhoto(path);
            }
        }, 0L);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // rootView is null before onCreateView and after onDestroyView, so lookups made then
        // return null; that is why every listener below is attached only after a null check.
        if (rootView == null)
            return null;
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup fills a field inherited from the parent fragment; a cast throws if the
        // layout gives that ID a different view type.
        photoView = (ImageView) hasViews.internalFindViewById(R.id.imageView_customerInfo_photo);
        nameText = (TextView) hasViews.internalFindViewById(R.id.textView_customerInfo_name);
        visitTimesText = (TextView) hasViews.internalFindViewById(R.id.textView_customerInfo_visitDate);
        statusText = (TextView) hasViews.internalFindViewById(R.id.textView_customerInfo_isVisit);
        tabGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rgTab);
        returnButton = (Button) hasViews.internalFindViewById(R.id.button_TX_badgeView);
        orderButton = (Button) hasViews.internalFindViewById(R.id.button_DH_badgeView);
        historyButton = (Button) hasViews.internalFindViewById(R.id.button_CX_badgeView);
        beforeVisitLayout = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayout_customer_button);
        duringVisitLayout = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayout_customer_radioButton);
        addressZoomText = (SingleLineZoomTextView) hasViews.internalFindViewById(R.id.btnBackVisitCustomer);
        codeText = (TextView) hasViews.internalFindViewById(R.id.tv_phone);
        addressText = (TextView) hasViews.internalFindViewById(R.id.tv_address);
        subtitleText = (TextView) hasViews.internalFindViewById(R.id.tv_contacts);
        distanceText = (TextView) hasViews.internalFindViewById(R.id.tv_distance);
        wechatText = (TextView) hasViews.internalFindViewById(R.id.tv_wxbd);
        actionLayout = (LinearLayout) hasViews.internalFindViewById(R.id.ll_bottom_info);
        vipIcon = (ImageView) hasViews.internalFindViewById(R.id.iv_pzt_flag);
        avatarImage = (ImageView) hasViews.internalFindViewById(R.id.iv_wxbd);
        recyclerView = (DelayBindRecyclerView) hasViews.internalFindViewById(R.id.list);

        refreshLayout = (SuperSwipeRefreshLayout) hasViews.internalFindViewById(R.id.ssrlCustomerInfo);
        View ivGps = hasViews.internalFindViewById(R.id.iv_gps);
        View ivPhone = hasViews.internalFindViewById(R.id.iv_phone);

        View btnInStore = hasViews.internalFindViewById(R.id.btnInStore);
        View btnJumpStore = hasViews.internalFindViewById(R.id.btnJumpStore);

        View radBtnXS = hasViews.internalFindViewById(R.id.radBtnXS);
        View radBtnPSRW = hasViews.internalFindViewById(R.id.radBtnPSRW);
        View radBtnDD = hasViews.internalFindViewById(R.id.radBtnDD);
        View radBtnSFK = hasViews.internalFindViewById(R.id.radBtnSFK);
        View ibTXC = hasViews.internalFindViewById(R.id.btnPhoneOrder);
        View ibTXC2 = hasViews.internalFindViewById(R.id.btnPhoneOrder2);

        // The GPS icon and the address text both start navigation to the customer.
        if (ivGps != null) {
            ivGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToCustomer();
                }
            });
        }
        if (addressText != null) {
            addressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToCustomer();
                }
            });
        }
        // The avatar and the WeChat text both open the QR-code page for this customer's id.
        if (avatarImage != null) {
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    QrCodeFragment qrCodeFragment = QrCodeFragment.newInstance();
                    qrCodeFragment.customerId = customer.id;
                    activity.showFragment(qrCodeFragment, false);
                }
            });
        }
        if (wechatText != null) {
            wechatText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    QrCodeFragment qrCodeFragment = QrCodeFragment.newInstance();
                    qrCodeFragment.customerId = customer.id;
                    activity.showFragment(qrCodeFragment, false);
                }
            });
        }
        // The phone icon, the phone text and the contact text all dial the customer.
        if (ivPhone != null) {
            ivPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialPhone();
                }
            });
        }
        if (codeText != null) {
            codeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialPhone();
                }
            });
        }
        if (subtitleText != null) {
            subtitleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialPhone();
                }
            });
        }

        if (photoView != null) {
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Three cases. An empty customer name shows a prompt to swipe the archive
                        // card. A visit in progress for another customer, meaning the current id
                        // is neither the empty GUID nor this customer's id, blocks the photo.
                        // Otherwise, for example with no visit or a visit to this same customer,
                        // the KHDM record page opens.
                        if (AppConfig.getCustomerName().equals("")) {
                            UiHelper.showMessage(activity, "请刷客户档案卡...", new Object[0]);
                        } else if (!(AppConfig.getCustomerId().equals(GuidHelper.emptyGuid()) || AppConfig.getCustomerId().equals(customer.id))) {
                            UiHelper.showToast("当前有正在拜访的客户，无法进行拍照，请先完成目前在拜访的客户。");
                        } else {
                            openRecordPage(BillType.KHDM);
                        }
                    } catch (RuntimeException ex) {
                        UiHelper.showMessage(activity, "拍照失败，请关闭程序后重新登录！", new Object[0]);
                    }
                }
            });
        }
        if (btnInStore != null) {
            btnInStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startVisit();
                }
            });
        }
        if (btnJumpStore != null) {
            btnJumpStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // confirmRevisit is asked only when checkVisitConditions passes. The map page
                    // receives this customer's id as a string under "customer_id", in a Message
                    // left in pendingData.
                    if (checkVisitConditions() && !confirmRevisit()) {
                        BaseFragment fragment = StoreMapFragment.create(activity);
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("customer_id", customer.id.toString());
                        message.setData(data);
                        fragment.pendingData = message;
                        activity.showFragment(fragment, false);
                    }
                }
            });
        }

        if (radBtnXS != null) {
            radBtnXS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both debt checks use the in-visit customer from AppConfig, not this page's
                    // customer. The overdue check runs only if the arrears check returned false,
                    // and either one returning true stops here.
                    if (!SalesQueries.checkCustomerArrears(activity, AppConfig.getCustomerId(), "销售") && !SalesQueries.checkOverdueDebt(activity, AppConfig.getCustomerId(), "销售")) {
                        // A fragment cached in AppConfig.stockRecord is reused when present; on
                        // both paths it is pointed at this page's customer before being shown.
                        SalesCartFragment fragment = AppConfig.stockRecord;
                        if (fragment == null) {
                            fragment = SalesCartFragment.newInstance();
                        }

                        fragment.customer = customer;
                        activity.showFragment(fragment, false);
                    }
                }
            });
        }

        if (radBtnPSRW != null) {
            radBtnPSRW.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delivery tasks need the permission; the new fragment takes the in-visit
                    // customer id from AppConfig.
                    if (DeliveryOrderFragment.hasDeliveryPermission()) {
                        DeliveryOrderFragment fragment = DeliveryOrderFragment.newInstance(activity);
                        fragment.customerId = AppConfig.getCustomerId();
                        activity.showFragment(fragment, false);
                    } else {
                        UiHelper.showNoPermission("您没有配送的权限！", activity);
                    }
                }
            });
        }

        if (radBtnDD != null) {
            radBtnDD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Under the ChunPeisong sale type, ordering is refused with a resource message
                    // before any debt check runs. Otherwise the same two checks as the sale tab
                    // run, with the "申报" label.
                    if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                        UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz, new Object[0]);
                    } else if (!SalesQueries.checkCustomerArrears(activity, AppConfig.getCustomerId(), "申报") && !SalesQueries.checkOverdueDebt(activity, AppConfig.getCustomerId(), "申报")) {
                        // Reuses AppConfig.paymentRecord when it is set; salesOrder is assigned
                        // this customer on both paths.
                        app.sales.order.DeliveryOrderFragment fragment = AppConfig.paymentRecord;
                        if (fragment == null) {
                            fragment = app.sales.order.DeliveryOrderFragment.newInstance();
                            fragment.salesOrder = customer;
                        }

                        fragment.salesOrder = customer;
                        activity.showFragment(fragment, false);
                    }
                }
            });
        }

        if (radBtnSFK != null) {
            radBtnSFK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // As on the other tabs, a cached receipt fragment gets this customer too.
                    ReceiptFragment fragment = AppConfig.accountRecord;
                    if (fragment == null) {
                        fragment = ReceiptFragment.newInstance();
                    }
                    fragment.selectedItem = customer;
                    activity.showFragment(fragment, false);
                }
            });
        }

        if (addressZoomText != null) {
            addressZoomText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing when AppConfig.jeHandler holds no fragment; this is the one
                    // listener here that passes true to showFragment.
                    if (AppConfig.jeHandler != null) {
                        activity.showFragment(AppConfig.jeHandler, true);
                    }
                }
            });
        }

        // Both phone-order buttons open the same page.
        if (ibTXC != null) {
            ibTXC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPhoneOrder();
                }
            });
        }

        if (ibTXC2 != null) {
            ibTXC2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPhoneOrder();
                }
            });
        }

        // Called last, after every field and listener is in place.
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent takes precedence; fragment_customer_info2 is inflated only when
        // the parent returns null. Keeping the view in rootView is what lets internalFindViewById
        // work.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_customer_info2, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged through this fragment's notifier; it has to follow onCreateView so
        // that rootView is already set.
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, before the parent's teardown runs.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes internalFindViewById return null again, and the view fields are
        // released so the fragment, which can outlive its view, holds none of them.
        rootView = null;
        photoView = null;
        nameText = null;
        visitTimesText = null;
        statusText = null;
        tabGroup = null;
        returnButton = null;
        orderButton = null;
        historyButton = null;
        beforeVisitLayout = null;
        duringVisitLayout = null;
        addressZoomText = null;
        codeText = null;
        addressText = null;
        subtitleText = null;
        distanceText = null;
        wechatText = null;
        actionLayout = null;
        vipIcon = null;
        avatarImage = null;
        recyclerView = null;
        refreshLayout = null;
    }
}
