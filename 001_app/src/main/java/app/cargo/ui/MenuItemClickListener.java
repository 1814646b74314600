/*
 * Routes a popup-menu click, together with the menu item captured at construction, to
 * CarOrderFragment.onPrintMenuToggle.
 */
package app.cargo.ui;

import android.view.MenuItem;
import androidx.appcompat.widget.PopupMenu;


public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final MenuItem menuItem;

    public MenuItemClickListener(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        CarOrderFragment.onPrintMenuToggle(this.menuItem, item);
        // Returning true tells PopupMenu the click was handled.
        return true;
    }
}
