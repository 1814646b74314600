/*
 * List adapter built on DelayBindListView's DelayBindAdapter. It logs each getView call at debug
 * level and builds each Row's view through ProductItemView2, passing the selection state and the
 * inherited scrolling flag.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindListView;

import app.data.Row;
import app.ui.list.ProductItemView2;
import app.util.bind.ValueHelper;

public class LogListAdapter extends DelayBindListView.DelayBindAdapter<Row> {
    public final String tag = LogListAdapter.class.getSimpleName();
    public int selectedPosition = -1;

    public LogListAdapter(Context context) {
        super(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Runs on every getView call, so the log grows with every item shown or rebound while
        // scrolling.
        Log.d(tag, ValueHelper.newBuilder("getView: ")
                .append(tag)
                .toString());
        boolean selected = (selectedPosition == position);

        // scrolling comes from the base adapter and is passed through unchanged.
        return ProductItemView2.getOrCreate(getContext(), convertView, getItem(position), selected, scrolling);
    }

}
