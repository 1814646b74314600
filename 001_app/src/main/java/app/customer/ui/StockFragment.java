/*
 * Shows two stock lists in tabs, a filtered per-warehouse list and a report grouped by CKMC, and
 * prints either one as a text receipt. Filter clicks (category, sort, mode, warehouse,
 * sub-warehouse) update fields such as categoryId, warehouseId and searchKeyword and then call
 * loadMyStock. Scanned codes arrive through onMessage and reach StockHandler as a message that
 * sets searchKeyword and reloads the visible list. Both loaders query SalesQueries, hand the rows
 * to an adapter via runOnUiThread, and queue per-row unit and price work on
 * CurrentApplication.singleThreadExecutor, which writes display columns back into the same Row
 * objects the adapters hold. Print previews are built once per printIndex and cached in the
 * preview string fields, which the loaders and the menu toggles empty so the next print rebuilds
 * them.
 */
package app.customer.ui;

import androidx.fragment.app.FragmentTransaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.PinnedSectionListView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.view.DropDownMenu;

import androidx.appcompat.widget.PopupMenu;

import app.adapter.ClickableListAdapter;
import app.adapter.DropDownAdapter;
import app.adapter.IndexedItemAdapter;
import app.adapter.PinnedSectionAdapter;
import app.adapter.SelectableItemAdapter3;
import app.config.AppConfig;
import app.config.PrintMode;
import app.config.ReceiptFormatter;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.ui.list.HotKeyView;
import app.ui.list.ProgressStatsView;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements RadioGroup.OnCheckedChangeListener so tab switches go through onCheckedChanged, which
 * swaps myStockLayout and mainStockLayout and decides whether the chosen list must be reloaded.
 */
public class StockFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    public String lastSearch;


    public HotKeyView loader;
    public ConstraintLayout contentPanel;
    public ScrollView scrollView;
    public LinearLayout myStockLayout, mainStockLayout;
    public ProgressStatsView topPanel;
    public ProgressStatsView bottomPanel;
    public RadioGroup tabGroup;
    public ListView itemList;
    public PinnedSectionListView pinnedList;
    public DropDownMenu dropDownMenu;
    public ImageView backButton, closeButton, searchButton;
    public EditTextDelayOnChanged searchEdit;
    public TextView printButton, summaryText;

    public List<View> views = new ArrayList<>();
    public PopupMenu popup = null;
    /**
     * Dismissed at print confirmation if it is still showing.
     */
    public AlertDialog printDialog;
    public List<String> tabNames = null;
    public static final String TAG = StockFragment.class.getSimpleName();

    /**
     * Mirrors the value written by AppConfig.setIncludeZero and is passed to the stock queries and
     * to both report formatters in this class.
     */
    public boolean includeZero = true;
    public boolean printPrice = true;

    /**
     * The new state is the opposite of the menu item's current check mark, so the item and the
     * field stay in step; for example, an unchecked miIncludeZero becomes checked and includeZero
     * becomes true. Returns true for any item, including ids it does not handle.
     */
    public boolean handleMenuItems(MenuItem miPrintPrice, MenuItem miIncludeZero, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miIncludeZero: {
                includeZero = !miIncludeZero.isChecked();
                miIncludeZero.setChecked(includeZero);

                AppConfig.setIncludeZero(includeZero);

                // A changed zero-stock rule alters the rows themselves, so the grouped table and
                // all four cached previews are dropped and both lists are queried again.
                groupedTable = null;
                printPreviewText = "";
                printPreviewTextAlt = "";
                mainPreviewText = "";
                mainPreviewTextAlt = "";

                loadMyStock();
                loadMainStock();
                break;
            }
            case R.id.miPrintPrice: {
                printPrice = !miPrintPrice.isChecked();
                miPrintPrice.setChecked(printPrice);

                AppConfig.setPrintAmount(printPrice);

                // Only the cached print data is dropped here; the lists are not reloaded, and the
                // next print rebuilds its preview.
                groupedTable = null;
                printPreviewText = "";
                printPreviewTextAlt = "";
                mainPreviewText = "";
                mainPreviewTextAlt = "";
                break;
            }
        }
        return true;
    }

    public List<HashMap<String, Object>> categories;
    /**
     * Empty GUID until a category is chosen; passed as the category filter to the my-stock query,
     * the sub-warehouse options and the grouped print table.
     */
    public UUID categoryId = GuidHelper.emptyGuid();

    public DropDownAdapter categoryAdapter;

    public ListView categoryList;

    /**
     * Assumes categories and tabNames share positions: the map at position supplies the id string
     * parsed into categoryId, and tabNames supplies the tab label. A non-UUID id string makes
     * UUID.fromString throw.
     */
    public void onCategoryClick(AdapterView<?> parent, View view, int position, long id) {
        categoryAdapter.selectedPosition = position;
        categoryAdapter.notifyDataSetChanged();
        categoryId = UUID.fromString((String) categories.get(position).get("id"));
        dropDownMenu.setTabText(tabNames.get(position));
        dropDownMenu.closeMenu();
        loadMyStock();
    }

    /**
     * Both start as the empty GUID; the warehouse click handlers set them from the selected rows,
     * and the what 0 handler message sets both to AppConfig.uuidNu.
     */
    public UUID warehouseId = GuidHelper.emptyGuid(), subWarehouseId = GuidHelper.emptyGuid();
    /**
     * Created on the first warehouse change and then reused, since it shares subWarehouseAdapter,
     * whose contents are refilled on each change.
     */
    public ListSelectorFragment dialog = null;
    public FrameLayout filterContainer;
    public ClickableListAdapter warehouseAdapter;
    public SelectableItemAdapter3 subWarehouseAdapter;

    public DropDownAdapter modeAdapter, sortAdapter;

    /**
     * The chosen position is kept on sortAdapter and later passed to the queries as the sort
     * argument; the tab label comes from the stock_manage_sort array at the same position.
     */
    public void onSortClick(AdapterView<?> parent, View view, int position, long id) {
        sortAdapter.selectedPosition = position;
        sortAdapter.notifyDataSetChanged();
        dropDownMenu.setTabText(getResources().getStringArray(R.array.stock_manage_sort)[position]);
        dropDownMenu.closeMenu();
        loadMyStock();
    }

    /**
     * Position 1 of modeAdapter is read elsewhere as the stockAboveZero flag for the queries and
     * the detail report, while the label comes from stock_manage_mode at the same position.
     */
    public void onModeClick(AdapterView<?> parent, View view, int position, long id) {
        modeAdapter.selectedPosition = position;
        modeAdapter.notifyDataSetChanged();
        dropDownMenu.setTabText(getResources().getStringArray(R.array.stock_manage_mode)[position]);
        dropDownMenu.closeMenu();
        loadMyStock();
    }

    /**
     * Runs on the main looper and holds the fragment only through a WeakReference, so a message
     * that arrives after the fragment was collected is dropped instead of keeping the fragment
     * alive.
     */
    public static class StockHandler extends Handler {
        public WeakReference<StockFragment> fragment = null;

        public StockHandler(StockFragment fragment) {
            super(Looper.getMainLooper());
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (fragment == null) {
                return;
            }
            StockFragment owner = fragment.get();
            if (owner == null) {
                return;
            }

            // what 0 comes from sendResultMessage with ids and content in the Bundle; what 1
            // carries the text to search for in msg.obj, which must not be null.
            switch (msg.what) {
                case 0: {
                    Bundle data = msg.getData();
                    String ids = data.getString("ids");
                    String text = data.getString("content");

                    // The ids string becomes the search keyword, and the warehouse filter is reset
                    // to AppConfig.uuidNu with the adapter's selection moved to position 1, so the
                    // search is not narrowed by the previous warehouse choice.
                    owner.searchKeyword = ids;
                    owner.warehouseAdapter.selectedPosition = 1;
                    owner.warehouseId = owner.subWarehouseId = AppConfig.uuidNu;
                    owner.warehouseAdapter.notifyDataSetChanged();

                    // 重新加载
                    if (owner.mainStockLayout.getVisibility() == View.VISIBLE) {
                        // Only the visible list is reloaded; the other keeps its old table until
                        // its tab is chosen, where a non-empty searchKeyword forces a reload.
                        owner.loadMainStock();
                    } else {
                        owner.loadMyStock();
                    }
                    break;
                }
                case 1: {
                    // The box is made visible and focused before its text is set.
                    owner.showSearchBox();
                    String text = msg.obj.toString();
                    owner.searchEdit.setText(text);
                    break;
                }
            }
        }
    }

    /**
     * Created together with the fragment, so scanner results can be posted from any thread and are
     * handled on the main thread.
     */
    public StockHandler handler = new StockHandler(this);
    /**
     * -1 matches no adapter position, so the first onWarehouseClick always takes the change
     * branch.
     */
    public int selectedWarehouseIndex = -1;

    /**
     * The view's tag must hold the Integer position of the warehouse. Clicking the already
     * selected warehouse only toggles filterContainer.
     */
    public void onWarehouseClick(View view) {
        int index = (int) view.getTag();
        if (index != selectedWarehouseIndex) {
            selectedWarehouseIndex = index;
            warehouseAdapter.selectedPosition = index;
            warehouseAdapter.notifyDataSetChanged();
            Row current = warehouseAdapter.getItem(index);
            warehouseId = current.getUuid(current.table.getFieldIndex("id"));

            if (dialog == null) {
                dialog = ListSelectorFragment.newInstance();
                dialog.adapter = subWarehouseAdapter;
                // Picking a sub-warehouse sets subWarehouseId from its id column, reloads the list
                // and hides the filter panel.
                dialog.itemClickListener = (AdapterView<?> parent, View view1, int position, long id) -> {
                    Row chosenSubWarehouse = (Row) subWarehouseAdapter.getItem(position);
                    subWarehouseAdapter.selectedPosition = position;
                    subWarehouseAdapter.notifyDataSetChanged();
                    subWarehouseId = chosenSubWarehouse.getUuid(chosenSubWarehouse.table.getFieldIndex("id"));
                    loadMyStock();
                    filterContainer.setVisibility(View.GONE);
                };
                dialog.clickListener = (View view1) -> {
                    filterContainer.setVisibility(View.GONE);
                };
                // The selector fragment is placed into fl_container once; commitAllowingStateLoss
                // lets the commit go through even after the state was saved.
                FragmentTransaction ftt = getChildFragmentManager().beginTransaction();
                ftt.replace(R.id.fl_container, dialog);
                ftt.commitAllowingStateLoss();
            }

            // Sub-warehouse options are loaded with the same mode and zero-stock flags as the
            // list, and the first option becomes the active sub-warehouse; with no options,
            // subWarehouseId falls back to the empty GUID.
            boolean stockAboveZero = modeAdapter.selectedPosition == 1;
            Table warehousesWithSubs = SalesQueries.loadCategoryOptions(warehouseId, categoryId, stockAboveZero, includeZero);

            subWarehouseAdapter.selectedPosition = 0;
            subWarehouseAdapter.clear();
            subWarehouseAdapter.addAll(warehousesWithSubs.rows);
            if (subWarehouseAdapter.getCount() > 0) {
                Row subWH = (Row) subWarehouseAdapter.getItem(subWarehouseAdapter.selectedPosition);
                subWarehouseId = subWH.getUuid(subWH.table.getFieldIndex("ID"));
            } else {
                subWarehouseId = GuidHelper.emptyGuid();
            }
            filterContainer.setVisibility(View.VISIBLE);
            loadMyStock();
        } else {
            if (filterContainer.getVisibility() == View.VISIBLE) {
                filterContainer.setVisibility(View.GONE);
            } else {
                filterContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compares against the adapter's selection rather than selectedWarehouseIndex. It clears the
     * sub-warehouse to AppConfig.uuidNu instead of offering options and closes the filter panel.
     */
    public void selectWarehouse(int index) {
        if (index != warehouseAdapter.selectedPosition) {
            Row selectedWarehouse = warehouseAdapter.getItem(index);
            warehouseId = selectedWarehouse.getUuid(selectedWarehouse.table.getFieldIndex("ID"));
            warehouseAdapter.selectedPosition = index;
            warehouseAdapter.notifyDataSetChanged();
            subWarehouseId = AppConfig.uuidNu;
            loadMyStock();
            filterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stays 0 until one tab switch completes; while it is 0, a blocked switch to the first tab
     * returns without a toast.
     */
    public int permissionChangeCount = 0;

    // 检查查看库存权限
    public static boolean isAuthorized() {
        // Looks up the current user's permission row for a fixed form id; when no row exists,
        // access is granted, otherwise the Field1 boolean decides.
        UUID permId = UserSession.userId;
        UUID formId = java.util.UUID.fromString("E11AAF9C-576A-4422-B3DF-2B737738EDF3");
        Row result = SalesQueries.fetchUserCdPermission(permId, formId);
        return result == null || result.getBoolean("Field1");
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // 检查查看库存权限
        RadioButton tab0 = (RadioButton) tabGroup.getChildAt(0);
        // Outside the customer app, choosing the first tab returns before any layout change, so
        // the previously shown list stays visible.
        if ((!UserSession.customerApp) && id == tab0.getId()) {
            if (permissionChangeCount == 1) {
                UiHelper.showToast("该用户后台未开启查看库存权限！");
            }
            return;
        }
        if (id == R.id.rbtnMyStock) {
            myStockLayout.setVisibility(View.VISIBLE);
            mainStockLayout.setVisibility(View.GONE);
            // A tab reloads only when it has never loaded or a search keyword is active, so
            // switching back and forth otherwise reuses the loaded table.
            if (myStockTable == null || !searchKeyword.isEmpty()) {
                loadMyStock();
            }
        } else if (id == R.id.rbtnMainStock) {
            myStockLayout.setVisibility(View.GONE);
            mainStockLayout.setVisibility(View.VISIBLE);
            if (mainStockTable == null || !searchKeyword.isEmpty()) {
                loadMainStock();
            }
        }
        // Marks that a switch has gone through, which turns on the toast above for later blocked
        // switches.
        permissionChangeCount = 1;
    }

    public IndexedItemAdapter myStockAdapter;
    public PinnedSectionAdapter mainStockAdapter;

    @Override
    public void reloadData() {
        activity.popFragment(false, "", true);
    }

    @Override
    public void onMessage(String data) {
        // An empty scan only beeps. Any other code is resolved to product ids and posted through
        // the handler, where it replaces the search keyword and triggers a reload.
        if (data.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }
        Object productIds = SalesQueries.findProductIdsByCode(data);
        sendResultMessage(productIds.toString(), data);
    }

    /**
     * When true, printMyStock prints from groupedTable, loaded on first need, instead of
     * myStockTable.
     */
    public boolean groupedPrint = false;

    /**
     * Empty means no keyword filter; when it is non-empty, every successful tab switch reloads the
     * chosen list.
     */
    public String searchKeyword = "";

    /**
     * Cached my-stock preview texts for printIndex 0 and 1; an empty string means the text must be
     * rebuilt.
     */
    public String printPreviewText = "";
    public String printPreviewTextAlt = "";
    public Table groupedTable = null;
    public Table myStockTable = null;
    public String extraText = "";

    /**
     * The query runs on the calling thread before the loading dialog is dismissed; the adapter
     * refresh is posted to the UI thread, and unit and price columns are filled later on the
     * executor.
     */
    public void loadMyStock() {
        // Any reload invalidates the my-stock previews and the grouped table, because they were
        // built from the old rows.
        printPreviewTextAlt = "";
        printPreviewText = "";

        groupedTable = null;

        if (myStockLayout.getVisibility() == View.VISIBLE) {
            UiHelper.showLoading(activity, "库存管理", "正在处理请稍候...");
        }

        boolean stockAboveZero = modeAdapter.selectedPosition == 1;
        myStockTable = SalesQueries.findProductsFiltered(warehouseId, subWarehouseId, categoryId, stockAboveZero, includeZero, sortAdapter.selectedPosition, searchKeyword);
        if (myStockTable.getRowCount() == 0) {
            UiHelper.showToast("未找到产品库存明细，点击导航条可以加载全部");
        }

        // The adapter receives the same Row objects that the executor tasks later write into, so
        // the display columns are filled in place rather than through a second adapter update.
        activity.runOnUiThread(() -> {
            IndexedItemAdapter adapter = myStockAdapter;
            adapter.selectedPosition = -1;
            Table current = myStockTable;
            adapter.clear();
            adapter.addAll(current.rows);
        });

        UiHelper.dismissProgress();
        Table current = myStockTable;
        // 处理库存单位转换
        processedCount = 0;
        // loadCount counts finished rows, whether already tagged before this call or processed by
        // a task, and the task that brings it to the row count writes the summary. For example, 3
        // rows with one already tagged: the tagged row adds 1 and the last of the two tasks
        // reaches 3. With no rows, no task runs and summaryText keeps its previous text.
        AtomicInteger loadCount = new AtomicInteger(0);
        for (Row rx : current.rows) {
            // Rows tagged by an earlier pass already hold formatted values, so they are counted
            // without being queued again.
            if (rx.getExtra("tag") != null) {
                loadCount.incrementAndGet();
                continue;
            }
            // Tasks run one at a time in the order queued on the shared single-thread executor,
            // concurrently with the rest of this method and with the UI thread.
            CurrentApplication.singleThreadExecutor.execute(() -> {

                // 格式化数字并进行单位转换
                int zckyc = rx.getInt(rx.table.getFieldIndex("KYKC"));
                int ycks = rx.getInt(rx.table.getFieldIndex("ycksl"));
                int zlhsbl = rx.getInt(rx.table.getFieldIndex("ZLHSBL"));
                int zjhsbl = rx.getInt(rx.table.getFieldIndex("ZJHSBL"));
                String zjjldwmc = rx.getString(rx.table.getFieldIndex("ZJJLDWMC"));
                String zjldw = rx.getString(rx.table.getFieldIndex("ZJLDW"));
                String lsjldwmc = rx.getString(rx.table.getFieldIndex("LSJLDWMC"));
                // Each raw quantity column is turned into display text by
                // SalesQueries.formatQuantity using the same ZLHSBL, ZJHSBL and unit-name values,
                // then written into its matching XS- or xs-prefixed column.
                String ret = SalesQueries.formatQuantity(zckyc, zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("XSKYKC")] = ret;
                ret = SalesQueries.formatQuantity(rx.getInt(rx.table.getFieldIndex("ZRKC")), zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("XSZRKC")] = ret;
                ret = SalesQueries.formatQuantity(rx.getInt(rx.table.getFieldIndex("CKSL")), zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("XSCKSL")] = ret;
                ret = SalesQueries.formatQuantity(rx.getInt(rx.table.getFieldIndex("RKSL")), zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("XSRKSL")] = ret;
                ret = SalesQueries.formatQuantity(rx.getInt(rx.table.getFieldIndex("YCKSL")), zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("xsycksl")] = ret;
                ret = SalesQueries.formatQuantity(rx.getInt(rx.table.getFieldIndex("TZSL")), zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("xstzsl")] = ret;
                ret = SalesQueries.formatQuantity(rx.getInt(rx.table.getFieldIndex("sykc")), zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("xssykc")] = ret;

                // 获取商品售价
                HashMap<String, Object> pricing = SalesQueries.getPriceInfo(UserSession.warehouseId, rx.getUuid(rx.table.getFieldIndex("cpid")), rx.getUuid(rx.table.getFieldIndex("ppid")));
                // The price lookup uses UserSession.warehouseId rather than the filter's
                // warehouseId; the map's price entry is cast to BigDecimal and stored as plain
                // text in xsdj.
                BigDecimal xsdj = (BigDecimal) pricing.get("price");
                ret = xsdj.toPlainString();
                rx.values[rx.table.getFieldIndex("xsdj")] = ret;
                Object jgjb = pricing.get("jgjb");
                rx.setValue(rx.table.getFieldIndex("jgjb"), jgjb);

                // 计算库存金额
                BigDecimal xsje = xsdj.multiply(BigDecimal.valueOf(zckyc + ycks));
                rx.setDecimal("XSJE", xsje);
                // The tag marks the row as processed, so a later pass over the same Row objects
                // skips it.
                rx.extras.put("tag", "001");

                int done = loadCount.incrementAndGet();
                // Written from the executor thread, it holds the most recent finished count.
                processedCount = done;
                if (done == current.getRowCount()) {
                    Table summary = myStockTable;
                    summary.getFieldIndex("XSJE");
                    // The total is taken when the finished count reaches the row count and is
                    // shown rounded half-up to two places, so 35.005 displays as 35.01.
                    BigDecimal sum = summary.sumField("XSJE", -1);
                    activity.runOnUiThread(() -> {
                        StringBuilder sb = ValueHelper.newBuilder("共计").append(myStockTable.getRowCount()).append("条,金额:￥").append(sum.setScale(2, RoundingMode.HALF_UP));
                        sb.append("   承包金额：").append(myStockTable.sumField("ywycbje", 2).toPlainString());
                        String text = sb.toString();
                        // summaryText may be null when this runs, so the text is set only if the
                        // view exists.
                        if (summaryText != null) {
                            summaryText.setText(text);
                        }
                    });
                }
            });
        }
    }

    public int processedCount = 0;

    public String mainPreviewText = "";
    public String mainPreviewTextAlt = "";
    public Table mainStockTable = null;
    /**
     * 0 selects the main preview texts and 1 the alternate ones for both print paths; it is set by
     * onPrintClick and onPrintAltClick.
     */
    public int printIndex = 0;

    public void loadMainStock() {
        // Only the main-report previews are cleared, so the my-stock previews survive a main
        // reload.
        mainPreviewText = "";
        mainPreviewTextAlt = "";

        if (mainStockLayout.getVisibility() == View.VISIBLE) {
            UiHelper.showLoading(activity, "库存管理", "正在处理请稍候...");
        }

        // 获取库存报告
        mainStockTable = SalesQueries.queryStockReport(searchKeyword, true, includeZero);
        if (mainStockTable.getRowCount() == 0) {
            UiHelper.showToast("未找到相应条目");
        }

        UiHelper.dismissProgress();
        // 处理库存单位转换
        for (Row rx : mainStockTable.rows) {
            if (rx.getExtra("tag") != null) {
                break;
            }
            CurrentApplication.singleThreadExecutor.execute(() -> {

                // 格式化数字并进行单位转换
                int zckyc = rx.getInt(rx.table.getFieldIndex("KYKC"));
                int ycksl = rx.getInt(rx.table.getFieldIndex("ycksl"));
                int jrkc = rx.getInt(rx.table.getFieldIndex("jrkc"));
                int zlhsbl = rx.getInt(rx.table.getFieldIndex("ZLHSBL"));
                int zjhsbl = rx.getInt(rx.table.getFieldIndex("zjhsbl"));
                String zjjldwmc = rx.getString(rx.table.getFieldIndex("ZJJLDWMC"));
                String lsjldwmc = rx.getString(rx.table.getFieldIndex("LSJLDWMC"));
                String zjldw = rx.getString(rx.table.getFieldIndex("zjldw"));

                // XSKYKC
                String ret = SalesQueries.formatQuantity(zckyc, zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("XSKYKC")] = ret;

                // XSYCKSL
                ret = SalesQueries.formatQuantity(ycksl, zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("XSYCKSL")] = ret;

                // XSJRKC
                ret = SalesQueries.formatQuantity(jrkc, zlhsbl, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                rx.values[rx.table.getFieldIndex("XSJRKC")] = ret;

                // 获取商品售价
                HashMap<String, Object> pricing = SalesQueries.getPriceInfo(UserSession.warehouseId, rx.getUuid(rx.table.getFieldIndex("cpid")), rx.getUuid(rx.table.getFieldIndex("ppid")));
                BigDecimal xsdj = (BigDecimal) pricing.get("price");
                // The price text stays empty when ZLHSBL is 0 or less or the price is zero. If
                // both unit names match, it shows one price per LSJLDWMC, so 3.456 shows as 3.46
                // plus the name. Otherwise the first price is price × ZLHSBL, so 1.5 × 12 shows
                // 18.00/ZJJLDWMC, then four spaces and 1.50/LSJLDWMC.
                ret = "";
                if (zlhsbl > 0 && xsdj.compareTo(BigDecimal.ZERO) != 0) {
                    if (zjjldwmc.equals(lsjldwmc)) {
                        ret = xsdj.setScale(2, RoundingMode.HALF_UP) + "/" + lsjldwmc;
                    } else {
                        BigDecimal bx = xsdj.multiply(BigDecimal.valueOf(zlhsbl));
                        bx = bx.setScale(2, RoundingMode.HALF_UP);
                        ret = bx.toPlainString() + "/" + zjjldwmc + "    " + xsdj.setScale(2, RoundingMode.HALF_UP) + "/" + lsjldwmc;
                    }
                }
                rx.values[rx.table.getFieldIndex("xsdj")] = ret;
                Object jgjb = pricing.get("jgjb");
                rx.setValue(rx.table.getFieldIndex("jgjb"), jgjb);

                // 计算可用库存金额
                BigDecimal xskykcje = xsdj.multiply(BigDecimal.valueOf(zckyc));
                rx.setDecimal("XSKYKCJE", xskykcje);
                BigDecimal xsyckslje = xsdj.multiply(BigDecimal.valueOf(ycksl));
                rx.setDecimal("XSYCKSLJE", xsyckslje);

                // Tag 002 marks rows handled by this loader, as 001 does in loadMyStock.
                rx.extras.put("tag", "002");
            });
        }

        // Modifies mainStockTable.rows in place on the UI thread, inserting a header row (type 1,
        // rowId 0) before each run of rows with the same CKMC, so only adjacent rows share a
        // header, and rowId restarts at 1 after each header.
        activity.runOnUiThread(() -> {
            PinnedSectionAdapter adapter = mainStockAdapter;
            Table current = mainStockTable;
            int rowId = 0;
            String lastCategory = "";
            // getRowCount is read again on each pass, so the loop covers rows pushed down by an
            // insert. A row that starts a group is first numbered with the old count, then moved
            // down by the insert and renumbered on the next pass; for example, CKMC A, A, B ends
            // as header A, A 1, A 2, header B, B 1.
            for (int i = 0; i < current.getRowCount(); ++i) {
                ++rowId;
                Row row = current.getRow(i);
                row.setInt("rowId", rowId);
                String category = row.getString(row.table.getFieldIndex("CKMC"));
                if (!lastCategory.equals(category)) {
                    // 按仓库插入分组行
                    Row statRow = current.newRow();
                    statRow.values[statRow.table.getFieldIndex("CKMC")] = category;
                    statRow.setInt("type", 1);
                    statRow.setInt("rowId", 0);
                    // Inserting at position i pushes the current row to i + 1, which the next pass
                    // visits.
                    current.rows.add(i, statRow);
                    rowId = 0;
                    lastCategory = category;
                }
            }
            adapter.clear();
            adapter.addAll(current.rows);
        });

    }

    /**
     * Selects variant 0 for printMainStock; onPrintAltClick selects 1. Each variant has its own
     * cached preview.
     */
    public void onPrintClick(View view) {
        printIndex = 0;
        printMainStock();
    }

    public void onPrintAltClick(View view) {
        printIndex = 1;
        printMainStock();
    }

    public void enablePrintButton() {
        printButton.setEnabled(true);
    }

    /**
     * The preview is always built for PrintMode.T9 and cached per printIndex; a cached text is
     * shown at once without rebuilding.
     */
    public void printMainStock() {
        String text = printIndex == 0 ? mainPreviewText : mainPreviewTextAlt;
        if (text.isEmpty()) {
            UiHelper.showLoading(activity, "打印预览", "正在创建预览界面(0%)...");

            // 创建汇总打印的文本
            ReceiptFormatter formatter = new ReceiptFormatter();
            StringBuilder sb = new StringBuilder();
            PrintMode printerType = PrintMode.T9;
            formatter.appendStockReport(sb, mainStockTable, printIndex, printerType, includeZero, (rowId, rowCount) -> {
                // The progress percent is rowId × 100.0 / rowCount truncated to an int, so row 37
                // of 150 shows 24%.
                UiHelper.showProgress("正在创建预览界面(" + (int) (rowId * 100.0 / rowCount) + "%)...");
            });
            text = sb.toString();
            if (printIndex == 0) {
                mainPreviewText = text;
            } else {
                mainPreviewTextAlt = text;
            }
            UiHelper.dismissProgress();
        }
        // Copied into a separate variable because text is reassigned above, and the anonymous
        // callback may only capture effectively final locals.
        String finalText = text;
        UiHelper.showPreviewDialog(activity, text, new UiHelper.PrintCallback() {
            @Override
            public void onConfirm() {
                Exception ret = null;
                try {
                    UiHelper.showLoading(getActivity(), "库存管理", "正在打印,请稍候...");
                    if (printDialog != null && printDialog.isShowing()) {
                        printDialog.dismiss();
                    }
                    // 执行真实的打印
                    String text = finalText;
                    PrintQueue.reset();
                    // When the configured printer is not T9, the report is formatted again for
                    // that printer without progress, so the printed text can differ from the T9
                    // preview; otherwise the preview text is printed as is.
                    if (AppConfig.getPrinterType() != PrintMode.T9) {
                        StringBuilder sb = new StringBuilder();
                        ReceiptFormatter formatter = new ReceiptFormatter();
                        formatter.appendStockReport(sb, mainStockTable, printIndex, AppConfig.getPrinterType(), includeZero, null);
                        text = sb.toString();
                    }
                    UiHelper.showPrintJob(activity, text, AppConfig.getPrinterMac(), false, 1, false);
                    UiHelper.showToast("打印成功！");
                } catch (Exception ex) {
                    ret = ex;
                    UiHelper.showMessage(getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。");
                    SalesQueries.writeLog("库存管理打印失败", ret.toString(), true);
                } finally {
                    UiHelper.dismissProgress();
                }
                activity.runOnUiThread(() -> {
                    enablePrintButton();
                });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void onPrintDialogDismiss(DialogInterface dialog) {
        printButton.setEnabled(true);
    }

    public final void hideContent() {
        contentPanel.setVisibility(View.GONE);
    }

    /**
     * Hides the loader before showing the content panel.
     */
    public final void showContent() {
        loader.hide();
        contentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the search button for the close button and moves focus and the soft keyboard to the
     * search field.
     */
    public final void showSearchBox() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        searchButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchEdit);
    }

    /**
     * Ignores calls before searchEdit is bound. On gaining focus, the activity leaves search mode,
     * and the content panel is shown again when the field is empty or holds only whitespace.
     */
    public void onSearchFocusChanged(View v, boolean hasFocus) {
        if (searchEdit == null) {
            return;
        }
        if (hasFocus) {
            activity.exitSearchMode();
            if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
                showContent();
            }
        }
    }

    @Override
    public void onShake() {
        UiHelper.vibrate();
        activity.requestCameraPermission();
    }

    /**
     * Uses the same preview cache and print flow as printMainStock, but the text comes from
     * appendStockDetailReport with the selected category name and the mode flag.
     */
    public void printMyStock() {
        String text = printIndex == 0 ? printPreviewText : printPreviewTextAlt;
        // The category name is the text of the item at categoryAdapter's selected position and is
        // passed to the formatter in both the preview and the real print.
        String categoryName = categoryAdapter.getItem(categoryAdapter.selectedPosition).toString();
        Table source;
        // In grouped mode the grouped table is loaded on the first print and cached in
        // groupedTable until a reload or a menu toggle sets it back to null.
        if (groupedPrint) {
            source = groupedTable;
            if (source == null) {
                source = SalesQueries.loadStockReport(warehouseId, subWarehouseId, categoryId, modeAdapter.selectedPosition == 1, includeZero, sortAdapter.selectedPosition, searchKeyword, groupedPrint, true);
                groupedTable = source;
            }
        } else {
            source = myStockTable;
        }
        // A separate reference that is never reassigned, so the print callback can capture it.
        Table table = source;

        if (text.isEmpty()) {
            UiHelper.showLoading(activity, "打印预览", "正在创建预览界面(0%)...");

            // 创建汇总打印的文本
            ReceiptFormatter formatter = new ReceiptFormatter();
            StringBuilder sb = new StringBuilder();
            PrintMode printerType = PrintMode.T9;
            boolean isSale = modeAdapter.selectedPosition == 1;
            formatter.appendStockDetailReport(sb, table, printIndex, includeZero, isSale, categoryName, printerType, (rowId, rowCount) -> {
                UiHelper.showProgress("正在创建预览界面(" + (int) (rowId * 100.0 / rowCount) + "%)...");
            }, groupedPrint);

            text = sb.toString();
            if (printIndex == 0) {
                printPreviewText = text;
            } else {
                printPreviewTextAlt = text;
            }
            UiHelper.dismissProgress();
        }
        String finalText = text;
        UiHelper.showPreviewDialog(activity, text, new UiHelper.PrintCallback() {
            @Override
            public void onConfirm() {
                Exception ret = null;
                try {
                    UiHelper.showLoading(getActivity(), "库存管理", "正在打印,请稍候...");
                    if (printDialog != null && printDialog.isShowing()) {
                        printDialog.dismiss();
                    }
                    // 执行真实的打印
                    String text = finalText;
                    PrintQueue.reset();
                    if (AppConfig.getPrinterType() != PrintMode.T9) {
                        StringBuilder sb = new StringBuilder();
                        ReceiptFormatter formatter = new ReceiptFormatter();
                        // For a non-T9 printer the detail report is rebuilt from the same table,
                        // with the mode flag read again at confirmation time.
                        formatter.appendStockDetailReport(sb, table, printIndex, includeZero, modeAdapter.selectedPosition == 1, categoryName, AppConfig.getPrinterType(), null, groupedPrint);
                        text = sb.toString();
                    }
                    UiHelper.showPrintJob(activity, text, AppConfig.getPrinterMac(), false, 1, false);
                    UiHelper.showToast("打印成功！");
                } catch (Exception ex) {
                    ret = ex;
                    UiHelper.showMessage(getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。");
                    SalesQueries.writeLog("库存管理打印失败", ret.toString(), true);
                } finally {
                    UiHelper.dismissProgress();
                }
                activity.runOnUiThread(() -> {
                    enablePrintButton();
                });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Posts the ids and the original scanned content as a what 0 message, so the search reload
     * runs on the main looper whatever thread calls this.
     */
    public final void sendResultMessage(String ids, String content) {
        Message msg = handler.obtainMessage();
        msg.what = 0;
        Bundle data = new Bundle();
        data.putString("ids", ids);
        data.putString("content", content);
        msg.setData(data);
        msg.sendToTarget();
    }

}
