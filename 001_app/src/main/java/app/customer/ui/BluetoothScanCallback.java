/*
 * Receives Bluetooth discovery events for a PrinterFragment and works on the fragment's views
 * directly. Found devices are filtered by address prefix and then passed on. When the search ends
 * or fails, the progress bar is hidden and the connect button is shown again.
 */
package app.customer.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import f.o.a.printer.discovery.ListItem;
import f.o.a.printer.discovery.DiscoveryListener;
import app.util2.UiHelper;

public class BluetoothScanCallback implements DiscoveryListener {


    public final PrinterFragment owner;

    public BluetoothScanCallback(PrinterFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onSearchFinished() {
        ProgressBar progressBar = owner.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Button connectButton = owner.connectButton;
        if (connectButton != null) {
            connectButton.setVisibility(View.VISIBLE);
        }
        owner.showPrinterCount();
    }

    @Override
    public void onDeviceFound(ListItem device) {

        // The address is upper-cased first, so a lower-case address with either prefix is skipped
        // too. Only devices that pass both checks reach the fragment.
        if (device.address.toUpperCase().startsWith("C0:15:83")) {
            return;
        }

        if (device.address.toUpperCase().startsWith("FD:58:FA")) {
            return;
        }

        owner.onPrinterFound(device);
    }

    @Override
    public void onSearchFailed(String message) {

        ProgressBar progressBar = owner.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Button connectButton = owner.connectButton;
        if (connectButton != null) {
            connectButton.setVisibility(View.VISIBLE);
        }
        // Unlike onSearchFinished, a failure shows the message text instead of the printer count.
        UiHelper.showMessage(owner.getActivity(), message, new Object[0]);
    }


}
