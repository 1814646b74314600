/*
 * Drives a printer setup screen: it searches for Bluetooth printers, prints a sample receipt to
 * the chosen address and stores that address once the user confirms the layout looks right. The
 * chosen address and the discovery listener are static, so they are shared by every instance and
 * outlive the fragment. printTest needs macAddress to be set beforehand. It saves the address to
 * AppConfig, then on confirmation pops two fragments and writes it to the user profile on the
 * single-thread executor. A text watcher stores a numeric printer setting whenever the type
 * spinner is on its sixth entry.
 */
package app.customer.ui;

import android.bluetooth.BluetoothAdapter;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.DropdownItemAdapter;
import app.adapter.ObjectArrayAdapter;
import app.config.AppConfig;
import app.config.PrintMode;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.scanner.KeyCodeMap;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.PrintQueue;
import app.util2.StringUtils;
import app.util2.UiHelper;

import f.o.a.printer.discovery.ListItem;
import f.o.a.printer.discovery.BluetoothDiscoverer;
import f.o.a.printer.discovery.DiscoveryListener;

public class PrinterFragment extends BaseFragment {
    /**
     * 选中的打印机蓝牙地址
     */
    public static String macAddress;
    /**
     * Listener passed to BluetoothDiscoverer.findPrinters; being static, it is shared across
     * instances.
     */
    public static DiscoveryListener currentDevice;
    public Spinner typeSpinner;
    public ListView deviceList;

    public DropdownItemAdapter deviceAdapter;

    public ProgressBar progressBar;
    public Button connectButton;
    public TextView statusText;
    public EditText keywordInput;
    public LinearLayout panelLayout;

    /**
     * Holds the discovered printers; showPrinterCount reads it and does nothing while it is null.
     */
    public ObjectArrayAdapter printerAdapter;

    /**
     * 创建实例
     */
    public static PrinterConfigFragment newInstance() {

        return new PrinterConfigFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public void reloadData() {
        // Reloading just closes this screen by popping it off the activity's fragment stack.
        activity.popFragment(false, null, true);
    }


    @Override
    public void onKeyLongPress(int keyCode, KeyEvent event) {
        // The raw key code is first passed through the app config's key translation, so the check
        // below works on the translated code and not on the hardware code.
        keyCode = CurrentApplication.config.translateKey(keyCode, event);
        KeyCodeMap keyMap = KeyCodeMap.fromCode(keyCode);
        if (keyMap.ordinal() == 33) {
            activity.popFragment(false, null, true);
        }
    }




    /**
     * Shows a "none found" toast when the adapter is empty, otherwise a toast built from a format
     * string with the count, for example 3 printers gives that format filled with 3.
     */
    public void showPrinterCount() {
        if (this.printerAdapter != null) {
            if (this.printerAdapter.getCount() == 0) {
                UiHelper.showToastById(R.string.no_printers_found);
            } else {
                Object[] values = {this.printerAdapter.getCount()};
                UiHelper.showToast(String.format(UiHelper.app.getString(R.string.found_printers_message_format), values));
            }
        }
    }


    /**
     * Clears the print queue, starts the scan UI and asks BluetoothDiscoverer to report printers
     * to currentDevice. If that throws, the progress bar is hidden and the connect button shown
     * again on the UI thread, and the exception message is shown when the fragment still has an
     * activity.
     */
    public void connectToPrinter() {

        PrintQueue.reset();
        startScan();
        try{
            BluetoothDiscoverer.findPrinters(this.getActivity(), currentDevice);
        }
       catch( Exception e){
            activity.runOnUiThread(()->{
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (connectButton != null) {
                    connectButton.setVisibility(View.VISIBLE);
                }
            });
           if (this.getActivity()!= null){
               UiHelper.showMessage(this.getActivity(), e.getMessage());
           }
       }
    }

    public void startScan() {
        throw null;
    }




    /**
     * An empty or null macAddress stops here with a prompt, so no loading dialog or print job
     * starts without a chosen printer.
     */
    public void printTest() {
        if (StringUtils.isEmpty(macAddress)) {
            UiHelper.showMessage(this.getActivity(), "请先选择要连接的打印机。");
        } else {
            try {
                UiHelper.showLoading(this.getActivity(), "打印测试", "打印测试中，请稍候...");

                // The sample receipt uses CRLF line breaks throughout. The centerTextWith calls
                // with an empty string draw full-width rule lines of "=" or "-". The current time
                // and the target address are appended so the printout shows which printer and
                // when.
                StringBuilder message = new StringBuilder(2048);
                message.append(UiHelper.centerTextWith("分销管理系统打印测试", " "));
                message.append("\r\n");
                message.append(UiHelper.centerTextWith("示例软件有限公司", " "));
                message.append("\r\n");
                message.append("客户： 示例超市 日期：2011-06-06 单位：元\r\n");
                message.append("单号：1234567899585\r\n");
                message.append("{{ewm:http://www.demo.example}}\r\n");
                message.append(UiHelper.centerTextWith("", "="));
                message.append("\r\n");
                message.append("商品名称，生产日期*保质期\r\n");
                message.append("数 量，单 价，金 额\r\n");
                message.append("伊利牛奶，2011-02-06\r\n");
                message.append("10件，8，80\r\n");
                message.append("{{tm:1234567896543}}\r\n");
                message.append("康师傅方便面，2011-02-06\r\n");
                message.append("10件，10，100\r\n");
                message.append(UiHelper.centerTextWith("", "-"));
                message.append("\r\n");
                message.append("合计： 180，实收：180\r\n");
                message.append("打印日期：");
                message.append(DateUtils.getNowDateTime());
                message.append("\r\n");
                message.append(UiHelper.centerTextWith("", "="));
                message.append("\r\n");
                message.append("打印机MAC地址为");
                message.append(macAddress);
                String printStr = message.toString();

                // Sends one copy of the sample to macAddress. The address is saved and the status
                // line updated only if this call returns without throwing.
                UiHelper.showPrintJob(this.activity, printStr, macAddress, true, 1, false);
                // 保存当前打印机
                AppConfig.setPrinterMac(macAddress);
                showConnectedPrinter("--已连接");
                UiHelper.dismissProgress();

                // showConfirm returns the user's choice as a boolean, so this branch runs only
                // after the dialog is answered; the first button counts as confirmed.
                if (UiHelper.showConfirm(this.activity, "提示", "打印格式是否正常？如果不正常，请更改打印机的类型，重新打印！", "正常", "不正常")) {

                    this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Pops twice, closing this fragment and the one beneath it, then saves
                            // the address into the user profile off the UI thread.
                            activity.popFragment(false, null, true);
                            activity.popFragment(false, null, true);
                            CurrentApplication.singleThreadExecutor.execute(()->{
                                UserSession.getUserProfile().printMacAddress = PrinterFragment.macAddress;
                                UserSession.saveUserProfile(UserSession.getUserProfile());
                            });

                        }
                    });

                } else {
                    UiHelper.showToast("请更改打印机类型，重新打印！");
                }
            } catch (Exception error) {
                // Any failure from building, printing or saving closes the loading dialog and
                // shows the error text.
                UiHelper.dismissProgress();
                UiHelper.showMessage(this.getActivity(), "打印失败，请检查蓝牙功能是否开启！错误信息：" + error.getMessage());
            }
        }
    }




    /**
     * Builds an HTML snippet with the saved printer address plus the given suffix in a coloured
     * font tag, then renders it into statusText through Html.fromHtml.
     */
    public void showConnectedPrinter(String suffix) {
        StringBuilder message = new StringBuilder(672);
        message.append("当前打印机：");
        message.append("<font color=\"#13a5ff\">");
        message.append(AppConfig.getPrinterMac());
        message.append(suffix);
        message.append("</font>");
        String cur = message.toString();

        this.statusText.setText(Html.fromHtml(cur));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On teardown, if Bluetooth is present and on, any running discovery is cancelled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.enable();
        }

    }

    public void onPrinterFound(ListItem data) {
        throw null;
    }

    /**
     * Only afterTextChanged does anything. When the type spinner sits at position 5, it stores
     * print mode 5 together with the typed text converted by ConvertUtils.toInt, on the
     * single-thread executor, so every keystroke queues one save.
     */
    public TextWatcher queryWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(final Editable s) {
            if (typeSpinner.getSelectedItemPosition() == 5) {
                CurrentApplication.singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.setPrinterType(PrintMode.fromCode(5), ConvertUtils.toInt(s.toString()));
                    }
                });
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };
}
