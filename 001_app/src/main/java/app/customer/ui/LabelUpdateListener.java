/*
 * Fills the calendar query fragment's search field with whichever hot-key keyword is tapped,
 * replacing any text already there.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

public class LabelUpdateListener implements HotKeyView.OnHotKeyClickListener {
        public final CalendarQueryFragment fragment;

        public LabelUpdateListener(final CalendarQueryFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onHotKeyClick(String keyword) {
            fragment.mSearchText.setText(keyword);
        }
    }
