/*
 * Binds Row items as SalesOrderRow views whose horizontal scroll view follows a shared header row.
 * For each bound row, getView registers a ScrollSyncListener on the header scroll view's observer.
 * Because equals and hashCode compare scroll views by identity, a recycled row is never registered
 * twice. headerRow must be set before the first getView.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixrilor.android.control.MyHScrollView;

import app.data.Row;
import app.ui.list.SalesOrderRow;

public class DetailAdapter2 extends ArrayAdapter<Row> {
    /**
     * Passed to each bound row together with itemAction.
     */
    public int type;

    /**
     * Handed to every bound row so that a remark click can report its customer to the caller.
     */
    public ItemClickListener itemAction = null;
    public SalesOrderRow headerRow = null;
    public DetailAdapter2(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SalesOrderRow view = SalesOrderRow.bindRow(getContext(), position, convertView,
                getItem(position), itemAction, type);
        // 新行跟随 holder 的横向滚动
        MyHScrollView headerScroll = headerRow.getHorizontalScrollView();
        MyHScrollView rowScroll = view.getHorizontalScrollView();
        // Each bound row registers one listener with the holder's scroll view, so scrolling the
        // holder moves the row to the same offset.
        ScrollSyncListener callback = new ScrollSyncListener(rowScroll);
        // contains relies on the equals below, so rebinding a recycled row whose scroll view is
        // already registered adds no second listener.
        if (!headerScroll.scrollObserver.listeners.contains(callback)) {
            headerScroll.scrollObserver.listeners.add(callback);
        }
        return view;
    }

    public interface ItemClickListener {
        public void onRemarkClick(String customer);
    }

    // 滚动同步侦听
    public class ScrollSyncListener implements MyHScrollView.OnScrollChangedListener {
        public MyHScrollView scrollView;

        public ScrollSyncListener(MyHScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public void onScrolled(int l, int t, int oldl, int oldt) {
            // Moves this row's scroll view to the header's new offset (l, t).
            scrollView.smoothScrollTo(l, t);
        }

        @Override
        public boolean equals(Object o) {
            // Two listeners are equal when they drive the very same scroll view instance.
            return o instanceof ScrollSyncListener && ((ScrollSyncListener) o).scrollView == scrollView;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(scrollView);
        }

    }
}
