package app.adapter;

import android.view.View;

/**
 * Click on a customer row's navigation icon: starts navigation from the cached location to the
 * customer's coordinates through the adapter.
 */
public class PinLocationClickListener implements View.OnClickListener {
    public final CustomerListAdapter adapter;
    public final double lat;
    public final double lng;
    public final String customerName;

    public PinLocationClickListener(CustomerListAdapter adapter, double lat, double lng, String customerName) {
        this.adapter = adapter;
        this.lat = lat;
        this.lng = lng;
        this.customerName = customerName;
    }

    @Override
    public void onClick(View view) {
        // The coordinates and name are fixed when the listener is built, so a recycled row needs a
        // new listener or it navigates to the old customer.
        adapter.navigateTo(lat, lng, customerName, view);
    }
}
