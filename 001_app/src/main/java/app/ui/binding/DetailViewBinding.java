package app.ui.binding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one order-detail row: order and sale buttons, customer block, and the row's texts
 * (row number, product name, spec, quantity, amount, remark, tag).
 */
public final class DetailViewBinding {
    /**
     * The row's outer layout. The constructor checks nothing, so any of these views may be null if
     * the caller passes null.
     */
    public final LinearLayout root;
    public final Button orderButton;
    public final Button salesButton;
    public final LinearLayout customerInfoLayout;
    public final TextView remarkText;
    public final TextView amountText;
    public final TextView quantityText;
    public final TextView specText;
    public final TextView productNameText;
    public final TextView rowIdText;
    public final TextView tagText;

    /**
     * Only stores the views exactly as passed. Nothing is inflated or looked up here; the caller
     * supplies each view already found in the row layout.
     */
    public DetailViewBinding(LinearLayout root, Button orderButton, Button salesButton, LinearLayout customerInfoLayout,
            TextView remarkText, TextView amountText, TextView quantityText, TextView specText, TextView productNameText,
            TextView rowIdText, TextView tagText) {
        this.root = root;
        this.orderButton = orderButton;
        this.salesButton = salesButton;
        this.customerInfoLayout = customerInfoLayout;
        this.remarkText = remarkText;
        this.amountText = amountText;
        this.quantityText = quantityText;
        this.specText = specText;
        this.productNameText = productNameText;
        this.rowIdText = rowIdText;
        this.tagText = tagText;
    }
}
