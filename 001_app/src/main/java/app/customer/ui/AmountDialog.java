/*
 * A dialog fragment that holds public references to its widgets, two listener slots, the adapter,
 * the amount-input state and price, discount and table values for its owner to set and read. Each
 * instance calls GuidHelper.generateGuidNow when it is built. Its view is created with the
 * dialog's title bar removed.
 */
package app.customer.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.SaleRowAdapter;
import app.data.Table;
import app.util2.GuidHelper;

import java.math.BigDecimal;

public class AmountDialog extends DialogFragment {
    public interface ActionListener { void onAction(); }

    public interface AmountListener { void onAmountConfirmed(BigDecimal value); }

    public TextView titleText;
    public TextView amountText;
    public TextView unitText;
    public TextView hintText;
    public ListView itemList;
    public Button confirmButton;
    public Button cancelButton;

    public ActionListener confirmListener;
    public AmountListener amountListener;
    public SaleRowAdapter adapter;
    public String amountInput = "";
    public BigDecimal amount = BigDecimal.ZERO;

    public BigDecimal price = BigDecimal.ZERO;
    public BigDecimal discount = BigDecimal.ZERO;
    public Table dataTable = null;
    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate the
     * dialog. That constructor also runs GuidHelper.generateGuidNow on each construction.
     */
    public AmountDialog() {
        GuidHelper.generateGuidNow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, so this runs
        // before super builds the view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
