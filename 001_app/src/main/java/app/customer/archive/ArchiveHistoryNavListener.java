/*
 * Posts a fixed string event on the default EventBus whenever a month in the customer history list
 * is clicked.
 */
package app.customer.archive;

import app.adapter.CustomerHistoryAdapter;

import org.greenrobot.eventbus.EventBus;

public class ArchiveHistoryNavListener implements CustomerHistoryAdapter.OnMonthClickListener {

    public ArchiveHistoryNavListener(final ArchiveAdapterObserver observer) {
    }

    @Override
    public void onMonthClick() {
        EventBus.getDefault().post("COM_IXRILOR_GOTO_CUSTOMER_HISTORY");
    }
}
