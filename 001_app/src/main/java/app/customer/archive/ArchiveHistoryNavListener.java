package app.customer.archive;

import app.adapter.CustomerHistoryAdapter;

import k.b.a.c_2;

/**
 * Month click posts a navigation event to the customer history screen.
 */
public class ArchiveHistoryNavListener implements CustomerHistoryAdapter.OnMonthClickListener {

    public ArchiveHistoryNavListener(final ArchiveAdapterObserver observer) {
    }

    @Override
    public void onMonthClick() {
        c_2.b().b("COM_IXRILOR_GOTO_CUSTOMER_HISTORY");
    }
}
