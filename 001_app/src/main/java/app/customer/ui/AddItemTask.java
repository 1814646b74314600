package app.customer.ui;

import f.o.a.c.c.b;

public class AddItemTask implements Runnable {
    public final PrinterConfigFragment owner;
    public final b item;

    public AddItemTask(PrinterConfigFragment owner, b item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        PrinterFragment printerFragment = this.owner;
        b listItem = this.item;
        printerFragment.printerAdapter.add(listItem);
        printerFragment.printerAdapter.notifyDataSetChanged();
    }
}
