/*
 * Adapts ItemTouchHelper for a RecyclerView. The two enabled flags choose which gestures are
 * allowed, and moves and swipes are handed to the SwipeListener. The row fades as it slides and is
 * restored once the gesture ends. The listener must be non-null, because onMove and onSwiped call
 * it without a check.
 */
package app.config;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

public class SwipeCallback extends ItemTouchHelper.Callback {
    public SwipeListener listener;
    public boolean swipeEnabled = true;
    public boolean dragEnabled = true;

    /**
     * 滑动与拖动事件监听
     */
    public interface SwipeListener {
        boolean onItemMove(RecyclerView.ViewHolder srcVH, RecyclerView.ViewHolder targetVH);
        void onSwiped(int pos);
    }

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Both flags give vertical drag plus horizontal swipe, swipe alone gives swipe only, and
        // any other combination gives vertical drag only.
        if (swipeEnabled && dragEnabled)
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        else if (swipeEnabled)
            return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return listener.onItemMove(viewHolder, target);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only the adapter position reaches the listener, not the view holder.
        listener.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 根据滑动距离淡化显示，0.5f 为偏差值
        float alpha = 1 - (Math.abs(dX) + 0.5f) / viewHolder.itemView.getWidth();
        // Opacity falls with horizontal distance; for example, a 1000 px wide row dragged 300 px
        // gets 1 - 300.5/1000 = 0.6995.
        viewHolder.itemView.setAlpha(alpha);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * 滑动之后还原显示效果
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 设置颜色
        viewHolder.itemView.setBackgroundResource(R.color.white);
        // 设置透明度
        viewHolder.itemView.setAlpha(1);
        // Row views are reused, so the reset above keeps a recycled row from showing the faded
        // alpha of an earlier swipe.
        super.clearView(recyclerView, viewHolder);
    }

}
