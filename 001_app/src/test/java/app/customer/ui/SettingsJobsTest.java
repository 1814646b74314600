package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.config.AppConfig;
import app.config.PrintMode;
import app.config.UserSession;
import app.sales.SalesJobs;
import app.user.password.ChangePasswordFragment;
import app.util2.DbUtils;

import com.ixrilor.fenxiao.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Me tab's jobs that store or send something: change password, problem/suggestion feedback, system settings, printer pairing. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends SalesJobs {
    static final String USER = "0b000000-0000-0000-0000-000000000001";

    /** The dashboard's 5th tab (我的), then the menu row with the given id. */
    private void meRow(int row) throws Exception {
        dashboard().tabGroup.getChildAt(4).performClick();
        waitFor("the Me tab", 30_000, () -> find(row) != null);
        find(row).performClick();
        pump(500);
    }

    private void submitPassword(String old, String pwd, String again) throws Exception {
        ((EditText) find(R.id.etOldPwd)).setText(old);
        ((EditText) find(R.id.etNewPwd)).setText(pwd);
        ((EditText) find(R.id.etConfirmPwd)).setText(again);
        find(R.id.btnSubmit).performClick();
    }

    private void waitToast(String message) throws Exception {
        waitFor("the message " + message, 30_000, () -> message.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private static String serverPassword() {
        return serverRows("SELECT MM FROM XT_YH WHERE ID = ?", USER).get(0).get("MM");
    }

    /**
     * 修改密码: a repeat that differs (also only in letter case) is refused by the app, a wrong old password by the server (stored password
     * untouched); the right one changes the server's password, after which the old password is refused at login
     * and the new one logs in.
     */
    @Test
    public void changesPasswordThenOldOneIsRefused() throws Exception {
        login();
        meRow(R.id.tvChangePassword);
        waitFor("the password screen", 30_000, () -> activity.currentFragment instanceof ChangePasswordFragment && find(R.id.etOldPwd) != null);

        submitPassword("123456", "654321", "654320");
        waitToast("两次输入的密码不一致！");
        submitPassword("111111", "654321", "654321");
        waitToast("原密码不正确！");
        assertEquals("123456", serverPassword());
        submitPassword("123456", "abcdef", "ABCDEF"); // a repeat that differs only in letter case
        waitToast("两次输入的密码不一致！");
        assertEquals("123456", serverPassword());

        submitPassword("123456", "654321", "654321");
        waitToast("密码修改成功！");
        assertEquals("654321", serverPassword());
        assertEquals("", ((EditText) find(R.id.etOldPwd)).getText().toString());

        back();
        dashboard().tabGroup.getChildAt(0).performClick();
        waitFor("the user switch button", 30_000, () -> find(R.id.btnChange) != null);
        find(R.id.btnChange).performClick();
        waitFor("the login screen", 30_000, () -> activity.currentFragment instanceof LoginFragment && find(R.id.etUserName) != null);
        type("demo", "123456");
        waitFor("the refusal", 30_000, () -> text("用户名或密码错误") != null);
        click("确定");
        type("demo", "654321");
        toDashboard();
    }

    /** 问题与建议: an empty text is refused; a text with a contact phone is stored by the server. */
    @Test
    public void suggestionIsStoredByTheServer() throws Exception {
        login();
        meRow(R.id.btnProblemSuggestion);
        waitFor("the suggestion screen", 30_000, () -> find(R.id.editText_problem_suggestionContent) != null);
        ((EditText) find(R.id.editText_problem_suggestionContent)).setText("");
        find(R.id.button_problem_suggestionSubmit).performClick();
        waitToast("您还没有输入任何的内容，无法提交！");

        ((EditText) find(R.id.editText_problem_suggestionContent)).setText("打印机偶尔断开");
        ((EditText) find(R.id.etPhone)).setText("13900000009");
        ((CompoundButton) find(R.id.chkIncludeDatabase)).setChecked(false);
        answerLater("确定"); // the app's 提交成功。 message
        find(R.id.button_problem_suggestionSubmit).performClick();
        waitFor("the server's row", 30_000, () -> {
            try {
                return !serverRows("SELECT * FROM SRV_SUGGESTION").isEmpty();
            } catch (AssertionError | RuntimeException notYet) { // the table comes with the first stored row
                return false;
            }
        });
        pump(1000);
        List<Map<String, String>> rows = serverRows("SELECT * FROM SRV_SUGGESTION");
        assertEquals(1, rows.size());
        Map<String, String> row = rows.get(0);
        assertEquals("打印机偶尔断开", row.get("MESSAGE"));
        assertEquals("13900000009", row.get("LXDH"));
        assertEquals(USER, row.get("YHID"));
        assertEquals("", ((EditText) find(R.id.editText_problem_suggestionContent)).getText().toString());
    }

    /** 系统设置: the small-unit print switch is kept in the user's config, on the device and on the server, and read back by the print code;
     *  a picked 陈列类型 is shown checked when its picker opens again. */
    @Test
    public void smallUnitPrintSettingIsKept() throws Exception {
        login();
        meRow(R.id.btnSysSet);
        waitFor("the system settings", 30_000, () -> find(R.id.chkIsPrintBySmallUnit) != null);
        assertFalse(AppConfig.isSmallUnitQuantity());
        find(R.id.chkIsPrintBySmallUnit).performClick();
        pump(1000);
        assertTrue(AppConfig.isSmallUnitQuantity());
        assertTrue(DbUtils.queryString("SELECT user_config FROM XT_YH WHERE Id = ?", new String[]{USER}).contains("\"PrintBySmallUnit\":true"));
        waitFor("the server's copy", 30_000, () -> String.valueOf(serverRows("SELECT USER_CONFIG FROM XT_YH WHERE ID = ?", USER).get(0).get("USER_CONFIG")).contains("\"PrintBySmallUnit\":true"));

        find(R.id.llCLXS).performClick();
        pump(500);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(null, 0, 0);
        pump(500);
        find(R.id.llCLXS).performClick();
        pump(500);
        types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(((CheckedTextView) types.getAdapter().getView(0, null, types)).isChecked());
    }

    /** 打印机: picking the custom-width mode keeps the stored print width (40) and shows it in the width input. */
    @Test
    public void customWidthModeKeepsTheStoredWidth() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        login();
        AppConfig.setPrinterType(PrintMode.T9, 40);
        meRow(R.id.btnPtinter);
        waitFor("the printer screen", 30_000, () -> activity.currentFragment instanceof PrinterConfigFragment && find(R.id.dropPrinterType) != null);
        ((Spinner) find(R.id.dropPrinterType)).setSelection(PrintMode.CustomPrinter.code);
        waitFor("the custom-width mode", 30_000, () -> AppConfig.getPrinterType() == PrintMode.CustomPrinter);
        pump(500);
        assertEquals("40", ((EditText) find(R.id.etPrintCharCount)).getText().toString());
        assertEquals(40, UserSession.getUserProfile().printerLength);
        assertTrue(DbUtils.queryString("SELECT user_config FROM XT_YH WHERE Id = ?", new String[]{USER}).contains("\"PrinterLength\":40"));
    }

    /**
     * 打印机 (the printing job's pairing): the screen searches for Bluetooth printers as it opens (查询 hidden while it
     * searches) and lists the one found; 查询 searches again from an empty list. A tap on the printer sends the test page
     * over Bluetooth, and once the user says it looks right (正常) the printer is kept, in the device's settings and in
     * the user's config on the device and on the server, and the screen names it when opened again.
     */
    @Test
    public void printerSearchListsAndKeepsThePickedPrinter() throws Exception {
        String mac = "00:11:22:33:44:66";
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        login();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        Shadows.shadowOf(device).setName("BTP-80");

        meRow(R.id.btnPtinter);
        for (int search = 1; search <= 2; search++) { // the screen's own search, then the user's 查询
            waitFor("printer search " + search, 30_000, () -> activity.currentFragment instanceof PrinterConfigFragment
                    && adapter.isDiscovering() && find(R.id.searchProgress) != null && find(R.id.btnSearch) == null);
            ListView list = (ListView) find(R.id.discoveredPrintersListBox);
            waitFor("an empty list", 30_000, () -> list.getAdapter().getCount() == 0);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            adapter.cancelDiscovery(); // the adapter ends its search
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            waitFor("the found printer", 30_000, () -> list.getChildCount() == 1 && find(R.id.btnSearch) != null
                    && find(R.id.searchProgress) == null && text("BTP-80 (" + mac + ")") != null);
            if (search == 1) find(R.id.btnSearch).performClick();
        }
        ListView list = (ListView) find(R.id.discoveredPrintersListBox);
        answerLater("正常"); // 打印格式是否正常？
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        ByteArrayOutputStream printed = printedNow();
        Charset gbk = Charset.forName("GBK");
        waitFor("the test page on the printer", 60_000, () -> {
            synchronized (printed) {
                String page = new String(printed.toByteArray(), gbk);
                return page.contains("分销管理系统打印测试") && page.contains("打印机MAC地址为" + mac);
            }
        });
        waitFor("the kept printer", 60_000, () -> activity.currentFragment instanceof PreSellDesktopFragment
                && mac.equals(AppConfig.getPrinterMac())
                && String.valueOf(DbUtils.queryString("SELECT user_config FROM XT_YH WHERE Id = ?", new String[]{USER})).contains("\"zdPrintMacAddress\":\"" + mac + "\""));
        waitFor("the server's copy", 30_000, () -> String.valueOf(serverRows("SELECT USER_CONFIG FROM XT_YH WHERE ID = ?", USER).get(0)
                .get("USER_CONFIG")).contains("\"zdPrintMacAddress\":\"" + mac + "\""));

        meRow(R.id.btnPtinter);
        waitFor("the printer named", 30_000, () -> activity.currentFragment instanceof PrinterConfigFragment
                && text("当前打印机：" + mac) != null);
        back();
        waitFor("the Me tab", 30_000, () -> activity.currentFragment instanceof PreSellDesktopFragment);
    }
}
