/*
 * Printer settings screen that binds its views, lists discovered printers, and lets the user pick
 * a printer type and a device to test-print on. The lifecycle drives it: onCreate creates both
 * adapters and registers for view notification, and onViewCreated then triggers onViewChanged.
 * onViewChanged binds the views, wires the listeners, fills the type spinner and at once starts a
 * connection attempt. Connecting and test printing run on a background executor, while list and
 * status updates are posted back to the UI thread. onDestroyView drops every view reference so
 * none points at a destroyed hierarchy.
 */
package app.customer.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import f.o.a.printer.discovery.ListItem;

import app.adapter.DropdownItemAdapter;
import app.adapter.ObjectArrayAdapter;
import app.config.AppConfig;
import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.util2.PrintQueue;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PrinterConfigFragment extends PrinterFragment implements HasViews, OnViewChangedListener {
    @Override
    public void printTest() {
        // Runs the inherited test print off the main thread with no delay; any Throwable is handed
        // to the default uncaught exception handler rather than being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PrinterConfigFragment.super.printTest();
                } catch (Throwable e) {Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);}
            }
        });
    }

    @Override
    public void connectToPrinter() {
        // Same background pattern as printTest: the inherited connection logic runs on a worker
        // thread, so the main thread stays free while the progress bar is shown.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PrinterConfigFragment.super.connectToPrinter();
                } catch (Throwable e) {Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);}
            }
        });
    }

    @Override
    public void startScan() {
        // Only empties the discovered-printer list, and the inherited method is not called. This
        // runs on the UI thread because the adapter backs a ListView.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                printerAdapter.clear();
            }
        }, 0L);
    }

    @Override
    public void showPrinterCount() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PrinterConfigFragment.super.showPrinterCount();
            }
        }, 0L);
    }

    @Override
    public void showConnectedPrinter(final String msg) {
        // Status text changes are sent to the UI thread, because a caller on a background thread
        // cannot touch views directly.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PrinterConfigFragment.super.showConnectedPrinter(msg);
            }
        }, 0L);
    }

    @Override
    public void onPrinterFound(final ListItem item) {
        // Discovery results are added through AddItemTask on the UI thread, so the adapter and its
        // ListView change only on the main thread.
        UiThreadExecutor.runTask("", new AddItemTask(this, item), 0L);
    }

    public View rootView;

    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public PrinterConfigFragment() {
        new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view supplied by the superclass if there is one, otherwise inflates the printer
        // config layout; rootView is the view that internalFindViewById searches.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_printer_config, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the bound views after the hierarchy is destroyed keeps the fragment from
        // holding stale views; onViewChanged binds fresh ones next time.
        super.onDestroyView();
        rootView = null;
        statusText = null;
        connectButton = null;
        progressBar = null;
        deviceList = null;
        typeSpinner = null;
        keywordInput = null;
        panelLayout = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int idRes) {
        // Returns null once rootView is cleared, which is why the listener bindings below are
        // null-checked.
        return rootView == null ? null : (T) rootView.findViewById(idRes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        statusText = (TextView) hasViews.internalFindViewById(R.id.lblMessage);
        connectButton = (Button) hasViews.internalFindViewById(R.id.btnSearch);
        progressBar = (ProgressBar) hasViews.internalFindViewById(R.id.searchProgress);
        deviceList = (ListView) hasViews.internalFindViewById(R.id.discoveredPrintersListBox);
        typeSpinner = (Spinner) hasViews.internalFindViewById(R.id.dropPrinterType);
        keywordInput = (EditText) hasViews.internalFindViewById(R.id.etPrintCharCount);
        panelLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llPrintCharCount);
        View returnView = hasViews.internalFindViewById(R.id.textView_title_back);

        if (connectButton != null) {
            connectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Shows the progress bar and hides the button before the background connect
                    // starts, so the button cannot start a second attempt while this one runs.
                    progressBar.setVisibility(View.VISIBLE);
                    connectButton.setVisibility(View.GONE);
                    connectToPrinter();
                }
            });
        }

        if (returnView != null) {
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });
        }

        if (deviceList != null) {
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a found printer resets the print queue, stores that printer's
                    // address as macAddress and then test-prints to it in the background.
                    PrintQueue.reset();
                    macAddress = ((ListItem) PrinterConfigFragment.this.printerAdapter.getItem(position)).address;
                    printTest();
                }
            });
        }
        // 显示当前打印机
        if(!app.config.AppConfig.getPrinterMac().equals("")){
            String text = "当前打印机：<font color=\"#13a5ff\">" + app.config.AppConfig.getPrinterMac() + "</font>";
            statusText.setText(Html.fromHtml(text));
        }
        // From here on deviceList, typeSpinner, progressBar and connectButton are used without
        // null checks, so the layout must provide all of them.
        currentDevice = new BluetoothScanCallback(this);
        deviceList.setAdapter(printerAdapter);
        String[] printerNames = getResources().getStringArray(R.array.printer_names);
        TypedArray printerIcons = getResources().obtainTypedArray(R.array.printer_icon);
        // 构造table
        Table printerTable = new Table();
        printerTable.addField("name", ColumnType.String);
        printerTable.addField("iconID", ColumnType.Int);
        // Builds one row per printer type and stops at the shorter of the two resource arrays:
        // five names and four icons give four rows. A missing icon resource yields 0.
        for (int i = 0; i < printerNames.length && i < printerIcons.length(); i++) {
            Row row = printerTable.newRow();
            row.values[row.table.getFieldIndex("name")] = printerNames[i];
            row.setInt("iconID", printerIcons.getResourceId(i, 0));
            printerTable.addRow(row);
        }
        // The TypedArray must be recycled once the icon IDs are copied out, and it must not be
        // read after this.
        printerIcons.recycle();
        typeSpinner.setAdapter(deviceAdapter);
        // deviceAdapter is treated as an ArrayAdapter of Row. Its old contents are cleared before
        // the table rows are added, so building the view again does not duplicate entries.
        ArrayAdapter<Row> adapter = (ArrayAdapter<Row>) deviceAdapter;
        adapter.clear();
        adapter.addAll(printerTable.rows);
        // The stored printer type's code is used directly as the spinner position, so the order of
        // printer_names must match those codes.
        typeSpinner.setSelection(AppConfig.getPrinterType().code);
        typeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        EditText[] EditText = {keywordInput};
        activity.registerEditTexts(EditText);

        // Connects as soon as the screen is set up, with the same UI state change as pressing the
        // connect button.
        progressBar.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);
        connectToPrinter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier while registering, so onViewChanged is attached to it,
        // then restores the previous notifier after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters must exist before onViewChanged runs, because it attaches them to the list
        // and the spinner.
        printerAdapter = new ObjectArrayAdapter(getActivity(), this);
        deviceAdapter = new DropdownItemAdapter(getActivity(), this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
}
