package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Environment;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import app.config.AppConfig;
import app.config.UserSession;
import app.sales.SalesSession;
import app.util2.DbUtils;

import app.util2.AppUtils;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.FrmMaster_;
import com.ixrilor.fenxiao.application.CurrentApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Start and account jobs: the first-run server setting, the login refusal, the server's session check. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends SalesSession {
    static final String VEHICLE = "0d000000-0000-0000-0000-000000000001";

    /** Jobs 1-2: the first-run config stores the server the company code leads to; a wrong password is refused. */
    @Test
    public void firstRunConfigThenWrongPasswordIsRefused() throws Exception {
        startToLogin();
        assertEquals("127.0.0.1:" + server.FakeCompanyServer.start()[0], AppConfig.getServerAddress());
        assertTrue(new File(AppConfig.privateConfigPath).isFile());
        type("demo", "654321");
        waitFor("the refusal", 60_000, () -> text("用户名或密码错误") != null);
        assertEquals("登录时出错。\n错误信息：用户名或密码错误！", text("用户名或密码错误").getText().toString());
        click("确定");
        assertTrue(activity.currentFragment instanceof LoginFragment);
        assertEquals(0, DbUtils.queryIntValue("SELECT COUNT(*) FROM XT_YH"));
    }

    /** Jobs 2, 6: after a login, the same account logging in on another device ends this session. */
    @Test
    public void anotherDeviceLoginForcesLogout() throws Exception {
        login();
        assertEquals("demo", AppConfig.getLastLogin());
        assertEquals(1, DbUtils.queryIntValue("SELECT COUNT(*) FROM XT_YH WHERE NAME = 'demo'"));
        server.ServerRows.exec("UPDATE XT_YH SET SRV_KEY = 'other', SRV_IMEI = 'other' WHERE YHM = 'demo'");
        Thread check = new Thread(activity::syncServerTime);
        check.start();
        waitFor("the exit dialog", 30_000, () -> text(activity.getString(R.string.msg_exitSystem_out_line)) != null);
        assertNotNull(UserSession.userId);
    }

    /** Jobs 4-5: the network test reaches the server (its socket port shows); the initialisation empties the local data. */
    @Test
    public void networkTestThenInitialisation() throws Exception {
        login();
        String socketPort = String.valueOf(server.FakeCompanyServer.start()[1]);
        open(NetworkStatusFragment.newInstance());
        waitFor("the network status", 30_000, () -> text("与服务器连接正常") != null && text(socketPort) != null);
        assertTrue(DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_GSDA") > 0);
        open(new SysInitFragment());
        answerLater("初始化");
        find(R.id.txtSysInit).performClick();
        waitFor("the local data cleared", 60_000, () -> !new File(AppConfig.privateConfigPath).exists());
        assertEquals(0, DbUtils.queryIntValue("SELECT COUNT(*) FROM XS_GSDA"));
        assertEquals(0, DbUtils.queryIntValue("SELECT COUNT(*) FROM sysConfig"));
    }

    /** Job 3: a delivery user without a vehicle picks one after the login; the choice is bound to the session. */
    @Test
    public void deliveryUserChoosesVehicle() throws Exception {
        startToLogin();
        type("driver", "123456");
        waitFor("the vehicle list", 60_000, () -> activity.currentFragment instanceof ChooseVehicleFragment
                && ((ListView) find(R.id.lv_vehicle)).getCount() == 1);
        ListView vehicles = (ListView) find(R.id.lv_vehicle);
        vehicles.performItemClick(vehicles.getAdapter().getView(0, null, vehicles), 0, 0);
        find(R.id.btn_submit).performClick();
        pump(300);
        find(R.id.btn_confirm).performClick();
        waitFor("the dashboard", 300_000, () -> activity.currentFragment instanceof SalesDashboardFragment);
        assertEquals(VEHICLE, UserSession.loginUserId.toString());
        assertEquals(VEHICLE, DbUtils.queryString("SELECT VehicleId FROM XT_YH WHERE NAME = 'driver'"));
    }

    /** Job 8: the Me page finds the newer version the server offers and shows when the data was last updated. */
    @Test
    public void aboutFindsNewVersion() throws Exception {
        login();
        server.ServerRows.exec("INSERT INTO SRV_VERSION VALUES ('android', 999999, 'https://127.0.0.1/new.apk', '新版本', '0')");
        open(AboutFragment2.newInstance(activity));
        waitFor("the version state", 30_000, () -> text("发现新版本") != null);
        assertNotNull(text(AppConfig.getLastUpdate()));
    }

    /** The app started and set up up to its login screen (as SalesSession.login does before the user types). */
    void startToLogin() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CurrentApplication.getAppComponent().edit().lastVersionCode().put((long) AppUtils.getVersionCode()).apply();
        activity = Robolectric.buildActivity(FrmMaster_.class).setup().get();
        waitFor("the first-run configuration", 60_000, () -> activity.currentFragment instanceof FirstConfigFragment);
        ((FirstConfigFragment) activity.currentFragment).applyServerConfig("127", ".0.0.1:" + server.FakeCompanyServer.start()[0]);
        waitFor("the login", 60_000, () -> find(R.id.etUserName) != null);
    }

    /** The user types the name and password, agrees to the terms and presses login. */
    void type(String user, String password) throws Exception {
        ((EditText) find(R.id.etUserName)).setText(user);
        ((EditText) find(R.id.etPassword)).setText(password);
        if (!((Checkable) find(R.id.cb_fwxy)).isChecked()) find(R.id.cb_fwxy).performClick();
        pump(600);
        find(R.id.btnLogin).performClick();
    }
}
