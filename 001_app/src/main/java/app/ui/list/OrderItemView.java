/*
 * Renders one order row from a Row into TextViews and a StatisticsQuantityView. bind reuses the
 * given view or builds and inflates an OrderSearchItemView, fills it when a row is given, and sets
 * the highlight background. bindRow reads each column by name, falls back to a database lookup for
 * a missing customer name, and negates the amount for one order type. It also toggles the flag
 * badges and colors an sfzf order red. bindRow needs the view fields already set by the subclass's
 * inflation.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.OrderType2;
import app.data.Row;
import app.sales.query.SalesRepository;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OrderItemView extends LinearLayout {

    public TextView orderNoView;
    public TextView orderIdView;
    public TextView customerView;
    public TextView amountView;
    public TextView typeView;
    public TextView statusView;
    public TextView dateView;
    public TextView remarkView;
    public TextView deliveryView;
    public StatisticsQuantityView quantityView;
    public TextView flagYzpView;
    public TextView flagCxView;
    public TextView flagTjView;
    public TextView flagBjView;
    public TextView flagXyView;
    public TextView flagDhbdView;
    public TextView contractView;

    public static OrderItemView bind(Context context, View view, Row row, boolean hightlight) {
        OrderItemView v;
        // Any view that is not an OrderItemView, null included, is replaced by a fresh one, so a
        // recycled view of another type is never reused.
        if(!(view instanceof OrderItemView)) {
            v = new OrderSearchItemView(context, null, R.attr.list_item_select_product_nomax);
            v.onFinishInflate();
        } else {
            v = (OrderItemView) view;
        }

        if(row!=null){
            v.bindRow(row);
        }
        // Zero is the fully transparent color, so an unhighlighted row clears any earlier
        // highlight instead of keeping it.
        int color=0;
        if (hightlight) {
            color = context.getResources().getColor(R.color.ics_orange_light);
        }
        v.setBackgroundColor(color);
        return v;
    }

    public OrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bindRow(Row row) {

        String orderNo = row.getString(row.table.getFieldIndex("ddbh"));
        boolean sfzf = row.getBoolean("sfzf");
        // The suffix changes only the displayed number; the same flag later turns the number,
        // customer and type views red.
        if (sfzf) {
            orderNo = ValueHelper.concatStrings(orderNo, "(已作废)");
        }

        orderNoView.setText(orderNo);

        orderIdView.setText(String.valueOf(row.getInt(row.table.getFieldIndex("rowId"))));

        String customerName = row.getString(row.table.getFieldIndex("KHMC"));
        // An empty KHMC value triggers a lookup in XS_KHDA keyed by the row's khid, passed in its
        // string form.
        if (customerName.isEmpty()) {
            // 读取数据库
            customerName = DbUtils.queryStringArgs("SELECT KHMC FROM XS_KHDA WHERE ID = ? ", new String[] { row.getUuid(row.table.getFieldIndex("khid")).toString() });
        }
        customerView.setText(customerName);

        ValueHelper.setViewFromField(row.table, "DDLX", row, typeView);

        BigDecimal amount = row.getDecimal(row.table.getFieldIndex("HJJE"), -1);

        // For that order type the total is shown negated, so an HJJE of 12.50 is passed on as
        // -12.50, with scale 2 and HALF_UP rounding.
        if (row.getInt(row.table.getFieldIndex("ddlx1")) == OrderType2.ZDTHDD.code)
            amount = amount.negate();
        ValueHelper.setViewRounded(amount, 2, RoundingMode.HALF_UP, this.amountView);

        // 设置时间
        String time = DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")), "HH:mm");
        dateView.setText(time);

        statusView.setText(SalesRepository.getOrderStatusName(row.getInt(row.table.getFieldIndex("zt"))));

        // 设置数量
        double dsl = row.getDouble(row.table.getFieldIndex("dsl"), -1);
        double zsl = row.getDouble(row.table.getFieldIndex("zsl"), -1);
        int xsl = row.getInt(row.table.getFieldIndex("xsl"));
        quantityView.setQuantities(dsl, zsl, xsl);

        String delivery = row.getString(row.table.getFieldIndex("ch"));
        // INVISIBLE keeps the delivery slot's space when ch is empty, while the flags and remark
        // below use GONE and collapse.
        if (!delivery.isEmpty()){
            deliveryView.setVisibility(VISIBLE);
            ValueHelper.setViewJoined(delivery, "配送", deliveryView);
        }
        else
            deliveryView.setVisibility(INVISIBLE);

        // Each badge is set both ways on every bind, so a recycled view never keeps a badge from
        // its previous row.
        if (row.getBoolean("sfyzp")) {
            flagYzpView.setVisibility(VISIBLE);
        }else {
            flagYzpView.setVisibility(GONE);
        }
        if (row.getBoolean("sfycx")) {
            flagCxView.setVisibility(VISIBLE);
        }else {
            flagCxView.setVisibility(GONE);
        }
        if (row.getBoolean("sfytj")) {
            flagTjView.setVisibility(VISIBLE);
        }else {
            flagTjView.setVisibility(GONE);
        }
        if (row.getBoolean("sfbj")) {
            flagBjView.setVisibility(VISIBLE);
        }else {
            flagBjView.setVisibility(GONE);
        }
        if (row.getBoolean("sfyxy")) {
            flagXyView.setVisibility(VISIBLE);
        }else {
            flagXyView.setVisibility(GONE);
        }
        if (row.getBoolean("SFDHBD")) {
            flagDhbdView.setVisibility(VISIBLE);
        }else {
            flagDhbdView.setVisibility(GONE);
        }

        String remark = row.getString(row.table.getFieldIndex("bz"));
        if (!remark.isEmpty()) {
            remarkView.setVisibility(VISIBLE);
            ValueHelper.setViewJoined("备注：", remark, remarkView);
        } else
            remarkView.setVisibility(GONE);

        // Resource ids, not color ints, are passed; setTextColors resolves them against this
        // view's context.
        if (sfzf)
            setTextColors(R.color.hc_red, orderNoView, customerView, typeView);
        else
            setTextColors(R.color.text_gray12, orderNoView, customerView, typeView);

        quantityView.setStatisticsQuantityColor(sfzf ? R.color.hc_red : R.color.text_gray12);

        // 承包金额
        ValueHelper.setViewConcat(ValueHelper.newBuilder("承包金额："), ValueHelper.formatScaledPlain(row, row.table.getFieldIndex("ywycbje"), -1, 2, BigDecimal.ROUND_HALF_UP), contractView);
    }

    public void setTextColors(int color, TextView ...tvs) {
        for(TextView tv : tvs) {
            tv.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }
}
