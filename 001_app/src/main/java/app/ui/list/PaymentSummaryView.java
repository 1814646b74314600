/*
 * Fills one payment-summary list row: a position number, the ppmc field, the paid amount and an
 * optional breakdown line. bind reuses convertView or builds a fresh SaleDetailChildView, then
 * derives each text from the row's je, yisk and yhje amounts and its sfzwysk flag. formatMoney
 * rounds the money shown to two places.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.bind.ValueHelper;
import app.data.Row;

import java.math.BigDecimal;

/* 收款汇总*/
public class PaymentSummaryView extends LinearLayout {


    public TextView index, productName, discountInfo, paidAmount;
    public View separator;

    public PaymentSummaryView(Context context) {
        super(context);
    }

    public static PaymentSummaryView bind(Context context, View convertView, Row item, int pos, boolean hideBottomLine) {
        PaymentSummaryView view = null;

        if (convertView == null) {
            SaleDetailChildView inflated = new SaleDetailChildView(context);
            view = inflated;
            // A view built in code is not inflated from XML, so onFinishInflate is called by hand
            // to set up its child views before they are used below.
            inflated.onFinishInflate();//自定义的视图, 手动加载子控件
        } else {
            // A recycled view must be a PaymentSummaryView, or this cast fails.
            view = (PaymentSummaryView) convertView;
        }
        if (item != null) {
            ValueHelper.setTextSum(pos, 1, view.index);
            ValueHelper.setViewFromField(item.table, "ppmc", item, view.productName);
            BigDecimal discount;
            String discountText;

            BigDecimal amount = item.getDecimal(item.table.getFieldIndex("je"), -1);
            BigDecimal receivable = item.getDecimal(item.table.getFieldIndex("yisk"), -1);
            discount = item.getDecimal(item.table.getFieldIndex("yhje"), -1);
            boolean isPrepaid = item.getBoolean("sfzwysk");
            if(isPrepaid){
                view.paidAmount.setText("0.00");
            }else{
                view.paidAmount.setText(amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            }

            // The first figure is the gross total je + yisk + yhje, followed by the discount and
            // then the receivable as subtractions. Example: je 80, yisk 15 and yhje 5 give a gross
            // 100.00, followed by 5.00 as 优惠 and then 15.00 as 应收.
            discountText = view.formatMoney(amount.add(receivable).add(discount));

            if (discount.compareTo(BigDecimal.ZERO) != 0) {
                discountText = ValueHelper.newBuilderPair(discountText, " - ( ").append(view.formatMoney(discount)).append(" 优惠 )").toString();
            }

            if (receivable.compareTo(BigDecimal.ZERO) != 0) {
                discountText = ValueHelper.newBuilderPair(discountText, " - ( ").append(view.formatMoney(receivable)).append(" 应收 )").toString();
            }

            if (receivable.compareTo(BigDecimal.ZERO) == 0 && discount.compareTo(BigDecimal.ZERO) == 0) {
                view.discountInfo.setVisibility(View.GONE);
            } else {
                view.discountInfo.setVisibility(View.VISIBLE);
                ValueHelper.setViewConcat(" = ", discountText, view.discountInfo);
            }
            // A prepaid row overrides the breakdown: the line shows 转预收款 with je, and the paid
            // amount reads 0.00.
            if(isPrepaid){
                view.discountInfo.setVisibility(View.VISIBLE);
                view.discountInfo.setText(ValueHelper.newBuilder("转预收款").append(view.formatMoney(amount)).toString());
            }
        }
        view.separator.setVisibility(hideBottomLine ? LinearLayout.GONE : LinearLayout.VISIBLE);
        return view;
    }


    /**
     * Rounds half up to two places and never uses exponent notation, so 2.345 becomes "2.35".
     */
    public final String formatMoney(BigDecimal value) {
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
