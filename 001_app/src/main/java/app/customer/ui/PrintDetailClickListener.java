/*
 * Dialog choice listener for the print-detail option. When the picked index differs from the one
 * preselected at construction, it stores it through AppConfig.setRowsPerPage and shows the
 * matching entry of print_also_detail_array in the fragment's text view. The dialog is dismissed
 * either way.
 */
package app.customer.ui;

import android.content.DialogInterface;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;

public class PrintDetailClickListener implements DialogInterface.OnClickListener {
    public final int selectedIndex;

    public final PrintSettingsFragment printSettingsFragment;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.selectedIndex != i) {
            AppConfig.setRowsPerPage(i);
            this.printSettingsFragment.printAlsoDetailText.setText(this.printSettingsFragment.getResources().getStringArray(R.array.print_also_detail_array)[i]);
        }
        dialogInterface.dismiss();
    }

    public PrintDetailClickListener(PrintSettingsFragment printSettingsFragment, int i) {
        this.printSettingsFragment = printSettingsFragment;
        this.selectedIndex = i;
    }
}
