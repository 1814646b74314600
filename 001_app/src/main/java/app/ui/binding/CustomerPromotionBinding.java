package app.ui.binding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one customer promotion row (layout list_item_customer_info_cx_detail).
 */
public final class CustomerPromotionBinding {
    public final LinearLayout root;
    public final Button buttonOrder;
    public final Button buttonSales;
    public final LinearLayout linearCustomerInfo;
    public final TextView tvDHJE;
    public final TextView tvDHSL;
    public final TextView tvGGXH;
    public final TextView tvProductName;
    public final TextView tvRowId;
    public final TextView tvTag;

    /**
     * This constructor stores the views as given with no null checks, so callers must pass views
     * already found in the row.
     */
    public CustomerPromotionBinding(LinearLayout root, Button buttonOrder, Button buttonSales, LinearLayout linearCustomerInfo,
            TextView tvDHJE, TextView tvDHSL, TextView tvGGXH, TextView tvProductName, TextView tvRowId, TextView tvTag) {
        this.root = root;
        this.buttonOrder = buttonOrder;
        this.buttonSales = buttonSales;
        this.linearCustomerInfo = linearCustomerInfo;
        this.tvDHJE = tvDHJE;
        this.tvDHSL = tvDHSL;
        this.tvGGXH = tvGGXH;
        this.tvProductName = tvProductName;
        this.tvRowId = tvRowId;
        this.tvTag = tvTag;
    }
}
