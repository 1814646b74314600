package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.ixrilor.fenxiao.R;

import app.config.AppConfig;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The route's customer list, and a store visit that starts only within 500 m.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreVisitTest extends VisitSession {
    @Test
    public void routeListThenVisitOnlyWithin500m() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET JCKHWZ = '1' WHERE YHM = 'demo'"); // the 500 m check is on
        // At this distance, with the check on, entering is refused.
        System.setProperty("fenxiao.location", "30.300,120.156"); // about 2.8 km north of 东街便利店
        routeTab();
        assertTrue(texts(), listed("南门小卖部"));

        tapInStore();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("后台启用500米进店功能，您距客户"));
        // The refused tap leaves no visit row and no current customer.
        assertEquals(null, visit());
        assertEquals(EMPTY, AppConfig.getCustomerId());

        System.setProperty("fenxiao.location", "30.2752,120.1561"); // at the door
        // Without the advance, the tap could still use the far-away fix.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2)); // the next location fix is due
        tapInStore();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);
        assertEquals(UUID.fromString(CUSTOMER), AppConfig.getCustomerId());
        assertNotNull(visit());
        // the store card's progress (正在更新固定资产数据...) is not left over the visit
        assertTrue(texts(), app.util2.UiHelper.progressDialog == null || !app.util2.UiHelper.progressDialog.isShowing());
    }

}
