/*
 * Binds one sales upload detail row into a numbered list line. The line shows the name, spec,
 * quantity in up to three units, amount and sale type. bind reuses the given view or builds and
 * inflates a SaleSummaryRow and records the view type. It then fills the fields from the row and
 * sets the background from showAction.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 销售数据上传详情
 */
public class SaleLineView extends LinearLayout {

    public TextView nameText;

    public TextView specText;

    public TextView quantityText;

    public TextView amountText;

    public TextView indexText;

    public TextView unitText;

    /**
     * Stays -1 until the first bind. Type 4 shows amounts with their sign reversed.
     */
    public int viewType = -1;

    public SaleLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static SaleLineView bind(Context context, View view, Row data, boolean showAction, int position, int viewType) {
        SaleLineView itemView;
        if (view == null) {
            itemView = new SaleSummaryRow(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate();
        } else {

            itemView = (SaleLineView) view;
        }
        itemView.viewType = viewType;
        if (data != null) {
            ValueHelper.setViewFromField(data.getTable(), "cpmc", data, itemView.nameText);

            itemView.specText.setText(data.getString(data.getTable().getFieldIndex("ggxh")));
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();

            BigDecimal maxQuantity = BigDecimal.ZERO;
            DateUtils.getToday();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            BigDecimal getZizeroValue = BigDecimal.ZERO;
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            BigDecimal sl = BigDecimal.ZERO;
            // zlhsbl is passed to the three-unit formatter as an int, together with zjhsbl, the
            // quantity from sl and the three unit names.
            BigDecimal zlhsbl = data.getDecimal(data.getTable().getFieldIndex("zlhsbl"), -1);
            String ddwmc = data.getString(data.getTable().getFieldIndex("ddwmc"));
            String zdwmc = data.getString(data.getTable().getFieldIndex("zdwmc"));
            // A null zdwmc becomes an empty string before formatting.
            if (zdwmc == null) {
                zdwmc = "";
            }
            String xdwmc = data.getString(data.getTable().getFieldIndex("xdwmc"));
            int zjhsbl = data.getInt(data.getTable().getFieldIndex("zjhsbl"));
            int zjz = data.getInt(data.getTable().getFieldIndex("sl"));
            String dw = SalesQueries.formatQuantityThreeUnits(zjz, zlhsbl.intValue(), zjhsbl, ddwmc, zdwmc, xdwmc);
            itemView.quantityText.setText(dw);

            // Lines are numbered from 1, so position 0 shows "1".
            itemView.indexText.setText((position + 1) + "");

            BigDecimal je = data.getDecimal(data.getTable().getFieldIndex("je"), -1);
            // View type 4 negates the amount, e.g. 12.5 shows as -12.5.
            if (itemView.viewType == 4) {
                je = je.negate();
            }
            // A zero amount hides the text with INVISIBLE, not GONE, so it still takes its space
            // in the layout.
            if (je.doubleValue() == 0) {
                itemView.amountText.setVisibility(INVISIBLE);

            } else {
                itemView.amountText.setVisibility(VISIBLE);
                // The amount is rounded to two places and trailing zeros are dropped: 12.50 shows
                // "12.5", 3.456 shows "3.46" and 10.00 shows "10".
                itemView.amountText.setText(je.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            }
            int xslx = data.getInt(data.getTable().getFieldIndex("XSLX"));
            // Sale type 1201 hides the type label; any other type shows xslxmc.
            if (xslx == 1201) {
                itemView.unitText.setVisibility(View.GONE);
            } else {
                itemView.unitText.setVisibility(VISIBLE);
                ValueHelper.setViewFromField(data.getTable(), "xslxmc", data, itemView.unitText);
            }


        }
        // Background 0 is transparent and clears the highlight colour from a recycled view.
        if (showAction) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        } else {
            itemView.setBackgroundColor(0);
        }
        return itemView;
    }
}
