/*
 * Receives a resolved address string and whether the lookup succeeded.
 */
package app.geo;

public interface AddressCallback
{
	void onAddressResolved(String address, boolean success);
}
