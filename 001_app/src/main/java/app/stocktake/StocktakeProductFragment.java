/*
 * Runs the stock-count product screen on top of StockCountFragment. onCreate builds the three
 * adapters, registers this fragment on its own view notifier and starts listening for a refresh
 * broadcast. onCreateView supplies the root view, and onViewCreated fires onViewChanged.
 * onViewChanged looks up the views, attaches click handlers, builds one table per warehouse tab
 * from a shared template, and sets up badges, the popup menu, the category panel and the search
 * input. selectedProductId switches the screen between a category view and a cart view keyed by a
 * fixed UUID, and saving runs on a background thread.
 */
package app.stocktake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.ConfigSaleAdapter;
import app.adapter.ItemAdapter;
import app.adapter.LabeledAdapter;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.ui.dialog.VoiceInputDialog;
import app.ui.dialog.ConfirmDialog;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;
import app.sales.query.SalesRepository;
import app.ui.list.BadgeView;
import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StocktakeProductFragment extends StockCountFragment implements HasViews, OnViewChangedListener {
    /**
     * Root used by internalFindViewById; it is null before onCreateView and after onDestroyView,
     * so lookups return null at those times.
     */
    public View rootView;
    /**
     * Notifier that holds this fragment as its listener (added in onCreate) and calls
     * onViewChanged when notifyViewChanged runs in onViewCreated.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    /**
     * Starts with no actions; onCreate adds the single update action before the receiver is
     * registered.
     */
    public final IntentFilter intentFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * Registered with the activity in onCreate and unregistered in onDestroy; every matching
     * broadcast recounts through refreshCounts.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCounts();
        }
    };

    @Override
    public void onViewChanged(final HasViews viewFinder) {
        // Lookups return null for ids missing from the inflated layout. Optional views get null
        // checks below, but titleLabel, warehouseTabs, recyclerView, searchInput and loadingView
        // are used directly, so the layout must contain them.
        cartContainer = viewFinder.internalFindViewById(R.id.contentMain);
        toolbarContainer = viewFinder.internalFindViewById(R.id.relativeLayout_radioButtonGuide);
        warehouseTabs = viewFinder.internalFindViewById(R.id.rgTab);
        tabMainWarehouse = viewFinder.internalFindViewById(R.id.rbZCK);
        tabSecondWarehouse = viewFinder.internalFindViewById(R.id.rbCLK);
        tabThirdWarehouse = viewFinder.internalFindViewById(R.id.rbTHK);
        scanButton = viewFinder.internalFindViewById(R.id.rbZCK_);
        printButton = viewFinder.internalFindViewById(R.id.rbCLK_);
        cancelButton = viewFinder.internalFindViewById(R.id.rbTHK_);
        statsView = viewFinder.internalFindViewById(R.id.statisticsQuantity);
        countLabel = viewFinder.internalFindViewById(R.id.tvAmountCount);
        titleLabel = viewFinder.internalFindViewById(R.id.tvInfo);
        submitButton = viewFinder.internalFindViewById(R.id.btn_payment);
        productList = viewFinder.internalFindViewById(R.id.lv_product_category);
        recyclerView = viewFinder.internalFindViewById(R.id.gridList);
        scrollView = viewFinder.internalFindViewById(R.id.llEmpty);
        actionButton = viewFinder.internalFindViewById(R.id.button_bageView_shoppingCar);
        cartIcon = viewFinder.internalFindViewById(R.id.image_shopping_cart);
        backIcon = viewFinder.internalFindViewById(R.id.menu_more);
        searchBar = viewFinder.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        headerBar = viewFinder.internalFindViewById(R.id.rl_shopping_cart);
        productPanel = viewFinder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        searchIcon = viewFinder.internalFindViewById(R.id.iv_search);
        searchInput = viewFinder.internalFindViewById(R.id.search_et_input);
        closeSearchIcon = viewFinder.internalFindViewById(R.id.search_iv_delete);
        loadingView = viewFinder.internalFindViewById(R.id.searchHotKeyView);
        detailPanel = viewFinder.internalFindViewById(R.id.ll_search_layout);
        // These four views are only needed for their click listeners, so they are kept as locals,
        // not fields.
        View menuItem = viewFinder.internalFindViewById(R.id.miScan);
        View titleBack = viewFinder.internalFindViewById(R.id.textView_title_back);
        View searchBg = viewFinder.internalFindViewById(R.id.ll_search_background_layout);
        View speechButton = viewFinder.internalFindViewById(R.id.tv_speech);
        if (cartIcon != null) {
            // 10000000-0000-0000-0000-000000000000 表示购物车
            cartIcon.setOnClickListener(v -> {
                // The handler acts only when the screen is not already in cart mode. It enters
                // cart mode if the current tab's table has rows; otherwise it shows a toast.
                if (selectedProductId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
                    if (warehouseData.getTable(selectedTab).getRowCount() > 0) {
                        selectedProductId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                        requestReload();
                    } else {
                        UiHelper.showToast("购物车中还没有添加任何产品！选择产品所在的大类，对产品直接进行编辑即可添加。");
                    }
                }
            });
        }

        if (submitButton != null) {
            // isFastClick drops rapid repeated taps, so one tap cannot open two confirm dialogs or
            // reload twice.
            submitButton.setOnClickListener(v -> {
                if (!UiHelper.isFastClick()) {
                    // In cart mode, submit asks for confirmation unless a save is already running,
                    // and the dialog result goes to saveIfRequested. Outside cart mode, submit
                    // tries to switch into cart mode instead.
                    if (selectedProductId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
                        if (!saving) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                            confirmDialog.title = "询问";
                            confirmDialog.message = "确认要提交数据吗？";
                            confirmDialog.positiveText = "提交";
                            confirmDialog.negativeText = "取消";
                            confirmDialog.confirmListener = result -> saveIfRequested(result);
                            confirmDialog.show();
                        }
                    } else {
                        Table table = warehouseData.getTable(selectedTab);
                        // If the current tab's table is empty, tabs are scanned from index 0 and
                        // the first with rows is checked. For example, tab 0 empty and tab 1
                        // holding two rows checks tab 1, and table then refers to it. If every
                        // table is empty, table stays empty and the toast below is shown. The
                        // bound is the group's current child count, which drops when tabs are
                        // removed further down.
                        if (table.getRowCount() == 0) {
                            for (int i = 0; i < warehouseTabs.getChildCount(); i++) {
                                table = warehouseData.getTable(i);
                                if (table.getRowCount() > 0) {
                                    JsonUtil.checkRadio(warehouseTabs, i);
                                    break;
                                }
                            }
                        }
                        // Switching to cart mode needs at least one entered row in the chosen
                        // table.
                        if (table.getRowCount() > 0) {
                            selectedProductId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                            requestReload();
                            UiHelper.showToast(activity, R.string.in_cart_message);
                        } else {
                            UiHelper.showFormattedToast(activity, "请录入要盘点的产品信息！", new Object[0]);
                        }
                    }
                }
            });
        }

        if (backIcon != null) {
            // toolbarMenu is assigned later in this method, and clicks only arrive after setup, so
            // the popup exists by the time this runs.
            backIcon.setOnClickListener(v -> toolbarMenu.show());
        }

        if (menuItem != null) {
            // The scan item reuses the shake handler onShake.
            menuItem.setOnClickListener(v -> onShake());
        }

        if (titleBack != null) {
            titleBack.setOnClickListener(v -> reloadData());
        }

        if (searchIcon != null) {
            searchIcon.setOnClickListener(v -> {
                showSearchBox();
                showCartPanel();
            });
        }

        if (searchBg != null) {
            searchBg.setOnClickListener(v -> hideDetailPanel());
        }

        if (searchInput != null) {
            searchInput.setOnClickListener(v -> showCartPanel());
        }

        if (closeSearchIcon != null) {
            closeSearchIcon.setOnClickListener(v -> {
                // The close icon works in two steps. A tap with text present clears it. A tap on
                // an empty box hides the input and this icon, shows the search icon again and
                // hides the detail panel.
                if (searchInput.getText().length() > 0) {
                    searchInput.setText("");
                } else {
                    searchInput.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    closeSearchIcon.setVisibility(View.GONE);
                    hideDetailPanel();
                }
            });
        }

        if (speechButton != null) {
            speechButton.setOnClickListener(v -> {
                // The dialog opens only when requestAudioPermission returns true. The label, item
                // and value arrays are sample prompts, and recognised speech goes to
                // DelayedSearchListener.
                if (activity.requestAudioPermission()) {
                    VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                    dialog.labels = new String[]{"我在倾听..."};
                    dialog.items = new String[]{"我在听，试着说...", "请说出产品名称，如...", "您还可以说出产品数量，如...", "您还可以说出产品数量，如..."};
                    dialog.values = new String[]{"某某酸奶", "某某薯片", "某某酸奶10箱", "某某薯片20包"};
                    dialog.resultCallback = new DelayedSearchListener(StocktakeProductFragment.this);
                    dialog.show(getChildFragmentManager(), "voice");
                }
            });
        }

        if (productList != null) {
            productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        final AdapterView<?> adapterView,
                        final View view,
                        final int position,
                        final long rowId) {
                    // Picking a category row clears the adapter filter, marks the row selected and
                    // uses its "id" field as selectedProductId, which also leaves cart mode. It
                    // then resets selectedCategoryId to the empty GUID, reloads and hides the
                    // product panel.
                    productAdapter.filterText = "";
                    productAdapter.selectedPosition = position;
                    productAdapter.notifyDataSetChanged();
                    Row row = productAdapter.getItem(position);
                    selectedProductId = row.getUuid(row.table.getFieldIndex("id"));
                    selectedCategoryId = GuidHelper.emptyGuid();
                    requestReload();
                    productPanel.setVisibility(View.GONE);
                }
            });
        }

        // The four span ranges are character offsets covering each two-character colour word:
        // [0,2), [6,8), [12,14) and [18,20). Any change to the legend text must move these offsets
        // with it.
        Spannable text = UiHelper.createColorSpan("绿色 盘盈，红色 盘亏，蓝色 盘平，黑色 未盘", 0, 2, getResources().getColor(R.color.pd_ying));
        UiHelper.setColorSpan(text, 6, 8, getResources().getColor(R.color.pd_kui));
        UiHelper.setColorSpan(text, 12, 14, getResources().getColor(R.color.pd_ping));
        UiHelper.setColorSpan(text, 18, 20, getResources().getColor(R.color.black_color_2));
        titleLabel.setText(text);
        shakeEnabled = true;

        // 初始化仓库数据集
        for (int i = 0; i < 3; i++) {
            // The template is built only on the first pass, while templateTable is still null.
            // Each of the three passes adds a clone of it, so every warehouse tab gets its own
            // table with the same columns, indexed 0 to 2 like the tabs.
            if (templateTable == null) {
                Table table = new Table();
                templateTable = table;
                table.name = "";
                // setValue on the returned field sets its default value; RowId gets -1 here, and
                // sfpd gets 0 below.
                table.addField("RowId", ColumnType.Int).setValue(-1);
                templateTable.addField("ProductId", ColumnType.UUID);
                templateTable.addField("ProductName", ColumnType.String);
                templateTable.addField("ProductModel", ColumnType.String);
                templateTable.addField("ProductBigUnitId", ColumnType.UUID);
                templateTable.addField("ProductBigUnitName", ColumnType.String);
                templateTable.addField("ProductSmallUnitId", ColumnType.UUID);
                templateTable.addField("ProductSmallUnitName", ColumnType.String);
                templateTable.addField("ProductConvertRate", ColumnType.BigDecimal);
                templateTable.addField("ProduceDate", ColumnType.Date);
                templateTable.addField("Quantity", ColumnType.BigDecimal);
                templateTable.addField("XSQuantity", ColumnType.String);
                templateTable.addField("BrandId", ColumnType.UUID);
                templateTable.addField("BrandName", ColumnType.String);
                templateTable.addField("SaleType", ColumnType.Int);
                templateTable.addField("PromotionID", ColumnType.UUID);
                templateTable.addField("CPLBID", ColumnType.UUID);
                templateTable.addField("bz", ColumnType.String);
                templateTable.addField("zjldwid", ColumnType.UUID);
                templateTable.addField("zjldw", ColumnType.String);
                templateTable.addField("zjhsbl", ColumnType.Int);
                templateTable.addField("sfpd", ColumnType.Boolean).setValue(0);
                templateTable.addField("DSL", ColumnType.UUID);
                templateTable.addField("ZSL", ColumnType.String);
                templateTable.addField("XSL", ColumnType.UUID);
                templateTable.addField("flbid", ColumnType.UUID);
            }
            warehouseData.addTable(templateTable.clone());
        }

        // 初始化角标
        View[] buttons = {scanButton, printButton, cancelButton};
        // badges[i] is paired with buttons[i], so badges must hold no more than the three entries
        // in buttons.
        for (int i = 0; i < badges.length; i++) {
            badges[i] = new BadgeView(getActivity(), buttons[i]);
            badges[i].setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            badges[i].setTextSize(DimenUtil.getDimension(getActivity(), R.dimen.badge_size));
            badges[i].setBadgePosition(6);
        }

        // A separate badge on the action button holds the total, styled with the shortage colour.
        totalBadge = new BadgeView(activity, actionButton);
        totalBadge.setBadgeBackgroundColor(getResources().getColor(R.color.pd_kui));
        totalBadge.setTextSize(DimenUtil.getDimension(getActivity(), R.dimen.badge_size));
        totalBadge.setBadgePosition(2);

        // 初始化列表适配器
        recyclerAdapter.saleDataSet = warehouseData;
        // 设置仓库切换
        warehouseTabs.setOnCheckedChangeListener(this::onWarehouseChanged);

        // 隐藏不可用的仓库
        if (UserSession.currentSaleType == DeliveryMode.KuGuan || !UserSession.isDownloadBusy) {
            // The whole warehouse tab bar is hidden when the sale mode is KuGuan or isDownloadBusy
            // is false. Otherwise the second and third tabs are kept only when isWarehouseBound is
            // true for the salesman id and division id respectively.
            toolbarContainer.setVisibility(View.GONE);
        } else {
            if (!SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
                // removeView takes the radio button out of the group so it can no longer be
                // checked, and the matching badge button is hidden.
                warehouseTabs.removeView(tabSecondWarehouse);
                printButton.setVisibility(View.GONE);
            }
            if (!SalesRepository.isWarehouseBound(UserSession.divisionId)) {
                warehouseTabs.removeView(tabThirdWarehouse);
                cancelButton.setVisibility(View.GONE);
            }
        }

        // 初始化菜单
        toolbarMenu = new PopupMenu(activity, backIcon);
        Menu menu = toolbarMenu.getMenu();
        MenuInflater inflater = toolbarMenu.getMenuInflater();
        inflater.inflate(R.menu.print_receipt, menu);
        // The print item is looked up once here and passed, along with the clicked item, to
        // onMenuItemSelected on every menu click.
        MenuItem printItem = menu.findItem(R.id.miPrintReceipt);
        toolbarMenu.setOnMenuItemClickListener(clickedItem -> onMenuItemSelected(printItem, clickedItem));

        // 重新选择仓库
        JsonUtil.checkRadio(warehouseTabs, selectedTab);

        // 初始化列表选择监听器
        recyclerAdapter.selectionListener = searchCallback;

        // 加载产品分类面板
        this.dialog = activity.getSupportFragmentManager();
        // The category list is shown through a fragment committed into the category frame. Item
        // taps go to onCategorySelected and the close action to onCloseListClick. The fragment
        // manager is kept in the dialog field.
        PopupCategoryFragment fragment = ListSelectorFragment.newInstance();
        fragment.adapter = categoryAdapter;
        fragment.itemClickListener = this::onCategorySelected;
        fragment.clickListener = this::onCloseListClick;
        ValueHelper.commitFragment(dialog, R.id.popuWindowCategory_frameLayout, fragment);

        // 配置分类列表
        productAdapter.clickListener = this::onProductTagClick;
        BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart);
        // cartBitmap keeps the selected cart image for use elsewhere in the fragment.
        cartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);

        // 配置列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // The cart and product rows use a vertical linear layout, and the adapter already reads
        // warehouseData through saleDataSet.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerAdapter);
        attachFocusListeners(new EditText[]{searchInput});

        loadingView.setCommandKey("cpcx_pd");
        SearchResultTextCallback hotKeyListener = new SearchResultTextCallback(this);
        // Taps on hot-key entries in the search suggestion view are passed back to this fragment
        // through SearchResultTextCallback.
        loadingView.setHotKeyClickListener(hotKeyListener);

        // 配置搜索输入框
        SearchInputWatcher inputWatcher = new SearchInputWatcher(this);
        // Typed text reaches SearchInputWatcher through the input's delay listener, with
        // delayMillis set to 500.
        searchInput.delayMillis = 500;
        searchInput.delayListener = inputWatcher;
        searchInput.setOnFocusChangeListener(this::onSearchFocusChange);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // replaceNotifier makes eventBus the current notifier, so registerOnViewChangedListener
        // adds this fragment to eventBus. The previous notifier is restored as the last step. The
        // adapters and the filter action are set up before super.onCreate, and the receiver is
        // registered after it.
        OnViewChangedNotifier savedBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        productAdapter = new LabeledAdapter(getActivity(), this);
        categoryAdapter = new ItemAdapter(getActivity(), this);
        recyclerAdapter = new ConfigSaleAdapter(getActivity(), this);

        intentFilter.addAction("com.ixrilor.action.ptcp_update");

        super.onCreate(savedInstanceState);

        // The registration is tied to the activity, so onDestroy must unregister the same receiver
        // on the same activity.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        OnViewChangedNotifier.replaceNotifier(savedBus);
    }

    @Override
    public <T extends View> T internalFindViewById(final int viewId) {
        return rootView == null ? null : rootView.findViewById(viewId);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The parent's view is used if it returns one; otherwise the layout is inflated without
        // attaching, because the fragment manager adds the returned view itself.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_select_product_kcpd_new, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references keeps destroyed views from being held after the view goes
        // away; the next onViewChanged assigns them again.
        rootView = null;
        // Views
        cartContainer = null;
        toolbarContainer = null;
        warehouseTabs = null;
        tabSecondWarehouse = null;
        tabThirdWarehouse = null;
        scanButton = null;
        printButton = null;
        cancelButton = null;
        statsView = null;
        countLabel = null;
        titleLabel = null;
        submitButton = null;
        productList = null;
        recyclerView = null;
        actionButton = null;
        cartIcon = null;
        backIcon = null;
        productPanel = null;
        searchIcon = null;
        searchInput = null;
        closeSearchIcon = null;
        loadingView = null;
        detailPanel = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fires only after super.onViewCreated, so rootView is set and every
        // internalFindViewById call made from onViewChanged can find its view.
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void saveStockCount() {
        // The parent's saveStockCount runs on BackgroundExecutor, so callers return at once. The
        // task has an empty id and serial and zero delay, and any Throwable is passed to the
        // thread's default uncaught handler instead of being lost.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StocktakeProductFragment.super.saveStockCount();
                } catch (final Throwable unhandledError) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), unhandledError);
                }
            }
        });
    }
}
