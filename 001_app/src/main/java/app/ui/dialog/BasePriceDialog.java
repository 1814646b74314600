/*
 * Shows a price-selection dialog for a product and hands the row the user picks back to a
 * listener. Callers build it with newInstance, set a listener and price parameters on public
 * fields, then call showDialog. The alias fields are also accepted: onCreate copies them into
 * listener and priceParams when those are null. PriceSelectDialog, the concrete class that
 * newInstance creates, binds the views declared here. bindItem fills the first wholesale row from
 * a Row whose columns are read by name, and confirmSelection passes the chosen Row to the listener
 * and always dismisses the dialog.
 */
package app.ui.dialog;

import app.util2.ConvertUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.ProductInfo;
import app.data.Row;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.util2.DateUtils;
import app.util2.UiHelper;

import com.ixrilor.android.control.StatisticsQuantityView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.math.BigDecimal;
import java.util.Date;

public class BasePriceDialog extends DialogFragment {

    public interface OnSelectListener {
        void onSelect(Row item);
    }

    /** 以 onPriceSelected 接收选中价格行的回调 */
    public interface OnPriceSelectedListener extends OnSelectListener {
        void onPriceSelected(Row row);

        /**
         * Forwarding onSelect to onPriceSelected lets confirmSelection, which only knows
         * OnSelectListener, reach implementers that override onPriceSelected alone.
         */
        @Override
        default void onSelect(Row item) {
            onPriceSelected(item);
        }
    }

    /** listener 的别名 */
    public OnSelectListener onSelectListener, selectListener;
    /** priceParams 的别名 */
    public PriceInfo priceInfo, currentPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alias fields are read only here, so they must be set before the fragment is created.
        // A listener assigned directly wins, then onSelectListener, then selectListener;
        // priceParams resolves the same way from priceInfo, then currentPrice.
        if (listener == null) {
            listener = onSelectListener != null ? onSelectListener : selectListener;
        }
        if (priceParams == null) {
            priceParams = priceInfo != null ? priceInfo : currentPrice;
        }
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public ProductInfo dataSource = null;
    public Customer dateFilter = null;
    public PriceInfo priceParams = null;
    public OnSelectListener listener = null;

    public int selectedType = 0;

    /**
     * These view fields stay null until PriceSelectDialog binds them in onViewChanged, and it
     * nulls them again in onDestroyView, so they are usable only while the view exists.
     */
    public StatisticsQuantityView orderPriceView;

    public StatisticsQuantityView standardPriceView;

    public StatisticsQuantityView orderPriceFactoryView;

    public StatisticsQuantityView standardPriceFactoryView;

    public StatisticsQuantityView orderPriceDepositView;

    public StatisticsQuantityView standardPriceDepositView;

    public StatisticsQuantityView orderPriceHistoryView;

    public StatisticsQuantityView standardPriceHistoryView;

    public StatisticsQuantityView orderPriceWholesale1View;

    public StatisticsQuantityView standardPriceWholesale1View;

    public StatisticsQuantityView quantityWholesale1View;
    public TextView timeWholesale1Text;

    public StatisticsQuantityView orderPriceWholesale2View;

    public StatisticsQuantityView standardPriceWholesale2View;

    public StatisticsQuantityView quantityWholesale2View;

    public StatisticsQuantityView orderPriceCostView;

    public StatisticsQuantityView standardPriceCostView;

    public TextView wholesaleTime2Text;
    public LinearLayout row3Layout;
    public View divider4;
    public View divider5;

    public LinearLayout layout4;

    public final void confirmSelection(Row item) {
        // The dialog is dismissed even when no listener is set, so a click routed here always
        // closes it.
        OnSelectListener selectListener = listener;
        if (selectListener != null) {
            selectListener.onSelect(item);
        }
        dismiss();
    }

    /**
     * Each column is looked up by name through item.table.getFieldIndex, so the row must come from
     * a table that has all of these columns.
     */
    public final void bindItem(final Row item) {
        this.orderPriceWholesale1View.setSmallUnitName(item.getString(item.table.getFieldIndex("bigUnitName")));
        this.orderPriceWholesale1View.setSmallValue(item.getString(item.table.getFieldIndex("bigPrice")));
        this.standardPriceWholesale1View.setSmallUnitName(item.getString(item.table.getFieldIndex("smallUnitName")));
        this.standardPriceWholesale1View.setSmallValue(item.getString(item.table.getFieldIndex("smallPrice")));
        timeWholesale1Text.setText(formatDate(item.getDate(item.table.getFieldIndex("rq"))));
        // compareTo ignores scale, so a stored 0.00 counts as zero and both the unit name and the
        // value slot are blanked. Any other amount shows the big unit name with the formatted
        // quantity, and the middle and small quantities below follow the same rule.
        if (item.getDecimal(item.table.getFieldIndex("ddwsl"),
                -1).compareTo(BigDecimal.ZERO) == 0) {
            this.quantityWholesale1View.setBigUnitName("");
            this.quantityWholesale1View.setBigValue("");
        } else {
            this.quantityWholesale1View.setBigUnitName(item.getString(item.table.getFieldIndex("bigUnitName")));
            this.quantityWholesale1View.setBigValue(UiHelper.formatDecimalDefault(item.getDecimal(
                    item.table.getFieldIndex("ddwsl"), -1)));
        }
        if (item.getDecimal(item.table.getFieldIndex("zdwsl"),
                -1).compareTo(BigDecimal.ZERO) == 0) {
            this.quantityWholesale1View.setMiddleUnitName("");
            this.quantityWholesale1View.setMiddleValue("");
        } else {
            this.quantityWholesale1View.setMiddleUnitName(item.getString(item.table.getFieldIndex("middleUnitName")));
            this.quantityWholesale1View.setMiddleValue(UiHelper.formatDecimalDefault(item.getDecimal(
                    item.table.getFieldIndex("zdwsl"), -1)));
        }
        if (item.getDecimal(item.table.getFieldIndex("xdwsl"),
                -1).compareTo(BigDecimal.ZERO) == 0) {
            this.quantityWholesale1View.setSmallUnitName("");
            this.quantityWholesale1View.setSmallValue("");
        } else {
            this.quantityWholesale1View.setSmallUnitName(item.getString(item.table.getFieldIndex("smallUnitName")));
            this.quantityWholesale1View.setSmallValue(UiHelper.formatDecimalDefault(item.getDecimal(
                    item.table.getFieldIndex("xdwsl"), -1)));
        }
        // The row is kept as this view's tag, and PriceSelectDialog's layout3 click handler reads
        // it back for confirmSelection.
        this.orderPriceWholesale1View.setTag(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed before the content view is created, while a window feature can
        // still be requested.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The width is 80% of the screen, truncated to int: a 1080-pixel-wide screen gives 864.
        // The transparent background leaves only the layout's own background visible.
        layoutParams.width = (int) (UiHelper.getScreenWidth(getActivity()) * 0.8);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public final String formatDate(Date date) {
        String chineseWeekDay = DateUtils.getChineseWeekday(date);
        // The result is the month and day as MM-dd, a full-width comma, then the weekday text that
        // DateUtils returns.
        return DateUtils.format2(date, "MM-dd") + "，" + chineseWeekDay;
    }

    public static BasePriceDialog newInstance(ProductInfo item, Customer customer) {
        // The instance is always a PriceSelectDialog, and item and customer go straight into
        // dataSource and dateFilter.
        BasePriceDialog dialog = new PriceSelectDialog();
        dialog.dataSource = item;
        dialog.dateFilter = customer;
        return dialog;
    }
}
