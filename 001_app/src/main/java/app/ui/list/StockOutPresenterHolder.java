/*
 * Item listener that only keeps the SelectorView passed to its constructor as owner.
 */
package app.ui.list;

import app.adapter.selector.data.ItemListener;

public class StockOutPresenterHolder implements ItemListener.Listener {

    public final SelectorView owner;

    public StockOutPresenterHolder(SelectorView selectorView) {
        this.owner = selectorView;

    }

}
