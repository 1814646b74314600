/*
 * Receives printer-discovery events for the printer settings fragment. Each found device is passed
 * to the fragment unless its address matches one of two skipped prefixes. When the search ends or
 * fails, it hides the progress bar and shows the connect button again. A finished search then
 * shows the printer count, while a failed search shows the error text.
 */
package app.customer.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import app.util2.UiHelper;

import f.o.a.printer.discovery.ListItem;
import f.o.a.printer.discovery.DiscoveryListener;

/**
 * 搜索打印机回调
 */
public class QueryCallback implements DiscoveryListener {

    public final PrinterConfigFragment2 host;

    public QueryCallback(PrinterConfigFragment2 connector) {
        this.host = connector;
    }

    @Override
    public void onSearchFinished() {
        // Either view may be null here, so each one is changed only when it is present.
        ProgressBar progressBar = host.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Button connectButton = host.connectButton;
        if (connectButton != null) {
            connectButton.setVisibility(View.VISIBLE);
        }
        host.showPrinterCount();
    }

    @Override
    public void onDeviceFound(ListItem listItem) {
        // 跳过这两个地址前缀的设备
        if (listItem.address.toUpperCase().startsWith("C0:15:83")) {
            return;
        }
        if (listItem.address.toUpperCase().startsWith("FD:58:FA")) {
            return;
        }
        // Devices that pass both prefix checks are handed to the fragment one at a time, as they
        // are found.
        host.onPrinterFound(listItem);
    }

    @Override
    public void onSearchFailed(String str) {
        ProgressBar progressBar = host.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Button connectButton = host.connectButton;
        if (connectButton != null) {
            connectButton.setVisibility(View.VISIBLE);
        }
        UiHelper.showMessage(host.getActivity(), str, new Object[0]);
    }
}
