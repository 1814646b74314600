package f.o.a.printer.discovery;

/**
 * Callbacks for a device search; each found printer arrives as a ListItem.
 */
public interface DiscoveryListener {
	void onSearchStarted();
	
	void onSearchError(String error);
	
	void onDeviceFound(ListItem printer);
}
