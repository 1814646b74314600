package app.customer.ui;

import f.o.a.c.c.b;

/**
 * Adds one printer entry to the owner's adapter and refreshes the list.
 */
public class AddItemRunnable implements Runnable {
    public final FirstConfigFragment owner;
    public final b item;

    public AddItemRunnable(FirstConfigFragment owner, b item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.printerAdapter.add(item);
        owner.printerAdapter.notifyDataSetChanged();
    }
}
