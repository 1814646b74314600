/*
 * Wraps SalesQueries.reloadData for one UUID as a Callable, so an executor can run it; call always
 * returns null.
 */
package app.sales.query;

import java.util.UUID;
import java.util.concurrent.Callable;

public final class CacheClearTask implements Callable {
    private final UUID uuid;

    public CacheClearTask(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public final Object call() {
        SalesQueries.reloadData(this.uuid);
        return null;
    }
}
