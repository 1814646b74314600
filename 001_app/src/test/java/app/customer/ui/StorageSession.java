package app.customer.ui;

import android.view.View;

import com.ixrilor.fenxiao.R;

import app.sales.SalesSession;
import app.util2.DateUtils;

/** The dashboard's storage tab (仓库) and its grid tiles, as the storage and stock job tests reach them. */
public abstract class StorageSession extends SalesSession {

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
}
