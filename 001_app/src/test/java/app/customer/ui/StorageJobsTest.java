package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.SalesSession;
import app.util2.DateUtils;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage tab of the dashboard: the van's stocktake bill, the stock request and its check of unaudited move orders. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest extends StorageSession {

    /**
     * 要货申请 first asks the server for the vehicle's unaudited move orders; with one waiting, the user is
     * told so and asked whether to go on, and going on opens the request form.
     */
    @Test
    public void stockRequestWarnsOfAnUnauditedMoveOrder() throws Exception {
        storageTab();
        // The unaudited move order must be on the server before the tile is pressed, because the
        // request asks the server for such orders at that press.
        server.ServerRows.exec("INSERT INTO XS_CKZB(ID, CKLXID, CLID, RQ, SFZF, SFSH, CKDH) VALUES (?, '308', ?, ?, '0', '0', 'YK0001')",
                "93000000-0000-0000-0000-000000000001", app.config.UserSession.loginUserId.toString(), server.Ops.now());
        gridTile("要货申请");
        waitFor("the question", 30_000, () -> text("后台还有未审核的要货申请单，是否还要继续要货申请？") != null);
        // Only going on opens the form; the wait below fails if the question stays open.
        click("继续申请");
        waitFor("the stock request form", 30_000, () -> activity.currentFragment instanceof app.cargo.ui.SelectWarehouseFragment);
    }

    /**
     * A stocktake bill of the van, as StockCountFragment.saveStockCount builds and keeps it (one counted
     * line, 230 of 240 bottles of water, the other products added level), goes to the server
     * (api_XSDD_saveKCPD, three XS_PDCB lines) and into the local XS_PDZB/XS_PDCB, whose count of counted
     * products is the storage grid's "今日已盘".
     */
    @Test
    public void stocktakeBillIsUploadedKeptAndCounted() throws Exception {
        storageTab();
        app.data.Table counted = new app.data.Table();
        counted.addFields(java.util.Arrays.asList("ProductID", "ProduceDate", "XSQuantity", "Quantity", "bz", "sfpd"));
        Row r = counted.newRow();
        // XSQuantity 240 is the expected count and Quantity 230 the counted one; sfpd "1" marks
        // water as the only counted line.
        r.values = new Object[]{WATER, "2026-01-01", "240", "230", "破损", "1"};
        counted.rows.add(r);
        UUID id = app.util2.GuidHelper.generateGuidNow();
        app.sales.SalesOrderHeader order = app.sales.query.SalesOrderStore.buildOrder(id, app.config.UserSession.currentAccountId,
                UUID.fromString("0e000000-0000-0000-0000-000000000002"), app.config.UserSession.salesmanGuid, app.config.UserSession.sessionKey, "", counted, false);
        app.sales.query.SalesOrderStore store = new app.sales.query.SalesOrderStore();
        assertTrue(store.uploadOrder(order));
        java.util.List<java.util.Map<String, String>> stored = server.ServerRows.select("SELECT CPID, PDSL FROM XS_PDCB WHERE ZBID = ? ORDER BY CPID", id.toString());
        // Three lines: the counted water plus the two other products, added at their expected
        // level.
        assertEquals(3, stored.size());
        // Rows are ordered by CPID, so the first line is the water's only while WATER sorts below
        // the other two product ids.
        assertEquals(0, new java.math.BigDecimal(stored.get(0).get("PDSL")).compareTo(java.math.BigDecimal.valueOf(230)));
        // The bill is kept locally only after uploadOrder has returned true.
        store.saveOrder(order);
        // 1, not 3: only the counted product is counted, not the two added level.
        assertEquals(1, app.sales.query.SalesQueries.countDistinctProducts());
    }
}
