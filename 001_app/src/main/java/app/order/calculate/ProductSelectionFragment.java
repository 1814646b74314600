/*
 * Lets a user build a product cart for the current customer by browsing categories, searching or
 * scanning barcodes; the cart is one in-memory Table kept in mCachedCartTable. Tapping a category
 * or picking a sub-category sets mPrimaryId and mSubPrimaryId, and requestRefresh then posts
 * message 7 so uiHandler queries the products for that scope. The handler merges matching cart
 * rows into the results with mergeCartRows and binds them to mXsCpLb; a fixed id makes it show the
 * editable cart itself instead. refreshTotals recomputes the badge, unit counts and amount, and on
 * the thread pool flags categories that hold cart lines, then posts message 6 to redraw. Saved
 * lines in XS_HHDDCBTemp can be loaded back with restoreCart, and submitOrder checks a copy of the
 * cart and hands it to CheckoutFragment.
 */
package app.order.calculate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.CategoryAdapter;
import app.adapter.ProductAdapter2;
import app.adapter.SaleOrderRecyclerAdapter;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.sales.BrandInfo;
import app.sales.Customer;
import app.sales.SearchHistory;
import app.sales.StockRecord;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ThreeButtonDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.ui.list.ProductRowLayout;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import androidx.fragment.app.FragmentManager;

/**
 * All state lives in public fields that the handler, click callbacks and background task read and
 * write directly, so callers must set up the views, adapters, mCustomer and the cart table before
 * any of these methods run.
 */
public class ProductSelectionFragment extends BaseFragment {

    /**
     * Row binder behind productRecycler; its editable flag is true only while the cart view is
     * shown, and it receives every table the list displays.
     */
    public app.adapter.ProductRowBinder mXsCpLb;
    public FragmentManager ownerActivity;
    public BadgeView countBadge;
    public Table mSaleTypeTable;
    public ConstraintLayout rootLayout;
    public BackButton backButton;
    public StatisticsQuantityView statistics;
    public TextView totalText;
    public Button submitButton;
    public ListView categoryList;
    public DelayBindRecyclerView productRecycler;
    public Button checkoutButton;
    public ImageView cartIcon;
    public RelativeLayout toolbar;
    public RelativeLayout headerBar;
    public FrameLayout categoryPanel;
    public ImageView searchIcon;
    public EditTextDelayOnChanged searchInput;
    public ImageView clearIcon;
    public HotKeyView hotKeyView;
    public ConstraintLayout historyPanel;
    /**
     * Adapter for the top-level category list; selectedPosition marks the highlighted row,
     * selectedName carries the chosen sub-category name, and its table rows get the "tip" flag
     * from refreshTotals.
     */
    public CategoryAdapter productAdapter;
    /**
     * Adapter for the sub-category panel; selectedIndex marks the chosen entry and is reset to 0
     * whenever a top-level category is tapped.
     */
    public ProductAdapter2 categoryAdapter;
    /**
     * Image put on cartIcon when message 7 opens the cart view; updateCartIcon deliberately leaves
     * the icon alone in that view.
     */
    public Bitmap cartBitmap = null;
    /**
     * Current product scope read by message 7; when both ids are empty the list is cleared, and
     * the fixed id 10000000-0000-0000-0000-000000000000 selects the cart view.
     */
    public UUID mPrimaryId = GuidHelper.emptyGuid();
    public UUID mSubPrimaryId = GuidHelper.emptyGuid();
    /**
     * Position of the last tapped top-level category, stored by onCategoryClick and read back by
     * onItemSelected; -1 until the first tap.
     */
    public int mListViewIndex = -1;
    public int mRecAllPageNo = 0;
    /**
     * Passed to CheckoutFragment as orderNo when the order is submitted.
     */
    public String mSearchViewWord = "";
    public UUID tempC = GuidHelper.emptyGuid();
    /**
     * Parent id used both to list sub-categories and to query products when the top-level category
     * is uuidKeyFive.
     */
    public UUID secondaryParentId = GuidHelper.emptyGuid();
    /**
     * The cart table; it is built lazily by getCartTable, but most methods read this field
     * directly, so getCartTable must have run before them or they fail on null.
     */
    public Table mCachedCartTable = null;
    public Customer mCustomer = null;
    /**
     * A new id per fragment instance, handed to the checkout page as sessionId.
     */
    public UUID mBillId = GuidHelper.newGuid();
    public String remark = "";

    // message 6 refreshes the category list, message 7 reloads the product list
    public Handler uiHandler = new Handler(Looper.myLooper()) {
        // Runs on the looper of the thread that created the fragment, so message 6 and 7 work
        // happens there even when sent from the thread pool.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            // Messages other than 6 and 7 are ignored.
            if (what != 6) {
                if (what == 7) {
                    try {
                        // Reset on every reload so that only the cart branch below ends up
                        // editable.
                        mXsCpLb.editable = false;
                        // With no scope chosen, an empty table is bound so no stale products
                        // remain visible.
                        if (mSubPrimaryId.equals(GuidHelper.emptyGuid()) && mPrimaryId.equals(GuidHelper.emptyGuid())) {
                            Table emptyTable = new Table();
                            DelayBindRecyclerView.RecyclerAdapter adapter = mXsCpLb;
                            adapter.data = emptyTable;
                            adapter.setItems(emptyTable.rows);
                        } else if (mPrimaryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
                            // the cart itself is shown and can be edited
                            Table cartTable = mCachedCartTable;
                            mXsCpLb.editable = true;
                            mXsCpLb.setData(cartTable);
                            // Clears the highlighted top-level category, since the cart is not one
                            // of them.
                            productAdapter.selectedPosition = -1;
                            productAdapter.notifyDataSetChanged();
                            cartIcon.setImageBitmap(cartBitmap);
                        } else {
                            updateCartIcon();
                            Table products;
                            // For the uuidXi category the list comes from getReturnProducts and
                            // the sub-category picks the filter: uuidKeyEight gives a date window
                            // from 30 days ago to tomorrow, uuidKeySix uses the "qtbm" date of the
                            // selected sub-category row as a one-day window, and any other
                            // sub-category is passed as its id with no dates.
                            if (mPrimaryId.compareTo(AppConfig.uuidXi) == 0) {
                                if (mSubPrimaryId.compareTo(AppConfig.uuidKeyEight) == 0) {
                                    // Example: if today is the 10th, the window runs from 30 days
                                    // before the 10th up to the 11th.
                                    Date from = DateUtils.addDays(DateUtils.now(), -30);
                                    Date to = DateUtils.addDays(DateUtils.now(), 1);
                                    products = SalesRepository.getReturnProducts(AppConfig.getCustomerId(), mPrimaryId,
                                            GuidHelper.emptyGuid(), from, to);
                                } else if (mSubPrimaryId.compareTo(AppConfig.uuidKeySix) != 0) {
                                    products = SalesRepository.getReturnProducts(AppConfig.getCustomerId(), mPrimaryId,
                                            mSubPrimaryId, null, null);
                                } else {
                                    // Assumes a sub-category is selected; the date read here is
                                    // from the row the user picked in the panel.
                                    Row item = (Row) categoryAdapter.getItem(categoryAdapter.selectedIndex);
                                    Date from = item.getDate(item.table.getFieldIndex("qtbm"));
                                    Date to = DateUtils.addDays(from, 1);
                                    products = SalesRepository.getReturnProducts(AppConfig.getCustomerId(), mPrimaryId,
                                            GuidHelper.emptyGuid(), from, to);
                                }
                            } else {
                                UUID primaryId;
                                UUID subPrimaryId;
                                UUID parentId;
                                // For uuidKeyFive the primary id is dropped and secondaryParentId
                                // is passed as the parent, so the query is narrowed by parent and
                                // sub-category only.
                                if (mPrimaryId.compareTo(AppConfig.uuidKeyFive) == 0) {
                                    primaryId = GuidHelper.emptyGuid();
                                    subPrimaryId = mSubPrimaryId;
                                    parentId = secondaryParentId;
                                } else {
                                    primaryId = mPrimaryId;
                                    subPrimaryId = mSubPrimaryId;
                                    parentId = GuidHelper.emptyGuid();
                                }
                                products = SalesQueries.searchProductsByScope("", primaryId, subPrimaryId, parentId);
                            }
                            // Products already in the cart are overlaid with their cart values
                            // before binding, so the list shows what the user has entered.
                            mergeCartRows(products);
                            mXsCpLb.setData(products);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Message 6 only redraws the category list after refreshTotals has updated its
                // "tip" flags.
                productAdapter.notifyDataSetChanged();
            }
        }
    };

    public FlyAnimator mFlyAnimator = null;
    /**
     * Creates the FlyAnimator on first use, bound to rootLayout and cartIcon, then animates from
     * the reported list item view toward the cart icon.
     */
    public FlyAnimator.ArrivalListener popupListener = (listItemView) -> {
        if (mFlyAnimator == null) {
            mFlyAnimator = new FlyAnimator(activity, rootLayout, cartIcon);
        }
        mFlyAnimator.animateToTarget(listItemView);
    };
    /**
     * Source of RowId values for restored cart lines; submitOrder sorts by RowId, so a higher
     * counter means a later line.
     */
    public int rowIdCounter = 0;
    /**
     * Every exit path of submitOrder sets this back to false.
     */
    public boolean mSubmitting = false;

    /**
     * Looks up a permission row for the logged-in user and a fixed id; a missing row counts as
     * allowed, otherwise its "Field1" boolean decides.
     */
    public static boolean isPriceFieldAllowed() {
        Row userContainer = SalesQueries.fetchUserCdPermission(
                UserSession.userId,
                UUID.fromString("CFD66E50-6D66-4EFC-AF3A-D983DA9AA1F3")
        );
        return userContainer == null || userContainer.getBoolean("Field1");
    }

    /**
     * Shows a table that was already queried, as onMessage does for a barcode result, without
     * posting message 7. It highlights the top-level row whose ID is uuidEpsilon, sets that as the
     * scope, overlays cart rows, binds the table to the list and hides the sub-category panel.
     */
    public final void showProductTable(Table table) {
        for (int i = 0; i < productAdapter.getCount(); i++) {
            Row order = productAdapter.getItem(i);
            UUID id = order.getUuid(order.table.getFieldIndex("ID"));
            if (id.compareTo(AppConfig.uuidEpsilon) == 0) {
                productAdapter.selectedPosition = i;
                break;
            }
        }

        mPrimaryId = AppConfig.uuidEpsilon;
        mXsCpLb.editable = false;
        updateCartIcon();
        productAdapter.selectedName = "1";
        productAdapter.notifyDataSetChanged();
        mergeCartRows(table);
        DelayBindRecyclerView.RecyclerAdapter adapter = mXsCpLb;
        adapter.data = table;
        adapter.setItems(table.rows);
        mXsCpLb.notifyDataSetChanged();
        categoryPanel.setVisibility(View.GONE);
    }

    /**
     * Overlays cart rows on a freshly queried product table. A cart row matches the first target
     * row with the same productId and ProduceDate; target rows with no match are left alone, and
     * cart rows with no match are not added. Example: the cart holds two lines for product P with
     * date d and the target has one P/d row at index 3; the first line is copied onto index 3, the
     * second finds index 3 already linked and a copy is inserted at index 4.
     */
    public void mergeCartRows(Table tarTable) {
        for (Row srcRow : getCartTable().rows) {
            int position = -1;
            int index = 0;
            for (Row mainRow : tarTable.rows) {
                UUID productID = mainRow.getUuid(mainRow.table.getFieldIndex("productId"));
                if (ValueHelper.uuidFieldEquals(srcRow.table, "productId", srcRow, productID)
                        && ValueHelper.fieldEquals(srcRow.table, "ProduceDate", srcRow,
                        mainRow.getString(mainRow.table.getFieldIndex("ProduceDate")))) {
                    position = index;
                    break;
                }
                index++;
            }
            if (position != -1) {
                Row orderRow = tarTable.getRow(position);
                boolean matched = ValueHelper.uuidFieldEquals(srcRow.table, "productId", srcRow,
                        orderRow.getUuid(orderRow.table.getFieldIndex("productId")))
                        && ValueHelper.fieldEquals(srcRow.table, "ProduceDate", srcRow,
                        orderRow.getString(orderRow.table.getFieldIndex("ProduceDate")));
                // A row already carrying an "editrow" link belongs to an earlier cart line, so it
                // is not overwritten.
                if (matched && orderRow.getExtra("editrow") == null) {
                    ProductRowLayout.copyProductFields(srcRow, orderRow);
                    // rowid is copied as well so the display row keeps the cart line's id.
                    Object rowId = srcRow.getValue(srcRow.table.getFieldIndex("rowid"));
                    orderRow.setValue(orderRow.table.getFieldIndex("rowid"), rowId);
                } else {
                    // the matching row is already linked to a cart row, insert a copy after it
                    orderRow = tarTable.newRow();
                    ProductRowLayout.copyProductFields(srcRow, orderRow);
                    // Inserted just after the matched row so lines of the same product stay
                    // together.
                    position++;
                    tarTable.insertRow(orderRow, position);
                }
                // Records which cart row this display row stands for; the check above relies on
                // this link to detect repeats.
                orderRow.extras.put("editrow", srcRow);
            }
        }
    }

    @Override
    public void onMessage(String aBarCode) {
        if (aBarCode.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }

        if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "请选择客户。");
            return;
        }

        Table tabFind;
        // Builds the list of product ids for the code; an empty builder means nothing matched and
        // skips the database query.
        StringBuilder strSql = SalesQueries.findProductIdsByCode(aBarCode);
        if (strSql.length() <= 0) {
            tabFind = new Table();
        } else {
            // Matches non-voided products with spsx 0 whose id is in the list, plus products whose
            // zcpid is in the list with dkwlx 2203. Columns are aliased to the cart field names so
            // mergeCartRows can compare them, and rows are ordered by name and model.
            tabFind = DbUtils.queryHelper(
                    ValueHelper.buildInQuery(strSql,
                            ValueHelper.newBuilder(
                                    "SELECT 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel,A.SFXSNXGJG SFXSNXGJG, A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.[ZLHSBL] ProductConvertRate,0 SaleType,0 Quantity, ''XSQuantity,0 Price,0 Amount, A.CPMC ProductNameOld, E.PPID BrandId,A.TM barcode,F.PPMC BrandName,'' PromotionID,'' GSID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,a.zdsj,a.zgsj, '' bz,'2000-01-01' producedate, 0 xtdj, 0 jgjb,A.cplbid,CPLB.flbid flbid,A.zjm,A.zjtm,a.zdwtm zdwtm, 0 xslx,0 DSL,0 ZSL,0 XSL,A.YWYCBJ YWYCBJ ,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw , A.spsx spsx FROM [XS_CPDA] A LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID WHERE A.SFZF = ? and a.spsx = 0 AND a.ID IN ("),
                            ") or (a.zcpid in (",
                            ") and a.dkwlx = 2203) ORDER BY A.CPMC,A.GGXH COLLATE LOCALIZED asc"),
                    new String[]{ConvertUtils.boolToString(false)}).getTable(0);
        }
        // No match shows a toast with the code and plays the error sound.
        if (tabFind.getRowCount() <= 0) {
            UiHelper.showToast("没有找到条码" + aBarCode + "对应的产品");
            UiHelper.playSound(R.raw.error);
            return;
        }

        showProductTable(tabFind);
    }

    @Override
    public void reloadData() {
        Table cartTable = mCachedCartTable;
        cartTable.getFieldIndex("quantity");
        // Total quantity over all lines decides between closing quietly and asking.
        int countAll = cartTable.sumField("quantity", -1).intValue();
        if (mCachedCartTable.getRowCount() > 0) {
            if (countAll == 0) {
                mCachedCartTable.rows.clear();
                AppConfig.setOrderRecord((ProductSelectionFragment) null);
                activity.closePage(false, null, true);
                deleteTempOrder();
            } else {
                ThreeButtonDialog dlg = new ThreeButtonDialog(activity);
                dlg.title = "要放弃编辑吗？";
                dlg.message = "  您有正在编辑的产品内容，您要暂时保留此单吗?";
                dlg.leftText = "保留";
                dlg.middleText = "不要了";
                dlg.rightText = "再看看";
                dlg.listener = new ThreeButtonDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int position) {
                        // Button 0 keeps this fragment as the saved order record, button 1
                        // discards it and its temp lines, and button 2 does nothing, so the user
                        // stays on the page.
                        if (position == 0) {
                            AppConfig.setOrderRecord(ProductSelectionFragment.this);
                            activity.closePage(true, "1", true);
                        } else if (position == 1) {
                            AppConfig.setOrderRecord((ProductSelectionFragment) null);
                            activity.closePage(true, "1", true);
                            deleteTempOrder();
                        }
                    }
                };
                dlg.show();
            }
        } else {
            AppConfig.setOrderRecord((ProductSelectionFragment) null);
            activity.closePage(false, null, true);
        }
    }

    /**
     * In the cart view the icon is left as the handler set it; otherwise it shows the full cart
     * image whenever the cart has at least one line.
     */
    public final void updateCartIcon() {
        if (mPrimaryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
            return;
        }
        int iconIndex = R.drawable.shopping_cart;
        if (mCachedCartTable.getRowCount() > 0) {
            iconIndex = R.drawable.shopping_cart_full;
        }
        cartIcon.setImageBitmap(
                BitmapFactory.decodeResource(getResources(), iconIndex));
    }

    /**
     * Recomputes cart totals and category markers. The category pass runs on the thread pool and
     * posts message 6 when done, while the sums below run on the calling thread and update the
     * views directly.
     */
    public void refreshTotals() {
        CurrentApplication.threadPool.execute(
                () -> {
                    Table table1 = productAdapter.table;
                    int table1RowCount = table1.getRowCount();

                    Table cacheOrdersTable = this.mCachedCartTable;
                    int count = cacheOrdersTable.getRowCount();

                    // A top-level category is flagged when any cart line with quantity above 0 has
                    // a flbid equal to the category id.
                    for (int i = 0; i < table1RowCount; i++) {
                        Row orderRow1 = table1.getRow(i);
                        orderRow1.setBoolean("tip", false);
                        String classId1 =
                                orderRow1.getString(
                                        orderRow1.table.getFieldIndex("id"));
                        for (int j = 0; j < count; j++) {
                            // Stops scanning when the cart's size changes under this loop, so a
                            // concurrent add or removal cannot cause an out-of-range read.
                            if (count != cacheOrdersTable.getRowCount()) {
                                break;
                            }
                            Row dr = cacheOrdersTable.getRow(j);
                            String classId2 =
                                    dr.getString(
                                            dr.table.getFieldIndex("flbid"));
                            if (classId1.equals(classId2)
                                    && (dr.getInt(dr.table.getFieldIndex("quantity")) > 0)) {
                                orderRow1.setBoolean("tip", true);
                                break;
                            }
                        }
                    }
                    uiHandler.sendEmptyMessage(6);
                }
        );

        Table table1 = mCachedCartTable;
        double ySum = 0.0;
        int bigQuantity = 0;
        int middleQuantity = 0;
        int smallQuantity = 0;
        for (int i = 0, n = table1.getRowCount(); i < n; i++) {
            Row orderRow1 = table1.getRow(i);

            // Amount values are added at 2 decimal places into ySum.
            ySum = ValueHelper.sumFieldWithDouble(orderRow1.table, "Amount", orderRow1, 2, ySum);

            // Quantity is held in small units and split into big, middle and small counts; a
            // nonzero ProductConvertRate is expected because it is a divisor.
            int total = orderRow1.getInt(orderRow1.table.getFieldIndex("Quantity"));
            int BigToSmall = orderRow1.getInt(orderRow1.table.getFieldIndex("ProductConvertRate"));
            int MainToXs = orderRow1.getInt(orderRow1.table.getFieldIndex("zjhsbl"));
            // Example: Quantity 50 with ProductConvertRate 24 gives 2 big units; with zjhsbl 0 the
            // middle count is 0 and 50 - 48 = 2 small units remain.
            int quantity = total / BigToSmall;
            // A rate of 1 means the big and small units are the same, so everything is counted as
            // small units.
            if (BigToSmall == 1) {
                quantity = 0;
            }
            int productQuantity;
            // The middle count comes from differenceQuotient only when a middle-unit ratio is set;
            // the small count is whatever the big and middle counts leave.
            if (MainToXs > 0) {
                productQuantity = ValueHelper.differenceQuotient(quantity, BigToSmall, total, MainToXs);
            } else {
                productQuantity = 0;
            }
            bigQuantity += quantity;
            middleQuantity += productQuantity;
            smallQuantity += total - (BigToSmall * quantity) - (MainToXs * productQuantity);
        }
        if (table1.getRowCount() > 0) {
            // The badge shows the number of cart lines, not the total quantity.
            countBadge.setText(
                    String.valueOf(table1.getRowCount()));
            countBadge.show();
        } else {
            countBadge.hide();
        }
        updateCartIcon();
        statistics.setQuantities(String.valueOf(bigQuantity), String.valueOf(middleQuantity),
                String.valueOf(smallQuantity));

        // Total amount is shown with two decimals.
        totalText.setText(String.format("%.2f", ySum));
    }

    /**
     * Removes every saved temp line for mCustomer; mCustomer must be set.
     */
    public final void deleteTempOrder() {
        DbUtils.executeStatement("delete from XS_HHDDCBTemp where khid = ? ",
                new String[]{
                        mCustomer.id.toString()
                });
    }

    /**
     * Builds the cart schema on the first call and returns the same table afterwards. Field names
     * match the aliases of the barcode query, and GSID is given the current company id as its
     * default.
     */
    public Table getCartTable() {
        if (mCachedCartTable == null) {
            Table table = new Table();
            mCachedCartTable = table;
            table.name = "Table";
            table.addField("RowId", ColumnType.Int);
            mCachedCartTable.addField("ProductId", ColumnType.UUID);
            mCachedCartTable.addField("ProductName", ColumnType.String);
            mCachedCartTable.addField("ProductModel", ColumnType.String);
            mCachedCartTable.addField("ProductBigUnitId", ColumnType.UUID);
            mCachedCartTable.addField("ProductBigUnitName", ColumnType.String);
            mCachedCartTable.addField("ProductSmallUnitId", ColumnType.UUID);
            mCachedCartTable.addField("ProductSmallUnitName", ColumnType.String);
            mCachedCartTable.addField("ProductConvertRate", ColumnType.Double);
            mCachedCartTable.addField("Quantity", ColumnType.Double);
            mCachedCartTable.addField("XSQuantity", ColumnType.String);
            mCachedCartTable.addField("Amount", ColumnType.Double);
            mCachedCartTable.addField("ProductNameOld", ColumnType.String);
            mCachedCartTable.addField("BrandId", ColumnType.UUID);
            mCachedCartTable.addField("BrandName", ColumnType.String);
            mCachedCartTable.addField("barcode", ColumnType.String);
            mCachedCartTable.addField("GSID", ColumnType.UUID).setValue(UserSession.companyId);
            mCachedCartTable.addField("xtdj", ColumnType.BigDecimal);
            mCachedCartTable.addField("Price", ColumnType.BigDecimal);
            mCachedCartTable.addField("saleType", ColumnType.Int);
            mCachedCartTable.addField("zjldwid", ColumnType.UUID);
            mCachedCartTable.addField("zjldw", ColumnType.String);
            mCachedCartTable.addField("zjhsbl", ColumnType.Int);
            mCachedCartTable.addField("bz", ColumnType.String);
            mCachedCartTable.addField("cplbid", ColumnType.UUID);
            mCachedCartTable.addField("flbid", ColumnType.UUID);
            mCachedCartTable.addField("zjm", ColumnType.String);
            mCachedCartTable.addField("zjtm", ColumnType.String);
            mCachedCartTable.addField("zdwtm", ColumnType.String);
            mCachedCartTable.addField("zdsj", ColumnType.BigDecimal);
            mCachedCartTable.addField("zgsj", ColumnType.BigDecimal);
            mCachedCartTable.addField("dsl", ColumnType.BigDecimal);
            mCachedCartTable.addField("zsl", ColumnType.BigDecimal);
            mCachedCartTable.addField("xsl", ColumnType.BigDecimal);
            mCachedCartTable.addField("ProduceDate", ColumnType.BigDecimal);
            mCachedCartTable.addField("jgjb", ColumnType.Int);
            mCachedCartTable.addField("SFXSNXGJG", ColumnType.Int);
            mCachedCartTable.addField("spsx", ColumnType.Int);
        }
        return mCachedCartTable;
    }

    /**
     * Refills the cart from the saved temp lines of mCustomer, reading all records first and
     * closing the cursor before the per-line lookups. Each record is then expanded with product,
     * brand and category data, and the line is appended to mCachedCartTable, which must already
     * exist.
     */
    public final void loadTempOrderLines() {
        Customer customer = mCustomer;
        ArrayList<StockRecord> hhddcbtemps = new ArrayList<StockRecord>();
        String sql =
                "SELECT ID, khid, HHZBID, CPID, PPID, SL, JE, GSID, BZ, xslx, TZSL, TZJE, SYSL, xtdj, dj, dsl, zsl, xsl, scrq,jgjb\n"
                        + " from XS_HHDDCBTemp \n"
                        + " where khid = ? ";
        Cursor cursor =
                DbUtils.rawQueryWithArgs(sql,
                        new String[]{
                                customer.id.toString()
                        });
        while (cursor.moveToNext()) {
            StockRecord hhddcbtemp = new StockRecord();
            hhddcbtemp.recordId = ValueHelper.readCursorUuid(cursor, "ID");
            hhddcbtemp.productId = ValueHelper.readCursorUuid(cursor, "khid");
            hhddcbtemp.brandId = ValueHelper.readCursorUuid(cursor, "HHZBID");
            hhddcbtemp.warehouseId = ValueHelper.readCursorUuid(cursor, "CPID");
            hhddcbtemp.customerId = ValueHelper.readCursorUuid(cursor, "PPID");
            hhddcbtemp.quantity = ValueHelper.readCursorInt(cursor, "SL");
            hhddcbtemp.price = ValueHelper.readCursorDecimal(cursor, "JE");
            hhddcbtemp.unitId = ValueHelper.readCursorUuid(cursor, "GSID");
            hhddcbtemp.remark = cursor.getString(cursor.getColumnIndex("BZ"));
            hhddcbtemp.status = ValueHelper.readCursorInt(cursor, "xslx");
            hhddcbtemp.costAmount = ValueHelper.readCursorDecimal(cursor, "TZSL");

            ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("TZJE")));
            hhddcbtemp.saleAmount =
                    ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("SYSL")));
            hhddcbtemp.discountAmount =
                    ConvertUtils.toBigDecimalOrZero(
                            cursor.getDouble(cursor.getColumnIndex("dj")));
            hhddcbtemp.taxAmount =
                    ConvertUtils.toBigDecimalOrZero(
                            cursor.getDouble(cursor.getColumnIndex("xtdj")));
            hhddcbtemp.profit = ValueHelper.readCursorDecimal(cursor, "dsl");
            hhddcbtemp.payable = ValueHelper.readCursorDecimal(cursor, "zsl");
            hhddcbtemp.paid = ValueHelper.readCursorDecimal(cursor, "xsl");
            hhddcbtemp.createTime = ValueHelper.readCursorDate(cursor, "scrq");
            hhddcbtemp.sortNo = ValueHelper.readCursorInt(cursor, "jgjb");
            hhddcbtemps.add(hhddcbtemp);
        }
        cursor.close();
        Table theBasket = mCachedCartTable;
        for (StockRecord hhddcbtemp : hhddcbtemps) {
            Row theAddedBascketRow = theBasket.newRow();
            // Product details are loaded from the id stored in the record's warehouseId field,
            // which holds the CPID column.
            ProductInfo theAddedProduct = new ProductInfo(hhddcbtemp.warehouseId);
            BrandInfo ppPinPai = BrandInfo.findById(hhddcbtemp.customerId);
            String sqlCpfl =
                    "SELECT ID, [FLBID], [QTBM], [CPLBMC], [PX], [SFZF] FROM [XS_CPLB] where id = ? ";
            Cursor cursorCpfl =
                    DbUtils.rawQueryWithArgs(sqlCpfl,
                            new String[]{
                                    theAddedProduct.categoryId.toString()
                            });
            // If the category row is missing, both category ids stay empty and the line is still
            // added.
            UUID cplbid = GuidHelper.emptyGuid();
            UUID flbid = GuidHelper.emptyGuid();
            if (cursorCpfl.moveToNext()) {
                cplbid = ValueHelper.readCursorUuid(cursorCpfl, "ID");
                flbid = ValueHelper.readCursorUuid(cursorCpfl, "FLBID");
                cursorCpfl.getString(
                        cursorCpfl.getColumnIndex(
                                "CPLBMC"));
            }
            cursorCpfl.close();
            UUID theId = hhddcbtemp.recordId;
            theAddedBascketRow.extras.put("id", theId);
            // Each restored line takes the next counter value, so restored lines keep the order in
            // which the records were read.
            theAddedBascketRow.setInt("RowId",
                    rowIdCounter++);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProductId")] =
                    theAddedProduct.productId
                            .toString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProductName")] =
                    theAddedProduct.productName;
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProductModel")] =
                    theAddedProduct.spec;
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProductBigUnitId")] =
                    theAddedProduct.bigUnitId.toString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProductBigUnitName")] =
                    theAddedProduct.bigUnitName;
            theAddedBascketRow.setUuid("ProductSmallUnitId", theAddedProduct.smallUnitId);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProductSmallUnitName")] =
                    theAddedProduct.smallUnit;
            theAddedBascketRow.setInt("ProductConvertRate",
                    theAddedProduct.conversionRate.intValue());
            theAddedBascketRow.setInt("Quantity", hhddcbtemp.quantity);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("XSQuantity")] =
                    "";
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("Amount")] =
                    hhddcbtemp.price.toPlainString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProductNameOld")] =
                    theAddedProduct.productName;
            theAddedBascketRow.setUuid("BrandId", ppPinPai.id);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("BrandName")] =
                    ppPinPai.name;
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("barcode")] =
                    theAddedProduct.barcode;
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("GSID")] =
                    UserSession.companyId
                            .toString();
            theAddedBascketRow.setDecimal("xtdj", hhddcbtemp.taxAmount);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("Price")] =
                    hhddcbtemp.discountAmount.toPlainString();
            theAddedBascketRow.setInt("saleType", hhddcbtemp.status);
            theAddedBascketRow.setUuid("zjldwid", theAddedProduct.midUnitId);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("zjldw")] =
                    theAddedProduct.midUnitName;
            theAddedBascketRow.setInt("zjhsbl", theAddedProduct.midUnitRatio);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("bz")] =
                    hhddcbtemp.remark;
            theAddedBascketRow.setUuid("cplbid", cplbid);
            theAddedBascketRow.setUuid("flbid", flbid);
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("zjm")] =
                    theAddedProduct.helpCode;
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("zjtm")] =
                    theAddedProduct.bigBarcode;
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("zdwtm")] =
                    theAddedProduct.midBarcode;
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("zdsj")] =
                    theAddedProduct.minPrice.toPlainString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("zgsj")] =
                    theAddedProduct.maxPrice.toPlainString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("dsl")] =
                    hhddcbtemp.profit.toPlainString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("zsl")] =
                    hhddcbtemp.payable.toPlainString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("xsl")] =
                    hhddcbtemp.paid.toPlainString();
            theAddedBascketRow.values[theAddedBascketRow.table.getFieldIndex("ProduceDate")] =
                    DateUtils.formatDate(hhddcbtemp.createTime);
            theAddedBascketRow.setInt("jgjb", hhddcbtemp.sortNo);
            theAddedBascketRow.setInt("SFXSNXGJG", theAddedProduct.saleMode);
            theAddedBascketRow.setInt("spsx", theAddedProduct.sortOrder);
            // A cart line links to itself, matching the "editrow" link that mergeCartRows puts on
            // display rows.
            theAddedBascketRow.extras.put("editrow", theAddedBascketRow);
            theBasket.addRow(theAddedBascketRow);
        }
    }

    /**
     * Shown when the search field gains focus while empty.
     */
    public final void showHistory() {
        hotKeyView.loadHotKeys();
        historyPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the cart and opens the checkout page with a copy. Sorting by RowId first gives the
     * copy entry order, and working on the clone means removed zero-quantity lines stay in the
     * cart itself.
     */
    public void submitOrder() {
        mCachedCartTable.sort(new Field2[]{new Field2("RowId", ColumnType.Int)});
        Table orderTable = mCachedCartTable.clone();
        Iterator<Row> iterator = orderTable.rows.iterator();
        int lineCount = 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (row.getDecimal(row.table.getFieldIndex("quantity"), -1).compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
                continue;
            }
            // The sale-type table must contain a row whose id equals the line's saleType,
            // otherwise get(0) throws.
            Row saleTypeRow = (Row) ((ArrayList) mSaleTypeTable.findRows("id",
                    Integer.valueOf(row.getInt(row.table.getFieldIndex("saleType"))))).get(0);
            // When that sale type has a nonzero JGB, a line whose amount rounds to 0 at 2 places
            // blocks submission with a message naming the product.
            if (saleTypeRow.getDecimal(saleTypeRow.table.getFieldIndex("JGB"), -1).compareTo(BigDecimal.ZERO) != 0
                    && row.getDecimal(row.table.getFieldIndex("amount"), 2).compareTo(BigDecimal.ZERO) == 0) {
                UiHelper.showMessage(getActivity(),
                        String.format("\u3010%s\u3011\u9500\u552e\u91d1\u989d\u4e0d\u80fd\u4e3a0\u3002",
                                row.getString(row.table.getFieldIndex("productName"))));
                mSubmitting = false;
                return;
            }
            if (row.getDecimal(row.table.getFieldIndex("Quantity"), -1).compareTo(BigDecimal.ZERO) != 0) {
                // Builds the three-unit text from Quantity and both conversion rates and stores it
                // in XSQuantity for the checkout page.
                String xsQuantity = SalesQueries.formatQuantityThreeUnits(row.getInt(row.table.getFieldIndex("Quantity")),
                        row.getInt(row.table.getFieldIndex("ProductConvertRate")),
                        row.getInt(row.table.getFieldIndex("zjhsbl")),
                        row.getString(row.table.getFieldIndex("ProductBigUnitName")),
                        row.getString(row.table.getFieldIndex("zjldw")),
                        row.getString(row.table.getFieldIndex("ProductSmallUnitName")));
                row.values[row.table.getFieldIndex("XSQuantity")] = xsQuantity;
                lineCount++;
            }
        }
        // Nothing left after removing zero-quantity lines shows a message and re-enables the
        // submit button.
        if (lineCount <= 0) {
            UiHelper.showMessage(activity, "\u8bf7\u5f55\u5165\u8981\u8ba2\u8fd8\u8d27\u7684\u4ea7\u54c1\u4fe1\u606f\uff01");
            mSubmitting = false;
            submitButton.setEnabled(true);
            return;
        }
        CheckoutFragment confirmFragment = CheckoutFragment.newInstance();
        confirmFragment.pendingData = orderTable;
        confirmFragment.orderNo = mSearchViewWord;
        confirmFragment.sessionId = mBillId;
        confirmFragment.customer = mCustomer;
        submitButton.setEnabled(true);
        activity.showFragment(confirmFragment, false);
        mSubmitting = false;
    }

    /**
     * The clicked view's tag holds its position in the top-level list. Sub-categories come from
     * date options for uuidXi, an area lookup under secondaryParentId for uuidKeyFive, or the
     * normal category query otherwise; the first entry becomes the scope and the product list is
     * reloaded.
     */
    public void onCategoryClick(View view) {
        int tappedRowPosition = (Integer) view.getTag();
        mListViewIndex = tappedRowPosition;
        Row orderRow = productAdapter.getItem(tappedRowPosition);
        if (orderRow != null) {
            UUID orderId = orderRow.getUuid(orderRow.table.getFieldIndex("id"));
            Table tabDrbkOrderClass;
            if (orderId.compareTo(AppConfig.uuidXi) == 0) {
                tabDrbkOrderClass = SalesQueries.loadOrderDateOptions(AppConfig.getCustomerId());
            } else if (orderId.compareTo(AppConfig.uuidKeyFive) == 0) {
                tabDrbkOrderClass = SalesQueries.loadCategoriesByArea(secondaryParentId);
            } else {
                tabDrbkOrderClass = SalesRepository.getProductCategories(orderId, GuidHelper.emptyGuid());
            }

            // mark sub categories that already have products in the cart
            for (int i = 0; i < tabDrbkOrderClass.getRowCount(); i++) {
                Row row = tabDrbkOrderClass.getRow(i);
                row.setBoolean("tip", false);
                String classId = row.getString(row.table.getFieldIndex("id"));
                for (Row dr : mCachedCartTable.rows) {
                    if (ValueHelper.fieldEquals(dr.table, "cplbid", dr, classId)
                            && dr.getInt(dr.table.getFieldIndex("quantity")) > 0) {
                        row.setBoolean("tip", true);
                        break;
                    }
                }
            }
            // Selection is reset to the first sub-category, which must exist because its row is
            // read below.
            productAdapter.selectedPosition = tappedRowPosition;
            ProductAdapter2 subAdapter = categoryAdapter;
            subAdapter.selectedIndex = 0;
            subAdapter.clear();
            subAdapter.addAll(tabDrbkOrderClass.rows);
            categoryAdapter.notifyDataSetChanged();
            categoryPanel.setVisibility(View.VISIBLE);
            Row orderClassRow = (Row) categoryAdapter.getItem(0);
            productAdapter.selectedName = orderClassRow.getString(orderClassRow.table.getFieldIndex("CPLBMC"));
            productAdapter.notifyDataSetChanged();
            mPrimaryId = orderRow.getUuid(orderRow.table.getFieldIndex("id"));
            mSubPrimaryId = orderClassRow.getUuid(orderClassRow.table.getFieldIndex("id"));
            requestRefresh();
        }
    }

    /**
     * Relies on mListViewIndex from the preceding onCategoryClick to know the top-level category,
     * then switches the scope to the picked sub-category, reloads and closes the panel.
     */
    public void onItemSelected(
            AdapterView<?> adapterView, View view, int subCatIndex, long id) {
        Row categoryRow = productAdapter.getItem(mListViewIndex);
        Row subCategoryRow = (Row) categoryAdapter.getItem(subCatIndex);
        productAdapter.selectedName = subCategoryRow.getString(subCategoryRow.table.getFieldIndex("CPLBMC"));
        productAdapter.notifyDataSetChanged();
        ProductAdapter2 subAdapter = categoryAdapter;
        subAdapter.selectedIndex = subCatIndex;
        subAdapter.notifyDataSetChanged();
        mPrimaryId = categoryRow.getUuid(categoryRow.table.getFieldIndex("id"));
        mSubPrimaryId = subCategoryRow.getUuid(subCategoryRow.table.getFieldIndex("id"));
        requestRefresh();
        categoryPanel.setVisibility(View.GONE);
    }

    /**
     * Gaining focus enters search mode and shows history for an empty field. Losing focus hides
     * the keyboard, records a non-empty keyword in xs_searchHistory under type "cpcx_dh" and hides
     * the history panel.
     */
    public void onSearchFocusChanged(View view, boolean hasFocus) {
        if (searchInput == null) {
            return;
        }
        if (hasFocus) {
            activity.enterSearchMode();
            if (ValueHelper.editTrimmedLength(searchInput) <= 0) {
                showHistory();
            }
        } else {
            try {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // remember the search keyword in the search history
            if (ValueHelper.editTrimmedLength(searchInput) > 0) {
                SearchHistory tabHistoryRow = ValueHelper.createCounter(searchInput, "cpcx_dh");
                // No existing entry for the keyword inserts a new row with use count 1 and the
                // current time; an existing entry has its counter updated through setCounterSum
                // instead.
                if (tabHistoryRow == null) {
                    UUID uuid = ValueHelper.currentUuid();
                    String strKeyWords = ValueHelper.trimmedChangedText(searchInput);
                    ContentValues cvSearch = new ContentValues();
                    ValueHelper.putUuidValues(uuid, cvSearch, "id", "lx", "cpcx_dh");
                    ValueHelper.putValuesWithTime(cvSearch, "gjz", strKeyWords, "gxsj");
                    cvSearch.put("sypl", "1");
                    DbUtils.insert("xs_searchHistory", cvSearch);
                } else {
                    ValueHelper.setCounterSum(tabHistoryRow.useCount, 1, tabHistoryRow);
                }
            }
            hideHistory();
        }
    }

    public static SelectProductOrderFragment newInstance() {
        return new SelectProductOrderFragment();
    }

    /**
     * Chooses between resuming the saved temp order, by loading its lines and opening the cart
     * view, and discarding those lines.
     */
    public void restoreCart(boolean keep) {
        if (keep) {
            loadTempOrderLines();
            switchToCart();
        } else {
            deleteTempOrder();
        }
    }

    public void onHiddenMenuPane(View view) {
        categoryPanel.setVisibility(View.GONE);
    }

    
    /**
     * Any progress dialog is dismissed before navigating back so it does not outlive the page.
     */
    public void onBackKey() {
        UiHelper.dismissProgress();
        activity.goBack();
    }

    /**
     * Reloads happen on the handler after current work finishes; each call queues a separate
     * reload.
     */
    public void requestRefresh() {
        uiHandler.sendEmptyMessage(7);
    }

    public final void hideHistory() {
        historyPanel.setVisibility(View.GONE);
    }

    /**
     * Opens the cart view only when it is not already open and the cart has at least one line.
     */
    public void switchToCart() {
        if (mPrimaryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0
                && mCachedCartTable.getRowCount() > 0) {
            if (mCachedCartTable.getRowCount() > 0) {
                mPrimaryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                requestRefresh();
            } else {
                UiHelper.showToast("\u8d2d\u7269\u8f66\u4e2d\u8fd8\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u4ea7\u54c1\uff01\u9009\u62e9\u4ea7\u54c1\u6240\u5728\u7684\u5927\u7c7b\uff0c\u5bf9\u4ea7\u54c1\u76f4\u63a5\u8fdb\u884c\u7f16\u8f91\u5373\u53ef\u6dfb\u52a0\u3002");
            }
        }
    }

    /**
     * Replaces the search icon with the clear icon and opens the keyboard on the focused field.
     */
    public final void showSearchBox() {
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        searchIcon.setVisibility(View.GONE);
        clearIcon.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchInput);
    }
}
