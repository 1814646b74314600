/*
 * Drives a sales page that builds its cartData from source orders and then validates it for
 * settlement. initCart splits the source orders into five bill-type tables in cartData, and the
 * category list, the product list and barcode scans all work against the table of the selected
 * type. Product loading, dialogs and error reports go through uiHandler on the main looper, keyed
 * by message.what, so loaders and validators post codes instead of touching views. mergeCart
 * overlays cartData rows onto every freshly queried product list and links each list row to its
 * cartData row through the "editrow" extra. initCart must run first, because until it adds tables
 * checkInitialized() stops the other actions with a toast, and submit() checks promotions, units,
 * prices, stock, repay balances and visit state before openSettlement() hands over the cloned
 * tables.
 */
package app.checkout.on;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.adapter.CustomerItemAdapter;
import app.adapter.SaleProductAdapter3;
import app.adapter.SelectableListAdapter;
import app.customer.ui.ClockInFragment;
import app.customer.ui.ClockingInFragment;
import app.customer.ui.HomeFragment2;
import app.customer.salecount.CustomerSaleAdapter;
import app.config.AppConfig;
import app.config.BillType;
import app.config.ResultChecker;
import app.config.ProductInfo;
import app.config.PromotionItem;
import app.config.SaleType;
import app.config.SaleType2;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util.bind.ValueHelper;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.ReturnPlan;
import app.sales.SalesBillDraft;
import app.sales.SearchHistory;
import app.sales.ArrivalStore;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.ui.list.RowMerger;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DimenUtil;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import app.checkout.en.CardPayment;

/**
 * Sale screen for delivering, handling, repaying, exchanging and returning goods. The cartData holds
 * one table per bill type, indexed 0 to 4 in the order of the type radio buttons. Most list
 * loading runs on the main thread through uiHandler messages.
 */
public class SalesFragment extends BaseFragment {
    public ListView categoryList;
    public DelayBindRecyclerView productRecyclerView;
    /**
     * Raised by checkPriceLimit() when a sale line is under its lowest price but
     * UserSession.isSaleAllowed() lets it through. submit() resets it at the start of each run,
     * and when it or aboveMaxPrice ends up true, submit() asks for confirmation through code 101
     * instead of opening the settlement directly.
     */
    public boolean belowMinPrice;
    public Button cartButton;
    /**
     * Counterpart of belowMinPrice for a sale line above its highest price that
     * UserSession.isMonthlyCollectionAllowed() lets through. submit() picks one of three
     * confirmation texts depending on which of the two flags are set.
     */
    public boolean aboveMaxPrice;
    public ImageView cartImage;
    public RelativeLayout actionBarLayout;
    public RelativeLayout searchTypeLayout;
    public FrameLayout choiceLayout;
    public ImageView searchIcon;
    public EditTextDelayOnChanged searchEdit;
    public ImageView searchDeleteIcon;
    public HotKeyView hotKeyView;
    public ConstraintLayout hotKeyLayout;
    public StatisticsQuantityView returnStats;
    public StatisticsQuantityView salesStats;
    public ImageView moreMenuIcon;
    public CustomerItemAdapter categoryAdapter;
    public SelectableListAdapter subCategoryAdapter;
    public SaleProductAdapter3 productAdapter;
    public Row customerRow;
    public ConstraintLayout rootLayout;
    public RadioGroup typeGroup;
    public Button saleButton;
    public Button handleButton;
    public Button repayButton;
    public Button exchangeButton;
    public FragmentManager fragmentHost;
    public Button returnButton;
    public RadioButton saleRadio;
    public BadgeView cartBadge;
    public RadioButton handleRadio;
    public RadioButton repayRadio;
    public RadioButton exchangeRadio;
    public EditText inputTarget;
    public RadioButton returnRadio;
    public LinearLayout planInfoLayout;
    public TextView planCategoryText;
    public TextView planPeriodText;
    public BackButton backButton;
    public StatisticsQuantityView quantityStats;
    public TextView totalText;
    public Button paymentButton;
    public String keyword = "";
    public PopupMenu popup = null;
    /**
     * Chooses where initCart reads each order's details: false queries by the order's id column,
     * true by its CKZBID column. The same flag is handed on to the settlement page.
     */
    public boolean fromOutbound = false;
    /**
     * Passed to the settlement in the fifth slot of its params list, after the order id and an
     * empty string.
     */
    public UUID billId = GuidHelper.empty();
    /**
     * Its id feeds almost every product and category query on this page. onMessage() refuses scans
     * while the id equals the empty GUID, so a customer must be set before scanning.
     */
    public Customer customer = null;
    /**
     * When true, submit() rejects any non-promotion line that has quantities in more than one
     * unit. The product adapter gets it as readOnly and the summary adapter as singleUnitOnly.
     */
    public boolean singleUnitOnly = false;
    /**
     * Holds one table of orders per bill type. initCart reads tables 0 to 4 by index, so it needs
     * at least five tables, and updateCartIcon() shows the full cart icon whenever any of them has
     * a row.
     */
    public ResultSet sourceOrders = new ResultSet();
    /**
     * Filled only by initCart, one table per type in the same order as sourceOrders. With zero
     * tables every action guarded by checkInitialized() returns early.
     */
    public ResultSet cartData = new ResultSet();
    /**
     * Empty clone of the first detail table initCart loads. Each cartData table is cloned from it,
     * so all types share its columns.
     */
    public Table cartTemplate = null;
    public int pageMode = 2;
    /**
     * Index of the checked type radio, used to pick the cartData table, the categoryCodes entry
     * and the product queries. initCart overwrites it with the first type whose cartData table has
     * rows, and onTypeChanged() sets it from the radio's child position.
     */
    public int currentType = 0;
    /**
     * Read from SalesQueries.getCustomerBmqyId on every type change. It is used for uuidKeyFive
     * categories and their product lists.
     */
    public UUID priceSchemeId = GuidHelper.empty();
    /**
     * Warehouse for the current type, set by onTypeChanged(). Type 1 gets the handle warehouse and
     * type 4 the division when multi-warehouse is on, and every other case gets the company.
     * Product queries and stock joins pass it as a parameter.
     */
    public UUID warehouseId = GuidHelper.emptyGuid();
    /**
     * Selected top category. Code 7, mergeCart and updateCartIcon branch on it, and the fixed
     * summary id switches the product list to one row per non-empty bill type.
     */
    public UUID categoryId = GuidHelper.emptyGuid();
    /**
     * Selected sub-category. When both it and categoryId are empty, code 7 binds an empty list
     * instead of querying.
     */
    public UUID subCategoryId = GuidHelper.empty();
    public Date createTime = DateUtils.now();
    /**
     * Passed to the settlement in the third slot of its params list.
     */
    public UUID orderId = GuidHelper.emptyGuid();
    /**
     * Image put on cartImage when code 7 builds the cartData summary.
     */
    public Bitmap cartBitmap = null;
    /**
     * Position of the last clicked category, stored by onCategoryClick(). onChoiceItemClick()
     * reads the parent category row back from this position, so it must be set before a
     * sub-category is clicked.
     */
    public int categoryPosition = -1;
    /**
     * qtbm of the chosen sub-category when that sub-category is uuidKeySix, and null otherwise.
     * Code 7 parses it as a date and queries history from that day to the next.
     */
    public String planCode = null;
    /**
     * Maps each source order id to its detail table. initCart fills it in the first pass and reads
     * it in the second pass to copy rows into cartData.
     */
    public HashMap<UUID, Table> orderDetails = new HashMap<>();
    /**
     * Order ids in type order, rebuilt by initCart and given to the settlement page.
     */
    public List<UUID> orderIds = new ArrayList<>();
    /**
     * Read once from UserSession when the fragment is created. It picks between the old and new
     * price-rule queries in code 7 and in onMessage().
     */
    public boolean useNewPriceRule = UserSession.newPriceRule;
    /**
     * Given to the settlement as its loadingDialog field.
     */
    public SalesBillDraft billDraft = null;
    /** Red-flush edit of an outbound bill (pendingData "1|printId|customerId|name"): its print id. */
    public boolean ckzbidMode = false;
    public UUID sessionId = GuidHelper.emptyGuid();
    public String titleStr = "";
    /** The customer row's rowType: 2 finds the orders by salesman, customer and date. */
    public int defaultTab = 0;
    /** Salesman (ywyid) of the delivery orders to load. */
    public UUID ownerId = GuidHelper.emptyGuid();
    /**
     * Main-thread dispatcher for codes posted by loaders and validators. Codes 0, 1, 3, 4 and 11
     * show a message and clear submitting, 2 dismisses progress and clears submitting, 6 redraws
     * the category list, 7 reloads products, 8 shows an alert, 9 opens clock-in, and 10 and 101
     * show a confirm dialog. Codes not listed are ignored.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            // The nested tests end in else branches at the bottom of the method, in reverse order.
            // The last else handles code 0 and the one above it code 1. Code 2 only dismisses
            // progress and falls through to the shared clear of submitting, and codes 3 and 4 sit
            // above that.
            if (what != 0) {
                if (what != 1) {
                    if (what != 2) {
                        if (what != 3) {
                            // Code 4 is posted when every cartData table is empty.
                            if (what != 4) {
                                // Shared by codes 10 and 101. Both leave builder set and reach the
                                // single builder.show() call after the switch.
                                ConfirmDialog.ConfirmDialogBuilder builder;
                                // Code 101 carries the cloned cartData as "dataset". The settlement
                                // opens only if the user confirms.
                                if (what != 101) {
                                    switch (what) {
                                        case 6:
                                            SalesFragment.this.categoryAdapter.notifyDataSetChanged();
                                            return;
                                        // Code 7 picks the product query from categoryId,
                                        // subCategoryId and currentType. Every query result goes
                                        // through mergeCart before binding, so quantities already
                                        // in the cartData show on the rows.
                                        case 7:
                                            {
                                                // Loads the product list for the selected category and sub-category
                                                SalesFragment fragment = SalesFragment.this;
                                                // Hidden first because only the uuidTau plan branch
                                                // shows the plan header again.
                                                fragment.planInfoLayout.setVisibility(View.GONE);
                                                SaleProductAdapter3 adapter = fragment.productAdapter;
                                                adapter.editing = false;
                                                adapter.customer = fragment.customer;
                                                adapter.readOnly = fragment.singleUnitOnly;
                                                try {
                                                    // Any exception from setPageType is swallowed so the
                                                    // list still loads.
                                                    adapter.setPageType(fragment.currentType);
                                                } catch (Exception e) {}
                                                fragment.productAdapter.saleId = fragment.warehouseId;
                                                Table emptyTable;
                                                DelayBindRecyclerView.RecyclerAdapter bindAdapter;
                                                // With no category and no sub-category chosen, the
                                                // list is bound to a new empty table instead of
                                                // running a query.
                                                if (fragment.subCategoryId.equals(GuidHelper.empty())
                                                        && fragment.categoryId.equals(GuidHelper.empty())) {
                                                    emptyTable = new Table();
                                                    bindAdapter = fragment.productAdapter;
                                                    bindAdapter.data = emptyTable;
                                                    bindAdapter.setItems(emptyTable.rows);
                                                } else {
                                                    // The icon is updated before branching, and
                                                    // updateCartIcon() returns at once for the summary
                                                    // id, so the summary keeps its own image.
                                                    fragment.updateCartIcon();
                                                    // This fixed id is the cartData summary set by
                                                    // showCart(). It shows one row per non-empty bill
                                                    // type instead of products. It is compared as text
                                                    // here but as a UUID in showCart() and
                                                    // updateCartIcon(), and the forms must stay equal.
                                                    if (fragment.categoryId.toString()
                                                            .equals("10000000-0000-0000-0000-000000000000")) {
                                                        CustomerSaleAdapter summaryAdapter = new CustomerSaleAdapter();
                                                        Table summaryTable = new Table();
                                                        summaryTable.addField("typeName");
                                                        summaryTable.addField("ckid");
                                                        summaryTable.addField("djlx");
                                                        // Each non-empty cartData table adds one summary
                                                        // row, in type order, carrying a fixed label,
                                                        // getWarehouseId(type) as ckid and the type index as
                                                        // djlx. For example, rows only in tables 0 and 4
                                                        // give two summary rows, with djlx 0 and 4.
                                                        if (fragment.cartData.getTable(0).getRowCount() > 0) {
                                                            Row row = summaryTable.newRow();
                                                            row.values[row.table.getFieldIndex("typeName")] = "\u9500\u552e";
                                                            row.setValue("ckid", fragment.getWarehouseId(0));
                                                            row.setInt("djlx", 0);
                                                            summaryTable.addRow(row);
                                                        }
                                                        if (fragment.cartData.getTable(1).getRowCount() > 0) {
                                                            Row row = summaryTable.newRow();
                                                            row.values[row.table.getFieldIndex("typeName")] = "\u5904\u7406\u9500\u552e";
                                                            row.setValue("ckid", fragment.getWarehouseId(1));
                                                            row.setInt("djlx", 1);
                                                            summaryTable.addRow(row);
                                                        }
                                                        if (fragment.cartData.getTable(2).getRowCount() > 0) {
                                                            Row row = summaryTable.newRow();
                                                            row.values[row.table.getFieldIndex("typeName")] = "\u8fd8\u8ba2\u8d27";
                                                            row.setValue("ckid", fragment.getWarehouseId(2));
                                                            row.setInt("djlx", 2);
                                                            summaryTable.addRow(row);
                                                        }
                                                        if (fragment.cartData.getTable(3).getRowCount() > 0) {
                                                            Row row = summaryTable.newRow();
                                                            row.values[row.table.getFieldIndex("typeName")] = "\u6362\u8d27\u5355";
                                                            row.setValue("ckid", fragment.getWarehouseId(3));
                                                            row.setInt("djlx", 3);
                                                            summaryTable.addRow(row);
                                                        }
                                                        if (fragment.cartData.getTable(4).getRowCount() > 0) {
                                                            Row row = summaryTable.newRow();
                                                            row.values[row.table.getFieldIndex("typeName")] = "\u9000\u8d27\u5355";
                                                            row.setValue("ckid", fragment.getWarehouseId(4));
                                                            row.setInt("djlx", 4);
                                                            summaryTable.addRow(row);
                                                        }
                                                        fragment.cartImage.setImageBitmap(fragment.cartBitmap);
                                                        summaryAdapter.cart = fragment.cartData;
                                                        summaryAdapter.customer = fragment.customer;
                                                        summaryAdapter.arrivalListener = fragment.arrivalListener;
                                                        // Editing a summary row registers its EditText as
                                                        // inputTarget, so the next scan is appended to that
                                                        // field instead of starting a product search.
                                                        summaryAdapter.inputListener = target -> fragment.bindInputTarget(target);
                                                        summaryAdapter.data = summaryTable;
                                                        summaryAdapter.setItems(summaryTable.rows);
                                                        summaryAdapter.singleUnitOnly = fragment.singleUnitOnly;
                                                        // Returns early so the summary adapter stays bound,
                                                        // and the product adapter bind at the end of this
                                                        // case is skipped.
                                                        fragment.productRecyclerView.setAdapter(summaryAdapter);
                                                        return;
                                                    }
                                                    // uuidAlpha with an empty sub-category falls to the
                                                    // final else and shows an empty list. Any other
                                                    // combination runs one of the queries below.
                                                    if (fragment.categoryId.compareTo(AppConfig.uuidAlpha) != 0
                                                            || fragment.subCategoryId.compareTo(GuidHelper.empty()) != 0) {
                                                        Table table;
                                                        // uuidAlpha with a sub-category lists that
                                                        // sub-category's promotion products for the current
                                                        // warehouse.
                                                        if (fragment.categoryId.compareTo(AppConfig.uuidAlpha) == 0
                                                                && fragment.subCategoryId.compareTo(GuidHelper.empty()) != 0) {
                                                            table = SalesQueries.queryPromotionProducts("", fragment.categoryId,
                                                                    fragment.warehouseId, fragment.subCategoryId);
                                                            fragment.mergeCart(table);
                                                            fragment.productAdapter.setData(table);
                                                        } else if (fragment.categoryId.compareTo(AppConfig.uuidSigma) == 0
                                                                && fragment.subCategoryId.compareTo(GuidHelper.empty()) != 0) {
                                                            table = SalesQueries.getStockProducts(fragment.subCategoryId,
                                                                    fragment.customer.id, fragment.warehouseId);
                                                            fragment.mergeCart(table);
                                                            fragment.productAdapter.setData(table);
                                                        } else {
                                                            UUID customerId;
                                                            int code;
                                                            // uuidXi always uses categoryCodes[0], while uuidChi
                                                            // below uses the code of currentType. Within each,
                                                            // uuidKeySix reads one day starting at planCode,
                                                            // uuidKeyEight reads from 30 days before now to one
                                                            // day after now, and any other sub-category lists
                                                            // the customer's products for it.
                                                            if (fragment.categoryId.compareTo(AppConfig.uuidXi) == 0) {
                                                                Date startDate;
                                                                Date endDate;
                                                                UUID historyCustomerId;
                                                                int historyCode;
                                                                if (fragment.subCategoryId.equals(AppConfig.uuidKeySix)) {
                                                                    // planCode must parse as a date. It is set only when
                                                                    // the chosen sub-category is uuidKeySix, which is
                                                                    // the case this branch handles.
                                                                    startDate = DateUtils.parse(fragment.planCode);
                                                                    endDate = DateUtils.addDays(startDate, 1);
                                                                    historyCustomerId = fragment.customer.id;
                                                                    historyCode = fragment.categoryCodes[0];
                                                                    table = SalesQueries.queryHistoryByDate(historyCustomerId,
                                                                            historyCode, GuidHelper.empty(), startDate, endDate);
                                                                } else if (!fragment.subCategoryId.equals(AppConfig.uuidKeyEight)) {
                                                                    customerId = fragment.customer.id;
                                                                    code = fragment.categoryCodes[0];
                                                                    table = SalesQueries.findProductsByCustomer(customerId, code,
                                                                            fragment.subCategoryId);
                                                                } else {
                                                                    startDate = DateUtils.addDays(DateUtils.now(), -30);
                                                                    endDate = DateUtils.addDays(DateUtils.now(), 1);
                                                                    historyCustomerId = fragment.customer.id;
                                                                    historyCode = fragment.categoryCodes[0];
                                                                    table = SalesQueries.queryHistoryByDate(historyCustomerId,
                                                                            historyCode, GuidHelper.empty(), startDate, endDate);
                                                                }
                                                                fragment.mergeCart(table);
                                                                fragment.productAdapter.setData(table);
                                                            } else if (fragment.categoryId.compareTo(AppConfig.uuidChi) == 0) {
                                                                Date startDate;
                                                                Date endDate;
                                                                UUID historyCustomerId;
                                                                int historyCode;
                                                                if (fragment.subCategoryId.equals(AppConfig.uuidKeySix)) {
                                                                    startDate = DateUtils.parse(fragment.planCode);
                                                                    endDate = DateUtils.addDays(startDate, 1);
                                                                    historyCustomerId = fragment.customer.id;
                                                                    // Unlike uuidXi, the code follows the selected bill
                                                                    // type, so the same category lists different history
                                                                    // for each type.
                                                                    historyCode = fragment.categoryCodes[fragment.currentType];
                                                                    table = SalesQueries.queryHistoryByDate(historyCustomerId,
                                                                            historyCode, GuidHelper.empty(), startDate, endDate);
                                                                } else if (!fragment.subCategoryId.equals(AppConfig.uuidKeyEight)) {
                                                                    customerId = fragment.customer.id;
                                                                    code = fragment.categoryCodes[fragment.currentType];
                                                                    table = SalesQueries.findProductsByCustomer(customerId, code,
                                                                            fragment.subCategoryId);
                                                                } else {
                                                                    startDate = DateUtils.addDays(DateUtils.now(), -30);
                                                                    endDate = DateUtils.addDays(DateUtils.now(), 1);
                                                                    historyCustomerId = fragment.customer.id;
                                                                    historyCode = fragment.categoryCodes[fragment.currentType];
                                                                    table = SalesQueries.queryHistoryByDate(historyCustomerId,
                                                                            historyCode, GuidHelper.empty(), startDate, endDate);
                                                                }
                                                                fragment.mergeCart(table);
                                                                fragment.productAdapter.setData(table);
                                                            } else if (fragment.currentType == 2) {
                                                                UUID typeId = GuidHelper.empty();
                                                                UUID itemId = GuidHelper.empty();
                                                                UUID productId = GuidHelper.emptyGuid();
                                                                if (!fragment.categoryId.equals(AppConfig.uuidPhi)) {
                                                                    typeId = fragment.categoryId;
                                                                    itemId = fragment.subCategoryId;
                                                                }
                                                                // With repayByBatch each row stands for one batch,
                                                                // so ProductName is rebuilt from ProductName and its
                                                                // hhbh batch number with the bracket separators
                                                                // passed to ValueHelper.
                                                                if (UserSession.repayByBatch) {
                                                                    UUID selectedProductId = fragment.categoryId.equals(AppConfig.uuidPhi)
                                                                            && !fragment.subCategoryId.equals(GuidHelper.empty())
                                                                            ? fragment.subCategoryId : productId;
                                                                    if (fragment.useNewPriceRule) {
                                                                        table = SalesQueries.findOrderProducts(typeId,
                                                                                itemId, selectedProductId, fragment.customer.id,
                                                                                fragment.warehouseId, "");
                                                                    } else {
                                                                        table = SalesQueries.queryStockProducts(typeId, itemId,
                                                                                selectedProductId, fragment.customer.id);
                                                                    }
                                                                    for (Row row : table.rows) {
                                                                        StringBuilder nameBuilder = new StringBuilder();
                                                                        ValueHelper.appendColumnAnd(row.table, "ProductName", row,
                                                                                nameBuilder, "[");
                                                                        String name = ValueHelper.appendColumnAndBuild(row.table,
                                                                                "hhbh", row, nameBuilder, "]");
                                                                        row.values[row.table.getFieldIndex("ProductName")] = name;
                                                                    }
                                                                } else if (fragment.categoryId.equals(AppConfig.uuidPhi)
                                                                        && !fragment.subCategoryId.equals(GuidHelper.empty())) {
                                                                    // The selected sub-category row carries the saleType
                                                                    // that filters the repay items, so selectedIndex
                                                                    // must point at a valid row here.
                                                                    SelectableListAdapter choiceAdapter = fragment.subCategoryAdapter;
                                                                    Object item = choiceAdapter.getItem(choiceAdapter.selectedIndex);
                                                                    Row selected = (Row) item;
                                                                    int saleType = selected.getInt(selected.table.getFieldIndex("saleType"));
                                                                    table = SalesRepository.queryRepayItems(fragment.subCategoryId,
                                                                            saleType, fragment.warehouseId, fragment.customer.id,
                                                                            fragment.useNewPriceRule);
                                                                } else {
                                                                    table = SalesRepository.queryRepayProducts(fragment.categoryId,
                                                                            fragment.subCategoryId, fragment.warehouseId,
                                                                            fragment.customer.id, fragment.useNewPriceRule);
                                                                }
                                                                fragment.mergeCart(table);
                                                                fragment.productAdapter.setData(table);
                                                            } else if (fragment.categoryId.compareTo(AppConfig.uuidKeyOne) == 0
                                                                    && fragment.subCategoryId.compareTo(AppConfig.uuidKeySeven) == 0) {
                                                                table = SalesQueries.getSaleableProducts();
                                                                fragment.mergeCart(table);
                                                                fragment.productAdapter.setData(table);
                                                            } else if (fragment.categoryId.compareTo(AppConfig.uuidKeyOne) == 0) {
                                                                UUID parentId = GuidHelper.empty();
                                                                SelectableListAdapter choiceAdapter = fragment.subCategoryAdapter;
                                                                int selectedIndex = choiceAdapter.selectedIndex;
                                                                if (selectedIndex >= 0) {
                                                                    Row item = (Row) choiceAdapter.getItem(selectedIndex);
                                                                    parentId = item.getUuid(item.table.getFieldIndex("flbid"));
                                                                }
                                                                table = SalesQueries.queryProducts(fragment.subCategoryId,
                                                                        parentId, fragment.warehouseId, fragment.customer.id);
                                                                fragment.mergeCart(table);
                                                                fragment.productAdapter.setData(table);
                                                            } else if (fragment.categoryId.compareTo(AppConfig.uuidKeyFive) == 0
                                                                    && fragment.subCategoryId.compareTo(GuidHelper.empty()) != 0) {
                                                                // Returns (type 4) use the customer's price-scheme
                                                                // product list. Other types use the warehouse query
                                                                // with salesman mode and the price-rule flag.
                                                                if (fragment.currentType == 4) {
                                                                    table = SalesQueries.loadCustomerProducts(
                                                                            fragment.subCategoryId, fragment.priceSchemeId,
                                                                            fragment.customer.id);
                                                                } else {
                                                                    table = SalesQueries.queryProducts(fragment.subCategoryId,
                                                                            fragment.warehouseId, UserSession.isSalesmanMode,
                                                                            fragment.priceSchemeId, fragment.customer.id,
                                                                            fragment.useNewPriceRule);
                                                                }
                                                                fragment.mergeCart(table);
                                                                fragment.productAdapter.setData(table);
                                                            } else if (fragment.categoryId.compareTo(AppConfig.uuidTau) == 0) {
                                                                GuidHelper.emptyGuid();
                                                                GuidHelper.emptyGuid();
                                                                GuidHelper.emptyGuid();
                                                                GuidHelper.emptyGuid();
                                                                DateUtils.today();
                                                                GuidHelper.emptyGuid();
                                                                DateUtils.now();
                                                                BigDecimal remaining = BigDecimal.ZERO;
                                                                SelectableListAdapter choiceAdapter = fragment.subCategoryAdapter;
                                                                Row item = (Row) choiceAdapter.getItem(choiceAdapter.selectedIndex);
                                                                int year = item.getInt(item.table.getFieldIndex("year"));
                                                                int month = item.getInt(item.table.getFieldIndex("month"));
                                                                UUID agreementId = fragment.subCategoryId;
                                                                // Two halves are joined by UNION ALL: the first
                                                                // takes plan products directly where DKWLX is not
                                                                // 2202, and the second takes products whose zcpid is
                                                                // the plan product and whose DKWLX is 2202. Both
                                                                // keep plan rows with sfzf '0', nonzero sysl and lx
                                                                // 3. The six parameters are agreement id, year and
                                                                // month once per half, in placeholder order.
                                                                Table planTable = DbUtils.query("SELECT distinct 0 RowID,B.ID ProductId, B.CPMC ProductName, B.GGXH ProductModel,  \nB.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,  \nD.JLDWMC AS ProductSmallUnitName, B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,  \n1204 SaleType,0 Quantity,'' XSQuantity, 0 Price, B.BZQ ShelfLife, 0 jgjb, 0 Amount,  \nB.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,B.TM barcode,  \n'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType,  \nB.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,'' oldid, 0 XSLX, \n'' ddzbid,'' ddcbid,0 isNew,B.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,B.zjhsbl zjhsbl, \n'' rkckid, B.zdsj zdsj,B.zgsj zgsj,B.ZJM ZJM, '' bz ,0 OldQuantity  ,B.clzdsj clzdsj ,B.clzgsj clzgsj, \nxy.id as cplbid,cplb.flbid as flbid,'0000000004' as cpdlbmc , '2000-01-01' hrscrq,'2000-01-01' dyyscrq,B.zjtm zjtm, \nB.zdwtm zdwtm,'00000000-0000-0000-0000-000000000000' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, \nC.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,B.SFXSNXGJG SFXSNXGJG,  \nB.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW, B.SPSX SPSX,B.YWYCBJ YWYCBJ, \n0 lsxs, 1 px, a.id fhjhid, a.lx fhlx, cplb.cplbmc as cplbmc\nFROM xy_fhjh a \nleft join XS_CPDA B on a.cpid = b.id\nINNER JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  \nINNER JOIN XS_JLDW D ON D.ID = B.LSJLDWID  \nLEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid  \nINNER JOIN XS_PPCPDY E ON E.CPID = B.ID AND E.SFZF = 0   \nINNER JOIN XS_PP F ON F.ID = E.PPID  \nleft join xs_cplb cplb on cplb.id = B.cplbid  \nleft  join xy_clxy xy on a.xyid = xy.id \nWHERE B.SFZF = 0  \nand a.sfzf = '0'\nand a.sysl <> 0\nAND B.DKWLX <> 2202  \n and a.xyid = ? \nand year = ? \n and month = ? \n and a.lx = 3 \n and xy.hcdid ='00000000-0000-0000-0000-000000000000'\nand xy.xysfwc = '0' union all\nSELECT distinct 0 RowID,B.ID ProductId, B.CPMC ProductName, B.GGXH ProductModel,  \nB.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,  \nD.JLDWMC AS ProductSmallUnitName, B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,  \n1204 SaleType,0 Quantity,'' XSQuantity, 0 Price, B.BZQ ShelfLife, 0 jgjb, 0 Amount,  \nB.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,B.TM barcode,  \n'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType,  \nB.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,'' oldid, 0 XSLX, \n'' ddzbid,'' ddcbid,0 isNew,B.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,B.zjhsbl zjhsbl, \n'' rkckid, B.zdsj zdsj,B.zgsj zgsj,B.ZJM ZJM, '' bz ,0 OldQuantity  ,B.clzdsj clzdsj ,B.clzgsj clzgsj, \nxy.id as cplbid,cplb.flbid as flbid,'0000000004' as cpdlbmc , '2000-01-01' hrscrq,'2000-01-01' dyyscrq,B.zjtm zjtm, \nB.zdwtm zdwtm,'00000000-0000-0000-0000-000000000000' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, \nC.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,B.SFXSNXGJG SFXSNXGJG,  \nB.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW, B.SPSX SPSX,B.YWYCBJ YWYCBJ, \n0 lsxs, 1 px, a.id fhjhid, a.lx fhlx, cplb.cplbmc as cplbmc\nFROM xy_fhjh a \nleft join XS_CPDA dkwzcp on a.cpid = dkwzcp.id\nleft join XS_CPDA B on dkwzcp.id = b.zcpid\nINNER JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  \nINNER JOIN XS_JLDW D ON D.ID = B.LSJLDWID  \nLEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid  \nINNER JOIN XS_PPCPDY E ON E.CPID = B.ID AND E.SFZF = 0   \nINNER JOIN XS_PP F ON F.ID = E.PPID  \nleft join xs_cplb cplb on cplb.id = B.cplbid  \nleft  join xy_clxy xy on a.xyid = xy.id \nand xy.hcdid ='00000000-0000-0000-0000-000000000000'\nand xy.xysfwc = '0' WHERE B.SFZF = 0  \nand a.sfzf = '0'\nand a.sysl <> 0\nAND B.DKWLX = 2202  \nand a.xyid = ? \nand year = ? \n and month = ? \n and a.lx = 3 \n order by px ",
                                                                        new String[]{agreementId.toString(), ValueHelper.joinInt(year, ""),
                                                                        ValueHelper.joinInt(month, ""), agreementId.toString(),
                                                                        ValueHelper.joinInt(year, ""), ValueHelper.joinInt(month, "")}).getTable(0);
                                                                // The plan table does not use the shared table
                                                                // variable, so it is merged and bound here directly.
                                                                fragment.mergeCart(planTable);
                                                                fragment.productAdapter.setData(planTable);
                                                                fragment.planInfoLayout.setVisibility(View.VISIBLE);
                                                                TextView categoryText = fragment.planCategoryText;
                                                                ValueHelper.setColumnText(item.table, "cplbmc", item, categoryText);
                                                                // Year and month are appended as plain ints, so
                                                                // month 3 shows as "-3" with no leading zero.
                                                                fragment.planPeriodText.setText("\u8ba1\u5212\uff1a" + year + "-" + month);
                                                            } else {
                                                                // Default product list. Returns (type 4) query by
                                                                // category for the customer alone, and other types
                                                                // query by warehouse, salesman mode, price rule and
                                                                // customer.
                                                                if (fragment.currentType == 4) {
                                                                    table = SalesQueries.queryProductsForCustomer("", fragment.categoryId,
                                                                            fragment.subCategoryId, fragment.customer.id);
                                                                } else {
                                                                    table = SalesRepository.getAvailableProducts(fragment.categoryId,
                                                                            fragment.subCategoryId, fragment.warehouseId,
                                                                            UserSession.isSalesmanMode, fragment.useNewPriceRule,
                                                                            fragment.customer.id);
                                                                }
                                                                fragment.mergeCart(table);
                                                                fragment.productAdapter.setData(table);
                                                            }
                                                        }
                                                    } else {
                                                        emptyTable = new Table();
                                                        bindAdapter = fragment.productAdapter;
                                                        bindAdapter.data = emptyTable;
                                                        bindAdapter.setItems(emptyTable.rows);
                                                    }
                                                }
                                                // Reached by every non-summary path, including the
                                                // empty-table ones, so the product adapter is the
                                                // bound one afterwards.
                                                fragment.productRecyclerView.setAdapter(fragment.productAdapter);
                                                return;
                                            }
                                        case 8:
                                            {
                                                // Plain alert that is not cancelable and has no
                                                // negative button, so only its OK button closes it.
                                                ConfirmDialog.ConfirmDialogBuilder alertBuilder =
                                                        new ConfirmDialog.ConfirmDialogBuilder(SalesFragment.this.activity);
                                                alertBuilder.setTitle(android.R.string.dialog_alert_title);
                                                alertBuilder.setMessage(com.ixrilor.fenxiao.R.string.no_zhpp_msg);
                                                alertBuilder.setPositiveButton(android.R.string.ok);
                                                alertBuilder.cancelable = false;
                                                alertBuilder.negativeText = null;
                                                alertBuilder.show();
                                                return;
                                            }
                                        case 9:
                                            {
                                                MainActivity activity = SalesFragment.this.activity;
                                                // Shows a toast and then opens the clock-in page.
                                                // submit() posts this code when
                                                // UserSession.isCheckedOut is false.
                                                UiHelper.showToast("\u60a8\u8fd8\u6ca1\u6709\u7b7e\u5230\uff0c\u8bf7\u7b7e\u5230\u540e\u518d\u8fd4\u56de\u8fdb\u884c\u64cd\u4f5c\uff01");
                                                ClockInFragment clockInFragment = ClockingInFragment.newInstance();
                                                SalesFragment.this.activity.showFragment(clockInFragment, false);
                                                return;
                                            }
                                        case 10:
                                            {
                                                UiHelper.dismissProgress();
                                                SalesFragment fragment = SalesFragment.this;
                                                fragment.submitting = false;
                                                // submit() posts this code when a visit to a
                                                // different customer is active. The message names
                                                // that customer through AppConfig.getCustomerName().
                                                builder = new ConfirmDialog.ConfirmDialogBuilder(fragment.activity);
                                                builder.title = "\u8be2\u95ee";
                                                builder.message = ValueHelper.builderOf("\u6b63\u5728\u62dc\u8bbf\u5ba2\u6237\u3010")
                                                        .append(AppConfig.getCustomerName())
                                                        .append("\u3011\uff0c\u9700\u5148\u79bb\u5e97\u624d\u80fd\u518d\u62dc\u8bbf\uff01")
                                                        .toString();
                                                builder.positiveText = "\u786e\u5b9a";
                                                // Breaks out of the switch to the shared
                                                // builder.show() call below.
                                                break;
                                            }
                                        // Code 11 carries the bill type of the rejected line. The
                                        // type radio is switched first, so the cartData summary shown
                                        // next belongs to that type.
                                        case 11:
                                            {
                                                UiHelper.dismissProgress();
                                                Bundle data = message.getData();
                                                // type is the bill type index of the rejected line,
                                                // set by checkSalePrice(), showPriceLimitMessage()
                                                // or submit()'s single-unit check.
                                                int type = data.getInt("type");
                                                if (JsonUtil.getCheckedIndex(SalesFragment.this.typeGroup) != type) {
                                                    JsonUtil.checkRadio(SalesFragment.this.typeGroup, type);
                                                }
                                                // showCart() switches to the summary only if the
                                                // now-current type has rows. It does nothing when
                                                // the summary is already shown.
                                                SalesFragment.this.showCart();
                                                SalesFragment fragment = SalesFragment.this;
                                                fragment.submitting = false;
                                                UiHelper.showMessage(fragment.activity, data.getString("message"), new Object[0]);
                                                return;
                                            }
                                        // Codes not handled above, for example 5, are dropped
                                        // without clearing submitting.
                                        default:
                                            return;
                                    }
                                } else {
                                    // Code 101 comes from submit() when a line passed a price
                                    // limit only through an allowance. The user must confirm
                                    // before the settlement opens.
                                    Bundle data = message.getData();
                                    builder = new ConfirmDialog.ConfirmDialogBuilder(SalesFragment.this.activity);
                                    builder.title = "\u6ce8\u610f";
                                    builder.positiveText = "\u7ee7\u7eed";
                                    builder.negativeText = "\u53d6\u6d88";
                                    builder.message = data.getString("content");
                                    builder.callback = confirmed -> {
                                        if (confirmed) {
                                            // Opens the settlement with the tables submit() cloned
                                            // and packed under "dataset".
                                            SalesFragment.this.openSettlement((ResultSet) data.getSerializable("dataset"));
                                        }
                                    };
                                }
                                builder.show();
                                return;
                            }
                            // Code 4 is reached when submit() finds no rows in any cartData table.
                            UiHelper.dismissProgress();
                            SalesFragment fragment = SalesFragment.this;
                            fragment.submitting = false;
                            UiHelper.showMessage(fragment.activity,
                                    "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u6ca1\u6709\u9700\u8981\u914d\u9001\u7684\u5355\u636e\uff01",
                                    new Object[0]);
                            return;
                        }
                        // Code 3 builds its text from the ddbh and productName values in the
                        // message data.
                        UiHelper.dismissProgress();
                        SalesFragment fragment = SalesFragment.this;
                        fragment.submitting = false;
                        UiHelper.showMessage(fragment.activity,
                                ValueHelper.builderOf("\u5f00\u542f\u4e86\u5355\u5355\u4f4d\u9500\u552e\uff0c\u5355\u53f7")
                                .append(message.getData().getString("ddbh")).append("\u4e2d\uff0c\u4ea7\u54c1 ")
                                .append(message.getData().getString("productName"))
                                .append(" \u5305\u542b\u591a\u4e2a\u5355\u4f4d\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u65b0\u63d0\u4ea4")
                                .toString(), new Object[0]);
                        return;
                    }
                    // Code 2 dismisses progress here and then clears submitting below. submit()
                    // posts it at the end of most of its paths.
                    UiHelper.dismissProgress();
                } else {
                    UiHelper.dismissProgress();
                    // Code 1 builds its text from the product name in cpmc.
                    UiHelper.showMessage(SalesFragment.this.activity,
                            message.getData().getString("cpmc") + "\u5e93\u5b58\u4e0d\u8db3\uff0c\u8bf7\u4fee\u6539",
                            new Object[0]);
                }
                SalesFragment.this.submitting = false;
            } else {
                // Code 0 shows the text stored under "result". submit() uses this code for
                // promotion and stock errors.
                UiHelper.dismissProgress();
                SalesFragment fragment = SalesFragment.this;
                fragment.submitting = false;
                UiHelper.showMessage(fragment.activity, message.getData().getString("result"), new Object[0]);
            }
        }
    };
    public FlyAnimator flyAnimator = null;
    /**
     * One FlyAnimator is created on first use and reused. It animates an added item toward the
     * cartData icon inside rootLayout.
     */
    public FlyAnimator.ArrivalListener arrivalListener = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View view) {
            SalesFragment fragment = SalesFragment.this;
            if (fragment.flyAnimator == null) {
                fragment.flyAnimator = new FlyAnimator(fragment.activity, fragment.rootLayout, fragment.cartImage);
            }
            SalesFragment.this.flyAnimator.animateToTarget(view);
        }
    };
    /**
     * One badge per type button, in the same order as the cartData tables.
     */
    public BadgeView[] typeBadges = new BadgeView[5];
    /**
     * One code per bill type index. uuidChi uses the entry for currentType, and uuidXi always uses
     * entry 0.
     */
    public int[] categoryCodes = {303, 317, 309, 312, 304};
    /**
     * Set by the submit caller, and cleared by every terminal uiHandler message and by submit()'s
     * early exits.
     */
    public boolean submitting = false;

    // Builds the cartData from the source orders, one table per bill type
    public static void initCart(SalesFragment fragment) {
        // Button order must match the cartData type order, since badge i is drawn on button i and
        // updateBadge(count, type) indexes typeBadges by type.
        View[] views = {fragment.saleButton, fragment.handleButton, fragment.repayButton, fragment.exchangeButton,
                fragment.returnButton};
        int index = 0;
        while (true) {
            BadgeView[] badges = fragment.typeBadges;
            if (index >= badges.length) {
                break;
            }
            // All five type badges are created here, so updateBadge() only works after initCart
            // has run.
            badges[index] = new BadgeView(fragment.getActivity(), views[index]);
            fragment.typeBadges[index].setBadgeBackgroundColor(Color.parseColor("#ff7d4a"));
            fragment.typeBadges[index].setTextSize(DimenUtil.getDimension(fragment.getActivity(),
                    com.ixrilor.fenxiao.R.dimen.badge_size));
            fragment.typeBadges[index].setBadgePosition(6);
            index++;
        }
        (fragment.cartBadge = new BadgeView(fragment.activity, fragment.cartButton))
                .setBadgeBackgroundColor(fragment.getResources().getColor(com.ixrilor.fenxiao.R.color.pd_kui));
        fragment.cartBadge.setTextSize(DimenUtil.getDimension(fragment.getActivity(),
                com.ixrilor.fenxiao.R.dimen.badge_size));
        fragment.cartBadge.setBadgePosition(2);
        // First pass over types 0 to 4. It loads each order's details, normalises their rows and
        // stores them in orderDetails, then shows the order count of that type on its badge.
        for (int type = 0; type < 5; type++) {
            Table orders = fragment.sourceOrders.getTable(type);
            int orderCount = orders.getRowCount();
            if (orderCount > 0) {
                // currentType starts at 0, so this takes effect only if a caller set it to -1. The
                // loop after the cartData build overrides it anyway whenever any table has rows.
                if (fragment.currentType == -1) {
                    fragment.currentType = type;
                }
                int count = orders.getRowCount();
                for (int orderIndex = 0; orderIndex < count; orderIndex++) {
                    Row order = orders.getRow(orderIndex);
                    Table detail;
                    if (!fragment.fromOutbound) {
                        detail = SalesQueries.queryOrderDetail(order.getUuid(order.table.getFieldIndex("id")));
                    } else {
                        detail = SalesQueries.queryOutboundDetail(order.getUuid(order.table.getFieldIndex("CKZBID")));
                    }
                    // The first detail table seen becomes the column template for every cartData
                    // table. With no orders at all, it stays null and the cartData gets no tables.
                    if (fragment.cartTemplate == null) {
                        (fragment.cartTemplate = detail.clone()).rows.clear();
                    }
                    int rowNumber = 0;
                    int teamNumber = 0;
                    for (Row item : detail.rows) {
                        // Plan rows get cplbid replaced by the plan's xyId. The uuidTau category
                        // list uses the agreement id (xyid) as category id, so selectCategory()'s
                        // tip check matches these rows to their agreement.
                        if (item.getUuid(item.table.getFieldIndex("fhjhid")).compareTo(GuidHelper.emptyGuid()) != 0) {
                            item.setValue("cplbid", ReturnPlan.findById(item.getUuid(item.table.getFieldIndex("fhjhid"))).xyId);
                        }
                        // RowID counts from 1 inside each order's detail and restarts for the next
                        // order. The third row of an order gets "3", so rows from two orders of
                        // one type can share a RowID.
                        rowNumber++;
                        String rowText = String.valueOf(rowNumber);
                        item.values[item.table.getFieldIndex("RowID")] = rowText;
                        // ConsignmentType and xslx both store the bill type index as text.
                        String consignmentText = String.valueOf(type);
                        item.values[item.table.getFieldIndex("ConsignmentType")] = consignmentText;
                        String saleKindText = String.valueOf(type);
                        item.values[item.table.getFieldIndex("xslx")] = saleKindText;
                        // Outgoing warehouse per type: 0 and 2 use the company, and 1 uses the
                        // handle warehouse when multi-warehouse is on. Types 3 and 4 with
                        // multi-warehouse prefer a set divisionId, then the handle warehouse if
                        // isWarehouseBound accepts it, and otherwise the company.
                        if (type != 3 && type != 4) {
                            if (type == 1) {
                                item.setValue("CKCKID", UserSession.multiWarehouse ? UserSession.handleWarehouseId
                                        : UserSession.companyId);
                            } else {
                                String warehouseText = UserSession.companyId.toString();
                                item.values[item.table.getFieldIndex("CKCKID")] = warehouseText;
                            }
                        } else {
                            UUID warehouse;
                            if (UserSession.multiWarehouse) {
                                if (UserSession.divisionId.compareTo(GuidHelper.emptyGuid()) != 0) {
                                    warehouse = UserSession.divisionId;
                                } else if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
                                    warehouse = UserSession.divisionId;
                                } else if (SalesRepository.isWarehouseBound(UserSession.handleWarehouseId)) {
                                    warehouse = UserSession.handleWarehouseId;
                                } else {
                                    warehouse = UserSession.companyId;
                                }
                            } else {
                                warehouse = UserSession.companyId;
                            }
                            String warehouseText = warehouse.toString();
                            item.values[item.table.getFieldIndex("CKCKID")] = warehouseText;
                        }
                        // Lines of a promotion that loadMainItem finds are grouped. Main lines get
                        // team numbers and unit splits, and gift lines (SaleType ZP) reuse the
                        // team number of their main lines.
                        if (item.getUuid(item.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0) {
                            PromotionItem promotion = new PromotionItem();
                            if (promotion.loadMainItem(item.getUuid(item.table.getFieldIndex("PromotionID")))) {
                                Object first;
                                int teamNum;
                                Row firstRow;
                                // Non-gift line of an ordinary promotion (saleType 0). The team
                                // number comes from nextMax, and PromotionGroup is Quantity
                                // divided by the promotion's quantity, so 24 over 6 gives 4
                                // groups.
                                if (item.getInt(item.table.getFieldIndex("SaleType")) != SaleType2.ZP.code) {
                                    if (promotion.saleType == 0) {
                                        teamNumber = ValueHelper.nextMax(detail, "teamNum", 1, item, "teamNum");
                                        item.setInt("PromotionGroup", item.getInt(item.table.getFieldIndex("Quantity"))
                                                / promotion.quantity.intValue());
                                    } else {
                                        // Combined promotion. When orderedQuantity is positive the
                                        // quantity is kept in big units, so Quantity 24 with
                                        // ProductConvertRate 12 gives DSL 2. Otherwise it is kept
                                        // in small units in XSL.
                                        if (promotion.orderedQuantity.intValue() > 0) {
                                            item.setInt("DSL",
                                                    item.getInt(item.table.getFieldIndex("Quantity"))
                                                    / item.getInt(item.table.getFieldIndex("ProductConvertRate")));
                                            item.setInt("XSL", 0);
                                        } else {
                                            item.setInt("DSL", 0);
                                            item.setInt("XSL", item.getInt(item.table.getFieldIndex("Quantity")));
                                        }
                                        item.setInt("ZSL", 0);
                                        ArrayList<Row> list = (ArrayList) detail.findRows("PromotionID",
                                                item.getUuid(item.table.getFieldIndex("PromotionID")));
                                        // Lines of one promotion share the team number of its
                                        // first line when that number is positive. Otherwise the
                                        // value used is getMaxLength("teamNum") plus one.
                                        if (list.size() > 0) {
                                            Row head = list.get(0);
                                            if (head.getInt(head.table.getFieldIndex("teamNum")) > 0) {
                                                first = list.get(0);
                                                firstRow = (Row) first;
                                                teamNum = firstRow.getInt(firstRow.table.getFieldIndex("teamNum"));
                                            } else {
                                                teamNum = detail.getMaxLength("teamNum") + 1;
                                            }
                                        } else {
                                            teamNum = detail.getMaxLength("teamNum") + 1;
                                        }
                                        item.setInt("teamNum", teamNum);
                                    }
                                } else if (promotion.saleType == 0) {
                                    item.setInt("teamNum", teamNumber);
                                } else {
                                    // Gift of a combined promotion. It copies the first line's
                                    // teamNum for the same PromotionID, or 0 when none is found.
                                    ArrayList<Row> list = (ArrayList) detail.findRows("PromotionID",
                                            item.getUuid(item.table.getFieldIndex("PromotionID")));
                                    if (list.size() <= 0) {
                                        teamNum = 0;
                                    } else {
                                        first = list.get(0);
                                        firstRow = (Row) first;
                                        teamNum = firstRow.getInt(firstRow.table.getFieldIndex("teamNum"));
                                    }
                                    item.setInt("teamNum", teamNum);
                                }
                            }
                        }
                        // Only rows with no unit split yet get one derived from quantity: big
                        // units by ProductConvertRate, middle units through middleUnitCount when
                        // zjhsbl is positive, and the rest as small units. Quantity 50 with rate
                        // 24 and no middle unit gives 2 big and 2 small. ProductConvertRate must
                        // be nonzero here, since integer division by zero throws.
                        if (item.getDouble(item.table.getFieldIndex("dsl"), -1) == 0.0 && item.getDouble(item.table.getFieldIndex("zsl"), -1) == 0.0
                                && item.getInt(item.table.getFieldIndex("xsl")) == 0) {
                            int quantity = item.getInt(item.table.getFieldIndex("quantity"));
                            int convertRate = item.getInt(item.table.getFieldIndex("ProductConvertRate"));
                            int middleRate = item.getInt(item.table.getFieldIndex("zjhsbl"));
                            int bigCount = quantity / convertRate;
                            int middleCount;
                            if (middleRate > 0) {
                                middleCount = ValueHelper.middleUnitCount(bigCount, convertRate, quantity, middleRate);
                            } else {
                                middleCount = 0;
                            }
                            int smallCount = quantity - convertRate * bigCount - middleRate * middleCount;
                            item.setInt("dsl", bigCount);
                            item.setInt("zsl", middleCount);
                            item.setInt("xsl", smallCount);
                            // Unit names are copied next to the split, so ddw, zdw and xdw label
                            // dsl, zsl and xsl.
                            String bigUnit = item.getString(item.table.getFieldIndex("ProductBigUnitName"));
                            item.values[item.table.getFieldIndex("ddw")] = bigUnit;
                            String middleUnit = item.getString(item.table.getFieldIndex("ZJLDW"));
                            item.values[item.table.getFieldIndex("zdw")] = middleUnit;
                            String smallUnit = item.getString(item.table.getFieldIndex("ProductSmallUnitName"));
                            item.values[item.table.getFieldIndex("xdw")] = smallUnit;
                        }
                        // In batch mode, repay lines show their batch number. A row whose batch is
                        // not found gets a fixed suffix starting with "--", which the display-name
                        // step below cuts off again.
                        if (type == 2 && UserSession.repayByBatch) {
                            Row batch = SalesQueries.findRepayBatch(item.getUuid(item.table.getFieldIndex("dhcbid")));
                            if (batch != null) {
                                String batchNo = batch.getString(batch.table.getFieldIndex("hhbh"));
                                if (!batchNo.isEmpty()) {
                                    StringBuilder builder = new StringBuilder();
                                    ValueHelper.appendColumnAnd(item.table, "productName", item, builder, "[");
                                    String name = ValueHelper.appendAndBuild(builder, batchNo, "]");
                                    item.values[item.table.getFieldIndex("productName")] = name;
                                }
                            } else {
                                StringBuilder builder = new StringBuilder();
                                String name = ValueHelper.appendColumnAndBuild(item.table, "productName", item, builder,
                                        "--\u6279\u6b21\u65e0\u6548");
                                item.values[item.table.getFieldIndex("productName")] = name;
                            }
                        }
                    }
                    // Keyed by the order's id column even when the details were read by CKZBID.
                    fragment.orderDetails.put(order.getUuid(order.table.getFieldIndex("id")), detail);
                }
            }
            fragment.updateBadge(orderCount, type);
        }
        // Cleared so a second run does not repeat ids.
        fragment.orderIds.clear();
        // Nothing is added to the cartData when no order had details. checkInitialized() then reports
        // failure on later actions.
        if (fragment.cartTemplate != null) {
            int tableCount = fragment.sourceOrders.getTableCount();
            for (int type = 0; type < tableCount; type++) {
                Table orders = fragment.sourceOrders.getTable(type);
                // Each type gets an empty clone of the template, so all cartData tables share one
                // column layout.
                Table cartTable = fragment.cartTemplate.clone();
                cartTable.rows.clear();
                // Each table is named according to its type index, 0 to 4.
                String name;
                if (type != 0) {
                    if (type != 1) {
                        if (type != 2) {
                            if (type != 3) {
                                if (type == 4) {
                                    name = "BackStock";
                                    cartTable.name = name;
                                }
                            } else {
                                name = "Exchange";
                                cartTable.name = name;
                            }
                        } else {
                            name = "Also";
                            cartTable.name = name;
                        }
                    } else {
                        name = "Handle";
                        cartTable.name = name;
                    }
                } else {
                    name = "Consignment";
                    cartTable.name = name;
                }
                // Every detail row of every order of this type is appended in order, keeping the
                // RowID numbering from the first pass.
                for (Row order : orders.rows) {
                    UUID id = order.getUuid(order.table.getFieldIndex("id"));
                    fragment.orderIds.add(id);
                    for (Row item : fragment.orderDetails.get(id).rows) {
                        cartTable.addRow(cartTable.copyRow(item));
                    }
                }
                fragment.cartData.addTable(cartTable);
            }
            Iterator<Table> iterator = fragment.cartData.tables.iterator();
            while (iterator.hasNext()) {
                for (Row row : iterator.next().rows) {
                    // When UserSession.isInDateRange() is true, each priced row's JF is the
                    // rounded sum of Quantity times SLJFXS and Amount times JEJFXS, as
                    // multiplyColumn computes them. Unpriced rows get "0".
                    if (UserSession.isInDateRange()) {
                        if (row.getDouble(row.table.getFieldIndex("price"), -1) != 0.0) {
                            BigDecimal quantityFactor = row.getDecimal(row.table.getFieldIndex("SLJFXS"), -1);
                            BigDecimal quantityPoints = ValueHelper.multiplyColumn(row.table, "Quantity", row, -1, quantityFactor);
                            BigDecimal amountFactor = row.getDecimal(row.table.getFieldIndex("JEJFXS"), -1);
                            row.setValue("JF", NumberUtils.round(quantityPoints.add(ValueHelper.multiplyColumn(row.table, "Amount", row, -1, amountFactor))));
                        } else {
                            row.values[row.table.getFieldIndex("JF")] = "0";
                        }
                    }
                    // With isDisplayStock on, an empty barcode is filled with tm and zjtm from the
                    // product's first detail row. Commas are ignored in the test, so "," counts as
                    // empty.
                    boolean fillBarcode = AppConfig.isDisplayStock();
                    String prefix = "";
                    if (fillBarcode && row.getString(row.table.getFieldIndex("barcode")).replaceAll(",", "").isEmpty()) {
                        Table barcodes = SalesQueries.getProductDetail(row.getUuid(row.table.getFieldIndex("ProductID")));
                        if (barcodes.getRowCount() > 0) {
                            Row first = barcodes.getRow(0);
                            String barcode = first.getString(first.table.getFieldIndex("tm"));
                            row.values[row.table.getFieldIndex("barcode")] = barcode;
                            Row firstAgain = barcodes.getRow(0);
                            String middleBarcode = firstAgain.getString(firstAgain.table.getFieldIndex("zjtm"));
                            row.values[row.table.getFieldIndex("zjtm")] = middleBarcode;
                        }
                    }
                    String saleTypeName;
                    // Sale types above 1200 get the remark from getSystemRemark, in parentheses,
                    // before the name.
                    if (row.getInt(row.table.getFieldIndex("SaleType")) > 1200) {
                        saleTypeName = SalesQueries.getSystemRemark(row.getInt(row.table.getFieldIndex("SaleType")));
                    } else {
                        saleTypeName = "";
                    }
                    // Keeps only the text before the first "--", which drops suffixes such as the
                    // invalid-batch marker.
                    String productName = row.getString(row.table.getFieldIndex("ProductName")).split("--", -1)[0];
                    String displayName;
                    if (saleTypeName.isEmpty()) {
                        StringBuilder builder;
                        // New promotion lines (isnew) get one of two fixed prefixes, chosen by
                        // whether the promotion's saleType is 1. Other rows get no prefix.
                        if (row.getUuid(row.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0 && row.getBoolean("isnew")) {
                            PromotionItem promotion = new PromotionItem();
                            promotion.loadMainItem(row.getUuid(row.table.getFieldIndex("promotionId")));
                            if (promotion.saleType == 1) {
                                builder = ValueHelper.newBuilder("");
                                prefix = "(\u7ec4\u4fc3)";
                            } else {
                                builder = ValueHelper.newBuilder("");
                                prefix = "(\u666e\u4fc3)";
                            }
                        } else {
                            builder = new StringBuilder();
                        }
                        displayName = ValueHelper.appendAndBuild(builder, prefix, productName);
                    } else {
                        displayName = "(" + saleTypeName + ")" + productName;
                    }
                    // The decorated name goes to ProductNameold, and ProductName itself keeps the
                    // text built earlier.
                    row.values[row.table.getFieldIndex("ProductNameold")] = displayName;
                }
            }
        }
        // The product adapter receives the same ResultSet object as cartData.
        fragment.productAdapter.dataSet = fragment.cartData;
        // The first non-empty cartData type wins over the earlier choice.
        for (int type = 0; type < fragment.cartData.getTableCount(); type++) {
            if (fragment.cartData.getTable(type).getRowCount() > 0) {
                fragment.currentType = type;
                break;
            }
        }
        // The chosen type's radio is checked before showCart(), so the summary decision uses that
        // type.
        JsonUtil.checkRadio(fragment.typeGroup, fragment.currentType);
        fragment.showCart();
    }

    // Checks the unit price against the sale type; posts a message and returns false when it is not allowed
    public final boolean checkSalePrice(Row row, int type) {
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
        int saleType = row.getInt(row.table.getFieldIndex("saletype"));
        // ratio is the master price factor of the line's sale type. A zero ratio turns off the
        // first two checks.
        BigDecimal ratio = SalesQueries.queryMasterPrice(saleType);
        BigDecimal quantity = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
        BigDecimal amount = row.getDecimal(row.table.getFieldIndex("amount"), -1);
        // The expected amount is price times quantity, rounded half-up to 2 places. Price 2.345
        // and quantity 3 give 7.035, stored as 7.04, so an amount of 7.03 fails. compareTo ignores
        // scale, so 7.040 passes.
        BigDecimal expectedAmount = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        // The message is prepared up front but sent only on a failure, as code 11 carrying the
        // row's rowid and the bill type.
        Message message = uiHandler.obtainMessage();
        Bundle bundle = new Bundle();
        ValueHelper.putColumnInt(row.table, "rowid", row, bundle, "rowid");
        bundle.putInt("type", type);
        message.what = 11;
        StringBuilder builder;
        String tail;
        // First rejection: a zero price on a positive quantity when the sale type has a nonzero
        // ratio.
        if (price.compareTo(BigDecimal.ZERO) == 0 && ratio.compareTo(BigDecimal.ZERO) != 0
                && quantity.compareTo(BigDecimal.ZERO) > 0) {
            builder = ValueHelper.builderOf("\u4ea7\u54c1\u3010");
            ValueHelper.appendColumn(row.table, "productname", row, builder);
            tail = "\u3011\u7684\u5355\u4ef7\u4e3a0\uff0c\u4e0d\u5141\u8bb8\u6b63\u5e38\u9500\u552e!";
        } else if (ratio.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(expectedAmount) != 0
                && quantity.compareTo(BigDecimal.ZERO) > 0) {
            builder = ValueHelper.builderOf("\u4ea7\u54c1\u3010");
            ValueHelper.appendColumnAnd(row.table, "productname", row, builder, "\u3011\u7684\u91d1\u989d\u4e3a\u3010");
            builder.append(amount.toPlainString());
            tail = "\u3011\u4e0d\u6b63\u786e\uff0c\u4e0d\u5141\u8bb8\u9500\u552e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u6b63\u786e\u7684\u91d1\u989d\u518d\u63d0\u4ea4!";
        } else {
            // The line passes when its price is zero or its sale type is outside the listed set
            // (ZP, FL, CLF, DJ, DFCL, ZX, PC, SY). A nonzero price on one of those types fails.
            if (price.compareTo(BigDecimal.ZERO) == 0 || saleType != SaleType2.ZP.code && saleType != SaleType2.FL.code
                    && saleType != SaleType2.CLF.code && saleType != SaleType2.DJ.code && saleType != SaleType2.DFCL.code
                    && saleType != SaleType2.ZX.code && saleType != SaleType2.PC.code && saleType != SaleType2.SY.code) {
                return true;
            }
            builder = ValueHelper.builderOf("\u4ea7\u54c1\u3010");
            ValueHelper.appendColumn(row.table, "productName", row, builder);
            tail = "\u3011\u975e\u6b63\u5e38\u9500\u552e\uff0c\u5355\u4ef7\u5fc5\u987b\u4e3a\u96f6!";
        }
        bundle.putString("message", builder.append(tail).toString());
        message.setData(bundle);
        message.sendToTarget();
        return false;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onMessage(String code) {
        String barcode = code;
        String empty = "";
        // An empty code only beeps.
        if (code.equals("")) {
            UiHelper.playSound(com.ixrilor.fenxiao.R.raw.beep);
            return;
        }
        // While a field is registered as input target, scans are appended to it after a space, and
        // no product search runs. For example, text "A" plus code "123" becomes "A 123".
        EditText target = this.inputTarget;
        if (target != null) {
            target.setText(this.inputTarget.getText().toString() + " " + code);
            return;
        }
        // On failure, checkInitialized() shows its own toast, so nothing else happens here.
        if (checkInitialized()) {
            int compareTo = customer.id.compareTo(GuidHelper.empty());
            boolean includeAll = false;
            if (compareTo == 0) {
                UiHelper.showMessage(activity, "\u8bf7\u9009\u62e9\u5ba2\u6237\u3002", new Object[0]);
            } else {
                // A code of 13 or more characters whose first two characters equal
                // AppConfig.getDzcbs() is cut to the five characters after that prefix, the
                // substring from index 2 to 7. Other codes are searched whole.
                if ((code.length() > 2 ? code.substring(0, 2) : empty).equals(AppConfig.getDzcbs()) && code.length() >= 13) {
                    barcode = code.substring(2, 7);
                }
                Table table = null;
                // Search by type: 0, 1 and 3 run the warehouse stock search, 2 the repay search,
                // and 4 the customer's products. Any other type leaves table null.
                int type = this.currentType;
                query: {
                    if (type != 0 && type != 1) {
                        if (type == 2) {
                            // In batch mode each row is labelled with its batch number in
                            // brackets, followed by the remaining quantity formatted in three
                            // units.
                            if (UserSession.repayByBatch) {
                                if (useNewPriceRule) {
                                    table = SalesQueries.queryProductsForCustomer(barcode, customer.id, warehouseId);
                                } else {
                                    table = SalesQueries.getSaleProducts(barcode, customer.id);
                                }
                                for (Row row : table.rows) {
                                    StringBuilder builder = new StringBuilder();
                                    ValueHelper.appendColumnAnd(row.table, "ProductName", row, builder, "[");
                                    ValueHelper.appendColumnAnd(row.table, "hhbh", row, builder, "]--\u5269\u4f59");
                                    String name = builder.append(SalesQueries.formatLongQuantityThreeUnits(row.getInt(row.table.getFieldIndex("XSQuantity")),
                                            row.getInt(row.table.getFieldIndex("ProductConvertRate")), row.getString(row.table.getFieldIndex("ProductBigUnitName")),
                                            row.getString(row.table.getFieldIndex("ProductSmallUnitName")), row.getInt(row.table.getFieldIndex("zjhsbl")),
                                            row.getString(row.table.getFieldIndex("zjldw")))).toString();
                                    row.values[row.table.getFieldIndex("ProductName")] = name;
                                }
                                // Leaves the labelled block, which skips the stock search at its
                                // end.
                                break query;
                            }
                            // Without batches, the remaining repay quantity is appended after the
                            // separator instead of a batch number.
                            table = SalesQueries.queryProductsBySearch(barcode, customer.id);
                            for (Row row : table.rows) {
                                StringBuilder builder = new StringBuilder();
                                ValueHelper.appendColumnAnd(row.table, "ProductName", row, builder, "--\u5269\u4f59");
                                String name = builder.append(SalesQueries.formatLongQuantityThreeUnits(row.getInt(row.table.getFieldIndex("XSQuantity")),
                                        row.getInt(row.table.getFieldIndex("ProductConvertRate")), row.getString(row.table.getFieldIndex("ProductBigUnitName")),
                                        row.getString(row.table.getFieldIndex("ProductSmallUnitName")), row.getInt(row.table.getFieldIndex("zjhsbl")),
                                        row.getString(row.table.getFieldIndex("zjldw")))).toString();
                                row.values[row.table.getFieldIndex("ProductName")] = name;
                            }
                            break query;
                        }
                        if (type != 3) {
                            if (type != 4) {
                                break query;
                            }
                            table = SalesQueries.searchProductsForCustomer(barcode, customer.id);
                            break query;
                        }
                    }
                    // includeAll is false, so the flag passed is true only in salesman mode.
                    if (useNewPriceRule) {
                        table = SalesQueries.searchProductsInStock(barcode, warehouseId,
                                UserSession.isSalesmanMode || this.currentType == 4 ? true : includeAll, customer.id);
                    } else {
                        table = SalesQueries.queryProducts(barcode, warehouseId,
                                UserSession.isSalesmanMode || this.currentType == 4 ? true : includeAll, customer.id);
                    }
                }
                StringBuilder builder;
                String tail;
                // A table with neither rows nor fields counts as not found, and a table with rows
                // opens the search results. Anything else, including a null table, gets a
                // type-specific message, with an extra toast first for the repay type.
                if (table != null && table.getRowCount() <= 0 && table.getFieldCount() <= 0) {
                    builder = ValueHelper.builderOf(barcode);
                    tail = "\uff1a\u672a\u627e\u5230\u8be5\u6761\u7801\u5bf9\u5e94\u7684\u4ea7\u54c1\u3002";
                } else {
                    if (table != null && table.getRowCount() > 0) {
                        showScanResult(table);
                        return;
                    }
                    if (this.currentType == 2) {
                        UiHelper.showToast(barcode + "\uff1a\u6761\u7801\u672a\u6ce8\u518c\u6216\u6ca1\u6709\u8ba2\u8fd8\u8d27\u3002");
                    }
                    int currentTypeNow = this.currentType;
                    builder = ValueHelper.builderOf(barcode);
                    tail = currentTypeNow == 4
                            ? "\uff1a\u6761\u7801\u672a\u6ce8\u518c\u6216\u6ca1\u6709\u6b64\u4ea7\u54c1\u7684\u9500\u552e\u6743\u9650\u3002"
                            : "\uff1a\u6761\u7801\u672a\u6ce8\u518c\u6216\u6ca1\u6709\u5e93\u5b58\u3002";
                }
                // Every failing scan ends with the error sound after the toast.
                UiHelper.showToast(builder.append(tail).toString());
                UiHelper.playSound(com.ixrilor.fenxiao.R.raw.error);
            }
        }
    }

    // Loads the sub-categories of the category at the given position and marks those that hold cartData items
    public final void selectCategory(int position) {
        Row item = categoryAdapter.getItem(position);
        if (item == null) {
            return;
        }
        Table table;
        // categoryId is assigned from the clicked row first, and every branch below reads it.
        if ((this.categoryId = item.getUuid(item.table.getFieldIndex("id"))).compareTo(AppConfig.uuidSigma) == 0) {
            table = SalesQueries.getProductCategories(customer.id, null);
        } else {
            int code;
            if (this.categoryId.compareTo(AppConfig.uuidChi) == 0) {
                code = categoryCodes[this.currentType];
                table = SalesQueries.queryCategorySales(code, customer.id);
            } else if (this.categoryId.compareTo(AppConfig.uuidXi) != 0) {
                if (this.categoryId.compareTo(AppConfig.uuidKeyOne) == 0) {
                    table = SalesQueries.loadCategoryCounts(null);
                } else if (this.categoryId.compareTo(AppConfig.uuidKeyFive) == 0) {
                    table = SalesQueries.loadCategoriesByArea(priceSchemeId);
                } else if (this.categoryId.equals(AppConfig.uuidEpsilon)) {
                    // Past searches of type cpcx_ps, saved by onSearchFocusChanged(), become rows
                    // under the search category.
                    String[] history = SalesQueries.findSearchHistory("cpcx_ps");
                    // parentId is the selected category, which in this branch equals uuidEpsilon.
                    UUID parentId = this.categoryId;
                    UUID warehouse = this.warehouseId;
                    int type = this.currentType;
                    int ignoreStock;
                    // ignoreStock is 0 only outside salesman mode and for types other than 2 and
                    // 4. In that case the category query joins XS_KC and keeps categories with
                    // positive computed stock in the warehouse or with spsx 1.
                    if (!UserSession.isSalesmanMode && type != 4 && type != 2) {
                        ignoreStock = 0;
                    } else {
                        ignoreStock = 1;
                    }
                    String sql = "";
                    String[] repayParams;
                    if (type == 2 && (parentId.compareTo(GuidHelper.emptyGuid()) == 0 || parentId.compareTo(AppConfig.uuidPhi) == 0)) {
                        sql = ValueHelper.appendIdAndBuild(ValueHelper.newBuilderPair("", "SELECT '").append(AppConfig.uuidPhi).append("' ID,'"),
                                AppConfig.uuidPhi, "' FLBID,'0000' QTBM,'\u5168\u90e8' CPLBMC,0 PX, 0 saleType,0 tip  ");
                        if (parentId.compareTo(AppConfig.uuidPhi) == 0) {
                            String repaySql = ValueHelper.appendIdAndBuild(ValueHelper.newBuilderPair(sql, "UNION ALL SELECT A.CPID ID,'"), AppConfig.uuidPhi,
                                    "' FLBID,A.SL QTBM,B.CPMC CPLBMC, 1 PX , A.XSLX SALETYPE,0 tip FROM XS_KHDHKC A inner join xs_cpda B ON A.CPID = B.ID ");
                            sql = ValueHelper.concat(ignoreStock == 0 ? ValueHelper.concat(repaySql, " left JOIN XS_KC C ON C.CPID = B.ID ") : repaySql,
                                    "WHERE B.DKWLX = 2202 AND A.KHID = ? ");
                            repayParams = new String[]{AppConfig.getCustomerId().toString()};
                            if (ignoreStock == 0) {
                                sql = ValueHelper.concatStrings(sql,
                                        "AND (((C.ZRKC + C.RKSL - C.CKSL + C.TZSL - C.YCKSL) > 0 AND C.CKID = ?) or b.spsx = 1 )");
                                repayParams = new String[]{AppConfig.getCustomerId().toString(), warehouse.toString()};
                            }
                        } else {
                            repayParams = null;
                        }
                    } else {
                        repayParams = null;
                    }
                    if ((parentId.compareTo(GuidHelper.emptyGuid()) == 0 || parentId.compareTo(AppConfig.uuidXi) == 0) && type != 0 && type != 2
                            && type != 5) {
                        sql = ValueHelper.appendAndBuild(ValueHelper.newBuilderPair(sql, "SELECT '").append(AppConfig.uuidXi).append("' ID,'")
                                .append(AppConfig.uuidXi).append("' FLBID,'0000' QTBM,'"), SalesQueries.columnNames2[0],
                                "' CPLBMC,0 PX,0 tip UNION ALL ");
                    }
                    if ((parentId.compareTo(GuidHelper.emptyGuid()) == 0 || parentId.compareTo(AppConfig.uuidChi) == 0) && type != 2 && type != 5) {
                        sql = ValueHelper.appendAndBuild(ValueHelper.newBuilderPair(sql, "SELECT '").append(AppConfig.uuidChi).append("' ID,'")
                                .append(AppConfig.uuidChi).append("' FLBID,'0000' QTBM,'"), SalesQueries.columnNames2[type],
                                "' CPLBMC,1 PX,0 tip UNION ALL ");
                    }
                    if (parentId.compareTo(GuidHelper.empty()) == 0) {
                        if (type == 2 && parentId.compareTo(GuidHelper.empty()) == 0) {
                            sql = ValueHelper.concat(sql, "UNION ALL ");
                        }
                        sql = ValueHelper.appendIdAndBuild(ValueHelper.newBuilderPair(sql, "SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'"),
                                AppConfig.uuidEpsilon, "' FLBID,'0000' QTBM,'\u626b\u7801/\u67e5\u8be2' CPLBMC, 2 PX,0 tip ");
                        if (type != 2) {
                            sql = ValueHelper.concat(sql, "UNION ALL ");
                        }
                    }
                    // Search category: a header row with PX 2, then one row per history keyword
                    // with PX 3. Each row is followed by UNION ALL, so the category SELECT below
                    // completes the statement. Type 2 gets only the header and runs it alone with
                    // no parameters.
                    if (parentId.compareTo(AppConfig.uuidEpsilon) == 0) {
                        String searchSql = ValueHelper.appendIdAndBuild(ValueHelper.newBuilderPair(sql, "SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'"),
                                AppConfig.uuidEpsilon, "' FLBID,'0000' QTBM,'\u67e5\u8be2\u7ed3\u679c' CPLBMC, 2 PX,0 tip ");
                        sql = type != 2 ? ValueHelper.concat(searchSql, "UNION ALL ") : searchSql;
                        if (type != 2 && history != null) {
                            for (int index = 0; index < history.length; index++) {
                                // keywords are typed by the user, so quotes are doubled before they go into the SQL literal
                                sql = ValueHelper.appendAndBuild(ValueHelper.newBuilderPair(sql, "SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'")
                                        .append(AppConfig.uuidEpsilon).append("' FLBID,'0000' QTBM, '"),
                                        history[index] == null ? null : history[index].replace("'", "''"),
                                        "' CPLBMC, 3 PX,0 tip UNION ALL ");
                            }
                        }
                    }
                    ResultSet resultSet;
                    if (type == 2) {
                        resultSet = DbUtils.query(sql, repayParams);
                    } else {
                        // Type 5 is not one of the five cartData types. This row is added only for it.
                        if (type == 5 && (parentId.equals(GuidHelper.empty()) || parentId.equals(AppConfig.uuidPsi))) {
                            sql = ValueHelper.concat(ValueHelper.appendAndBuild(ValueHelper.startBuilder(sql, "SELECT '").append(AppConfig.uuidPsi)
                                    .append("' ID,'").append(AppConfig.uuidPsi).append("' FLBID,'0000' QTBM, '"),
                                    SalesQueries.lastErrorMessage, "' CPLBMC, 3 PX,0 tip "), "UNION ALL ");
                        }
                        StringBuilder builder;
                        String condition;
                        if (parentId.compareTo(ConvertUtils.emptyUuid) == 0) {
                            String topSql = ValueHelper.concat(type == 0
                                    ? ValueHelper.newBuilderPair(sql, "SELECT '").append(AppConfig.uuidAlpha).append("' ID,'").append(GuidHelper.emptyGuid())
                                    .append("' FLBID,'0000' QTBM,'\u4fc3\u9500' CPLBMC,4 PX,0 tip UNION ALL ")
                                    .toString() : sql,
                                    " SELECT  DISTINCT ID,FLBID,QTBM, CPLBMC,5 PX,0 tip  FROM  XS_CPLB where id in ( SELECT  DISTINCT  A.flbid as flbid FROM  XS_CPLB A  INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 INNER JOIN XS_PP E ON E.ID = D.PPID ");
                            builder = ValueHelper.builderOf(ignoreStock == 0
                                    ? ValueHelper.concat(topSql,
                                    " left JOIN XS_KC C ON C.CPID = B.ID WHERE (((C.ZRKC + C.RKSL - C.CKSL + C.TZSL - C.YCKSL) > 0 AND C.CKID=?) or b.spsx = 1 )")
                                    : topSql);
                            condition = " ) AND FLBID = ? ";
                        } else {
                            // Lists categories whose flbid equals parentId with PX 4. When
                            // ignoreStock is 0 the stock join and its warehouse condition come
                            // first.
                            builder = ValueHelper.builderOf(ValueHelper.concat(sql,
                                    " SELECT  DISTINCT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 4 PX,0 tip FROM XS_CPLB A  INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 INNER JOIN XS_PP E ON E.ID = D.PPID "));
                            condition = ignoreStock == 0
                                    ? " left JOIN XS_KC C ON C.CPID = B.ID  WHERE ((C.ZRKC + C.RKSL - C.CKSL + C.TZSL - C.YCKSL) > 0 AND C.CKID=? or b.spsx = 1) AND A.flbid  = ? "
                                    : " WHERE A.flbid  = ?  ";
                        }
                        String categorySql = builder.append(condition).toString();
                        // Parameters follow the placeholders: the warehouse first when the stock
                        // join is present, then parentId.
                        String[] params = ignoreStock != 0 ? new String[]{parentId.toString()}
                                : new String[]{warehouse.toString(), parentId.toString()};
                        // Rows are sorted by PX, so the search header (2), the history keywords
                        // (3) and the categories (4) appear in that order, each group sorted by
                        // name.
                        resultSet = DbUtils.query(ValueHelper.concat(categorySql, " ORDER BY PX , CPLBMC COLLATE LOCALIZED asc "), params);
                    }
                    table = resultSet.getTable(0);
                } else if (this.categoryId.compareTo(AppConfig.uuidPhi) == 0) {
                    // Repay categories come from getProductCategories2 in batch mode and from
                    // loadCustomerCategories otherwise.
                    if (UserSession.repayByBatch) {
                        table = SalesQueries.getProductCategories2(this.categoryId, customer.id);
                    } else {
                        table = SalesQueries.loadCustomerCategories(customer.id);
                    }
                } else if (this.categoryId.compareTo(AppConfig.uuidTau) == 0) {
                    GuidHelper.emptyGuid();
                    GuidHelper.emptyGuid();
                    GuidHelper.emptyGuid();
                    GuidHelper.emptyGuid();
                    DateUtils.today();
                    GuidHelper.emptyGuid();
                    DateUtils.now();
                    BigDecimal remaining = BigDecimal.ZERO;
                    UUID customerId = customer.id;
                    // One row per distinct agreement, year and month that still has remaining plan
                    // quantity for this customer. id is the agreement id, and year and month go to
                    // code 7 when the row is chosen.
                    table = DbUtils.query(ValueHelper.newBuilder("select distinct a.xyid id, '").append(AppConfig.uuidTau.toString())
                            .append("' flbid, a.year, a.month, '' qtbm, b.xymc cplbmc, '\u9648\u5217\u534f\u8bae' cpdlbmc , 0 px, 0 count, 0 tip from xy_fhjh a\nleft join xy_clxy b on a.xyid = b.id \nwhere b.sfzf = '0'\nand b.isExamine = '1'\nand b.xysfwc = '0'\nand a.sfzf = '0'\nand a.sysl > 0 and a.lx = 3 \nand b.hcdid ='00000000-0000-0000-0000-000000000000'\nand b.khid = ? ")
                            .toString(), new String[]{customerId.toString()}).getTable(0);
                } else {
                    table = SalesQueries.loadCategoryCounts(customer.id, this.categoryId, this.warehouseId, this.currentType,
                            UserSession.isSalesmanMode);
                }
            } else {
                // uuidXi uses the first category code whatever the bill type.
                code = categoryCodes[0];
                table = SalesQueries.queryCategorySales(code, customer.id);
            }
        }
        // Tips are computed against the current type's cartData table only.
        Table cartTable = cartData.getTable(this.currentType);
        for (int index = 0; index < table.getRowCount(); index++) {
            Row category = table.getRow(index);
            category.setValue("tip", false);
            String id = category.getString(category.table.getFieldIndex("id"));
            // A category gets a tip when a cartData row has the category's id as cplbid and is
            // filled. Plan rows need quantity or amount above 0 and the same year and month as the
            // category row, and other rows need quantity above 0. A plan row for an agreement's
            // month 3 marks only that agreement's month-3 row.
            for (Row cartRow : cartTable.rows) {
                if (!ValueHelper.columnEquals(cartRow.table, "cplbid", cartRow, id)) {
                    continue;
                }
                if (!cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                    if (cartRow.getInt(cartRow.table.getFieldIndex("quantity")) <= 0
                            && cartRow.getDecimal(cartRow.table.getFieldIndex("amount"), -1).compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    ReturnPlan plan = ReturnPlan.findById(cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid")));
                    if (plan == null || plan.year != category.getInt(category.table.getFieldIndex("year"))
                            || plan.month != category.getInt(category.table.getFieldIndex("month"))) {
                        continue;
                    }
                } else if (cartRow.getInt(cartRow.table.getFieldIndex("quantity")) <= 0) {
                    continue;
                }
                category.setValue("tip", true);
                break;
            }
        }
        // The sub-category selection resets to the first row each time a category is opened.
        categoryAdapter.selectedIndex = position;
        SelectableListAdapter choiceAdapter = subCategoryAdapter;
        choiceAdapter.selectedIndex = 0;
        choiceAdapter.clear();
        choiceAdapter.addAll(table.rows);
        choiceLayout.setVisibility(View.VISIBLE);
        // With no sub-categories the category shows a fixed keyword, and the product list is
        // emptied without posting a reload.
        if (subCategoryAdapter.getCount() <= 0) {
            CustomerItemAdapter adapter = categoryAdapter;
            adapter.keyword = "\u65e0\u6570\u636e";
            adapter.notifyDataSetChanged();
            productAdapter.clearItems();
            return;
        }
        // The first sub-category becomes current and its name shows on the category.
        // reloadProducts() then posts code 7.
        Row firstItem = (Row) subCategoryAdapter.getItem(0);
        if (firstItem != null) {
            categoryAdapter.keyword = firstItem.getString(firstItem.table.getFieldIndex("CPLBMC"));
            categoryAdapter.notifyDataSetChanged();
            subCategoryId = firstItem.getUuid(firstItem.table.getFieldIndex("id"));
        }
        reloadProducts();
    }

    public final UUID getWarehouseId(int type) {
        // Only type 1 can differ from the company: it uses the handle warehouse when
        // multi-warehouse is on and that id is set. Summary rows and submit()'s stock check use
        // this method, while onTypeChanged() sets warehouseId separately, for example to the
        // division for type 4.
        if (type != 1) {
            return UserSession.companyId;
        }
        if (UserSession.multiWarehouse && !UserSession.handleWarehouseId.equals(GuidHelper.empty())) {
            return UserSession.handleWarehouseId;
        }
        return UserSession.companyId;
    }

    @Override
    public void reloadData() {
        // Counts rows over all types. A confirmation is asked only when the cartData holds
        // something, and a declined dialog keeps the page open.
        int count = 0;
        for (Table table : cartData.tables) {
            count += table.getRowCount();
        }
        if (count > 0 && !UiHelper.confirm(activity, "\u63d0\u793a", "\u786e\u5b9a\u653e\u5f03\u7f16\u8f91\u9000\u51fa?")) {
            return;
        }
        activity.closePage(true, "1", true);
    }

    // Refreshes the category tips in the background and the badges and totals on screen
    public void refreshTotals() {
        // Tips are recomputed on the shared executor, and code 6 then redraws the category list on
        // the main thread.
        CurrentApplication.executor.execute(() -> {
            Table categories = categoryAdapter.rows;
            int categoryCount = categories.getRowCount();
            // Returns before reading cartData tables when the cartData was never built.
            if (cartData.getTableCount() <= 0) {
                return;
            }
            Table cartTable = cartData.getTable(currentType);
            int cartCount = cartTable.getRowCount();
            for (int index = 0; index < categoryCount; index++) {
                Row category = categories.getRow(index);
                category.setValue("tip", false);
                String id = category.getString(category.table.getFieldIndex("id"));
                // The loop stops early if the cartData table's size changes while this runs off the
                // main thread.
                for (int cartIndex = 0; cartIndex < cartCount && cartCount == cartTable.getRowCount(); cartIndex++) {
                    Row cartRow = cartTable.getRow(cartIndex);
                    // Plan rows count toward the uuidTau category whatever their flbid, and other
                    // rows count toward their flbid. Quantity or amount above 0 sets the tip.
                    String parentId = cartRow.getString(cartRow.table.getFieldIndex("flbid"));
                    if (!cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        parentId = AppConfig.uuidTau.toString();
                    }
                    if (id.equals(parentId) && (cartRow.getInt(cartRow.table.getFieldIndex("quantity")) > 0
                            || cartRow.getDecimal(cartRow.table.getFieldIndex("amount"), -1).compareTo(BigDecimal.ZERO) > 0)) {
                        category.setValue("tip", true);
                        break;
                    }
                }
            }
            uiHandler.sendEmptyMessage(6);
        });
        // The totals part runs on the calling thread. checkInitialized() shows a toast when the
        // cartData has no tables.
        if (checkInitialized()) {
            int tableCount = cartData.getTableCount();
            double salesAmount = 0.0;
            double returnAmount = 0.0;
            int bigCount = 0;
            int middleCount = 0;
            int smallCount = 0;
            for (int type = 0; type < tableCount; type++) {
                Table table = cartData.getTable(type);
                int rowCount = table.getRowCount();
                for (int index = 0; index < rowCount; index++) {
                    Row row = table.getRow(index);
                    // The sales total sums Amount over types 0 and 1, and the return total sums it
                    // over type 4. Types 2 and 3 count toward neither.
                    if (type == 0 || type == 1) {
                        salesAmount = ValueHelper.addColumnDouble(row.table, "Amount", row, 2, salesAmount);
                    }
                    // Unit counts cover only the current type. A rate of 1 counts every unit as
                    // small, so Quantity 30 gives 0 big and 30 small, while rate 12 with no middle
                    // unit gives 2 big and 6 small.
                    if (type == currentType) {
                        int quantity = row.getInt(row.table.getFieldIndex("Quantity"));
                        int convertRate = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                        int middleRate = row.getInt(row.table.getFieldIndex("zjhsbl"));
                        int big = quantity / convertRate;
                        if (convertRate == 1) {
                            big = 0;
                        }
                        int middle;
                        if (middleRate > 0) {
                            middle = ValueHelper.middleUnitCount(big, convertRate, quantity, middleRate);
                        } else {
                            middle = 0;
                        }
                        bigCount += big;
                        middleCount += middle;
                        smallCount += quantity - convertRate * big - middleRate * middle;
                    }
                    if (type == 4) {
                        returnAmount = ValueHelper.addColumnDouble(row.table, "Amount", row, 2, returnAmount);
                    }
                }
            }
            // The cart badge shows the row total across all types and is hidden at zero.
            int totalRows = cartData.getTotalRows();
            if (totalRows > 0) {
                cartBadge.setText(String.valueOf(totalRows));
                cartBadge.show();
            } else {
                cartBadge.hide();
            }
            updateCartIcon();
            for (int type = 0; type < cartData.getTableCount(); type++) {
                updateBadge(cartData.getTable(type).getRowCount(), type);
            }
            quantityStats.setValues(String.valueOf(bigCount), String.valueOf(middleCount), String.valueOf(smallCount));
            salesStats.setSmallValue(String.format("%.2f", Double.valueOf(salesAmount)));
            returnStats.setSmallValue(String.format("%.2f", Double.valueOf(returnAmount)));
            // The net shown is sales minus returns with two decimals, so 120.5 and 20 give 100.50.
            totalText.setText(String.format("%.2f", Double.valueOf(salesAmount - returnAmount)));
        }
    }

    public final void showHotKeys() {
        hotKeyView.loadHotKeys();
        hotKeyLayout.setVisibility(View.VISIBLE);
    }

    // Validates the cart (promotions, units, prices, stock, repay balances, visit state) before opening the settlement
    public void submit() {
        // Reset so that only this run's checkPriceLimit() calls can set them.
        belowMinPrice = false;
        aboveMaxPrice = false;
        // Finds whether any table has a row. With none, code 4 reports it and nothing else runs.
        int index = 0;
        int hasItems;
        while (true) {
            if (index >= cartData.getTableCount()) {
                hasItems = 0;
                break;
            }
            if (cartData.getTable(index).getRowCount() > 0) {
                hasItems = 1;
                break;
            }
            index++;
        }
        if (hasItems == 0) {
            this.uiHandler.sendEmptyMessage(4);
            return;
        }
        // The checks below and the settlement read the cloned tables in data.
        ResultSet data = new ResultSet();
        for (int type = 0; type < cartData.getTableCount(); type++) {
            data.addTable(cartData.getTable(type).clone());
        }
        // Promotion checks apply only to the sale table (type 0).
        if (data.getTable(0).getRowCount() > 0) {
            ArrayList promotionIds = new ArrayList<>();
            for (Row row : data.getTable(0).rows) {
                // Collects each distinct PromotionID of non-gift lines, in first-seen order.
                if (row.getUuid(row.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0 && row.getInt(row.table.getFieldIndex("SaleType")) != SaleType2.ZP.code) {
                    Iterator iterator = promotionIds.iterator();
                    while (true) {
                        int found;
                        if (iterator.hasNext()) {
                            if (((UUID) iterator.next()).compareTo(row.getUuid(row.table.getFieldIndex("PromotionID"))) != 0) {
                                continue;
                            }
                            found = 1;
                        } else {
                            found = 0;
                        }
                        if (found == 0) {
                            promotionIds.add(row.getUuid(row.table.getFieldIndex("PromotionID")));
                        }
                        break;
                    }
                }
                UUID promotionId = row.getUuid(row.table.getFieldIndex("promotionId"));
                if (promotionId.compareTo(GuidHelper.emptyGuid()) != 0) {
                    PromotionItem promotion = new PromotionItem();
                    promotion.loadMainItem(promotionId);
                    // Ordinary-promotion lines get unit texts from xsdwlx. With 1, DSL gets
                    // Quantity over ProductConvertRate, and with 2, ZSL gets Quantity over zjhsbl,
                    // both to 8 places. With 3, XSL gets Quantity itself, and the other unit texts
                    // are "0". xsdwlx 0 splits by integer division instead: Quantity 30, rate 12
                    // and zjhsbl 6 give 2, 1 and 0.
                    if (promotion.saleType == 0) {
                        if (row.getInt(row.table.getFieldIndex("xsdwlx")) != 0) {
                            String bigText = row.getInt(row.table.getFieldIndex("xsdwlx")) == 1
                                    ? row.getDecimal(row.table.getFieldIndex("Quantity"), -1)
                                    .divide(row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1), 8, BigDecimal.ROUND_HALF_UP).toPlainString() : "0";
                            row.values[row.table.getFieldIndex("DSL")] = bigText;
                            String middleText = row.getInt(row.table.getFieldIndex("xsdwlx")) == 2
                                    ? row.getDecimal(row.table.getFieldIndex("Quantity"), -1).divide(row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1), 8, BigDecimal.ROUND_HALF_UP)
                                    .toPlainString() : "0";
                            row.values[row.table.getFieldIndex("ZSL")] = middleText;
                            String smallText = row.getInt(row.table.getFieldIndex("xsdwlx")) == 3 ? "" + row.getDecimal(row.table.getFieldIndex("Quantity"), -1) : "0";
                            row.values[row.table.getFieldIndex("XSL")] = smallText;
                        } else {
                            int bigCount = row.getInt(row.table.getFieldIndex("Quantity")) / row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                            int middleCount;
                            if (row.getInt(row.table.getFieldIndex("zjhsbl")) == 0) {
                                middleCount = 0;
                            } else {
                                middleCount = (row.getInt(row.table.getFieldIndex("Quantity")) - row.getInt(row.table.getFieldIndex("ProductConvertRate")) * bigCount)
                                        / row.getInt(row.table.getFieldIndex("zjhsbl"));
                            }
                            int smallCount = row.getInt(row.table.getFieldIndex("Quantity")) - row.getInt(row.table.getFieldIndex("ProductConvertRate")) * bigCount
                                    - row.getInt(row.table.getFieldIndex("zjhsbl")) * middleCount;
                            String bigText = ValueHelper.joinInt(bigCount, "");
                            row.values[row.table.getFieldIndex("DSL")] = bigText;
                            String middleText = ValueHelper.joinInt(middleCount, "");
                            row.values[row.table.getFieldIndex("ZSL")] = middleText;
                            String smallText = ValueHelper.joinInt(smallCount, "");
                            row.values[row.table.getFieldIndex("XSL")] = smallText;
                        }
                    }
                }
            }
            for (UUID promotionId : (ArrayList<UUID>) promotionIds) {
                Table saleTable = data.getTable(0);
                // isCombo, from isPromotionValid, decides whether the expired-quantity check runs;
                // that check runs only when isCombo is false.
                boolean isCombo = SalesQueries.isPromotionValid(promotionId);
                PromotionItem promotion = new PromotionItem();
                boolean loaded = promotion.loadMainItem(promotionId);
                HashMap giftQuantities = new HashMap<>();
                BigDecimal bigUnitSum = BigDecimal.ZERO;
                HashMap productQuantities = new HashMap<>();
                Iterator<Row> iterator = saleTable.rows.iterator();
                BigDecimal smallUnitSum = bigUnitSum;
                // One pass over the sale table sums gift quantities per promotionItemId and main
                // quantities per product. For combined promotions it also keeps a big-unit sum
                // (quantity over rate, when orderedQuantity is set) or a small-unit sum (when
                // soldQuantity is set).
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    UUID productId = row.getUuid(row.table.getFieldIndex("ProductId"));
                    BigDecimal quantity = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
                    if (ValueHelper.compareColumn(row.table, "promotionId", row, promotionId) == 0) {
                        if (row.getInt(row.table.getFieldIndex("saleType")) == SaleType2.ZP.code) {
                            UUID giftId = row.getUuid(row.table.getFieldIndex("promotionItemId"));
                            if (giftId.compareTo(GuidHelper.empty()) != 0) {
                                Integer total;
                                if (giftQuantities.containsKey(giftId)) {
                                    int intValue = quantity.intValue();
                                    total = ValueHelper.addInt((Integer) giftQuantities.get(giftId), intValue);
                                } else {
                                    total = quantity.intValue();
                                }
                                giftQuantities.put(giftId, total);
                            }
                        } else {
                            if (promotion.saleType == 1) {
                                if (promotion.orderedQuantity.intValue() > 0) {
                                    bigUnitSum = bigUnitSum.add(row.getDecimal(row.table.getFieldIndex("quantity"), -1)
                                            .divide(row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1), 8, BigDecimal.ROUND_HALF_UP));
                                } else if (promotion.soldQuantity.intValue() > 0) {
                                    smallUnitSum = ValueHelper.addColumnDecimal(row.table, "quantity", row, -1, smallUnitSum);
                                }
                            }
                            int total;
                            if (productQuantities.containsKey(productId)) {
                                int intValue = (Integer) productQuantities.get(productId);
                                total = ValueHelper.addColumnInt(row.table, "quantity", row, intValue);
                            } else {
                                total = row.getInt(row.table.getFieldIndex("quantity"));
                            }
                            productQuantities.put(productId, total);
                        }
                    }
                }
                String errorText;
                check: {
                    StringBuilder builder;
                    String tail;
                    // Promotions that have expired must not exceed the quantity first ordered.
                    // Any product whose total is above its summed oldQuantity fails.
                    expiredCheck: {
                        // Stops at the first product whose total exceeds the summed oldQuantity of
                        // its non-gift lines in this promotion.
                        if (!isCombo) {
                            Iterator productIterator = productQuantities.keySet().iterator();
                            int intValue;
                            int oldQuantity;
                            do {
                                if (!productIterator.hasNext()) {
                                    break expiredCheck;
                                }
                                UUID productId = (UUID) productIterator.next();
                                intValue = (Integer) productQuantities.get(productId);
                                oldQuantity = 0;
                                for (Row row : saleTable.rows) {
                                    if (ValueHelper.compareColumn(row.table, "promotionId", row, promotionId) == 0 && (ValueHelper.compareColumn(row.table,
                                            "productid", row, productId) == 0 && row.getInt(row.table.getFieldIndex("saleType")) != SaleType2.ZP.code)) {
                                        oldQuantity = ValueHelper.addColumnInt(row.table, "oldQuantity", row, oldQuantity);
                                    }
                                }
                            } while (intValue <= oldQuantity);
                            builder = ValueHelper.builderOf("\u4fc3\u9500\u3010");
                            builder.append(promotion.promotionName);
                            tail = "\u3011\u5df2\u8fc7\u671f\uff0c\u8f93\u5165\u7684\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7\u8ba2\u5355\u7533\u62a5\u7684\u6570\u91cf\u3002\u8bf7\u91cd\u65b0\u8c03\u6574\u6570\u91cf";
                            errorText = builder.append(tail).toString();
                            break check;
                        }
                    }
                    ruleCheck: {
                        if (loaded) {
                            int promotionType = promotion.saleType;
                            PromotionItem gift;
                            int expected;
                            // Ordinary promotion: the main product total must be a whole multiple
                            // of the group quantity, and each gift total must equal its per-group
                            // quantity times the number of groups. A group quantity of 6 with 18
                            // ordered gives 3 groups, so a gift of 1 per group must total 3.
                            if (promotionType == 0) {
                                int intValue = (Integer) productQuantities.get(promotion.productId);
                                int groupQuantity = promotion.quantity.intValue();
                                if (intValue % groupQuantity != 0) {
                                    builder = ValueHelper.builderOf("\u666e\u901a\u4fc3\u9500\u4e3b\u4ea7\u54c1\u3010");
                                    builder.append(promotion.productName);
                                    builder.append("\u3011\u6bcf\u7ec4\u6570\u91cf\u4e3a");
                                    builder.append(SalesQueries.formatProductQuantity(promotion.productId, groupQuantity));
                                    tail = ", \u8f93\u5165\u7684\u6570\u91cf\u5fc5\u987b\u4e3a\u6bcf\u7ec4\u6570\u91cf\u7684\u6574\u6570\u500d, \u8bf7\u8c03\u6574\u6570\u91cf";
                                    errorText = builder.append(tail).toString();
                                    break check;
                                }
                                int groups = intValue / groupQuantity;
                                Iterator giftIterator = giftQuantities.keySet().iterator();
                                UUID giftId;
                                do {
                                    if (!giftIterator.hasNext()) {
                                        break ruleCheck;
                                    }
                                    giftId = (UUID) giftIterator.next();
                                    gift = new PromotionItem(giftId);
                                    expected = gift.quantity.intValue() * groups;
                                } while (((Integer) giftQuantities.get(giftId)).intValue() == expected);
                                builder = new StringBuilder();
                            } else {
                                if (promotionType != 1) {
                                    break ruleCheck;
                                }
                                int intValue;
                                BigDecimal groupSize;
                                // Combined promotion by big units: the sum rounded to 2 places
                                // must have no fraction and must be a multiple of orderedQuantity.
                                // For example, 36 units at rate 12 give 3.00, which passes for
                                // orderedQuantity 3 and yields 1 group.
                                if (promotion.orderedQuantity.intValue() > 0) {
                                    if (NumberUtils.fractionalPart(bigUnitSum.setScale(2, BigDecimal.ROUND_HALF_UP)) > 0.0 || bigUnitSum.intValue() % promotion.orderedQuantity.intValue() != 0) {
                                        builder = new StringBuilder();
                                        builder.append("\u7ec4\u5408\u4fc3\u9500\u3010");
                                        builder.append(promotion.promotionName);
                                        tail = "\u3011\u4e3b\u4ea7\u54c1\u7684\u6570\u91cf\u4e0d\u6ee1\u8db3\u4fc3\u9500\u6761\u4ef6\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u4e3b\u4ea7\u54c1\u6570\u91cf";
                                        errorText = builder.append(tail).toString();
                                        break check;
                                    }
                                    intValue = bigUnitSum.intValue();
                                    groupSize = promotion.orderedQuantity;
                                } else {
                                    // By small units, the summed quantity must be a multiple of
                                    // soldQuantity.
                                    if (smallUnitSum.intValue() % promotion.soldQuantity.intValue() != 0) {
                                        builder = new StringBuilder();
                                        builder.append("\u7ec4\u5408\u4fc3\u9500\u3010");
                                        builder.append(promotion.promotionName);
                                        tail = "\u3011\u4e3b\u4ea7\u54c1\u7684\u6570\u91cf\u4e0d\u6ee1\u8db3\u4fc3\u9500\u6761\u4ef6\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u4e3b\u4ea7\u54c1\u6570\u91cf";
                                        errorText = builder.append(tail).toString();
                                        break check;
                                    }
                                    intValue = smallUnitSum.intValue();
                                    groupSize = promotion.soldQuantity;
                                }
                                int groups = intValue / groupSize.intValue();
                                Iterator giftIterator = giftQuantities.keySet().iterator();
                                UUID giftId;
                                do {
                                    if (!giftIterator.hasNext()) {
                                        break ruleCheck;
                                    }
                                    giftId = (UUID) giftIterator.next();
                                    gift = new PromotionItem(giftId);
                                    expected = gift.quantity.intValue() * groups;
                                } while (((Integer) giftQuantities.get(giftId)).intValue() == expected);
                                builder = new StringBuilder();
                            }
                            // Both promotion kinds end here with the first gift whose total
                            // differs. expected is formatted in that gift product's units.
                            builder.append("\u4fc3\u9500\u8d60\u54c1\u3010");
                            builder.append(gift.productName);
                            builder.append("\u3011\u6570\u91cf\u5408\u8ba1\u5e94\u4e3a");
                            builder.append(SalesQueries.formatProductQuantity(gift.productId, expected));
                            tail = ", \u8bf7\u8c03\u6574\u6570\u91cf";
                            errorText = builder.append(tail).toString();
                            break check;
                        }
                    }
                    // Reached only when no check broke out with a message, so an empty text means
                    // this promotion passed.
                    errorText = "";
                }
                // The first failing promotion stops submit() with code 0.
                if (!"".equals(errorText)) {
                    Message message = this.uiHandler.obtainMessage();
                    Bundle bundle = ValueHelper.bundleOf("result", errorText);
                    message.what = 0;
                    message.setData(bundle);
                    this.uiHandler.sendMessage(message);
                    return;
                }
            }
        }
        // Per-line checks for types 0 to 3, in this order: single unit, sale price, price limits,
        // then stock. The first failure posts its message and stops, and returns (type 4) skip all
        // of them.
        for (int type = 0; type < data.getTableCount(); type++) {
            if (type != 4) {
                int rowNumber = 0;
                for (Row row : data.getTable(type).rows) {
                    rowNumber++;
                    int hasBig = row.getDouble(row.table.getFieldIndex("dsl"), -1) > 0.0 ? 1 : 0;
                    int hasMiddle = row.getDouble(row.table.getFieldIndex("zsl"), -1) > 0.0 ? 1 : 0;
                    int hasSmall = row.getDouble(row.table.getFieldIndex("xsl"), -1) > 0.0 ? 1 : 0;
                    // A line with values in two or more of dsl, zsl and xsl fails in single-unit
                    // mode unless it belongs to a promotion. For example, dsl 1 with xsl 3 fails.
                    if (singleUnitOnly && hasBig + hasMiddle + hasSmall > 1 && row.getUuid(row.table.getFieldIndex("promotionId")).compareTo(GuidHelper.emptyGuid()) == 0) {
                        Message message = this.uiHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", type);
                        bundle.putInt("rowid", row.getInt(row.table.getFieldIndex("rowid")));
                        StringBuilder builder = new StringBuilder()
                                .append("\u5f00\u542f\u4e86\u5355\u5355\u4f4d\u9500\u552e\uff0c\u4ea7\u54c1 ");
                        bundle.putString("message",
                                ValueHelper.appendFieldSuffixReturn(row.table, "productName", row, builder,
                                " \u5305\u542b\u591a\u4e2a\u5355\u4f4d\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u65b0\u63d0\u4ea4"));
                        message.setData(bundle);
                        message.what = 11;
                        this.uiHandler.sendMessage(message);
                        return;
                    }
                    if (!checkSalePrice(row, type)) {
                        return;
                    }
                    if (!checkPriceLimit(row, type)) {
                        return;
                    }
                    UUID productId = row.getUuid(row.table.getFieldIndex("productId"));
                    // Stock is checked only for nonzero quantities, for products whose spsx is not
                    // 1, and outside salesman mode.
                    if (row.getInt(row.table.getFieldIndex("quantity")) != 0 && SalesQueries.getSpsx(productId) != 1 && !UserSession.isSalesmanMode) {
                        UUID stockProductId = new ProductInfo(productId).getDisplayId();
                        UUID warehouse = getWarehouseId(type);
                        // Stock is the summed XS_KC balance for the product's display id in
                        // getWarehouseId(type).
                        int stock = DbUtils.queryInt(" SELECT SUM(ZRKC + RKSL - CKSL + TZSL ) ZKC FROM  XS_KC A WHERE CPID = ? AND CKID = ? ",
                                new String[]{stockProductId.toString(), warehouse.toString()});
                        int sold = 0;
                        // sold sums every line of the same product in this type, so the check
                        // repeats with the same total on each such line. Two lines of 10 against
                        // stock 15 give sold 20 and 5 short.
                        for (Row other : data.getTable(type).rows) {
                            if (ValueHelper.columnIdEquals(other.table, "productId", other, productId)) {
                                sold = ValueHelper.addColumnInt(other.table, "quantity", other, sold);
                            }
                        }
                        if (sold > stock) {
                            String soldText = SalesQueries.formatProductQuantity(productId, sold);
                            String stockText = SalesQueries.formatProductQuantity(productId, stock);
                            String shortText = SalesQueries.formatProductQuantity(productId, sold - stock);
                            String billName = type != 0
                                    ? type != 1
                                    ? type != 2 ? type != 3 ? type != 4 ? "" : "\u9000\u8d27\u5355" : "\u6362\u8d27\u5355"
                                    : "\u8fd8\u8d27\u5355" : "\u5904\u7406\u5355" : "\u9500\u552e\u5355";
                            Message message = new Message();
                            message.what = 0;
                            Bundle bundle = new Bundle();
                            StringBuilder builder = new StringBuilder();
                            builder.append(billName);
                            builder.append("\u7b2c");
                            // rowNumber counts the lines of this table from 1 and appears in the
                            // message.
                            builder.append(rowNumber);
                            builder.append("\u884c\uff0c");
                            ValueHelper.appendFieldSuffixReturn(row.table, "productName", row, builder,
                                    "\uff0c\u5e93\u5b58\u4e0d\u8db3\uff0c\u603b\u5e93\u5b58\u3010");
                            ValueHelper.appendFour(builder, stockText, "\u3011\uff0c\u9500\u552e\u3010", soldText,
                                    "\u3011\uff0c\u7f3a\u5c11\u3010");
                            bundle.putString("result",
                                    builder.append(shortText)
                                    .append("\u3011\uff0c\u4e0d\u5141\u8bb8\u5927\u4e8e\u5e93\u5b58\u91cf\u51fa\u5e93\u3002\u5982\u9700\u5927\u4e8e\u5e93\u5b58\u91cf\u51fa\u5e93,\u8bf7\u8054\u7cfb\u516c\u53f8\u6587\u5458\uff0c\u5bf9\u60a8\u7684\u8d26\u53f7\u8bbe\u7f6e\u3010\u5141\u8bb8\u8d1f\u5e93\u5b58\u4e0a\u4f20\u3011\uff0c\u7ec8\u7aef\u91cd\u65b0\u8fdb\u884c\u767b\u5f55\u5373\u53ef\u3002")
                                    .toString());
                            message.setData(bundle);
                            this.uiHandler.sendMessage(message);
                            return;
                        }
                    }
                }
            }
        }
        // Collects the distinct dhcbid values of nonzero repay lines, in batch mode only.
        ArrayList batchIds = new ArrayList<>();
        if (UserSession.repayByBatch) {
            for (Row row : data.getTable(2).rows) {
                if (row.getInt(row.table.getFieldIndex("quantity")) == 0) {
                    continue;
                }
                UUID batchId = row.getUuid(row.table.getFieldIndex("dhcbid"));
                if (!batchIds.contains(batchId)) {
                    batchIds.add(batchId);
                }
            }
        }
        // Repay balances are checked when there are batches, or in non-batch mode when the repay
        // table has any line.
        if (batchIds.size() > 0 || (!UserSession.repayByBatch && data.getTable(2).getRowCount() > 0)) {
            String errorText;
            if (UserSession.repayByBatch) {
                StringBuilder builder = new StringBuilder();
                HashMap totals = new HashMap<>();
                Iterator iterator = batchIds.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        // After all batches, and only if none overran, each product, sale type and
                        // brand group's total is checked against the customer's remaining
                        // quantity.
                        if (builder.length() <= 0) {
                            for (String key : (Set<String>) totals.keySet()) {
                                Map total = (Map) totals.get(key);
                                UUID brandId = ConvertUtils.toUuid((String) total.get("ppid"));
                                UUID productId = ConvertUtils.toUuid((String) total.get("cpid"));
                                int saleType = ConvertUtils.toInt(total.get("xslx"));
                                BigDecimal quantity = ConvertUtils.toDecimal(total.get("xssl"));
                                int remaining = SalesQueries.queryCustomerQuantity(customer.id, brandId, productId, saleType);
                                if (quantity.intValue() > remaining) {
                                    ProductInfo info = new ProductInfo(productId);
                                    builder.append(info.productName);
                                    builder.append("\u8fd8\u8d27\u6570\u91cf");
                                    builder.append(SalesQueries.formatLongQuantityThreeUnits(quantity.intValue(), info.conversionRate.intValue(), info.bigUnitName, info.smallUnit,
                                            info.midUnitRatio, info.midUnitName));
                                    builder.append("\uff0c\u8ba2\u8fd8\u8d27\u603b\u5269\u4f59\u91cf");
                                    builder.append(SalesQueries.formatLongQuantityThreeUnits(remaining, info.conversionRate.intValue(), info.bigUnitName, info.smallUnit, info.midUnitRatio, info.midUnitName));
                                    builder.append("\uff0c\u8fd8\u8d27\u6570\u91cf\u5927\u4e8e\u603b\u5269\u4f59\u8ba2\u8fd8\u8d27\u91cf\uff0c\u4e0d\u80fd\u8fd8\u8d27\u3002 \n");
                                }
                            }
                        }
                        errorText = builder.toString();
                        break;
                    }
                    UUID batchId = (UUID) iterator.next();
                    // A missing batch stops the loop at once with a fixed error.
                    Row batch = SalesQueries.loadExchangeHistoryRow(batchId);
                    if (batch == null) {
                        errorText = "\u8be5\u4ea7\u54c1\u6ca1\u6709\u8ba2\u8fd8\u8d27\uff01\u8bf7\u91cd\u65b0\u4fee\u6539";
                        break;
                    }
                    // quantity sums the repay lines of this batch, and totals accumulates it under
                    // a key built from cpid, xslx and ppid. Two batches of one product therefore
                    // add up, for example 5 and 7 make 12 against the customer's remaining
                    // quantity.
                    BigDecimal quantity = data.getTable(2).sumWhere("Quantity", "dhcbid", batchId);
                    String productText = batch.getString(batch.table.getFieldIndex("cpid"));
                    String saleTypeText = batch.getString(batch.table.getFieldIndex("xslx"));
                    String brandText = batch.getString(batch.table.getFieldIndex("ppid"));
                    String key = ValueHelper.concat3(productText, saleTypeText, brandText);
                    if (totals.containsKey(key)) {
                        Map total = (Map) totals.get(key);
                        total.put("xssl", ConvertUtils.toDecimal(total.get("xssl")).add(quantity).toPlainString());
                    } else {
                        HashMap total = ValueHelper.mapOf("cpid", productText, "xslx", saleTypeText);
                        total.put("ppid", brandText);
                        total.put("xssl", quantity.toPlainString());
                        totals.put(key, total);
                    }
                    BigDecimal batchRemaining = batch.getDecimal(batch.table.getFieldIndex("sysl"), -1).add(new BigDecimal("0"));
                    UUID productId = batch.getUuid(batch.table.getFieldIndex("cpid"));
                    ProductInfo info = new ProductInfo(productId);
                    // Each batch's sysl must cover the entered quantity. Failures are appended and
                    // the loop goes on to the other batches.
                    if (batchRemaining.compareTo(quantity) < 0) {
                        builder.append(info.productName);
                        builder.append("\u8fd8\u8d27\u6570\u91cf");
                        builder.append(SalesQueries.formatLongQuantityThreeUnits(quantity.intValue(), info.conversionRate.intValue(), info.bigUnitName, info.smallUnit, info.midUnitRatio, info.midUnitName));
                        builder.append("\uff0c\u6279\u6b21\u8ba2\u8fd8\u8d27\u5269\u4f59\u91cf");
                        builder.append(SalesQueries.formatLongQuantityThreeUnits(batchRemaining.intValue(), info.conversionRate.intValue(), info.bigUnitName, info.smallUnit, info.midUnitRatio, info.midUnitName));
                        builder.append("\uff0c\u6279\u6b21\u5408\u8ba1\u8fd8\u8d27\u6570\u91cf\u5927\u4e8e\u6279\u6b21\u5269\u4f59\u8ba2\u8fd8\u8d27\u91cf\uff0c\u4e0d\u80fd\u8fd8\u8d27\u3002 \n");
                    }
                }
            } else {
                // Non-batch mode checks each line against the customer's remaining quantity for
                // its brand, product and sale type. Products with dkwlx 2203 also add the
                // remaining quantity of their zcpid parent, and those parents are then checked as
                // a group.
                ArrayList flavorParentIds = new ArrayList<>();
                Iterator<Row> iterator = data.getTable(2).rows.iterator();
                check: while (true) {
                    StringBuilder builder;
                    String tail;
                    if (!iterator.hasNext()) {
                        Iterator parentIterator = flavorParentIds.iterator();
                        int remaining;
                        Row parent;
                        int inputCount;
                        do {
                            if (!parentIterator.hasNext()) {
                                errorText = "";
                                break check;
                            }
                            // Each parent's flavor remaining must cover the summed quantity of all
                            // repay lines whose product has that parent as zcpid.
                            UUID parentId = (UUID) parentIterator.next();
                            remaining = SalesQueries.getFlavorRepayRemaining(customer.id, parentId);
                            parent = SalesQueries.queryProductById(parentId).getRow(0);
                            inputCount = 0;
                            for (Row row : data.getTable(2).rows) {
                                Row product = SalesQueries.queryProductById(row.getUuid(row.table.getFieldIndex("productId"))).getRow(0);
                                if (ValueHelper.compareColumn(product.table, "zcpid", product, parentId) == 0) {
                                    inputCount = ValueHelper.addColumnInt(row.table, "quantity", row, inputCount);
                                }
                            }
                        } while (remaining >= inputCount);
                        builder = ValueHelper.builderOf("\u591a\u53e3\u5473\u4ea7\u54c1 ");
                        ValueHelper.appendColumnAnd(parent.table, "cpmc", parent, builder,
                                " \u53ca\u5176\u5bf9\u5e94\u5b50\u53e3\u5473\u4ea7\u54c1 \u8ba2\u8fd8\u8d27\u5269\u4f59\u603b\u6570\u91cf\u4e3a ");
                        builder.append(SalesQueries.formatQuantityTwoUnits(remaining, parent.getDecimal(parent.table.getFieldIndex("zlhsbl"), -1).intValue(),
                                parent.getString(parent.table.getFieldIndex("zjjldw")), parent.getString(parent.table.getFieldIndex("lsjldw"))));
                        builder.append("\uff0c\u5f53\u524d\u8f93\u5165\u6570\u91cf\u4e3a");
                        builder.append(SalesQueries.formatQuantityTwoUnits(inputCount, parent.getDecimal(parent.table.getFieldIndex("zlhsbl"), -1).intValue(),
                                parent.getString(parent.table.getFieldIndex("zjjldw")), parent.getString(parent.table.getFieldIndex("lsjldw"))));
                        tail = " \uff0c\u4e0d\u8db3\u51fa\u5e93\u91cf\uff0c\u8bf7\u91cd\u65b0\u4fee\u6539\u6570\u91cf\u3002";
                    } else {
                        Row row = iterator.next();
                        UUID productId = row.getUuid(row.table.getFieldIndex("productId"));
                        Row product = SalesQueries.queryProductById(productId).getRow(0);
                        int remaining = SalesQueries.queryCustomerQuantity(customer.id, row.getUuid(row.table.getFieldIndex("brandId")), productId, row.getInt(row.table.getFieldIndex("saleType")));
                        if (product.getInt(product.table.getFieldIndex("dkwlx")) == 2203) {
                            UUID parentId = product.getUuid(product.table.getFieldIndex("zcpid"));
                            if (!flavorParentIds.contains(parentId)) {
                                flavorParentIds.add(parentId);
                            }
                            remaining += SalesQueries.queryCustomerQuantity(customer.id, row.getUuid(row.table.getFieldIndex("brandId")), parentId, row.getInt(row.table.getFieldIndex("saleType")));
                        }
                        // Lines within the remaining quantity continue, and the first line over it
                        // ends the loop with its message.
                        if (row.getInt(row.table.getFieldIndex("quantity")) <= remaining) {
                            continue;
                        }
                        builder = new StringBuilder();
                        builder.append(product.getInt(product.table.getFieldIndex("dkwlx")) == 2203 ? "\u591a\u53e3\u5473\u4ea7\u54c1 " : "");
                        ValueHelper.appendColumnAnd(row.table, "productName", row, builder, "\u8ba2\u8fd8\u8d27\u5269\u4f59\u91cf");
                        builder.append(SalesQueries.formatQuantityTwoUnits(remaining, row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1).intValue(),
                                row.getString(row.table.getFieldIndex("productBigUnitName")), row.getString(row.table.getFieldIndex("productSmallUnitName"))));
                        builder.append("\uff0c\u5f53\u524d\u8f93\u5165\u6570\u91cf\u4e3a");
                        builder.append(SalesQueries.formatQuantityTwoUnits(row.getInt(row.table.getFieldIndex("quantity")),
                                row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1).intValue(),
                                row.getString(row.table.getFieldIndex("productBigUnitName")), row.getString(row.table.getFieldIndex("productSmallUnitName"))));
                        tail = "\uff0c\u4e0d\u8db3\u51fa\u5e93\u91cf\uff0c\u8bf7\u91cd\u65b0\u4fee\u6539\u6570\u91cf\u3002";
                    }
                    errorText = builder.append(tail).toString();
                    break;
                }
            }
            // Repay errors are shown directly, and code 2 then dismisses progress and clears
            // submitting.
            if (!"".equals(errorText)) {
                UiHelper.showMessage(getActivity(), errorText, new Object[0]);
                this.uiHandler.sendEmptyMessage(2);
                return;
            }
        }
        Handler messageHandler;
        int what;
        int proceed;
        // Visit gate. Without a clock-in, code 9 is posted. With no active visit or a visit to
        // this customer, the visit is recorded and the customer is loaded into AppConfig, and a
        // visit to a different customer posts code 10.
        if (!UserSession.isCheckedOut) {
            messageHandler = this.uiHandler;
            what = 9;
            messageHandler.sendEmptyMessage(what);
            proceed = 0;
        } else if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid()) || AppConfig.getCustomerId().equals(customer.id)) {
            // Each submit that reaches this branch saves a visit record and stores its id in
            // AppConfig.uuidSession.
            AppConfig.uuidSession = SalesQueries.saveVisitRecord(UserSession.userId, customer.id, 1);
            Row visitRow = SalesQueries.findCustomer(customer.id);
            Table visitTable = AppConfig.customerList = visitRow.table;
            AppConfig.currentCustomer = visitRow;
            AppConfig.setCustomerId(visitRow.getUuid(visitTable.getFieldIndex("ID")));
            if (visitRow.getUuid(visitRow.table.getFieldIndex("khlbid")) == null) {
                GuidHelper.emptyGuid();
            }
            AppConfig.setCustomerName(visitRow.getString(visitRow.table.getFieldIndex("KHMC")));
            visitRow.getString(visitRow.table.getFieldIndex("xxdz"));
            AppConfig.setCustomerPhone(visitRow.getString(visitRow.table.getFieldIndex("DH")));
            visitRow.getString(visitRow.table.getFieldIndex("AliLat"));
            AppConfig.setCustomerBarCode(visitRow.getString(visitRow.table.getFieldIndex("SPKH")));
            SalesQueries.loadCustomerBalance(SalesQueries.getRootCustomerId(customer.id));
            Date date = DateUtils.now();
            String visitTime = DateUtils.format(date);
            visitRow.values[visitRow.table.getFieldIndex("zhbfsj")] = visitTime;
            SalesQueries.updateCustomerVisitTime(customer.id, date);
            // An arrival record is created only when none is stored yet.
            if (AppConfig.loadArrival() == null) {
                ArrivalStore record = new ArrivalStore();
                record.customerId = customer.id.toString();
                AppConfig.saveArrival(record);
            }
            // When no jeHandler is set, this broadcasts the in-store action, sets the pending time
            // and installs a new store page as jeHandler. If UserSession.jdpzRequired and the
            // session has no JDPZ attachment, JdpzInitRunnable runs on the UI thread and submit
            // stops.
            if (AppConfig.jeHandler == null) {
                activity.sendBroadcast(new Intent("action.ixrilor.inStore"));
                AppConfig.pendingRecord = DateUtils.getNowDateTime();
                HomeFragment2 storePage = HomeFragment2.newInstance(activity);
                storePage.flagW = true;
                storePage.flagV = false;
                AppConfig.setJeHandler(storePage);
                if (UserSession.jdpzRequired && SalesQueries.findAttachment(AppConfig.uuidSession, BillType.JDPZ).getRowCount() <= 0) {
                    activity.runOnUiThread(new JdpzInitRunnable(this, storePage));
                    proceed = 0;
                } else {
                    proceed = 1;
                }
            } else {
                proceed = 1;
            }
        } else {
            messageHandler = this.uiHandler;
            what = 10;
            messageHandler.sendEmptyMessage(what);
            proceed = 0;
        }
        // Any stop from the visit gate clears submitting and posts code 2.
        if (proceed == 0) {
            submitting = false;
            this.uiHandler.sendEmptyMessage(2);
            return;
        }
        // Lines that passed a limit only through an allowance need confirmation. The text depends
        // on which flags are set, and code 101 carries it with data so the dialog can open the
        // settlement.
        if (!belowMinPrice && !aboveMaxPrice) {
            openSettlement(data);
        } else {
            String content = belowMinPrice && aboveMaxPrice
                    ? "\u9009\u62e9\u7684\u4ea7\u54c1\u4e2d\uff0c\u9500\u552e\u4ef7\u6709\u4f4e\u4e8e\u6700\u4f4e\u552e\u4ef7\u548c\u9ad8\u4e8e\u6700\u9ad8\u552e\u4ef7\uff0c\u662f\u5426\u7ee7\u7eed\u63d0\u4ea4?"
                    : belowMinPrice
                    ? "\u9009\u62e9\u7684\u4ea7\u54c1\u4e2d\uff0c\u9500\u552e\u4ef7\u6709\u4f4e\u4e8e\u6700\u4f4e\u552e\u4ef7\uff0c\u662f\u5426\u7ee7\u7eed\u63d0\u4ea4?"
                    : "\u9009\u62e9\u7684\u4ea7\u54c1\u4e2d\uff0c\u9500\u552e\u4ef7\u6709\u9ad8\u4e8e\u6700\u9ad8\u552e\u4ef7\uff0c\u662f\u5426\u7ee7\u7eed\u63d0\u4ea4?";
            Message message = this.uiHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("content", content);
            bundle.putSerializable("dataset", data);
            message.setData(bundle);
            message.what = 101;
            this.uiHandler.sendMessage(message);
        }
        // Posted on both paths. After code 101 it is handled once the dialog is shown.
        this.uiHandler.sendEmptyMessage(2);
    }

    // Copies the cartData rows of the current type into the loaded product table so edits show up in the list
    public void mergeCart(Table table) {
        // Each cartData row of the current type looks for the first list row with the same
        // productId and ProduceDate (date ignored for type 4) and a matching promotion. A matching
        // promotion means the same PromotionID with both ids empty or equal saleType. With no such
        // row, index becomes -1 and the cartData row is not shown.
        for (Row cartRow : cartData.getTable(currentType).rows) {
            Iterator<Row> iterator = table.rows.iterator();
            int index = -1;
            int merge;
            while (true) {
                boolean hasNext = iterator.hasNext();
                merge = 1;
                if (!hasNext) {
                    index = -1;
                    break;
                }
                Row row = iterator.next();
                index++;
                UUID productId = row.getUuid(row.table.getFieldIndex("productId"));
                if (!ValueHelper.uuidFieldEquals(cartRow.table, "productId", cartRow, productId)) {
                    continue;
                }
                if (currentType != 4) {
                    String produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
                    if (!ValueHelper.columnEquals(cartRow.table, "ProduceDate", cartRow, produceDate)) {
                        continue;
                    }
                }
                UUID promotionId = row.getUuid(row.table.getFieldIndex("PromotionID"));
                if (ValueHelper.uuidFieldEquals(cartRow.table, "PromotionID", cartRow, promotionId) && (row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                        && cartRow.getUuid(cartRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                        || row.getInt(row.table.getFieldIndex("saleType")) == cartRow.getInt(cartRow.table.getFieldIndex("saleType")))) {
                    break;
                }
            }
            if (index != -1) {
                Row row = table.getRow(index);
                check: {
                    // The match is merged when it is the same promotion line inside a uuidAlpha
                    // sub-category, the same plan line inside uuidTau, or a plain line with no
                    // promotion and no plan. Other matches set merge to 0.
                    if (categoryId.compareTo(AppConfig.uuidAlpha) == 0 && subCategoryId.compareTo(GuidHelper.emptyGuid()) != 0
                            && !row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                            && !cartRow.getUuid(cartRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        UUID promotionId = cartRow.getUuid(cartRow.table.getFieldIndex("PromotionID"));
                        if (ValueHelper.uuidFieldEquals(row.table, "PromotionID", row, promotionId) && row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                                && cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                            UUID productId = cartRow.getUuid(cartRow.table.getFieldIndex("productid"));
                            if (ValueHelper.columnIdMatches(row.table, "productid", row, productId)) {
                                String produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
                                if (ValueHelper.columnEquals(cartRow.table, "ProduceDate", cartRow, produceDate)
                                        && cartRow.getInt(cartRow.table.getFieldIndex("saleType")) == row.getInt(row.table.getFieldIndex("saleType"))) {
                                    break check;
                                }
                            }
                        }
                    }
                    if (categoryId.compareTo(AppConfig.uuidTau) == 0 && !row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                            && !cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        UUID planId = cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid"));
                        if (ValueHelper.uuidFieldEquals(row.table, "fhjhid", row, planId) && row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                                && cartRow.getUuid(cartRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                            UUID productId = row.getUuid(row.table.getFieldIndex("productId"));
                            if (ValueHelper.uuidFieldEquals(cartRow.table, "productId", cartRow, productId)) {
                                break check;
                            }
                        }
                    }
                    UUID productId = row.getUuid(row.table.getFieldIndex("productId"));
                    if (ValueHelper.uuidFieldEquals(cartRow.table, "productId", cartRow, productId) && row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                            && cartRow.getUuid(cartRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid()) && row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.empty())
                            && cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        if (currentType != 4) {
                            String produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
                            if (!ValueHelper.columnEquals(cartRow.table, "ProduceDate", cartRow, produceDate)) {
                                merge = 0;
                            }
                        }
                    } else {
                        merge = 0;
                    }
                }
                // A row already linked to another cartData row gets a copy instead, so two cartData lines
                // never share one list row.
                if (merge != 0 && row.getExtra("editrow") == null) {
                    RowMerger.copy(cartRow, row);
                    Object rowId = cartRow.getValue(cartRow.table.getFieldIndex("rowid"));
                    row.setValue(row.table.getFieldIndex("rowid"), rowId);
                } else {
                    // A cartData row with a plan or a promotion that cannot merge is skipped, and
                    // only plain rows are inserted as a copy right after the match. A second
                    // cartData line of one product thus finds the row the first line already
                    // linked and appears as its own row below it.
                    if (!cartRow.getUuid(cartRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid()) || !cartRow.getUuid(cartRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.empty())) {
                        continue;
                    }
                    row = table.newRow();
                    RowMerger.copy(cartRow, row);
                    index++;
                    table.insertRow(row, index);
                }
                // The editrow extra links the list row to its cartData row, and the check above
                // reads it to avoid linking a row twice.
                row.extras.put("editrow", cartRow);
            }
        }
    }

    public void onSearchFocusChanged(View view, boolean hasFocus) {
        if (searchEdit == null) {
            return;
        }
        // Gaining focus enters search mode and shows hot keys while the box is blank.
        if (hasFocus) {
            activity.enterSearchMode();
            if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
                showHotKeys();
            }
        } else {
            // Exceptions while hiding the keyboard are printed and ignored.
            try {
                ((InputMethodManager) getActivity().getSystemService("input_method"))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-blank search is saved as cpcx_ps history, either as a new row with use count 1
            // or as a higher count for an existing keyword. selectCategory() lists these under the
            // search category.
            if (ValueHelper.editTrimmedLength(searchEdit) > 0) {
                SearchHistory history = ValueHelper.findSearchHistory(searchEdit, "cpcx_ps");
                if (history == null) {
                    UUID id = ValueHelper.currentUuid();
                    String text = ValueHelper.trimmedChangedText(searchEdit);
                    ContentValues values = new ContentValues();
                    ValueHelper.putIdAndType(id, values, "id", "lx", "cpcx_ps");
                    ValueHelper.putValuesWithTime(values, "gjz", text, "gxsj");
                    values.put("sypl", "1");
                    DbUtils.insert("xs_searchHistory", values);
                } else {
                    ValueHelper.increaseUsage(history.useCount, 1, history);
                }
            }
            hideHotKeys();
        }
    }

    /**
     * Selects the search category in the list without reloading. The scan results are bound
     * directly after merging with the cartData.
     */
    public final void showScanResult(Table table) {
        // Marks the uuidEpsilon row as selected when it is present, while categoryId is set to
        // uuidEpsilon either way.
        for (int index = 0; index < categoryAdapter.getCount(); index++) {
            Row item = categoryAdapter.getItem(index);
            if (item.getUuid(item.table.getFieldIndex("ID")).compareTo(AppConfig.uuidEpsilon) == 0) {
                categoryAdapter.selectedIndex = index;
                break;
            }
        }
        categoryId = AppConfig.uuidEpsilon;
        productAdapter.editing = false;
        CustomerItemAdapter adapter = categoryAdapter;
        adapter.keyword = "1";
        adapter.notifyDataSetChanged();
        mergeCart(table);
        DelayBindRecyclerView.RecyclerAdapter bindAdapter = productAdapter;
        bindAdapter.data = table;
        bindAdapter.setItems(table.rows);
        productRecyclerView.setAdapter(productAdapter);
        choiceLayout.setVisibility(View.GONE);
    }

    // Checks the unit price against the product's lowest and highest price
    public final boolean checkPriceLimit(Row row, int billType) {
        // Plan lines and products with nonzero spsx are never limited.
        if (!row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
            return true;
        }
        if (row.getInt(row.table.getFieldIndex("spsx")) != 0) {
            return true;
        }
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
        // Sale bills (type 0) check zdsj and zgsj, and handle bills (type 1) check clzdsj and
        // clzgsj. Other types always pass.
        if (billType == 0) {
            PromotionItem promotion = null;
            if (!row.getUuid(row.table.getFieldIndex("promotionId")).equals(GuidHelper.emptyGuid())) {
                promotion = new PromotionItem();
                promotion.loadMainItem(row.getUuid(row.table.getFieldIndex("promotionID")));
            }
            SaleType saleType;
            try {
                saleType = SaleType.loadById(row.getInt(row.table.getFieldIndex("saleType")));
            } catch (Exception e) {
                saleType = price.compareTo(BigDecimal.ZERO) == 0 ? new SaleType(1202, "\u8d60\u54c1", new BigDecimal("0.0"))
                        : new SaleType(1201, "\u6b63\u5e38\u9500\u552e", new BigDecimal("1.0"));
            }
            if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }
            // SFXSNXGJG 1 forces the limit, 2 turns it off, and any other value follows
            // UserSession.limitPrice. The limit also requires a non-promotion or
            // combined-promotion line with positive quantity, and jgjb 1, 3 or 7 for each bound.
            int limitFlag = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));
            if ((limitFlag != 1 ? limitFlag != 2 ? UserSession.limitPrice : false : true) && (promotion == null || promotion.saleType == 1) && row.getInt(row.table.getFieldIndex("quantity")) > 0) {
                BigDecimal lowest = row.getDecimal(row.table.getFieldIndex("zdsj"), -1);
                BigDecimal highest = row.getDecimal(row.table.getFieldIndex("zgsj"), -1);
                // A price under the lowest, such as 4.80 against zdsj 5.00, passes with
                // belowMinPrice set when UserSession.isSaleAllowed(). Otherwise it is rejected
                // through code 11.
                if (price.compareTo(lowest) < 0
                        && (row.getInt(row.table.getFieldIndex("jgjb")) == 1 || row.getInt(row.table.getFieldIndex("jgjb")) == 3 || row.getInt(row.table.getFieldIndex("jgjb")) == 7)) {
                    if (UserSession.isSaleAllowed()) {
                        belowMinPrice = true;
                        return true;
                    }
                    showPriceLimitMessage(row, 0, billType);
                    return false;
                }
                // The highest price applies only when zgsj is positive, so a zero zgsj means no
                // upper bound.
                if (highest.compareTo(BigDecimal.ZERO) > 0 && price.compareTo(highest) > 0
                        && (row.getInt(row.table.getFieldIndex("jgjb")) == 1 || row.getInt(row.table.getFieldIndex("jgjb")) == 3 || row.getInt(row.table.getFieldIndex("jgjb")) == 7)) {
                    if (UserSession.isMonthlyCollectionAllowed()) {
                        aboveMaxPrice = true;
                        return true;
                    }
                    showPriceLimitMessage(row, 1, billType);
                    return false;
                }
            }
        } else if (billType == 1) {
            // Handle bills have no allowance and no limit-flag or promotion test. Any line below
            // clzdsj, or above a positive clzgsj, with jgjb 1, 3 or 7 is rejected.
            BigDecimal highest = row.getDecimal(row.table.getFieldIndex("clzgsj"), -1);
            if (price.compareTo(row.getDecimal(row.table.getFieldIndex("clzdsj"), -1)) < 0
                    && (row.getInt(row.table.getFieldIndex("jgjb")) == 1 || row.getInt(row.table.getFieldIndex("jgjb")) == 3 || row.getInt(row.table.getFieldIndex("jgjb")) == 7)) {
                showPriceLimitMessage(row, 0, billType);
                return false;
            }
            if (highest.compareTo(BigDecimal.ZERO) > 0 && price.compareTo(highest) > 0
                    && (row.getInt(row.table.getFieldIndex("jgjb")) == 1 || row.getInt(row.table.getFieldIndex("jgjb")) == 3 || row.getInt(row.table.getFieldIndex("jgjb")) == 7)) {
                showPriceLimitMessage(row, 1, billType);
                return false;
            }
        }
        return true;
    }

    public void onTypeChanged(RadioGroup group, int checkedId) {
        if (!checkInitialized()) {
            return;
        }
        int childCount = typeGroup.getChildCount();
        // currentType becomes the child position of the checked radio, which matches the cartData
        // order.
        for (int index = 0; index < childCount; index++) {
            if (((RadioButton) typeGroup.getChildAt(index)).getId() == checkedId) {
                this.currentType = index;
            }
        }
        int type = this.currentType;
        UUID warehouse;
        if (type != 1) {
            if (type == 4 && UserSession.multiWarehouse) {
                warehouse = UserSession.divisionId;
            } else {
                warehouse = UserSession.companyId;
            }
        } else if (UserSession.multiWarehouse) {
            warehouse = UserSession.handleWarehouseId;
        } else {
            warehouse = UserSession.companyId;
        }
        warehouseId = warehouse;
        priceSchemeId = SalesQueries.getCustomerBmqyId(customer.id);
        // The category list is reloaded for the new type and its first row selected, so the list
        // needs at least one row.
        Table table = SalesQueries.loadCategories(customer.id, warehouseId, this.currentType, UserSession.isSalesmanMode, true, UserSession.repayByBatch);
        CustomerItemAdapter adapter = categoryAdapter;
        adapter.selectedIndex = 0;
        adapter.rows = table;
        adapter.clear();
        adapter.addAll(table.rows);
        Row item = categoryAdapter.getItem(0);
        categoryId = item.getUuid(item.table.getFieldIndex("id"));
        // The sub-category is cleared and the choice panel hidden, so the new type starts at its
        // first category.
        subCategoryId = GuidHelper.empty();
        reloadProducts();
        refreshTotals();
        choiceLayout.setVisibility(View.GONE);
        categoryAdapter.keyword = "";
    }

    public void onChoiceItemClick(AdapterView view, View itemView, int position, long id) {
        // The parent category is read from categoryPosition, which onCategoryClick() stored.
        Row category = categoryAdapter.getItem(categoryPosition);
        Row item = (Row) subCategoryAdapter.getItem(position);
        categoryAdapter.keyword = item.getString(item.table.getFieldIndex("CPLBMC"));
        categoryAdapter.notifyDataSetChanged();
        SelectableListAdapter adapter = subCategoryAdapter;
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        categoryId = category.getUuid(category.table.getFieldIndex("id"));
        // planCode is kept only for uuidKeySix, where qtbm holds the day that code 7 parses.
        planCode = (subCategoryId = item.getUuid(item.table.getFieldIndex("id"))).equals(AppConfig.uuidKeySix) ? item.getString(item.table.getFieldIndex("qtbm")) : null;
        reloadProducts();
        choiceLayout.setVisibility(View.GONE);
    }

    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == com.ixrilor.fenxiao.R.id.m_reset) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.title = "\u63d0\u793a";
            dialog.message = "\u5df2\u9009\u4ea7\u54c1\u7684\u6570\u91cf\u5c06\u6e05\u96f6\uff0c\u786e\u5b9a\u6267\u884c\u6e05\u96f6\u64cd\u4f5c\uff1f";
            dialog.positiveText = "\u786e\u5b9a";
            dialog.negativeText = "\u53d6\u6d88";
            // Reset zeroes quantities, amounts, unit splits and points in every cartData table, but
            // keeps the rows.
            dialog.callback = confirmed -> {
                if (confirmed) {
                    Iterator<Table> iterator = cartData.tables.iterator();
                    while (iterator.hasNext()) {
                        for (Row row : iterator.next().rows) {
                            row.setValue("quantity", BigDecimal.ZERO);
                            row.setValue("Amount", BigDecimal.ZERO);
                            row.setValue("DSL", BigDecimal.ZERO);
                            row.setValue("ZSL", BigDecimal.ZERO);
                            row.setValue("XSL", BigDecimal.ZERO);
                            row.setValue("jf", BigDecimal.ZERO);
                            row.values[row.table.getFieldIndex("rowid")] = "0";
                        }
                    }
                    productRecyclerView.getAdapter().notifyDataSetChanged();
                    refreshTotals();
                }
            };
            dialog.show();
        }
        // Returns true for every item, reset or not.
        return true;
    }

    /**
     * The settlement reads params by position: cartData data, an empty id, the order id, an empty
     * string, the bill id, then the source orders.
     */
    public void openSettlement(ResultSet data) {
        ArrayList list = new ArrayList<>();
        list.add(data);
        list.add(GuidHelper.empty());
        list.add(orderId);
        list.add("");
        list.add(billId);
        list.add(sourceOrders);
        // Besides the positional list, the settlement gets fromOutbound, orderIds and billDraft as
        // loadingDialog.
        CardPayment settlement = new CalculateOrderTotalFragment();
        settlement.pendingData = list;
        settlement.fromOutbound = fromOutbound;
        settlement.orderIds = orderIds;
        settlement.loadingDialog = billDraft;
        activity.showFragment(settlement, false);
    }

    public final void showPriceLimitMessage(Row row, int limitType, int billType) {
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
        // The bound column follows limitType (0 lowest, 1 highest) and billType (1 uses the handle
        // columns).
        BigDecimal limit = row.getDecimal(row.table.getFieldIndex(limitType == 0 ? billType == 1 ? "clzdsj" : "zdsj" : billType == 1 ? "clzgsj" : "zgsj"), -1);
        BigDecimal convertRate = row.getDecimal(row.table.getFieldIndex("productconvertrate"), -1);
        BigDecimal middleRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        int defaultUnit = row.getInt(row.table.getFieldIndex("mrxsdw"));
        String empty = "";
        int unit;
        // The display unit comes from mrxsdw. A value of 2, or 1 with AppConfig.isBigPriceSales(),
        // shows big units. A value of 3 with a positive zjhsbl and a middle-unit name shows middle
        // units, and anything else shows small units. Big and middle prices are the unit price
        // times the rate, so 0.5 per small unit at rate 24 shows 12 per big unit.
        if (defaultUnit == 1 && AppConfig.isBigPriceSales() || defaultUnit == 2) {
            unit = 1;
        } else if (defaultUnit == 3 && row.getInt(row.table.getFieldIndex("zjhsbl")) > 0 && !ValueHelper.fieldEquals(row.table, "zjldw", row, "")) {
            unit = 2;
        } else {
            unit = 3;
        }
        String priceText;
        StringBuilder builder;
        int column;
        String limitText;
        if (unit != 1) {
            if (unit == 2) {
                StringBuilder priceBuilder = new StringBuilder();
                ValueHelper.appendMultiplied(price, middleRate, 2, 4, priceBuilder);
                StringBuilder priceWithSlash = priceBuilder.append("/");
                priceText = ValueHelper.buildWithColumn(row.table, "zjldw", row, priceWithSlash);
                StringBuilder limitBuilder = new StringBuilder();
                ValueHelper.appendMultiplied(limit, middleRate, 2, 4, limitBuilder);
                StringBuilder limitWithSlash = limitBuilder.append("/");
                limitText = ValueHelper.buildWithColumn(row.table, "zjldw", row, limitWithSlash);
            } else {
                // Small-unit prices are rounded to 2 places without trailing zeros, so 4.50 shows
                // as 4.5.
                StringBuilder priceBuilder = new StringBuilder()
                        .append(price.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString()).append("/");
                priceText = ValueHelper.buildWithColumn(row.table, "productsmallunitname", row, priceBuilder);
                builder = new StringBuilder();
                builder.append(limit.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                builder.append("/");
                column = row.table.getFieldIndex("productsmallunitname");
                limitText = builder.append(row.getString(column)).toString();
            }
        } else {
            StringBuilder priceBuilder = new StringBuilder();
            ValueHelper.appendMultiplied(price, convertRate, 2, 4, priceBuilder);
            StringBuilder priceWithSlash = priceBuilder.append("/");
            priceText = ValueHelper.buildWithColumn(row.table, "productbigunitname", row, priceWithSlash);
            builder = new StringBuilder();
            ValueHelper.appendMultiplied(limit, convertRate, 2, 4, builder);
            builder.append("/");
            column = row.table.getFieldIndex("productbigunitname");
            limitText = builder.append(row.getString(column)).toString();
        }
        StringBuilder messageBuilder = ValueHelper.builderOf("\u3010");
        ValueHelper.appendColumnAnd(row.table, "productname", row, messageBuilder, "\u3011");
        // Handle bills add a fixed word before both price phrases.
        if (billType == 1) {
            messageBuilder.append("\u5904\u7406");
        }
        ValueHelper.appendThree(messageBuilder, "\u9500\u552e\u5355\u4ef7\u4e3a", priceText, "\uff0c\u4ea7\u54c1");
        StringBuilder fullMessage = messageBuilder.append(billType == 1 ? "\u5904\u7406" : empty)
                .append(limitType == 0 ? "\u6700\u4f4e" : "\u6700\u9ad8").append("\u552e\u4ef7\u4e3a").append(limitText)
                .append("\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u5355\u4ef7\uff01");
        Bundle bundle = new Bundle();
        bundle.putString("message", fullMessage.toString());
        ValueHelper.putColumnInt(row.table, "rowid", row, bundle, "rowid");
        bundle.putInt("type", billType);
        // Posted as code 11, so the main thread switches to the line's type and shows the summary.
        Message message = uiHandler.obtainMessage();
        message.what = 11;
        message.setData(bundle);
        message.sendToTarget();
    }

    public static SelectProductFragment newInstance() {
        return new SelectProductFragment();
    }

    @SuppressLint("SetTextI18n")
    public final void updateBadge(int count, int type) {
        // Relies on the badges initCart creates, and type must be 0 to 4.
        if (count > 0) {
            typeBadges[type].setText("" + count);
            typeBadges[type].show();
        } else {
            typeBadges[type].hide();
        }
    }

    /**
     * While set, scans are appended to this field instead of searching. onShake() clears it.
     */
    public void setInputTarget(EditText target) {
        this.inputTarget = target;
    }

    public void setCustomerRow(Row row) {
        try {
            // A null row throws an Exception, which is rethrown unchecked through sneakyThrow, so
            // the method needs no throws clause.
            if (row == null) {
                throw new Exception("\u4e0d\u80fd\u6ca1\u6709\u9700\u8981\u663e\u793a\u7684\u5ba2\u6237\u6570\u636e\u3002row is not null.");
            }
            this.customerRow = row;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void bindInputTarget(EditText target) {
        this.inputTarget = target;
    }

    public void onCategoryClick(View view) {
        // The view's tag must hold the Integer position. It is stored for onChoiceItemClick().
        selectCategory(categoryPosition = ((Integer) view.getTag()).intValue());
    }

    public void onChoiceCloseClick(View view) {
        choiceLayout.setVisibility(View.GONE);
    }

    @Override
    public void onShake() {
        if (!checkInitialized()) {
            return;
        }
        // Clears the input target so the scanned code goes to the product search.
        inputTarget = null;
        UiHelper.vibrate();
        activity.startScan();
    }

    public void reloadProducts() {
        // Product loading runs later on the main looper as code 7, after the current work returns.
        uiHandler.sendEmptyMessage(7);
    }

    /**
     * The summary category keeps whatever icon it set. The full-cartData icon reflects sourceOrders,
     * not the edited cartData.
     */
    public final void updateCartIcon() {
        if (categoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
            return;
        }
        ImageView view;
        Resources resources;
        int drawable;
        if (new ResultChecker().hasAnyRow(sourceOrders)) {
            view = cartImage;
            resources = getResources();
            drawable = com.ixrilor.fenxiao.R.drawable.shopping_cart_full;
        } else {
            view = cartImage;
            resources = getResources();
            drawable = com.ixrilor.fenxiao.R.drawable.shopping_cart;
        }
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawable));
    }

    /**
     * An empty table list means initCart found no order details. Every action that needs the cartData
     * stops with a toast.
     */
    public final boolean checkInitialized() {
        if (cartData.getTableCount() == 0) {
            UiHelper.showToast("\u521d\u59cb\u5316\u5931\u8d25\uff01\u65e0\u6cd5\u5b8c\u6210\u914d\u9001\u9500\u552e\uff0c\u8bf7\u5173\u95ed\u672c\u6a21\u5757\u3002");
            return false;
        }
        return true;
    }

    public final void hideHotKeys() {
        hotKeyLayout.setVisibility(View.GONE);
    }

    public void showCart() {
        if (!checkInitialized()) {
            return;
        }
        // Acts only when the summary is not already shown and the current type's table has rows.
        // The summary itself then lists every non-empty type.
        if (categoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
            if (cartData.getTable(currentType).getRowCount() > 0) {
                categoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                reloadProducts();
            } else {
                UiHelper.showToast("\u8d2d\u7269\u8f66\u4e2d\u8fd8\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u4ea7\u54c1\uff01\u9009\u62e9\u4ea7\u54c1\u6240\u5728\u7684\u5927\u7c7b\uff0c\u5bf9\u4ea7\u54c1\u76f4\u63a5\u8fdb\u884c\u7f16\u8f91\u5373\u53ef\u6dfb\u52a0\u3002");
            }
        }
    }

    public final void showSearch() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        searchIcon.setVisibility(View.GONE);
        searchDeleteIcon.setVisibility(View.VISIBLE);
        showSoftKeyboard((View) searchEdit);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
