/*
 * Runs a stock-count screen in which the user picks one of three warehouse tabs, browses
 * categories or scans barcodes, and enters counted quantities that are kept per tab in
 * warehouseData. Selection handlers set selectedProductId and selectedCategoryId and then call
 * requestReload, which posts message 0 to CountHandler. On the main looper, that handler queries
 * the products, copies in already entered quantities and calls mergeRows before handing the rows
 * to recyclerAdapter. refreshCounts recomputes the badges and unit totals, and onMessage turns a
 * scanned code into product rows through bindProducts. saveStockCount accepts data from only one
 * warehouse, builds a printable text, stores and uploads the order, optionally prints, and then
 * closes the fragment.
 */
package app.stocktake;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.PrintQueue;
import app.util2.UiHelper;
import app.adapter.ItemAdapter;
import app.adapter.LoggingArrayAdapter;
import app.adapter.SaleProductRecyclerAdapter;
import app.sales.GiftUnit;
import app.sales.SalesOrderHeader;
import app.sales.SalesSummary;
import app.sales.SearchHistory;
import app.sales.Warehouse;
import app.sales.query.SalesOrderStore;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.config.AppConfig;
import app.config.ResultChecker;
import app.config.UserSession;
import app.ui.dialog.ThreeButtonDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.ui.list.SaleItemView11;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.UUID;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

public class StockCountFragment extends BaseFragment {
    public Button cancelButton;
    public Button submitButton;
    public Button printButton;
    public StatisticsQuantityView statsView;
    /**
     * Index of the active warehouse tab; it selects the table in warehouseData, the radio child in
     * warehouseTabs and the slot in badges, and 0, 1 and 2 map to UserSession.companyId,
     * salesmanId and divisionId.
     */
    public int selectedTab = 0;
    /**
     * Holds one Table of entered count rows per warehouse tab; reloadData counts the rows of every
     * table, and saveStockCount refuses to save when more than one table has rows.
     */
    public ResultSet warehouseData = new ResultSet();
    public LoggingArrayAdapter productAdapter;
    public ListView productList;
    public DelayBindRecyclerView recyclerView;
    public ItemAdapter categoryAdapter;
    public SaleProductRecyclerAdapter recyclerAdapter;
    public Table templateTable;
    public RadioGroup warehouseTabs;
    public RadioButton tabMainWarehouse;
    public RadioButton tabSecondWarehouse;
    public RadioButton tabThirdWarehouse;
    public BadgeView totalBadge;
    public FrameLayout productPanel;
    public TextView countLabel;
    /**
     * Warehouse whose stock is queried and saved; it is reassigned from the selected tab in
     * onWarehouseChanged and again in saveStockCount.
     */
    public UUID warehouseId = GuidHelper.emptyGuid();
    public Button scanButton;
    public Button actionButton;
    public ImageView cartIcon;
    public ImageView searchIcon;
    public ImageView closeSearchIcon;
    public Bitmap cartBitmap = null;
    public EditTextDelayOnChanged searchInput;
    public RelativeLayout headerBar;
    public RelativeLayout searchBar;
    public RelativeLayout toolbarContainer;
    public ScrollView scrollView;
    public ConstraintLayout cartContainer;
    /**
     * Position of the tapped side-list row, or -1 for none; onCategorySelected reads its parent
     * row from this position, so it must be set by onProductTagClick first.
     */
    public int selectedRow = -1;
    /**
     * Together with selectedCategoryId, this decides in CountHandler case 0 what the product list
     * shows; when both are the empty GUID, the list is emptied.
     */
    public UUID selectedProductId = GuidHelper.emptyGuid();
    public UUID selectedCategoryId = GuidHelper.emptyGuid();
    public TextView titleLabel;
    /**
     * Handler bound to the main looper; background work and requestReload reach the UI only
     * through the message codes it handles.
     */
    public CountHandler messageHandler = new CountHandler(this);
    public PopupMenu toolbarMenu = null;
    /**
     * Toggled from the print menu item; when true, the saved record is flagged 2 instead of 1 and
     * the report is sent to the printer after saving.
     */
    public boolean printEnabled = false;
    public HotKeyView loadingView;
    public ConstraintLayout detailPanel;
    /**
     * Generated once per fragment instance and passed to SalesOrderStore.buildOrder, so every save
     * from this instance uses the same order id.
     */
    public UUID orderId = GuidHelper.generateGuidNow();
    public FragmentManager dialog;
    public FlyAnimator flyAnimator = null;
    /**
     * Creates flyAnimator lazily on the first arrival, between cartContainer and cartIcon, then
     * reuses it to animate each arriving view toward the cart.
     */
    public FlyAnimator.ArrivalListener searchCallback = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View receiver) {
            if (flyAnimator == null) {
                flyAnimator = new FlyAnimator(activity, cartContainer, cartIcon);
            }
            flyAnimator.animateToTarget(receiver);
        }
    };
    /**
     * One badge per warehouse tab, indexed by selectedTab, so its length must match the three
     * cases mapped to warehouse ids.
     */
    public BadgeView[] badges = new BadgeView[3];
    /**
     * Set by saveIfRequested before saving and cleared on every failure path in saveStockCount, so
     * a second save cannot start while one is running.
     */
    public boolean saving = false;
    public ImageView backIcon;
    public GiftUnit scanTask = null;

    /**
     * Looks up the current user's permission row for a fixed function UUID; a missing row counts
     * as permitted, otherwise the result is the row's Field1 flag.
     */
    public static boolean hasValidConfig() {
        UUID fnCode = UUID.fromString("465E0598-0FB6-4EFC-9013-3EE7A943F0A3");
        Row r = SalesQueries.fetchUserCdPermission(UserSession.userId, fnCode);
        return r == null || r.getBoolean("Field1");
    }

    /**
     * Shows scan results: it highlights the uuidEpsilon entry in the side list, copies entered
     * quantities into matching result rows, merges in extra entered rows and closes the category
     * panel.
     */
    public final void bindProducts(Table table) {
        {
            // Picks the first side-list row whose ID equals AppConfig.uuidEpsilon, so the side
            // list shows which entry the scan results are shown under.
            for (int i = 0; i < productAdapter.getCount(); i++) {
                Row pr = productAdapter.getItem(i);
                if (pr.getUuid(pr.table.getFieldIndex("ID")).compareTo(AppConfig.uuidEpsilon) == 0) {
                    productAdapter.selectedPosition = i;
                    break;
                }
            }
            productAdapter.filterText = "1";
            productAdapter.notifyDataSetChanged();
            Table tab1 = warehouseData.getTable(selectedTab);
            // Copies the counted Quantity from entered rows of the current tab into the first
            // result row with the same ProductID and ProduceDate; the category filter is skipped
            // when selectedCategoryId is uuidEpsilon.
            for (Row row2 : tab1.rows) {
                if (row2.getUuid(row2.table.getFieldIndex("CPLBID")).compareTo(selectedCategoryId) == 0 || selectedCategoryId.compareTo(AppConfig.uuidEpsilon) == 0) {
                    for (Row row3 : table.rows) {
                        if (row2.getUuid(row2.table.getFieldIndex("ProductID")).compareTo(row3.getUuid(row3.table.getFieldIndex("ProductID"))) == 0
                                && row2.getString(row2.table.getFieldIndex("ProduceDate")).equals(row3.getString(row3.table.getFieldIndex("ProduceDate")))) {
                            String qty = row2.getString(row2.table.getFieldIndex("Quantity"));
                            row3.values[row3.table.getFieldIndex("Quantity")] = qty;
                            break;
                        }
                    }
                }
            }
            // mergeRows runs after the quantity copy and adds entered rows whose produce date has
            // no matching result row, so every entered batch of a scanned product appears.
            mergeRows(table);
            recyclerAdapter.data = table;
            recyclerAdapter.setItems(table.rows);
            recyclerAdapter.notifyDataSetChanged();
            // The second-level category panel is hidden so the scan results are visible.
            productPanel.setVisibility(View.GONE);
        }
    }

    /**
     * For each entered row in the current tab, finds the first result row with the same ProductId,
     * fills it in place when the ProduceDate matches and it is not yet linked, and otherwise
     * inserts a copy right after it.
     */
    public void mergeRows(Table table) {
        // 根据产品把已录入的信息合并至搜索结果中
        Table tab1 = warehouseData.getTable(selectedTab);
        for (Row row2 : tab1.rows) {
            // Index of the first result row with a matching ProductId, or -1 when the product is
            // absent; entered rows for absent products are not added.
            int primaryIndex2 = -1;
            int index = -1;
            for (Row row3 : table.rows) {
                index++;
                UUID uuid = row3.getUuid(row3.table.getFieldIndex("ProductId"));
                if (ValueHelper.uuidFieldEquals(row2.table, "ProductId", row2, uuid)) {
                    primaryIndex2 = index;
                    break;
                }
            }
            if (primaryIndex2 != -1) {
                Row row3 = table.getRow(primaryIndex2);
                boolean equal = false;
                UUID uuid = row3.getUuid(row3.table.getFieldIndex("ProductId"));
                if (ValueHelper.uuidFieldEquals(row2.table, "ProductId", row2, uuid)) {
                    String produceDate = row3.getString(row3.table.getFieldIndex("ProduceDate"));
                    if (ValueHelper.fieldEqualsReversed(row2.table, "ProduceDate", row2, produceDate)) {
                        equal = true;
                    }
                }
                // The "editrow" extra marks a result row already filled from an entered row. For
                // example, entered rows for product P with dates d1 and d2, and a result row P/d1
                // at index 3, give this: the first fills index 3, and the second finds index 3
                // again, sees it linked and inserts at index 4.
                if (equal && row3.getExtra("editrow") == null) {
                    SaleItemView11.copyRowFields(row2, row3);
                    // The rowid of the entered row is carried over so the result row refers to the
                    // same stored line.
                    Object rowId = row2.getValue(row2.table.getFieldIndex("rowid"));
                    row3.setValue(row3.table.getFieldIndex("rowid"), rowId);
                } else {
                    row3 = table.newRow();
                    SaleItemView11.copyRowFields(row2, row3);
                    // Each extra row is inserted at primaryIndex2 + 1 because the search always
                    // stops at the first match; a later extra row for the same product therefore
                    // lands above earlier inserted ones.
                    table.insertRow(row3, primaryIndex2 + 1);
                }
                // Links the result row to its entered row so later edits can reach it, and so
                // further entered rows for the same product take the insert branch.
                row3.extras.put("editrow", row2);
            }
        }
    }

    @Override
    public void onMessage(String result) {
        // An empty scan result plays only a beep and queries nothing.
        if (result.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }

        UUID sale = warehouseId;
        // The builder holds the product ids matched by the code; when it is empty, an empty table
        // is used, and the code is reported as unregistered below.
        StringBuilder sb = SalesQueries.findProductIdsByCode(result);
        Table pt;
        if (sb.length() <= 0) {
            pt = new Table();
        } else {
            // The id list is appended twice: once to match products by A.ID, and once to match
            // items whose zcpid is in the list with dkwlx 2203. The stock join uses warehouseId as
            // its parameter, and ifnull gives products without stock rows a fixed fallback produce
            // date.
            pt = DbUtils.queryHelper(
                    ValueHelper.appendDoubleBuilder(sb,
                            ValueHelper.newBuilder("SELECT 0 RowId," + "A.[ID] ProductId," + "A.[CPMC] ProductName," + "A.[GGXH] ProductModel," + "ifnull(kc.scrq, '2000-01-01') ProduceDate,"
                                    + "A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,"
                                    + "A.[ZLHSBL] ProductConvertRate," + "0 SaleType,0 Quantity, ''XSQuantity,A.CPMC ProductNameOld,0 ConsignmentType, " + "E.PPID BrandId,F.PPMC BrandName," + "'' PromotionID, "
                                    + "A.cplbid as cplbid, '' bz," + "a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl, 0 sfpd," + "b.flbid flbid, 0 DSL,0 ZSL,0 XSL\n"
                                    + "FROM [XS_CPDA] A LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID "
                                    + "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " + "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                                    + "LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid "
                                    + "INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 "
                                    + " INNER JOIN XS_PP F ON F.ID = E.PPID " + "left join xs_kc  kc on kc.cpid = a.id and kc.ckid = ?"
                                    + "WHERE A.SFZF = 0 AND A.SPSX = 0 AND NOT(A.DKWLX = 2202 AND A.SFFKWGLKC ='1') AND NOT(A.DKWLX = 2203 AND A.SFFKWGLKC = '0') AND A.ID IN ("),
                            ") or (a.zcpid in (", ") and a.dkwlx = 2203)  order by A.CPMC,A.GGXH COLLATE LOCALIZED asc "),
                            new String[]{sale.toString()}).getTable(0);
        }
        // No matching product shows a toast with the scanned code and plays the error sound.
        if (pt.getRowCount() <= 0) {
            UiHelper.showToast(result + "条码未注册");
            UiHelper.playSound(R.raw.error);
            return;
        }
        bindProducts(pt);
    }

    /**
     * On leaving, counts the entered rows across all tabs; with none, it closes at once, otherwise
     * it asks whether to keep the draft.
     */
    @Override
    public void reloadData() {
        int rowCount = 0;
        for (Table table : warehouseData.tables) {
            rowCount += table.getRowCount();
        }
        if (rowCount > 0) {
            ThreeButtonDialog dlg = new ThreeButtonDialog(activity);
            dlg.titleText = "有正在编辑的产品，您要进行挂单吗？";
            dlg.contentText = "  挂单后，再返还本界面仍然保留您现在输入的单据内容?";
            dlg.leftText = "挂单";
            dlg.middleText = "不挂单";
            dlg.rightText = "再看看";
            dlg.listener = new ThreeButtonDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(int which) {
                    switch (which) {

                        // Button 0 keeps the draft by recording this fragment as the route record,
                        // button 1 clears the record before closing, and button 2 leaves the
                        // screen open.
                        case 0:
                            AppConfig.setRouteRecord(StockCountFragment.this);
                            activity.finishFragment(false, "", true);
                            break;
                        case 1:
                            AppConfig.setRouteRecord((StockCountFragment) null);
                            activity.finishFragment(false, "", true);
                            break;
                        case 2:
                        default:
                            break;
                    }
                }
            };
            dlg.show();
        } else {
            activity.finishFragment(false, "", true);
        }
    }

    public void refreshCounts() {
        // On a pool thread, marks each side-list row "tip" when any entered row of the current tab
        // has the same flbid and a quantity above 0, then posts message 6 so the list redraws on
        // the main thread.
        CurrentApplication.threadPool.execute(() -> {
            Table productTable = productAdapter.dataSet;
            int productCount = productTable.getRowCount();

            Table warehouseTable = warehouseData.getTable(selectedTab);
            int warehouseRowCount = warehouseTable.getRowCount();
            for (int i = 0; i < productCount; i++) {
                Row pr = productTable.getRow(i);
                pr.setBoolean("tip", false);
                String cplbid = pr.getString(pr.table.getFieldIndex("id"));
                for (int j = 0; j < warehouseRowCount; j++) {
                    // 循环期间warehouseTable可能会被其它线程修改
                    if (warehouseRowCount != warehouseTable.getRowCount()) {
                        break;
                    }
                    Row wr = warehouseTable.getRow(j);
                    String fid = wr.getString(wr.table.getFieldIndex("flbid"));
                    if (cplbid.equals(fid) && wr.getInt(wr.table.getFieldIndex("quantity")) > 0) {
                        pr.setBoolean("tip", true);
                        break;
                    }
                }
            }
            messageHandler.sendEmptyMessage(6);
        });

        // itemCount counts entered rows across all tabs, while the big, middle and small totals
        // add up only the selected tab.
        int tabCount = warehouseData.getTableCount();
        int itemCount = 0;
        int bigCount = 0;
        int midCount = 0;
        int smallCount = 0;
        //显示总条数
        for (int i = 0; i < tabCount; i++) {
            Table table = warehouseData.getTable(i);
            int rowCount = table.getRowCount();
            for (int j = 0; j < rowCount; j++) {
                Row r = table.getRow(j);

                //只显示本仓库数据合计
                if (i == selectedTab) {
                    // 计算件、中、小数量
                    int qty2 = r.getInt(r.table.getFieldIndex("Quantity"));
                    int hsbl = r.getInt(r.table.getFieldIndex("ProductConvertRate"));
                    int zjhsbl = r.getInt(r.table.getFieldIndex("zjhsbl"));
                    // Splits a quantity into units. With Quantity 25, ProductConvertRate 12 and
                    // zjhsbl 0, bid is 2, mid is 0 and sid is 25 - 24 = 1; with a rate of 1, bid
                    // is forced to 0, so all 25 stay small units.
                    int bid = qty2 / hsbl;
                    if (hsbl == 1) {
                        bid = 0;
                    }
                    int mid;
                    // A middle unit count is computed only when the product defines a positive
                    // middle conversion rate (zjhsbl); otherwise everything beyond big units is
                    // small units.
                    if (zjhsbl > 0) {
                        mid = ValueHelper.middleUnitCount(bid, hsbl, qty2, zjhsbl);
                    } else {
                        mid = 0;
                    }
                    int sid = qty2 - hsbl * bid - zjhsbl * mid;

                    bigCount += bid;
                    midCount += mid;
                    smallCount += sid;
                }
                ++itemCount;
            }
        }

        // The total badge and the current tab's badge both show the all-tab row count, and they
        // are hidden when it is 0.
        BadgeView bv = totalBadge;
        if (itemCount > 0) {
            bv.setText(String.valueOf(itemCount));
            totalBadge.show();
        } else {
            bv.hide();
        }

        //购物车
        updateCartIcon();

        //设置仓库
        int tabIndex = selectedTab;
        BadgeView[] badges = this.badges;
        if (itemCount > 0) {
            badges[tabIndex].setText(String.valueOf(itemCount));
            this.badges[tabIndex].show();
        } else {
            badges[tabIndex].hide();
        }
        // The statistics view shows the selected tab's unit totals, while countLabel shows the
        // same all-tab row count that saveStockCount later compares with "0".
        statsView.setQuantities(String.valueOf(bigCount), String.valueOf(midCount), String.valueOf(smallCount));
        countLabel.setText(String.valueOf(itemCount));
    }

    public final void showCartPanel() {
        // Loads the hot keys before showing the detail panel, which onSearchFocusChange opens
        // while the search box is focused and empty.
        loadingView.loadHotKeys();
        detailPanel.setVisibility(View.VISIBLE);
    }

    public void saveStockCount() {
        // Accepts the save only if at most one warehouse table has rows; for example, row counts
        // 3, 0, 2 fail at the third table because tableCount was already set by the first.
        boolean accept = true;
        int tableCount = 0;
        for (Table table : warehouseData.tables) {
            if (table.getRowCount() > 0 && tableCount != 0) {
                accept = false;
                break;
            }
            if (table.getRowCount() > 0) {
                tableCount = 1;
            }
        }
        if (!accept) {
            UiHelper.showMessage(activity, "只能盘点一个仓库！请重新修改数据", new Object[0]);
            // saving is cleared on rejection so the user can fix the data and submit again.
            saving = false;
            return;
        }
        UiHelper.showLoading(activity, "库存盘点", "正在保存单据。。。");

        StringBuilder sb = new StringBuilder();

        boolean printCount = true;
        // 获取打印模板配置
        Table cfg = SalesQueries.loadPrintModel(1);
        if (cfg.getRowCount() > 0) {
            Row r = cfg.getRow(0);
            Table t = null;
            try {
                t = new ResultSet("{\"table\":" + r.getString(r.table.getFieldIndex("mbpz")) + "}").getTable(0);
            } catch (Exception e) {
            }
            if (t != null) {
                boolean std = r.getBoolean("sfgsh");
                Row barCodeRow = t.findRow("name", "条码");
                if (barCodeRow != null) {
                    barCodeRow.getInt(barCodeRow.table.getFieldIndex("type"));
                }
                Row printCountRow = t.findRow("name", "标题信息");
                if (printCountRow != null) {
                    printCountRow.getString(printCountRow.table.getFieldIndex("type"));
                }
                Row customerLocationRow = t.findRow("name", "打印次数");
                // The print-count line is printed when the template has no such entry or that
                // entry's type is 1.
                printCount = customerLocationRow == null || customerLocationRow.getInt(customerLocationRow.table.getFieldIndex("type")) == 1;
                Row produceDateRow = t.findRow("name", "客户地址");
                if (produceDateRow != null) {
                    produceDateRow.getInt(produceDateRow.table.getFieldIndex("type"));
                }
                Row basePriceRow = t.findRow("name", "产期");
                if (basePriceRow != null) {
                    basePriceRow.getInt(basePriceRow.table.getFieldIndex("type"));
                }
                Row commonBarCodeRow = t.findRow("name", "建议零售价");
                if (commonBarCodeRow != null) {
                    commonBarCodeRow.getInt(commonBarCodeRow.table.getFieldIndex("type"));
                }
                Row unitListRow = t.findRow("name", "保质期");
                if (unitListRow != null) {
                    unitListRow.getInt(unitListRow.table.getFieldIndex("type"));
                }
                Row advQtyRow = t.findRow("name", "订货剩余量");
                if (advQtyRow == null) {
                    advQtyRow = t.findRow("name", "订还货剩余量");
                }
                if (advQtyRow != null) {
                    advQtyRow.getInt(advQtyRow.table.getFieldIndex("type"));
                }

                Row originRow = t.findRow("name", "产地");
                if (originRow != null) {
                    originRow.getInt(originRow.table.getFieldIndex("type"));
                }

                Row balanceAmtRow = t.findRow("name", "客户余额");
                if (balanceAmtRow != null) {
                    balanceAmtRow.getInt(balanceAmtRow.table.getFieldIndex("type"));
                }
                Row balanceSummaryRow = t.findRow("name", "客户余额明细");
                if (balanceSummaryRow != null) {
                    balanceSummaryRow.getInt(balanceSummaryRow.table.getFieldIndex("type"));
                }
                Row triggerQtyRow = t.findRow("name", "客户订货剩余量");
                if (triggerQtyRow == null) {
                    triggerQtyRow = t.findRow("name", "客户订还货剩余量");
                }
                if (triggerQtyRow != null) {
                    triggerQtyRow.getInt(triggerQtyRow.table.getFieldIndex("type"));
                }
                Row specRow = t.findRow("name", "规格型号");
                if (specRow != null) {
                    specRow.getInt(specRow.table.getFieldIndex("type"));
                }
                Row pointsRow = t.findRow("name", "客户积分");
                if (pointsRow != null) {
                    pointsRow.getInt(pointsRow.table.getFieldIndex("type"));
                }
                Row giftValueRow = t.findRow("name", "打印赠品价值");
                if (giftValueRow != null) {
                    giftValueRow.getInt(giftValueRow.table.getFieldIndex("type"));
                }
            }
        }
        try {
            // The warehouse is derived again from the selected tab, so the saved order and header
            // use the tab whose rows are being saved.
            switch (selectedTab) {
                case 0:
                    warehouseId = UserSession.companyId;
                    break;
                case 1:
                    warehouseId = UserSession.salesmanId;
                    break;
                case 2:
                    warehouseId = UserSession.divisionId;
                    break;
            }
            Warehouse warehouse = Warehouse.loadById(warehouseId);
            String warehouseName = warehouse.warehouseName;
            // The header holds the centered ticket header, the centered title, the warehouse name
            // and the current time, each line ending in CRLF.
            sb.append(String.format(
                    "\r\n%1$s\r\n%2$s\r\n"//%3显示仓库%4时间
                            + "盘点仓库：%3$s \r\n" + "盘点时间：%4$s\r\n",
                    UiHelper.centerTextDefault(AppConfig.getTicketHeader()), UiHelper.centerTextDefault("库存盘点单"), warehouseName, DateUtils.getNowDateTime()));

            if (printCount) {
                // Placeholder replaced after saving with the print time and the print number; the
                // stored record text still contains it because it is saved before the replacement.
                sb.append("{打印次数}");
            }
            sb.append(UiHelper.centerTextWith("", "="));//内容之间以等号/横杠隔开
            sb.append("\r\n");
            sb.append("商品名称，规格，生产日期，数 量，备注");
            sb.append("\r\n");
            // The counted-section heading is printed only when countLabel shows a row count other
            // than "0".
            if (!countLabel.getText().toString().equals("0")) {
                sb.append(UiHelper.centerTextWith("（已盘产品）", "-"));
                sb.append("\r\n");
            }

            boolean printTip = true;
            Table table = warehouseData.getTable(selectedTab);
            //序号
            int rowIndex = 1;
            for (final Row posLineRow : table.rows) {
                // At the first row whose sfpd is false, the not-yet-counted heading is printed
                // once and numbering restarts at 1.
                if (!posLineRow.getBoolean("sfpd") && printTip) {
                    sb.append(UiHelper.centerTextWith("(未盘产品)", "-") + "\r\n");
                    rowIndex = 1;
                    printTip = false;
                }
                //显示序号
                String num = (rowIndex < 10) ? ("0" + rowIndex) : (rowIndex + "");
                int qty = posLineRow.getInt(posLineRow.table.getFieldIndex("Quantity"));
                int hsbl = posLineRow.getInt(posLineRow.table.getFieldIndex("ProductConvertRate"));
                String bidUnit = posLineRow.getString(posLineRow.table.getFieldIndex("ProductBigUnitName"));
                String sidUnit = posLineRow.getString(posLineRow.table.getFieldIndex("ProductSmallUnitName"));
                String quantity = "，" + SalesQueries.formatQuantityTwoUnits(qty, hsbl, bidUnit, sidUnit);
                // For rows not yet counted, the quantity column is left empty unless
                // UserSession.isCustomerMode is set.
                if (!posLineRow.getBoolean("sfpd") && !UserSession.isCustomerMode) {
                    // 未盘产品且不显示库存时不打印数量
                    quantity = "";
                }
                String postil = posLineRow.getString(posLineRow.table.getFieldIndex("bz"));
                // A note (bz), when present, is appended after a full-width comma; an empty note
                // adds nothing.
                String color = postil.isEmpty() ? "" : ("，" + postil);
                sb.append(String.format(
                        "%1$s %2$s" + "，%3$s" + "，%4$s%5$s%6$s\r\n",
                        num, posLineRow.getString(posLineRow.table.getFieldIndex("ProductName")), posLineRow.getString(posLineRow.table.getFieldIndex("ProductModel")),
                        posLineRow.getString(posLineRow.table.getFieldIndex("ProduceDate")),
                        quantity, color));
                rowIndex++;
            }
            // The footer leaves the remark empty and prints UserSession.sessionKey as the person
            // who did the count.
            sb.append(String.format(UiHelper.centerTextWith("", "=") + "\r\n" + "整单备注：%1$s\r\n" + "盘点人：%2$s\r\n" + UiHelper.centerTextWith("", "=") + "\r\n", "", UserSession.sessionKey));


            // 保存单据
            SalesQueries.insertDjnrRecord(UserSession.salesmanGuid, UserSession.lastErrorMessage, sb.toString(), "库存盘点单", printEnabled ? 2 : 1, "", GuidHelper.emptyGuid());
            SalesOrderStore store = new SalesOrderStore();
            SalesOrderHeader order = SalesOrderStore.buildOrder(orderId, UserSession.currentAccountId, warehouseId, UserSession.salesmanGuid, UserSession.sessionKey, "", warehouseData.getTable(selectedTab), false);
            // saveOrder runs whether or not the upload succeeds; only a successful upload marks
            // the order and each line as posted before it is saved.
            if (store.uploadOrder(order)) {
                order.isUploaded = true;
                for (SalesSummary summaryItem : order.lines) {
                    summaryItem.posted = true;
                }
            }
            store.saveOrder(order);
        } catch (Exception e) {
            // Any failure while building or saving shows the exception text, closes the progress
            // dialog and clears saving so the save can be retried.
            UiHelper.showMessage(activity, ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("数据保存出错！")), new Object[0]);
            UiHelper.dismissProgress();
            saving = false;
            return;
        }
        // Only the report sent to the printer gets the print time and "first print" line in place
        // of the placeholder.
        sb = new StringBuilder(sb.toString().replace("{打印次数}",
                ValueHelper.newBuilder("打印时间：").append(DateUtils.getNowDateTime()).append("  第1次打印\r\n").toString()));
        String report = sb.toString();
        if (printEnabled) {
            UiHelper.showProgress("正在打印库存盘点单。。。");
            try {
                PrintQueue.reset();
                UiHelper.showPrintJob(activity, report, AppConfig.getPrinterMac(), true, 1, false);
            } catch (Exception ex) {
                UiHelper.showMessage(activity, "数据提交成功，但是打印失败！可能是打印机没有开启或尚未进行打印机配置，请到【打印机配置】中进行设置", new Object[0]);
                activity.runOnUiThread(() -> activity.finishFragment(false, "", true));
                UiHelper.dismissProgress();
                return;
            }
        }
        UiHelper.dismissProgress();
        UiHelper.showToast("数据保存成功！");
        submitButton.setEnabled(true);
        // After a successful save, background sync and upload are started.
        SyncManager.start();
        UploadManager.start2();

        // The route record is cleared so no draft of this screen is offered again, listeners are
        // told about a new order, and the fragment closes on the UI thread.
        AppConfig.setRouteRecord((StockCountFragment) null);
        this.sendBroadcastAction("action_new_order", null);
        activity.runOnUiThread(() -> activity.finishFragment(false, "", true));
    }

    public void onProductTagClick(View v) {
        // The side-list position comes from the view's tag and is kept in selectedRow for
        // onCategorySelected.
        int position = (Integer) v.getTag();
        selectedRow = position;
        Row rowData = productAdapter.getItem(position);
        if (rowData == null) {
            return;
        }
        UUID uuid = rowData.getUuid(rowData.table.getFieldIndex("id"));
        // Search history for key "cpcx_pd" is passed with the tapped row's id and the warehouse to
        // load that row's child categories.
        String[] strings = SalesQueries.findSearchHistory("cpcx_pd");
        Table categoryTable = SalesQueries.queryStockCategories(uuid, warehouseId, strings);
        // 检测各子类是否需要显示已有产品红点
        Table tab = warehouseData.getTable(selectedTab);
        // Each child category is marked "tip" when an entered row of the current tab has that
        // cplbid and a quantity above 0.
        for (int i = 0; i < categoryTable.getRowCount(); i++) {
            Row r = categoryTable.getRow(i);
            // 初始为不显示
            r.setBoolean("tip", false);
            String cplbid = r.getString(r.table.getFieldIndex("id"));
            for (Row tabr : tab.rows) {
                if (ValueHelper.fieldEqualsReversed(tabr.table, "cplbid", tabr, cplbid) && (tabr.getInt(tabr.table.getFieldIndex("quantity")) > 0)) {
                    // 仓库中若有当前类别的产品则红点显示
                    r.setBoolean("tip", true);
                    break;
                }
            }
        }
        // The tapped row is highlighted, the child list is refilled with its first entry selected,
        // and the panel is shown.
        productAdapter.selectedPosition = position;
        categoryAdapter.selectedPosition = 0;
        categoryAdapter.clear();
        categoryAdapter.addAll(categoryTable.rows);
        categoryAdapter.notifyDataSetChanged();
        productPanel.setVisibility(View.VISIBLE);
        // 默认选中第一个列
        Row row2 = (Row) categoryAdapter.getItem(0);
        // The side list's filterText becomes the first child's CPLBMC, and the reload below uses
        // the tapped row and that first child.
        productAdapter.filterText = row2.getString(row2.table.getFieldIndex("CPLBMC"));
        productAdapter.notifyDataSetChanged();
        selectedProductId = rowData.getUuid(rowData.table.getFieldIndex("id"));
        selectedCategoryId = row2.getUuid(row2.table.getFieldIndex("id"));
        requestReload();
    }

    //搜索框焦点变化
    public void onSearchFocusChange(View v, boolean hasFocus) {
        // Without a search input there is nothing to react to.
        EditTextDelayOnChanged changed = searchInput;
        if (changed == null) {
            return;
        }
        // On focus, the activity is notified, and the detail panel opens only while the trimmed
        // text is empty.
        if (hasFocus) {
            activity.onSearchFocused();
            if (ValueHelper.editTrimmedLength(searchInput) <= 0) {
                showCartPanel();
            }
        } else {
            // On losing focus with non-empty text, the search is recorded under "cpcx_pd": a new
            // history row with use count 1, or the existing entry's count increased by 1.
            if (ValueHelper.editTrimmedLength(changed) > 0) {
                SearchHistory history = ValueHelper.createCounter(searchInput, "cpcx_pd");
                if (history == null) {
                    UUID uuid = ValueHelper.currentUuid();
                    String condition = ValueHelper.trimmedChangedText(searchInput);
                    ContentValues values = new ContentValues();
                    ValueHelper.putUuidValues(uuid, values, "id", "lx", "cpcx_pd");
                    ValueHelper.putValuesWithTime(values, "gjz", condition, "gxsj");
                    values.put("sypl", "1");
                    DbUtils.insert("xs_searchHistory", values);
                } else {
                    ValueHelper.setCounterSum(history.useCount, 1, history);
                }
            }
            // The detail panel is hidden whenever focus leaves, whether or not text was recorded.
            hideDetailPanel();
        }
    }

    /**
     * 切换库房
     */
    public void onWarehouseChanged(RadioGroup group, int checkedId) {
        // A tab change is refused while the current tab has entered rows; the previous radio is
        // checked again, so only one warehouse is counted at a time.
        if (selectedTab != -1) {
            RadioButton rb = (RadioButton) warehouseTabs.getChildAt(selectedTab);
            if (rb.getId() != checkedId && warehouseData.getTable(selectedTab).getRowCount() > 0) {
                UiHelper.showMessage(getActivity(), "库存盘点每次只能盘点一个仓库！", new Object[0]);
                JsonUtil.checkRadio(warehouseTabs, selectedTab);
                return;
            }
        }
        int childCount = warehouseTabs.getChildCount();
        // The checked radio's child index becomes selectedTab, and its warehouse id follows the
        // same 0, 1, 2 mapping used in saveStockCount.
        for (int i = 0; i < childCount; i++) {
            RadioButton tab = (RadioButton) warehouseTabs.getChildAt(i);
            if (tab.getId() == checkedId) {
                selectedTab = i;
                switch (i) {
                    case 0:
                        warehouseId = UserSession.companyId;
                        break;
                    case 1:
                        warehouseId = UserSession.salesmanId;
                        break;
                    case 2:
                        warehouseId = UserSession.divisionId;
                        break;
                }
            }
        }
        selectedRow = -1;
        //重载菜单
        Table sqlTable = SalesQueries.queryStockCategories(GuidHelper.emptyGuid(), warehouseId, (String[]) null);
        productAdapter.selectedPosition = 0;
        productAdapter.dataSet = sqlTable;
        productAdapter.clear();
        productAdapter.addAll(sqlTable.rows);
        productList.setAdapter(productAdapter);

        // The first side-list row becomes the selected product with no category, then the product
        // list is reloaded and the counts and badges are recomputed.
        Row r = productAdapter.getItem(0);
        selectedProductId = r.getUuid(r.table.getFieldIndex("id"));
        selectedCategoryId = GuidHelper.emptyGuid();

        requestReload();
        refreshCounts();

        //关闭三级菜单列表
        productPanel.setVisibility(View.GONE);
    }

    /**
     * 侧边主菜单的子名称
     */
    public void onCategorySelected(AdapterView adapterView, View view, int position, long id) {
        // Depends on selectedRow set by an earlier onProductTagClick; the parent row supplies
        // selectedProductId and the tapped child supplies the filter and category.
        Row parentData = productAdapter.getItem(selectedRow);

        //获取当前菜单行
        Row r = (Row) categoryAdapter.getItem(position);
        productAdapter.filterText = r.getString(r.table.getFieldIndex("CPLBMC"));
        productAdapter.notifyDataSetChanged();

        //设置当前行
        categoryAdapter.selectedPosition = position;
        categoryAdapter.notifyDataSetChanged();

        selectedProductId = parentData.getUuid(parentData.table.getFieldIndex("id"));
        selectedCategoryId = r.getUuid(r.table.getFieldIndex("id"));

        requestReload();

        //关闭三级菜单列表
        productPanel.setVisibility(View.GONE);
    }

    public boolean onMenuItemSelected(MenuItem menuItem, MenuItem sender) {
        int id = sender.getItemId();
        // Only the print-receipt item has an effect: its checked state flips and printEnabled is
        // set to the new state.
        if (id == R.id.miPrintReceipt) {
            menuItem.setChecked(printEnabled = !menuItem.isChecked());
        }
        return true;
    }

    /**
     * 保存
     */
    public void saveIfRequested(boolean queueOrder) {
        // Nothing happens unless a save is requested and none is running; saving is set before the
        // save so repeated taps are ignored.
        if (!queueOrder || saving) {
            return;
        }
        saving = true;
        saveStockCount();
    }

    public void onCloseListClick(View v) {
        productPanel.setVisibility(View.GONE);
    }


    @Override
    public void onShake() {
        // A shake vibrates the device and asks the activity for camera permission.
        UiHelper.vibrate2();//震动
        activity.requestCameraPermission();
    }

    public void requestReload() {
        // Message 0 reloads the product list on the main looper after this call returns.
        messageHandler.sendEmptyMessage(0);
    }

    //更新购物车显示状态
    public final void updateCartIcon() {
        // The fixed UUID here is the same one CountHandler uses to show entered rows, in which
        // case that branch sets cartBitmap itself; otherwise the icon shows a full cart when any
        // warehouse table has rows.
        if (!selectedProductId.toString().equals("10000000-0000-0000-0000-000000000000")) {
            if (new ResultChecker().hasAnyRow(warehouseData)) {
                cartIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_full));
            } else {
                cartIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart));
            }
        }
    }

    public final void hideDetailPanel() {
        // The detail panel may not exist yet, so null means there is nothing to hide.
        if (detailPanel == null) {
            return;
        }
        detailPanel.setVisibility(View.GONE);
    }

    //显示搜索框
    public final void showSearchBox() {
        // The search input is shown and focused, the search icon is swapped for the close icon,
        // and the soft keyboard is opened.
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();

        searchIcon.setVisibility(View.GONE);

        closeSearchIcon.setVisibility(View.VISIBLE);

        showSoftKeyboard(searchInput);
    }

    /**
     * Runs fragment updates on the main looper; a weak reference means a pending message does not
     * keep a closed fragment alive, and messages arriving after it is collected are dropped.
     */
    public static class CountHandler extends Handler {
        public WeakReference<StockCountFragment> activityRef = null;

        public CountHandler(StockCountFragment activity1) {
            super(Looper.getMainLooper());  //明确指定主线程的Looper
            activityRef = new WeakReference<>(activity1);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            final StockCountFragment activity1 = activityRef.get();
            if (activity1 == null) {
                return;
            }
            super.handleMessage(msg);


            // Message 0 reloads the product list, 1 parses text in the background and 6 only
            // redraws the side list.
            switch (msg.what) {
                case 0: // 重载商品列表
                    try {
                        // The adapter is pointed at the current warehouse and tab and made
                        // read-only before the branches below decide what it shows.
                        activity1.recyclerAdapter.saleId = activity1.warehouseId;
                        activity1.recyclerAdapter.selectSaleIndex(activity1.selectedTab);
                        activity1.recyclerAdapter.editable = false;
                        // With both the product and the category unset, the product list is shown
                        // empty.
                        if (activity1.selectedCategoryId.equals(GuidHelper.emptyGuid()) && activity1.selectedProductId.equals(GuidHelper.emptyGuid())) {
                            Table mBuffer = new Table();
                            activity1.recyclerAdapter.data = mBuffer;
                            activity1.recyclerAdapter.setItems(mBuffer.rows);
                        } else {
                            //ShopCart购物车统计
                            activity1.updateCartIcon();
                            // The fixed UUID selects the cart view: the current tab's entered rows
                            // are shown as an editable list, and the side-list highlight is
                            // cleared.
                            if (activity1.selectedProductId.toString().equals("10000000-0000-0000-0000-000000000000")) {
                                Table mBuffer = activity1.warehouseData.getTable(activity1.selectedTab);
                                {
                                    activity1.recyclerAdapter.editable = true;
                                    activity1.recyclerAdapter.setData(mBuffer);
                                    activity1.productAdapter.selectedPosition = -1;
                                    activity1.productAdapter.notifyDataSetChanged();
                                    activity1.cartIcon.setImageBitmap(activity1.cartBitmap);
                                }
                            } else {
                                Table mBuffer;
                                // For uuidPsi, all products of the warehouse are loaded and, for
                                // each entered row, the first product with the same ProductID and
                                // ProduceDate is removed, so only products not yet entered remain.
                                if (activity1.selectedProductId.equals(AppConfig.uuidPsi)) {
                                    mBuffer = SalesQueries.queryStockProducts("", GuidHelper.emptyGuid(), AppConfig.uuidPsi, activity1.warehouseId, false);
                                    Table tab1 = activity1.warehouseData.getTable(activity1.selectedTab);
                                    for (Row rf : tab1.rows) {
                                        for (Iterator<Row> iterator = mBuffer.rows.iterator(); iterator.hasNext(); ) {
                                            Row dest = iterator.next();
                                            if (dest.getUuid(dest.table.getFieldIndex("ProductID")).compareTo(rf.getUuid(rf.table.getFieldIndex("ProductID"))) == 0
                                                    && dest.getString(dest.table.getFieldIndex("ProduceDate")).equals(rf.getString(rf.table.getFieldIndex("ProduceDate")))) {
                                                iterator.remove();
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Otherwise the products of the selected product and category
                                    // are loaded, and each entered row of the matching category
                                    // copies Quantity, bz and sfpd into its first matching product
                                    // row.
                                    mBuffer = SalesQueries.queryStockProducts("", activity1.selectedProductId, activity1.selectedCategoryId, activity1.warehouseId, true);
                                    Table tab1 = activity1.warehouseData.getTable(activity1.selectedTab);
                                    for (Row row2 : tab1.rows) {
                                        if (row2.getUuid(row2.table.getFieldIndex("CPLBID")).compareTo(activity1.selectedCategoryId) == 0 || activity1.selectedCategoryId.compareTo(AppConfig.uuidEpsilon) == 0) {
                                            for (Row row3 : mBuffer.rows) {
                                                if (row2.getUuid(row2.table.getFieldIndex("ProductID")).compareTo(row3.getUuid(row3.table.getFieldIndex("ProductID"))) == 0
                                                        && row2.getString(row2.table.getFieldIndex("ProduceDate")).equals(row3.getString(row3.table.getFieldIndex("ProduceDate")))) {
                                                    String qty = row2.getString(row2.table.getFieldIndex("Quantity"));
                                                    row3.values[row3.table.getFieldIndex("Quantity")] = qty;
                                                    qty = row2.getString(row2.table.getFieldIndex("bz"));
                                                    row3.values[row3.table.getFieldIndex("bz")] = qty;
                                                    qty = row2.getString(row2.table.getFieldIndex("sfpd"));
                                                    row3.values[row3.table.getFieldIndex("sfpd")] = qty;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // mergeRows then adds entered rows whose produce date has no
                                // matching product row before the list is shown.
                                activity1.mergeRows(mBuffer);
                                activity1.recyclerAdapter.setData(mBuffer);
                            }
                        }
                    } catch (Exception ex) {
                        // Failures while reloading are only printed, so the list keeps whatever it
                        // showed before.
                        ex.printStackTrace();
                    }
                    break;
                case 1:
                    // The text in msg.obj is parsed by NlpParseTask on an io thread, and the
                    // result goes to ParseSubscriber on the main thread.
                    final String result = msg.obj.toString();
                    Observable.create(new NlpParseTask(activity1, result))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ParseSubscriber(activity1));
                    break;
                case 6: {
                    //刷新侧边菜单
                    activity1.productAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
