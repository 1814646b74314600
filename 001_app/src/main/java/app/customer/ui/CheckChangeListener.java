/*
 * Handles a check-box toggle: it stores the new state under the preference key xnkhbdy, copies it
 * into the owning StockFragment's groupedPrint flag and clears both of that fragment's preview
 * strings.
 */
package app.customer.ui;

import android.widget.CompoundButton;

import app.util2.PrefsUtils;

public class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final StockFragment owner;

    public CheckChangeListener(StockFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsUtils.putBoolean2("xnkhbdy", isChecked);
        this.owner.groupedPrint = isChecked;
        this.owner.printPreviewText = "";
        this.owner.printPreviewTextAlt = "";
    }
}
