/*
 * Runs a customer stocktake screen that collects counted products into two cart tables and
 * stocktake photos, then submits them in the background. onCreate creates the adapters and
 * registers this fragment with its own view notifier, onCreateView supplies the root view, and
 * onViewCreated fires that notifier so onViewChanged binds the views, wires the click handlers and
 * fills the cart. Views are looked up through rootView, which onDestroyView clears along with
 * every bound view. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * refreshes the cart whenever the refresh action arrives.
 */
package app.inventory.stocktake;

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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.fenxiao.R;


import d.t.JsonUtil;

import app.adapter.CategoryAdapter;
import app.adapter.PhotoAdapter2;
import app.adapter.CategoryAdapter;
import app.adapter.ProductListAdapter;
import app.adapter.TaggedContextWidget;

import app.config.AppConfig;
import app.config.BillType;

import app.customer.ui.CustomerSearchFragment;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;
import app.customer.ui.SearchFragment;

import app.data.ColumnType;
import app.data.Row;
import app.data.Table;

import app.sales.query.SalesQueries;

import app.ui.list.BadgeView;

import app.util.bind.ValueHelper;

import app.util2.ConvertUtils;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import app.util2.UiHelper;



import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomerStocktakeFragment extends StocktakeFragment implements HasViews, OnViewChangedListener {

    private static final String EVENT_REFRESH = "com.ixrilor.action.ptcp_update";

    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public final IntentFilter refreshFilter = ValueHelper.newEmptyIntentFilter();
    public View rootView;
    /**
     * Refreshes the cart whenever the EVENT_REFRESH broadcast arrives; it is registered in
     * onCreate and removed in onDestroy.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCart();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // register with this fragment's notifier while the adapters are created, then restore the previous one
        OnViewChangedNotifier saved = OnViewChangedNotifier.replaceNotifier(injector);
        // Because the injector is the current notifier here, this registration makes onViewChanged
        // run later, when onViewCreated calls injector.notifyViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        // productAdapter is a CategoryAdapter; the category list's click handler in onViewChanged
        // reads its rows and selection fields.
        productAdapter = new CategoryAdapter(activity, this);
        categoryAdapter = new CategoryAdapter(getActivity(), this);
        itemAdapter = new TaggedContextWidget(getActivity(), this);
        photoTypeAdapter = new ProductListAdapter(getActivity(), this);

        // The filter gets its action before super.onCreate and before registerReceiver, so the
        // receiver only listens for EVENT_REFRESH.
        refreshFilter.addAction(EVENT_REFRESH);
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(refreshReceiver, refreshFilter);
        OnViewChangedNotifier.replaceNotifier(saved);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        View view = rootView;
        // Returns null before onCreateView has set rootView and after onDestroyView clears it, so
        // the binding in onViewChanged is only meaningful between those points.
        if (view == null) return null;
        return (T) view.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup goes through internalFindViewById on rootView; an id missing from the layout
        // leaves the field null, which is why the listeners below are attached behind null checks.
        topBar = finder.internalFindViewById(R.id.contentMain);
        backButton = finder.internalFindViewById(R.id.textView_title_back);
        tabGroup = finder.internalFindViewById(R.id.rgTab);
        saveButton = finder.internalFindViewById(R.id.rbOrder_);
        photoButton = finder.internalFindViewById(R.id.rbRepayOrder_);
        searchButton = finder.internalFindViewById(R.id.rbPhoto_);
        statsView = finder.internalFindViewById(R.id.statisticsQuantity);
        totalAmountText = finder.internalFindViewById(R.id.tvAmountCount);
        categoryList = finder.internalFindViewById(R.id.lv_product_category);
        productList = finder.internalFindViewById(R.id.gridList);
        cancelButton = finder.internalFindViewById(R.id.button_bageView_shoppingCar);
        cartIcon = finder.internalFindViewById(R.id.image_shopping_cart);
        categoryPanel = finder.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        productPanel = finder.internalFindViewById(R.id.rl_shopping_cart);
        overlay = finder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        photoList = finder.internalFindViewById(R.id.recyclerView_khpd_photos);
        photoPanel = finder.internalFindViewById(R.id.relative_khpd_photo);
        emptyPhotoView = finder.internalFindViewById(R.id.include_remind);
        photoStub = finder.internalFindViewById(R.id.viewStub_showBigPhoto);
        listContainer = finder.internalFindViewById(R.id.main_bottom);
        View cameraButton = finder.internalFindViewById(R.id.btnCamera);
        View paymentButton = finder.internalFindViewById(R.id.btn_payment);
        View scanButton = finder.internalFindViewById(R.id.btnSearch);
        if (cartIcon != null) cartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCart();
            }
        });
        if (cameraButton != null) cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoTypeDialog();
            }
        });
        if (emptyPhotoView != null) emptyPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoTypeDialog();
            }
        });
        if (paymentButton != null) paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When UiHelper.isLongInterval() reports true, the click is ignored and nothing is
                // submitted.
                if (UiHelper.isLongInterval()) return;
                // Submission takes two presses. A press first looks for a non-empty cart table,
                // sets selectedCategoryId to this fixed UUID, reloads the products and returns. A
                // later press, seeing that UUID, sets confirmingExit and submits. While
                // confirmingExit stays true, further presses do nothing.
                if (selectedCategoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
                    if (confirmingExit) return;
                    confirmingExit = true;
                } else {
                    Table table = null;
                    // Tabs 0 and 1 each map to the cart table of the same index. If the current
                    // tab's table is empty, the first non-empty table is looked for and its tab is
                    // checked instead.
                    if (selectedTab != 2) {
                        table = cart.getTable(selectedTab);
                        if (table.getRowCount() == 0) {
                            for (int i = 0; i < 2; i++) {
                                table = cart.getTable(i);
                                if (table.getRowCount() > 0) {
                                    JsonUtil.checkRadio(tabGroup, i);
                                    break;
                                }
                            }
                        }
                    } else {
                        // photo tab: submit right away when stocktake photos exist
                        Table photos = SalesQueries.getAttachments(AppConfig.customerUuidCache, BillType.KHPD);
                        if (photos.getRowCount() > 0) {
                            submitStocktake();
                            return;
                        }
                        // On the photo tab with no photos, the first non-empty product table is
                        // looked for, in the same way as for the other tabs.
                        for (int i = 0; i < 2; i++) {
                            table = cart.getTable(i);
                            if (table.getRowCount() > 0) {
                                JsonUtil.checkRadio(tabGroup, i);
                                break;
                            }
                        }
                    }
                    // table holds the last table checked, so this is true only if one of the
                    // searches above found rows.
                    if (table.getRowCount() > 0) {
                        selectedCategoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                        reloadProducts();
                        return;
                    }
                    // With no cart rows and no photos, nothing can be submitted. The message is
                    // shown and confirmingExit is reset so a later press can try again.
                    if (SalesQueries.getAttachments(AppConfig.customerUuidCache, BillType.KHPD).getRowCount() <= 0) {
                        UiHelper.showMessage(activity, "请录入要盘点的产品信息或者进行盘点拍照！", new Object[0]);
                        confirmingExit = false;
                        return;
                    }
                }
                submitStocktake();
            }
        });
        if (scanButton != null) scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode;
                // Only tabs 0 and 1 open a search screen, each with its own key string; any other
                // tab, such as the photo tab, returns without doing anything.
                switch (selectedTab) {
                    case 0:
                        barcode = "cpcx_khpd";
                        break;
                    case 1:
                        barcode = "jpcx";
                        break;
                    default:
                        return;
                }
                CustomerSearchFragment fragment = SearchFragment.newInstance(activity, barcode, CustomerStocktakeFragment.this, 1);
                activity.pushFragment(fragment, false);
            }
        });
        if (backButton != null) backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
        if (categoryList != null) categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the adapter's highlight to the clicked position, then takes the row's "id"
                // field as the new category. The product selection is reset to the empty GUID
                // before the product list is reloaded.
                productAdapter.selectedName = "";
                productAdapter.selectedPosition = position;
                productAdapter.notifyDataSetChanged();
                Row row = productAdapter.getItem(position);
                selectedCategoryId = row.getUuid(row.table.getFieldIndex("id"));
                selectedProductId = GuidHelper.emptyGuid();
                reloadProducts();
                // Hides the overlay once a category is chosen; this assumes overlay was bound.
                overlay.setVisibility(View.GONE);
            }
        });

        shakeEnabled = false;
        // Builds the column template once and keeps it in cachedTable. Each of the two passes adds
        // a clone, so the cart gets two tables with the same columns that can be edited
        // independently. RowId starts at -1 as its field value.
        for (int i = 0; i < 2; i++) {
            if (cachedTable == null) {
                Table table = new Table();
                cachedTable = table;
                table.name = "";
                table.addField("RowId", ColumnType.Int).setValue(-1);
                table.addField("ProductId", ColumnType.UUID);
                table.addField("ProductName", ColumnType.String);
                table.addField("ProduceDate", ColumnType.Date);
                table.addField("ProductModel", ColumnType.String);
                table.addField("ProductBigUnitId", ColumnType.UUID);
                table.addField("ProductBigUnitName", ColumnType.String);
                table.addField("ProductSmallUnitId", ColumnType.UUID);
                table.addField("ProductSmallUnitName", ColumnType.String);
                table.addField("ProductConvertRate", ColumnType.BigDecimal);
                table.addField("Quantity", ColumnType.BigDecimal);
                table.addField("XSQuantity", ColumnType.String);
                table.addField("Price", ColumnType.BigDecimal);
                table.addField("PdClm", ColumnType.Int);
                table.addField("PdZt", ColumnType.Int);
                table.addField("PDLX", ColumnType.Int);
                table.addField("bz", ColumnType.String);
                table.addField("PromotionID", ColumnType.UUID);
                table.addField("zjldwid", ColumnType.UUID);
                table.addField("zjldw", ColumnType.String);
                table.addField("zjhsbl", ColumnType.Int);
                table.addField("cplbid", ColumnType.UUID);
                table.addField("flbid", ColumnType.UUID);
                table.addField("amount", ColumnType.BigDecimal);
                table.addField("barcode", ColumnType.String);
                table.addField("zjtm", ColumnType.String);
            }
            cart.addTable(cachedTable.clone());
        }
        View[] tabButtons = { saveButton, photoButton, searchButton };
        // Indexes tabButtons by cartBadges' length, so cartBadges must not have more than three
        // entries; each badge is attached to the tab button with the same index.
        for (int i = 0; i < cartBadges.length; i++) {
            cartBadges[i] = new BadgeView(getActivity(), tabButtons[i]);
            cartBadges[i].setBadgeBackgroundColor(getResources().getColor(R.color.text_orangeList_background));
            cartBadges[i].setTextSize(DimenUtil.getDimen(activity, R.dimen.badge_size));
            cartBadges[i].setBadgePosition(6);
        }
        // A separate badge on cancelButton, in a different colour and position from the tab
        // badges.
        cartBadge = new BadgeView(activity, cancelButton);
        cartBadge.setBadgeBackgroundColor(getResources().getColor(R.color.pd_kui));
        cartBadge.setTextSize(DimenUtil.getDimen(activity, R.dimen.badge_size));
        cartBadge.setBadgePosition(2);

        // The item adapter shows the cart itself, not a copy, so changes made through it go
        // straight into the cart tables.
        itemAdapter.saleDataSet = cart;
        itemAdapter.context = activity;
        imageAdapter = new PhotoAdapter2(activity);
        gridLayoutManager = new GridLayoutManager(activity , 2, GridLayoutManager.VERTICAL , false);

        // The listener is attached before checking selectedTab, so the initial check also goes
        // through onTabChanged.
        tabGroup.setOnCheckedChangeListener(this::onTabChanged);
        JsonUtil.checkRadio(tabGroup, selectedTab);
        // When the cached customer id is the empty GUID, a newly generated GUID is passed to
        // AppConfig.setCustomerFolder.
        if (GuidHelper.emptyGuid().equals(AppConfig.customerUuidCache)) {
            AppConfig.setCustomerFolder(GuidHelper.generateGuidNow());
        }

        itemAdapter.selectionListener = photoMenuListener;
        dialog = activity.getSupportFragmentManager();
        PopupCategoryFragment categoryFragment = ListSelectorFragment.newInstance();
        categoryFragment.adapter = categoryAdapter;
        categoryFragment.itemClickListener = this::onItemSelected;
        categoryFragment.clickListener = this::hideOverlay;
        // The category popup fragment is placed in the overlay container; the popup's item and
        // close clicks go to onItemSelected and hideOverlay.
        ValueHelper.commitFragment(dialog , R.id.popuWindowCategory_frameLayout , categoryFragment);
        productAdapter.clickListener = this::onCategoryClick;
        BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart);
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        productList.setLayoutManager(layoutManager);
        productList.setAdapter(itemAdapter);
        imageAdapter.itemClickListener = this::onPhotoClick;
        imageAdapter.deleteClickListener = this::onDeletePhotoClick;
        if (pendingData != null) {
            // The pending data is split on a literal '|' with limit -1, which keeps empty trailing
            // fields. For "id|" this gives args ["id", ""], so remark becomes empty. Input without
            // any '|' has no args[1] and throws.
            String[] args = pendingData.toString().split("[|]", -1);
            cartId = ConvertUtils.toUuid(args[0]);
            remark = args[1];
            int index = 0;
            // Rows get RowId values 0, 1, 2 and so on in query order, counted across both tables,
            // and their PromotionID is cleared. Rows whose PDLX is 0 go to table 0; every other
            // value goes to table 1. A copy is added, not the queried row.
            for (Row row : SalesQueries.getInventoryCheckItems(cartId).rows) {
                row.setInt("RowId", index++);
                row.setUuid("PromotionID", GuidHelper.emptyGuid());
                int type = row.getInt(row.table.getFieldIndex("PDLX"));
                Table table = cart.getTable(type == 0 ? 0 : 1);
                table.addRow(row.copy());
            }
        }
        // Checks the tab of the first non-empty table and opens the cart view; later tables are
        // not checked once one is found.
        if (!cart.isEmpty()) {
            for (int i = 0; i < cart.getTableCount(); i++) {
                if (cart.getTable(i).getRowCount() > 0) {
                    JsonUtil.checkRadio(tabGroup, i);
                    showCart();
                    break;
                }
            }
        }
        // The photo grid, two columns wide, only gets its layout manager and adapter when photos
        // exist; otherwise photoList is left without an adapter.
        if(null != photos && photos.size()>0){
            imageAdapter.photos = photos;
            photoList.setLayoutManager(gridLayoutManager);
            photoList.setAdapter(imageAdapter);
        }

        // backButton is used without a null check here, unlike the listener wiring above.
        backButton.title.setText("客户盘点");
        backButton.setSubtitle(AppConfig.getCustomerName());
        backButton.setSelected(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass is kept; only when it returns null is the stocktake
        // layout inflated, without attaching it to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_select_product_khpd_new, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; both use the activity, so it must
        // still be attached here.
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the views be released with the destroyed view; the next
        // onViewCreated binds them again through the notifier.
        rootView = null;
        topBar = null;
        backButton = null;
        tabGroup = null;
        saveButton = null;
        photoButton = null;
        searchButton = null;
        statsView = null;
        totalAmountText = null;
        categoryList = null;
        productList = null;
        cancelButton = null;
        cartIcon = null;
        categoryPanel = null;
        productPanel = null;
        overlay = null;
        photoList = null;
        photoPanel = null;
        emptyPhotoView = null;
        photoStub = null;
        listContainer = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged now that rootView is set, because onCreate registered this
        // fragment with the injector.
        injector.notifyViewChanged(this);
    }

    @Override
    public void submitStocktake() {
        // runs the inherited submission on a background thread
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // Any failure in the inherited submission is passed to the thread's default
                // uncaught-exception handler instead of being caught and dropped inside the
                // background task.
                try { CustomerStocktakeFragment.super.submitStocktake(); }
                catch (Throwable e) { Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e); }
            }
        });
    }
}
