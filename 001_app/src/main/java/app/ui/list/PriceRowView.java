/*
 * Binds one price-history record into a row showing its id, the price per large unit next to the
 * base price per small unit, the quantity split over three units, and the date. bind reuses the
 * passed view or builds a ChoosePriceHistoryItem, runs its inflation step, and fills the fields
 * only when a row is given.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class PriceRowView extends LinearLayout {
    public TextView rowIdView;
    public TextView fromUnitView;
    public TextView unitRatioView;
    public TextView detailView;
    public TextView dateView;

    public PriceRowView(Context context) {
        super(context);
    }

    public static PriceRowView bind(Context context, View view, Row row) {
        // A recycled view must be a PriceRowView, or the cast fails.
        PriceRowView item = (view != null)
                ? (PriceRowView) view
                : new ChoosePriceHistoryItem(context);
        if (view == null) {
            ((ChoosePriceHistoryItem) item).onFinishInflate();
        }

        if (row != null) {
            // 单行记录
            final TextView rowId = item.rowIdView;
            ValueHelper.setViewFromField(row.table, "rowid", row, rowId);

            // 定价
            BigDecimal dj = row.getDecimal(row.table.getFieldIndex("dj"), -1);
            // 包装换算
            BigDecimal zlhsbl = new BigDecimal(row.getString(row.table.getFieldIndex("zlhsbl")));
            // zlhsbl is parsed from text, so it must hold a numeric string. The large-unit price
            // is dj times that ratio, for example 2.5 × 12 = 30, shown as "30.00/" followed by the
            // large unit name.
            BigDecimal exchangePrice = dj.multiply(zlhsbl);
            // 单位名称
            String ddwmc = row.getString(row.table.getFieldIndex("ddwmc"));
            String xdwmc = row.getString(row.table.getFieldIndex("xdwmc"));
            // When both unit names match there is no conversion to show, so the left text is
            // cleared and only the bare price is shown.
            if (ddwmc.equals(xdwmc)) {
                item.fromUnitView.setText("");
                item.unitRatioView.setText(dj.toPlainString());
            } else {
                ValueHelper.appendAndShow(new StringBuilder()
                    .append(exchangePrice.setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .append("/"),
                        ddwmc, item.fromUnitView);
                // The right side shows the base price per small unit, for example "2.5/" plus the
                // small unit name.
                item.unitRatioView.setText(dj.toPlainString() + "/" + xdwmc);
            }

            // 数量
            int sl = row.getInt(row.table.getFieldIndex("sl"));
            // The same zlhsbl column is read again as an int for splitting the quantity.
            int xsxs = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
            String second = row.getString(row.table.getFieldIndex("zdwmc"));
            // The count sl is split across the large, middle and small units using the two
            // conversion ratios.
            String threeUnits = SalesQueries.formatQuantityThreeUnits(sl, xsxs, zjhsbl, ddwmc, second, xdwmc);
            item.detailView.setText(threeUnits);

            // 日期
            Date rq = row.getDate(row.table.getFieldIndex("rq"));
            // Only month, day and time are shown; the year is dropped.
            item.dateView.setText(DateUtils.format2(rq,"MM-dd HH:mm"));
        }

        return item;
    }

}
