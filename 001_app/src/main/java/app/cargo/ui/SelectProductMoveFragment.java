/*
 * Builds the product-picking screen for a vehicle order and keeps its cart badge, capacity
 * statistics and cart list in step with the order data. onCreate creates the three adapters and
 * registers a broadcast receiver that refreshes the cart badge. onViewCreated fires the view
 * notifier, so onViewChanged looks up every view, wires the click and search listeners, fills the
 * tonnage and volume panels, attaches badges and binds the cart adapter to orderData and the
 * recycler. It then either offers to reload cart rows from a temp table or copies lines from the
 * document that pendingData points to. The receiver lives until onDestroy, and onDestroyView drops
 * every view reference so that a new view can be bound later.
 */
package app.cargo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.DimenUtil;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.adapter.CategoryAdapter;
import app.adapter.ProductListAdapter;
import app.adapter.SaleCartAdapter;
import app.adapter.VariantHolderView;
import app.config.AppConfig;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.ui.dialog.VoiceInputDialog;
import app.ui.dialog.ConfirmDialogBuilder;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;
import app.ui.list.BadgeView;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;


/**
 * Implements HasViews so the notifier can resolve views through internalFindViewById, and
 * OnViewChangedListener so it receives the onViewChanged binding callback.
 */
public final class SelectProductMoveFragment extends CarOrderFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    /**
     * Becomes true only after every click listener in onViewChanged has been attached.
     */
    public boolean viewsInjected = false;
    public final OnViewChangedNotifier holder = new OnViewChangedNotifier();
    /**
     * Starts with no actions; onCreate adds the update action before the receiver is registered
     * with it.
     */
    public final IntentFilter intentFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * Refreshes the cart badge on each update broadcast; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCartBadge();
        }
    };

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Returns null before onCreateView sets rootView and after onDestroyView clears it, so any
        // lookup can yield null; that is why most listener setups in onViewChanged check for null
        // first.
        return this.rootView == null ? null : rootView.findViewById(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static the current notifier is swapped to this fragment's holder for the setup below and restored
        // at the end. The previous value is kept so a holder that is already installed is not
        // lost.
        OnViewChangedNotifier lastBus = OnViewChangedNotifier.replaceNotifier(holder);
        // Registering on the swapped-in notifier is what lets holder.notifyViewChanged later reach
        // onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // The adapters are created here, before any view exists; onViewChanged later attaches
        // listeners, data and the recycler to them.
        productAdapter = new ProductListAdapter(getActivity(), this);
        categoryAdapter = new CategoryAdapter(getActivity(), this);
        saleCartAdapter = new VariantHolderView(getActivity(), this);

        // The action must be added before registerReceiver, because a filter with no actions
        // matches no broadcast.
        intentFilter.addAction("com.ixrilor.action.ptcp_update");
        super.onCreate(savedInstanceState);
        // The receiver is registered on the activity, so onDestroy must unregister it on that same
        // activity.
        getActivity().registerReceiver(updateReceiver, intentFilter);
        OnViewChangedNotifier.replaceNotifier(lastBus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may already return a view; this layout is inflated only when it returns
        // null, with attachToRoot false because the fragment manager adds the view itself.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_select_product_move_new, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate and runs before super.onDestroy, while
        // getActivity still returns the activity.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the old view tree be collected while the fragment
        // instance stays alive; onViewChanged finds them again when a new view is created.
        rootView = null;
        rootLayout = null;
        orderTypeGroup = null;
        orderButton = null;
        dealOrderButton = null;
        tabLayout = null;
        statsView = null;
        amountText = null;
        paymentButton = null;
        categoryList = null;
        productGrid = null;
        cartButton = null;
        cartIcon = null;
        productPanel = null;
        moreIcon = null;
        tonStatsView = null;
        volumeStatsView = null;
        searchIcon = null;
        searchEdit = null;
        searchClearIcon = null;
        emptyView = null;
        cartLayout = null;
        radioTwo = null;
        radioOne = null;
        tabRadio0 = null;
        cartBar = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the view finder, which is the point where all fields
        // and listeners get bound.
        this.holder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // View Id
        rootLayout = viewFinder.internalFindViewById(R.id.contentMain);
        orderTypeGroup = viewFinder.internalFindViewById(R.id.rgTab);
        orderButton = viewFinder.internalFindViewById(R.id.rbOrder_);
        dealOrderButton = viewFinder.internalFindViewById(R.id.rbDealOrder_);
        tabLayout = viewFinder.internalFindViewById(R.id.rl_tab);
        statsView = viewFinder.internalFindViewById(R.id.statisticsQuantity);
        amountText = viewFinder.internalFindViewById(R.id.tvAmountCount);
        paymentButton = viewFinder.internalFindViewById(R.id.btn_payment);
        categoryList = viewFinder.internalFindViewById(R.id.lv_product_category);
        productGrid = viewFinder.internalFindViewById(R.id.gridList);
        cartButton = viewFinder.internalFindViewById(R.id.button_bageView_shoppingCar);
        cartIcon = viewFinder.internalFindViewById(R.id.image_shopping_cart);
        searchBarLayout = viewFinder.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        bottomLayout = viewFinder.internalFindViewById(R.id.rl_shopping_cart);
        productPanel = viewFinder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        moreIcon = viewFinder.internalFindViewById(R.id.menu_more);
        tonStatsView = viewFinder.internalFindViewById(R.id.taskDW);
        volumeStatsView = viewFinder.internalFindViewById(R.id.taskRJ);
        searchIcon = viewFinder.internalFindViewById(R.id.iv_search);
        searchEdit = viewFinder.internalFindViewById(R.id.search_et_input);
        searchClearIcon = viewFinder.internalFindViewById(R.id.search_iv_delete);
        emptyView = viewFinder.internalFindViewById(R.id.searchHotKeyView);
        cartLayout = viewFinder.internalFindViewById(R.id.ll_search_layout);
        radioTwo = viewFinder.internalFindViewById(R.id.rbtn2);
        radioOne = viewFinder.internalFindViewById(R.id.rbtn1);
        tabRadio0 = viewFinder.internalFindViewById(R.id.rbtn0);
        cartBar = viewFinder.internalFindViewById(R.id.print_layout);
        // These four views are only needed to attach listeners, so they are kept as locals rather
        // than fields.
        View scanButton = viewFinder.internalFindViewById(R.id.btnScaner);
        View searchBackgroundLayout = viewFinder.internalFindViewById(R.id.ll_search_background_layout);
        View speechView = viewFinder.internalFindViewById(R.id.tv_speech);
        View titleBackView = viewFinder.internalFindViewById(R.id.textView_title_back);

        if (cartIcon != null) {
            cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCart();
                }
            });
        }

        // 提交订单
        if (paymentButton != null) {
            // Any click is dropped when UiHelper.isLongInterval() returns true. Unless the current
            // category already equals the fixed UUID, the click only switches to the cart. Once it
            // does equal it, the click asks for confirmation, and the dialog result is handed to
            // submitOrder.
            paymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UiHelper.isLongInterval()) return;
                    // If the current tab's table is empty, the loop checks the first radio whose
                    // table has rows. For example, with currentTab 0 empty and tab 1 holding two
                    // rows, radio 1 is checked and orderTable becomes table 1.
                    if (currentCategoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
                        Table orderTable = orderData.getTable(currentTab);
                        if (orderTable.getRowCount() == 0) {
                            for (int i = 0; i < orderTypeGroup.getChildCount(); i++) {
                                orderTable = orderData.getTable(i);
                                if (orderTable.getRowCount() > 0) {
                                    JsonUtil.checkRadio(orderTypeGroup, i);
                                    break;
                                }
                            }
                        }
                        // orderTable is the table for the current tab, or the last one the loop
                        // looked at. If every table is empty it has no rows, and a message is
                        // shown instead of switching to the cart.
                        if (orderTable.getRowCount() > 0) {
                            // Setting the category to the fixed UUID and refreshing the product
                            // list is what shows the cart. The next click on this button then
                            // falls through to the submit dialog.
                            currentCategoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                            sendRefreshProducts();
                            UiHelper.showToast(activity, R.string.in_cart_message);
                        } else {
                            UiHelper.showMessage(activity, "请录入要货申请的产品信息！", new Object[0]);
                        }
                        return;
                    }
                    ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity);
                    dialog.title = "询问";
                    dialog.message = "确认要提交数据吗？";
                    dialog.confirmText = "提交";
                    dialog.resultCallback = result -> submitOrder(result);
                    dialog.cancelStr = "取消";
                    dialog.show();
                }
            });
        }
        if (scanButton != null) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Vibrates as feedback, then starts the scanner through the activity.
                    UiHelper.vibrate();
                    activity.startScan();
                }
            });
        }
        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchBar();
                    showLoadingBar();
                }
            });
        }
        if (searchBackgroundLayout != null) {
            searchBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLoadingBar();
                }
            });
        }
        if (searchEdit != null) {
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoadingBar();
                }
            });
        }
        if (searchClearIcon != null) {
            searchClearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing is done in two steps: the first tap empties the text, and a tap on
                    // an already empty field collapses the search back to its icon.
                    if (searchEdit.getText().length()>0) {
                        searchEdit.setText("");
                    } else {
                        searchEdit.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        searchClearIcon.setVisibility(View.GONE);
                        hideLoadingBar();
                    }
                }
            });
        }
        if (speechView != null) {
            speechView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The voice dialog opens only when requestAudioPermission returns true;
                    // otherwise the click does nothing further here.
                    if (activity.requestAudioPermission()) {
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        // Recognised speech is routed to this fragment through
                        // DelayedSearchListener.
                        dialog.resultListener = new DelayedSearchListener(SelectProductMoveFragment.this);
                        dialog.showDialog(getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (titleBackView != null) {
            titleBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        // more
        if (moreIcon != null) {
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup menu is built on the first tap and reused afterwards. The print
                    // item's checked state is read from the "move_print_receipt" preference only
                    // while the menu is being built.
                    if (printer == null) {
                        printer = new PopupMenu(activity, moreIcon);
                        Menu menu = printer.getMenu();
                        printer.getMenuInflater().inflate(R.menu.select_product_move_menu, menu);
                        MenuItem item = menu.findItem(R.id.miPrintTicket);
                        item.setChecked(PrefsUtils.getBoolean("move_print_receipt"));
                        printer.setOnMenuItemClickListener(new MenuItemClickListener(item));
                    }
                    printer.show();
                }
            });
        }
        if (categoryList != null) {
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectCategory(position);
                }
            });
        }

        viewsInjected = true;
        // The tab row stays visible only when deal orders are enabled and the salesman is bound to
        // a warehouse; if either condition fails, it is hidden.
        if (!UserSession.dealOrderEnabled || !SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
            tabLayout.setVisibility(View.GONE);
        }

        // Vehicle capacities are rounded to two places with HALF_UP before being shown.
        BigDecimal tonnage = UserSession.getVehicleTonnage().setScale(2, RoundingMode.HALF_UP);
        BigDecimal vehicleVolume = UserSession.getVehicleVolume().setScale(2, RoundingMode.HALF_UP);
        // Stock weight is divided by 1000 to get tons, then rounded to three places. For example,
        // 1234.5 becomes 1.2345 and then 1.235. Because 1000 has no prime factors other than 2 and
        // 5, the exact quotient always terminates, so divide without a scale cannot throw.
        BigDecimal weightTons = UserSession.getStockWeight().divide(new BigDecimal("1000.00"));
        BigDecimal roundedWeight = weightTons.setScale(3, RoundingMode.HALF_UP);
        BigDecimal stockVolume = UserSession.getStockVolume().setScale(2, RoundingMode.HALF_UP);
        // The tonnage panel shows vehicle capacity against the loaded stock weight; the volume
        // panel below does the same for cubic volume.
        tonStatsView.setDataWithDefaultFooter(
                "吨位",
                tonnage.doubleValue(),
                roundedWeight.doubleValue(),
                getResources().getColor(R.color.color_a1a1a1),
                getResources().getColor(R.color.text_orangeList_background),
                "吨"
        );
        tonStatsView.setTitlesColor(getResources().getColor(R.color.text_color));
        tonStatsView.setTextColors(getResources().getColor(R.color.white));
        volumeStatsView.setDataWithDefaultFooter(
                "容积",
                vehicleVolume.doubleValue(),
                stockVolume.doubleValue(),
                getResources().getColor(R.color.color_a1a1a1),
                getResources().getColor(R.color.text_orangeList_background),
                "立方"
        );
        volumeStatsView.setTitlesColor(getResources().getColor(R.color.text_color));
        volumeStatsView.setTextColors(getResources().getColor(R.color.white));

        // One badge sits on the cart button to show the cart count; 2 and 6 are BadgeView position
        // codes.
        cartBadge = new BadgeView(activity, this.cartButton);
        cartBadge.setBadgeBackgroundColor(getResources().getColor(R.color.pd_kui));
        cartBadge.setTextSize(DimenUtil.getDimension(this.getActivity(), R.dimen.badge_size));
        cartBadge.setBadgePosition(2);

        // tabBadges[i] is attached to itemBadgeViews[i], so index 0 badges orderButton and index 1
        // badges dealOrderButton.
        View[] itemBadgeViews = new View[] {orderButton, dealOrderButton};
        for (int i = 0; i < tabBadges.length; i++) {
            this.tabBadges[i] = new BadgeView(getActivity(), itemBadgeViews[i]);
            this.tabBadges[i].setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            this.tabBadges[i].setTextSize(DimenUtil.getDimension(getActivity(), R.dimen.badge_size));
            this.tabBadges[i].setBadgePosition(6);
        }

        // The cart adapter gets the same orderData reference, so rows added or edited by the
        // fragment and by the adapter live in one object.
        saleCartAdapter.saleData = orderData;
        // The change listener is attached before the radio for currentTab is checked.
        orderTypeGroup.setOnCheckedChangeListener(this::onParamClick);
        JsonUtil.checkRadio(orderTypeGroup, currentTab);

        SaleCartAdapter adapter = saleCartAdapter;
        adapter.shopSelector = flyListener;
        adapter.customerInfo = customer;

        // The category selector is placed into the popup frame. Item clicks go to
        // onCategorySelected, and its other click hides the product panel.
        fragmentManager = activity.getSupportFragmentManager();
        PopupCategoryFragment categoryFragment = ListSelectorFragment.newInstance();
        categoryFragment.adapter = productAdapter;
        categoryFragment.itemClickListener = this::onCategorySelected;
        categoryFragment.clickListener = this::hideProductPanel;
        ValueHelper.addFragment(
                fragmentManager, R.id.popuWindowCategory_frameLayout, categoryFragment
        );

        categoryAdapter.clickListener = this::onCategoryClick;
        // The selected-cart bitmap is decoded once here and kept in a field.
        cartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);

        saleCartAdapter.recyclerView = productGrid;
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        productGrid.setLayoutManager(layoutManager);
        productGrid.setAdapter(saleCartAdapter);

        // This branch handles a normal entry, where there is no pendingData or the cart already
        // has rows. The reload prompt appears only when AppConfig.reportRecord is null, a temp row
        // exists for this customer under the given module label, and the cart is empty. In every
        // other case it just runs checkCartNotEmpty.
        if (pendingData == null || !this.orderData.isEmpty()) {
            if (AppConfig.reportRecord == null &&
                    DbUtils.exists(
                            "select 1 from XS_CKCBTemp where khid = ? and djdymk = ? ",
                            new String[] {customer.id.toString(), "车辆要货"}) && this.orderData.isEmpty()) {
                ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity);
                dialog.title = "提示";
                dialog.message = "有已添加的产品，是否加载？";
                dialog.confirmText = "加载";
                dialog.cancelStr = "取消";
                dialog.cancelable = false;
                // The dialog cannot be dismissed without an answer, and the answer goes to
                // onRestoreCart.
                dialog.resultCallback = this::onRestoreCart;
                dialog.show();
            } else {
                this.checkCartNotEmpty();
            }
        } else {
            // pendingData 形如 "序号|单据ID[|标志]"
            String[] split = pendingData.toString().split("[|]", -1);
            // Splitting with limit -1 keeps trailing empty fields. For example, "1|<uuid>" gives
            // tabIndex 1 and saleType 0, while a value with no '|' gives a single part and falls
            // through to loadWarehouseStock.
            if (split.length > 1) {
                int tabIndex = ConvertUtils.toInt(split[0]);
                UUID uuId = ConvertUtils.toUuid(split[1]);
                int saleType = split.length >= 3 ? ConvertUtils.toInt(split[2]) : 0;

                Table table = SalesQueries.queryVoucherLines(
                        uuId, false, 0
                );
                // The toast only warns that the source has more lines than the limit. The copy
                // itself is capped per row by the check in the loop below.
                final int maxItems = AppConfig.getRowLimit();
                if (table.getRowCount() > maxItems) {
                    UiHelper.showToast(
                            ValueHelper.newBuilder("当前单据明细条数为（")
                                    .append(table.getRowCount())
                                    .append("），超出单据明细最大条数（")
                                    .append(maxItems)
                                    .append("），单据复制将只复制前")
                                    .append(maxItems)
                                    .append("条。如需调整请到【系统设置-参数配置】中进行设置。").toString()
                    );
                }
                Iterator<Row> iterator = table.rows.iterator();
                boolean removedVoidedBrand = false;
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // Rows whose brand check returns true are removed from the source table
                    // through the iterator, which is allowed during iteration, and a single toast
                    // is shown after the loop.
                    if (SalesQueries.isPpActive(row.getUuid(row.table.getFieldIndex("brandId")))) {
                        iterator.remove();
                        removedVoidedBrand = true;
                        continue;
                    }
                    // The price is recomputed as the customer's current price for the product and
                    // brand, multiplied by the master price factor for the row's SaleType; jgjb is
                    // copied from the same price lookup.
                    HashMap<String, Object> priceMap = SalesQueries.getPriceInfo(UserSession.currentCustomerId, row.getUuid(row.table.getFieldIndex("ProductID")), row.getUuid(row.table.getFieldIndex("BrandId")));
                    row.setDecimal("Price", ((BigDecimal) priceMap.get("price")).multiply(SalesQueries.queryMasterPrice(row.getInt(row.table.getFieldIndex("SaleType")))));
                    row.setValue(row.table.getFieldIndex("jgjb"), priceMap.get("jgjb"));
                    // Only when saleType is 1 are the source quantities kept. Otherwise quantity,
                    // amount and the three unit counts are zeroed, so only the product list is
                    // copied.
                    if (saleType != 1) {
                        row.setDecimal("Quantity", BigDecimal.ZERO);
                        row.setDecimal("Amount", BigDecimal.ZERO);
                        row.values[row.table.getFieldIndex("dsl")] = "0";
                        row.values[row.table.getFieldIndex("zsl")] = "0";
                        row.values[row.table.getFieldIndex("xsl")] = "0";
                    }
                    // Rows are added only while the target tab's table holds fewer than maxItems.
                    // With a limit of 50, rows 51 and beyond are still iterated and priced but
                    // never added.
                    if (orderData.tables.get(tabIndex).getRowCount() < maxItems) {
                        // The row is first added to table 1, and the row that call returns is then
                        // added to the tabIndex table.
                        Row copiedRow = orderData.getTable(1).addRow(row);
                        orderData.tables.get(tabIndex).addRow(copiedRow);
                    }
                }

                if (removedVoidedBrand) {
                    UiHelper.showToast("部分产品对应的品牌已作废，将被清除");
                }

            } else {
                this.loadWarehouseStock();
            }

            // Both the copy path and the warehouse stock path end by clearing the temp cart and
            // re-checking whether the cart has rows.
            this.clearCartTempAll();
            this.checkCartNotEmpty();
        }

        // pendingData is cleared so a later view creation takes the normal branch instead of
        // copying the same document again.
        pendingData = null;

        attachFocusListeners(new EditText[] {searchEdit});

        // 设置热键搜索框
        emptyView.setCommandKey("cpcx_yh");
        emptyView.setHotKeyClickListener(new ProgressTextListener(this));

        // 设置输入框防抖字符改变监听器
        EditTextDelayOnChanged editTextView = searchEdit;
        // The listener receives the text only after typing has paused for delayMillis.
        EditTextChangeListener textChangeListener = new EditTextChangeListener(this);
        editTextView.delayMillis = 500; // 0.5s
        editTextView.delayListener = textChangeListener;

        searchEdit.setOnFocusChangeListener(this::onFocusChanged);

        // 根据配置选中默认单选按钮
        RadioButton defaultTab;
        // The default radio comes from AppConfig.getPrintNum(): 1 selects radioOne, 2 selects
        // radioTwo, and any other value, or null, selects tabRadio0.
        if (AppConfig.getPrintNum() != null) {
            int warehouseIndex = ConvertUtils.toInt(AppConfig.getPrintNum());
            if (warehouseIndex == 1) { defaultTab = this.radioOne; }
            else if (warehouseIndex == 2) { defaultTab = this.radioTwo; }
            else { defaultTab = this.tabRadio0; }
        }
        else {
            defaultTab = this.tabRadio0;
        }
        defaultTab.setChecked(true);

        // Swipe gestures on the cart list are handled by a SwipeCallback built around the cart
        // adapter.
        SwipeCallback mCallback = new SwipeCallback(saleCartAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(mCallback);
        helper.attachToRecyclerView(productGrid);
    }
}
