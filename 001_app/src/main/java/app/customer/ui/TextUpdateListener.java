/*
 * Fills the product search fragment's search field with whichever hot-key keyword is tapped,
 * replacing any text already there.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

public class TextUpdateListener implements HotKeyView.OnHotKeyClickListener {
        public final ProductSearchFragment fragment;

        public TextUpdateListener(final ProductSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onHotKeyClick(String keyword) {
            fragment.searchView.setText(keyword);
        }
    }
