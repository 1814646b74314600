package app.cargo.ui;

import android.view.MenuItem;

import d.a.p.m0;

/**
 * Forwards a popup menu click to CarOrderFragment together with the menu item it was built for.
 */
public final class MenuItemClickListener implements m0.b {
    private final MenuItem menuItem;

    public MenuItemClickListener(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        CarOrderFragment.onPrintMenuToggle(this.menuItem, item);
        // Always reports the click as handled, whatever the outcome of the toggle.
        return true;
    }
}
