/*
 * Describes one found printer by address and name, and copies both into a mutable properties map
 * under the MAC_ADDRESS and FRIENDLY_NAME keys.
 */
package f.o.a.printer.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ListItem implements Serializable {
	public final String address;
	public final String name;
	public Map<String, String> properties;

	public ListItem(String address, String name) {
		this.address = address;
		this.name = name;
		this.properties = new HashMap<String, String>();
		
		// HashMap accepts null values, so a null address or name is still stored under its key.
		this.properties.put("MAC_ADDRESS", this.address);
		this.properties.put("FRIENDLY_NAME", name);
	}

	@Override
	public String toString() {
		return this.address;
	}
}
