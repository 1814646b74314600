package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.AgreementCreateFragment;
import app.customer.ui.CustomerInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29 in a store visit: the 协议 tab lists the customer's display agreements; 新增协议 opens a new agreement
 * for the visited customer, which is not saved without its name.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementCreateTest extends VisitSession {

    @Test
    public void agreementTabThenNewAgreementNeedsAName() throws Exception {
        AgreementJobsTest.agreement(AgreementJobsTest.TODAYS, "冰柜陈列协议", server.Ops.now());
        System.setProperty("fenxiao.location", "30.2752,120.1561");
        routeTab();
        tapInStore();
        waitFor("the visit", 30_000, () -> text("正在拜访") != null);
        CustomerInfoFragment host = (CustomerInfoFragment) activity.currentFragment;

        host.tabGroup.getChildAt(2).performClick(); // 协议
        pump(800);
        waitFor("the customer's agreements", 30_000, () -> text("冰柜陈列协议") != null);

        find(R.id.add_agreement_btn).performClick(); // 新增协议
        waitFor("the new agreement", 30_000, () -> activity.currentFragment instanceof AgreementCreateFragment);
        AgreementCreateFragment agreement = (AgreementCreateFragment) activity.currentFragment;
        assertEquals(CUSTOMER, agreement.customer.id.toString());
        pump(500);

        find(R.id.agreementOperation_submit_btn).performClick();
        pump(500);
        waitFor("the save question", 30_000, () -> text("您确定要保存协议么？") != null);
        TextView save = null;
        for (android.view.View v : shown()) {
            if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals("确定")) save = (TextView) v;
        }
        assertNotNull(texts(), save);
        String[] seen = new String[1];
        answerMessage("请输入协议名称", seen); // the refusal is a message that waits for its 确定
        save.performClick();
        pump(1000);
        assertEquals("请输入协议名称", seen[0]);
        assertTrue(activity.currentFragment instanceof AgreementCreateFragment); // nothing saved, still editing
        assertEquals(0, AgreementJobsTest.rows("SELECT * FROM XY_CLXY WHERE KHID = ? AND ID <> ?", CUSTOMER, AgreementJobsTest.TODAYS).size());
    }

    /**
     * The user reads the modal message that shows this text and presses its 确定 (UiHelper's messages wait on the
     * main thread in a nested loop; the clock goes on meanwhile, so the message is laid out).
     */
    static void answerMessage(String text, String[] seen) {
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (android.view.View w : windows()) {
                    java.util.List<android.view.View> views = new java.util.ArrayList<>();
                    all(w, views);
                    TextView shown = null, ok = null;
                    for (android.view.View v : views) {
                        if (!(v instanceof TextView)) continue;
                        if (((TextView) v).getText().toString().equals(text)) shown = (TextView) v;
                        if (((TextView) v).getText().toString().equals("确定")) ok = (TextView) v;
                    }
                    if (shown != null && ok != null) {
                        seen[0] = shown.getText().toString();
                        TextView press = ok;
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(press::performClick);
                        for (int i = 0; i < 100 && app.util2.UiHelper.alertDialog != null; i++) {
                            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                            sleep(50);
                        }
                        return;
                    }
                }
                if (app.util2.UiHelper.alertDialog != null) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
                sleep(50);
            }
        }, "user");
        user.setDaemon(true);
        user.start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
