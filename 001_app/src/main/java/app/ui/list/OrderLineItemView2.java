/*
 * Fills a sales order line row from a Row, either reusing a recycled view or building a
 * HistoryOrderItemView. It shows the row number, product name, spec, an optional sales type note
 * and the amount, then formats quantities in three units. History mode adds the outstanding
 * quantity, a total/used summary and a progress bar sized to the outstanding share of the screen
 * width.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

public class OrderLineItemView2 extends LinearLayout {
    public Activity activity;
    public View divider;
    public TextView bigPriceText;
    public TextView rowNumText;
    public TextView rqText;
    public TextView slText;
    public TextView remainText;
    public TextView summaryText;
    public View progressBar;
    public RelativeLayout progressContainer;
    public TextView smallPriceText;

    public OrderLineItemView2(Context context, AttributeSet attr, int n) {
        super(context, attr, n);
    }

    public static OrderLineItemView2 bind(Context context, View view, Row row, int rowNum, boolean isFromHistory) {
        OrderLineItemView2 itemView;
        // A null view means there is nothing to recycle. The new view is built in code, so
        // onFinishInflate is called by hand to inflate and bind its children.
        if (view == null) {
            HistoryOrderItemView v = new HistoryOrderItemView(context, null, R.attr.list_item_upload_data);
            itemView = v;
            v.onFinishInflate();
        } else {
            itemView = (OrderLineItemView2) view;
        }
        // The context must be a MainActivity or this cast throws; the activity is later used to
        // read the screen width.
        itemView.activity = (MainActivity) context;

        // With a null row the view comes back unchanged, apart from its activity.
        if (row != null) {
            ValueHelper.setTextSum(rowNum, 1, itemView.rowNumText);
            ValueHelper.setViewFromField(row.table, "cpmc", row, itemView.bigPriceText);
            ValueHelper.setViewFromField(row.table, "ggxh", row, itemView.smallPriceText);

            int xslx = row.getInt(row.table.getFieldIndex("xslx"));
            // Sales type 1201 hides the note. Any other type shows it and fills it from the bz
            // field of the first row of that type's system config; the text is left unchanged when
            // no config row exists.
            if (xslx != 1201) {
                itemView.rqText.setVisibility(View.VISIBLE); // VISIBLE
                Table sysConfig = SalesQueries.getSystemConfig(xslx);
                if (sysConfig != null && sysConfig.getRowCount() > 0) {
                    Row sysRow = sysConfig.getRow(0);
                    ValueHelper.setViewFromField(sysRow.table, "bz", sysRow, itemView.rqText);
                }
            } else {
                itemView.rqText.setVisibility(View.GONE); // GONE
            }

            itemView.slText.setText(ValueHelper.formatScaledPlain(row, row.table.getFieldIndex("je"), -1, 2, 4));

            int sl = row.getInt(row.table.getFieldIndex("sl"));
            int sysl = row.getInt(row.table.getFieldIndex("sysl"));
            int ddwsl = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int zdwsl = row.getInt(row.table.getFieldIndex("zjhsbl"));
            String ddw = row.getString(row.table.getFieldIndex("ddwmc"));
            String zdw = row.getString(row.table.getFieldIndex("zdwmc"));
            String xdw = row.getString(row.table.getFieldIndex("xdwmc"));

            if (isFromHistory) {
                itemView.remainText.setText(String.format("待还：%s", SalesQueries.formatQuantityThreeUnits(sysl, ddwsl, zdwsl, ddw, zdw, xdw)));
                String totalStr = SalesQueries.formatQuantityThreeUnits(sl, ddwsl, zdwsl, ddw, zdw, xdw);
                // Used is total minus outstanding: with sl 10 and sysl 4 the summary reads
                // formatted 10 over formatted 6, and the bar gets 0.4 of the screen width.
                String usedStr = SalesQueries.formatQuantityThreeUnits(sl - sysl, ddwsl, zdwsl, ddw, zdw, xdw);
                itemView.summaryText.setText(String.format("%s/%s", totalStr, usedStr));

                int screenWidth = UiHelper.getScreenWidth(itemView.activity);
                float ratio = (float) sysl / (float) sl;
                itemView.progressBar.getLayoutParams().width = (int) (screenWidth * ratio);
            } else {
                String totalStr = SalesQueries.formatQuantityThreeUnits(sl, ddwsl, zdwsl, ddw, zdw, xdw);
                itemView.summaryText.setText(totalStr);
                // INVISIBLE rather than GONE keeps the divider's space in the layout.
                itemView.divider.setVisibility(View.INVISIBLE); // INVISIBLE
            }
        }

        return itemView;
    }
}
