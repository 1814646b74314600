package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrilor.fenxiao.R;

import app.customer.ui.AssetDetailFragment;
import app.customer.ui.ContractDetailFragment;
import app.util2.DbUtils;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 30 and 31 on the store card: a fixed asset placed at the customer under a display agreement (its
 * detail and photos), and the red-flush of an agreement (only one signed today by this user's terminal).
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementJobsTest extends VisitSession {
    static final String TODAYS = "74000000-0000-0000-0000-000000000001", OLD = "74000000-0000-0000-0000-000000000002",
            ASSET = "75000000-0000-0000-0000-000000000001", FREEZER = "78000000-0000-0000-0000-000000000001",
            USER = "0b000000-0000-0000-0000-000000000001", ZERO_ID = "00000000-0000-0000-0000-000000000000";

    /** A display agreement of 东街便利店 signed by the demo user on that day (as the back office stores it). */
    static void agreement(String id, String name, String signed) throws Exception {
        server.ServerRows.exec("INSERT INTO XY_CLXY(ID, XYBH, XYMC, CLCP, KHID, SFXYJC, XYKSSJ, XYJSSJ, XYJE, SYJE, FHCS, SYFHCS, KHYJ, XYSFWC,"
                + " XYWCSJ, SFBHGDZC, SFZF, XYCJSJ, XYQDYWYID, YWYID, ISEXAMINE, XYQDR, sfsc, HCDID, XYQDRID)"
                + " VALUES (?, ?, ?, '', ?, '0', ?, '2099-12-31', '1000', '1000', '10', '10', '0', '0', '1900-01-01', '1', '0', ?, ?, ?, '1', '张三', '1', ?, ?)",
                id, "XY" + id.substring(35), name, CUSTOMER, signed.substring(0, 10), signed, SALESMAN, SALESMAN, ZERO_ID, USER);
    }

    @Test
    public void assetDetailThenRedFlushTodaysAgreement() throws Exception {
        agreement(OLD, "去年陈列协议", "2025-06-01 09:00:00");
        agreement(TODAYS, "冰柜陈列协议", server.Ops.now());
        server.ServerRows.exec("INSERT INTO XY_KHGDZC(ID, KHID, GDZCID, XYID, SL, JE, CJSJ, SFZF, YHBZ) VALUES (?, ?, ?, ?, '1', '1500', ?, '0', '门口左侧')",
                ASSET, CUSTOMER, FREEZER, TODAYS, server.Ops.now());
        server.ServerRows.exec("INSERT INTO ATTACHMENT(ID, ZBID, AttachmentTypeId, FileName, FileAddress, WebUrl, FileExtension, FileSize, SFZF, SFSC)"
                + " VALUES ('76000000-0000-0000-0000-000000000001', ?, '2512', 'freezer.jpg', '', '/Attachment/freezer.jpg', '.jpg', '0', '0', '1')", ASSET);
        routeTab();
        clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnInStore) != null);

        // job 30: the asset under the agreement, its detail and its photos from the server
        waitFor("the customer's assets", 30_000, () -> text("立式冰柜") != null);
        tapText("立式冰柜");
        waitFor("the asset detail", 30_000, () -> activity.currentFragment instanceof AssetDetailFragment);
        AssetDetailFragment asset = (AssetDetailFragment) activity.currentFragment;
        waitFor("its photos", 30_000, () -> asset.dataTable != null && asset.dataTable.getRowCount() == 1);
        assertNotNull(texts(), text("1500.00")); // its price, from the asset archive
        back();
        waitFor("the store card again", 30_000, () -> find(R.id.btnInStore) != null);

        // job 31: an agreement signed on another day is not red-flushed
        waitFor("the agreements", 30_000, () -> text("去年陈列协议") != null && text("冰柜陈列协议") != null);
        redFlush("去年陈列协议");
        assertEquals("非当天签订得协议，无法进行红冲。", ShadowToast.getTextOfLatestToast());
        assertEquals("0", rows("SELECT SFZF FROM XY_CLXY WHERE ID = ?", OLD).get(0).get("SFZF"));
        back();
        waitFor("the store card again", 30_000, () -> find(R.id.btnInStore) != null);

        // today's is: the server reverses it, and the app drops it and its asset
        redFlush("冰柜陈列协议");
        waitFor("the red-flush on the server", 30_000, () -> "1".equals(rows("SELECT SFZF FROM XY_CLXY WHERE ID = ?", TODAYS).get(0).get("SFZF")));
        waitFor("the red-flush here", 30_000, () -> DbUtils.queryInt("select count(*) from XY_CLXY where ID = ? and sfzf = '1' and hcdid = ?", TODAYS, TODAYS) == 1);
        assertEquals(1, DbUtils.queryInt("select count(*) from XY_KHGDZC where ID = ? and sfzf = '1'", ASSET));
    }

    /** Opens the agreement from the store card and red-flushes it (menu 红冲撤单, then the question's 红冲撤单). */
    void redFlush(String name) throws Exception {
        tapText(name);
        waitFor("the agreement", 30_000, () -> activity.currentFragment instanceof ContractDetailFragment && find(R.id.menu_more) != null);
        ContractDetailFragment agreement = (ContractDetailFragment) activity.currentFragment;
        find(R.id.menu_more).performClick();
        pump(300);
        agreement.pendingState.getMenu().performIdentifierAction(R.id.menu_clxy_hccd, 0);
        pump(300);
        assertTrue(texts(), text("确定红冲撤单该陈列协议吗？") != null);
        android.view.View confirm = null;
        for (android.view.View v : shown()) {
            if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals("红冲撤单")) confirm = v;
        }
        assertNotNull(texts(), confirm);
        confirm.performClick();
        pump(1000);
    }

    /** A tap on the list row that shows this text. */
    static void tapText(String label) {
        android.view.View v = text(label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        v.performClick();
    }

    static List<Map<String, String>> rows(String sql, String... args) {
        try {
            return server.ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
