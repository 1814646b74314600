package app.checkout.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.ui.list.SaleRowEditor2;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 33 and 34: a van sale to the visited store, from the business grid to the bill on the server. */
@RunWith(RobolectricTestRunner.class)
public class VanSaleTest extends VanSaleSession {

    /** The app's word that it could not print (no printer is paired on this device). */
    static final String PRINT_FAILED = "打印失败！请确认打印机已开机或蓝牙连接正常。";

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

        answerLater("确定"); // the cart's "in the cart" message
        find(R.id.btn_payment).performClick(); // the cart
        pause();
        find(R.id.btn_payment).performClick(); // submit
        String id = submitSale(R.id.rbtn1); // print one copy
        List<Map<String, String>> lines = serverRows("SELECT SL, JE FROM XS_CKCB WHERE CKZBID = ?", id);
        assertEquals(1, lines.size());
        assertEquals(0, new BigDecimal(27).compareTo(new BigDecimal(lines.get(0).get("SL"))));
        assertEquals(0, amount.compareTo(new BigDecimal(lines.get(0).get("JE"))));
        // the sale's ticket, kept for reprints, went to the printer (none is paired here: the app says so)
        waitFor("the ticket", 30_000, () -> localRows("SELECT ID FROM XS_DJNR WHERE KHID = ? AND DJLX = '销售单'", CUSTOMER).getRowCount() > 0);
        app.data.Table tickets = localRows("SELECT DJNR, DYCS FROM XS_DJNR WHERE KHID = ? AND DJLX = '销售单'", CUSTOMER);
        assertEquals(1, tickets.getRowCount());
        assertTrue(tickets.getRow(0).getString("DJNR"), tickets.getRow(0).getString("DJNR").contains("清泉矿泉水"));
        assertEquals("2", tickets.getRow(0).getString("DYCS")); // a ticket sent to the printer
        waitFor("the print attempt", 30_000, () -> heard(PRINT_FAILED));
        assertTrue("the app said: " + said(), said().stream().allMatch(PRINT_FAILED::equals)); // and nothing else
    }

    /** The cart's checks: nothing is settled from an empty cart, and a row can't take more than the van holds. */
    @Test
    public void refusesAnEmptyCartAndMoreThanTheStock() throws Exception {
        SaleRowEditor2 water = cart();
        answerLater("确定");
        find(R.id.btn_payment).performClick();
        assertEquals("请录入要销售的产品信息！", lastDialogMessage());
        assertTrue(screen(), activity.currentFragment instanceof SalesCartFragment);

        water.dslEdit.requestFocus(); // the user types 21 boxes: 252 bottles; the van holds 240
        water.dslEdit.setText("21");
        pump(1500);
        assertTrue(texts(), water.errorView.getText().toString().contains("库存不足！"));
    }
}
