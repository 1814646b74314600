/*
 * Drives the first-run configuration screen on top of PrinterConfigFragment2. onCreate loads the
 * device-type arrays and builds the two printer adapters, and onCreateView keeps the parent's view
 * or inflates fragment_first_config. onViewCreated then fires eventBinder, which runs
 * onViewChanged to bind views, attach listeners and fill the spinners. The inherited
 * applyServerConfig, printTestPage and openBluetooth are rerun on BackgroundExecutor tasks, while
 * printer callbacks that touch views are posted through UiThreadExecutor. onDestroyView nulls
 * every bound view, so the next onViewChanged binds fresh ones.
 */
package app.customer.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import app.adapter.DropdownItemAdapter;
import app.adapter.ObjectArrayAdapter;
import app.config.AppConfig;
import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.dialog.KeyValueAdapter;
import f.o.a.printer.discovery.ListItem;
import app.ui.dialog.ConfirmDialog;
import app.util2.DeviceUtils;
import app.util2.EmptyArrays;
import app.util2.PrefsUtils;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FirstConfigFragment
        extends PrinterConfigFragment2
        implements HasViews, OnViewChangedListener {

        /**
         * Notifier owned by this fragment. onCreate makes it current while registering the
         * fragment as a listener, and onViewCreated fires it so onViewChanged runs against the new
         * view.
         */
        public final OnViewChangedNotifier eventBinder;

        /**
         * Root returned by onCreateView and searched by internalFindViewById. It is null before
         * onCreateView and again after onDestroyView.
         */
        public View rootView;

        /**
         * Looks ids up under rootView and yields null while no root exists, so every field bound
         * in onViewChanged would be null then. The cast to T is unchecked, so a type mismatch
         * surfaces only where the caller uses the result.
         */
        @Override
        public <T extends View> T internalFindViewById(int p2) {
                View v = this.rootView;
                if(v == null) {
                        return null;
                }
                v = v.findViewById(p2);
                return (T)v;
        }

        /**
         * Hands the inherited applyServerConfig to a BackgroundExecutor task and returns at once,
         * so callers cannot rely on its effects when this returns. Any Throwable goes to the
         * default uncaught-exception handler with the worker thread instead of being rethrown to
         * the caller.
         */
        @Override
        public void applyServerConfig(final String subdomain, final String domain) {
                BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){
                        @Override
                        public void execute() {
                                try {
                                        FirstConfigFragment.super.applyServerConfig(subdomain, domain);
                                }
                                catch(Throwable e) {
                                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                }
                        }
                });
        }

        /**
         * Runs once per created view, after onViewCreated fires eventBinder. It binds the view
         * fields, attaches click handlers and resets stored login preferences, then fills the
         * device-type, domain and printer-type spinners and the discovered-printer list. Views
         * used after the listener block are not null-checked, so the layout must contain them.
         */
        @Override
        public void onViewChanged(HasViews p2) {
                this.addressInput = (EditText)p2.internalFindViewById(R.id.etUserWebSite);
                this.subdomainInput = (EditText)p2.internalFindViewById(R.id.tvServerDomain);
                this.deviceTypeSpinner = (Spinner)p2.internalFindViewById(R.id.spDeviceType);
                this.domainSpinner = (Spinner)p2.internalFindViewById(R.id.dropKZM);
                this.infoText = (TextView)p2.internalFindViewById(R.id.tv_add);
                this.printerStatusText = (TextView)p2.internalFindViewById(R.id.lblMessage);
                this.connectButton = (Button)p2.internalFindViewById(R.id.btnSearch);
                this.progressBar = (ProgressBar)p2.internalFindViewById(R.id.searchProgress);
                this.printerListView = (ListView)p2.internalFindViewById(R.id.discoveredPrintersListBox);
                this.printerSpinner = (Spinner)p2.internalFindViewById(R.id.dropPrinterType);
                View submitView = p2.internalFindViewById(R.id.tv_submit);
                View backView = p2.internalFindViewById(R.id.textView_title_back);
                if(submitView != null) {
                        submitView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View rootView) {
                                        // The suffix is "." + trimmed input + "." + selected
                                        // domain; for example, "shop" with "com" selected gives
                                        // ".shop.com". getSelectedItem() is read directly, so the
                                        // domain spinner must have a selection.
                                        String subdomain = "." + FirstConfigFragment.this.subdomainInput.getText().toString().trim()
                                                + "." + FirstConfigFragment.this.domainSpinner.getSelectedItem().toString();
                                        // In practice the trimmed website address decides between
                                        // continuing and the focus-plus-toast branch below.
                                        if(!FirstConfigFragment.this.addressInput.getText().toString().trim().isEmpty() && !subdomain.isEmpty()) {
                                                // Position -1 is the spinner's no-selection value.
                                                // Only the message asking for a device type is
                                                // shown, and nothing else runs.
                                                if(FirstConfigFragment.this.deviceTypeSpinner.getSelectedItemPosition() == -1) {
                                                        UiHelper.showMessage(FirstConfigFragment.this.getActivity(), "请选择设备类型", new Object[0]);
                                                }
                                                else {
                                                        // Brand, model and manufacturer are joined without
                                                        // separators. The markers below are case-sensitive
                                                        // substring checks against that whole string, so a
                                                        // marker can match in any of the three parts.
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append(DeviceUtils.getBrand());
                                                        sb.append(Build.MODEL);
                                                        sb.append(Build.MANUFACTURER);
                                                        String deviceInfo = sb.toString();
                                                        // Device types without a known model marker always count as matching
                                                        boolean hasMatch = false;
                                                        // Positions 1 and 3 both require "idata", 2 requires
                                                        // "S300" and 6 requires "i6310". For example,
                                                        // choosing position 2 on a device whose model
                                                        // contains "S300" skips the confirmation and
                                                        // connects directly.
                                                        if(FirstConfigFragment.this.deviceTypeSpinner.getSelectedItemPosition() == 1) {
                                                                hasMatch = deviceInfo.indexOf("idata") >= 0;
                                                        }
                                                        else if(FirstConfigFragment.this.deviceTypeSpinner.getSelectedItemPosition() == 2) {
                                                                hasMatch = deviceInfo.indexOf("S300") >= 0;
                                                        }
                                                        else if(FirstConfigFragment.this.deviceTypeSpinner.getSelectedItemPosition() == 3) {
                                                                hasMatch = deviceInfo.indexOf("idata") >= 0;
                                                        }
                                                        else if(FirstConfigFragment.this.deviceTypeSpinner.getSelectedItemPosition() == 6) {
                                                                hasMatch = deviceInfo.indexOf("i6310") >= 0;
                                                        }
                                                        else {
                                                                hasMatch = true;
                                                        }
                                                        // On a mismatch connectPrinter is not called here.
                                                        // The two-button confirmation dialog hands the
                                                        // user's answer to a ToggleResultListener bound to
                                                        // this fragment.
                                                        if(!hasMatch) {
                                                                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(FirstConfigFragment.this.activity);
                                                                builder.title = "确认";
                                                                StringBuilder message = new StringBuilder();
                                                                message.append("您选择的设备类型是");
                                                                message.append("【");
                                                                String[] strArray = FirstConfigFragment.this.deviceTypeNames;
                                                                // Relies on spinner positions lining up with indexes
                                                                // into deviceTypeNames, the names array the
                                                                // device-type adapter is built from later in
                                                                // onViewChanged.
                                                                message.append(strArray[FirstConfigFragment.this.deviceTypeSpinner.getSelectedItemPosition()]);
                                                                message.append("】，请确认是否正确？");
                                                                builder.message = message.toString();
                                                                builder.positiveText = "正确";
                                                                builder.negativeText = "重新选择";
                                                                builder.listener = new ToggleResultListener(FirstConfigFragment.this);
                                                                builder.show();
                                                        }
                                                        else {
                                                                // Matching device types, and any type without a
                                                                // marker, connect at once.
                                                                FirstConfigFragment.this.connectPrinter();
                                                        }
                                                }
                                        }
                                        else {
                                                UiHelper.focusEditText(FirstConfigFragment.this.addressInput, false);
                                                UiHelper.showToast("请输入正确的用户服务网站。");
                                        }
                                }
                        });
                }
                if(this.infoText != null) {
                        this.infoText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View rootView)  {
                                        FirstConfigFragment fragment = FirstConfigFragment.this;
                                        BaseFragment webView = WebViewFragment2.newInstance();
                                        webView.title = "运行权限";
                                        fragment.activity.showFragment(webView, false);
                                }
                        });
                }
                if(backView != null) {
                        backView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View rootView)  {
                                        // The title back arrow calls UiHelper.exitApp instead of
                                        // returning to an earlier fragment.
                                        UiHelper.exitApp();
                                }
                        });
                }
                Button btn = FirstConfigFragment.this.connectButton;
                if(btn != null) {
                        btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View rootView)  {
                                        // Hides the search button and shows progress before the
                                        // Bluetooth work starts on a background task. While the
                                        // button is gone it cannot be tapped again.
                                        FirstConfigFragment.this.progressBar.setVisibility(View.VISIBLE);
                                        FirstConfigFragment.this.connectButton.setVisibility(View.GONE);
                                        FirstConfigFragment.this.openBluetooth();
                                }
                        });
                }
                AdapterView adapterView = FirstConfigFragment.this.printerListView;
                if(adapterView != null) {
                        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View rootView, final int pos, final long id)  {
                                        // Clears PrintQueue before switching printers. It then
                                        // stores the tapped item's address in the static
                                        // macAddress of PrinterConfigFragment2, shared by all
                                        // instances, and starts printTestPage on a background
                                        // task.
                                        PrintQueue.reset();
                                        PrinterConfigFragment2.macAddress = ((ListItem)FirstConfigFragment.this.printerAdapter.getItem(pos)).address;
                                        FirstConfigFragment.this.printTestPage();
                                }
                        });
                }
                // Each time views are bound, remember_password is blanked and rpChecked,
                // automaticLogon and fwxyChecked are set to false. Earlier saved-login choices
                // therefore do not survive this screen.
                PrefsUtils.putString2("remember_password", "");
                PrefsUtils.putBoolean2("rpChecked", false);
                PrefsUtils.putBoolean2("automaticLogon", false);
                PrefsUtils.putBoolean2("fwxyChecked", false);
                this.title = "系统配置";
                // The text is exactly 25 characters. The span from 0 to 19 colours the first part
                // and 19 to 25 the last six characters. Changing the string needs new offsets,
                // because an end beyond the length makes setSpan throw.
                SpannableString infoText = new SpannableString("为防止程序被系统强制关闭，请将终端程序加入白名单。");
                infoText.setSpan(new ForegroundColorSpan(Color.parseColor("#e0f3ff")), 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                infoText.setSpan(new ForegroundColorSpan(Color.parseColor("#fde345")), 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.infoText.setText(infoText);

                // Boxes deviceTypeValues for KeyValueAdapter. Null stays null, an empty array maps
                // to the shared EmptyArrays.EMPTY_INTEGERS, and otherwise each int is copied in
                // order; for example, {0, 1, 2} becomes Integer[]{0, 1, 2}.
                if(FirstConfigFragment.this.deviceTypeValues == null) {
                        deviceTypeIds = null;
                }
                else if(FirstConfigFragment.this.deviceTypeValues.length == 0) {
                        deviceTypeIds = EmptyArrays.EMPTY_INTEGERS;
                }
                else {
                        deviceTypeIds = new Integer[FirstConfigFragment.this.deviceTypeValues.length];
                        for(int i = 0; i < FirstConfigFragment.this.deviceTypeValues.length; i++) {
                                deviceTypeIds[i] = FirstConfigFragment.this.deviceTypeValues[i];
                        }
                }
                FirstConfigFragment.this.deviceTypeMap = new KeyValueAdapter<>(FirstConfigFragment.this.getActivity(), FirstConfigFragment.this.deviceTypeIds, FirstConfigFragment.this.deviceTypeNames);
                FirstConfigFragment.this.deviceTypeSpinner.setAdapter(FirstConfigFragment.this.deviceTypeMap);
                FirstConfigFragment.this.deviceTypeSpinner.setSelection(0);
                // Only "com" and "cn" are offered as the last part of the subdomain built in the
                // submit handler.
                String[] domains = new String[]{"com", "cn"};
                ArrayAdapter<String> domainAdapter = new ArrayAdapter<String>(FirstConfigFragment.this.activity, android.R.layout.simple_spinner_item, domains);
                domainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                FirstConfigFragment.this.domainSpinner.setAdapter(domainAdapter);
                UiHelper.focusEditText(FirstConfigFragment.this.addressInput, false);
                attachFocusListeners(addressInput, subdomainInput);
                // The current-printer line is replaced only when AppConfig returns a non-empty
                // MAC, which is shown inside a coloured font tag.
                if(!AppConfig.getPrinterMac().equals("")) {
                        String printerStatus = "当前打印机：<font color=\"#13a5ff\">" + AppConfig.getPrinterMac() + "</font>";
                        printerStatusText.setText(Html.fromHtml(printerStatus));
                }
                // printerInfo is static on PrinterConfigFragment2, so this QueryCallback replaces
                // any callback set by an earlier instance.
                PrinterConfigFragment2.printerInfo = new QueryCallback(this);
                this.printerListView.setAdapter(printerAdapter);
                String[] printerNames = FirstConfigFragment.this.getResources().getStringArray(R.array.printer_names);
                TypedArray icons = FirstConfigFragment.this.getResources().obtainTypedArray(R.array.printer_icon);
                // Builds one row per printer with name and iconID columns, pairing printer_names
                // and printer_icon by index. The loop stops at the shorter array, so 5 names and 4
                // icons give 4 rows. getResourceId yields 0 for an entry that is not a resource.
                Table table = new Table();
                table.addField("name", ColumnType.String);
                table.addField("iconID", ColumnType.Int);
                for(int i = 0; i < printerNames.length && i < icons.length(); i++) {
                        Row dr2 = table.newRow();
                        String printerName = printerNames[i];
                        dr2.values[dr2.table.getFieldIndex("name")] = printerName;
                        dr2.setInt("iconID", icons.getResourceId(i, 0));
                        table.addRow(dr2);
                }

                // Recycled once the loop has read every icon; the TypedArray must not be read
                // after this.
                icons.recycle();

                // Refills the printer-type dropdown from the table rows, clearing old entries
                // first so rebinding does not duplicate them.
                FirstConfigFragment.this.printerSpinner.setAdapter(printerSearcher);
                printerSearcher.clear();
                printerSearcher.addAll(table.rows);
                // The saved printer type's code is used directly as a position; for example, code
                // 2 selects the third row. Codes must therefore follow the row order of
                // printer_names.
                FirstConfigFragment.this.printerSpinner.setSelection(AppConfig.getPrinterType().code);
                FirstConfigFragment.this.printerSpinner.setOnItemSelectedListener(new SpinnerSelectListener(FirstConfigFragment.this));
                // Leaves the screen idle, with progress hidden and the search button shown, the
                // reverse of what the search click sets.
                FirstConfigFragment.this.progressBar.setVisibility(View.GONE);
                FirstConfigFragment.this.connectButton.setVisibility(View.VISIBLE);
        }

        /**
         * Needs an attached activity because getActivity() is used. The arrays and both adapters
         * are created here, before the view exists, because onViewChanged reads them. Registration
         * and super.onCreate both run while eventBinder is the current notifier.
         */
        @Override
        public void onCreate(Bundle bundle) {
                OnViewChangedNotifier current = FirstConfigFragment.this.eventBinder;
                // Make this fragment's notifier current while registering, then restore the previous one
                OnViewChangedNotifier pre = OnViewChangedNotifier.replaceNotifier(current);
                Resources res = FirstConfigFragment.this.getActivity().getResources();
                // Registers with the notifier made current above, which is eventBinder, so
                // notifyViewChanged in onViewCreated reaches onViewChanged.
                OnViewChangedNotifier.registerOnViewChangedListener(FirstConfigFragment.this);
                FirstConfigFragment.this.deviceTypeNames = res.getStringArray(R.array.device_type_names);
                FirstConfigFragment.this.deviceTypeValues = res.getIntArray(R.array.device_type_values);

                FragmentActivity activity = FirstConfigFragment.this.getActivity();
                FirstConfigFragment.this.printerAdapter = new ObjectArrayAdapter(activity, FirstConfigFragment.this);
                activity = FirstConfigFragment.this.getActivity();
                FirstConfigFragment.this.printerSearcher = new DropdownItemAdapter(activity, FirstConfigFragment.this);
                FirstConfigFragment.super.onCreate(bundle);
                // Restoring pre sends later registrations back to the previously current notifier
                // instead of eventBinder.
                OnViewChangedNotifier.replaceNotifier(pre);
        }

        /**
         * Keeps a view supplied by the parent. Only when the parent returns null is
         * fragment_first_config inflated, without attaching to vg. Either way the result becomes
         * rootView.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup vg, final Bundle bundle) {
                this.rootView = super.onCreateView(inflater, vg, bundle);
                if(this.rootView == null) {
                        this.rootView = inflater.inflate(R.layout.fragment_first_config, vg, false);
                }
                return this.rootView;
        }

        /**
         * After the parent's teardown, drops rootView and every view field bound in onViewChanged.
         * Destroyed views are then not held, and lookups return null until the next onCreateView.
         */
        @Override
        public void onDestroyView() {
                super.onDestroyView();
                rootView = null;
                addressInput = null;
                subdomainInput = null;
                deviceTypeSpinner = null;
                domainSpinner = null;
                infoText = null;
                printerStatusText = null;
                connectButton = null;
                progressBar = null;
                printerListView = null;
                printerSpinner = null;
        }


        /**
         * Posts an AddItemRunnable for the found printer through UiThreadExecutor with no delay,
         * so the list change happens on the UI thread whichever thread reports the printer.
         */
        @Override
        public void onPrinterFound(final ListItem printer) {
                UiThreadExecutor.runTask("", new AddItemRunnable(FirstConfigFragment.this, printer), 0L);
        }

        /**
         * Fires eventBinder after the parent's onViewCreated, which calls onViewChanged with this
         * fragment as the HasViews source.
         */
        @Override
        public void onViewCreated(View p1, Bundle p2) {
                super.onViewCreated(p1, p2);
                this.eventBinder.notifyViewChanged(FirstConfigFragment.this);
        }

        /**
         * Follows the applyServerConfig pattern: the inherited printTestPage runs on a background
         * task, and failures go to the default uncaught-exception handler.
         */
        @Override
        public void printTestPage() {
                BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){
                        @Override
                        public void execute() {
                                try {
                                        FirstConfigFragment.super.printTestPage();
                                }
                                catch(Throwable e) {
                                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                }
                        }
                });
        }

        /**
         * Posts the inherited showConnectedPrinter to the UI thread with its argument unchanged,
         * so the parent's view update runs there whatever thread calls this.
         */
        @Override
        public void showConnectedPrinter(final String depth) {
                UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                                FirstConfigFragment.super.showConnectedPrinter(depth);
                        }
                }, 0L);
        }

        /**
         * Posts the inherited showPrinterCount to the UI thread in the same way.
         */
        @Override
        public void showPrinterCount() {
                UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                                FirstConfigFragment.super.showPrinterCount();
                        }
                }, 0L);
        }

        /**
         * Does not call the inherited stopDiscovery; it only clears printerAdapter, posted to the
         * UI thread.
         */
        @Override
        public void stopDiscovery() {
                UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                                FirstConfigFragment.this.printerAdapter.clear();
                        }
                }, 0L);
        }

        /**
         * Called by the search button after it shows the progress bar. Runs the inherited
         * openBluetooth on a background task, with failures sent to the default uncaught-exception
         * handler.
         */
        @Override
        public void openBluetooth() {
                BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){
                        @Override
                        public void execute() {
                                try {
                                        FirstConfigFragment.super.openBluetooth();
                                }
                                catch(Throwable e) {
                                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                }
                        }
                });
        }

        /**
         * Creates the notifier here so it exists before onCreate makes it current.
         */
        public FirstConfigFragment() {
                this.eventBinder = new OnViewChangedNotifier();
                this.rootView = null;
                new HashMap<>();
        }
}
