/*
 * Copies a tapped hot-key word into the owning fragment's search field.
 */
package app.inventory.stocktake;

import app.ui.list.HotKeyView;

public class SearchTextListener implements HotKeyView.OnHotKeyClickListener
{
    public final RedFlushOrderFragment owner;

    public SearchTextListener(RedFlushOrderFragment fragment)
    {
        owner=fragment;
    }

    @Override
    public void onHotKeyClick(String word) {
        // Replaces any text already typed rather than appending.
        owner.searchEdit.setText(word);
    }
}
