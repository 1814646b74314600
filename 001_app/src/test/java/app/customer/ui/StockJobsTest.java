package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.SalesSession;
import app.util2.DateUtils;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage tab's tiles and the reports tab's customer stocktake query. */
@RunWith(RobolectricTestRunner.class)
public class StockJobsTest extends StorageSession {

    static java.util.List<java.util.Map<String, String>> serverRows(String sql, String... args) {
        try {
            return server.ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** True when v or a visible view in it shows exactly this text. */
    static boolean shows(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(label)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (shows(((android.view.ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    /**
     * The storage grid counts the synced products and today's stocktakes; 库存管理 opens the
     * van's stock (today's XS_KC rows of the van warehouse) with one line per product and the sum line, each in
     * boxes and bottles (90 bottles of water on the van: 7 boxes and 6 bottles).
     */
    @Test
    public void gridCountsAndVanStockList() throws Exception {
        server.ServerRows.exec("UPDATE XS_KC SET KYKC = '90', XSKYKC = '90', ZRKC = '90', XSZRKC = '90' WHERE ID = '40000000-0000-0000-0000-000000000004'");
        storageTab();
        scrollTo("产品展厅");
        waitFor("the storage grid", 30_000, () -> text("产品共计：3种") != null);
        assertNotNull(text("今日已盘：0种"));
        assertNotNull(text("防窜货码查询"));
        gridTile("库存管理");
        waitFor("the stock screen", 30_000, () -> activity.currentFragment instanceof StockManageFragment && find(R.id.rbtnMyStock) != null);
        StockManageFragment stock = (StockManageFragment) activity.currentFragment;
        find(R.id.rbtnMyStock).performClick();
        waitFor("the van's stock", 30_000, () -> stock.myStockAdapter.getCount() == 3 && stock.summaryText.getText().toString().startsWith("共计3条"));
        java.util.Map<String, String> lines = new java.util.HashMap<>();
        for (int i = 0; i < stock.myStockAdapter.getCount(); i++) {
            Row r = (Row) stock.myStockAdapter.getItem(i);
            lines.put(r.getString("CPMC"), r.getString("XSKYKC"));
        }
        assertEquals("7箱6瓶", lines.get("清泉矿泉水550ml"));
    }

    /**
     * 产品展厅 lists the synced products of the first category; pressing one opens its page with its
     * batches (query_cppc_page_list: the production-date batches of its stock); 产品批次 lists the batches of the
     * first product of the first category, each with its batch number; a press on another product lists its batches
     * (纯净水, with a newer batch of our own), the search icon opens the search with its saved keywords and a name typed
     * there finds its product and lists that one's batches.
     */
    @Test
    public void catalogueAndBatchNumbers() throws Exception {
        storageTab();
        gridTile("产品展厅");
        waitFor("the catalogue", 30_000, () -> activity.currentFragment instanceof ProductExhibitionFragment
                && ((ProductExhibitionFragment) activity.currentFragment).secondAdapter.getCount() > 0);
        ProductExhibitionFragment screen = (ProductExhibitionFragment) activity.currentFragment;
        int water = -1;
        for (int i = 0; i < screen.secondAdapter.getCount(); i++) {
            Row r = (Row) screen.secondAdapter.getItem(i);
            if (r.getString("ProductId").equalsIgnoreCase(WATER)) water = i;
        }
        assertTrue("water is listed", water >= 0);
        pump(500);
        screen.secondList.performItemClick(screen.secondList.getChildAt(water), water, 0);
        waitFor("the product page", 30_000, () -> activity.currentFragment instanceof ProductImageFragment2);
        ProductImageFragment2 page = (ProductImageFragment2) activity.currentFragment;
        assertEquals(UUID.fromString(WATER), page.product.productId);
        waitFor("the product's batches", 30_000, () -> page.holderAdapter != null && page.holderAdapter.getItemCount() == 1);
        pump(500);
        assertNotNull(text("20260101"));
        back();
        back();
        waitFor("the dashboard", 30_000, () -> activity.currentFragment instanceof SalesDashboardFragment);
        gridTile("产品批次");
        waitFor("the batch query", 30_000, () -> activity.currentFragment instanceof BatchNumberQueryFragment);
        BatchNumberQueryFragment batches = (BatchNumberQueryFragment) activity.currentFragment;
        waitFor("the batches of the first product", 30_000, () -> batches.productAdapter.getCount() == 1);
        assertEquals("20260101", ((Row) batches.productAdapter.getItem(0)).getString("pch"));
        pump(500);
        assertNotNull(text("20260101"));
        server.ServerRows.exec("INSERT INTO XS_KC(ID, GSID, CKID, CPID, SCRQ, KYKC, XSKYKC, RQ, sfzf) VALUES ('40000000-0000-0000-0000-0000000000f1',"
                + " '0a000000-0000-0000-0000-000000000001', '0e000000-0000-0000-0000-000000000001', ?, '2026-02-01', '120', '120', '2026-02-01', '0')", PURE);
        int pure = -1;
        for (int i = 0; i < batches.spareAdapter.getCount(); i++) if (batches.spareAdapter.getItem(i).getString("id").equalsIgnoreCase(PURE)) pure = i;
        assertTrue("纯净水 is listed", pure > 0);
        batches.spareList.performItemClick(null, pure, 0);
        waitFor("纯净水's batches", 30_000, () -> batches.productAdapter.getCount() == 2);
        assertEquals("20260201", ((Row) batches.productAdapter.getItem(0)).getString("pch"));
        find(R.id.iv_search).performClick();
        pump(500);
        assertEquals(View.VISIBLE, batches.emptyView.getVisibility()); // the search with its saved keywords
        batches.searchInput.setText("柠檬");
        waitFor("柠檬茶's batch", 30_000, () -> batches.spareAdapter.getCount() == 1 && batches.productAdapter.getCount() == 1);
        assertEquals("清泉柠檬茶500ml", batches.spareAdapter.getItem(0).getString("cpmc"));
        assertEquals(View.GONE, batches.emptyView.getVisibility());
    }

    static final String PURE = "20000000-0000-0000-0000-000000000002";

    /**
     * 客户盘点查询 (reports tab) counts today's stocktakes of the salesman that the server keeps and lists
     * them under today's date with the customer's name.
     */
    @Test
    public void customerStocktakeQueryListsTodaysStocktakes() throws Exception {
        server.ServerRows.exec("INSERT INTO XS_KHPDZB(ID, KHID, YWYID, RQ, SFZF, HCDID) VALUES (?, ?, ?, ?, '0', ?)",
                "95000000-0000-0000-0000-000000000001", CUSTOMER, SALESMAN, server.Ops.now(), ZERO);
        login();
        dashboard().viewPager.setCurrentItem(1);
        pump(1000);
        scrollTo("客户盘点查询");
        waitFor("today's count", 30_000, () -> text("今日盘点：1单") != null);
        gridTile("客户盘点查询");
        waitFor("the stocktake query", 30_000, () -> activity.currentFragment instanceof app.inventory.stocktake.CustomerQueryFragment);
        app.inventory.stocktake.CustomerQueryFragment query = (app.inventory.stocktake.CustomerQueryFragment) activity.currentFragment;
        waitFor("the day's stocktakes", 30_000, () -> query.orderAdapter.getCount() == 2);
        // a head row with the day, then the store's row as the list draws it
        assertEquals(DateUtils.getTodayString(), ((Row) query.orderAdapter.getItem(0)).getString("KHMC"));
        View row = query.orderAdapter.getView(1, null, query.orderList);
        assertTrue("the store's row names it", shows(row, "东街便利店"));
        Object shown = query.orderAdapter.rows;
        query.searchEdit.setText("东街"); // a search loads the list afresh: the day and the store once
        waitFor("the search", 30_000, () -> query.orderAdapter.rows != shown);
        assertEquals(2, query.orderAdapter.getCount());
        Object searched = query.orderAdapter.rows;
        new app.inventory.stocktake.LoadMoreListener(query).onLoadMore(); // the pull-up: no second page
        waitFor("the pull-up", 30_000, () -> query.orderAdapter.rows != searched);
        Object pulled = query.orderAdapter.rows;
        query.startDateText.performClick();
        java.util.Date yesterday = new java.util.Date(System.currentTimeMillis() - 86_400_000L);
        query.calendarDialog.dateListener.onRangeSelected(yesterday, yesterday); // a day without stocktakes, from its first page
        waitFor("the new dates", 30_000, () -> query.orderAdapter.rows != pulled);
        assertEquals(0, query.orderAdapter.getCount());
        server.ServerRows.exec("UPDATE SRV_OP SET OP = 'off' WHERE OP = 'api_xsdd_querykhpdrowslist'"); // the server fails the pull-up
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        new app.inventory.stocktake.LoadMoreListener(query).onLoadMore();
        waitFor("the failed pull-up", 30_000, () -> org.robolectric.shadows.ShadowToast.shownToastCount() > toasts);
        assertEquals(1, query.pageIndex); // the next pull-up asks for page 2 again
    }

    /**
     * 要货申请 with no unaudited request opens the warehouse choice, then the product screen; an empty
     * request is refused with the app's message; two boxes of water entered on its row go, after the cart and
     * the confirmation, to the server as a van loading request (XS_CKZB type 308 with one XS_CKCB line of 24 bottles).
     */
    @Test
    public void vanLoadingRequestIsSent() throws Exception {
        storageTab();
        gridTile("要货申请");
        waitFor("the warehouse choice", 30_000, () -> activity.currentFragment instanceof app.cargo.ui.SelectWarehouseFragment
                && find(R.id.btnSubmit) != null);
        find(R.id.btnSubmit).performClick();
        pump(1000);
        waitFor("the product screen", 30_000, () -> activity.currentFragment instanceof app.cargo.ui.CarOrderFragment
                && find(R.id.btn_payment) != null);
        app.cargo.ui.CarOrderFragment car = (app.cargo.ui.CarOrderFragment) activity.currentFragment;
        answerLater("确定");
        find(R.id.btn_payment).performClick();
        pump(1000);
        assertEquals("请录入要货申请的产品信息！", lastDialogMessage());
        pressCategory(car.categoryList, car.categoryAdapter, "饮料", "酒水");
        // the product grid of this placeholder layout gets no height under the host (the siblings above it take
        // the window's height), so the test has the grid's adapter make and bind the water's row, as the grid does
        app.ui.list.SaleItemRowView2 water = productRow(car.saleCartAdapter, car.productGrid, app.ui.list.SaleItemRowView2.class, v -> v.pendingRow, WATER);
        water.bigPlusButton.performClick();
        water.bigPlusButton.performClick();
        pump(500);
        submitted("the request", "308", 24);
    }

    /**
     * Through the cart and the confirmation: the server holds the bill of this type (XS_CKZB.CKLXID) with one line,
     * the water, of this many bottles.
     */
    void submitted(String what, String type, int bottles) throws Exception {
        find(R.id.btn_payment).performClick(); // the cart
        pump(1000);
        answerLater("提交");
        find(R.id.btn_payment).performClick(); // 确认要提交数据吗？
        String lines = "SELECT b.CPID, b.SL FROM XS_CKCB b JOIN XS_CKZB z ON z.ID = b.CKZBID WHERE z.CKLXID = ?";
        waitFor(what + " on the server", 60_000, () -> !serverRows(lines, type).isEmpty());
        pump(1000); // the whole bill is stored in one transaction
        java.util.List<java.util.Map<String, String>> stored = serverRows(lines, type);
        assertEquals(1, stored.size());
        assertEquals(WATER, stored.get(0).get("CPID").toLowerCase());
        assertEquals(0, new java.math.BigDecimal(bottles).compareTo(new java.math.BigDecimal(stored.get(0).get("SL"))));
    }

    /**
     * 退货申请 opens the choice of the receiving warehouse, then the return screen; an empty return is
     * refused with the app's message; one box of water entered on its row goes, after the cart and the
     * confirmation, to the server as a return to the warehouse (XS_CKZB type 310 with one line of 12 bottles).
     */
    @Test
    public void returnToWarehouseIsSent() throws Exception {
        storageTab();
        gridTile("退货申请");
        waitFor("the warehouse choice", 30_000, () -> activity.currentFragment instanceof app.refund.ReturnWarehouseSelectFragment && find(R.id.btnSubmit) != null);
        find(R.id.btnSubmit).performClick();
        pump(1000);
        waitFor("the return screen", 30_000, () -> activity.currentFragment instanceof app.refund.ReturnOrderFragment && find(R.id.btn_payment) != null);
        app.refund.ReturnOrderFragment ret = (app.refund.ReturnOrderFragment) activity.currentFragment;
        find(R.id.btn_payment).performClick();
        pump(1000);
        assertEquals("购物车中还没有添加任何产品！选择产品所在的大类，对产品直接进行编辑即可添加。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        pressCategory(ret.categoryList, ret.categoryAdapter, "全部库存"); // the van's whole stock
        app.ui.list.SaleRowView4 water = productRow(ret.productAdapter, ret.productList, app.ui.list.SaleRowView4.class, v -> v.currentRow, WATER);
        water.bigIncBtn.performClick();
        pump(500);
        submitted("the return", "310", 12);
    }
}
