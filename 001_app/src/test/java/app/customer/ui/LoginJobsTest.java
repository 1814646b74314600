package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.config.AppConfig;
import app.config.UserSession;
import app.sales.SalesSession;
import app.util2.DbUtils;

import com.ixrilor.fenxiao.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the account, and the rules of the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends SalesSession {
    static final String VEHICLE = "0d000000-0000-0000-0000-000000000001";

    /**
     * The new user's path: the user agrees to the privacy terms, pages through the guide, sets the
     * server on the first-run screen; a wrong password (also one in another letter case) and a disabled user
     * are refused with the code's messages; the seed salesman logs in, the full sync fills the local data, and the dashboard's five tabs open.
     */
    @Test
    public void newUserPathToDashboard() throws Exception {
        startApp(false);
        click("同意");
        waitFor("the guide", 30_000, () -> find(R.id.view_pager) != null);
        ViewPager pager = (ViewPager) find(R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1); // the user swipes to the last page
        pump(500);
        find(R.id.igGuid2).performClick();
        configureServer();
        assertEquals("127.0.0.1:" + port, AppConfig.getServerAddress());
        assertTrue(new File(AppConfig.privateConfigPath).isFile());

        type("demo", "654321");
        waitFor("the refusal", 30_000, () -> text("用户名或密码错误") != null);
        assertEquals("登录时出错。\n错误信息：用户名或密码错误！", text("用户名或密码错误").getText().toString());
        click("确定");
        type("old", "123456");
        waitFor("the refusal", 30_000, () -> text("此用户已禁用") != null);
        assertEquals("登录时出错。\n错误信息：此用户已禁用！", text("此用户已禁用").getText().toString());
        click("确定");
        // the password the server returns is compared as it is: another letter case is refused
        server.ServerRows.exec("UPDATE XT_YH SET MM = 'Abc123' WHERE YHM = 'demo'");
        type("demo", "abc123");
        waitFor("the refusal", 30_000, () -> text("用户名或密码错误") != null);
        click("确定");
        server.ServerRows.exec("UPDATE XT_YH SET MM = '123456' WHERE YHM = 'demo'");
        assertEquals(0, DbUtils.queryIntValue("SELECT COUNT(*) FROM XT_YH"));

        type("demo", "123456");
        toDashboard();
        assertEquals(1, DbUtils.queryIntValue("SELECT COUNT(*) FROM XT_YH WHERE NAME = 'demo'"));
        assertTrue(DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_KHDA") > 0);
        ViewGroup tabs = dashboard().tabGroup;
        assertEquals(5, tabs.getChildCount());
        ViewPager pages = (ViewPager) find(R.id.viewPager);
        Class<?>[] screens = {StorageFragment.class, ReportMainFragment.class, CustomerMainFragment.class,
                CustomerListFragment.class, AboutFragment2.class};
        for (int i = 0; i < 5; i++) {
            tabs.getChildAt(i).performClick();
            pump(1000);
            assertEquals(i, pages.getCurrentItem());
            assertTrue(screens[i].isInstance(dashboard().fragments.get(i)));
        }
        // the address book (tab 4) counts the downloaded staff (one in the seed) and customers
        assertTrue(text("条员工信息和").getText().toString().matches("共1条员工信息和 [1-9][0-9]*条客户信息"));
    }

    /** After a login, the same account logging in on another device ends this session. */
    @Test
    public void anotherDeviceLoginForcesLogout() throws Exception {
        login();
        assertEquals("demo", AppConfig.getLastLogin());
        assertEquals(1, DbUtils.queryIntValue("SELECT COUNT(*) FROM XT_YH WHERE NAME = 'demo'"));
        server.ServerRows.exec("UPDATE XT_YH SET SRV_KEY = 'other', SRV_IMEI = 'other' WHERE YHM = 'demo'");
        Thread check = new Thread(activity::syncServerTime);
        check.start();
        waitFor("the exit dialog", 30_000, () -> text(activity.getString(R.string.msg_exitSystem_out_line)) != null);
    }

    /**
     * The user switch button leads back to the login screen; its menu's network test reaches
     * the server (the socket port it was given shows); another user's login, whose switch the user cancels, is
     * stopped over the former user's data; the menu's initialisation empties the local data.
     */
    @Test
    public void logoutThenNetworkTestAndInitialisation() throws Exception {
        login();
        find(R.id.btnChange).performClick();
        pump(500);
        assertTrue(activity.currentFragment instanceof LoginFragment);
        assertEquals(1, activity.fragmentStack.size());
        waitFor("the login screen", 30_000, () -> find(R.id.etUserName) != null);

        LoginFragment login = (LoginFragment) activity.currentFragment;
        find(R.id.menu_more).performClick();
        pump(300);
        login.resetMenu.getMenu().performIdentifierAction(R.id.connect_setting, 0);
        waitFor("the network status", 30_000, () -> text("与服务器连接正常") != null && text(String.valueOf(socketPort)) != null);
        back();
        assertTrue(activity.currentFragment instanceof LoginFragment);

        answerLater("取消");
        type("driver", "123456");
        waitFor("the refusal", 30_000, () -> "当前登录用户与之前用户不同，不允许登录，需要初始化数据！".equals(ShadowToast.getTextOfLatestToast()));
        pump(1000);
        assertEquals("demo", AppConfig.getLastLogin());
        assertEquals(1, DbUtils.queryIntValue("SELECT COUNT(*) FROM XT_YH WHERE NAME = 'demo'"));
        assertTrue(activity.currentFragment instanceof LoginFragment);
        assertTrue(DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_KHDA") > 0);
        find(R.id.menu_more).performClick();
        pump(300);
        login.resetMenu.getMenu().performIdentifierAction(R.id.reset, 0);
        waitFor("the initialisation screen", 30_000, () -> find(R.id.txtSysInit) != null);
        answerLater("初始化");
        find(R.id.txtSysInit).performClick();
        waitFor("the local data cleared", 60_000, () -> !new File(AppConfig.privateConfigPath).exists());
        assertEquals(0, DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_KHDA"));
        assertEquals(0, DbUtils.queryIntValue("SELECT COUNT(*) FROM sysConfig"));
    }

    /** A delivery user without a vehicle picks one after the login; the choice is bound to the session. */
    @Test
    public void deliveryUserChoosesVehicle() throws Exception {
        startToLogin();
        type("driver", "123456");
        waitFor("the vehicle list", 60_000, () -> activity.currentFragment instanceof ChooseVehicleFragment
                && find(R.id.lv_vehicle) != null && ((ListView) find(R.id.lv_vehicle)).getCount() == 1);
        ListView vehicles = (ListView) find(R.id.lv_vehicle);
        vehicles.performItemClick(vehicles.getAdapter().getView(0, null, vehicles), 0, 0);
        find(R.id.btn_submit).performClick();
        pump(300);
        find(R.id.btn_confirm).performClick();
        toDashboard();
        assertEquals(VEHICLE, UserSession.loginUserId.toString());
        assertEquals(VEHICLE, DbUtils.queryString("SELECT VehicleId FROM XT_YH WHERE NAME = 'driver'"));
    }

    /**
     * The Me tab finds the newer version the server offers; its share offers the ways the app shares,
     * 微信 hands the download address to WeChat; the personal centre shows the salesman.
     */
    @Test
    public void meTabAndPersonalCentre() throws Exception {
        login();
        server.ServerRows.exec("INSERT INTO SRV_VERSION VALUES ('android', 999999, 'https://127.0.0.1/new.apk', '新版本', '0')");
        dashboard().tabGroup.getChildAt(4).performClick();
        waitFor("the version state", 30_000, () -> text("发现新版本") != null);
        assertNotNull(text(AppConfig.getLastUpdate()));

        android.content.pm.ResolveInfo weChat = new android.content.pm.ResolveInfo(); // WeChat is installed
        weChat.activityInfo = new android.content.pm.ActivityInfo();
        weChat.activityInfo.packageName = "com.tencent.mm";
        weChat.activityInfo.name = "com.tencent.mm.ui.tools.ShareImgUI";
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), weChat);
        find(R.id.btnShare).performClick();
        waitFor("the share choice", 30_000, () -> text("微信") != null);
        ListView ways = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, ways.getCount());
        ways.performItemClick(ways.getChildAt(2), 2, 2);
        pump(300);
        Intent shared = null;
        for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) shared = i;
        assertEquals("com.tencent.mm", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("下载地址"));

        find(R.id.tvPersonalCenter_Desktop).performClick();
        waitFor("the personal centre", 30_000, () -> activity.currentFragment instanceof PersonalFragment
                && text("13800000001") != null);
        assertEquals("张三", ((android.widget.TextView) find(R.id.textView_personal_customerName)).getText().toString());
    }

    /** The sign-in button opens the clock-in screen; signing in at the device's position saves the record on the server. */
    @Test
    public void clockIn() throws Exception {
        login();
        find(R.id.btnQD).performClick();
        waitFor("the clock-in screen", 30_000, () -> activity.currentFragment instanceof ClockInFragment
                && find(R.id.button_clock_sign) != null);
        pump(1000); // the position arrives
        find(R.id.button_clock_sign).performClick();
        waitFor("the sign-in saved", 30_000, () -> find(R.id.relativeLayout_sign) != null);
        java.util.List<java.util.Map<String, String>> saved = server.ServerRows.select("SELECT * FROM XS_YWYKQZB WHERE YWYID = ?", SALESMAN);
        assertEquals(1, saved.size());
        assertEquals(com.amap.api.location.AMapLocationClient.currentLocation().getLatitude(), Double.parseDouble(saved.get(0).get("ALILAT")), 1e-6);
        assertEquals(1, DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_YWYKQZB"));
    }

    /**
     * Login rule, offline: when the server can't be reached the app offers the offline login against the local
     * user row, which the user's settings (user_config {"isOffLogin":1}, as the server sends it) allow; a wrong
     * password is refused, the right one opens the dashboard. The downloaded text keeps its case (the plate).
     */
    @Test
    public void offlineLoginWithUsersPermission() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET USER_CONFIG = '{\"isOffLogin\":1}' WHERE YHM = 'demo'");
        login();
        assertEquals("浙A12345", DbUtils.queryString("SELECT VehicleNum FROM XT_YH WHERE NAME = 'demo'"));
        find(R.id.btnChange).performClick();
        waitFor("the login screen", 30_000, () -> find(R.id.etUserName) != null);
        server.FakeCompanyServer.stop();

        type("demo", "654321");
        waitFor("the offline question", 60_000, () -> text("是否转入离线登录模式") != null);
        click("离线登录");
        waitFor("the refusal", 30_000, () -> text("密码输入错误！") != null);
        click("确定");
        type("demo", "123456");
        waitFor("the offline question", 60_000, () -> text("是否转入离线登录模式") != null);
        click("离线登录");
        waitFor("the dashboard", 60_000, () -> dashboard() != null);
        assertEquals("浙A12345", UserSession.loginTime);
    }
}
