/*
 * Adapts reverse-geocoder search callbacks to an AddressCallback. It reports the formatted address
 * with true, or an empty string with false.
 */
package app.geo;

import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;

public final class ReverseGeocodeListener implements GeocodeSearch.OnGeocodeSearchListener
{
	public final AddressCallback callback;

	public ReverseGeocodeListener(final AddressCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onRegeocodeSearched(final RegeocodeResult regeocodeResult, final int n) {
		// Only status 1000 counts as success. Any other code, or a result missing its address or
		// formatted address, reports an empty string with false, and a null callback silently
		// drops every outcome.
		if (n == 1000) {
			if (regeocodeResult == null || regeocodeResult.getRegeocodeAddress() == null || regeocodeResult.getRegeocodeAddress().getFormatAddress() == null) {
				if (this.callback != null) {
					this.callback.onAddressResolved("", false);
				}
				return;
			}
			if (this.callback != null) {
				this.callback.onAddressResolved(regeocodeResult.getRegeocodeAddress().getFormatAddress(), true);
			}
		} else if (this.callback != null) {
			this.callback.onAddressResolved("", false);
		}
	}

	@Override
	public void onGeocodeSearched(final GeocodeResult geocodeResult, final int n) {
	}
}
