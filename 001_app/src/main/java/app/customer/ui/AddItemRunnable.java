/*
 * Adds one discovered printer list item to the owner fragment's printer adapter and then refreshes
 * the list, packaged as a Runnable that can be posted and run later.
 */
package app.customer.ui;

import f.o.a.printer.discovery.ListItem;

public class AddItemRunnable implements Runnable {
    public final FirstConfigFragment owner;
    public final ListItem item;

    public AddItemRunnable(FirstConfigFragment owner, ListItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.printerAdapter.add(item);
        owner.printerAdapter.notifyDataSetChanged();
    }
}
