/*
 * Builds return orders in a fragment that keeps four cart tables in cartGroups, one per radio tab,
 * each tied to a warehouse id chosen by typeIdFor. Category and subcategory clicks, barcode scans
 * and load actions set currentType and currentSubType, then post message 7 to ReturnHandler. The
 * handler queries a product list on the main thread and overlays the rows already in the selected
 * cart table through mergeEditedRows. A fixed id in currentType switches that list to a grouped
 * view of all four carts. submitReturn validates quantities, stock and amounts on tables cloned
 * into a ResultSet and hands them to an Rx chain, while buildSummaryText and buildPrintReceipt
 * turn the same result sets into text.
 */
package app.refund;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.data.ColumnType;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.SaleRowAdapter4;
import app.adapter.SelectableRowAdapter;
import app.adapter.SummaryItemAdapter;
import app.sales.BrandInfo;
import app.sales.Customer;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.SearchHistory;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.ui.dialog.BackGoodsDialog;
import app.ui.dialog.ConfirmDialog;
import app.config.AppConfig;
import app.config.PrintMode;
import app.config.ProductInfo;
import app.config.ResultChecker;
import app.config.UserSession;
import app.ui.list.BadgeView;
import app.ui.list.BaseSaleItemView;
import app.ui.list.HotKeyView;


import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import androidx.fragment.app.FragmentManager;

public class ReturnOrderFragment extends BaseFragment {
    public ImageView cartImage;
    public RelativeLayout menuLayout;
    public RelativeLayout searchLayout;
    public FrameLayout subCategoryLayout;
    public EditText remarkEdit;
    public ImageView searchIcon;
    public EditTextDelayOnChanged searchText;
    public ImageView voiceImage;
    public HotKeyView hotKeyView;
    public ConstraintLayout suggestionLayout;
    public RadioButton radioFirst;
    public RadioButton radioSecond;
    public RadioButton radioThird;
    public LinearLayout bottomPanel;
    public SelectableRowAdapter categoryAdapter;
    public SummaryItemAdapter subCategoryAdapter;
    public SaleRowAdapter4 productAdapter;
    public FragmentManager hostManager;
    public BadgeView cartBadge;
    public ConstraintLayout rootLayout;
    public RelativeLayout tabLayout;
    public RadioButton todayBackRadio;
    public RadioButton radioTypeB;
    public RadioButton radioTypeC;
    public RadioButton radioTypeD;
    public LinearLayout layoutCategory;
    public RadioGroup typeGroup;
    public Button todayBackButton;
    public Button zcpButton;
    public Button cartBadgeButton;
    public Button clpButton;
    public StatisticsQuantityView statsView;
    public TextView totalAmountText;
    public Button resetButton;
    public ListView categoryList;
    public DelayBindRecyclerView productList;
    public ScrollView scrollContainer;
    public Button paymentButton;
    /**
     * Warehouse id of the selected tab, set in onTypeChanged through typeIdFor; stock checks,
     * category loading, product queries and loadReturnRecords all read it, and the handler passes
     * it to the product adapter as sessionId.
     */
    public UUID currentWarehouseId = GuidHelper.emptyGuid();
    // 各页签对应的入库仓库Id
    public UUID normalWarehouseId = GuidHelper.emptyGuid();
    /**
     * Read only by loadReturnRecords, which stores normalWarehouseId, this field or
     * returnWarehouseId as the rkckid extra of rows it puts into tab 0; none of the three is
     * assigned anywhere in this class, so each keeps its empty-id start value unless set from
     * outside.
     */
    public UUID handleWarehouseId = GuidHelper.emptyGuid();
    public UUID returnWarehouseId = GuidHelper.emptyGuid();
    // 购物车数据，每个页签一张表
    public ResultSet cartGroups = null;
    // 当前选择的页签
    public int selectedTab = 1;
    // 当前选择的大类Id
    public UUID currentType = GuidHelper.emptyGuid();
    // 选择的小类Id
    public UUID currentSubType = GuidHelper.emptyGuid();
    /**
     * Shown on cartImage by the handler when the grouped cart view is rendered; it is assigned
     * nowhere in this class.
     */
    public Bitmap cartChangeBitmap = null;
    /**
     * Position of the category whose subcategory panel is open; onCategoryTagClick and selectTab
     * set it, onTypeChanged resets it to -1, and onSubCategoryClick reads it to find the parent
     * category.
     */
    public int selectedItem = -1;
    public SalesBillDraft selectedItemTag = null;
    // 各页签的备注
    public String[] tabNotes = {"", "", "", ""};
    /**
     * Its id keys both the temporary rows read by loadWarehouseRows and the ones deleted by
     * deleteTempCart, so it must be set before the fragment becomes visible or hidden.
     */
    public Customer customer = null;
    // 购物车飞行动画
    public FlyAnimator cartFlyAnimator = null;
    /**
     * Created at construction and bound to the main looper; every sendRefresh and the background
     * tip scan of refreshTotals go through it.
     */
    public ReturnHandler handler = new ReturnHandler(this);
    /**
     * Running RowId for rows rebuilt by appendDetailRows; it is only ever incremented, so those
     * rows never share a number.
     */
    public int nextRowId = 1;
    /**
     * Re-entry guard for submitReturn, set when a submission starts and cleared on each path that
     * stops it early.
     */
    public boolean submitting = false;
    /**
     * One badge per tab, indexed like cartGroups; refreshTotals skips null slots.
     */
    public BadgeView[] badge = new BadgeView[4];
    public int pendingIndexA = -1;
    public int pendingIndexB = -1;
    public int pendingIndexC = -1;
    public String searchKeyword = "";
    /**
     * Creates the fly animator on the first arrival from activity, rootLayout and cartImage, then
     * animates each arrived view toward the cart image; later arrivals reuse the same animator.
     */
    public FlyAnimator.ArrivalListener flyCallback = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View view) {
            ReturnOrderFragment fragment = ReturnOrderFragment.this;
            if (fragment.cartFlyAnimator == null) {
                fragment.cartFlyAnimator = new FlyAnimator(fragment.activity, fragment.rootLayout, fragment.cartImage);
            }
            ReturnOrderFragment.this.cartFlyAnimator.animateToTarget(view);
        }
    };

    /**
     * 查询指定日期的出库与换货明细，按产品（及销售类型、批号）合并
     */
    public final Table findInventory(UUID warehouseId, boolean bySaleType, int outTypeId, int exchangeTypeId,
                                     UUID categoryId, Date date) {
        // The two SELECTs joined by union all take seven parameters each in the same order: type
        // id, start date, end date, warehouse id, the empty id for HCDID and the category id
        // twice. The first half binds outTypeId and reports SCRQ as producedate, the second binds
        // exchangeTypeId and reports hrscrq, so outgoing and exchange lines of the same day come
        // back in one table sorted by product name.
        String[] args = new String[14];
        args[0] = ValueHelper.concatInt(outTypeId, "");
        String dateText = DateUtils.formatDate(date);
        int rowId = 1;
        args[1] = dateText;
        // Paired with A.RQ < ? in the SQL, the next day's date closes the window, so records from
        // date up to but not including date plus one day are read.
        args[2] = DateUtils.formatDate(DateUtils.addDays(date, 1));
        args[3] = warehouseId.toString();
        args[4] = GuidHelper.emptyGuid().toString();
        args[5] = categoryId.toString();
        // The category id is bound twice because the SQL tests CPLB.ID = ? OR ? against the
        // all-zero literal it contains; passing that literal itself disables the category filter.
        args[6] = categoryId.toString();
        args[7] = ValueHelper.concatInt(exchangeTypeId, "");
        args[8] = DateUtils.formatDate(date);
        args[9] = DateUtils.formatDate(DateUtils.addDays(date, 1));
        args[10] = warehouseId.toString();
        args[11] = GuidHelper.emptyGuid().toString();
        args[12] = categoryId.toString();
        args[13] = categoryId.toString();
        Table checkouts = DbUtils.queryHelper(" SELECT B.ID ProductId,B.CPMC ProductName,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName,  B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,F.SL Quantity,  '' XSQuantity,0.00 Amount,B.CPMC ProductNameOld,E.PPID BrandId,'' BrandName,B.GGXH ProductModel,0 RowId,0.00 Price,0 SaleType,F.XSLX XSLX, '' PromotionID,b.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj, F.bz bz,  F.SCRQ  producedate,F.jgjb jgjb,F.xtdj xtdj,b.tm barcode,b.zjm zjm,b.zjtm zjtm,b.zdwtm zdwtm,B.CPLBID CPLBID,CPLB.FLBID FLBID,  B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG,B.[zgsj] zgsj,b.ywycbj ywycbj,0 DSL,0 XSL, 0 ZSL ,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, b.spsx spsx , 0 isjrthh, 0 ConsignmentType  FROM XS_CKZB A  LEFT JOIN XS_CKCB F ON F.CKZBID = A.ID  LEFT JOIN XS_CPDA B ON B.ID = F.CPID  LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID  LEFT JOIN  XS_JLDW h ON H.ID = b.zjldwid  LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID  INNER JOIN XS_PPCPDY E ON E.CPID = F.CPID AND E.PPID = F.PPID  WHERE A.CKLXID =?  AND (A.RQ >= ? AND A.RQ < ?) AND F.CKCKID = ? AND A.HCDID = ? AND (CPLB.ID = ? OR ? = '00000000-0000-0000-0000-000000000000')  union all  SELECT B.ID ProductId,B.CPMC ProductName,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName,  B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,F.SL Quantity,  '' XSQuantity,0.00 Amount,B.CPMC ProductNameOld,E.PPID BrandId,'' BrandName,B.GGXH ProductModel,0 RowId,0.00 Price,0 SaleType,F.XSLX XSLX,  '' PromotionID,b.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj, F.bz bz,  F.hrscrq  producedate,F.jgjb jgjb,F.xtdj xtdj,b.tm barcode,b.zjm zjm,b.zjtm zjtm,b.zdwtm zdwtm,B.CPLBID CPLBID,CPLB.FLBID FLBID,  B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG,B.[zgsj] zgsj,b.ywycbj ywycbj,0 DSL,0 XSL, 0 ZSL ,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, b.spsx spsx , 0 isjrthh, 0 ConsignmentType  FROM XS_CKZB A LEFT JOIN XS_CKCB F ON F.CKZBID = A.ID  LEFT JOIN XS_CPDA B ON B.ID = F.CPID  LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID  LEFT JOIN  XS_JLDW h ON H.ID = b.zjldwid   LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID  INNER JOIN XS_PPCPDY E ON E.CPID = F.CPID AND E.PPID = F.PPID WHERE A.CKLXID = ?  AND (A.RQ >= ? AND A.RQ < ?) AND F.CKCKID = ? AND A.HCDID = ?  AND (CPLB.ID = ? OR ? = '00000000-0000-0000-0000-000000000000')  ORDER BY ProductName  COLLATE LOCALIZED asc ",
                args).getTable(0);
        // Cloning and then clearing the rows gives an empty table with the query's columns, which
        // copyRow below uses as its target.
        Table result = checkouts.clone();
        result.rows.clear();
        if (checkouts.getRowCount() != 0) {
            // Rows are grouped by a lower-cased key built from ProductId, plus xslx when
            // bySaleType is true and plus producedate in batch mode; the first row of each key
            // becomes the result row and later rows only add their quantity. Example: two rows of
            // product P with xslx 5 and 6 stay separate when bySaleType is true but merge into one
            // row when it is false.
            HashMap<String, Row> map = new HashMap<>();
            for (Row row : checkouts.rows) {
                String groupKey = row.getString(row.table.getFieldIndex("ProductId")).toLowerCase();
                if (bySaleType) {
                    groupKey = ValueHelper.newBuilder(groupKey).append(row.getString(row.table.getFieldIndex("xslx")).toLowerCase()).toString();
                    // SaleType takes the row's own xslx so the grouped row keeps the sale type it
                    // was keyed by.
                    row.setInt("SaleType", row.getInt(row.table.getFieldIndex("xslx")));
                } else {
                    // Without grouping by sale type both SaleType and xslx are forced to the fixed
                    // 1201 value, so merged rows of different sale types end up with one type.
                    row.values[row.table.getFieldIndex("SaleType")] = "1201";
                    row.values[row.table.getFieldIndex("xslx")] = "1201";
                }
                // 含批号模式
                if (UserSession.batchMode) {
                    groupKey = ValueHelper.newBuilder(groupKey).append(row.getString(row.table.getFieldIndex("producedate")).toLowerCase()).toString();
                } else {
                    // Outside batch mode the produce date is pinned to one fixed date, so rows
                    // from different batches look alike after merging.
                    row.values[row.table.getFieldIndex("producedate")] = "2000-01-01";
                }
                Row foundRow;
                BigDecimal price;
                // 如果已经存在,则需要合并两行为一行
                if (map.containsKey(groupKey)) {
                    foundRow = map.get(groupKey);
                    price = foundRow.getDecimal(foundRow.table.getFieldIndex("price"), -1);
                    BigDecimal quantity = foundRow.getDecimal(foundRow.table.getFieldIndex("Quantity"), -1);
                    foundRow.setDecimal("Quantity", ValueHelper.sumDecimalWithField(row.table, "quantity", row, -1, quantity));
                } else {
                    // New key: copy the row into result, number it with the next rowId (1, 2, 3 in
                    // the order keys are first seen) and price it before storing it in the map.
                    foundRow = result.copyRow(row);
                    foundRow.setInt("RowId", rowId);
                    HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(UserSession.warehouseId,
                            row.getUuid(row.table.getFieldIndex("ProductId")),
                            row.getUuid(row.table.getFieldIndex("BrandId")));
                    BigDecimal basePrice = (BigDecimal) priceInfo.get("price");
                    foundRow.setValue(foundRow.table.getFieldIndex("jgjb"), priceInfo.get("jgjb"));
                    // Price is the base price from getPriceInfo for the session warehouse
                    // multiplied by queryMasterPrice for the row's xslx; for example a base of
                    // 10.00 with a factor of 0.9 gives 9.000.
                    price = basePrice.multiply(SalesQueries.queryMasterPrice(row.getInt(row.table.getFieldIndex("xslx"))));
                    foundRow.setDecimal("Price", price);
                    foundRow.setDecimal("Amount", ValueHelper.multiplyFieldDecimal(row.table, "Quantity", row, -1, price));
                    foundRow.setValue(foundRow.table.getFieldIndex("jgjb"), priceInfo.get("jgjb"));
                    result.addRow(foundRow);
                    map.put(groupKey, foundRow);
                    rowId++;
                }
                // Runs on both paths, so after every merge XSQuantity and Amount follow the
                // running total: formatQuantityThreeUnits gets the integer part of Quantity with
                // both convert rates and three unit names, and Amount is Quantity times price.
                String nit = SalesQueries.formatQuantityThreeUnits(foundRow.getDecimal(foundRow.table.getFieldIndex("Quantity"), -1).intValue(),
                        foundRow.getInt(foundRow.table.getFieldIndex("ProductConvertRate")),
                        foundRow.getInt(foundRow.table.getFieldIndex("zjhsbl")),
                        foundRow.getString(foundRow.table.getFieldIndex("productBigUnitName")),
                        foundRow.getString(foundRow.table.getFieldIndex("zjldw")),
                        foundRow.getString(foundRow.table.getFieldIndex("productSmallUnitName")));
                foundRow.values[foundRow.table.getFieldIndex("XSQuantity")] = nit;
                foundRow.setDecimal("Amount", ValueHelper.multiplyFieldDecimal(foundRow.table, "Quantity", foundRow, -1, price));
            }
        }
        // An empty query yields an empty table that still carries the query's columns.
        return result;
    }

    /**
     * 合并处理已编辑行
     */
    public void mergeEditedRows(Table editGroup) {
        // Links every row of the selected cart table to a row of editGroup, the list about to be
        // shown. Each list row is linked to at most one cart row through its editrow extra, and a
        // second cart row matching the same list row gets a new row inserted after it. Example:
        // two cart rows for product P with one produce date both match list index 3; the first
        // fills index 3 from the cart row, the second is inserted at index 4.
        for (Row exist : cartGroups.getTable(selectedTab).rows) {
            int findRowId = -1;
            boolean found = false;
            // 找到相同的商品Id与批号
            for (Row source : editGroup.rows) {
                // findRowId starts at -1 so after the increment it equals the index of source in
                // editGroup; it is reset below when nothing matched, because the loop leaves it at
                // the last index.
                findRowId++;
                UUID sourceProductId = source.getUuid(source.table.getFieldIndex("productId"));
                if (!ValueHelper.fieldEquals(exist.table, "productId", exist, sourceProductId)) {
                    continue;
                }
                String produceDate = source.getString(source.table.getFieldIndex("ProduceDate"));
                // A match needs the same productId and the same ProduceDate text; the first such
                // row wins.
                if (ValueHelper.fieldEqualsText(exist.table, "ProduceDate", exist, produceDate)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                findRowId = -1;
            }
            if (findRowId != -1) {
                Row row = editGroup.getRow(findRowId);
                UUID sourceProductId = row.getUuid(row.table.getFieldIndex("productId"));
                // The stricter check also compares produce dates by day and requires that neither
                // row carries a PromotionID other than the empty id.
                boolean same = ValueHelper.fieldEquals(exist.table, "productId", exist, sourceProductId)
                        && DateUtils.compareDays(row.getDate(row.table.getFieldIndex("ProduceDate")), exist.getDate(exist.table.getFieldIndex("ProduceDate"))) == 0
                        && row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                        && exist.getUuid(exist.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid());
                // The list row is reused only when it passed the check and no earlier cart row has
                // claimed it; it is filled by copyRowValues from the cart row and then takes the
                // cart row's rowid as well.
                if (same && row.getExtra("editrow") == null) {
                    BaseSaleItemView.copyRowValues(exist, row);
                    Object rowId = exist.getValue(exist.table.getFieldIndex("rowid"));
                    row.setValue(row.table.getFieldIndex("rowid"), rowId);
                } else {
                    // 已被占用或不一致时插入新行
                    row = editGroup.newRow();
                    BaseSaleItemView.copyRowValues(exist, row);
                    // The new row goes directly after the matched one, shifting the rest of
                    // editGroup down by one.
                    findRowId++;
                    editGroup.insertRow(row, findRowId);
                }
                // editrow on the list row points at its cart row; this is what the null test above
                // sees on later cart rows.
                row.extras.put("editrow", exist);
            }
        }
    }

    /**
     * 扫描条码后查询产品
     */
    @Override
    public void onMessage(String title) {
        // Receives scanned code text; an empty string only plays the beep sound and adds nothing.
        if (title.equals("")) {
            UiHelper.playSound(com.ixrilor.fenxiao.R.raw.beep);
            return;
        }
        // Tab 0 refuses scanned additions and shows a message instead.
        if (selectedTab == 0) {
            UiHelper.showMessage(activity, "\u52a0\u8f7d\u4eca\u65e5\u9000\u8d27\u4e0d\u5141\u8bb8\u6dfb\u52a0\uff01", new Object[0]);
        } else {
            Table splitInfo;
            // Batch mode delegates the lookup to loadProductsForCustomer; otherwise
            // findProductIdsByCode yields the id list, and an empty list gives an empty Table
            // without querying.
            if (UserSession.batchMode) {
                splitInfo = SalesQueries.loadProductsForCustomer(title, currentWarehouseId);
            } else {
                UUID warehouseId = currentWarehouseId;
                StringBuilder productIds = SalesQueries.findProductIdsByCode(title);
                if (productIds.length() <= 0) {
                    splitInfo = new Table();
                } else {
                    // appendDoubleBuilder splices productIds into the SQL text around the middle
                    // fragment, so the query matches rows whose ID is in the list or, with DKWLX
                    // 2203, whose ZCPID is; only the warehouse id is a bound parameter.
                    splitInfo = DbUtils.queryHelper(ValueHelper.appendDoubleBuilder(productIds,
                            ValueHelper.newBuilder("SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel,A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate,0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID,0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew ,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.ywycbj ywycbj, A.SPSX SPSX   FROM [XS_CPDA] A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_KC kc on kc.cpid = cpda.id and kc.ckid = ? LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and A.SFFKWGLKC = '1') AND a.ID IN ("),
                            ") or (a.zcpid in (", ") and a.dkwlx = 2203)  order by productName COLLATE LOCALIZED asc "),
                            new String[]{warehouseId.toString()}).getTable(0);
                }
            }
            // No result plays the error sound with a toast that includes the code; any result goes
            // to showCategory, which shows the rows merged with the cart.
            if (splitInfo.getRowCount() <= 0) {
                UiHelper.showToast("\u672a\u6839\u636e\u6761\u7801" + title + "\u627e\u5230\u76f8\u5e94\u7684\u4ea7\u54c1\u3002");
                UiHelper.playSound(com.ixrilor.fenxiao.R.raw.error);
            } else {
                showCategory(splitInfo);
            }
        }
    }

    /**
     * 展开大类下的小类列表
     */
    public final void selectCategory(int position) {
        // Position comes from the category list; a null item ends the call without changing any
        // state.
        Row item = categoryAdapter.getItem(position);
        if (item == null) {
            return;
        }
        currentType = item.getUuid(item.table.getFieldIndex("id"));
        // The three ids uuidKeyEleven, uuidKeyTwelve and uuidRho are handed to selectTab, which
        // runs their load flow; every other category opens a subcategory panel here.
        if (!currentType.equals(AppConfig.uuidKeyEleven) && !currentType.equals(AppConfig.uuidKeyTwelve)
                && !currentType.equals(AppConfig.uuidRho)) {
            // Subcategories are loaded with the search history keywords of type cpcx_th, the same
            // type onSearchFocus writes.
            String[] keywords = SalesQueries.findSearchHistory("cpcx_th");
            Table subCategories = SalesQueries.loadCategories(currentType, currentWarehouseId, keywords);
            Table cart = cartGroups.getTable(selectedTab);
            // 标记购物车中已有产品的小类
            for (int i = 0; i < subCategories.getRowCount(); i++) {
                Row row = subCategories.getRow(i);
                row.setBoolean("tip", false);
                String categoryId = row.getString(row.table.getFieldIndex("id"));
                for (Row cartRow : cart.rows) {
                    if (ValueHelper.fieldEqualsText(cartRow.table, "cplbid", cartRow, categoryId)
                            && cartRow.getInt(cartRow.table.getFieldIndex("quantity")) > 0) {
                        row.setBoolean("tip", true);
                        break;
                    }
                }
            }
            SummaryItemAdapter adapter = subCategoryAdapter;
            // The panel resets to its first entry and opens; that entry becomes currentSubType,
            // its CPLBMC is shown as the category's emptyText and the list refreshes for it. This
            // path reads getItem(0), so it expects loadCategories to return at least one row.
            adapter.selectedIndex = 0;
            adapter.clear();
            adapter.addAll(subCategories.rows);
            subCategoryAdapter.notifyDataSetChanged();
            subCategoryLayout.setVisibility(View.VISIBLE);
            Row firstRow = (Row) subCategoryAdapter.getItem(0);
            SelectableRowAdapter categories = categoryAdapter;
            categories.selectedPosition = position;
            categories.emptyText = firstRow.getString(firstRow.table.getFieldIndex("CPLBMC"));
            categoryAdapter.notifyDataSetChanged();
            currentSubType = firstRow.getUuid(firstRow.table.getFieldIndex("id"));
            sendRefresh();
            return;
        }
        selectTab(position);
    }

    /**
     * Maps a tab index to its warehouse id: tabs 0 and 1 share companyId, tab 2 uses salesmanId
     * and any other index divisionId, so typeIdFor(3) returns divisionId. onTypeChanged and the
     * handler's cart view both rely on this mapping.
     */
    public final UUID typeIdFor(int i) {
        switch (i) {
            case 0:
            case 1:
                return UserSession.companyId;
            case 2:
                return UserSession.salesmanId;
            default:
                return UserSession.divisionId;
        }
    }

    /**
     * Highlights a category and picks one of three paths by its id: uuidEta stores the position in
     * selectedItem and opens subcategories through selectCategory; uuidKeyEleven, uuidKeyTwelve
     * and uuidRho start a load; any other id clears the subcategory filter, refreshes the list for
     * the whole category and closes the panel.
     */
    public void selectTab(int position) {
        SelectableRowAdapter adapter = categoryAdapter;
        adapter.emptyText = "";
        adapter.selectedPosition = position;
        adapter.notifyDataSetChanged();
        Row row = categoryAdapter.getItem(position);
        currentType = row.getUuid(row.table.getFieldIndex("id"));
        // 清空子类
        currentSubType = GuidHelper.emptyGuid();
        if (currentType.equals(AppConfig.uuidEta)) {
            selectedItem = position;
            selectCategory(position);
        } else if (!currentType.equals(AppConfig.uuidKeyEleven)
                && !currentType.equals(AppConfig.uuidKeyTwelve)
                && !currentType.equals(AppConfig.uuidRho)) {
            sendRefresh();
            subCategoryLayout.setVisibility(View.GONE);
        } else {
            // The id is copied to a final local so the confirm listener gets the value as it was
            // when the dialog opened.
            final UUID currentTypeTmp = currentType;
            // If the selected cart table already has rows, a confirm dialog runs first and
            // PermissionGrantListener receives the chosen id; otherwise the load starts at once,
            // uuidKeyEleven filling the cart from stock and checking the result, uuidKeyTwelve and
            // uuidRho opening the BackGoodsDialog.
            if (cartGroups.getTable(selectedTab).getRowCount() > 0) {
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                builder.title = "\u63d0\u793a";
                builder.message = "\u8d2d\u7269\u8f66\u6709\u5df2\u6dfb\u52a0\u7684\u4ea7\u54c1\uff0c\u9009\u62e9\u52a0\u8f7d\u540e\uff0c\u5c06\u6e05\u9664\u8d2d\u7269\u8f66\u6570\u636e\uff0c\u91cd\u65b0\u52a0\u8f7d\uff0c\u662f\u5426\u7ee7\u7eed\u52a0\u8f7d\uff1f";
                builder.positiveText = "\u52a0\u8f7d";
                builder.negativeText = "\u53d6\u6d88";
                builder.listener = new PermissionGrantListener(this, currentTypeTmp);
                builder.show();
            } else if (currentTypeTmp.equals(AppConfig.uuidKeyEleven)) {
                loadStockRows();
                checkAndLoad();
            } else if (currentTypeTmp.equals(AppConfig.uuidKeyTwelve)
                    || currentTypeTmp.equals(AppConfig.uuidRho)) {
                openConfirmDialog();
            }
        }
    }

    /**
     * Deletes the xs_ckcbtemp rows stored for this customer under a fixed module label;
     * onVisibleChanged calls it when the fragment is hidden.
     */
    public void deleteTempCart() {
        String where = "delete from xs_ckcbtemp where khid = ? and djdymk = ? ";
        String[] call = new String[]{
                customer.id.toString(),
                "\u8f66\u8f86\u9000\u8d27"
        };
        DbUtils.executeStatement(where, call);
    }

    /**
     * Recomputes the counters on screen from cartGroups: the category tip flags on a pool thread,
     * then on the calling thread the total amount over all tabs, the unit split of the selected
     * tab, the cart badge and the tab badges.
     */
    public void refreshTotals() {
        // 后台标记已有产品的大类
        CurrentApplication.threadPool.execute(() -> {
            Table categories = categoryAdapter.table;
            int rowCount = categories.getRowCount();
            Table currentTable = cartGroups.getTable(selectedTab);
            int currentCount = currentTable.getRowCount();
            for (int i4 = 0; i4 < rowCount; i4++) {
                Row row = categories.getRow(i4);
                row.setBoolean("tip", false);
                String flbid = row.getString(row.table.getFieldIndex("id"));
                // The loop also stops as soon as the cart table's row count differs from the count
                // taken at the start, so a table changed during the scan ends it early instead of
                // being indexed with a stale count.
                for (int row3 = 0; row3 < currentCount && currentCount == currentTable.getRowCount(); row3++) {
                    Row currentRow = currentTable.getRow(row3);
                    // A category is flagged when a cart row has its id in flbid and a quantity
                    // above 0.
                    if (flbid.equals(currentRow.getString(currentRow.table.getFieldIndex("flbid")))
                            && currentRow.getInt(currentRow.table.getFieldIndex("quantity")) > 0) {
                        row.setBoolean("tip", true);
                        break;
                    }
                }
            }
            handler.sendEmptyMessage(6);
        });
        int tableCount = cartGroups.getTableCount();
        double sum = 0.0;
        int zgs = 0, zhs = 0, jgs = 0;
        // Amount is summed over all four tables, while zgs, zhs and jgs come only from rows of the
        // selected tab.
        for (int i = 0; i < tableCount; i++) {
            Table table = cartGroups.getTable(i);
            int rowCount = table.getRowCount();
            for (int j = 0; j < rowCount; j++) {
                Row row = table.getRow(j);
                // 金额
                sum = ValueHelper.sumFieldDouble(row.table, "Amount", row, 2, sum);
                if (i == selectedTab) {
                    // 总数量
                    int q = row.getInt(row.table.getFieldIndex("Quantity"));
                    int cr = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                    // 中件转换比
                    int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
                    // When the convert rate is 1, large and small units are the same, so the whole
                    // quantity counts as small pieces; a convert rate of 0 counts no large units.
                    int bigQuantity = cr == 0 ? 0 : q / cr;
                    if (cr == 1) {
                        bigQuantity = 0;
                    }
                    int zjQuantity;
                    if (zjhsbl > 0) {
                        // With zjhsbl above 0 the middle count comes from differenceQuotient of
                        // bigQuantity, cr, q and zjhsbl; a zjhsbl of 0 or below counts none.
                        zjQuantity = ValueHelper.differenceQuotient(bigQuantity, cr, q, zjhsbl);
                    } else {
                        zjQuantity = 0;
                    }
                    zgs = zgs + bigQuantity;
                    zhs = zhs + zjQuantity;
                    // jgs takes what remains after large and middle units. Example: q = 25, cr =
                    // 12, zjhsbl = 0 gives bigQuantity 2, zjQuantity 0 and 25 - 24 - 0 = 1; with
                    // cr = 1 and q = 5 bigQuantity is forced to 0 and all 5 go to jgs.
                    jgs = jgs + (q - cr * bigQuantity - zjhsbl * zjQuantity);
                }
            }
        }

        // The cart badge counts rows across every table, not quantities; a count of 0 hides it.
        int cartItemCount = cartGroups.getTotalRows();
        if (cartItemCount > 0) {
            cartBadge.setText(String.valueOf(cartItemCount));
            cartBadge.show();
        } else {
            cartBadge.hide();
        }

        updateCartIcon();
        for (int j = 0; j < cartGroups.getTableCount(); j++) {
            int rowCount = cartGroups.getTable(j).getRowCount();
            // Tab badges are skipped for tab 0 in multi-store mode and for tabs 2 and 3 otherwise,
            // the same tabs buildSummaryText leaves out.
            if ((UserSession.multiStoreMode && j == 0) ||
                    (!UserSession.multiStoreMode && (j == 2 || j == 3))) {
                continue;
            }
            if (badge[j] != null) {
                if (rowCount > 0) {
                    badge[j].setText(String.valueOf(rowCount));
                    badge[j].show();
                } else {
                    badge[j].hide();
                }
            }
        }
        statsView.setQuantities(String.valueOf(zgs), String.valueOf(zhs), String.valueOf(jgs));
        // %.2f shows two decimals, so a sum of 3.456 is displayed as 3.46.
        totalAmountText.setText(String.format("%.2f", Double.valueOf(sum)));
    }

    /**
     * Pops this fragment off the activity's stack through popFragment with fixed arguments.
     */
    public void popCart() {
        activity.popFragment(false, null, true);
    }

    /**
     * 加载全部库存到购物车
     */
    public void loadStockRows() {
        // Tab 0 and the selected tab are cleared before refilling; when selectedTab is 0 both
        // calls clear the same table.
        cartGroups.getTable(0).rows.clear();
        cartGroups.getTable(selectedTab).rows.clear();
        // getReceivables supplies the stock rows of the current warehouse; when they exceed
        // getRowLimit a toast states both counts and only the first rows up to the limit are
        // loaded.
        Table checkouts = SalesQueries.getReceivables(currentWarehouseId);
        int limit = AppConfig.getRowLimit();
        if (checkouts.getRowCount() > limit) {
            getActivity();
            UiHelper.showToast("\u5168\u90e8\u5e93\u5b58\u6761\u6570\u4e3a\uff08" + checkouts.getRowCount()
                    + "\uff09\uff0c\u8d85\u51fa\u5355\u636e\u660e\u7ec6\u6700\u5927\u6761\u6570\uff08" + limit
                    + "\uff09\uff0c\u5355\u636e\u590d\u5236\u5c06\u53ea\u52a0\u8f7d\u524d" + limit
                    + "\u6761\u3002\u5982\u9700\u8c03\u6574\u8bf7\u5230\u3010\u7cfb\u7edf\u8bbe\u7f6e-\u53c2\u6570\u914d\u7f6e\u3011\u4e2d\u8fdb\u884c\u8bbe\u7f6e\u3002");
        }
        int rowId = 1;
        for (Row row : checkouts.rows) {
            // The limit is checked before each add, so at most limit rows reach the selected
            // table.
            if (cartGroups.getTable(selectedTab).getRowCount() >= limit) {
                break;
            }
            // RowId restarts at 1 on each load and numbers rows in query order.
            row.setInt("RowId", rowId++);
            HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(UserSession.warehouseId,
                    row.getUuid(row.table.getFieldIndex("ProductId")),
                    row.getUuid(row.table.getFieldIndex("BrandId")));
            // Price is the plain base price from getPriceInfo, without the sale type factor
            // findInventory applies; Amount is price times Quantity, and both are stored as plain
            // strings.
            BigDecimal price = (BigDecimal) priceInfo.get("price");
            row.values[row.table.getFieldIndex("Price")] = price.toPlainString();
            // 金额
            BigDecimal amount = price.multiply(row.getDecimal(row.table.getFieldIndex("Quantity"), -1));
            row.values[row.table.getFieldIndex("Amount")] = amount.toPlainString();
            long intQuantity = row.getInt(row.table.getFieldIndex("Quantity"));
            int proportion = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
            String baseName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
            String subName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
            String nit;
            // XSQuantity reads large count, large unit name, remainder, small unit name. Example:
            // Quantity 25 with convert rate 12 gives 2, the large name, 1, the small name; equal
            // unit names give 25 and the name; a rate of 0 is treated as 1; Quantity 0 gives an
            // empty string.
            if (intQuantity == 0) {
                nit = "";
            } else {
                if (proportion == 0) {
                    proportion = 1;
                }
                long realWholesaleQuantity = intQuantity / proportion;
                long realCarQuantity = intQuantity % proportion;
                nit = new Long(realWholesaleQuantity).toString() + baseName + new Long(realCarQuantity).toString() + subName;
                if (baseName.equals(subName)) {
                    nit = new Long(intQuantity).toString() + baseName;
                }
            }
            row.values[row.table.getFieldIndex("XSQuantity")] = nit;

            Object jgjb = priceInfo.get("jgjb");
            row.setValue(row.table.getFieldIndex("jgjb"), jgjb);
            // The query row is copied into the cart table through copyRow before it is appended.
            Row currentRow = cartGroups.getTable(selectedTab).copyRow(row);
            cartGroups.getTable(selectedTab).addRow(currentRow);
        }
    }

    /**
     * 读取暂存的退货明细到各页签
     */
    public final void loadWarehouseRows() {
        // Skipped whenever AppConfig.inventoryRecord is set; otherwise each of the four tables is
        // appended to, not cleared, with CheckoutTempDao rows for this customer under its own
        // module label.
        if (AppConfig.inventoryRecord != null) {
            return;
        }
        CheckoutTempDao dao = new CheckoutTempDao();
        appendDetailRows(cartGroups.getTable(0), dao.queryItems(customer.id, "\u8f66\u8f86\u9000\u8d27\u4eca\u65e5\u9000\u8d27"));
        appendDetailRows(cartGroups.getTable(1), dao.queryItems(customer.id, "\u8f66\u8f86\u9000\u8d27\u6b63\u5e38\u4ed3\u5e93\u9000\u8d27"));
        appendDetailRows(cartGroups.getTable(2), dao.queryItems(customer.id, "\u8f66\u8f86\u9000\u8d27\u5904\u7406\u4ed3\u5e93\u9000\u8d27"));
        appendDetailRows(cartGroups.getTable(3), dao.queryItems(customer.id, "\u8f66\u8f86\u9000\u8d27\u9000\u8d27\u4ed3\u5e93\u9000\u8d27"));
    }

    /**
     * 检查已录入的项目
     */
    public final void checkAndLoad() {
        // Runs right after loadStockRows. With tab 0 and the selected tab both empty it shows a
        // toast, refreshes and empties the product list; otherwise clearCart switches to the cart
        // view and a snackbar offers an undo.
        subCategoryLayout.setVisibility(View.GONE);
        if (cartGroups.getTable(0).getRowCount() <= 0 && cartGroups.getTable(selectedTab).getRowCount() <= 0) {
            UiHelper.showToast("\u6ca1\u6709\u6570\u636e\uff01");
            sendRefresh();
            refreshTotals();
            productAdapter.clearItems();
            return;
        }
        clearCart();
        refreshTotals();
        UiHelper.showSnackbarAction(activity.coordinatorLayout, "\u52a0\u8f7d\u5b8c\u6210", 0, v -> {
            // 撤销时清除本次加载的数据
            cartGroups.getTable(0).rows.clear();
            cartGroups.getTable(selectedTab).rows.clear();
            refreshTotals();
            // After clearing the loaded rows, the undo reselects category position 6 through
            // selectTab, which leaves the cart view for that category.
            selectTab(6);
        }, "\u64a4\u9500\u52a0\u8f7d");
    }

    /**
     * Loads hot keys into hotKeyView and shows the suggestion panel; hideSuggestions hides it
     * again.
     */
    public final void showSuggestions() {
        hotKeyView.loadHotKeys();
        suggestionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a BackGoodsDialog whose host wraps this fragment, so the dialog reaches it through
     * BackGoodsHostImpl.fragment.
     */
    public final void openConfirmDialog() {
        BackGoodsDialog dialog = BackGoodsDialog.newInstance();
        dialog.host = new BackGoodsHostImpl(this);
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * 搜索聚焦
     */
    public void onSearchFocus(View view, boolean hasFocus) {
        // Guards focus events that arrive before searchText is bound.
        if (searchText == null) {
            return;
        }
        if (hasFocus) {
            activity.onSearchFocused();
            // On focus, suggestions open only while the box is empty.
            if (ValueHelper.textLength(searchText) <= 0) {
                showSuggestions();
            }
        } else {
            // The keyboard is hidden inside a try, so any exception from getActivity or the system
            // service is only printed and the history update still runs.
            try {
                ((InputMethodManager) getActivity().getSystemService("input_method"))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 键入关键词才保存搜索历史
            if (ValueHelper.textLength(searchText) > 0) {
                // createCounter looks up an existing cpcx_th history entry for the text; a null
                // result inserts a new xs_searchHistory row with a fresh id and sypl 1, otherwise
                // setCounterSum is given the entry's useCount and 1.
                SearchHistory searchHistory = ValueHelper.createCounter(searchText, "cpcx_th");
                if (searchHistory == null) {
                    UUID searchId = ValueHelper.currentUuid();
                    String keySearchText = ValueHelper.trimmedChangedText(searchText);
                    ContentValues values = new ContentValues();
                    ValueHelper.putUuidValues(searchId, values, "id", "lx", "cpcx_th");
                    ValueHelper.putValuesWithTime(values, "gjz", keySearchText, "gxsj");
                    values.put("sypl", "1");
                    DbUtils.insert("xs_searchHistory", values);
                } else {
                    ValueHelper.setCounterSum(searchHistory.useCount, 1, searchHistory);
                }
            }
            hideSuggestions();
        }
    }

    /**
     * 结算按钮：不在购物车时先切换到购物车，已在购物车时询问后提交
     */
    public void submit() {
        // A fast repeated click is dropped. Outside the cart view a press only switches to it
        // through clearCart; on the cart view it asks for confirmation and submitReturn receives
        // the answer.
        if (UiHelper.isFastClick()) {
            return;
        }
        if (currentType.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
            clearCart();
            return;
        }
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "询问";
        builder.message = "确认要提交数据吗？";
        builder.positiveText = "提交";
        builder.negativeText = "取消";
        builder.listener = result -> submitReturn(result);
        builder.show();
    }

    /**
     * 确认提交事件
     */
    public void submitReturn(boolean post) {
        // Ignores a cancel and any call while a submission is already marked; each exit below
        // resets submitting except the one that starts the Rx chain.
        if (!post || submitting) {
            return;
        }
        submitting = true;
        ResultSet resultSet = new ResultSet();
        // Each cart table is sorted by RowId in place and then cloned into resultSet, which the
        // checks below read and edit.
        for (int i = 0; i < cartGroups.getTableCount(); i++) {
            cartGroups.getTable(i).sort(new Field2[]{
                    new Field2("RowId", ColumnType.Int)
            });
            resultSet.addTable(cartGroups.getTable(i).clone());
        }
        int tableCount = resultSet.getTableCount();
        int countItem = 0;
        for (int i2 = 0; i2 < tableCount; i2++) {
            UUID currentTypeId = currentWarehouseId;
            String typeDescription;
            // In multi-store mode each tab gets a label for messages and tabs 1 to 3 the warehouse
            // id of typeIdFor; otherwise tabs 2 and 3 are skipped entirely and the label stays
            // empty.
            if (UserSession.multiStoreMode) {
                if (i2 == 0) {
                    typeDescription = "\u4eca\u65e5\u9000\u8d27\uff1a\n\r";
                } else if (i2 == 1) {
                    currentTypeId = UserSession.companyId;
                    typeDescription = "\u6b63\u5e38\u54c1\uff1a\n\r";
                } else if (i2 == 2) {
                    currentTypeId = UserSession.salesmanId;
                    typeDescription = "\u5904\u7406\u54c1\uff1a\n\r";
                } else if (i2 == 3) {
                    currentTypeId = UserSession.divisionId;
                    typeDescription = "\u9000\u8d27\u54c1\uff1a\n\r";
                } else {
                    typeDescription = "";
                }
            } else {
                if (i2 == 2 || i2 == 3) {
                    continue;
                }
                typeDescription = "";
            }
            Table table = resultSet.getTable(i2);
            int rowCount = table.getRowCount();
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                // Tab 0 rows can come from different warehouses, so each is checked against the
                // ckid extra of the cart row at the same index, falling back to currentWarehouseId
                // when the extra is absent.
                if (i2 == 0) {
                    // 车辆退货，按明细的仓库检查库存
                    currentTypeId = cartGroups.getTable(0).getRowCount() > 0
                            && cartGroups.getTable(0).getRow(rowIndex).getExtra("ckid") != null
                            ? (UUID) cartGroups.getTable(0).getRow(rowIndex).getExtra("ckid") : currentWarehouseId;
                }
                Row row = table.getRow(rowIndex);
                // For rows with a non-zero quantity, ProductNameOld becomes name and model joined
                // by a comma and XSQuantity the three-unit text, both printed later by
                // buildSummaryText; countItem counts these rows.
                if (row.getDecimal(row.table.getFieldIndex("Quantity"), -1).compareTo(BigDecimal.ZERO) != 0) {
                    StringBuilder nameBuilder = new StringBuilder();
                    ValueHelper.appendFieldWithSuffix(row.table, "ProductName", row, nameBuilder, ",");
                    String name = ValueHelper.appendFieldReturn(row.table, "ProductModel", row, nameBuilder);
                    row.values[row.table.getFieldIndex("ProductNameOld")] = name;
                    String nit = SalesQueries.formatQuantityThreeUnits(row.getInt(row.table.getFieldIndex("Quantity")),
                            row.getInt(row.table.getFieldIndex("ProductConvertRate")),
                            row.getInt(row.table.getFieldIndex("zjhsbl")),
                            row.getString(row.table.getFieldIndex("ProductBigUnitName")),
                            row.getString(row.table.getFieldIndex("zjldw")),
                            row.getString(row.table.getFieldIndex("ProductSmallUnitName")));
                    row.values[row.table.getFieldIndex("XSQuantity")] = nit;
                    countItem++;
                }
                // Stock is checked unless skipStockCheck is set or the row's spsx is 1; batch mode
                // compares with the balance for the produce date, otherwise with stock on hand.
                if (!UserSession.skipStockCheck) {
                    UUID productId = row.getUuid(row.table.getFieldIndex("productId"));
                    Date produceDate = row.getDate(row.table.getFieldIndex("produceDate"));
                    ProductInfo productInfo = new ProductInfo(productId);
                    if (row.getInt(row.table.getFieldIndex("spsx")) != 1) {
                        int stockBalance;
                        if (UserSession.batchMode) {
                            stockBalance = SalesQueries.getStockBalance(productInfo.getDisplayId(), currentTypeId, produceDate);
                        } else {
                            stockBalance = SalesQueries.getStockOnHand(productInfo.getDisplayId(), currentTypeId);
                        }
                        // 同一产品（批号模式下同一生产日期）的数量合计
                        int sum2 = 0;
                        // The sum starts at the current row, so the first row of a product covers
                        // all its lines. Example: rows of product P with 5 and 4 against a stock
                        // of 8 give sum2 = 9 at the first row, so the message shows and the
                        // submission stops.
                        for (int i3 = rowIndex; i3 < rowCount; i3++) {
                            Row row2 = table.getRow(i3);
                            if (ValueHelper.fieldUuidEquals(row2.table, "productId", row2, productId)) {
                                if (UserSession.batchMode && !row2.getString(row2.table.getFieldIndex("produceDate"))
                                        .equals(DateUtils.formatDate(produceDate))) {
                                    continue;
                                }
                                sum2 = ValueHelper.readFieldPlus(row2.table, "quantity", row2, sum2);
                            }
                        }
                        // The message states the stock and the entered total in three-unit text,
                        // prefixed with the tab label, and submitting is cleared before returning.
                        if (sum2 > stockBalance) {
                            StringBuilder builder = ValueHelper.newBuilderWith(typeDescription, "\u3010");
                            ValueHelper.appendFieldWithSuffix(row.table, "productName", row, builder, "\u3011\u5e93\u5b58\u6570\u91cf\u4e3a");
                            UiHelper.showMessage(activity, ValueHelper.appendAndBuild(builder.append(
                                    SalesQueries.formatLongQuantityThreeUnits(stockBalance,
                                            row.getInt(row.table.getFieldIndex("productconvertrate")),
                                            row.getString(row.table.getFieldIndex("productbigunitname")),
                                            row.getString(row.table.getFieldIndex("productsmallunitname")),
                                            row.getInt(row.table.getFieldIndex("zjhsbl")),
                                            row.getString(row.table.getFieldIndex("zjldw"))))
                                            .append("\uff0c \u5f53\u524d\u5df2\u6dfb\u52a0\u6570\u91cf\u4e3a"),
                                    SalesQueries.formatLongQuantityThreeUnits(sum2,
                                            row.getInt(row.table.getFieldIndex("productconvertrate")),
                                            row.getString(row.table.getFieldIndex("productbigunitname")),
                                            row.getString(row.table.getFieldIndex("productsmallunitname")),
                                            row.getInt(row.table.getFieldIndex("zjhsbl")),
                                            row.getString(row.table.getFieldIndex("zjldw"))),
                                    "\uff0c\u5e93\u5b58\u4e0d\u8db3\uff0c\u8bf7\u8c03\u6574\u6570\u91cf"),
                                    new Object[0]);
                            submitting = false;
                            return;
                        }
                    }
                }
            }
        }
        // With no non-zero row anywhere a message asks for input; otherwise zero-quantity rows are
        // removed from every table, including tabs the loop above skipped.
        if (countItem > 0) {
            // 删除数量为0的明细
            for (Table table : resultSet.tables) {
                Iterator<Row> iterator = table.rows.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    if (row.getDecimal(row.table.getFieldIndex("quantity"), -1).compareTo(BigDecimal.ZERO) == 0) {
                        iterator.remove();
                        continue;
                    }
                    // A remaining row with SaleType 1201 and an amount equal to zero stops the
                    // submission with a message naming the product.
                    if (row.getInt(row.table.getFieldIndex("SaleType")) == 1201
                            && row.getDecimal(row.table.getFieldIndex("amount"), 2).compareTo(BigDecimal.ZERO) == 0) {
                        submitting = false;
                        UiHelper.dismissProgress();
                        FragmentActivity fragmentActivity = getActivity();
                        StringBuilder builder = new StringBuilder();
                        UiHelper.showMessage(fragmentActivity,
                                ValueHelper.appendFieldSuffixReturn(row.table, "productName", row, builder,
                                        "\uff0c\u6b63\u5e38\u9500\u552e\uff0c\u91d1\u989d\u4e0d\u80fd\u4e3a0\u3002"),
                                new Object[0]);
                        return;
                    }
                }
            }
            // SubmitStockOnSubscribe runs on the io scheduler and RefundOrderTask receives the
            // result on the main thread; both get the same resultSet.
            Observable.create(new SubmitStockOnSubscribe(this, resultSet)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RefundOrderTask(this, resultSet));
            return;
        }
        UiHelper.showMessage(activity, "\u8bf7\u5f55\u5165\u8981\u7533\u62a5\u7684\u4ea7\u54c1\u4fe1\u606f\uff01", new Object[0]);
        submitting = false;
    }

    /**
     * 生成提交后的购物车说明
     */
    public final String buildSummaryText(ResultSet resultSet) {
        // Lists each kept table that has rows under a centred header, then a separator and the
        // remark. Tab 0 is skipped in multi-store mode and tabs 2 and 3 otherwise, and tab 1 is
        // labelled with vehicleName outside multi-store mode. The remark comes from remarkEdit for
        // every table, and ProductNameOld and XSQuantity must already be filled as submitReturn
        // does.
        StringBuilder reply = new StringBuilder();
        String priceType = "";
        for (int i = 0; i < 4; i++) {
            if (UserSession.multiStoreMode) {
                if (i == 0) {
                    continue;
                }
            } else {
                if (i == 2 || i == 3) {
                    continue;
                }
            }
            if (i == 0) {
                priceType = "\u4eca\u65e5\u9000\u8d27";
            } else if (i == 1) {
                if (UserSession.multiStoreMode) {
                    priceType = "\u6b63\u5e38\u5e93";
                } else {
                    priceType = UserSession.vehicleName;
                }
            } else if (i == 2) {
                priceType = "\u5904\u7406\u5e93";
            } else if (i == 3) {
                priceType = "\u9000\u8d27\u5e93";
            }
            if (resultSet.getTable(i).getRowCount() > 0) {
                reply.append(UiHelper.centerTextWith("(" + priceType + "\u4ea7\u54c1\u4fe1\u606f)", "-"));
                reply.append("\r\n");
                for (Row row : resultSet.getTable(i).rows) {
                    reply.append(String.format("%1$s\uff0c%2$s\r\n",
                            row.getString(row.table.getFieldIndex("ProductNameOld")), row.getString(row.table.getFieldIndex("XSQuantity"))));
                }
                ValueHelper.appendLogged("", "-", reply, "\r\n");
                reply.append(String.format("\u5907\u6ce8\uff1a%1$s", remarkEdit.getText()));
            }
        }
        return reply.toString();
    }

    /**
     * 把暂存明细转换为购物车行
     */
    public final void appendDetailRows(Table table, List<SalesDetail2> details) {
        // Rebuilds one cart row per stored SalesDetail2, taking product fields from ProductInfo
        // and quantities, prices and units from the detail itself.
        for (SalesDetail2 detail : details) {
            Row row = table.newRow();
            ProductInfo product = new ProductInfo(detail.productId);
            BrandInfo brand = BrandInfo.findById(detail.brandId);
            // The product's category is looked up in XS_CPLB to fill cplbid and its FLBID into
            // flbid, the fields the tip flags of selectCategory and refreshTotals test; with no
            // matching row both stay empty ids.
            Cursor cursor = DbUtils.rawQuery("SELECT ID, [FLBID], [QTBM], [CPLBMC], [PX], [SFZF] FROM [XS_CPLB] where id = ? ",
                    new String[]{product.categoryId.toString()});
            UUID categoryId = GuidHelper.emptyGuid();
            UUID parentCategoryId = GuidHelper.emptyGuid();
            if (cursor.moveToNext()) {
                categoryId = ValueHelper.cursorUuid(cursor, "ID");
                parentCategoryId = ValueHelper.cursorUuid(cursor, "FLBID");
                cursor.getString(cursor.getColumnIndex("CPLBMC"));
            }
            // The cursor is closed whether or not a row was found, before the row is filled.
            cursor.close();
            // The id extra keeps the stored detail id, and RowId takes the next nextRowId value.
            row.extras.put("id", detail.id);
            row.setInt("RowId", nextRowId++);
            row.values[row.table.getFieldIndex("ProductId")] = product.productId.toString();
            row.values[row.table.getFieldIndex("ProductName")] = product.productName;
            row.values[row.table.getFieldIndex("ProductModel")] = product.spec;
            row.setUuid("ProductBigUnitId", product.bigUnitId);
            row.values[row.table.getFieldIndex("ProductBigUnitName")] = product.bigUnitName;
            row.setUuid("ProductSmallUnitId", product.smallUnitId);
            row.values[row.table.getFieldIndex("ProductSmallUnitName")] = product.smallUnit;
            row.setInt("ProductConvertRate", product.conversionRate.intValue());
            row.values[row.table.getFieldIndex("Quantity")] = detail.quantity.toPlainString();
            row.values[row.table.getFieldIndex("XSQuantity")] = "";
            row.values[row.table.getFieldIndex("Price")] = detail.unitPrice.toPlainString();
            row.values[row.table.getFieldIndex("Amount")] = detail.amount.toPlainString();
            row.setUuid("BrandId", product.getPpid());
            row.values[row.table.getFieldIndex("BrandName")] = brand.name;
            row.setInt("SaleType", detail.saleType);
            // PromotionID holds the detail's reverseBillId; mergeEditedRows only reuses a list row
            // for a cart row whose PromotionID is the empty id.
            row.values[row.table.getFieldIndex("PromotionID")] = detail.reverseBillId.toString();
            row.setUuid("zjldwid", product.midUnitId);
            row.values[row.table.getFieldIndex("zjldw")] = product.midUnitName;
            row.setInt("zjhsbl", product.midUnitRatio);
            row.values[row.table.getFieldIndex("bz")] = detail.remark;
            row.values[row.table.getFieldIndex("xtdj")] = detail.systemPrice.toPlainString();
            row.setInt("jgjb", detail.priceLevel);
            row.values[row.table.getFieldIndex("producedate")] = DateUtils.formatShortDate(detail.productionDate);
            row.values[row.table.getFieldIndex("ProductNameold")] = product.productName;
            row.values[row.table.getFieldIndex("cplbid")] = categoryId.toString();
            row.values[row.table.getFieldIndex("flbid")] = parentCategoryId.toString();
            row.values[row.table.getFieldIndex("zjm")] = product.helpCode;
            row.values[row.table.getFieldIndex("zjtm")] = product.midBarcode;
            row.values[row.table.getFieldIndex("barCode")] = product.barcode;
            row.values[row.table.getFieldIndex("zdwtm")] = product.midBarcode;
            row.values[row.table.getFieldIndex("ZDSJ")] = product.minPrice.toPlainString();
            row.values[row.table.getFieldIndex("ZGSJ")] = product.maxPrice.toPlainString();
            row.setInt("SFXSNXGJG", product.saleMode);
            row.setInt("SFTHNXGJG", product.discountMode);
            row.values[row.table.getFieldIndex("DDW")] = detail.baseUnit;
            row.values[row.table.getFieldIndex("ZDW")] = detail.mainUnit;
            row.values[row.table.getFieldIndex("XDW")] = detail.salesUnit;
            row.values[row.table.getFieldIndex("DSL")] = detail.baseQuantity.toPlainString();
            row.values[row.table.getFieldIndex("ZSL")] = detail.mainQuantity.toPlainString();
            row.values[row.table.getFieldIndex("XSL")] = detail.salesQuantity.toPlainString();
            row.values[row.table.getFieldIndex("ywycbj")] = detail.salesmanCost.toPlainString();
            row.setInt("spsx", product.sortOrder);
            // editrow on a row built here points at the row itself.
            row.extras.put("editrow", row);
            table.addRow(row);
        }
    }

    /**
     * 展示条码查询结果
     */
    public final void showCategory(Table products) {
        // Highlights the category whose ID equals uuidEpsilon and makes it currentType; if no
        // category has that id the highlight stays where it was.
        for (int i = 0; i < categoryAdapter.getCount(); i++) {
            Row item = categoryAdapter.getItem(i);
            if (item.getUuid(item.table.getFieldIndex("ID")).compareTo(AppConfig.uuidEpsilon) == 0) {
                categoryAdapter.selectedPosition = i;
                break;
            }
        }
        currentType = AppConfig.uuidEpsilon;
        // Turns off edit mode, refreshes the cart icon, sets the category emptyText to 1, merges
        // cart rows into the results and binds them directly instead of posting message 7.
        productAdapter.editMode = false;
        updateCartIcon();
        SelectableRowAdapter adapter = categoryAdapter;
        adapter.emptyText = "1";
        adapter.notifyDataSetChanged();
        mergeEditedRows(products);
        DelayBindRecyclerView.RecyclerAdapter recyclerAdapter = productAdapter;
        recyclerAdapter.data = products;
        recyclerAdapter.setItems(products.rows);
        productList.setAdapter(productAdapter);
        subCategoryLayout.setVisibility(View.GONE);
    }

    // 退货申请小票
    public void buildPrintReceipt(StringBuilder result, ResultSet resultSet, String[] remark) {
        // Appends the ticket to result: header and title, a line with vehicleName, one with the
        // current date time, then each non-empty table with numbered lines, and finally totals.
        // Unlike buildSummaryText, tab 0 is kept in multi-store mode; outside it tabs 2 and 3 are
        // skipped. remark needs one entry per tab, indexed 0 to 3.
        result.append(UiHelper.centerTextDefault(AppConfig.getTicketHeader()) + "\r\n");
        result.append(UiHelper.centerTextDefault("\u9000\u8d27\u7533\u8bf7\u5355") + "\r\n");
        String receipt1 = ValueHelper.appendAndBuild(new StringBuilder().append("\u9000\u8d27\u8f66\u8f86\uff1a"), UserSession.vehicleName, "\r\n");
        String receipt2 = ValueHelper.newBuilder("\u7533\u8bf7\u65e5\u671f\uff1a").append(DateUtils.getNowDateTime()).append("\r\n").toString();
        // A braced placeholder is written into the text as it is.
        result.append("{\u6253\u5370\u6b21\u6570}");
        result.append(receipt1);
        result.append(receipt2);
        result.append(UiHelper.centerTextWith("", "="));
        result.append("\r\n");
        // The column heading spacing depends on whether the printer type is BM9000.
        result.append(AppConfig.getPrinterType() == PrintMode.BM9000 ? "   \u5546\u54c1\u540d\u79f0                 \u6570\u91cf\r\n"
                : "   \u5546\u54c1\u540d\u79f0                           \u6570\u91cf\r\n");
        // 总件数
        BigDecimal totalQuantity = BigDecimal.ZERO;
        // nonEmptyCount counts every non-empty table in resultSet, so per-table subtotals print
        // only when at least two tables have rows.
        int nonEmptyCount = 0;
        for (Table table : resultSet.tables) {
            if (table.getRowCount() > 0) {
                nonEmptyCount++;
            }
        }
        // The usable width is the printer line width minus 6; the padding steps below are measured
        // against it.
        int lineWidth = UiHelper.getLineWidth() - 6;
        String title = "";
        // 总金额
        BigDecimal totalAmount = totalQuantity;
        // 当前页签件数
        BigDecimal tabQuantity = totalAmount;
        // totalQuantity, totalAmount and tabQuantity all start at zero; tabQuantity is added to
        // totalQuantity and reset after each table.
        for (int i = 0; i < 4; i++) {
            if (!UserSession.multiStoreMode && (i == 2 || i == 3)) {
                continue;
            }
            if (resultSet.getTable(i).getRowCount() == 0) {
                continue;
            }
            if (i == 0) {
                title = "\u4eca\u65e5\u9000\u8d27";
            } else if (i == 1) {
                if (!UserSession.multiStoreMode) {
                    title = UserSession.vehicleName;
                } else {
                    title = "\u6b63\u5e38\u5e93";
                }
            } else if (i == 2) {
                title = "\u5904\u7406\u5e93";
            } else if (i == 3) {
                title = "\u9000\u8d27\u5e93";
            }
            result.append(UiHelper.centerTextWith("(" + title + "\u4ea7\u54c1\u4fe1\u606f)", "-"));
            result.append("\r\n");
            int sequence = 1;
            for (int j = 0; j < resultSet.getTable(i).getRowCount(); j++) {
                Row row = resultSet.getTable(i).getRow(j);
                StringBuilder nameBuilder = new StringBuilder();
                // 名字+规格
                ValueHelper.appendFieldWithSuffix(row.table, "productName", row, nameBuilder, " ");
                String model = ValueHelper.appendFieldSuffixReturn(row.table, "productModel", row, nameBuilder, " ");
                String xsQuantity = row.getString(row.table.getFieldIndex("XSQuantity"));
                // Pieces in large units: quantity divided by ProductConvertRate, or by 1 when the
                // rate is 0, kept to 8 decimals with HALF_UP; 25 with rate 12 adds 2.08333333.
                tabQuantity = tabQuantity.add(row.getDecimal(row.table.getFieldIndex("quantity"), -1)
                        .divide(row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1).signum() == 0 ? BigDecimal.ONE
                                : row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1), 8, BigDecimal.ROUND_HALF_UP));
                // Amounts accumulate across all printed tables, not per table.
                totalAmount = ValueHelper.sumDecimalWithField(row.table, "amount", row, -1, totalAmount);
                // The sequence is zero-padded to two digits, so 7 prints as 07 and 12 as 12; it
                // restarts at 1 for each table.
                String order = (sequence < 10 ? ValueHelper.newBuilder("0") : ValueHelper.newBuilder("")).append(sequence).toString();
                // The sale type label is the bz column of the first getSystemConfig row for
                // SaleType, wrapped in square brackets when non-empty and empty when no row
                // exists.
                Table saleTypeTable = SalesQueries.getSystemConfig(row.getInt(row.table.getFieldIndex("SaleType")));
                String saleTypeName;
                if (saleTypeTable.getRowCount() > 0) {
                    Row saleTypeRow = saleTypeTable.getRow(0);
                    saleTypeName = saleTypeRow.getString(saleTypeRow.table.getFieldIndex("bz"));
                    if (saleTypeName.length() > 0) {
                        saleTypeName = ValueHelper.concatThree("[", saleTypeName, "]");
                    }
                } else {
                    saleTypeName = "";
                }
                // line is the sequence, a space, the sale type label and model, where model is the
                // builder text appendFieldSuffixReturn returned after name and model were appended
                // with spaces.
                String line = ValueHelper.concatFour(order, " ", saleTypeName, model);
                StringBuilder bulider;
                int step;
                // step is the padding that ends the quantity at lineWidth. Example with lineWidth
                // 26 and quantity width 4: a line of width 10 gets 26 - 10 - 4 = 12; width 24
                // cannot also hold the quantity, so a line break is added and step is 26 - 4 = 22;
                // width 30 overflows and step is 26 - 30 + 26 - 4 = 18.
                if (UiHelper.measureWidth(line) > lineWidth) {
                    bulider = ValueHelper.newBuilder(line);
                    int remain = lineWidth - UiHelper.measureWidth(line) + lineWidth;
                    step = remain - UiHelper.measureWidth(xsQuantity);
                } else {
                    int lineLength = UiHelper.measureWidth(line);
                    int fullLength = UiHelper.measureWidth(xsQuantity) + lineLength;
                    bulider = new StringBuilder();
                    bulider.append(line);
                    // 放不下数量时换行
                    if (fullLength > lineWidth) {
                        bulider.append("\r\n");
                        step = lineWidth - UiHelper.measureWidth(xsQuantity);
                    } else {
                        int remain = lineWidth - UiHelper.measureWidth(line);
                        step = remain - UiHelper.measureWidth(xsQuantity);
                    }
                }
                result.append(bulider.append(UiHelper.padText("", step)).append(xsQuantity).toString());
                result.append("\r\n");
                // A non-empty row remark from bz prints on its own indented line.
                String remarkRow = row.getString(row.table.getFieldIndex("bz"));
                if (!remarkRow.isEmpty()) {
                    ValueHelper.appendConcatThree("   ", remarkRow, "\r\n", result);
                }
                sequence++;
            }
            // The tab's remark prints after its lines only when non-empty.
            if (!remark[i].isEmpty()) {
                ValueHelper.appendToBuilder(ValueHelper.newBuilder("\u5907\u6ce8\uff1a"), remark[i], "\r\n", result);
            }
            if (nonEmptyCount > 1) {
                result.append(String.format("\u5408\u8ba1\uff1a%.2f\u4ef6\r\n", tabQuantity));
            }
            totalQuantity = totalQuantity.add(tabQuantity);
            tabQuantity = BigDecimal.ZERO;
        }
        ValueHelper.appendLogged("", "-", result, "\r\n");
        // Totals print with two decimals, followed by a last line whose inner padding is lineWidth
        // / 2 - 10, so a lineWidth of 26 pads by 3.
        result.append(String.format("\u5408\u8ba1\uff1a%.2f\u4ef6", totalQuantity));
        result.append(String.format("    \u603b\u91d1\u989d\uff1a%.2f\u5143", totalAmount));
        result.append("\r\n\u4e1a\u52a1\u5458\uff1a" + UiHelper.padTextRight("", lineWidth / 2 - 10) + "\u5e93\u7ba1\uff1a\r\n");
    }

    /**
     * 切换退货页签
     */
    public void onTypeChanged(RadioGroup group, int checkedId) {
        // The checked radio index becomes selectedTab and typeIdFor gives its warehouse; the tab's
        // stored note is restored from tabNotes into remarkEdit.
        currentWarehouseId = typeIdFor(selectedTab = d.t.JsonUtil.getCheckedIndex(typeGroup));
        remarkEdit.setText(tabNotes[selectedTab]);
        selectedItem = -1;
        // Top categories are reloaded for that warehouse and position 8 is preselected when there
        // are more than 8, otherwise position 0; 12 categories start on the ninth, 5 on the first.
        Table categories = SalesQueries.loadCategories(GuidHelper.emptyGuid(), currentWarehouseId, (String[]) null);
        int position;
        if (categories.getRowCount() > 8) {
            position = 8;
        } else {
            position = 0;
        }
        SelectableRowAdapter adapter = categoryAdapter;
        adapter.selectedPosition = position;
        adapter.table = categories;
        adapter.clear();
        adapter.addAll(categories.rows);
        categoryList.setAdapter(categoryAdapter);
        Row item = categoryAdapter.getItem(position);
        currentType = item.getUuid(item.table.getFieldIndex("id"));
        // Clearing the subcategory, posting message 7 and recomputing totals brings the list,
        // badges and tip flags in line with the new tab.
        currentSubType = GuidHelper.emptyGuid();
        sendRefresh();
        refreshTotals();
        subCategoryLayout.setVisibility(View.GONE);
    }

    /**
     * 选择小类
     */
    public void onSubCategoryClick(AdapterView parent, View view, int position, long id) {
        // selectedItem must still point at the category whose panel is open, as set by
        // onCategoryTagClick or by selectTab for uuidEta.
        Row row = categoryAdapter.getItem(selectedItem);
        Row subRow = (Row) subCategoryAdapter.getItem(position);
        categoryAdapter.emptyText = subRow.getString(subRow.table.getFieldIndex("CPLBMC"));
        categoryAdapter.notifyDataSetChanged();
        SummaryItemAdapter adapter = subCategoryAdapter;
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        currentType = row.getUuid(row.table.getFieldIndex("id"));
        // Both ids come from the rows, message 7 reloads the list for that subcategory and the
        // panel closes.
        currentSubType = subRow.getUuid(subRow.table.getFieldIndex("id"));
        sendRefresh();
        subCategoryLayout.setVisibility(View.GONE);
    }

    /**
     * 加载今日或昨日的出库明细到购物车
     */
    public void loadReturnRecords(boolean bySaleType, int outTypeId, int exchangeTypeId, int mode) {
        // Refills the cart from the day's records returned by findInventory without a category
        // filter. Tab 0 and the selected tab are cleared first; uuidKeyTwelve puts the rows into
        // tab 0, any other type into the selected tab.
        cartGroups.getTable(0).rows.clear();
        cartGroups.getTable(selectedTab).rows.clear();
        Date date = DateUtils.now();
        String dayName;
        // uuidRho reads yesterday's records and switches dayName to its other label; any other
        // type reads today's.
        if (currentType.equals(AppConfig.uuidRho)) {
            date = DateUtils.addDays(date, -1);
            dayName = "\u6628\u65e5";
        } else {
            dayName = "\u4eca\u65e5";
        }
        Table orders = findInventory(currentWarehouseId, bySaleType, outTypeId, exchangeTypeId, GuidHelper.emptyGuid(), date);
        int limit = AppConfig.getRowLimit();
        if (orders.getRowCount() > limit) {
            UiHelper.showToast(ValueHelper.newBuilderWith(dayName, "\u9000\u6362\u8d27\u6761\u6570\u4e3a\uff08").append(orders.getRowCount())
                    .append("\uff09\uff0c\u8d85\u51fa\u5355\u636e\u660e\u7ec6\u6700\u5927\u6761\u6570\uff08").append(limit)
                    .append("\uff09\uff0c\u5355\u636e\u590d\u5236\u5c06\u53ea\u590d\u5236\u524d").append(limit)
                    .append("\u6761\u3002\u5982\u9700\u8c03\u6574\u8bf7\u5230\u3010\u7cfb\u7edf\u8bbe\u7f6e-\u53c2\u6570\u914d\u7f6e\u3011\u4e2d\u8fdb\u884c\u8bbe\u7f6e\u3002")
                    .toString());
        }
        // Unless mode is 333, a record is skipped when its stock in currentWarehouseId is below 1,
        // per produce date in batch mode.
        for (Row row : orders.rows) {
            // 333 表示不检查库存
            if (mode != 333 && (UserSession.batchMode
                    ? SalesQueries.getStockBalance(row.getUuid(row.table.getFieldIndex("ProductId")), currentWarehouseId, row.getDate(row.table.getFieldIndex("ProduceDate")))
                    : SalesQueries.getStockOnHand(row.getUuid(row.table.getFieldIndex("ProductId")), currentWarehouseId)) < 1) {
                continue;
            }
            // The limit is checked on the table that will receive the row, which is tab 0 for
            // uuidKeyTwelve.
            if (cartGroups.getTable(currentType.equals(AppConfig.uuidKeyTwelve) ? 0 : selectedTab).getRowCount() >= limit) {
                break;
            }
            // The new row is made from the selected tab's table even when it goes into tab 0, and
            // UiHelper.copyRowValues copies the record into it.
            Row newRow = cartGroups.getTable(selectedTab).newRow();
            UiHelper.copyRowValues(row, newRow);
            // Rows placed in tab 0 are marked isjrthh and get two extras: ckid, the warehouse
            // submitReturn checks their stock against, and rkckid chosen by tab, normalWarehouseId
            // for tabs 0 and 1, handleWarehouseId for 2 and returnWarehouseId for 3.
            if (currentType.equals(AppConfig.uuidKeyTwelve)) {
                newRow.setBoolean("isjrthh", true);
                cartGroups.getTable(0).addRow(newRow);
                Row lastRow = cartGroups.getTable(0).getRow(cartGroups.getTable(0).getRowCount() - 1);
                lastRow.extras.put("ckid", currentWarehouseId);
                int tab = selectedTab;
                UUID storeId = tab != 0 && tab != 1 ? tab == 2 ? handleWarehouseId : returnWarehouseId : normalWarehouseId;
                cartGroups.getTable(0).getRow(cartGroups.getTable(0).getRowCount() - 1).extras.put("rkckid", storeId);
                continue;
            }
            cartGroups.getTable(selectedTab).addRow(newRow);
        }
    }

    /**
     * Factory returning a new ProductSelectBackFragment.
     */
    public static ProductSelectBackFragment newInstance() {
        return new ProductSelectBackFragment();
    }

    /**
     * The tapped view's Integer tag is the category position; storing it in selectedItem lets
     * onSubCategoryClick find the parent category later.
     */
    public void onCategoryTagClick(View view) {
        selectCategory(selectedItem = ((Integer) view.getTag()).intValue());
    }

    /**
     * Showing reloads stored rows into the four tables and selects the first non-empty tab; hiding
     * deletes this customer's temporary rows.
     */
    public void onVisibleChanged(boolean show) {
        if (show) {
            loadWarehouseRows();
            autoSelectTab();
        } else {
            deleteTempCart();
        }
    }

    public void hideSubCategories(View view) {
        subCategoryLayout.setVisibility(View.GONE);
    }

    /**
     * 响应摇一摇事件
     */
    @Override
    public void onShake() {
        // A shake vibrates and asks the activity for camera permission.
        UiHelper.vibrate();
        activity.requestCameraPermission();
    }

    /**
     * 刷新产品列表
     */
    public void sendRefresh() {
        // Posts message 7, so the list reload runs on the main looper in ReturnHandler and reads
        // the fields as they are when it runs.
        handler.sendEmptyMessage(7);
    }

    /**
     * 设置购物车图标
     */
    public final void updateCartIcon() {
        // The cart view sets its own icon in the handler, so nothing changes here while
        // currentType holds the cart view id; otherwise the bottom panel hides and the icon shows
        // full when ResultChecker.hasAnyRow finds a row.
        if (currentType.toString().equals("10000000-0000-0000-0000-000000000000")) {
            return;
        }
        bottomPanel.setVisibility(View.GONE);
        ResultChecker checker = new ResultChecker();
        if (checker.hasAnyRow(cartGroups)) {
            cartImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), com.ixrilor.fenxiao.R.drawable.shopping_cart_full));
        } else {
            cartImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), com.ixrilor.fenxiao.R.drawable.shopping_cart));
        }
    }

    public final void hideSuggestions() {
        suggestionLayout.setVisibility(View.GONE);
    }

    /**
     * 自动选中第一个有数据的页签
     */
    public void autoSelectTab() {
        // Checks the radio of the first table with rows and then switches to the cart view through
        // clearCart; with all tables empty nothing changes.
        if (!cartGroups.isEmpty()) {
            for (int i = 0; i < cartGroups.getTableCount(); i++) {
                if (cartGroups.getTable(i).getRowCount() > 0) {
                    d.t.JsonUtil.checkRadio(typeGroup, i);
                    clearCart();
                    return;
                }
            }
        }
    }

    /**
     * 切换到我的购物车
     */
    public void clearCart() {
        // Switches currentType to the cart view id and refreshes, unless it is already there; when
        // tab 0 and the selected tab are both empty a toast is shown instead. No cart rows are
        // removed.
        if (currentType.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
            Table currentGroup = cartGroups.getTable(selectedTab);
            if (cartGroups.getTable(0).getRowCount() <= 0 && currentGroup.getRowCount() <= 0) {
                UiHelper.showToast("\u8d2d\u7269\u8f66\u4e2d\u8fd8\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u4ea7\u54c1\uff01\u9009\u62e9\u4ea7\u54c1\u6240\u5728\u7684\u5927\u7c7b\uff0c\u5bf9\u4ea7\u54c1\u76f4\u63a5\u8fdb\u884c\u7f16\u8f91\u5373\u53ef\u6dfb\u52a0\u3002");
            } else {
                currentType = UUID.fromString("10000000-0000-0000-0000-000000000000");
                sendRefresh();
            }
        }
    }

    /**
     * 显示搜索框
     */
    public final void showSearch() {
        // Swaps the search icon for the text box and voice button, focuses the box and opens the
        // soft keyboard; message 1 calls this before filling in text.
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
        searchIcon.setVisibility(View.GONE);
        voiceImage.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchText);
    }

    /**
     * Runs on the main looper and holds the fragment through a WeakReference, so a queued message
     * does nothing once the fragment is gone. Message 1 opens search with msg.obj as text, 6
     * refreshes the category list after the background tip scan, and 7 rebuilds the product list.
     */
    public static class ReturnHandler extends Handler {
        public WeakReference<ReturnOrderFragment> fragmentRef = null;

        public ReturnHandler(ReturnOrderFragment host) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WeakReference<ReturnOrderFragment> ref = this.fragmentRef;
            if (ref == null) {
                return;
            }
            ReturnOrderFragment host = ref.get();
            if (host == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    host.showSearch();
                    host.searchText.setText(msg.obj.toString());
                    break;
                case 6:
                    host.categoryAdapter.notifyDataSetChanged();
                    break;
                case 7:
                    SaleRowAdapter4 adapter = host.productAdapter;
                    // sessionId and loadRowsAt get the current warehouse and tab first; any
                    // exception there ends the message without touching the list.
                    adapter.sessionId = host.currentWarehouseId;
                    try {
                        adapter.loadRowsAt(host.selectedTab);
                    } catch (Exception error) {
                        return;
                    }
                    host.productAdapter.editMode = false;
                    host.updateCartIcon();
                    Table submodel;
                    // With both type ids empty the list is bound to an empty table.
                    if (host.currentSubType.equals(GuidHelper.emptyGuid()) && host.currentType.equals(GuidHelper.emptyGuid())) {
                        submodel = new Table();
                    } else {
                        // Cart view: a flat list of one header row per non-empty table followed by
                        // that table's rows. Headers come from a three-column table with typeName,
                        // ckid and djlx and carry type -1; item rows carry their tab index 0 to 3
                        // as type.
                        if (host.currentType.toString().equals("10000000-0000-0000-0000-000000000000")) {
                            // 我的购物车：把所有页签的明细按类型分组展示
                            host.cartImage.setImageBitmap(host.cartChangeBitmap);
                            host.bottomPanel.setVisibility(View.VISIBLE);
                            SaleRowAdapter4 cartAdapter = host.productAdapter;
                            cartAdapter.editMode = true;
                            Table data = new Table();
                            data.addField("typeName");
                            data.addField("ckid");
                            data.addField("djlx");
                            ArrayList<Row> rowList = new ArrayList<>();
                            Integer headerType = -1;
                            if (host.cartGroups.getTable(0).getRowCount() > 0) {
                                Row row = data.newRow();
                                row.values[row.table.getFieldIndex("typeName")] = "\u8f66\u8f86\u9000\u8d27";
                                row.setUuid("ckid", host.currentWarehouseId);
                                row.setInt("djlx", 0);
                                data.addRow(row);
                                row.extras.put("type", headerType);
                                rowList.add(row);
                                for (Row addRow : host.cartGroups.getTable(0).rows) {
                                    Integer type = 0;
                                    addRow.extras.put("type", type);
                                    rowList.add(addRow);
                                }
                            }
                            if (host.cartGroups.getTable(1).getRowCount() > 0) {
                                Row row = data.newRow();
                                row.values[row.table.getFieldIndex("typeName")] = "\u6b63\u5e38\u54c1\u9000\u8d27";
                                row.setUuid("ckid", host.typeIdFor(1));
                                row.setInt("djlx", 1);
                                data.addRow(row);
                                row.extras.put("type", headerType);
                                rowList.add(row);
                                for (Row addRow : host.cartGroups.getTable(1).rows) {
                                    // Rows of tabs 1 to 3 get ckid from typeIdFor; tab 0 rows keep
                                    // the ckid that loadReturnRecords set.
                                    addRow.extras.put("ckid", host.typeIdFor(1));
                                    Integer type = 1;
                                    addRow.extras.put("type", type);
                                    rowList.add(addRow);
                                }
                            }
                            if (host.cartGroups.getTable(2).getRowCount() > 0) {
                                Row row = data.newRow();
                                row.values[row.table.getFieldIndex("typeName")] = "\u5904\u7406\u54c1\u9000\u8d27";
                                row.setUuid("ckid", host.typeIdFor(2));
                                row.setInt("djlx", 2);
                                data.addRow(row);
                                row.extras.put("type", headerType);
                                rowList.add(row);
                                for (Row addRow : host.cartGroups.getTable(2).rows) {
                                    addRow.extras.put("ckid", host.typeIdFor(2));
                                    Integer type = 2;
                                    addRow.extras.put("type", type);
                                    rowList.add(addRow);
                                }
                            }
                            if (host.cartGroups.getTable(3).getRowCount() > 0) {
                                Row row = data.newRow();
                                row.values[row.table.getFieldIndex("typeName")] = "\u9000\u8d27\u54c1\u9000\u8d27";
                                row.setUuid("ckid", host.typeIdFor(3));
                                row.setInt("djlx", 3);
                                data.addRow(row);
                                row.extras.put("type", headerType);
                                rowList.add(row);
                                for (Row addRow : host.cartGroups.getTable(3).rows) {
                                    addRow.extras.put("ckid", host.typeIdFor(3));
                                    Integer type = 3;
                                    addRow.extras.put("type", type);
                                    rowList.add(addRow);
                                }
                            }
                            // The cart view sets its items and returns without setAdapter and
                            // without the zeroing and merge applied to other types.
                            cartAdapter.setItems(rowList);
                            return;
                        }
                        // Other types choose their query by id: uuidKeyNine stock products for the
                        // subcategory, uuidKeyTen and uuidOmicron today's and yesterday's records
                        // through findInventory grouped by sale type with type ids 304 and 312,
                        // uuidEta a history query, and anything else findProducts.
                        if (host.currentType.compareTo(AppConfig.uuidKeyNine) == 0) {
                            submodel = SalesQueries.queryStockProducts(host.currentWarehouseId, host.currentSubType);
                        } else if (host.currentType.compareTo(AppConfig.uuidKeyTen) == 0) {
                            // 今日的
                            submodel = host.findInventory(host.currentWarehouseId, true, 304, 312, host.currentSubType, DateUtils.now());
                        } else if (host.currentType.compareTo(AppConfig.uuidOmicron) == 0) {
                            // 昨日的
                            submodel = host.findInventory(host.currentWarehouseId, true, 304, 312, host.currentSubType, DateUtils.addDays(DateUtils.now(), -1));
                        } else if (host.currentType.compareTo(AppConfig.uuidEta) == 0) {
                            SummaryItemAdapter subAdapter = host.subCategoryAdapter;
                            int subTypeIndex = subAdapter.selectedIndex;
                            // An out-of-range selectedIndex falls back to 0; index 5 with 3
                            // entries reads entry 0.
                            int index = subTypeIndex < 0 || subTypeIndex >= subAdapter.getCount() ? 0 : subTypeIndex;
                            Row row = (Row) host.subCategoryAdapter.getItem(index);
                            String rs = row.getString(row.table.getFieldIndex("cplbmc"));
                            // One fixed CPLBMC value clears and rebinds the list and ends the
                            // message there.
                            if (rs.equals("\u65e0\u5386\u53f2\u6570\u636e")) {
                                host.productAdapter.clearItems();
                                host.productList.setAdapter(host.productAdapter);
                                break;
                            }
                            UUID warehouseId;
                            // In multi-store mode the warehouse comes from the checked radio
                            // button's text matched against four labels: two map to companyId, one
                            // to salesmanId, one to divisionId, and no match gives the empty id;
                            // outside multi-store mode the id is the empty id.
                            if (UserSession.multiStoreMode) {
                                // 按当前页签的名称确定仓库
                                RadioGroup typeGroup = host.typeGroup;
                                int selectedIndex = -1;
                                switch ((String) ((RadioButton) typeGroup.getChildAt(d.t.JsonUtil.getCheckedIndex(typeGroup))).getText()) {
                                    case "\u5904\u7406\u54c1":
                                        selectedIndex = 2;
                                        break;
                                    case "\u6b63\u5e38\u54c1":
                                        selectedIndex = 1;
                                        break;
                                    case "\u9000\u8d27\u54c1":
                                        selectedIndex = 3;
                                        break;
                                    case "\u9000\u8d27\u7533\u8bf7":
                                        selectedIndex = 0;
                                        break;
                                    default:
                                        break;
                                }
                                int storeType;
                                switch (selectedIndex) {
                                    case 0:
                                    case 1:
                                        storeType = 1;
                                        break;
                                    case 2:
                                        storeType = 2;
                                        break;
                                    case 3:
                                        storeType = 3;
                                        break;
                                    default:
                                        storeType = 0;
                                        break;
                                }
                                if (storeType == 1) {
                                    warehouseId = UserSession.companyId;
                                } else if (storeType == 2) {
                                    warehouseId = UserSession.salesmanId;
                                } else if (storeType == 3) {
                                    warehouseId = UserSession.divisionId;
                                } else {
                                    warehouseId = GuidHelper.emptyGuid();
                                }
                            } else {
                                warehouseId = GuidHelper.emptyGuid();
                            }
                            // subType stays the empty id in this branch and is bound to both
                            // category placeholders; the produce date column is A.SCRQ in batch
                            // mode and a fixed date literal otherwise.
                            UUID subType = GuidHelper.emptyGuid();
                            String produceDateColumn = " A.SCRQ ";
                            ResultSet queried;
                            // An empty CPLBMC reads all records of type 310; otherwise CPLBMC is
                            // parsed as a date and only records with RQ strictly after start and
                            // strictly before start plus one day are read.
                            if (TextUtils.isEmpty(rs)) {
                                queried = DbUtils.queryHelper(ValueHelper.appendAndBuild(ValueHelper.newBuilder("SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,  C.ZLHSBL ProductConvertRate, "),
                                        !UserSession.batchMode ? " '2000-01-01' " : produceDateColumn,
                                        " ProduceDate,0 SaleType,0 Quantity,'' XSQuantity,0 Price,C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType,  DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS,  0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,c.zjhsbl,c.zdsj,c.zgsj,'' bz    ,c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjm zjm,c.zjtm zjtm,c.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F .jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, 0 sfbs,A.ywycbj ywycbj, C.SPSX spsx    FROM XS_CKCB A  INNER JOIN XS_CKZB B ON A.CKZBID = B.ID  inner join xs_cpda C ON A.CPID = C.ID  INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0   INNER JOIN XS_PP D ON D.ID = DY.PPID  LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid left join xs_cplb g on g.id = c.cplbid  WHERE  B.CKLXID = ?  AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') and (B.CKCKID = ? OR ? = '00000000-0000-0000-0000-000000000000') order by productName COLLATE LOCALIZED asc"),
                                        new String[]{String.valueOf(310), subType.toString(),
                                                subType.toString(), warehouseId.toString(), warehouseId.toString()});
                            } else {
                                Date start = DateUtils.parseDate(rs);
                                Date end = DateUtils.addDays(start, 1);
                                queried = DbUtils.queryHelper(ValueHelper.appendAndBuild(ValueHelper.newBuilder("SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,  C.ZLHSBL ProductConvertRate, "),
                                        !UserSession.batchMode ? " '2000-01-01' " : produceDateColumn,
                                        " ProduceDate,0 SaleType,0 Quantity,'' XSQuantity,0 Price,C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType,  DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS,  0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,c.zjhsbl,c.zdsj,c.zgsj,'' bz    ,c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjm zjm,c.zjtm zjtm,c.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F .jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, 0 sfbs,A.ywycbj ywycbj,C.SPSX spsx    FROM XS_CKCB A  INNER JOIN XS_CKZB B ON A.CKZBID = B.ID  inner join xs_cpda C ON A.CPID = C.ID  INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0   INNER JOIN XS_PP D ON D.ID = DY.PPID  LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid left join xs_cplb g on g.id = c.cplbid  WHERE  B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') and (B.CKCKID = ? OR ? = '00000000-0000-0000-0000-000000000000') order by productName COLLATE LOCALIZED asc"),
                                        new String[]{String.valueOf(310), DateUtils.formatDate(start),
                                                DateUtils.formatDate(end), subType.toString(), subType.toString(),
                                                warehouseId.toString(), warehouseId.toString()});
                            }
                            submodel = queried.getTable(0);
                        } else {
                            // Remaining ids go to findProducts with an empty keyword and the
                            // skipStockCheck flag.
                            submodel = SalesQueries.findProducts("", host.currentType, host.currentSubType, host.currentWarehouseId, UserSession.skipStockCheck);
                        }
                        // 查询出的产品数量与金额初始为0
                        for (Row submodelRow : submodel.rows) {
                            submodelRow.values[submodelRow.table.getFieldIndex("Quantity")] = "0";
                            submodelRow.values[submodelRow.table.getFieldIndex("amount")] = "0";
                        }
                        // Because quantities and amounts were zeroed first, only rows linked to
                        // cart rows by mergeEditedRows show a quantity.
                        host.mergeEditedRows(submodel);
                    }
                    // The adapter keeps the whole table as data and its rows as items, and is set
                    // on the list again to rebind it.
                    DelayBindRecyclerView.RecyclerAdapter recyclerAdapter = host.productAdapter;
                    recyclerAdapter.data = submodel;
                    recyclerAdapter.setItems(submodel.rows);
                    host.productList.setAdapter(host.productAdapter);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Host handed to the load dialog: the dialog loads the return records into this fragment.
     */
    public static class BackGoodsHostImpl implements BackGoodsDialog.BackGoodsHost {
        /**
         * The fragment reference is the only state; the dialog reaches the fragment's fields and
         * methods through it.
         */
        public final ReturnOrderFragment fragment;

        public BackGoodsHostImpl(ReturnOrderFragment fragment) {
            this.fragment = fragment;
        }
    }
}
