package app.config;

/**
 * Switches of the per-customer download (ArchiveDownloader.syncCustomerData).
 */
public final class SyncSettings {
    /**
     * Set to leave the customer's order/return stock (download_xs_khdhrb into xs_khdhkc) out of
     * the per-customer download. Nothing sets it yet, so that download runs.
     */
    public static boolean skipCustomerStock;

    private SyncSettings() {
    }
}
