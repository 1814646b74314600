package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.ui.CustomerInfoFragment;
import app.data.Row;
import app.util2.DbUtils;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 18, 19, 21, 24 and the rules under them: the day's route list, a store visit that starts only within
 * 500 m, saving the store's position, and leaving the store (with the entry photo rule).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreVisitTest extends VisitSession {
    static final UUID EMPTY = new UUID(0, 0);

    /** Opens 东街便利店's store card and taps 进店 after a location fix. */
    void tapInStore() throws Exception {
        if (find(R.id.btnInStore) == null) clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnInStore) != null);
        pump(2500); // a location fix
        find(R.id.btnInStore).performClick();
        pump(500);
        if (find(R.id.button_visitWarn_confirm) != null) find(R.id.button_visitWarn_confirm).performClick(); // reminder/arrears warning
        pump(500);
    }

    static Row visit() throws Exception {
        app.data.Table t = DbUtils.queryHelper("select * from XS_YWYKQCB where KHID = ?", new String[] {CUSTOMER}).getTable(0);
        return t.getRowCount() == 0 ? null : t.getRow(0);
    }

    /** Leaves through the visit's 离店 tab. */
    void tapLeave() throws Exception {
        CustomerInfoFragment home = (CustomerInfoFragment) activity.currentFragment;
        home.tabGroup.getChildAt(5).performClick();
        waitFor("the leave tab", 30_000, () -> find(R.id.button_out_submit) != null);
        pump(1200);
        find(R.id.button_out_submit).performClick();
        pump(500);
    }

    @Test
    public void routeListThenVisitOnlyWithin500m() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET JCKHWZ = '1' WHERE YHM = 'demo'"); // the 500 m check is on
        System.setProperty("fenxiao.location", "30.300,120.156"); // about 2.8 km north of 东街便利店
        routeTab();
        assertNotNull(texts(), text("南门小卖部"));

        tapInStore();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("后台启用500米进店功能，您距客户"));
        assertEquals(null, visit());
        assertEquals(EMPTY, AppConfig.getCustomerId());

        System.setProperty("fenxiao.location", "30.2752,120.1561"); // at the door
        tapInStore();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);
        assertEquals(UUID.fromString(CUSTOMER), AppConfig.getCustomerId());
        assertNotNull(visit());
    }

    /** Job 24 then job 21: in the store the salesman saves where the store is, then leaves. */
    @Test
    public void locateThenLeave() throws Exception {
        System.setProperty("fenxiao.location", "30.2753,120.1562");
        routeTab();
        tapInStore();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);

        find(R.id.iv_gps).performClick();
        click("重新定位");
        waitFor("the locate screen", 30_000, () -> find(R.id.tvSubmit) != null);
        pump(2500); // a fix
        find(R.id.tvSubmit).performClick();
        pump(500);
        if (text("未能获取到定位的地址信息，是否要保存？") != null) click("确定"); // no address without the map service
        waitFor("the save", 30_000, () -> find(R.id.tvSubmit) == null);
        Row row = DbUtils.queryHelper("select AliLat, AliLng from XS_KHDA where ID = ?", new String[] {CUSTOMER}).getTable(0).getRow(0);
        assertEquals(30.2753, row.getDouble("AliLat"), 1e-6);
        assertEquals(120.1562, row.getDouble("AliLng"), 1e-6);

        tapLeave();
        click("离店");
        pump(1000);
        assertEquals(EMPTY, AppConfig.getCustomerId());
        assertTrue(visit().getDate("LDSJ").getTime() > System.currentTimeMillis() - 600_000);
    }

    /** The entry-photo rule: with 进店拍照 on, the visit cannot end before an entry photo is taken. */
    @Test
    public void leaveIsRefusedWithoutTheEntryPhoto() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET SFJDPZ = '1' WHERE YHM = 'demo'");
        System.setProperty("fenxiao.location", "30.2752,120.1561");
        routeTab();
        tapInStore();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);
        tapLeave();
        assertEquals("进店没有拍照！需要拍摄进店照片。", ShadowToast.getTextOfLatestToast());
        assertEquals(UUID.fromString(CUSTOMER), AppConfig.getCustomerId());
        assertNotEquals(null, visit());
    }
}
