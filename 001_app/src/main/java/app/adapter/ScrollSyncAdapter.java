/*
 * List adapter that keeps each row's horizontal scroll position in step with a header row. Every
 * newly created row view registers a listener on the header's scroll view, and that listener
 * scrolls the row to the header's offset. headerRow must be set before the first getView call. The
 * row at selectedPosition is drawn as selected.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixrilor.android.control.MyHScrollView;

import app.data.Row;
import app.data.Table;
import app.ui.list.CustomerAccountRow;

public class ScrollSyncAdapter extends ArrayAdapter<Row> {
    public CustomerAccountRow headerRow;
    public int selectedPosition = -1;
    public Table table = null;

    public ScrollSyncAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = position;
        boolean selected = false;
        if (index == this.selectedPosition) {
            selected = true;
        }

        // When createOrBind hands back convertView itself, the check below treats the view as
        // recycled.
        CustomerAccountRow itemRow = CustomerAccountRow.createOrBind(this.getContext(), convertView, this.getItem(position), selected, position);
        MyHScrollView headerScrollView = this.headerRow.getHorizontalScrollView1();
        // A listener is added only for a newly created row view; a recycled row already has one in
        // the header's list.
        if (itemRow != convertView) {
            ScrollSyncAdapter.HScrollSyncListener listener = new ScrollSyncAdapter.HScrollSyncListener(itemRow.getHorizontalScrollView1());
            headerScrollView.scrollObserver.listeners.add(listener);
        }
        return itemRow;
    }

    // 表头滚动时同步滚动行
    public class HScrollSyncListener implements MyHScrollView.OnScrollChangedListener {
        public MyHScrollView scrollView;

        public HScrollSyncListener(MyHScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public void onScrolled(int l, int t, int oldl, int oldt) {
            // smoothScrollTo animates the move instead of jumping, so rows follow the header over
            // a short animation.
            this.scrollView.smoothScrollTo(l, t);
        }
    }
}
