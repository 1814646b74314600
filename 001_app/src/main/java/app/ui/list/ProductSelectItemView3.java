/*
 * Builds or reuses a product-selection list item and fills it from a Row, in the reuse style of
 * adapter views.
 */
package app.ui.list;

import app.util2.ConvertUtils;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

public class ProductSelectItemView3 extends LinearLayout {

    public TextView rowIdView;
    public TextView nameView;
    public TextView amountView;
    public TextView balanceView;
    public TextView remarkView;
    public TextView statusView;

    /**
     * A non-null reusedView must already be a ProductSelectItemView3 or the cast fails; a null row
     * returns the view with whatever text it last showed.
     */
    public static ProductSelectItemView3 createProductItem(Context context, View reusedView,Row row) {

        ProductSelectItemView3 result;

        if (reusedView == null) {
            // New items are ArrearsDetailItemView instances styled by
            // list_item_select_product_nomax and need an explicit onFinishInflate, since they are
            // not inflated from XML.
            result = new ArrearsDetailItemView(
                    context,
                    null, R.attr.list_item_select_product_nomax);
            result.onFinishInflate();
        } else {
            result = (ProductSelectItemView3) reusedView;
        }

        if (row != null) {
            result.rowIdView.setText(String.valueOf(row.getInt(row.table.getFieldIndex( "rowId" ))));
            ValueHelper.setViewFromField(row.table, "ppmc", row, result.nameView);
            // When sfsr is 1 both je and ye are negated before formatting, so je 50 shows as -50;
            // any other sfsr value shows them as stored, with "0" passed as the fallback text.
            result.amountView.setText(UiHelper.formatDecimalOr((row.getInt(row.table.getFieldIndex( "sfsr" )) == 1)?row.getDecimal( row.table.getFieldIndex( "je" ), -1 ).negate() :row.getDecimal( row.table.getFieldIndex( "je" ), -1 ), "0"));
            result.balanceView.setText(UiHelper.formatDecimalOr(row.getInt(row.table.getFieldIndex( "sfsr" )) == 1?row.getDecimal( row.table.getFieldIndex( "ye" ), -1 ).negate() :row.getDecimal( row.table.getFieldIndex( "ye" ), -1 ), "0"));
            ValueHelper.setViewFromField(row.table, "bz", row, result.remarkView);
        }

        return result;
    }



    public ProductSelectItemView3(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
    }
}
