package app.checkout.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.ui.BusinessFragment;
import app.data.Row;
import app.sales.SalesSession;
import app.ui.list.GridItemView;
import app.ui.list.SaleRowEditor2;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 33 and 34: a van sale to the visited customer, from the business grid to the bill on the server. */
@RunWith(RobolectricTestRunner.class)
public class VanSaleTest extends SalesSession {

    /** Opens the cart from the grid and enters 2 boxes and 3 bottles of water (a box holds 12). */
    SaleRowEditor2 cartWithWater() throws Exception {
        login();
        AppConfig.setCustomerId(UUID.fromString(CUSTOMER));
        open(BusinessFragment.newInstance(activity));
        for (View v : shown()) {
            if (v instanceof GridItemView && "CXCK".equals(((GridItemView) v).item.key)) ((GridItemView) v).colorBar.performClick();
        }
        waitFor("the cart", 10_000, () -> activity.currentFragment instanceof SalesCartFragment);
        ListView categories = (ListView) find(R.id.lv_product_category);
        waitFor("the categories", 10_000, () -> text("饮料") != null);
        for (int i = 0; i < categories.getCount(); i++) {
            if (String.valueOf(((Row) categories.getItemAtPosition(i)).values[((Row) categories.getItemAtPosition(i)).table.getFieldIndex("cplbmc")]).contains("饮料")) {
                categories.performItemClick(categories.getChildAt(i), i, i);
            }
        }
        waitFor("the water", 10_000, () -> text("清泉矿泉水550ml") != null);
        SaleRowEditor2 water = null;
        for (View v : shown()) {
            if (v instanceof SaleRowEditor2 && ((SaleRowEditor2) v).productName.contains("矿泉水")) water = (SaleRowEditor2) v;
        }
        assertNotNull(texts(), water);
        water.dslPlusButton.performClick();
        water.dslPlusButton.performClick();
        for (int i = 0; i < 3; i++) water.xslPlusButton.performClick();
        pump(500);
        return water;
    }

    /** Job 33 and the cart's rule: quantity = boxes x 12 + bottles, amount = price x quantity, the cart total follows. */
    @Test
    public void cartCountsUnitsAndAmounts() throws Exception {
        SaleRowEditor2 water = cartWithWater();
        Row row = water.currentRow;
        assertEquals(0, new BigDecimal(27).compareTo(row.getDecimal(row.table.getFieldIndex("quantity"), -1)));
        BigDecimal amount = water.price.multiply(new BigDecimal(27)).setScale(2, BigDecimal.ROUND_HALF_UP);
        assertEquals(0, amount.compareTo(row.getDecimal(row.table.getFieldIndex("Amount"), 2)));
        SalesCartFragment cart = (SalesCartFragment) activity.currentFragment;
        assertEquals(1, cart.cartData.getTable(0).getRowCount());
        assertEquals(String.format("%.2f", amount), cart.amountText.getText().toString());
    }

    /** Job 34: the cart is settled; the sale is stored on the server with its line. */
    @Test
    public void settlesTheSale() throws Exception {
        cartWithWater();
        find(R.id.btn_payment).performClick(); // the cart
        pump(700);
        find(R.id.btn_payment).performClick(); // submit
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CardPayment);
        ((CardPayment) activity.currentFragment).confirmButton.performClick();
        waitFor("the sale on the server", 60_000, () -> !rows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).isEmpty());
        String id = rows("SELECT ID FROM XS_CKZB WHERE KHID = ?", CUSTOMER).get(0).get("ID");
        assertTrue(rows("SELECT SL FROM XS_CKCB WHERE CKZBID = ?", id).size() == 1);
    }

    /** The check before submit: an empty cart is not settled. */
    @Test
    public void emptyCartIsNotSettled() throws Exception {
        login();
        AppConfig.setCustomerId(UUID.fromString(CUSTOMER));
        SalesCartFragment cart = open(SalesCartFragment.newInstance());
        find(R.id.btn_payment).performClick();
        waitFor("the refusal", 10_000, () -> text("请录入要销售的产品信息！") != null);
        assertTrue(activity.currentFragment == cart);
    }

    static java.util.List<java.util.Map<String, String>> rows(String sql, String... args) {
        try {
            return server.ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
