/*
 * Spinner listener that uses the selected position directly as a printer type code. It stores the
 * matching PrintMode through AppConfig.setPrinterType only when that code differs from the current
 * one, so spinner order must match PrintMode codes.
 */
package app.customer.ui;

import android.view.View;
import android.widget.AdapterView;

import app.config.AppConfig;
import app.config.PrintMode;

public class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public SpinnerSelectListener(PrinterConfigFragment2 printerConfigFragment2) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        if (i != AppConfig.getPrinterType().code) {
            AppConfig.setPrinterType(PrintMode.fromCode(i), 0);
        }
    }
}
