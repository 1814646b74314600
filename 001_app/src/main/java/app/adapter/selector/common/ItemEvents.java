package app.adapter.selector.common;

/**
 * Events of the cash-return selector lists. A Listener is the object the lists report to; the one
 * in use (app.ui.list.SelectorViewListener) keeps the selector view it belongs to.
 */
public final class ItemEvents {
    private ItemEvents() {
    }

    /**
     * This interface has no methods, so receivers test for a concrete type such as
     * SelectorViewListener.
     */
    public interface Listener {
    }
}
