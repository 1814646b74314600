/*
 * Shows a visit-reminder popup. Up to three rows from items fill the terminal reminder panel,
 * which has two slots, or the backstage reminder panel. Three amounts are shown beside them.
 * Callers set items, the amounts and callback before the dialog is first shown, because onCreate
 * reads them once. The confirm button calls callback and then closes the dialog.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;

import java.math.BigDecimal;

/**
 * description：拜访提醒弹框
 */

public class VisitWarnDialog extends Dialog implements View.OnClickListener {

    public interface VisitWarnListener {
        void onConfirm();
    }

    /**
     * Must be set before confirm is tapped, because onClick calls it with no null check.
     */
    public VisitWarnListener callback;

    /**
     * Each row needs title, time and context fields; only the first three rows are shown.
     */
    public Table items;
    /**
     * A zero amount is displayed as "--".
     */
    public BigDecimal totalBalance = BigDecimal.ZERO;
    public BigDecimal arrears = BigDecimal.ZERO;
    public BigDecimal prepayment = BigDecimal.ZERO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.dialog_visit_customer_warn, null);
        setContentView(contentView);

        RelativeLayout relativeLayout_remind_terminal = (RelativeLayout) contentView.findViewById(R.id.relativeLayout_remind_terminal);//终端拜访提醒

        //拜访提醒
        TextView textView_remind_dateOne = (TextView) contentView.findViewById(R.id.textView_remind_dateOne);
        TextView textView_remind_contentOne = (TextView) contentView.findViewById(R.id.textView_remind_contentOne);
        textView_remind_contentOne.setMovementMethod(new ScrollingMovementMethod());


        TextView textView_remind_dateTwo = (TextView) contentView.findViewById(R.id.textView_remind_dateTwo);
        TextView textView_remind_contentTwo = (TextView) contentView.findViewById(R.id.textView_remind_contentTwo);
        textView_remind_contentTwo.setMovementMethod(new ScrollingMovementMethod());

        RelativeLayout relativeLayout_remind_backstage = (RelativeLayout) contentView.findViewById(R.id.relativeLayout_remind_backstage);//后台拜访提醒

        TextView textView_remind_date = (TextView) contentView.findViewById(R.id.textView_remind_date);
        TextView textView_remind_content = (TextView) contentView.findViewById(R.id.textView_remind_content);
        textView_remind_content.setMovementMethod(new ScrollingMovementMethod());


        TextView textView_customerInfo_totalBalance = (TextView) contentView.findViewById(R.id.textView_customerInfo_totalBalance);
        TextView textView_visitWarn_prepayment = (TextView) contentView.findViewById(R.id.textView_visitWarn_prepayment);

        TextView textView_visitWarn_arrears = (TextView) contentView.findViewById(R.id.textView_visitWarn_arrears);

        Button button_visitWarn_confirm = (Button) contentView.findViewById(R.id.button_visitWarn_confirm);

        // When items is null or empty, the terminal panel is hidden and the backstage panel keeps
        // the visibility the layout gives it.
        if (items != null && items.getRowCount() > 0) {
            for (int i = 0; i < items.getRowCount(); i++) {
                Row row = items.getRow(i);
                String title = row.getString(row.table.getFieldIndex("title"));
                String time = row.getString(row.table.getFieldIndex("time"));
                String context = row.getString(row.table.getFieldIndex("context"));
                // Rows past index 2 match no case and are ignored.
                switch (i) {
                    case 0:
                        // A first row titled "拜访提醒" fills the first terminal slot; any other first
                        // row hides the terminal panel and shows its time and text in the
                        // backstage panel instead.
                        if (title.equals("拜访提醒")) {
                            textView_remind_dateOne.setText(time);
                            textView_remind_contentOne.setText(context);
                        } else {
                            relativeLayout_remind_terminal.setVisibility(View.GONE);
                            relativeLayout_remind_backstage.setVisibility(View.VISIBLE);
                            textView_remind_date.setText(time);
                            textView_remind_content.setText(context);
                        }
                        break;
                    case 1:
                        // A matching second row reveals the second terminal slot; otherwise
                        // control falls through into case 2, and the row is shown in the backstage
                        // panel.
                        if (title.equals("拜访提醒")) {
                            textView_remind_dateTwo.setVisibility(View.VISIBLE);
                            textView_remind_contentTwo.setVisibility(View.VISIBLE);
                            textView_remind_dateTwo.setText(time);
                            textView_remind_contentTwo.setText(context);
                            break;
                        }
                    case 2:
                        // The backstage panel holds one entry, so a later row overwrites an
                        // earlier one; for example, a third row replaces a non-matching second
                        // row.
                        relativeLayout_remind_backstage.setVisibility(View.VISIBLE);
                        textView_remind_date.setText(time);
                        textView_remind_content.setText(context);
                        break;
                }
            }
        } else {
            relativeLayout_remind_terminal.setVisibility(View.GONE);
        }

        // compareTo ignores scale, so 0.00 also shows "--"; other values print without an
        // exponent, so 1E+3 shows as "1000".
        textView_customerInfo_totalBalance.setText(totalBalance.compareTo(BigDecimal.ZERO) == 0 ? "--" : totalBalance.toPlainString());
        textView_visitWarn_arrears.setText(arrears.compareTo(BigDecimal.ZERO) == 0 ? "--" : arrears.toPlainString());
        textView_visitWarn_prepayment.setText(prepayment.compareTo(BigDecimal.ZERO) == 0 ? "--" : prepayment.toPlainString());

        button_visitWarn_confirm.setOnClickListener(this);
    }

    public VisitWarnDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    public void onClick(View v) {
        // The callback runs before the dialog is dismissed.
        callback.onConfirm();
        VisitWarnDialog.this.dismiss();
    }
}
