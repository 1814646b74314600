package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixrilor.fenxiao.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The customer stocktake of a store visit (盘点): refused with the app's message when nothing is counted
 * or photographed; 3 boxes of water counted on the row, the cart, the submit screen and 提交 send it to the server
 * (api_XSDD_saveKHPD: an XS_KHPDCB line of 36 bottles under the store's XS_KHPDZB) and keep it; the store card's
 * stocktake list then shows it, and a tap shows its line.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerStocktakeTest extends VisitSession {

    @Test
    public void customerStocktakeIsSent() throws Exception {
        // This fix is at the store's door, so the visit may start. VisitSession clears the
        // property after each test.
        System.setProperty("fenxiao.location", "30.2752,120.1561"); // at the door of 东街便利店
        routeTab();
        tapInStore();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);
        find(R.id.btn_BF_PD).performClick();
        pump(1000);
        waitFor("the stocktake", 30_000, () -> activity.currentFragment instanceof app.inventory.stocktake.CustomerStocktakeFragment && find(R.id.btn_payment) != null);
        app.inventory.stocktake.CustomerStocktakeFragment pd = (app.inventory.stocktake.CustomerStocktakeFragment) activity.currentFragment;
        // The answer is set before the click, because the refusal dialog appears during it.
        answerLater("确定");
        find(R.id.btn_payment).performClick();
        pump(1000);
        // With nothing counted and no photo, the submit is refused with this message.
        assertEquals("请录入要盘点的产品信息或者进行盘点拍照！", lastDialogMessage());
        pressCategory(pd.categoryList, pd.productAdapter, "酒水");
        // the product grid of the placeholder layout gets no height under the host: the grid's adapter makes the water's row
        app.ui.list.SaleProductEditView water = productRow(pd.itemAdapter, pd.productList, app.ui.list.SaleProductEditView.class, v -> v.rowData, WATER);
        // Three presses of the box button count 3 boxes. The server line holds them as 36 bottles
        // (3 × 12).
        water.bigPlusButton.performClick();
        water.bigPlusButton.performClick();
        water.bigPlusButton.performClick();
        pump(500);
        find(R.id.btn_payment).performClick(); // the cart
        pump(1000);
        find(R.id.btn_payment).performClick(); // on to the submit screen
        pump(1500);
        waitFor("the submit screen", 30_000, () -> activity.currentFragment instanceof app.inventory.stocktake.KhpdSaveFragment && find(R.id.btnSubmit) != null);
        answerLater("提交");
        find(R.id.btnSubmit).performClick();
        String lines = "SELECT b.* FROM XS_KHPDCB b JOIN XS_KHPDZB z ON z.ID = b.ZBID WHERE z.KHID = ?";
        // The save reaches the server later. A failing select counts as not stored yet, so the
        // poll keeps going.
        waitFor("the stocktake on the server", 60_000, () -> {
            try {
                return !server.ServerRows.select(lines, CUSTOMER).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        pump(1000);
        java.util.List<java.util.Map<String, String>> stored = server.ServerRows.select(lines, CUSTOMER);
        assertEquals(1, stored.size());
        // Ids are compared lower-cased on both sides.
        assertEquals(WATER, stored.get(0).get("CPID").toLowerCase());
        // compareTo ignores scale, so "36.00" and 36 compare equal.
        assertEquals(0, new java.math.BigDecimal(36).compareTo(new java.math.BigDecimal(stored.get(0).get("SL"))));
        pump(2000);
        assertEquals("数据保存成功！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the line kept on the device is the line the server got (the same id)
        assertEquals(stored.get(0).get("ID").toLowerCase(), app.util2.DbUtils.queryString("SELECT LOWER(ID) FROM XS_KHPDCB WHERE LOWER(ZBID) = ?",
                new String[]{stored.get(0).get("ZBID").toLowerCase()}));
        // back on the store card, its stocktake list shows the bill, a tap shows its lines
        back();
        // A second step back returns to the store card.
        back();
        ((android.widget.RadioGroup) find(R.id.rgTab)).getChildAt(3).performClick(); // the card's stocktake list tab
        pump(1000);
        app.customer.ui.CustomerInfoFragment card = null;
        for (Object f : activity.fragmentStack) if (f instanceof app.customer.ui.CustomerInfoFragment) card = (app.customer.ui.CustomerInfoFragment) f;
        app.inventory.stocktake.RedFlushOrderFragment list = card.redFlushFragment;
        waitFor("the store's stocktakes", 30_000, () -> list.orderAdapter != null && list.orderAdapter.getCount() == 1);
        // A null view at position 0 opens the list's only bill.
        list.orderList.performItemClick(null, 0, 0);
        waitFor("the stocktake's lines", 30_000, () -> activity.currentFragment instanceof app.inventory.stocktake.KhpdDetailFragment);
        pump(500);
        assertNotNull(texts(), text("清泉矿泉水550ml"));
        assertNotNull(texts(), text("* 3箱"));
    }
}
