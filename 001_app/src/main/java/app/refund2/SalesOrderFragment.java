/*
 * Builds a sales order for the current customer, either from scratch or from saved return-to-order
 * rows, and hands the cart to a checkout screen. Tapping a category fills a dropdown with
 * sub-items. Picking one sets selectedItemId and posts message 7, which runs a category-specific
 * query, overlays the cart rows through mergeRows and shows the result. Barcode scans bypass the
 * dropdown and load matches through loadCartTable. Everything reads and writes one lazily built
 * cart table from getCartTable, and UI results are reported through a main-looper Handler whose
 * message codes decide whether the submitting flag is reset.
 */
package app.refund2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

import app.adapter.ProductAdapter2;
import app.adapter.ProductCategoryAdapter;
import app.adapter.SaleRowAdapter3;
import app.checkout.en.SalesCartFragment;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType2;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.FlyAnimator;
import app.order.calculate.ProductSelectionFragment;
import app.sales.BrandInfo;
import app.sales.Customer;
import app.sales.ReturnPlan;
import app.sales.SalesDetail2;
import app.sales.SearchHistory;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.PriceTypeDialog;
import app.ui.dialog.ThreeButtonDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.ui.list.SaleItemView2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import androidx.fragment.app.FragmentManager;

/**
 * Holds the screen's views, the selection state (category, dropdown item, sale type) and the cart
 * as public fields that the methods below read and change directly, so the order of assignments
 * matters more than return values.
 */
public class SalesOrderFragment extends BaseFragment {
    public RelativeLayout leftPanel, rightPanel, searchPanel;
    public EditText barcodeInput;
    public TextView hintText;
    public ImageView searchDeleteIcon, searchIcon, cartIcon;
    public EditTextDelayOnChanged searchInput;
    public StatisticsQuantityView statisticsView;
    public TextView totalAmountText;
    public BackButton backButton;
    public Button paymentButton, cartButton;
    public ListView categoryList;
    public FrameLayout dropdownContainer;
    public DelayBindRecyclerView productGrid;
    public BadgeView cartBadge;
    public ConstraintLayout rootLayout, popupLayout;
    public HotKeyView hotKeyView;

    public ProductCategoryAdapter categoryAdapter;
    public ProductAdapter2 promotionAdapter;
    public SaleRowAdapter3 productAdapter;

    /**
     * Index into saleTypeIds; the default 4 selects the last entry, and several queries in message
     * 7 switch to customer or stock-based variants when the index is 4.
     */
    public int saleTypeIndex = 4;
    /**
     * Top-level category currently chosen; stays the empty guid until a category is picked, and
     * the fixed id 10000000-0000-0000-0000-000000000000 makes message 7 show the cart itself.
     */
    public UUID currentCategoryId = GuidHelper.emptyGuid();
    /**
     * Id of the dropdown row picked under the current category; when it and currentCategoryId are
     * both empty, message 7 shows an empty list.
     */
    public UUID selectedItemId = GuidHelper.emptyGuid();

    /**
     * Position of the last tapped category tag, -1 until one is tapped; onDropdownItemClick
     * rereads the category row at this position.
     */
    public int selectedPosition = -1;
    /**
     * Holds the dropdown row's "qtbm" text only when that row is uuidKeySix; message 7 parses it
     * as the day to query, otherwise it is null.
     */
    public String productCode = null;
    /**
     * Passed to the product queries and to productAdapter.stockId as the stock location id.
     */
    public UUID customerId = GuidHelper.emptyGuid();
    /**
     * When true, each non-promotion cart row may use only one of its dsl, zsl and xsl quantities;
     * submitOrder rejects rows that use more, and refreshStatistics then sums those fields as
     * stored.
     */
    public boolean unitSaleEnabled = false; //单单位销售标记
    /**
     * Resolved once when the fragment is constructed; its id keys nearly every query, the scan
     * check and the temp-row delete.
     */
    public Customer customerInfo = Customer.findById(AppConfig.getCustomerId());

    /**
     * Handed to the checkout screen as saleId together with returnOrderId as docId.
     */
    public UUID saleOrderId = GuidHelper.emptyGuid();
    public UUID returnOrderId = GuidHelper.emptyGuid();
    /**
     * Given to productAdapter.xslxData on every list rebuild in message 7.
     */
    public Table pendingTable = null;
    /**
     * Sale type codes looked up by saleTypeIndex; the uuidXi branches always use element 0,
     * whatever the index.
     */
    public int[] saleTypeIds = {303, 317, 309, 312, 304};
    public UUID areaId = GuidHelper.emptyGuid();
    /**
     * Put on cartIcon whenever the cart view is shown; a null value leaves the icon without an
     * image.
     */
    public Bitmap cartBitmap = null;
    /**
     * Created on first use by getCartTable; read it through that method so the schema always
     * exists.
     */
    public Table shoppingCart;

    /**
     * Runs on the main looper, so worker code and submitOrder report results by message code: 0 to
     * 4 close the progress indicator, 6 redraws categories, 7 rebuilds the product list, 8 blocks
     * the screen and 9 jumps to a failing cart row.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Cases that return skip the isSubmitting reset at the end of this method; only cases
            // 2 and 3 break and reach it.
            switch (msg.what) {
                // Shows msg.obj as text and re-enables the payment button, so the sender must set
                // a non-null obj.
                case 0:
                    UiHelper.dismissProgress();
                    paymentButton.setEnabled(true);
                    isSubmitting = false;
                    UiHelper.showMessage(activity, msg.obj.toString());
                    return;

                case 1:
                    UiHelper.dismissProgress();
                    isSubmitting = false;
                    UiHelper.showMessage(activity, "组合促销不满足促销条件!");
                    return;

                case 2:
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, "请录入要申报的产品信息！");
                    break;

                case 3:
                    UiHelper.dismissProgress();
                    break;

                // Reads the product name from the message bundle under "productName" to build the
                // single-unit warning.
                case 4:
                    UiHelper.dismissProgress();
                    isSubmitting = false;
                    UiHelper.showMessage(activity, ValueHelper
                            .newBuilder("开启了单单位销售，产品 ")
                            .append(msg.getData().getString("productName"))
                            .append(" 包含多个单位，请修改后重新提交")
                            .toString());
                    return;

                // Posted by the worker in refreshStatistics after the tip flags change, so the
                // adapter is notified on the main thread.
                case 6:
                    categoryAdapter.notifyDataSetChanged();
                    return;

                // Rebuilds the product list from currentCategoryId, selectedItemId and
                // saleTypeIndex; called through refreshProducts.
                case 7:
                    // A hidden fragment keeps its old list; the next refresh rebuilds it.
                    if (!isVisible()) {
                        return;
                    }

                    try {
                        productAdapter.setSaleType(saleTypeIndex);
                    } catch (Exception e) {
                        // 尚未设置销售数据集时忽略
                    }

                    // These adapter settings are reset on each rebuild; gwcShow goes back to false
                    // unless the cart branch below sets it.
                    productAdapter.xslxData = pendingTable;
                    productAdapter.stockId = customerId;
                    productAdapter.gwcShow = false;
                    productAdapter.stockFlag = unitSaleEnabled;

                    // With nothing selected the adapter gets an empty new table, which clears the
                    // list.
                    if (selectedItemId.equals(GuidHelper.emptyGuid()) && currentCategoryId.equals(GuidHelper.emptyGuid())) {
                        Table table1 = new Table();
                        productAdapter.data = table1;
                        productAdapter.setItems(table1.rows);
                        return;
                    }

                    // Cart view: the cart table is shown as is, without mergeRows, because its
                    // rows are already the cart rows; the category highlight is cleared and
                    // cartBitmap is used as the icon.
                    if (currentCategoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
                        Table table2 = getCartTable();
                        productAdapter.setData(table2);
                        productAdapter.gwcShow = true;
                        categoryAdapter.selectedPosition = -1;
                        categoryAdapter.notifyDataSetChanged();
                        cartIcon.setImageBitmap(cartBitmap);

                        return;
                    } else {
                        // Any other view shows the full or empty cart drawable, chosen from the
                        // cart row count.
                        updateCartIcon();
                    }

                    Table table = null;

                    // Each branch picks a query by which fixed category id is current; the final
                    // else covers ordinary product categories.
                    if (currentCategoryId.compareTo(AppConfig.uuidSigma) == 0) {
                        table = SalesQueries.getStockProducts(
                                selectedItemId,
                                customerInfo.id,
                                customerId);

                    } else if (currentCategoryId.compareTo(AppConfig.uuidXi) == 0) {
                        // uuidKeySix queries one day: the parsed productCode date up to the next
                        // day, for example a day D gives the window D to D+1.
                        if (selectedItemId.equals(AppConfig.uuidKeySix)) {
                            // 按日期查询
                            Date date = DateUtils.parse(productCode);
                            Date date2 = DateUtils.addDays(date, 1);
                            table = SalesQueries.findSoldProductsByDate(customerInfo.id, saleTypeIds[0], GuidHelper.emptyGuid(), date, date2);
                        } else if (selectedItemId.equals(AppConfig.uuidKeyEight) || selectedItemId.equals(GuidHelper.emptyGuid())) {
                            // uuidKeyEight, or no dropdown item, queries a window from 30 days
                            // before now to one day after now.
                            Date date1 = DateUtils.addDays(DateUtils.now(), -30);
                            Date date2 = DateUtils.addDays(DateUtils.now(), 1);
                            table = SalesQueries.findSoldProductsByDate(customerInfo.id, saleTypeIds[0], GuidHelper.emptyGuid(), date1, date2);
                        } else {
                            // Any other dropdown item limits the customer's products to that item,
                            // using sale type saleTypeIds[0].
                            table = SalesQueries.findProductsByCustomer(
                                    customerInfo.id,
                                    saleTypeIds[0],
                                    selectedItemId);
                        }

                    } else if (currentCategoryId.compareTo(AppConfig.uuidChi) == 0) {
                        // Same three cases as the uuidXi branch, but with the sale type chosen by
                        // saleTypeIndex instead of the first entry.
                        if (selectedItemId.equals(AppConfig.uuidKeySix)) {
                            // 按日期查询
                            Date date = DateUtils.parse(productCode);
                            Date date2 = DateUtils.addDays(date, 1);
                            table = SalesQueries.findSoldProductsByDate(customerInfo.id, saleTypeIds[saleTypeIndex], GuidHelper.emptyGuid(), date, date2);
                        } else if (selectedItemId.equals(AppConfig.uuidKeyEight) || selectedItemId.equals(GuidHelper.emptyGuid())) {
                            Date date1 = DateUtils.addDays(DateUtils.now(), -30);
                            Date date2 = DateUtils.addDays(DateUtils.now(), 1);
                            table = SalesQueries.findSoldProductsByDate(customerInfo.id, saleTypeIds[saleTypeIndex], GuidHelper.emptyGuid(), date1, date2);
                        } else {
                            table = SalesQueries.findProductsByCustomer(
                                    customerInfo.id,
                                    saleTypeIds[saleTypeIndex],
                                    selectedItemId);
                        }

                    } else if (currentCategoryId.compareTo(AppConfig.uuidKeyOne) == 0) {
                        // Passes the "flbid" of the highlighted dropdown row, or the empty guid
                        // when no row is highlighted (selectedIndex below 0).
                        UUID selectedId = GuidHelper.emptyGuid();

                        if (promotionAdapter.selectedIndex >= 0) {
                            Row currentRow = (Row) promotionAdapter.getItem(promotionAdapter.selectedIndex);
                            selectedId = currentRow.getUuid(currentRow.table.getFieldIndex("flbid"));
                        }

                        table = SalesQueries.queryProducts(
                                selectedItemId,
                                selectedId,
                                customerId,
                                customerInfo.id);

                    } else if (currentCategoryId.compareTo(AppConfig.uuidKeyFive) == 0) {
                        // With index 4 the list comes from the area-based customer catalogue;
                        // other indexes use the stock-aware query with the session's sale and gift
                        // stock flags.
                        if (saleTypeIndex == 4) {
                            table = SalesQueries.loadCustomerProducts(
                                    selectedItemId,
                                    areaId,
                                    customerInfo.id);

                        } else {
                            table = SalesQueries.queryProducts(
                                    selectedItemId,
                                    customerId,
                                    UserSession.saleStockEnabled,
                                    areaId,
                                    customerInfo.id,
                                    UserSession.giftStockEnabled);
                        }

                    } else {
                        // Stock is checked when the session enables it or saleTypeIndex is 4, and
                        // gift stock only when enabled and the index is not 4; for example
                        // saleStockEnabled false with index 4 still gives true for the first flag
                        // and false for the second.
                        productAdapter.stockId = customerId;
                        table = SalesRepository.getAvailableProducts(
                                currentCategoryId,
                                selectedItemId,
                                customerId,
                                (UserSession.saleStockEnabled || saleTypeIndex == 4),
                                (UserSession.giftStockEnabled && (saleTypeIndex != 4)),
                                customerInfo.id);
                    }

                    // Overlays the cart's rows onto the query result so products already in the
                    // cart show their entered values.
                    mergeRows(table);
                    productAdapter.setData(table);

                    return;

                // Sent by submitOrder when a cart row fails validation; the bundle carries "rowid"
                // and "message".
                case 9:
                    UiHelper.dismissProgress();
                    Bundle dt = msg.getData();
                    int rowId = dt.getInt("rowid");

                    // Moves the list to the cart view first, so the row with the failing rowId is
                    // among the shown rows.
                    switchToCart();

                    // The 300 ms delay lets the list take the cart rows before the loop looks up
                    // the row whose "rowId" matches and scrolls to it.
                    postDelayed(() -> {
                        Table ct = productAdapter.data;

                        for (int i = 0; i < ct.getRowCount(); i++) {
                            Row row = ct.getRow(i);
                            int n1 = row.getInt(row.table.getFieldIndex("rowId"));

                            if (n1 == rowId) {
                                productGrid.scrollToPosition(i);
                                break;
                            }
                        }

                    }, 300);

                    isSubmitting = false;
                    UiHelper.showMessage(activity, dt.getString("message"));

                    return;

                // Disables payment and shows a dialog that cannot be cancelled; its OK button
                // closes this fragment.
                case 8:
                    paymentButton.setEnabled(false);

                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setMessage(R.string.no_zhpp_msg);
                    builder.setPositiveButton(android.R.string.ok);
                    builder.onConfirm = confirmed -> activity.finishFragment(false, "", true);
                    builder.cancelable = false;
                    builder.negativeListener = null;
                    builder.show();

                    return;

                default:
                    return;
            }

            // Reached only after cases 2 and 3.
            isSubmitting = false;
        }
    };

    /**
     * Created on the first arrival event and reused after that.
     */
    public FlyAnimator tipPopup = null;

    /**
     * Each arrival starts a fly animation from the given view toward cartIcon inside rootLayout.
     */
    public FlyAnimator.ArrivalListener popupClickListener = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View view) {
            if (tipPopup == null) {
                tipPopup = new FlyAnimator(activity, rootLayout, cartIcon);
            }

            tipPopup.startFly(view);
        }
    };

    /**
     * Cleared by handler cases 0, 1, 4 and 9 and by the common end of cases 2 and 3.
     */
    public boolean isSubmitting = false;
    /**
     * Counts nested calls to openCheckout; any value above 1 makes that call return without
     * opening a screen.
     */
    public int openCount = 0;
    public String searchText = "";

    /**
     * Handles a scanned code: with an attached input it appends the code, otherwise it looks the
     * code up for the current customer and shows matching products.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onMessage(String scanValue) {
        // An empty scan only beeps.
        if (scanValue.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }

        // While an input is attached, scans are appended to its text after a space instead of
        // being searched.
        if (barcodeInput != null) {
            barcodeInput.setText(barcodeInput.getText().toString() + " " + scanValue);
            return;
        }

        // Lookups need a customer; the empty guid means none is chosen.
        if (customerInfo.id.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "请选择客户。");
            return;
        }

        // The prefix is taken only from codes longer than two characters; shorter codes get an
        // empty prefix.
        String prefix = (scanValue.length() > 2 ? scanValue.substring(0, 2) : "");  //取得数据前两位

        // A code of at least 13 characters whose first two match AppConfig.getDzcbs() is cut to
        // the five characters at positions 2 to 6, and those are searched.
        if (prefix.equals(AppConfig.getDzcbs()) && scanValue.length() >= 13) {
            scanValue = scanValue.substring(2, 7);
        }

        Table saleTable = SalesQueries.queryProductsBySearch(scanValue, customerInfo.id);
        String msg = "";

        // A result with no rows and no fields gives the "no product for this barcode" message; a
        // null result, or one with fields but no rows, gives the "not registered or no sales
        // right" message.
        if (saleTable != null && saleTable.getRowCount() <= 0 && saleTable.getFieldCount() <= 0) {
            msg = scanValue + "：未找到该条码对应的产品。";

        } else if (saleTable == null || saleTable.getRowCount() <= 0) {
            msg = scanValue + "：条码未注册或没有此产品的销售权限。";

        } else {
            // Matches are shown through loadCartTable, and the method returns before the error
            // sound.
            loadCartTable(saleTable);
            return;
        }

        UiHelper.showToast(msg);
        UiHelper.playSound(R.raw.error);
    }

    /**
     * Detaches the barcode input so later scans are searched again, vibrates and asks the activity
     * for camera permission.
     */
    @Override
    public void onShake() {
        barcodeInput = null;
        UiHelper.vibrate();
        activity.requestCameraPermission();
    }

    /**
     * An attached input makes onMessage append scans to it rather than search.
     */
    public void setSearchInput(EditText input) {
        barcodeInput = input;
    }

    // 点按大类小类的分类样式的处理
    public void onCategoryTagClick(View v) {
        int _selectedPosition = (Integer) v.getTag();
        selectedPosition = _selectedPosition;
        selectCategory(_selectedPosition);
    }

    // 显示下拉框
    public final void selectCategory(int position) {
        Row currentRow = categoryAdapter.getItem(position);
        // An empty position leaves every field unchanged.
        if (currentRow == null) {
            return;
        }

        currentCategoryId = currentRow.getUuid(currentRow.table.getFieldIndex("id"));
        Table queryTable = null;

        // The sub-item query depends on which fixed category id was picked; the final else asks
        // for counts using stock, sale type and stock setting.
        if (currentCategoryId.compareTo(AppConfig.uuidSigma) == 0) {
            queryTable = SalesQueries.getProductCategories(
                    customerInfo.id,
                    AppConfig.uuidSigma
            );

        } else if (currentCategoryId.compareTo(AppConfig.uuidChi) == 0) {
            int saleType = saleTypeIds[saleTypeIndex];
            queryTable = SalesQueries.queryCategorySales(saleType, customerInfo.id);

        } else if (currentCategoryId.compareTo(AppConfig.uuidXi) == 0) {
            int saleType = saleTypeIds[0];
            queryTable = SalesQueries.queryCategorySales(saleType, customerInfo.id);
        } else if (currentCategoryId.compareTo(AppConfig.uuidKeyOne) == 0) {
            queryTable = SalesQueries.loadCategoryCounts(currentCategoryId);
        } else if (currentCategoryId.compareTo(AppConfig.uuidPhi) == 0) {
            if (UserSession.centerPromotionEnabled) {
                queryTable = SalesQueries.getProductCategories2(currentCategoryId, customerInfo.id);
            } else {
                queryTable = SalesQueries.loadCustomerCategories(customerInfo.id);
            }
        } else if (currentCategoryId.compareTo(AppConfig.uuidKeyFive) == 0) {
            queryTable = SalesQueries.loadCategoriesByArea(areaId);
        } else {
            queryTable = SalesQueries.loadCategoryCounts(
                    customerInfo.id,
                    currentCategoryId,
                    customerId,
                    saleTypeIndex,
                    UserSession.saleStockEnabled);
        }

        //提示操作标记
        Table cartTable = getCartTable();

        // A row is tipped when any cart row with a positive quantity has a "cplbid" equal to the
        // row's id; the comparison is done on the string form.
        for (int i = 0; i < queryTable.getRowCount(); i++) {
            Row row = queryTable.getRow(i);

            row.setBoolean("tip", false);

            String prId = row.getString(row.table.getFieldIndex("id"));

            for (Row r : cartTable.rows) {
                if (ValueHelper.stringFieldEquals(r.table, "cplbid", r, prId) && r.getInt(r.table.getFieldIndex("quantity")) > 0) {
                    row.setBoolean("tip", true);
                    break;
                }
            }
        }

        // The highlight follows selectedPosition, which onCategoryTagClick sets just before; a
        // direct call keeps the previous position.
        categoryAdapter.selectedPosition = selectedPosition;
        // * 记录当前大类被点击

        int index = 0;

        // For uuidAlpha the default is the first row the customer may use; for example, if only
        // the third row is allowed, snum reaches 3 and index becomes 2.
        if (currentCategoryId.compareTo(AppConfig.uuidAlpha) == 0) {
            index = -1;  //没找到合适的默认选中

            int snum = 0; // 遍历序号

            for (Row row : queryTable.rows) {
                UUID uuid = row.getUuid(row.table.getFieldIndex("id"));
                snum++;

                if (SalesRepository.isPromotionAllowed(customerInfo.id, uuid)) {
                    index = snum - 1;  //执行到这里表示找到了
                    break;
                }
            }

            // With no usable row the method stops after the toast, before the dropdown and product
            // list are changed.
            if (index < 0) {
                UiHelper.showToast("无适用于该客户的促销。");
                return;
            }
        }

        // The default index is set before the rows are replaced, so the refilled list highlights
        // it.
        promotionAdapter.selectedIndex = index;
        promotionAdapter.clear();
        promotionAdapter.addAll(queryTable.rows);

        // The dropdown opens even when the query returned no rows.
        dropdownContainer.setVisibility(View.VISIBLE);

        // With no rows the label says no data and the product list is cleared with a null table.
        if (promotionAdapter.getCount() <= 0) {
            categoryAdapter.selectedName = ("无数据");
            categoryAdapter.notifyDataSetChanged();
            productAdapter.setData((Table) null);
            return;
        }

        Row defaultRow = (Row) promotionAdapter.getItem(index);
        categoryAdapter.selectedName = (defaultRow.getString(defaultRow.table.getFieldIndex("CPLBMC")));
        categoryAdapter.notifyDataSetChanged();

        // The default row becomes the selection; productCode is kept only for uuidKeySix, where
        // message 7 reads it as a date.
        selectedItemId = defaultRow.getUuid(defaultRow.table.getFieldIndex("id"));

        if (selectedItemId.equals(AppConfig.uuidKeySix)) {
            productCode = defaultRow.getString(defaultRow.table.getFieldIndex("qtbm"));
        } else {
            productCode = null;
        }

        refreshProducts();
    }

    /**
     * Queues message 7 so the rebuild runs on the main looper after the current work.
     */
    public void refreshProducts() {
        uiHandler.sendEmptyMessage(7);
    }

    //选择下拉框的一项
    public void onDropdownItemClick(AdapterView parent, View v, int pos, long id) {
        Row currentRow = categoryAdapter.getItem(selectedPosition);

        Row downItemRow = (Row) promotionAdapter.getItem(pos);

        currentCategoryId = currentRow.getUuid(currentRow.table.getFieldIndex("id"));
        UUID defaultItemId = downItemRow.getUuid(downItemRow.table.getFieldIndex("id"));

        // Under uuidAlpha a promotion the customer may not use is refused with a message, leaving
        // the selection unchanged and the dropdown open.
        if (currentCategoryId.equals(AppConfig.uuidAlpha)) {
            if (!SalesRepository.isPromotionAllowed(customerInfo.id, defaultItemId)) {
                UiHelper.showMessage(
                        activity,
                        String.format("促销【%s】未指定当前客户，不能使用。", SalesRepository.getPromotionName(defaultItemId)));
                return;
            }
        }

        selectedItemId = defaultItemId;

        categoryAdapter.selectedName = (downItemRow.getString(downItemRow.table.getFieldIndex("CPLBMC")));
        categoryAdapter.notifyDataSetChanged();
        promotionAdapter.selectedIndex = pos;
        promotionAdapter.notifyDataSetChanged();

        if (selectedItemId.equals(AppConfig.uuidKeySix)) {
            productCode = downItemRow.getString(downItemRow.table.getFieldIndex("qtbm"));
        } else {
            productCode = null;
        }

        refreshProducts();
        // The dropdown is hidden after the refresh has been queued.
        dropdownContainer.setVisibility(View.GONE);
    }

    // 隐藏下拉框
    public void hideDropdown(View v) {
        dropdownContainer.setVisibility(View.GONE);
    }

    /**
     * Handles leaving the screen: an empty cart finishes with no result, a cart whose quantities
     * sum to zero is discarded, and otherwise the user chooses to park, discard or stay.
     */
    @Override
    public void reloadData() {
        Table cartTable = getCartTable();
        cartTable.getFieldIndex("quantity");
        // Total quantity over all rows; for example two rows with quantity 0 give n = 0, so the
        // cart counts as unused even though it has rows.
        int n = cartTable.sumField("quantity", -1).intValue();

        boolean hasCartItems = getCartTable().getRowCount() > 0;

        if (hasCartItems) {
            if (n == 0) {
                // The rows are cleared before finishing, and the saved return-to-order temp rows
                // are deleted afterwards.
                getCartTable().rows.clear();
                AppConfig.setPricingRecord(null);
                activity.finishFragment(true, "1", true);

                deleteTempCart();

            } else {
                ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
                dialog.titleText = "有正在编辑的产品，您要进行挂单吗？";
                dialog.contentText = "  挂单后，再返还本界面仍然保留您现在输入的单据内容?";
                dialog.leftText = "挂单";
                dialog.middleText = "不挂单";
                dialog.rightText = "再看看";

                // 0 parks the order by keeping this fragment as the pricing record; 1 discards and
                // deletes the temp rows; the third button has no case, so the dialog closes and
                // the screen stays.
                dialog.listener = result -> {
                    switch (result) {
                        case 0:
                            AppConfig.setPricingRecord(SalesOrderFragment.this);
                            activity.finishFragment(true, "1", true);
                            break;
                        case 1:
                            AppConfig.setPricingRecord(null);
                            activity.finishFragment(true, "1", true);
                            deleteTempCart();
                            break;
                    }
                };

                dialog.show();
            }

        } else {
            AppConfig.setPricingRecord(null);
            activity.finishFragment(false, "", true);
        }

    }

    /**
     * On focus the activity is told and the hot-key popup opens if the field is empty; on blur the
     * keyboard is hidden, a non-empty keyword is saved to the history table and the popup closes.
     */
    public void onSearchFocusChanged(View v, boolean hasFocus) {
        if (searchInput == null) {
            return;
        }

        if (hasFocus) {// 获取焦点
            activity.onSearchFocus();

            if (ValueHelper.editTrimmedLength(searchInput) <= 0) {
                showLoading();
            }

        } else {// 失去焦点
            try {
                // A failure to hide the keyboard is only logged, so the history step still runs.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // 隐藏软键盘
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 记录搜索框历史记录
            if (ValueHelper.editTrimmedLength(searchInput) > 0) {
                // Looks the trimmed text up in the history kept under type "cpcx_yh".
                SearchHistory searchHistory = ValueHelper.findHistory(searchInput, "cpcx_yh");

                // A new keyword gets a new id, its trimmed text, an update time and a use count of
                // 1; a known keyword has its use count raised by 1.
                if (searchHistory == null) {
                    UUID id = ValueHelper.currentUuid();
                    String gjz = ValueHelper.trimmedChangedText(searchInput);

                    ContentValues insertValues = new ContentValues();
                    ValueHelper.putIdAndType(id, insertValues, "id", "lx", "cpcx_yh");
                    ValueHelper.putKeywordAndTime(insertValues, "gjz", gjz, "gxsj");
                    insertValues.put("sypl", "1");

                    DbUtils.insert("xs_searchHistory", insertValues);

                } else {
                    ValueHelper.increaseUsage(searchHistory.useCount, 1, searchHistory);
                }
            }

            hideLoading();
        }
    }

    /**
     * Loads the hot keys before the popup is made visible.
     */
    public final void showLoading() {
        hotKeyView.loadHotKeys();
        popupLayout.setVisibility(View.VISIBLE);
    }

    public final void hideLoading() {
        popupLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the cart in the product list by setting the cart's fixed category id and refreshing;
     * does nothing when the cart view is already active or the cart is empty.
     */
    public void switchToCart() {
        if (currentCategoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
            // * 若已经位于购物车中时

        } else if (getCartTable().getRowCount() > 0) {
            if (getCartTable().getRowCount() <= 0) {
                UiHelper.showToast("购物车中还没有添加任何产品！选择产品所在的大类，对产品直接进行编辑即可添加。");

            } else {
                currentCategoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                refreshProducts();
            }
        }
    }

    /**
     * Shows scan results directly, without message 7: highlights the first category whose "ID" is
     * uuidEpsilon, makes it current, overlays the cart rows and hides the dropdown.
     */
    public final void loadCartTable(Table table) {
        for (int i = 0; i < categoryAdapter.getCount(); i++) {
            Row scanProductRow = categoryAdapter.getItem(i);
            UUID categoryId = scanProductRow.getUuid(scanProductRow.table.getFieldIndex("ID"));

            if (categoryId.compareTo(AppConfig.uuidEpsilon) == 0) {
                // If no category matches, the previous highlight stays.
                categoryAdapter.selectedPosition = i;
                break;
            }
        }

        currentCategoryId = AppConfig.uuidEpsilon;
        productAdapter.gwcShow = false;
        updateCartIcon();
        categoryAdapter.selectedName = "1";
        categoryAdapter.notifyDataSetChanged();

        // The table is given to the adapter after the overlay, so scanned products already in the
        // cart show their cart values.
        mergeRows(table);
        productAdapter.data = table;
        productAdapter.setItems(table.rows);

        productAdapter.notifyDataSetChanged();
        dropdownContainer.setVisibility(View.GONE);
    }

    /**
     * For each cart row, finds the first row in table with the same productId; an unlinked match
     * takes the cart row's product fields and rowid, while a match already linked to an earlier
     * cart row gets a copy inserted right after it. Cart rows with no match are not added.
     */
    public void mergeRows(Table table) {
        Table scanTable = getCartTable();

        for (Row scanProductRow : scanTable.rows) {
            int position = -1;
            boolean found = false;
            for (Row r : table.rows) {
                // Example: two cart rows for product P and P first at index 4: the first cart row
                // fills row 4, and the second finds row 4 again, already linked, so a new row goes
                // in at 5.
                position++;
                UUID productId = r.getUuid(r.table.getFieldIndex("productId"));

                if (ValueHelper.uuidFieldEquals(scanProductRow.table, "productId", scanProductRow, productId)) {
                    found = true;
                    break;
                }
            }

            // Without a match, position would hold the last index, so it is reset to -1 to skip
            // the row.
            if (!found) {
                position = -1;
            }

            if (position != -1) {
                Row editRow = table.getRow(position);
                UUID id = editRow.getUuid(editRow.table.getFieldIndex("productId"));

                if (ValueHelper.uuidFieldEquals(scanProductRow.table, "productId", scanProductRow, id)
                        && editRow.getExtra("editrow") == null) {
                    SaleItemView2.copyProductFields(scanProductRow, editRow);
                    editRow.setValue(
                            editRow.table.getFieldIndex("rowid"),
                            scanProductRow.getValue(scanProductRow.table.getFieldIndex("rowid"))
                    );

                } else {
                    editRow = table.newRow();
                    SaleItemView2.copyProductFields(scanProductRow, editRow);
                    table.insertRow(editRow, position + 1);
                }

                // Every row in table that stands for a cart row points back to it under "editrow";
                // the check above relies on this link.
                editRow.extras.put("editrow", scanProductRow);
            }
        }
    }

    /**
     * Picks the full or empty cart drawable from the row count; skipped in the cart view so the
     * cartBitmap set by message 7 stays.
     */
    public final void updateCartIcon() {
        if (currentCategoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
            return;
        }

        boolean hasItems = getCartTable().getRowCount() > 0;

        if (hasItems) {
            cartIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_full));
        } else {
            cartIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart));
        }
    }

    // 更新分类的提示标记以及购物车的数量与金额统计
    public void refreshStatistics() {
        // Recomputes the category tip flags on the executor and posts message 6 to redraw them on
        // the main thread; the totals below run on the calling thread at the same time.
        CurrentApplication.executor.execute(() -> {
            Table categoryTable = categoryAdapter.table;
            final int count = categoryTable.getRowCount();
            Table cartTable = getCartTable();
            int cartCount = cartTable.getRowCount();

            for (int i = 0; i < count; i++) {
                Row row = categoryTable.getRow(i);
                row.setBoolean("tip", false);

                String cPrId = row.getString(row.table.getFieldIndex("id"));
                // * 获得该小类的 GUID

                for (int j = 0; j < cartCount; j++) {
                    if (cartCount != cartTable.getRowCount()) {
                        // * 线程并发操作造成索引超出
                        break;
                    }

                    Row csRow = cartTable.getRow(j);
                    String cPrId2 = csRow.getString(csRow.table.getFieldIndex("flbid"));

                    // Rows with a promotion id are counted under uuidAlpha instead of their own
                    // "flbid".
                    if (!csRow.getUuid(csRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        cPrId2 = AppConfig.uuidAlpha.toString();
                    }

                    // A category is tipped once any cart row with a positive quantity maps to its
                    // id.
                    if (cPrId.equals(cPrId2) && csRow.getInt(csRow.table.getFieldIndex("quantity")) > 0) {
                        row.setBoolean("tip", true);
                        break;
                    }
                }
            }

            uiHandler.sendEmptyMessage(6);
        });

        double z1 = 0.0d;//dsl
        double z2 = 0.0d;//zsl
        double z3 = 0.0d;//xsl
        double sumAmount = 0.0d;
        Table scanProductTable = getCartTable();
        final int n = scanProductTable.getRowCount();

        // * 统计数量与总价
        for (int i = 0; i < n; i++) {
            Row scanProductRow = scanProductTable.getRow(i);
            // Amount is summed for every row, whatever the unit mode.
            sumAmount = ValueHelper.addDouble(scanProductRow.table, "Amount", scanProductRow, 2, sumAmount);

            // In single-unit mode non-promotion rows already store their quantity per unit, so
            // those fields are added as they are.
            if (unitSaleEnabled && scanProductRow.getUuid(scanProductRow.table.getFieldIndex("promotionId")).equals(GuidHelper.emptyGuid())) {
                z1 = ValueHelper.addDouble(scanProductRow.table, "dsl", scanProductRow, -1, z1);
                z2 = ValueHelper.addDouble(scanProductRow.table, "zsl", scanProductRow, -1, z2);
                z3 = ValueHelper.addDouble(scanProductRow.table, "xsl", scanProductRow, -1, z3);
                continue;
            }

            // Other rows split Quantity into big, middle and small units using ProductConvertRate
            // and zjhsbl; for example quantity 27 with rate 12 and no middle rate gives 2 big, 0
            // middle and 3 small, and a rate of 1 puts everything in small.
            int qty = scanProductRow.getInt(scanProductRow.table.getFieldIndex("Quantity"));
            int ratio1 = scanProductRow.getInt(scanProductRow.table.getFieldIndex("ProductConvertRate"));
            int ratio2 = scanProductRow.getInt(scanProductRow.table.getFieldIndex("zjhsbl"));
            int big = ratio1 == 1 ? 0 : (qty / ratio1);
            int medium = 0;

            if (ratio2 > 0) {
                medium = ValueHelper.middleQuantity(big, ratio1, qty, ratio2);
            }

            int small = qty - big * ratio1 - medium * ratio2;
            z1 += big * 1.0d;
            z2 += medium * 1.0d;
            z3 += small * 1.0d;
        }

        // The badge shows the number of cart rows, not the summed quantity.
        int qty_summary = getCartTable().getRowCount();
        if (qty_summary > 0) {
            cartBadge.setText("" + qty_summary);
            cartBadge.show();
        } else {
            cartBadge.hide();
        }

        updateCartIcon();

        // "#.##" prints up to two decimals without trailing zeros (2.0 shows as 2, 1.5 as 1.5),
        // while the amount always shows two decimals (12.5 as 12.50).
        DecimalFormat df = new DecimalFormat("#.##");
        statisticsView.setQuantities(df.format(z1), df.format(z2), df.format(z3));
        totalAmountText.setText(String.format("%.2f", sumAmount));
    }

    /**
     * 删除当前客户的退货转订货临时数据
     */
    public final void deleteTempCart() {
        String sql = "delete from xs_ckcbtemp where khid = ? and djdymk = ? ";
        String[] conditions = {customerInfo.id.toString(), "退货转订货"};
        DbUtils.execSql(sql, conditions);
    }

    /**
     * 购物车表结构
     */
    public final Table getCartTable() {
        if (shoppingCart == null) {
            shoppingCart = new Table();
            Table xslxProductTable = shoppingCart;
            xslxProductTable.name = "Table";

            xslxProductTable.addField("RowId", ColumnType.Float);
            xslxProductTable.addField("ProductId", ColumnType.UUID);
            xslxProductTable.addField("ProductName", ColumnType.String);
            xslxProductTable.addField("ProductModel", ColumnType.String);
            xslxProductTable.addField("ProductBigUnitId", ColumnType.UUID);
            xslxProductTable.addField("ProductBigUnitName", ColumnType.String);
            xslxProductTable.addField("ProductSmallUnitId", ColumnType.UUID);
            xslxProductTable.addField("ProductSmallUnitName", ColumnType.String);
            xslxProductTable.addField("ProductConvertRate", ColumnType.BigDecimal);
            xslxProductTable.addField("ProduceDate", ColumnType.Date);
            xslxProductTable.addField("SaleType", ColumnType.Int);
            xslxProductTable.addField("Quantity", ColumnType.BigDecimal);
            xslxProductTable.addField("XSQuantity", ColumnType.String);
            xslxProductTable.addField("Price", ColumnType.BigDecimal);
            xslxProductTable.addField("ShelfLife", ColumnType.Int);
            xslxProductTable.addField("jgjb", ColumnType.Int);
            xslxProductTable.addField("Amount", ColumnType.BigDecimal);
            xslxProductTable.addField("ProductNameOld", ColumnType.String);
            xslxProductTable.addField("ConsignmentType", ColumnType.Int);
            xslxProductTable.addField("BrandId", ColumnType.UUID);
            xslxProductTable.addField("BrandName", ColumnType.String);
            xslxProductTable.addField("barCode", ColumnType.String);
            // Fields chained with setValue get the empty guid, 0 or 1 there; isNew gets 1, and
            // loadReturnOrder sets it to "0" for loaded rows.
            xslxProductTable.addField("PromotionID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            xslxProductTable.addField("PromotionGroup", ColumnType.Int).setValue(0);
            xslxProductTable.addField("IsModel", ColumnType.Int).setValue(0);
            xslxProductTable.addField("TeamNum", ColumnType.Int).setValue(0);
            xslxProductTable.addField("PromotionItemId", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            xslxProductTable.addField("PromotionType", ColumnType.Int).setValue(0);
            xslxProductTable.addField("SLJFXS", ColumnType.BigDecimal).setValue(0d);
            xslxProductTable.addField("JEJFXS", ColumnType.BigDecimal).setValue(0d);
            xslxProductTable.addField("JF", ColumnType.BigDecimal).setValue(0d);
            xslxProductTable.addField("XTDJ", ColumnType.BigDecimal);
            xslxProductTable.addField("CKCKID", ColumnType.UUID);
            xslxProductTable.addField("bjlx", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            xslxProductTable.addField("XSLX", ColumnType.Int);
            xslxProductTable.addField("DDZBID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            xslxProductTable.addField("DDCBID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            xslxProductTable.addField("isNew", ColumnType.Boolean).setValue(1);
            xslxProductTable.addField("zjldwid", ColumnType.UUID);
            xslxProductTable.addField("zjldw", ColumnType.String);
            xslxProductTable.addField("zjhsbl", ColumnType.Int);
            xslxProductTable.addField("ZDSJ", ColumnType.BigDecimal);
            xslxProductTable.addField("bz", ColumnType.String);
            xslxProductTable.addField("CLZDSJ", ColumnType.BigDecimal);

            xslxProductTable.addField("hrscrq", ColumnType.Date);
            xslxProductTable.addField("zjtm", ColumnType.String);
            xslxProductTable.addField("dyyscrq", ColumnType.Date);
            xslxProductTable.addField("zdwtm", ColumnType.String);
            xslxProductTable.addField("cplbid", ColumnType.UUID);
            xslxProductTable.addField("flbid", ColumnType.UUID);
            xslxProductTable.addField("zcpid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            xslxProductTable.addField("xtdjjgjb", ColumnType.Int);
            xslxProductTable.addField("sccjdj", ColumnType.BigDecimal);
            xslxProductTable.addField("sccjjgjb", ColumnType.Int);
            xslxProductTable.addField("dhcbid", ColumnType.UUID);
            xslxProductTable.addField("hhbh", ColumnType.String);
            xslxProductTable.addField("DSL", ColumnType.BigDecimal);
            xslxProductTable.addField("ZSL", ColumnType.BigDecimal);
            xslxProductTable.addField("XSL", ColumnType.BigDecimal);
            xslxProductTable.addField("DDW", ColumnType.String);
            xslxProductTable.addField("ZDW", ColumnType.String);
            xslxProductTable.addField("XDW", ColumnType.String);
            xslxProductTable.addField("XSDWLX", ColumnType.Int);
            xslxProductTable.addField("SFXSNXGJG", ColumnType.Int);
            xslxProductTable.addField("SFTHNXGJG", ColumnType.Int);
            xslxProductTable.addField("MRXSDW", ColumnType.Int);
            xslxProductTable.addField("MRDYDW", ColumnType.Int);
            xslxProductTable.addField("ZGSJ", ColumnType.BigDecimal);
            xslxProductTable.addField("CLZGSJ", ColumnType.BigDecimal);
            xslxProductTable.addField("SPSX", ColumnType.Int);
            xslxProductTable.addField("YWYCBJ", ColumnType.BigDecimal);
            xslxProductTable.addField("lsxs", ColumnType.Boolean);
            xslxProductTable.addField("fhjhid", ColumnType.UUID);
            xslxProductTable.addField("fhlx", ColumnType.Int);
            xslxProductTable.addField("dybzq", ColumnType.String);

        }

        return shoppingCart;
    }

    /**
     * True only when both the return permission check and the price field check pass.
     */
    public static boolean isBarcodeEnabled() {
        boolean b0 = SalesCartFragment.hasReturnPermission();
        boolean b1 = ProductSelectionFragment.isPriceFieldAllowed();

        return b0 && b1;
    }

    /**
     * Shows and focuses the search field with the search icon instead of the delete icon, then
     * opens the soft keyboard.
     */
    public final void showSearchMode() {
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        searchDeleteIcon.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);

        showSoftKeyboard(searchInput);
    }

    public FragmentManager fragmentHost;

    /**
     * Opens the checkout screen with the live cart table, customer and the two order ids;
     * openCount blocks a nested call while one is running and is reset afterwards so later calls
     * work.
     */
    public void openCheckout() {
        openCount++;

        // 防止重复打开结算界面
        if (openCount > 1) {
            return;
        }

        RefundToOrderFragment layoutUI0 = RefundToOrderFragment.newInstance();
        layoutUI0.billTable = getCartTable();
        layoutUI0.customer = customerInfo;
        layoutUI0.saleId = saleOrderId;
        layoutUI0.docId = returnOrderId;

        activity.showFragment(layoutUI0, false);

        openCount = 0;
    }

    /**
     * Sorts the cart by RowId, validates a clone with zero-quantity rows removed, fills display
     * fields on the clone's rows, then opens checkout directly or after the price-type dialog; the
     * first failing row posts message 9 and ends the method.
     */
    public void submitOrder() {
        getCartTable().sort(new Field2[]{new Field2("RowId", ColumnType.Int)});
        Table clonedTable = getCartTable().clone();

        // * 移除数量为零的项
        for (Iterator<Row> it = clonedTable.rows.iterator(); it.hasNext(); ) {
            Row row = it.next();
            BigDecimal quantityValue = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
            if (quantityValue.compareTo(BigDecimal.ZERO) == 0) {
                it.remove();
            }
        }

        int rowNum = 0;

        for (Row r : clonedTable.rows) {
            // Counts how many of dsl, zsl and xsl are positive; for example dsl 1 and xsl 3 give z
            // = 2, which fails in single-unit mode for a row without a promotion.
            boolean zsl = r.getDouble(r.table.getFieldIndex("dsl"), -1) > 0;
            boolean zsl2 = r.getDouble(r.table.getFieldIndex("zsl"), -1) > 0;
            boolean zsl3 = r.getDouble(r.table.getFieldIndex("xsl"), -1) > 0;
            int z = (zsl ? 1 : 0) + (zsl2 ? 1 : 0) + (zsl3 ? 1 : 0);
            if (unitSaleEnabled && z > 1) {
                if (r.getUuid(r.table.getFieldIndex("promotionId")).compareTo(GuidHelper.emptyGuid()) == 0) {
                    Message msg = uiHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putInt("type", 4);
                    data.putInt("rowid", r.getInt(r.table.getFieldIndex("rowid")));
                    data.putString("message",
                            ValueHelper.appendFieldToString(
                                    r.table,
                                    "productName",
                                    r,
                                    new StringBuilder("开启了单单位销售，产品 "),
                                    " 包含多个单位，请修改后重新提交"
                            ));

                    msg.setData(data);
                    msg.what = 9;
                    uiHandler.sendMessage(msg);
                    return;
                }
            }

            // The master price is looked up only by the row's sale type and decides which price
            // rules apply.
            BigDecimal currentPrice = r.getDecimal(r.table.getFieldIndex("price"), -1);
            int saleType = r.getInt(r.table.getFieldIndex("saletype"));
            BigDecimal xtdj = SalesQueries.queryMasterPrice(saleType);

            BigDecimal quantity = r.getDecimal(r.table.getFieldIndex("quantity"), -1);
            BigDecimal shiji = r.getDecimal(r.table.getFieldIndex("amount"), -1);
            // Expected amount is price times quantity rounded half up to 2 places; for example
            // price 2.335 and quantity 3 give 7.005, rounded to 7.01, so a stored amount of 7.00
            // fails.
            BigDecimal xtdj1 = currentPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);

            Message msg = uiHandler.obtainMessage();
            Bundle data = new Bundle();
            // The row id goes into the bundle so message 9 can scroll to the failing row.
            ValueHelper.putFieldIntBundle(r.table, "rowid", r, data, "rowid");
            data.putInt("type", 0);
            msg.what = 9;

            boolean valid = false;
            StringBuilder messageBuilder = null;
            String suffix = null;

            // Rules are checked in order: a zero price with a nonzero master price and positive
            // quantity, then an amount that differs from the expected one, then a nonzero price on
            // one of the listed sale types that must be free.
            if (currentPrice.compareTo(BigDecimal.ZERO) == 0 && xtdj.compareTo(BigDecimal.ZERO) != 0 && quantity.compareTo(BigDecimal.ZERO) > 0) {
                messageBuilder = ValueHelper.newBuilder("产品【");
                ValueHelper.appendField(r.table, "productname", r, messageBuilder);
                suffix = "】的单价为0，不允许正常销售!";
            } else if (xtdj.compareTo(BigDecimal.ZERO) != 0 && shiji.compareTo(xtdj1) != 0 && quantity.compareTo(BigDecimal.ZERO) > 0) {
                messageBuilder = ValueHelper.newBuilder("产品【");
                ValueHelper.appendFieldThen(r.table, "productname", r, messageBuilder, "】的金额为【");
                messageBuilder.append(shiji.toPlainString());
                suffix = "】不正确，不允许销售，请重新输入正确的金额再提交!";
            } else if (currentPrice.compareTo(BigDecimal.ZERO) != 0 && (saleType == SaleType2.ZP.code || saleType == SaleType2.FL.code || saleType == SaleType2.CLF.code || saleType == SaleType2.DJ.code || saleType == SaleType2.DFCL.code || saleType == SaleType2.ZX.code || saleType == SaleType2.PC.code || saleType == SaleType2.SY.code)) {
                messageBuilder = ValueHelper.newBuilder("产品【");
                ValueHelper.appendField(r.table, "productName", r, messageBuilder);
                suffix = "】非正常销售，单价必须为零!";
            } else {
                valid = true;
            }

            if (!valid) {
                data.putString("message", messageBuilder.append(suffix).toString());
                msg.setData(data);
                msg.sendToTarget();
                return;
            }

            boolean hasZeroQuantity = r.getDecimal(r.table.getFieldIndex("Quantity"), -1).compareTo(BigDecimal.ZERO) == 0;

            if (!hasZeroQuantity) {
                // Builds the quantity text from the quantity, both conversion rates and the three
                // unit names, and stores it in XSQuantity.
                String quantityValue = SalesQueries.formatQuantity(
                        r.getInt(r.table.getFieldIndex("Quantity")),
                        r.getInt(r.table.getFieldIndex("ProductConvertRate")),
                        r.getInt(r.table.getFieldIndex("zjhsbl")),
                        r.getString(r.table.getFieldIndex("productBigUnitName")),
                        r.getString(r.table.getFieldIndex("zjldw")),
                        r.getString(r.table.getFieldIndex("productSmallUnitName")));

                r.values[r.table.getFieldIndex("XSQuantity")] = quantityValue;

                // When stock display is on and the barcode is empty after commas are removed, the
                // barcode and middle barcode are filled from the first product detail row.
                if (AppConfig.isDisplayStock()) {
                    String barcode = r.getString(r.table.getFieldIndex("barcode"));
                    barcode = barcode.replaceAll(",", "");
                    if (barcode.isEmpty()) {
                        UUID xpid = r.getUuid(r.table.getFieldIndex("ProductID"));
                        Table res = SalesQueries.getProductDetail(xpid);

                        if (res.getRowCount() > 0) {
                            Row row0 = res.getRow(0);
                            String tm = row0.getString(row0.table.getFieldIndex("tm"));
                            r.values[r.table.getFieldIndex("barcode")] = tm;

                            row0 = res.getRow(0);
                            String zjtm = row0.getString(row0.table.getFieldIndex("zjtm"));
                            r.values[r.table.getFieldIndex("zjtm")] = zjtm;
                        }
                    }
                }

                String prefix = "";

                // Sale types above 1200 get a system remark, shown in brackets before the name.
                if (r.getInt(r.table.getFieldIndex("SaleType")) > 1200) {
                    prefix = SalesQueries.getSystemRemark(r.getInt(r.table.getFieldIndex("SaleType")));
                }

                // The name is cut at the first "--"; for example "Tea--500g" becomes "Tea", or
                // "(R)Tea" when the remark is R.
                String[] nameParts = r.getString(r.table.getFieldIndex("ProductName")).split("--", -1);
                String productName = nameParts[0];

                if (prefix.isEmpty()) {
                    productName = ValueHelper.concat("", productName);
                } else {
                    productName = "(" + prefix + ")" + productName;
                }

                r.values[r.table.getFieldIndex("ProductNameold")] = productName;
            }

            if (!hasZeroQuantity) {
                rowNum++;
            }
        }

        // If every row was removed, message 2 asks the user to enter products.
        if (rowNum <= 0) {
            uiHandler.sendEmptyMessage(2);  // * 没有数据
            return;
        }

        PriceTypeDialog priceTypeDialog = PriceTypeDialog.newInstance();
        ResultSet resultSet = new ResultSet();
        resultSet.addTable(clonedTable);
        // loadItems reports whether there is a price type to choose; the dialog opens only when
        // the session also enables it, and checkout opens after the choice.
        boolean isOpenPriceDialog = priceTypeDialog.loadItems(resultSet);

        if (isOpenPriceDialog && UserSession.priceDialogEnabled) {
            priceTypeDialog.showForSelection(getChildFragmentManager(), () -> openCheckout());

        } else {
            openCheckout();
        }

        // Message 3 closes the progress indicator and clears isSubmitting.
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * With delayOperation true, rebuilds cart rows from this customer's saved return-to-order
     * items and shows the cart; with false, deletes those saved items instead.
     */
    public void loadReturnOrder(boolean delayOperation) {
        if (delayOperation) {
            CheckoutTempDao checkoutTempDao = new CheckoutTempDao();
            Table productTable = getCartTable();
            List<SalesDetail2> list = checkoutTempDao.queryItems(customerInfo.id, "退货转订货");

            for (SalesDetail2 detail : list) {
                Row currentRow = productTable.newRow();
                UUID id = detail.id;
                currentRow.extras.put("id", id);

                ProductInfo info = new ProductInfo(detail.productId);
                UUID brandId = info.getPpid();
                BrandInfo brandInfo = BrandInfo.findById(brandId);
                // Looks up the product's category; its FLBID becomes the row's "flbid", and a
                // missing category leaves the empty guid there.
                Cursor cursor = DbUtils.rawQuery("SELECT ID, [FLBID], [QTBM], [CPLBMC], [PX], [SFZF] FROM [XS_CPLB] where id = ? ", new String[]{info.categoryId.toString()});
                UUID varietyId = GuidHelper.emptyGuid();
                UUID companyId = GuidHelper.emptyGuid();

                if (cursor.moveToNext()) {
                    varietyId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("ID")));
                    companyId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("FLBID")));
                    String categoryName = cursor.getString(cursor.getColumnIndex("CPLBMC"));
                }

                // The cursor is closed whether or not a category row was found.
                cursor.close();

                ReturnPlan deliveryPlan = null;
                deliveryPlan = ReturnPlan.findById(detail.deliveryPlanId);

                // Each column is filled from the saved detail, the product info or the category
                // lookup, so the row matches the schema built in getCartTable.
                currentRow.setUuid("ProductId", detail.productId);
                currentRow.values[currentRow.table.getFieldIndex("ProductName")] = info.productName;
                currentRow.values[currentRow.table.getFieldIndex("ProductModel")] = info.spec;
                currentRow.setUuid("ProductBigUnitId", info.bigUnitId);
                currentRow.values[currentRow.table.getFieldIndex("ProductBigUnitName")] = info.bigUnitName;
                currentRow.setUuid("ProductSmallUnitId", info.smallUnitId);
                currentRow.values[currentRow.table.getFieldIndex("ProductSmallUnitName")] = info.smallUnit;
                currentRow.setInt("ProductConvertRate", info.conversionRate.intValue());
                currentRow.values[currentRow.table.getFieldIndex("ProduceDate")] = DateUtils.format(detail.productionDate);
                currentRow.setInt("SaleType", detail.saleType);

                currentRow.setInt("Quantity", detail.quantity.intValue());
                currentRow.values[currentRow.table.getFieldIndex("XSQuantity")] = "";


                currentRow.setDecimal("Price", detail.unitPrice);
                currentRow.setInt("ShelfLife", info.packSize);
                currentRow.setInt("jgjb", detail.priceLevel);
                currentRow.setDecimal("Amount", detail.amount);

                currentRow.values[currentRow.table.getFieldIndex("ProductNameOld")] = info.productName;
                currentRow.setDecimal("ConsignmentType", detail.salesQuantity);
                currentRow.setUuid("BrandId", detail.brandId); //品牌
                currentRow.values[currentRow.table.getFieldIndex("BrandName")] = brandInfo.name;
                currentRow.values[currentRow.table.getFieldIndex("barCode")] = info.barcode;
                // The promotion columns are filled from the detail's reverse bill id, group,
                // reverse number and extra fields.
                currentRow.setUuid("PromotionID", detail.reverseBillId);
                currentRow.setInt("PromotionGroup", detail.promotionGroup);
                currentRow.values[currentRow.table.getFieldIndex("IsModel")] = "0";
                currentRow.setInt("TeamNum", detail.reverseNo);
                currentRow.setUuid("PromotionItemId", detail.extraId);
                currentRow.setInt("PromotionType", detail.extraCount);


                currentRow.setDecimal("SLJFXS", detail.quantityPointRatio);          //数量积分系数
                currentRow.setDecimal("JEJFXS", detail.amountPointRatio);          //金额积分系数
                currentRow.setDecimal("JF", detail.points);
                currentRow.setDecimal("XTDJ", detail.systemPrice);
                currentRow.setUuid("CKCKID", detail.warehouseId);

                currentRow.setUuid("bjlx", detail.quoteType);
                currentRow.setInt("saletype", detail.saleType);

                currentRow.setUuid("DDZBID", detail.orderBillId);
                currentRow.setUuid("DDCBID", detail.orderDetailId);
                // Overrides the schema default of 1 for isNew.
                currentRow.values[currentRow.table.getFieldIndex("isNew")] = "0";

                currentRow.setUuid("zjldwid", info.midUnitId);
                currentRow.values[currentRow.table.getFieldIndex("zjldw")] = info.midUnitName;
                currentRow.setInt("zjhsbl", info.midUnitRatio);
                currentRow.setDecimal("ZDSJ", info.minPrice);
                currentRow.values[currentRow.table.getFieldIndex("bz")] = "";
                currentRow.setDecimal("CLZDSJ", info.spareAmount);
                currentRow.values[currentRow.table.getFieldIndex("hrscrq")] = DateUtils.format(detail.hrDate);
                currentRow.values[currentRow.table.getFieldIndex("zjtm")] = info.midBarcode;
                currentRow.values[currentRow.table.getFieldIndex("dyyscrq")] = DateUtils.format(detail.printDate);
                currentRow.values[currentRow.table.getFieldIndex("zdwtm")] = info.midBarcode;

                currentRow.setUuid("cplbid", info.categoryId);
                currentRow.setUuid("flbid", companyId);
                currentRow.setUuid("zcpid", info.zcpId);

                currentRow.setInt("xtdjjgjb", detail.systemPriceLevel);
                currentRow.setDecimal("sccjdj", detail.factoryPrice);
                currentRow.setInt("sccjjgjb", detail.factoryPriceLevel);
                currentRow.setUuid("dhcbid", detail.exchangeId);
                currentRow.values[currentRow.table.getFieldIndex("hhbh")] = detail.extraText;

                currentRow.setDecimal("DSL", detail.baseQuantity);
                currentRow.setDecimal("ZSL", detail.mainQuantity);
                currentRow.setDecimal("XSL", detail.salesQuantity);
                currentRow.values[currentRow.table.getFieldIndex("DDW")] = detail.baseUnit;
                currentRow.values[currentRow.table.getFieldIndex("ZDW")] = detail.mainUnit;
                currentRow.values[currentRow.table.getFieldIndex("XDW")] = detail.salesUnit;
                currentRow.setInt("XSDWLX", detail.unitType);
                currentRow.setDecimal("YWYCBJ", detail.salesmanCost);
                currentRow.setInt("MRXSDW", info.defaultSaleUnit);
                currentRow.setInt("MRDYDW", info.defaultPrintUnit);
                currentRow.setDecimal("ZGSJ", info.maxPrice);
                currentRow.setDecimal("clzgsj", info.clearAmount);
                currentRow.setInt("spsx", info.sortOrder);
                currentRow.setInt("sfxsnxgjg", info.saleMode);
                currentRow.setInt("sfthnxgjg", info.discountMode);
                currentRow.setInt("XSLX", detail.salesType);
                currentRow.setUuid("fhjhid", detail.deliveryPlanId);
                // The delivery type comes from the delivery plan when one is found, otherwise "0".
                if (deliveryPlan != null) {
                    currentRow.setInt("fhlx", deliveryPlan.type);
                } else {
                    currentRow.values[currentRow.table.getFieldIndex("fhlx")] = "0";
                }
                currentRow.values[currentRow.table.getFieldIndex("lsxs")] = "0";

                // The row links to itself under "editrow", the same key mergeRows uses to tie list
                // rows to cart rows.
                currentRow.extras.put("editrow", currentRow);

                productTable.addRow(currentRow);
            }
            // Shows the cart once all saved items have been added; an empty result leaves the
            // current view.
            switchToCart();
        } else {
            String sql = "delete from xs_ckcbtemp where khid = ? and djdymk = ? ";
            String[] conditions = {customerInfo.id.toString(), "退货转订货"};
            DbUtils.execSql(sql, conditions);
        }
    }
}
