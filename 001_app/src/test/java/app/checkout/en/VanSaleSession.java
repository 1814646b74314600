package app.checkout.en;

import android.view.View;
import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.SalesJobs;
import app.ui.list.SaleRowEditor2;

import java.math.BigDecimal;

/** The van sale tests' start: the cart of the business grid's CXCK tile, the water's row on it, the settlement's spinners. */
abstract class VanSaleSession extends SalesJobs {

    @Override
    protected boolean usesRealSpinnerSelection() {
        return true;
    }

    /** The grid's CXCK tile: the cart, on the 酒水 category, showing the water's row. */
    SaleRowEditor2 cart() throws Exception {
        // the van's stock report of today as the server keeps it (no goods in or out yet today)
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?, RKSL = '0', CKSL = '0', TZSL = '0', YCKSL = '0'", server.Ops.now().substring(0, 10)); // the server's day, the one the app takes at login
        businessGrid();
        tile("CXCK").colorBar.performClick();
        waitFor("the cart", 30_000, () -> activity.currentFragment instanceof SalesCartFragment);
        pump(3000);
        ListView categories = (ListView) find(R.id.lv_product_category);
        waitFor("the categories", 30_000, () -> position(categories, "酒水") >= 0);
        categories.setSelection(position(categories, "酒水")); // the user scrolls down to it
        pump(500);
        clickRow("酒水");
        androidx.recyclerview.widget.RecyclerView products = (androidx.recyclerview.widget.RecyclerView) find(R.id.gridList);
        waitFor("the products", 30_000, () -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        for (int i = 0; water() == null && i < products.getAdapter().getItemCount(); i++) { // the user scrolls to the water
            products.scrollToPosition(i);
            pump(500);
        }
        waitFor("the water", 30_000, () -> water() != null);
        return water();
    }

    /** The user waits a second (the app ignores a press within 800 ms of the last). */
    void pause() throws Exception {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        pump(1000);
    }

    static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Row r = (Row) list.getItemAtPosition(i);
            if (name.equals(r.getString(r.table.getFieldIndex("CPLBMC")))) return i;
        }
        return -1;
    }

    static SaleRowEditor2 water() {
        for (View v : shown()) {
            if (v instanceof SaleRowEditor2 && ((SaleRowEditor2) v).productName.contains("矿泉水")) return (SaleRowEditor2) v;
        }
        return null;
    }

    static BigDecimal decimal(Row row, String field) {
        return row.getDecimal(row.table.getFieldIndex(field), -1);
    }
}
