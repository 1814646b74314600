/*
 * Shows a row's CLCP field in a title text as a lazily bound list item. bindItem stores the row
 * and loads it at once, after which isLoaded reports true.
 */
package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Row;

public class InfoItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
    public InfoItemView(Context context) {
        super(context);
    }
    public Row item = null;
    @Override
    public void bindItem(int position, Row item, boolean scrolling) {
        this.item = item;
        load();
    }

    public static InfoItemView create(Context context){
        // The returned AgreementSelectItemView must extend InfoItemView for this method to
        // compile.
        AgreementSelectItemView view = new AgreementSelectItemView(context);
        view.onFinishInflate();
        return view;
    }
    public TextView titleView;

    public boolean bound;
    @Override
    public boolean isLoaded() {
        return bound;
    }
    @Override
    public void load() {
        // Needs item set by bindItem and titleView set beforehand; bound is never reset, so
        // isLoaded stays true after the first load.
        titleView.setText(item.getString(item.table.getFieldIndex("CLCP")));
        bound = true;
    }
}
