package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;

import app.data.Row;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Order row of the picking list: order number, customer, amount, time, type, remark, salesman,
 * the three-unit quantities and the weight/volume of the goods.
 */
public class OrderSummaryView extends LinearLayout {
    /**
     * Filled only after the row has been inflated and bound; the bind method writes to these
     * fields straight away.
     */
    public StatisticsQuantityView quantityView;
    public TextView orderNoText;
    public TextView customerText;
    public TextView amountText;
    public TextView timeText;
    public TextView typeText;
    public TextView remarkText;
    public TextView weightText;
    public TextView volumeText;
    public TextView salesmanText;

    public OrderSummaryView(Context context) {
        super(context);
    }

    /** Reuses the view if it is already an order row, otherwise builds and inflates a new one. */
    public static OrderSummaryView bind(Context context, View view, Row row) {
        OrderSummaryView item;
        if (view instanceof OrderSummaryView) {
            item = (OrderSummaryView) view;
        } else {
            item = new OrderListItemView(context);
            // A view built in code is never inflated from XML, so this call is what creates and
            // binds the child views before the fields below are used.
            item.onFinishInflate();
        }
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "ddbh", row, item.orderNoText);
            ValueHelper.setViewFromField(row.table, "khmc", row, item.customerText);
            ValueHelper.setViewFromField(row.table, "je", row, item.amountText);
            ValueHelper.setViewFromField(row.table, "sj", row, item.timeText);
            ValueHelper.setViewFromField(row.table, "ddlx", row, item.typeText);
            ValueHelper.setViewFromField(row.table, "bz", row, item.remarkText);
            ValueHelper.setViewFromField(row.table, "ywyxm", row, item.salesmanText);

            double caseQuantity = row.getDouble(row.table.getFieldIndex("dsl"), -1);
            double pieceQuantity = row.getDouble(row.table.getFieldIndex("zsl"), -1);
            int productQuantity = row.getInt(row.table.getFieldIndex("xsl"));
            item.quantityView.setValues(caseQuantity, pieceQuantity, productQuantity);

            // Weight in kilograms is shown in tonnes, volume in cubic metres, as on the total row.
            BigDecimal weight = row.getDecimal(row.table.getFieldIndex("cpzl"), -1);
            // Zero at any scale (0, 0.000) shows as "0t". Otherwise the kilograms go to tonnes,
            // rounded half up to three places with trailing zeros dropped: 1234.5678 gives
            // "1.235t" and 2000 gives "2t". toPlainString keeps 10000 as "10t", not "1E+1t".
            item.weightText.setText(weight.compareTo(BigDecimal.ZERO) == 0 ? "0t"
                    : weight.divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "t");
            BigDecimal volume = row.getDecimal(row.table.getFieldIndex("cprj"), -1);
            item.volumeText.setText(volume.compareTo(BigDecimal.ZERO) == 0 ? "0m³" : ValueHelper.formatScaledStripped(volume, 3, 4));
        }
        return item;
    }
}
