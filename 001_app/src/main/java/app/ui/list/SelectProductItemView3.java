/*
 * Renders a row showing a name, the product of a sale quantity and the row's JGB factor, and the
 * formula behind that product. bind reuses convertView or creates and inflates a SaleTypeItemView;
 * a null row leaves the old texts in place.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;

public class SelectProductItemView3 extends LinearLayout {
    public TextView nameView, amountView, formulaView;

    public SelectProductItemView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static SelectProductItemView3 bind(Context context, View convertView, Row data, BigDecimal saleNumner, String danwei) {
        SelectProductItemView3 itemView;
        if (convertView == null) {
            itemView = new SaleTypeItemView(context, null, R.attr.list_item_select_product);
            itemView.onFinishInflate();
        } else {
            itemView = (SelectProductItemView3) convertView;
        }

        if (data != null) {
            ValueHelper.setViewFromField(data.table, "MC", data, itemView.nameView);
            BigDecimal jge = data.getDecimal(data.table.getFieldIndex("JGB"), -1);
            // A zero JGB is printed as a plain 0 and is not passed through formatScaledStripped.
            String jgeText = jge.compareTo(BigDecimal.ZERO) == 0 ? "0" : ValueHelper.formatScaledStripped(jge, 2, BigDecimal.ROUND_HALF_UP);
            // The amount uses the unrounded factor and is rounded only once, at the end. For
            // example, quantity 3 and JGB 1.255 give 3.765, which is shown as 3.77 followed by
            // danwei.
            BigDecimal mu = saleNumner.multiply(jge);
            itemView.amountView.setText(mu.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + danwei);
            StringBuilder formula = ValueHelper.newBuilder(" = ");
            ValueHelper.appendScaled(saleNumner, 2, BigDecimal.ROUND_HALF_UP, formula, danwei);
            itemView.formulaView.setText(formula.append(" × ").append(jgeText).toString());
        }

        return itemView;
    }
}
