package app.customer.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.sales.SalesSession;
import app.util2.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Storage tab (jobs 63, 64, 70): the grid's counts and the van stock list. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest extends SalesSession {

    /** Logs in with the server's stock report dated today (the stock list shows today's XS_KC rows) and opens tab 0. */
    void storageTab() throws Exception {
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?", DateUtils.getTodayString());
        login();
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(0);
        pump(1000);
    }

    /** Job 63: the grid counts the synced products and today's stocktakes. */
    @Test
    public void gridCountsProductsAndTodaysStocktakes() throws Exception {
        storageTab();
        waitFor("the storage grid", 30_000, () -> text("产品共计：3种") != null);
        assertNotNull(text("今日已盘：0种"));
        assertNotNull(text("库存管理"));
        assertNotNull(text("防窜货码查询"));
    }

    /** Jobs 64/70: 库存管理 lists the van's stock (three products of the seed's vehicle warehouse) with its total. */
    @Test
    public void stockManagementListsVanStock() throws Exception {
        storageTab();
        click("库存管理");
        waitFor("the stock list", 60_000, () -> activity.currentFragment instanceof StockManageFragment);
        StockManageFragment screen = (StockManageFragment) activity.currentFragment;
        waitFor("the stock summary", 60_000, () -> text("共计3条") != null);
        assertTrue(screen.myStockTable.getRowCount() == 3);
        // 240 bottles of water at 12 a box: the available stock is shown in boxes
        assertNotNull(screen.myStockTable.findRow("CPMC", "清泉矿泉水550ml"));
        assertTrue(screen.myStockTable.findRow("CPMC", "清泉矿泉水550ml").getString("XSKYKC").startsWith("20箱"));
    }
}
