package app.checkout.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.SalesJobs;
import app.ui.list.SaleRowEditor2;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 33 and 34: a van sale to the visited store, from the business grid to the bill on the server. */
@RunWith(RobolectricTestRunner.class)
public class VanSaleTest extends SalesJobs {

    /** The grid's CXCK tile: the cart, on the 酒水 category, showing the water's row. */
    SaleRowEditor2 cart() throws Exception {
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

    /** The text of the last dialog the app showed. */
    static String lastMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    static BigDecimal decimal(Row row, String field) {
        return row.getDecimal(row.table.getFieldIndex(field), -1);
    }

    /** Job 33 then 34: 2 boxes + 3 bottles (a box holds 12) = 27 bottles at the row's price, settled and stored. */
    @Test
    public void sellsWaterAndSettles() throws Exception {
        SaleRowEditor2 water = cart();
        water.dslPlusButton.performClick();
        water.dslPlusButton.performClick();
        for (int i = 0; i < 3; i++) water.xslPlusButton.performClick();
        pump(500);
        Row row = water.currentRow;
        assertEquals(0, new BigDecimal(27).compareTo(decimal(row, "quantity")));
        BigDecimal amount = water.price.multiply(new BigDecimal(27)).setScale(2, BigDecimal.ROUND_HALF_UP);
        assertEquals(0, amount.compareTo(decimal(row, "Amount")));
        SalesCartFragment cart = (SalesCartFragment) activity.currentFragment;
        assertEquals(amount.toPlainString(), cart.amountText.getText().toString());

        answer("确定"); // "in the cart" message
        find(R.id.btn_payment).performClick(); // the cart
        pump(500);
        find(R.id.btn_payment).performClick(); // submit
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CardPayment);
        find(R.id.miSubmit).performClick();
        waitFor("the sale on the server", 60_000, () -> !serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).isEmpty());
        String id = serverRows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).get(0).get("ID");
        List<Map<String, String>> lines = serverRows("SELECT SL, JE FROM XS_CKCB WHERE CKZBID = ?", id);
        assertEquals(1, lines.size());
        assertEquals(0, new BigDecimal(27).compareTo(new BigDecimal(lines.get(0).get("SL"))));
        assertEquals(0, amount.compareTo(new BigDecimal(lines.get(0).get("JE"))));
    }

    /** The cart's checks: nothing is settled from an empty cart, and a row can't take more than the van holds. */
    @Test
    public void refusesAnEmptyCartAndMoreThanTheStock() throws Exception {
        SaleRowEditor2 water = cart();
        answer("确定");
        find(R.id.btn_payment).performClick();
        assertEquals("请录入要销售的产品信息！", lastMessage());
        assertTrue(screen(), activity.currentFragment instanceof SalesCartFragment);

        water.dslEdit.setText("21"); // 252 bottles; the van holds 240
        pump(1500);
        assertTrue(texts(), water.errorView.getText().toString().contains("库存不足！"));
    }
}
