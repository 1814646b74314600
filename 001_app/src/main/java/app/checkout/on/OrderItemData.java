/*
 * Holds a fragment, an order row and two strings for a customer-info dialog's action listener; the
 * fields are set once in the constructor.
 */
package app.checkout.on;

import app.data.Row;
import app.ui.dialog.CustomerInfoDialog;

public class OrderItemData implements CustomerInfoDialog.CustomerActionListener {
    public final DistributionMapFragment fragment;
    public final Row order;
    public final String label;
    public final String detail;

    public OrderItemData(DistributionMapFragment fragment, Row order, String label, String detail) {
        this.fragment = fragment;
        this.order = order;
        this.label = label;
        this.detail = detail;
    }
}
