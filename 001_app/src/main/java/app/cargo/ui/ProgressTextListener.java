/*
 * Copies the string of a clicked hot key into the fragment's search field, replacing whatever was
 * typed there.
 */
package app.cargo.ui;

import app.ui.list.HotKeyView;

public class ProgressTextListener implements HotKeyView.OnHotKeyClickListener {
    public final CarOrderFragment activity;

    public ProgressTextListener(CarOrderFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onHotKeyClick(String streamCount) {
        activity.searchEdit.setText(streamCount);
    }
}
