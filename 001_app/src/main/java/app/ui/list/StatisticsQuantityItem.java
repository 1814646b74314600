/*
 * Binds one row of per-operator totals to a list cell: operator name, total amount, three
 * quantities, weight in tonnes, volume, and checkbox state. bind reuses the given view when it is
 * already this type and otherwise builds a HeadStatisticsView. It then writes every child view
 * from the row.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import androidx.core.content.ContextCompat;

import app.data.Row;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StatisticsQuantityItem extends RelativeLayout {
    public CheckBox checkBox;
    public TextView operatorText;
    public TextView totalAmountText;
    public StatisticsQuantityView quantityView;
    public TextView weightText;
    public TextView volumeText;

    public StatisticsQuantityItem(Context context) {
        super(context);
    }

    public static StatisticsQuantityItem bind(Context context, View view, Row object) {
        StatisticsQuantityItem item;
        // The instanceof check also sends null or other view types to the creation branch, so no
        // cast can fail here.
        if (view instanceof StatisticsQuantityItem) {
            item = (StatisticsQuantityItem) view;

        } else {
            // The view is built in code, so onFinishInflate is called by hand to set up its child
            // views.
            item = new HeadStatisticsView(context);
            item.onFinishInflate();  // 手动调用onFinishInflate初始化控件。
        }

        // The background is set again on every bind, reused views included.
        item.setBackgroundColor(ContextCompat.getColor(context, R.color.radioButton_customerMain_color));
        Row row = object;
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "ywyxm", row, item.operatorText);
            ValueHelper.setViewFromField(row.table, "zje", row, item.totalAmountText);

            double case_quantity = row.getDouble(row.table.getFieldIndex("dsl"), -1);
            double piece_quantity = row.getDouble(row.table.getFieldIndex("zsl"), -1);
            int product_quantity = row.getInt(row.table.getFieldIndex("xsl"));
            item.quantityView.setValues(case_quantity, piece_quantity, product_quantity);

            final BigDecimal weight = row.getDecimal(row.table.getFieldIndex("cpzl"), -1);
            // A non-zero weight is divided by 1000 and kept to 3 decimals with HALF_UP, then
            // trailing zeros are dropped: 1500 gives 1.500, then "1.5t", and 1234 gives "1.234t".
            // Zero is written directly as "0t".
            item.weightText.setText(weight.compareTo(BigDecimal.ZERO) == 0 ? "0t"
                    : weight.divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "t");

            final BigDecimal rj = row.getDecimal(row.table.getFieldIndex("cprj"), -1);
            // Zero gives the literal "0m³"; any other volume goes through formatScaledStripped
            // with 3 and 4.
            item.volumeText.setText(rj.compareTo(BigDecimal.ZERO) == 0 ? "0m³" : ValueHelper.formatScaledStripped(rj,3,4));

            // The checked state is read by field name, not by index, unlike the other fields.
            item.checkBox.setChecked(row.getBoolean("isChecked"));

        }

        return item;
    }
}
