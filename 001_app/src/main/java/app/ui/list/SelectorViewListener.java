/*
 * An item-events listener that only keeps the SelectorView passed to its constructor.
 */
package app.ui.list;

import app.adapter.selector.common.ItemEvents;

public class SelectorViewListener implements ItemEvents.Listener {
    public SelectorViewListener(SelectorView selector) {
        this.selector = selector;
    }
    public final SelectorView selector;
}
