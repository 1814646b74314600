package f.o.a.printer.discovery;

/**
 * Callbacks for a device search; each found printer arrives as a ListItem, and the search ends with
 * onSearchFinished or onSearchFailed.
 */
public interface DiscoveryListener {
	void onSearchFinished();
	
	void onSearchFailed(String error);
	
	void onDeviceFound(ListItem printer);
}
