/*
 * Puts a tapped hot-key keyword into the owner's search input; nothing else happens here.
 */
package app.sales.order;

import app.ui.list.HotKeyView;

public class SearchResultListener implements HotKeyView.OnHotKeyClickListener {
    public final OrderListFragment owner;
    public SearchResultListener(OrderListFragment owner){
        this.owner = owner;
    }
    @Override
    public void onHotKeyClick(String keyword) {
        owner.searchInput.setText(keyword);
    }
}
