/*
 * Binds one detail row with a title, time, remark and operator. bindRow reuses a recycled view or
 * builds one, stores the row, position, lx and listener on it, and fills the text cells when data
 * is present. When lx is 1, the title is the FHJE amount with a "元" suffix. Any other lx shows the
 * FHSL count, formatted by the product found from CPID.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.MyHScrollView;

import app.adapter.DetailAdapter2;
import app.config.ProductInfo;
import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.math.RoundingMode;

public class SalesOrderRow extends LinearLayout {

    public TextView operatorView, remarkView, titleView, timeView;

    public int lx;
    public MyHScrollView horizontalScrollView;

    public int position;
    public Row row;

    public DetailAdapter2.ItemClickListener clickListener;

    private int getLx() {
        return lx;
    }

    private void setLx(int lx) {
        this.lx = lx;
    }

    public SalesOrderRow(Context context) {
        super(context);
    }

    public static SalesOrderRow bindRow(final Context context, final int position, View convertView,
                                        Row data, DetailAdapter2.ItemClickListener listener, int lx) {
        // convertView must be null or a SalesOrderRow from an earlier bindRow. A new view is a
        // PaymentBackDetailView subclass instance and needs the explicit onFinishInflate call.
        final SalesOrderRow detailItemView = convertView == null ? new PaymentBackDetailView(context) : (SalesOrderRow) convertView;
        if (convertView == null) {
            detailItemView.onFinishInflate();
        }
        detailItemView.row = data;
        detailItemView.position = position;
        detailItemView.setLx(lx);
        detailItemView.setOnClickListener(listener);

        if (data != null) {
            // Example: an FHJE of 8.5 shows as "8.50元".
            if (detailItemView.getLx() == 1) {
                detailItemView.titleView.setText(String.format("%s元", detailItemView.row.getDecimal(detailItemView.row.table.getFieldIndex("FHJE"), -1).
                        setScale(2, RoundingMode.HALF_UP).toPlainString()));
            } else {
                ProductInfo product = new ProductInfo(detailItemView.row.getUuid(detailItemView.row.table.getFieldIndex("CPID")));
                detailItemView.titleView.setText(product.formatQuantity(detailItemView.row.getInt(detailItemView.row.table.getFieldIndex("FHSL"))));

            }
            detailItemView.timeView.setText(DateUtils.format2(detailItemView.row.getDate(detailItemView.row.table.getFieldIndex("ZXSJ")), "yyyy-MM-dd HH:mm:ss"));
            // An empty YHBZ shows "无" in place of a blank cell.
            detailItemView.remarkView.setText(detailItemView.row.getString(detailItemView.row.table.getFieldIndex("YHBZ")).isEmpty() ? "无" :
                    detailItemView.row.getString(detailItemView.row.table.getFieldIndex("YHBZ")));
            // 将行数据和表结构传给 ValueHelper，设置到 UI
            ValueHelper.setViewFromField(detailItemView.row.table, "CZR", detailItemView.row, detailItemView.operatorView);

        }

        return detailItemView;

    }

    /**
     * This overloads View.setOnClickListener by parameter type. It only stores the adapter
     * listener and sets no click handler on the view.
     */
    public void setOnClickListener(DetailAdapter2.ItemClickListener listener) {
        this.clickListener = listener;
    }

    public MyHScrollView getHorizontalScrollView() {
        return horizontalScrollView;
    }
}
