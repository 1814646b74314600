package app.customer.ui;

import io.reactivex.functions.Consumer;

/**
 * Runs when a new order has been broadcast (after the short delay the receiver waits): the
 * business grid reloads its counts so the badges show the new order.
 */
public class NewOrderAction implements Consumer<Long> {
    public final BusinessFragment fragment;

    public NewOrderAction(BusinessFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(Long tick) {
        fragment.loadStatistics();
    }
}
