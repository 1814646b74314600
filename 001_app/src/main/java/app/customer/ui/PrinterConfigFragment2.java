/*
 * Walks a first-time setup screen from a typed server address to a configured device.
 * connectPrinter builds the server suffix and either fetches company info on the thread pool or
 * first offers Bluetooth printer setup. The fetched reply goes through messageHandler to
 * onSendCompanyInform, which asks the user to confirm the company and device type.
 * onConfigConfirmed saves the host and calls applyServerConfig, which downloads the config files,
 * writes the device type and opens the login screen. The ready flag blocks a second run while one
 * is in progress, and every failure or rejection path sets it back to true.
 */
package app.customer.ui;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.dialog.KeyValueAdapter;
import app.data.Row;
import app.data.ResultSet;
import app.net.Settings2;
import app.util2.AppUtils;
import app.util2.UiHelper;
import app.util2.PrefsUtils;
import app.util2.PrintQueue;
import app.util2.DateUtils;
import app.util2.StringUtils;
import app.util2.FileUtils;
import app.adapter.DropdownItemAdapter;
import app.adapter.ObjectArrayAdapter;
import app.ui.dialog.ConfirmDialog;
import app.config.DeviceType;
import app.config.AppConfig;
import app.scanner.ScannerBase;
import app.scanner.KeyCodeMap;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import f.o.a.printer.discovery.ListItem;

import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;


public class PrinterConfigFragment2 extends BaseFragment {

    /**
     * Static, so it is shared by every instance; openBluetooth passes it to the Bluetooth printer
     * search.
     */
    public static f.o.a.printer.discovery.DiscoveryListener printerInfo;
    /**
     * Static printer address read by printTestPage; it is saved as the configured printer only
     * after the user confirms the test print looks right.
     */
    public static String macAddress;

    public KeyValueAdapter<Integer, String> deviceTypeMap;

    public EditText addressInput;
    public EditText subdomainInput;
    public Spinner domainSpinner;
    public Button connectButton;
    public Spinner printerSpinner;
    public TextView printerStatusText;
    /**
     * deviceTypeNames and deviceTypeIds are read at the same deviceTypeSpinner position, so their
     * entries must stay in the same order.
     */
    public String[] deviceTypeNames;
    public Integer[] deviceTypeIds;
    public int[] deviceTypeValues;
    /**
     * Set by connectPrinter to the address plus the domain suffix and shown in the confirmation
     * dialog.
     */
    public String serverUrl = "";
    public ObjectArrayAdapter printerAdapter;
    public DropdownItemAdapter printerSearcher;
    public ProgressBar progressBar;
    public ListView printerListView;
    public TextView infoText;

    public Spinner deviceTypeSpinner;

    /**
     * Bound to the main looper so the reply from the background fetch is handled on the UI thread.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message code 1 is posted only by fetchCompanyInfo and carries the raw reply
                // under the "data" key.
                case 1:
                    // 获取公司信息
                    UiHelper.dismissProgress();
                    onSendCompanyInform(msg.getData().getString("data"));
                    break;
            }

        }
    };
    public boolean ready = true;

    /**
     * Re-entry guard: while ready is false a second reply is ignored. It becomes true again on a
     * parse error, a non-zero code or a rejected dialog, and stays false once setup continues.
     */
    void onSendCompanyInform(String xml) {
        if (!ready)
            return;
        ready = false;
        Settings2 settings;
        try {
            settings = JsonUtil.parseResult(xml);
        } catch (Exception e) {
            String builder = ValueHelper.appendExceptionMessage(e,
                    ValueHelper.newBuilder("解析公司信息失败！\n"))
                    .toString();
            UiHelper.showMessage(activity, builder);
            ready = true;
            return;
        }
        // Code 0 means success. The company name comes from the "gsmc" field of the first row of
        // the first table; any other code shows settings.name instead.
        if (settings.code == 0) {
            ResultSet dataSet = settings.source;
            Row row = dataSet.getTable(0).getRow(0);
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            String companyName = row.getString(row.table.getFieldIndex("gsmc"));
            builder.title = "信息";
            builder.message =
                    Html.fromHtml(
                            ValueHelper.newBuilderThree("1.", companyName, "<br/>")
                                    .append(this.serverUrl)
                                    .append("<br/>请确认公司信息是否正确？<br/><br/>2.【")
                                    .append(deviceTypeNames[deviceTypeSpinner.getSelectedItemPosition()])
                                    .append("】<br/>请确认您选择的设备类型是否正确？<br/><br/><font color='red'>一旦设备类型选择错误，必须删除数据包重新配置！<br/>")
                                    .toString()
                    );
            builder.positiveText = "正确";
            builder.negativeText = "重新输入";
            builder.cancelable = false;
            // The dialog cannot be cancelled, so the user must pick one of the two buttons and
            // ready is always settled in onConfigConfirmed.
            builder.listener = result -> onConfigConfirmed(companyName, result);
            builder.show();
            return;
        }
        UiHelper.showMessage(activity, settings.name);
        ready = true;
    }

    /**
     * A true result saves the company name and host and then downloads the config. A false result
     * puts the focus back on the address field and allows another attempt.
     */
    public void onConfigConfirmed(String companyName, boolean result) {
        if (result) {
            PrefsUtils.putString2("company_name", companyName);
            String subdomainValue = subdomainInput.getText().toString().trim();
            String concatTextThree = ValueHelper.newBuilderPair("." + subdomainValue, ".")
                    .append(domainSpinner.getSelectedItem().toString())
                    .toString();
            String serverAddress = addressInput.getText().toString().trim();
            UiHelper.showLoading(getActivity(), "配置文件下载", "正在下载配置文件请稍等......");

            // The suffix alone is stored as the web site; the server host is the typed address
            // followed by the suffix.
            CurrentApplication.getAppComponent().edit().webSite().put(concatTextThree).apply();
            CurrentApplication.getAppComponent().edit().serverHost()
                    .put(serverAddress + concatTextThree).apply();

            String[] domains = {concatTextThree};
            // Only hosts under the .vendor-two. domain get a home-screen shortcut, and it is
            // created on the UI thread.
            if (concatTextThree.contains(".vendor-two.")) {
                activity.runOnUiThread(() -> AppUtils.createShortcut(activity, domains[0]));
            }
            applyServerConfig(serverAddress, concatTextThree);
        } else {
            UiHelper.focusEditText(addressInput, true);
            ready = true;
        }
    }

    public void applyServerConfig(String address, String domain) {
        AppConfig.getHttpsPrefix();
        String baseUrl = "https://" + address + domain + "/PDA/" + address + "/";
        String configXmlUrl = ValueHelper.concatStrings(baseUrl, "PrivateConfig.xml");
        String companyStampUrl = ValueHelper.concatStrings(baseUrl, "GongZhang.jpg");
        String ptStampUrl = ValueHelper.concatStrings(baseUrl, "PTGongZhang.jpg");
        FileUtils.downloadWithDefaultListener(getActivity(), configXmlUrl, AppConfig.privateConfigPath);
        FileUtils.downloadWithDefaultListener(getActivity(), companyStampUrl, AppConfig.stampImagePath);
        FileUtils.downloadWithDefaultListener(getActivity(), ptStampUrl, AppConfig.ptStampImagePath);

        // Whether this file exists is the only download result checked; the two stamp images are
        // not checked.
        File privateConfigFile = new File(AppConfig.privateConfigPath);
        {
            // The resolved IP is stored both in the static field and through the setter.
            String serverIp = AppConfig.resolveHostAddress(address + domain);
            AppConfig.serverAddressIp = serverIp;
            AppConfig.setServerAddressIp(serverIp);
        }
        // Any domain containing ".cn" switches on automatic line choice.
        if (domain.contains(".cn")) {
            CurrentApplication.getAppComponent().edit().lineAutoChoose().put(true).apply();
        }
        if (!privateConfigFile.exists()) {
            UiHelper.showMessage(getActivity(), "配置文件下载失败，请确认网络是否正常。");
            ready = true;
        } else {
            String serverName = AppConfig.getServerHostName();
            // An empty host name means the downloaded file is not usable, so it is deleted. The
            // early return skips the dismissProgress call at the end of the method.
            if (serverName.equals("")) {
                privateConfigFile.delete();
                UiHelper.showMessage(getActivity(), "配置文件下载失败，请确认网络是否能够正常上网。");
                ready = true;
                return;
            }

            // For .vendor-two. domains the server address in the XML is rewritten from the
            // vendor-one host to the vendor-two host before the settings are loaded.
            if (domain.contains(".vendor-two.")) {
                serverName = serverName.replace(".vendor-one.example", ".vendor-two.example");
                AppConfig.writeXmlAttribute(AppConfig.privateConfigPath,
                        "Application/Config/ServerAddress",
                        "Address", serverName);
            }
            AppConfig.loadSettingsFromXml();
            int deviceTypeValue = deviceTypeIds[deviceTypeSpinner.getSelectedItemPosition()];
            // Example: a spinner entry with id 3 stays device code 3, while id 4 becomes code 5
            // and id 5 becomes code 6.
            if (deviceTypeValue >= 4) {
                // 从 4 起的选项对应的设备类型编号要加一
                deviceTypeValue++;
            }
            DeviceType deviceType = DeviceType.fromCode(deviceTypeValue);
            // The same code is written both as the XML Device/Type attribute and as the DeviceType
            // config node, and it is kept in AppConfig.deviceType.
            AppConfig.writeXmlAttribute(
                    AppConfig.privateConfigPath, "Application/Config/Device", "Type",
                    String.valueOf(deviceType.code)
            );
            AppConfig.deviceType = deviceType;
            DeviceType deviceType1 = DeviceType.fromCode(deviceTypeValue);
            AppConfig.writeConfigNode("DeviceType", String.valueOf(deviceType1.code));
            AppConfig.deviceType = deviceType1;
            activity.switchFragment(LoginFragment.newInstance(), true);
        }
        // Reached after both the missing-file branch and the success branch.
        UiHelper.dismissProgress();
    }

    @Override
    public void onKeyLongPress(int keyCode, KeyEvent event) {
        ScannerBase config = CurrentApplication.config;
        // When a scanner config is present, the key is translated through it before lookup;
        // otherwise the raw key code is used.
        int translatedKeyCode = config != null ? config.translateKey(keyCode, event) : keyCode;
        KeyCodeMap mappedKey = KeyCodeMap.fromCode(translatedKeyCode);
        // Only the key whose ordinal is 33 leaves this screen.
        if (mappedKey.ordinal() == 33) {
            activity.popFragment(false, null, true);
        }
    }

    @Override
    public void reloadData() {
        UiHelper.exitApp();
    }

    public static FirstConfigFragment newInstance() {
        return new FirstConfigFragment();
    }

    /**
     * Does nothing until printerAdapter exists. Otherwise it shows a toast with the number of
     * printers found, or a "no printers" toast when the count is 0.
     */
    public void showPrinterCount() {
        if (printerAdapter != null) {
            if (printerAdapter.getCount() == 0) {
                UiHelper.showToastById(R.string.no_printers_found);
            } else {
                Object[] messageArgs = {printerAdapter.getCount()};
                String messageText = String.format(
                        UiHelper.app.getString(R.string.found_printers_message_format), messageArgs
                );
                UiHelper.showToast(messageText);
            }
        }
    }

    public final void connectPrinter() {
        String subdomainValue = subdomainInput.getText().toString().trim();
        // Builds the domain suffix as ".", then the trimmed subdomain, then ".", then the selected
        // domain.
        String concatTextThree = ValueHelper.newBuilderPair(
                ValueHelper.newBuilder(".").append(subdomainValue).toString(), ".")
                .append(domainSpinner.getSelectedItem().toString())
                .toString();
        String serverAddress = addressInput.getText().toString().trim();
        serverUrl = ValueHelper.concatStrings(serverAddress, concatTextThree);
        String currentPrinterMac = AppConfig.getPrinterMac();
        // A stored printer address counts as configured only if it is non-null, non-empty and not
        // this one fixed value; only then is the printer prompt skipped.
        if (currentPrinterMac != null &&
                !currentPrinterMac.equals("0022580002b0") &&
                !"".equals(currentPrinterMac)) {
            CurrentApplication.threadPool.execute(() -> fetchCompanyInfo(serverAddress));
        } else {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            builder.title = "警告";
            builder.message = "还没有配置打印机是否要进行配置？";
            builder.positiveText = "配置打印机";
            builder.negativeText = "取消";

            builder.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean result) {
                    // Choosing "Cancel" still goes on to fetch company info. Choosing "Configure
                    // printer" shows the progress bar, hides the connect button and starts the
                    // Bluetooth search.
                    if (!result) {
                        CurrentApplication.threadPool.execute(() -> fetchCompanyInfo(serverAddress));
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        connectButton.setVisibility(View.GONE);
                        openBluetooth();
                    }
                }
            };
            builder.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Stops any Bluetooth discovery still running when the fragment is destroyed.
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.enable();
        }
    }

    /**
     * Runs on the thread pool. On success it hands the reply to messageHandler as message 1. On an
     * unknown host, a refused connection or an execution failure it shows a network message, and
     * on any other exception it shows the error text. In both failure cases it logs the exception
     * message.
     */
    public void fetchCompanyInfo(String serverAddress) {
        Exception error;
        try {
            UiHelper.showLoading(activity, "提示", "正在在线获取公司信息...");
            String result = SalesQueries.sendCompanyInfo(activity, serverAddress);
            Message message = messageHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("data", result);
            message.setData(bundle);
            message.what = 1;
            message.sendToTarget();
            return;
        } catch (UnknownHostException | ConnectException | ExecutionException e) {
            error = e;
            UiHelper.dismissProgress();
            UiHelper.showMessage(activity, "获取公司信息失败！请确认网络连接是否正常。");
        } catch (Exception e) {
            error = e;
            UiHelper.dismissProgress();
            String errorMessage = ValueHelper.appendExceptionMessage(e,
                    ValueHelper.newBuilder("获取公司信息失败！错误信息：")).toString();
            UiHelper.showMessage(activity, errorMessage);
        }
        SalesQueries.writeLog(error.getMessage(), "配置网址失败", true);
    }

    /**
     * The text is HTML, so the stored printer address and the given suffix are shown in blue.
     */
    public void showConnectedPrinter(String message) {
        String printerInfo = ValueHelper.newBuilder("当前打印机：<font color=\"#13a5ff\">")
                .append(AppConfig.getPrinterMac())
                .append(message)
                .append("</font>")
                .toString();
        printerStatusText.setText(Html.fromHtml(printerInfo));
    }

    /**
     * 打印测试
     */
    public void printTestPage() {
        // Stops at once if no printer address has been chosen.
        if (StringUtils.isEmpty(macAddress)) {
            UiHelper.showMessage(getActivity(), "请先选择要连接的打印机。");
            return;
        }
        try {
            UiHelper.showLoading(getActivity(), "打印测试", "打印测试中，请稍候...");
            // Builds a sample receipt with fixed demo lines and appends the current date and the
            // printer address, so the printout can be checked against the chosen printer.
            String pageContent = UiHelper.centerTextWith("分销管理系统打印测试", " ");
            pageContent += "\r\n";
            pageContent += UiHelper.centerTextWith("示范科技集团", " ");
            pageContent += "\r\n";
            pageContent += "客户： 样例商店 日期：2011-06-06 单位：元\r\n";
            pageContent += UiHelper.centerTextWith("", "=");
            pageContent += "\r\n";
            pageContent += "商品名称，生产日期*保质期\r\n";
            pageContent += "数 量，单 价，金 额\r\n";
            pageContent += "伊利牛奶，2011-02-06\r\n";
            pageContent += "10件，8，80\r\n";
            pageContent += "康师傅方便面，2011-02-06\r\n";
            pageContent += "10件，10，100\r\n";
            pageContent += UiHelper.centerTextWith("", "-");
            pageContent += "\r\n";
            pageContent += "合计： 180，实收：180\r\n";
            pageContent += "打印日期：";
            pageContent += DateUtils.getNowDateTime();
            pageContent += "\r\n";
            pageContent += UiHelper.centerTextWith("", "=");
            pageContent += "\r\n";
            pageContent += "打印机MAC地址为" + macAddress;
            UiHelper.showPrintJob(activity, pageContent, macAddress, true,
                    1, false);
            UiHelper.dismissProgress();
            // The printer address is saved and shown as connected only when the user confirms the
            // layout looks right; otherwise a toast asks them to change the printer type.
            if (UiHelper.showConfirm(activity, "提示", "打印格式是否正常？如果不正常，请更改打印机的类型，重新打印！", "正常", "不正常")) {
                AppConfig.setPrinterMac(macAddress);
                showConnectedPrinter("--已连接");
            } else {
                UiHelper.showToast("请更改打印机类型，重新打印！");
            }
        } catch (Exception e) {
            UiHelper.dismissProgress();
            String errorMessage = ValueHelper.appendExceptionMessage(e,
                    ValueHelper.newBuilder("打印失败，请检查蓝牙功能是否开启！错误信息：")).toString();
            UiHelper.showMessage(getActivity(), errorMessage);
            return;
        }
    }

    public void stopDiscovery() {
        throw null;
    }

    public void openBluetooth() {
        // Clears any queued print jobs before a new search starts.
        PrintQueue.reset();
        stopDiscovery();
        // 开启蓝牙打印机
        try {
            f.o.a.printer.discovery.BluetoothDiscoverer.findPrinters(getActivity(), printerInfo);
        } catch (Exception e) {
            // On failure the progress bar and connect button are restored on the UI thread. The
            // null checks cover views that are already gone, and the message is shown only if the
            // fragment is still attached.
            activity.runOnUiThread(() -> {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (connectButton != null)
                    connectButton.setVisibility(View.VISIBLE);
            });
            if (getActivity() != null)
                UiHelper.showMessage(getActivity(), "蓝牙开启失败，请到设置-应用权限管理-开启蓝牙权限");
        }
    }

    public void onPrinterFound(ListItem device) {
        throw null;
    }
}
