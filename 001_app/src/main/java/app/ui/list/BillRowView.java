/*
 * Binds one order record into a list row that shows customer, order number, volume, quantity, an
 * outlined type badge, signed amount, remark, status, check state, weight and print count. The
 * static bind either reuses the passed view or builds a DistributionOrderItemView and runs its
 * inflation step itself, then writes each field from the row by column name. The constructor fills
 * the type-to-color table that the badge uses. rowData is cleared at the start of bind and set
 * only after every field is written, so it refers to a row only once a bind has finished.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.adapter.ItemActions;
import app.config.OrderType2;
import app.data.Row;
import app.sales.query.SalesRepository;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BillRowView extends LinearLayout {
    public TextView rowIdView;
    public TextView customerView;
    public TextView orderNoView;
    public TextView typeView;
    public TextView amountView;
    public TextView remarkView;
    public TextView statusView;
    public CheckBox checkBox;
    public TextView volumeView;
    public TextView weightView;
    public TextView printCountView;
    public StatisticsQuantityView quantityView;
    public View dividerView;

    /**
     * Maps order-type codes to badge colors. SparseIntArray.get returns 0 for a missing key, which
     * equals Color.TRANSPARENT, so an unknown type gets an invisible border and text.
     */
    public SparseIntArray typeColors;
    public ItemActions.Listener clickListener;

    public Row rowData;

    public BillRowView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        typeColors = new SparseIntArray();
        typeColors.put(OrderType2.PTDD.code, Color.parseColor("#5EAE59"));
        typeColors.put(OrderType2.CLDD.code, Color.parseColor("#2E99C5"));
        typeColors.put(OrderType2.HHDD.code, Color.parseColor("#FFA72A"));
        typeColors.put(OrderType2.ZDHHD.code, Color.parseColor("#FF6640"));
        typeColors.put(OrderType2.ZDTHDD.code, Color.parseColor("#C52E34"));
        rowData = null;
    }

    public static BillRowView bind(Context context, View view, Row row, ItemActions.Listener listener) {
        // A recycled view must be a BillRowView, or the cast throws ClassCastException.
        BillRowView v = (view != null) ? (BillRowView) view : new DistributionOrderItemView(context, null, R.attr.list_item_upload_data);
        // A view built in code is not inflated from XML, so the framework does not call
        // onFinishInflate. It is called here before any child view field is read.
        if (view == null) {
            ((DistributionOrderItemView) v).onFinishInflate();
        }
        // Cleared first so that a null row leaves rowData null rather than pointing at the
        // previously bound record.
        v.rowData = null;
        v.clickListener = listener;

        if (row != null) {
            // 单行记录
            ValueHelper.setViewFromField(row.table,"rowId", row, v.rowIdView);
            // 客户名称
            ValueHelper.setViewFromField(row.table,"khmc", row, v.customerView);
            // 单据编号
            ValueHelper.setViewFromField(row.table,"ddbh", row, v.orderNoView);

            // 商品体积 m³
            BigDecimal cprj = row.getDecimal(row.table.getFieldIndex("cprj"), -1);
            // compareTo ignores scale, so 0.000 also shows "0m³". toPlainString after
            // stripTrailingZeros avoids exponent form. For example, 1.500 gives "1.5m³" and 100.0
            // gives "100m³".
            v.volumeView.setText((cprj.compareTo(BigDecimal.ZERO) == 0)
                    ? "0m³"
                    : cprj.stripTrailingZeros().toPlainString() + "m³");

            v.quantityView.setQuantity(
                    row.getDouble(row.table.getFieldIndex("dsl"), -1),
                    row.getDouble(row.table.getFieldIndex("zsl"), -1),
                    row.getInt(row.table.getFieldIndex("xsl")));

            // 订单类型
            int type = row.getInt(row.table.getFieldIndex("ddlx"));
            v.typeView.setText(SalesRepository.getOrderTypeName(type));
            // 不带背景色的矩形
            int color = v.typeColors.get(type);
            // Outlined badge: transparent fill, and the 1dp stroke and the text share the type's
            // color.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.TRANSPARENT);
            drawable.setStroke(UiHelper.dpToPx(1.0F), color);
            v.typeView.setTextColor(color);
            v.typeView.setBackgroundDrawable(drawable);

            // 订单总金额
            BigDecimal amount = row.getDecimal(row.table.getFieldIndex("zje"), 2);
            if (type == OrderType2.ZDTHDD.code) // ZDTHDD 类型的订单金额显示为负数
                amount = amount.negate();
            // For a ZDTHDD order the amount is negated before display, for example 120.50 becomes
            // "-120.50".
            v.amountView.setText(amount.toPlainString());

            // 备注
            String remark = row.getString(row.table.getFieldIndex("bz"));
            // TextUtils.isEmpty treats both null and "" as empty. GONE removes the remark line
            // from the layout instead of leaving a blank gap.
            if (!TextUtils.isEmpty(remark)) {
                v.remarkView.setVisibility(VISIBLE);
                ValueHelper.setViewConcat("备注：", remark, v.remarkView);
            } else {
                v.remarkView.setVisibility(GONE);
            }

            v.statusView.setText(SalesRepository.getOrderStatusName(row.getInt(row.table.getFieldIndex("zt"))));
            // Unlike the other columns, the check state is read by field name, not by index.
            v.checkBox.setChecked(row.getBoolean("isChecked"));

            // 商品重量
            BigDecimal cpzl = row.getDecimal(row.table.getFieldIndex("cpzl"), -1);
            // Divided by 1000, rounded half-up to 3 places, then trailing zeros stripped. For
            // example, 1250 gives "1.25t", and 0.4 gives 0.000, which prints as "0t".
            v.weightView.setText((cpzl.compareTo(BigDecimal.ZERO) == 0)
                    ? "0t"
                    : cpzl.divide(BigDecimal.valueOf(1000L), 3, RoundingMode.HALF_UP)
                            .stripTrailingZeros()
                            .toPlainString() + "t");

            // 单据打印次数
            int dycs = row.getInt(row.table.getFieldIndex("dycs"));
            // A count of zero or below shows the not-printed label. A count of 3 shows the print
            // label joined with 3 and the suffix.
            v.printCountView.setText((dycs <= 0)
                    ? "后台未打印"
                    : ValueHelper.concatStringIntString("后台打印", dycs, "次"));

            // Set last, so a listener reading rowData sees only a fully bound row.
            v.rowData = row;
        }
        return v;
    }
}
