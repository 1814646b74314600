package app.sales.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The three-unit rules of the cart: a quantity in small units is shown as big, middle and small units. */
@RunWith(RobolectricTestRunner.class)
public class QuantityRulesTest {

    /**
     * The rates are bottles per box (12) and per pack (6). So 31 = 2×12 + 1×6 + 1.
     */
    @Test
    public void splitsIntoBigMiddleAndSmallUnits() {
        // a box of 12 bottles, a pack of 6: 31 bottles are 2 boxes, 1 pack and 1 bottle
        assertEquals("2箱1包1瓶", SalesQueries.formatQuantityThreeUnits(31, 12, 6, "箱", "包", "瓶"));
        // no middle unit: its rate is ignored and the rest stays in bottles
        assertEquals("2箱7瓶", SalesQueries.formatQuantityThreeUnits(31, 12, 6, "箱", "", "瓶"));
        // nothing: both units shown with 0
        assertEquals("0箱0瓶", SalesQueries.formatQuantityThreeUnits(0, 12, 0, "箱", "", "瓶"));
        // two units, a return (negative) truncates toward zero in both parts
        assertEquals("-2箱-1瓶", SalesQueries.formatQuantityTwoUnits(-25, 12, "箱", "瓶"));
    }

    /**
     * The argument order differs from formatQuantityThreeUnits: the remainder unit comes before
     * the middle rate.
     */
    @Test
    public void longSplitNamesTheRemainderUnitSecond() {
        // (quantity, big rate, big unit, remainder unit, middle rate, middle unit)
        assertEquals("2箱1包1瓶", SalesQueries.formatLongQuantityThreeUnits(31L, 12, "箱", "瓶", 6, "包"));
        // Zero shows only the remainder unit, unlike "0箱0瓶" from formatQuantityThreeUnits.
        assertEquals("0瓶", SalesQueries.formatLongQuantityThreeUnits(0L, 12, "箱", "瓶", 6, "包"));
    }

    @Test
    public void zeroRatesAreRefused() {
        // A zero big rate fails with the app's own message, not a bare division error.
        ArithmeticException e = assertThrows(ArithmeticException.class,
                () -> SalesQueries.formatQuantityThreeUnits(5, 0, 0, "箱", "", "瓶"));
        assertEquals("整零换算比率不能为0。", e.getMessage());
        assertThrows(ArithmeticException.class, () -> SalesQueries.formatQuantityTwoUnits(5, 0, "箱", "瓶"));
    }
}
