/*
 * Copies a clicked hot keyword into the owner's search box, replacing whatever was typed.
 */
package app.stocktake;

import app.ui.list.HotKeyView;

//点击热门关键词后填入搜索框
public class SearchResultTextCallback implements HotKeyView.OnHotKeyClickListener {

    public final StockCountFragment owner;

    public SearchResultTextCallback(StockCountFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onHotKeyClick(String text) {
        owner.searchInput.setText(text);
    }
}
