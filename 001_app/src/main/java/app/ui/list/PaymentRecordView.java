/*
 * Builds or recycles a payment summary row from a Table of payment records. The payment type, and
 * with it the header, sign and colour, comes from the first row's "sklx". The amounts "je", "yisk"
 * and "yhje" are summed over rows whose "sfzwysk" is not true. The row shows the signed "je" sum
 * and, when either of the other sums is non-zero, a breakdown line.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.Table;

import java.math.BigDecimal;

public class PaymentRecordView extends LinearLayout {


    public TextView typeLabel;
    public TextView amountView;
    public TextView detailView;
    public Context context;


    public static PaymentRecordView bind(
            Context context,
            View convertView,
            Table table
            )
    {
        PaymentRecordView view;

         if(convertView == null ) {
             // SubmitDetailGroupView is assigned to this type, so it must extend it; a recycled
             // convertView must also be of this type.
             SubmitDetailGroupView newView = new SubmitDetailGroupView(context, null, R.attr.list_item_upload_data);
             newView.onFinishInflate();
             view = newView;
         }
         else {
             view = (PaymentRecordView)convertView;
         }


        // The context is stored first because the colour lookups below read view.context.
        view.context = context;
        if(table != null){

            BigDecimal sumAmount;
            BigDecimal sumXianJin;
            BigDecimal sumAmountYhje;

            // sklx stays -1 for an empty table, which gives an empty header and the "+" branch
            // below.
            int sklx = -1;
            if(table.getRowCount() > 0) {
                Row r = table.getRow(0);
                sklx =  r.getInt(r.table.getFieldIndex("sklx"));
            }
            String header = "";
            // Only 0, 1 and 2 have a header text; any other value leaves the header empty.
            switch (sklx) {
                case 0:  header = "付款"; break;
                case 1:  header = "收预收款"; break;
                case 2:  header = "收欠款";
            }

            sumAmount = BigDecimal.ZERO;
            sumXianJin = BigDecimal.ZERO;
            sumAmountYhje = BigDecimal.ZERO;
            for (Row row: table.rows) {
                // Rows flagged "sfzwysk" add nothing to any of the three sums.
                if (row.getBoolean("sfzwysk")) continue;
                sumAmount = ValueHelper.sumDecimalWithField(row.table, "je", row, -1, sumAmount);
                sumXianJin = ValueHelper.sumDecimalWithField(row.table, "yisk", row, -1, sumXianJin);
                sumAmountYhje = ValueHelper.sumDecimalWithField(row.table, "yhje", row, -1, sumAmountYhje);
            }


            String text;

            // Example: je 100, yisk 20, yhje 5 gives "125.00 - ( 5.00 优惠 ) - ( 20.00 应收 )", passed
            // to setViewConcat with "= ".
            BigDecimal bdTotal = sumAmount.add(sumXianJin).add(sumAmountYhje);
            text = view.formatAmount(bdTotal);
            if(sumAmountYhje.compareTo(BigDecimal.ZERO) !=  0) {
               text = new StringBuilder(text).append(" - ( ").append(view.formatAmount(sumAmountYhje)).append(" 优惠 )").toString();
            }
            if(sumXianJin.compareTo(BigDecimal.ZERO) !=  0) {
                text = new StringBuilder(text).append(" - ( ").append(view.formatAmount(sumXianJin)).append(" 应收 )").toString();
            }
            if(sumXianJin.compareTo(BigDecimal.ZERO) !=  0 || sumAmountYhje.compareTo(BigDecimal.ZERO) !=  0){
                view.detailView.setVisibility(VISIBLE);
                ValueHelper.setViewConcat("= ",text,view.detailView);
            } else{
                view.detailView.setVisibility(GONE);
            }



            // Rounds half-up to two places, and a negative sum keeps its minus inside parentheses,
            // e.g. -3.456 becomes " ( -3.46 ) ".
            String str = sumAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            if(sumAmount.compareTo(BigDecimal.ZERO) < 0 ) {
                str = "".concat(" ( ").concat(str).concat(" ) ");
            }

            // Type 0 gets a "-" sign and gray text; every other type, including -1, gets "+" and
            // orange.
            if (sklx == 0) {
                ValueHelper.setViewConcat("-", str, view.amountView);
                view.amountView.setTextColor(ContextCompat.getColor(view.context
                        , R.color.text_gray7));
            }
            else {
                ValueHelper.setViewConcat("+", str, view.amountView);
                view.amountView.setTextColor(ContextCompat.getColor(view.context, R.color.orange_main));
            }

            // An empty table blanks the amount, since the zero sums would otherwise show "+0.00".
            if(table.getRowCount()<=0) {
                view.amountView.setText("");
            }

            view.typeLabel.setText(header);

        }


        return view;
    }

    public final String formatAmount(BigDecimal val) {
        // BigDecimal rounding is exact, so 1.005 becomes "1.01" and 2 becomes "2.00".
        return val.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public PaymentRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
