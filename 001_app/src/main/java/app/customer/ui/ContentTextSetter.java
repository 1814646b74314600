/*
 * Hot-key click listener that copies the clicked hot-key text into the customer tab fragment's
 * search box, so picking a suggestion fills in the search field.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

public class ContentTextSetter implements HotKeyView.OnHotKeyClickListener {
    public final CustomerTabFragment customerTabFragment;

    @Override // app.ui.list.HotKeyView.OnHotKeyClickListener
    public void onHotKeyClick(String str) {
        this.customerTabFragment.searchEdit.setText(str);
    }

    public ContentTextSetter(CustomerTabFragment customerTabFragment) {
        this.customerTabFragment = customerTabFragment;
    }
}
