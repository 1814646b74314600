package app.config;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

/**
 * RecyclerView swipe and drag callback. Swiping and dragging can each be turned off.
 */
public class SwipeCallback extends d.r.d.q.d_2 {
    public SwipeListener listener;
    public boolean swipeEnabled = true;
    public boolean dragEnabled = true;

    /**
     * 滑动与拖动事件监听
     */
    public interface SwipeListener {
        boolean onItemMove(RecyclerView.b0 srcVH, RecyclerView.b0 targetVH);
        void onSwiped(int pos);
    }

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the movement flags. If swiping is disabled, only the drag flags are returned, even
     * when dragging is also disabled.
     */
    @Override
    public int c(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        if (swipeEnabled && dragEnabled)
            return d.r.d.q.d_2.c(3, 48);
        else if (swipeEnabled)
            return d.r.d.q.d_2.c(3, 0);
        return d.r.d.q.d_2.c(0, 48);
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.b0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 根据滑动距离淡化显示，0.5f 为偏差值
        float alpha = 1 - (Math.abs(dX) + 0.5f) / viewHolder.a_4.getWidth();
        viewHolder.a_4.setAlpha(alpha);
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * 滑动之后还原显示效果
     */
    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        // 设置颜色
        viewHolder.a_4.setBackgroundResource(R.color.white);
        // 设置透明度
        viewHolder.a_4.setAlpha(1);
        super.a(recyclerView, viewHolder);
    }

}
