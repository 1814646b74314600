/*
 * Builds or reuses a list row that shows a position number, the "PPMC" column and a balance read
 * from one of two decimal columns chosen by the static UserSession.isFirstRun flag.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;

import app.config.UserSession;
import app.data.Row;
import app.util.bind.ValueHelper;

public class PpmcItemView extends LinearLayout {
    public TextView indexText;
    public TextView ppmcText;
    public TextView balanceText;

    public PpmcItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null convertView gets a new PaymentDetailItemView inflated by hand through
     * onFinishInflate; any other view is cast to PpmcItemView.
     */
    public static PpmcItemView obtainView(Context context, View convertView, Row object, int position) {
        PpmcItemView view;
        if (convertView == null) {
            PaymentDetailItemView newView = new PaymentDetailItemView(context, (AttributeSet) null, R.attr.list_item_upload_data);
            newView.onFinishInflate();
            view = newView;
        } else {
            view = (PpmcItemView) convertView;
        }
        // With a null Row the view is returned unchanged, so a recycled view keeps its old texts.
        if (object != null) {
            ValueHelper.setTextSum(position, 1, view.indexText);
            TextView ppmcText = view.ppmcText;
            ValueHelper.setViewFromField(object.table, "PPMC", object, ppmcText);

            TextView balanceText = view.balanceText;
            String fieldName;

            // The balance column follows the user's ZDHC setting (isFirstRun): JRYSK with it, JRYE
            // without.
            if (UserSession.isFirstRun){
                fieldName = "JRYSK";
            }else {
                fieldName = "JRYE";
            }

            BigDecimal balance = object.getDecimal(object.table.getFieldIndex(
                    fieldName), -1
            );

            // toPlainString keeps the value out of exponent form: a BigDecimal of 1E+3 prints as
            // 1000.
            balanceText.setText(balance.toPlainString());
        }
        return view;
    }
}
