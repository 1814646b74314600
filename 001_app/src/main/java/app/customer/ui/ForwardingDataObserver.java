/*
 * Receives list-change callbacks for a StaffListFragment and reacts only to change events, by
 * scrolling its list to the first changed row. Inserts, removals and moves do nothing.
 */
package app.customer.ui;

import androidx.recyclerview.widget.ListUpdateCallback;

/** 将数据变化转发给列表刷新对应位置 */
public class ForwardingDataObserver implements ListUpdateCallback {

    public final StaffListFragment owner;

    public final boolean includeOffset;

    public ForwardingDataObserver(StaffListFragment owner, boolean includeOffset) {
        this.owner = owner;
        this.includeOffset = includeOffset;
    }

    @Override
    public void onInserted(int positionStart, int itemCount) {

    }

    @Override
    public void onRemoved(int positionStart, int itemCount) {

    }

    @Override
    public void onMoved(int positionStart, int itemCount) {

    }

    @Override
    public void onChanged(int positionStart, int itemCount, Object payload) {
        if (includeOffset) {
            // With the offset, row positions come after the staff table: 3 staff rows and
            // positionStart 2 scroll to position 5.
            owner.listView.scrollToPosition(owner.staff.getRowCount() + positionStart);
        } else {
            owner.listView.scrollToPosition(positionStart);
        }
    }
}
