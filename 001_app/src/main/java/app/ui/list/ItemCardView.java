package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

/**
 * One-line list card that shows the name ("mc") of a row, e.g. a reason picked from a list.
 */
public class ItemCardView extends LinearLayout {
    public TextView mcText;

    public ItemCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Reuses the given view when it is a card, otherwise inflates a new one, then shows the row. */
    public static ItemCardView bind(Context context, View convertView, Row row) {
        ItemCardView item;
        // Any ItemCardView passed in is reused; other view types are replaced with a new card.
        if (convertView instanceof ItemCardView) {
            item = (ItemCardView) convertView;
        } else {
            item = new SimpleListItemView6(context, null, R.attr.list_item);
            // The card is built in code, not from XML, so onFinishInflate is called directly to
            // run its inflation step.
            item.onFinishInflate();
        }
        // A null row leaves a reused card showing its previous text.
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "mc", row, item.mcText);
        }
        return item;
    }
}
