/*
 * Builds or reuses a single-text list row whose background turns light green when it is
 * highlighted. New rows are created as CustomPrintContentView and inflated by calling
 * onFinishInflate directly; recycled rows are cast from convertView.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

// Highlight-enabled text list item.
public class HighlightTextItemView extends LinearLayout {

    public TextView textView;

    public static HighlightTextItemView bind(
            Context context,
            View convertView,
            String text,
            boolean highlight) {
        HighlightTextItemView view;
        // A null convertView means the adapter has no row to recycle, so a new one is built and
        // its textView is set up before use.
        if (convertView == null) {
            view = new CustomPrintContentView(context, null, R.attr.list_item_vertical);
            view.onFinishInflate();
        } else {
            view = (HighlightTextItemView) convertView;
        }
        view.textView.setText(text);
        // Both branches set a colour, so a recycled row never keeps the previous row's highlight.
        view.setBackgroundColor(highlight ? context.getResources().getColor(R.color.bg_light_green) : Color.TRANSPARENT);
        return view;
    }

    public HighlightTextItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
