/*
 * Click handler for a stock fragment: sets the host's print index to 1, then runs the host's stock
 * print routine.
 */
package app.customer.ui;

import android.view.View;

public class ModeClickListener implements View.OnClickListener {
    public final StockFragment host;

    public ModeClickListener(StockFragment stockPrintFragment) {
        this.host = stockPrintFragment;
    }

    @Override
    public void onClick(View v) {
        host.printIndex = 1;
        host.printMyStock();
    }
}
