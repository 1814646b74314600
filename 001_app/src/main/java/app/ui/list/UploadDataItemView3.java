/*
 * List row whose bindView reuses or builds the view, fills its name text from a row and colors it
 * by selection state.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import androidx.core.content.ContextCompat;

import app.data.Row;

public class UploadDataItemView3 extends LinearLayout {
    public TextView nameText;

    public static UploadDataItemView3 bindView(Context context, View item, Row row, boolean isSelected) {
        UploadDataItemView3 view;
        if (item == null) {
            DistributorSalesTaskView distrib = new DistributorSalesTaskView(context, (AttributeSet) null, R.attr.list_item_upload_data);
            view = distrib;
            // Called by hand because a view built in code gets no inflation callback from XML.
            view.onFinishInflate();
        } else {
            view = (UploadDataItemView3) item;
        }
        if (row != null) {
            String name = row.getString(row.table.getFieldIndex("ywyxm"));
            int count = row.getInt(row.table.getFieldIndex("hj"));
            // A count above zero is appended in parentheses, so name A with hj 3 shows A(3); a
            // count of zero or below shows the name alone.
            if (count > 0) {
                name = String.format("%s(%s)", name, count);
            }
            view.nameText.setText(name);
        }
        // Selection styling runs even when row is null. Selected rows get white text on blue_main,
        // and others get a transparent background (0) and productName_black text.
        if (isSelected) {
            view.nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
            view.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
        } else {
            view.setBackgroundColor(0);
            view.nameText.setTextColor(ContextCompat.getColor(context, R.color.productName_black));
        }
        return view;
    }

    public UploadDataItemView3(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }
}
