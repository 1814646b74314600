/*
 * Binds a row's czrq field into a single date text view, reusing a recycled view when one is
 * passed. bindView creates an ArrearsDetailItemView2 only when convertView is null, and runs
 * onFinishInflate on it by hand. A non-null convertView must be a ProduceDateView, or the cast
 * throws ClassCastException.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class ProduceDateView extends LinearLayout {

    public TextView dateText;

    public ProduceDateView(Context context, AttributeSet attrs, int defaultRes)
    {
        super(context, attrs, defaultRes);
    }

    public static ProduceDateView bindView(Context context, View convertView, Row item){
        ProduceDateView produceDateView = null;
        if( convertView == null )
        {
            produceDateView = new ArrearsDetailItemView2(context, null, R.attr.list_item_horizontal);
            produceDateView.onFinishInflate();

        }
        else produceDateView = (ProduceDateView)convertView;

        // A null item returns the view without changing its text, so a reused view keeps what it
        // showed before.
        if( item != null )
        {
            ValueHelper.setViewFromField(item.table, "czrq", item, produceDateView.dateText);

        }
        return produceDateView;

    }
}
