/*
 * A row holding a title TextView. create reuses a passed row view or builds a new SimpleTextItem,
 * then sets the title.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

public class TitleRow extends LinearLayout {

    public static TitleRow create(Context context, View rowView, String title) {

        TitleRow row;
        if (rowView == null) {
            row = new SimpleTextItem(context, null, R.attr.list_item_select_product);
            // The row is built in code rather than inflated from XML, so the system never calls
            // onFinishInflate; it is called here instead.
            row.onFinishInflate();
        } else {
            row = (TitleRow) rowView;
        }
        // A null title keeps whatever text a reused row already shows.
        if(title != null)
            row.title.setText(title);
        return row;
    }

    public TitleRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextView title;

}
