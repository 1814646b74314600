/*
 * Drives a product-selection screen that turns a customer's borrowed or returned goods into an
 * order. It shows categories, products and a cart, and offers text, barcode and voice search.
 * onCreate builds the adapters, creates new sale and return order ids, and registers a receiver
 * that refreshes the totals. onCreateView supplies the root view, and onViewCreated fires the
 * injector so that onViewChanged binds the views, wires the listeners and, if the permission
 * checks pass, loads categories, products and the cart. onDestroyView drops the view references,
 * onDestroy unregisters the receiver, and submitOrder sends the superclass submit to a background
 * executor.
 */
package app.refund2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;


import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.CategoryAdapter;
import app.adapter.ProductAdapter2;
import app.adapter.SaleRowAdapter3;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog.ConfirmDialogBuilder;
import app.ui.dialog.VoiceInputDialog;
import app.checkout.en.SalesCartFragment;
import app.order.calculate.ProductSelectionFragment;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;
import app.config.AppConfig;
import app.config.DocumentStatus;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.ui.list.BadgeView;
import app.data.Row;
import app.data.Table;


import java.util.UUID;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import app.main.client.settings.PrinterHelper;

/**
 * Implements HasViews so the injector can find views through internalFindViewById, and
 * OnViewChangedListener so that it receives onViewChanged once the view exists.
 */
public final class ReturnOrderProductFragment extends SalesOrderFragment implements HasViews, OnViewChangedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; view lookups return null while it is null.
     */
    public View rootView;
    /**
     * Holds this fragment as a listener after onCreate registers it, and onViewCreated tells it to
     * fire.
     */
    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    /**
     * onCreate adds two actions to the filter before registering the receiver with it.
     */
    public final IntentFilter updateFilter = ValueHelper.newEmptyIntentFilter();

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy; a broadcast for either
     * action recalculates the statistics.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStatistics();
        }
    };

    /**
     * Runs after onViewCreated, when rootView is set; each lookup returns null if the id is not in
     * the layout, which is why most listeners are attached only after a null check.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        this.rootLayout = finder.internalFindViewById(R.id.contentMain);
        this.backButton = finder.internalFindViewById(R.id.textView_title_back);
        this.cartButton = finder.internalFindViewById(R.id.button_bageView_shoppingCar);
        this.statisticsView = finder.internalFindViewById(R.id.statisticsQuantity);
        this.totalAmountText = finder.internalFindViewById(R.id.tvAmountCount);
        this.paymentButton = finder.internalFindViewById(R.id.btn_payment);
        this.categoryList = finder.internalFindViewById(R.id.lv_product_category);
        this.productGrid = finder.internalFindViewById(R.id.gridList);
        this.cartIcon = finder.internalFindViewById(R.id.image_shopping_cart);
        this.leftPanel = finder.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        this.rightPanel = finder.internalFindViewById(R.id.rl_shopping_cart);
        this.dropdownContainer = finder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        this.searchPanel = finder.internalFindViewById(R.id.relative_stock_out_permissions);
        this.hintText = finder.internalFindViewById(R.id.text_stock_out_loading);
        this.searchIcon = finder.internalFindViewById(R.id.iv_search);
        this.searchInput = finder.internalFindViewById(R.id.search_et_input);
        this.searchDeleteIcon = finder.internalFindViewById(R.id.search_iv_delete);
        this.hotKeyView = finder.internalFindViewById(R.id.searchHotKeyView);
        this.popupLayout = finder.internalFindViewById(R.id.ll_search_layout);
        final View scanIcon = finder.internalFindViewById(R.id.miScan);
        final View searchBackgroundIcon = finder.internalFindViewById(R.id.ll_search_background_layout);
        final View speechView = finder.internalFindViewById(R.id.tv_speech);
        if (cartIcon != null) {
         cartIcon.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 switchToCart();
             }
         });
        }
        if (paymentButton != null) {
          paymentButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Drops taps that come too close together, or that come while a submit is in
                 // flight; isSubmitting is set before submitOrder starts.
                 if (UiHelper.isShortInterval() || isSubmitting) {
                     return;
                 }
                 // The fixed UUID identifies the cart view. Example: the cart has 3 rows and a
                 // product category is showing, so the first tap switches to the cart and shows a
                 // toast, and a second tap submits. With an empty cart, a message is shown
                 // instead.
                 if (currentCategoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
                     isSubmitting = true;
                     UiHelper.showLoading(activity, "数据提交", "正在提交,请稍候...");
                     submitOrder();
                 } else {
                     if (getCartTable().getRowCount() > 0) {
                       currentCategoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                       refreshProducts();
                       UiHelper.showToast(activity, R.string.in_cart_message);
                     } else {
                         UiHelper.showMessage(activity, "请录入要销售的产品信息！");
                     }
                 }
             }
         });
        }
        if (scanIcon != null) {
        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier barcode before the activity starts a new scan.
                barcodeInput = null;
                activity.startScan();
            }
        });
        }
        if (backButton != null) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
        }
        if (searchIcon != null) {
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchMode();
                showLoading();
            }
        });
        }
        if (searchBackgroundIcon != null) {
        searchBackgroundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });
        }
        if (searchInput != null) {
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
            }
        });
        }
        if (searchDeleteIcon != null) {
        searchDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while text is present only clears the text; a tap on an empty box closes
                // search by hiding the input and the delete icon and showing the search icon
                // again.
                if (searchInput.getText().length() > 0) {
                    searchInput.setText("");
                } else {
                    searchInput.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    searchDeleteIcon.setVisibility(View.GONE);
                    hideLoading();
                }
            }
        });
        }
        if (speechView != null) {
          speechView.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // The voice dialog opens only when the permission check returns true,
                             // and its result comes back through a SelectionResultListener bound
                             // to this fragment.
                             if (activity.checkRecordPermission()) {
                                 VoiceInputDialog voiceDialog = VoiceInputDialog.newInstance();
                                 voiceDialog.resultListener = new SelectionResultListener(ReturnOrderProductFragment.this);
                                 voiceDialog.showDialog(
                                         getChildFragmentManager(),
                                         "voice"
                                 );
                             }
                         }
                     });
        }
        if (categoryList != null) {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing selectedName and setting selectedPosition moves the highlight to the
                // tapped row when the adapter redraws.
                categoryAdapter.selectedName = "";
                categoryAdapter.selectedPosition = position;
                categoryAdapter.notifyDataSetChanged();
                Row row = categoryAdapter.getItem(position);
                // The tapped row's id column becomes the current category, and any selected item
                // is reset to the empty GUID.
                currentCategoryId =  row.getUuid(row.table.getFieldIndex("id"));
                selectedItemId = GuidHelper.emptyGuid();
                // The two special category ids open the dropdown through selectCategory with the
                // stored position; any other id reloads the product list and hides the dropdown.
                if (currentCategoryId.equals(AppConfig.uuidAlpha) || currentCategoryId.equals(AppConfig.uuidTau)) {
                    selectedPosition = position;
                    selectCategory(position);
                } else {
                    refreshProducts();
                    dropdownContainer.setVisibility(View.GONE);
                }
            }
        });
        }
        backButton.title.setText("借货/退货转订还货");
        backButton.setSubtitle(customerInfo.name);
        backButton.setSelected(true);
        shakeEnabled = true;
        // When sync is not WiFi-only and no main brand is found, message 8 goes to uiHandler and
        // setup stops here, before any adapter or list is built.
        if (!UserSession.isSyncWifiOnly && SalesQueries.getMainBrand() == null) {
            uiHandler.sendEmptyMessage(8);
            return;
        }
        // The product adapter is given the cart table, the shop-click listener, and a scan
        // callback that writes into the search box.
        productAdapter = new SaleRowAdapter3(activity);
        productAdapter.saleDataTable = getCartTable();
        productAdapter.onShopClickListener =  popupClickListener;
        productAdapter.scanReadListener = this::setSearchInput;
        fragmentHost = activity.getSupportFragmentManager();
        cartBadge = new BadgeView(activity, cartButton);
        cartBadge.setBadgeBackgroundColor(ContextCompat.getColor(activity, R.color.pd_kui));
        cartBadge.setTextSize(DimenUtil.getDimen(activity, R.dimen.badge_size));
        cartBadge.setBadgePosition(2);
        unitSaleEnabled = UserSession.isDdwxsEnabled(AppConfig.getCustomerId());
        productAdapter.customerInfo = customerInfo;
        areaId = SalesQueries.getCustomerBmqyId(customerInfo.id);
        // Categories, products and the dropdown are set up only when both static checks return
        // true; otherwise the lists are left without adapters.
        boolean noPermission = SalesCartFragment.hasReturnPermission();
        boolean priceAllowed = ProductSelectionFragment.isPriceFieldAllowed();
        if(noPermission && priceAllowed) {
           // The customerId field takes salesmanId when a download is busy and the division is not
           // the empty GUID, and companyId otherwise.
           customerId = UserSession.isDownloadBusy && !UserSession.divisionId.equals(GuidHelper.emptyGuid()) ? UserSession.salesmanId :  UserSession.companyId;
           Table promData = SalesQueries.findItemsByIdList(UserSession.defaultPriceCode, 0, DocumentStatus.XSLX, 1);
           pendingTable = promData;

           // This local customerId shadows the field, so loadCategories gets both the customer's
           // own id and the field chosen above.
           UUID customerId = customerInfo.id;
           boolean isSalesmanOrBili = UserSession.isSalesmanMode || saleTypeIndex == 4;
           boolean isPaused = UserSession.isPaused;
           Table categoryData = SalesQueries.loadCategories(customerId, this.customerId,  saleTypeIndex,isSalesmanOrBili, false,isPaused);
            // Resets the selection: no dropdown position, and the first category is highlighted.
            // When a first row exists, its id becomes the current category before the products
            // load.
            selectedPosition = -1;
            categoryAdapter.selectedPosition = 0;
            categoryAdapter.table = categoryData;
            categoryAdapter.clear();
            categoryAdapter.addAll(categoryData.rows);
            categoryList.setAdapter(categoryAdapter);
            Row row = categoryAdapter.getItem(0);
            if (row != null) {
                currentCategoryId = row.getUuid( row.table.getFieldIndex("id"));
            }
            selectedItemId = GuidHelper.emptyGuid();
            refreshProducts();
            refreshStatistics();
            dropdownContainer.setVisibility(View.GONE);
            // The dropdown fragment uses the promotionAdapter built in onCreate and is placed into
            // the dropdown frame, which starts out hidden.
            PopupCategoryFragment popupFragment = ListSelectorFragment.newInstance();
            popupFragment.adapter = promotionAdapter;
            popupFragment.itemClickListener = this::onDropdownItemClick;
            popupFragment.clickListener = this::hideDropdown;
            ValueHelper.addFragment(fragmentHost, R.id.popuWindowCategory_frameLayout, popupFragment);
            categoryAdapter.clickListener =  this::onCategoryTagClick;
            BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart);
            cartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);
            // Products are shown in a vertical linear list, and swipe gestures on rows are handled
            // by a SwipeCallback over the product adapter.
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            productGrid.setLayoutManager(layoutManager);
            productGrid.setAdapter(productAdapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeCallback( productAdapter));
            itemTouchHelper.attachToRecyclerView(productGrid);
            PrinterHelper component = CurrentApplication.getAppComponent();
            // The intro dialog appears until the preference xs_thzdh_info_close is true. It cannot
            // be cancelled, and its neutral button is handled by ReceiptCloseCheckListener.
            if (!component.preferences.getBoolean("xs_thzdh_info_close", false)) {
                ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialogBuilder(activity);
                confirmDialogBuilder.setMessage(R.string.info_thzdh_msg);
                confirmDialogBuilder.title = "借货/退货转订还货";
                confirmDialogBuilder.setPositiveButton(R.string.ok);
                String description2 = getResources().getString(R.string.label_bzxs);
                confirmDialogBuilder.cancelable = false;
                confirmDialogBuilder.neutralText = description2;
                confirmDialogBuilder.neutralListener = new ReceiptCloseCheckListener(this);
                confirmDialogBuilder.show();
            }
            attachFocusListeners(new EditText[]{ searchInput});
             hotKeyView.setCommandKey("cpcx_yh");
            hotKeyView.setHotKeyClickListener(new TextUpdateCallback(this));
            // The search box waits 500 ms before calling DelayedSearchWatcher, so a search does
            // not run on every key press.
            EditTextDelayOnChanged command = searchInput;
            DelayedSearchWatcher searchTask = new DelayedSearchWatcher(this);
            int optionValue = 500;
            command.delayMillis = optionValue;
            command.delayListener = searchTask;
            searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);
            // offer to reload products kept from an earlier session for this customer
            if (AppConfig.pricingRecord == null && DbUtils.queryBoolean("select 1 from XS_CKCBTemp where khid = ? and djdymk = ? ",  new String[]{customerInfo.id.toString(), "退货转订货"}) &&  shoppingCart.getRowCount() < 1) {
                // Touching outside does not close the dialog, and the positive button runs
                // loadReturnOrder. Choosing cancel does not open the cart, because switchToCart
                // runs only in the else branch.
                ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity);
                dialog.title = "提示";
                dialog.message = "有已添加的产品，是否加载？";
                dialog.positiveText = "加载";
                dialog.negativeText = "取消";
                dialog.canceledOnTouchOutside = false;
                dialog.positiveListener = this::loadReturnOrder;
                dialog.show();
            } else {
                switchToCart();
            }
        }
    }

  /**
   * The adapters and the two new order ids are created before super.onCreate; the receiver is
   * registered after it.
   */
  @Override
    public void onCreate(Bundle savedInstanceState) {
        // this fragment's notifier is current while the superclass is created
        OnViewChangedNotifier originalInjector = OnViewChangedNotifier.replaceNotifier(this.viewInjector);
        OnViewChangedNotifier injectorToUse = this.viewInjector;
        // The static slot the current notifier is swapped to this fragment's injector only for the rest of
        // onCreate, including super.onCreate, and the previous value is restored at the end.
        OnViewChangedNotifier.replaceNotifier(injectorToUse);
        // Registers this fragment with the current notifier, which is viewInjector at this point,
        // so notifyViewChanged later calls onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        categoryAdapter = new CategoryAdapter(getActivity() , this);
        promotionAdapter = new ProductAdapter2(getActivity(), this);
        this.updateFilter.addAction("com.ixrilor.action.cx_update");
        this.updateFilter.addAction("com.ixrilor.action.ptcp_update");
        // Each time the fragment is created it gets new ids for both the sale order and the return
        // order.
        saleOrderId = GuidHelper.generateGuidNow();
        returnOrderId = GuidHelper.generateGuidNow();
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        getActivity().registerReceiver(updateReceiver, updateFilter);
        OnViewChangedNotifier.replaceNotifier(originalInjector);
    }

    /**
     * Returns null before onCreateView and after onDestroyView. The cast to T is unchecked, so a
     * wrong target type fails only where the caller uses the result.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = rootView;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is used when it returns one; otherwise the layout is inflated
        // without attaching it, so the container attaches the returned view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.select_product_tuihuo_2_dinghuo, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration made after super.onCreate.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Clears the bound view fields so the fragment does not hold on to the destroyed view tree;
     * they are bound again on the next onViewChanged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.rootLayout = null;
        this.backButton = null;
        this.cartButton = null;
        this.statisticsView = null;
        this.totalAmountText = null;
        this.paymentButton = null;
        this.categoryList = null;
        this.productGrid = null;
        this.cartIcon = null;
        this.dropdownContainer = null;
        this.searchIcon = null;
        this.searchInput = null;
        this.searchDeleteIcon = null;
        this.hotKeyView = null;
        this.popupLayout = null;
    }

   @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after super.onViewCreated, when rootView is set, so lookups in onViewChanged
        // find the views.
        viewInjector.notifyViewChanged(this);
    }

    /**
     * The payment click calls this on the UI thread, and the work is moved to a background thread.
     */
    @Override
    public void submitOrder() {
        // the superclass submit runs as a queued task
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ReturnOrderProductFragment.super.submitOrder();
                } catch (Throwable e) {
                    // An exception from the submit is passed to the thread's default uncaught
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
