package app.sales.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.data.Row;
import app.data.Table;
import app.db.DbBootstrap;
import app.sales.SalesOrderHeader;
import app.sales.SalesSummary;
import app.util2.DbUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stock rules the van stocktake rests on, over the local database the app opens: the available
 * stock of a warehouse, and the lines of a stocktake bill for the products the user did not count.
 */
@RunWith(RobolectricTestRunner.class)
public class StockRulesTest {
    /**
     * OTHER also holds WATER, so the query must keep to the warehouse it is asked for.
     */
    static final UUID VAN = UUID.fromString("0e000000-0000-0000-0000-000000000002"), OTHER = UUID.fromString("0e000000-0000-0000-0000-000000000001");
    static final String WATER = "20000000-0000-0000-0000-000000000001", PURE = "20000000-0000-0000-0000-000000000002",
            TEA = "20000000-0000-0000-0000-000000000003";

    /**
     * The amounts are text and follow the column order ZRKC, RKSL, CKSL, TZSL, YCKSL.
     */
    static void stock(UUID warehouse, String product, String yesterday, String in, String out, String adjusted, String preOut) {
        DbUtils.executeWithArgs("INSERT INTO XS_KC(ID, CKID, CPID, SCRQ, ZRKC, RKSL, CKSL, TZSL, YCKSL, RQ) VALUES (?, ?, ?, '2026-01-01', ?, ?, ?, ?, ?, '2026-01-01')",
                new String[]{UUID.randomUUID().toString(), warehouse.toString(), product, yesterday, in, out, adjusted, preOut});
    }

    /** The database as the app opens it at its start (SplashFragment), with the van's stock and another warehouse's. */
    @Before
    public void stockOfTheVan() {
        // Runs first so the tables exist before the stock rows go in.
        DbBootstrap.initialize(RuntimeEnvironment.getApplication());
        // Available: 240 + 24 - 36 + (-2) - 12 = 214.
        stock(VAN, WATER, "240", "24", "36", "-2", "12");
        stock(VAN, PURE, "120", "0", "0", "0", "0");
        // 60 - 60 = 0, so tea is left out of the available stock.
        stock(VAN, TEA, "60", "0", "60", "0", "0");
        stock(OTHER, WATER, "500", "0", "0", "0", "0");
    }

    static BigDecimal quantity(Table stock, String product) {
        // IDs are compared without case, so the case they are stored in does not hide a row.
        for (Row r : stock.rows) if (r.getString("CPID").equalsIgnoreCase(product)) return r.getDecimal("XSQuantity");
        return null;
    }

    /** Available stock = yesterday's + in - out + adjusted - pre-out, per product of the warehouse; a product at 0 is left out. */
    @Test
    public void availableStockSumsTheDaysMovements() {
        Table stock = SalesQueries.getStockByWarehouse(VAN);
        // Water and pure water only; tea's 0 is dropped.
        assertEquals(2, stock.getRowCount());
        assertEquals(0, quantity(stock, WATER).compareTo(BigDecimal.valueOf(214)));
        assertEquals(0, quantity(stock, PURE).compareTo(BigDecimal.valueOf(120)));
        assertNull(quantity(stock, TEA));
    }

    /** What the stocktake screen holds: one counted line (book 214, counted 210 bottles of water). */
    static Table counted() {
        Table t = new Table();
        t.addFields(Arrays.asList("ProductID", "ProduceDate", "XSQuantity", "Quantity", "bz", "sfpd"));
        Row r = t.newRow();
        // Book stock 214, counted 210. The 4 missing bottles are noted in bz.
        r.values = new Object[]{WATER, "2026-01-01", "214", "210", "破损4瓶", "1"};
        t.rows.add(r);
        return t;
    }

    static SalesSummary line(SalesOrderHeader order, String product) {
        // The line's product ID is read from salesmanId.
        for (SalesSummary s : order.lines) if (s.salesmanId.toString().equalsIgnoreCase(product)) return s;
        return null;
    }

    /**
     * The bill of a stocktake (SalesOrderStore.buildOrder, as StockCountFragment saves it): a counted line keeps
     * its count; each product of the warehouse that was not counted is added with its book stock, counted as
     * the book stock (the stock stays level) or as 0 when the bill closes the stock.
     */
    @Test
    public void uncountedProductsAreLevelOrZeroed() {
        UUID id = UUID.randomUUID();
        // The last argument false means the bill does not close the stock.
        SalesOrderHeader order = SalesOrderStore.buildOrder(id, UUID.randomUUID(), VAN, UUID.randomUUID(), "", "", counted(), false);
        assertEquals(2, order.lines.size());
        // totalTax carries the counted quantity and totalAmount the book stock.
        assertEquals(0, line(order, WATER).totalTax.compareTo(BigDecimal.valueOf(210)));
        assertEquals(0, line(order, WATER).totalAmount.compareTo(BigDecimal.valueOf(214)));
        assertTrue(line(order, WATER).closed);
        assertEquals(0, line(order, PURE).totalAmount.compareTo(BigDecimal.valueOf(120)));
        assertEquals(0, line(order, PURE).totalTax.compareTo(BigDecimal.valueOf(120)));
        // Tea has no available stock, so no uncounted line is added for it.
        assertNull(line(order, TEA));
        // companyId carries the warehouse passed in.
        assertEquals(VAN, order.companyId);

        SalesOrderHeader closing = SalesOrderStore.buildOrder(UUID.randomUUID(), UUID.randomUUID(), VAN, UUID.randomUUID(), "", "", counted(), true);
        assertEquals(0, line(closing, WATER).totalTax.compareTo(BigDecimal.valueOf(210)));
        assertEquals(0, line(closing, PURE).totalAmount.compareTo(BigDecimal.valueOf(120)));
        // On closing, the uncounted product keeps its book stock of 120 but is counted as 0. The
        // counted line keeps 210.
        assertEquals(0, line(closing, PURE).totalTax.signum());
    }
}
