package app.sales.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.SalesOrderHeader;
import app.sales.SalesSession;
import app.sales.SalesSummary;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stock rules of the van stocktake (job 65): the available stock sum and the counted/book lines of a stocktake bill. */
@RunWith(RobolectricTestRunner.class)
public class StocktakeRulesTest extends SalesSession {
    static final String VAN = "0e000000-0000-0000-0000-000000000002", PURE = "20000000-0000-0000-0000-000000000002",
            TEA = "20000000-0000-0000-0000-000000000003";

    static BigDecimal quantity(Table stock, String product) {
        for (Row r : stock.rows) if (r.getString("CPID").equalsIgnoreCase(product)) return r.getDecimal("XSQuantity");
        return null;
    }

    /** Available stock = yesterday's + in - out + adjusted - pre-out; products that net to zero are left out. */
    @Test
    public void availableStockSumsTheDaysMovements() throws Exception {
        login();
        DbUtils.executeWithArgs("UPDATE XS_KC SET RKSL = 24, CKSL = 36, TZSL = -2, YCKSL = 12 WHERE CKID = ? AND CPID = ?", new String[]{VAN, WATER});
        DbUtils.executeWithArgs("UPDATE XS_KC SET CKSL = 60 WHERE CKID = ? AND CPID = ?", new String[]{VAN, TEA});
        Table stock = SalesQueries.getStockByWarehouse(UUID.fromString(VAN));
        assertEquals(2, stock.getRowCount());
        assertEquals(0, quantity(stock, WATER).compareTo(BigDecimal.valueOf(214)));
        assertEquals(0, quantity(stock, PURE).compareTo(BigDecimal.valueOf(120)));
        assertNull(quantity(stock, TEA));
    }

    /** What the stocktake screen holds: one counted line (book 240, counted 230 bottles of water). */
    static Table counted() {
        Table t = new Table();
        t.addFields(Arrays.asList("ProductID", "ProduceDate", "XSQuantity", "Quantity", "bz", "sfpd"));
        Row r = t.newRow();
        r.values = new Object[]{WATER, "2026-01-01", "240", "230", "破损2瓶", "1"};
        t.rows.add(r);
        return t;
    }

    static SalesSummary line(SalesOrderHeader order, String product) {
        for (SalesSummary s : order.lines) if (s.salesmanId.toString().equalsIgnoreCase(product)) return s;
        throw new AssertionError("no line for " + product);
    }

    /**
     * The difference rule: a counted line keeps its count; an uncounted product of the warehouse is added with
     * its book stock as the count (the bill is level), or with 0 when the bill closes the stock. The bill is
     * uploaded (api_XSDD_saveKCPD), saved locally, and the storage grid's "counted today" includes it.
     */
    @Test
    public void uncountedProductsAreLevelOrZeroedAndTheBillIsStored() throws Exception {
        login();
        UUID id = GuidHelper.generateGuidNow();
        SalesOrderHeader order = SalesOrderStore.buildOrder(id, UserSession.currentAccountId, UUID.fromString(VAN),
                UserSession.salesmanGuid, UserSession.sessionKey, "", counted(), false);
        assertEquals(3, order.lines.size());
        assertEquals(0, line(order, WATER).totalTax.compareTo(BigDecimal.valueOf(230)));
        assertEquals(0, line(order, WATER).totalAmount.compareTo(BigDecimal.valueOf(240)));
        assertEquals(0, line(order, PURE).totalTax.compareTo(BigDecimal.valueOf(120)));
        assertEquals(0, line(order, TEA).totalTax.compareTo(BigDecimal.valueOf(60)));
        assertTrue(line(order, WATER).closed);
        SalesOrderHeader closing = SalesOrderStore.buildOrder(GuidHelper.generateGuidNow(), UserSession.currentAccountId,
                UUID.fromString(VAN), UserSession.salesmanGuid, UserSession.sessionKey, "", counted(), true);
        assertEquals(0, line(closing, PURE).totalTax.signum());
        assertEquals(0, line(closing, TEA).totalAmount.compareTo(BigDecimal.valueOf(60)));

        SalesOrderStore store = new SalesOrderStore();
        assertTrue(store.uploadOrder(order));
        List<Map<String, String>> stored = server.ServerRows.select("SELECT CPID, PDSL FROM XS_PDCB WHERE ZBID = ? ORDER BY CPID", id.toString());
        assertEquals(3, stored.size());
        assertEquals(0, new BigDecimal(stored.get(0).get("PDSL")).compareTo(BigDecimal.valueOf(230)));
        store.saveOrder(order);
        assertEquals(1, SalesQueries.countDistinctProducts());
    }
}
