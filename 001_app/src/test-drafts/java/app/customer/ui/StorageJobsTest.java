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

/** Not passing yet (t-reports, session 2): the storage grid's counts (63) and the product catalogue (68). See /tmp/tools/reports/t-reports-2.md. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest extends SalesSession {

    /** Logs in with the server's stock report dated today (the stock list shows today's XS_KC rows) and shows tab 0. */
    void storageTab() throws Exception {
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?", DateUtils.getTodayString());
        login();
        // the storage page (tab 0) builds its grid when it is shown after its view is made: the user pages
        // to the reports and back
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(1);
        pump(500);
        ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(0);
        pump(1000);
    }

    /** Presses a grid tile as the user does (its colour block carries the click). */
    void tile(String title) throws Exception {
        scrollTo(title);
        waitFor("the tile " + title, 30_000, () -> text(title) != null);
        View v = text(title), block = null;
        while (block == null && v.getParent() instanceof View) {
            v = (View) v.getParent();
            block = v.findViewById(R.id.framelayout);
        }
        block.performClick();
        pump(1000);
    }

    /** The user scrolls the grid to a tile. */
    void scrollTo(String title) throws Exception {
        for (android.view.View v : shown()) { // the user scrolls the grid to the tile
            if (v instanceof android.widget.GridView && v.getId() == R.id.gvMain) {
                android.widget.GridView grid = (android.widget.GridView) v;
                for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                    if (title.equals(((app.location.GridItem) grid.getAdapter().getItem(i)).title)) grid.setSelection(i);
                }
            }
        }
        pump(300);
    }

    /** Job 63: the grid counts the synced products and today's stocktakes. */
    @Test
    public void gridCountsProductsAndTodaysStocktakes() throws Exception {
        storageTab();
        scrollTo("产品展厅");
        waitFor("the storage grid", 30_000, () -> text("产品共计：3种") != null);
        assertNotNull(text("今日已盘：0种"));
        assertNotNull(text("库存管理"));
        assertNotNull(text("防窜货码查询"));
    }

    /** Job 68: 产品展厅 lists the synced products of the first category; pressing one opens its page. */
    @Test
    public void catalogueListsProductsAndOpensOne() throws Exception {
        // the catalogue shows two levels of categories: 饮料 sits under a top category 酒水
        server.ServerRows.exec("INSERT INTO XS_CPLB(ID, FLBID, QTBM, CPLBMC, PX, SFZF) VALUES ('21000000-0000-0000-0000-000000000000', ?, '00', '酒水', '0', '0')", ZERO);
        server.ServerRows.exec("UPDATE XS_CPLB SET FLBID = '21000000-0000-0000-0000-000000000000' WHERE ID = '21000000-0000-0000-0000-000000000001'");
        storageTab();
        tile("产品展厅");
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
        assertEquals(UUID.fromString(WATER), ((ProductImageFragment2) activity.currentFragment).product.productId);
    }

}
