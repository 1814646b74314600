package app.customer.ui;

import app.sales.SalesSession;

/** The dashboard's storage tab (仓库) and its grid tiles, as the storage and stock job tests reach them. */
public abstract class StorageSession extends SalesSession {

    /** Logs in with the server's stock report dated today (the stock list shows today's XS_KC rows) and shows tab 0. */
    void storageTab() throws Exception {
        server.ServerRows.exec("UPDATE XS_KC SET RQ = ?", server.Ops.now().substring(0, 10)); // the server's day, the one the app takes at login
        login();
        // the storage page (tab 0) builds its grid when it is shown after its view is made: the user pages
        // to the reports and back
        dashboard().viewPager.setCurrentItem(1);
        // The pause lets the reports page settle before paging back, so tab 0 is shown again after
        // its view has been made.
        pump(500);
        dashboard().viewPager.setCurrentItem(0);
        pump(1000);
    }
}
