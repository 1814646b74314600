/*
 * Binds one customer account row of a list. createOrBind reuses a recycled view or builds a new
 * one, and fills the index, name and type cells through ValueHelper. It writes seven money columns
 * from the row's decimal fields, each rounded half-up to two places, or shown as "--" when the
 * value is zero. Selection shows only through the background color.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.InterceptScrollContainer;
import com.ixrilor.android.control.MyHScrollView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CustomerAccountRow extends LinearLayout {

    public TextView indexView, customerNameView, receivedView, unreceivedView,
            balanceView, profitView, totalAmountView, costView, typeNameView, settledView;
    public MyHScrollView horizontalScrollView1;
    public InterceptScrollContainer interceptContainer;

    /**
     * convertView must be null or a CustomerAccountRow from an earlier call, and sn feeds the
     * index cell. When row is null, the text cells keep whatever the recycled view last showed,
     * and only the background is updated.
     */
    public static CustomerAccountRow createOrBind(final Context context, View convertView, Row row, boolean selected, final int sn) {
        final CustomerAccountRow customerAccountView = convertView == null ? new CashSearchItemView(context,
                null, R.attr.list_item_upload_data) : (CustomerAccountRow) convertView;
        // The framework calls onFinishInflate only after inflating from XML. A view built in code
        // therefore gets the call here, before its cell fields are read.
        if (convertView == null) {
            customerAccountView.onFinishInflate();
        }
        if (row != null) {
            ValueHelper.setTextSum(sn, 1, customerAccountView.indexView);

            // 设置客户名称
            ValueHelper.setViewFromField(row.table, "KHMC", row, customerAccountView.customerNameView);
            // Worked example: an HJJE of 1234.567 shows as "1234.57". Both 0 and 0.00 show "--",
            // because compareTo ignores scale. At scale 2, toString and toPlainString print the
            // same digits, so mixing them below gives matching output.
            BigDecimal sumMoney = row.getDecimal(row.table.getFieldIndex("HJJE"), -1);
            customerAccountView.totalAmountView.setText(sumMoney.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                    sumMoney.setScale(2, RoundingMode.HALF_UP).toPlainString());
            BigDecimal receivedMoney = row.getDecimal(row.table.getFieldIndex("SJK"), -1);
            customerAccountView.receivedView.setText(receivedMoney.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                    receivedMoney.setScale(2, RoundingMode.HALF_UP).toString());
            BigDecimal unreceivedMoney = row.getDecimal(row.table.getFieldIndex("YSK"), -1);
            customerAccountView.unreceivedView.setText(unreceivedMoney.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                    unreceivedMoney.setScale(2, RoundingMode.HALF_UP).toString());
            BigDecimal balanceMoney = row.getDecimal(row.table.getFieldIndex("KHYE"), -1);
            customerAccountView.balanceView.setText(balanceMoney.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                    balanceMoney.setScale(2, RoundingMode.HALF_UP).toString());
            BigDecimal profitMoney = row.getDecimal(row.table.getFieldIndex("ML"), -1);
            customerAccountView.profitView.setText(profitMoney.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                    profitMoney.setScale(2, RoundingMode.HALF_UP).toString());
            BigDecimal skjeMoney = row.getDecimal(row.table.getFieldIndex("SKJE"), -1);
            customerAccountView.settledView.setText(skjeMoney.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                    skjeMoney.setScale(2, RoundingMode.HALF_UP).toPlainString());
            BigDecimal skfyMoney = row.getDecimal(row.table.getFieldIndex("SKFY"), -1);
            customerAccountView.costView.setText(skfyMoney.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                    skfyMoney.setScale(2, RoundingMode.HALF_UP).toPlainString());
            ValueHelper.setViewFromField(row.table, "CKLXMC", row, customerAccountView.typeNameView);

        }

        // This is set on every bind, including the transparent case, so a recycled view does not
        // keep the highlight of a row that was selected before.
        customerAccountView.setBackgroundColor(selected ? context.getResources().getColor(R.color.radioButton_customerMain_color) : Color.TRANSPARENT);
        return customerAccountView;
    }

    public MyHScrollView getHorizontalScrollView1() {
        return horizontalScrollView1;
    }

    public CustomerAccountRow(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

}
