/*
 * Appends one discovered ListItem to the owning fragment's printerAdapter when run, then calls
 * notifyDataSetChanged so the printer list redraws with the new entry.
 */
package app.customer.ui;

import f.o.a.printer.discovery.ListItem;

public class AddItemTask implements Runnable {
    public final PrinterConfigFragment owner;
    public final ListItem item;

    public AddItemTask(PrinterConfigFragment owner, ListItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        PrinterFragment printerFragment = this.owner;
        ListItem listItem = this.item;
        printerFragment.printerAdapter.add(listItem);
        printerFragment.printerAdapter.notifyDataSetChanged();
    }
}
