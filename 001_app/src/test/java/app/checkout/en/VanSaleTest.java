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

/** A van sale to the visited store, from the business grid to the bill on the server. */
@RunWith(RobolectricTestRunner.class)
public class VanSaleTest extends VanSaleSession {

    /**
     * 2 boxes + 3 bottles (a box holds 12) = 27 bottles of water at the row's price and a box of the
     * 1.5 l water, settled, stored and its ticket printed on the paired printer.
     */
    @Test
    public void sellsWaterAndSettles() throws Exception {
        SaleRowEditor2 water = cart();
        pairedPrinter("00:11:22:33:44:66");
        // Two box presses and three bottle presses: 2 × 12 + 3 = 27 bottles.
        water.dslPlusButton.performClick();
        water.dslPlusButton.performClick();
        for (int i = 0; i < 3; i++) water.xslPlusButton.performClick();
        pump(500);
        Row row = water.currentRow;
        assertEquals(0, new BigDecimal(27).compareTo(decimal(row, "quantity")));
        // Price times 27, rounded half-up to cents: at 1.25 a bottle, 33.75.
        BigDecimal amount = water.price.multiply(new BigDecimal(27)).setScale(2, BigDecimal.ROUND_HALF_UP);
        assertEquals(0, amount.compareTo(decimal(row, "Amount")));
        SaleRowEditor2 big = product("纯净水");
        big.dslPlusButton.performClick();
        pump(500);
        BigDecimal bigAmount = decimal(big.currentRow, "Amount");
        // One box is 12 bottles. compareTo ignores scale, so 18 and 18.00 count as equal.
        assertEquals(0, big.price.multiply(new BigDecimal(12)).compareTo(bigAmount));
        SalesCartFragment cart = (SalesCartFragment) activity.currentFragment;
        // Compared as text, so the shown total must have the same scale as the sum.
        assertEquals(amount.add(bigAmount).toPlainString(), cart.amountText.getText().toString());

        answerLater("确定"); // the cart's "in the cart" message
        find(R.id.btn_payment).performClick(); // the cart
        // Without the pause, the second press falls within 800 ms of the first and is ignored.
        pause();
        find(R.id.btn_payment).performClick(); // submit
        waitFor("the settlement", 30_000, () -> activity.currentFragment instanceof CardPayment && find(R.id.rbtn1) != null);
        CardPayment pay = (CardPayment) activity.currentFragment; // its net total is the cart's
        // Nothing is returned on this sale, so the hint's rebate part reads 0.00.
        assertEquals(String.format("销%.2f - 返0.00", amount.add(bigAmount)), pay.hintText.getText().toString());
        assertEquals(0, amount.add(bigAmount).compareTo(new BigDecimal(pay.balanceText.getText().toString())));
        String id = submitSale(R.id.rbtn1); // print one copy
        // Sorting by quantity puts the 27-bottle line before the 12-bottle box.
        List<Map<String, String>> lines = serverRows("SELECT SL, JE FROM XS_CKCB WHERE CKZBID = ? ORDER BY NUM(SL) DESC", id);
        assertEquals(2, lines.size());
        assertEquals(0, new BigDecimal(27).compareTo(new BigDecimal(lines.get(0).get("SL"))));
        assertEquals(0, amount.compareTo(new BigDecimal(lines.get(0).get("JE"))));
        assertEquals(0, bigAmount.compareTo(new BigDecimal(lines.get(1).get("JE"))));
        // the sale's ticket goes to the printer (GBK, as the printer reads it), and a copy is kept for reprints
        java.io.ByteArrayOutputStream printed = printedNow();
        waitFor("the ticket on the printer", 60_000, () -> {
            // ByteArrayOutputStream's own methods lock on the stream, so reading under that lock
            // sees whole writes.
            synchronized (printed) {
                return new String(printed.toByteArray(), java.nio.charset.Charset.forName("GBK")).contains("验收人签字");
            }
        });
        String ticket = new String(printed.toByteArray(), java.nio.charset.Charset.forName("GBK"));
        assertTrue(ticket, ticket.contains("购货单位：东街便利店") && ticket.contains("第1次打印\r\n") && ticket.contains("合计："
                + amount.add(bigAmount).toPlainString()));
        for (String name : new String[]{"清泉矿泉水550ml", "清泉纯净水1.5"}) { // a normal sale's line: its number, then the name (no sale-type mark)
            assertTrue(ticket, java.util.regex.Pattern.compile("\r\n\\d\\d " + name).matcher(ticket).find());
        }
        app.data.Table tickets = localRows("SELECT DJNR, DYCS FROM XS_DJNR WHERE KHID = ? AND DJLX = '销售单'", CUSTOMER);
        assertEquals(1, tickets.getRowCount());
        assertTrue(tickets.getRow(0).getString("DJNR"), tickets.getRow(0).getString("DJNR").contains("{打印次数}"));
        // The stored count is 2 while the printed ticket reads 第1次打印.
        assertEquals("2", tickets.getRow(0).getString("DYCS")); // a ticket sent to the printer
        // Messages are checked only once the app has left both the settlement and the cart.
        waitFor("the sale done", 30_000, () -> !(activity.currentFragment instanceof CardPayment || activity.currentFragment instanceof SalesCartFragment));
        assertTrue("the app said: " + said(), said().isEmpty());
    }

    /** The cart's checks: nothing is settled from an empty cart, and a row can't take more than the van holds. */
    @Test
    public void refusesAnEmptyCartAndMoreThanTheStock() throws Exception {
        SaleRowEditor2 water = cart();
        // Dismisses the empty-cart message that comes up on the press below.
        answerLater("确定");
        find(R.id.btn_payment).performClick();
        assertEquals("请录入要销售的产品信息！", lastDialogMessage());
        assertTrue(screen(), activity.currentFragment instanceof SalesCartFragment);

        water.dslEdit.requestFocus(); // the user types 21 boxes: 252 bottles; the van holds 240
        water.dslEdit.setText("21");
        pump(1500);
        // The stock check answers in the row's own error view, not in a dialog.
        assertTrue(texts(), water.errorView.getText().toString().contains("库存不足！"));
    }
}
