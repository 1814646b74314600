/*
 * Stock-count list row. Its static bind fills a recycled or new view from a Row: sequence number,
 * product name, spec, and the ZMSL and PDSL quantities, each formatted over three units with
 * shared ratios and unit names. When sfpd is set, the text colours and status badge come from
 * comparing those two quantities; otherwise the row is marked 未盘. The background then shows
 * whether the row is checked.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.UiUtils;
import app.sales.query.SalesQueries;

public class StockCheckItemView2 extends LinearLayout {
    public StockCheckItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public TextView seqView;
    public TextView nameView;
    public TextView specView;
    public TextView systemQtyView;
    public TextView actualQtyView;
    public TextView amountView;
    public TextView unitView;
    public TextView statusView;
    public static StockCheckItemView2 bind(Context context, View convertView, Row binder, boolean isChecked, int rowIndex) {
        StockCheckItemView2 itemView;
        // With no convertView, a ProductSearchItemView is built, which must therefore extend this
        // class. It gets the list_item_upload_data attribute as default style, and its
        // onFinishInflate is called by hand so child views exist before use. Otherwise convertView
        // must already be a StockCheckItemView2, or the cast fails.
        if (convertView == null) {
            ProductSearchItemView newView = new ProductSearchItemView(context, null, R.attr.list_item_upload_data);
            itemView = newView;
            newView.onFinishInflate();
        } else
            itemView = (StockCheckItemView2) convertView;
        // With a null binder only the background below is set, and text and colours stay as the
        // recycled view left them.
        if (binder != null) {
            ValueHelper.setTextSum(rowIndex, 1, itemView.seqView);
            UiUtils.setTextSizeByLength(itemView.seqView, rowIndex);
            String prod_name = binder.getString(binder.table.getFieldIndex("cpmc"));
            itemView.nameView.setText(prod_name);
            ValueHelper.setViewFromField(binder.table, "GGXH", binder, itemView.specView);
            // Both ratios and the three unit names are read once and shared by the two quantity
            // texts.
            int zlhsbl = binder.getInt(binder.table.getFieldIndex("ZLHSBL"));
            int zjhsbl = binder.getInt(binder.table.getFieldIndex("zjhsbl"));
            String zjjldwmc = binder.getString(binder.table.getFieldIndex("ZJJLDWMC"));
            String lsjldwmc = binder.getString(binder.table.getFieldIndex("LSJLDWMC"));
            String zjdw = binder.getString(binder.table.getFieldIndex("zjldw"));
            itemView.systemQtyView.setText(SalesQueries.formatQuantityThreeUnits(
                    binder.getInt(binder.table.getFieldIndex("ZMSL")), zlhsbl, zjhsbl, zjjldwmc, zjdw, lsjldwmc));
            itemView.actualQtyView.setText(SalesQueries.formatQuantityThreeUnits(
                    binder.getInt(binder.table.getFieldIndex("PDSL")), zlhsbl, zjhsbl, zjjldwmc, zjdw, lsjldwmc));

            int zmsl = binder.getInt(binder.table.getFieldIndex("ZMSL"));
            int pdsl = binder.getInt(binder.table.getFieldIndex("PDSL"));
            boolean chk = binder.getBoolean("sfpd");
            // Each branch sets all six text colours and the badge, so a recycled view never keeps
            // the previous row's look. With sfpd set, ZMSL 10 and PDSL 12 give 盘盈 in green, 10 and
            // 8 give 盘亏 in red, and 10 and 10 give 盘平 in blue. With sfpd unset the counts are
            // ignored.
            if (zmsl < pdsl&&chk)
            {
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ying, itemView.nameView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ying, itemView.specView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ying, itemView.systemQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ying, itemView.actualQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ying, itemView.amountView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ying, itemView.unitView);
                itemView.statusView.setBackgroundResource(R.drawable.corner_shape_green);
                itemView.statusView.setText("盘盈");
            } else if (zmsl > pdsl&&chk) {
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_kui, itemView.nameView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_kui, itemView.specView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_kui, itemView.systemQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_kui, itemView.actualQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_kui, itemView.amountView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_kui, itemView.unitView);
                itemView.statusView.setBackgroundResource(R.drawable.corner_shape_red);
                itemView.statusView.setText("盘亏");
            } else if (chk) {
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ping, itemView.nameView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ping, itemView.specView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ping, itemView.actualQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ping, itemView.amountView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ping, itemView.systemQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.pd_ping, itemView.unitView);
                itemView.statusView.setBackgroundResource(R.drawable.corner_shape_blue);
                itemView.statusView.setText("盘平");
            } else {
                // Rows not yet counted use mixed colours: black for the name, unit_color for the
                // PDSL quantity and unit, and viewfinder_mask for the rest.
                ValueHelper.setTextColorFromContext(itemView, R.color.black_color_1, itemView.nameView);
                ValueHelper.setTextColorFromContext(itemView, R.color.viewfinder_mask, itemView.specView);
                ValueHelper.setTextColorFromContext(itemView, R.color.viewfinder_mask, itemView.systemQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.unit_color, itemView.actualQtyView);
                ValueHelper.setTextColorFromContext(itemView, R.color.viewfinder_mask, itemView.amountView);
                ValueHelper.setTextColorFromContext(itemView, R.color.unit_color, itemView.unitView);
                itemView.statusView.setBackgroundResource(R.drawable.corner_shape_black);
                itemView.statusView.setText("未盘");
            }
        }
        // Runs even without a binder, so a reused view never keeps a stale checked highlight.
        itemView.setBackgroundColor(isChecked ? context.getResources().getColor(
                R.color.radioButton_customerMain_color) : Color.TRANSPARENT);
        return itemView;
    }
}
