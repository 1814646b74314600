/*
 * Binds a list row for a discovered device ListItem, showing its name followed by its address in
 * parentheses. bind reuses a recycled view or builds a SimpleListItemView3 and inflates it.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import f.o.a.printer.discovery.ListItem;

public class SelectProductItemView2 extends LinearLayout {
	public TextView nameView;

	public static SelectProductItemView2 bind(Context context, View view, ListItem item) {
		SelectProductItemView2 itemView;
		if (view == null) {
			itemView = new SimpleListItemView3(context, null, R.attr.list_item_select_product);
			// Built in code, so onFinishInflate is called by hand to inflate the layout and set
			// nameView before the text is written.
			itemView.onFinishInflate();
		} else {
			itemView = (SelectProductItemView2) view;
		}

		if (item != null) {
			// Example: name "ZQ520", address "AC:3F:A4:01:02:03" shows "ZQ520 (AC:3F:A4:01:02:03)".
			itemView.nameView.setText(item.name + " (" + item.address + ")");
		}

		return itemView;
	}

	public SelectProductItemView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
