/*
 * Drawer layout that stops intercepting touches once a gesture has travelled further vertically
 * than horizontally, so scrollable children inside can handle it. Distances are summed from
 * ACTION_DOWN onward and reset on each new down.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class ScrollDrawerLayout extends DrawerLayout {

    public ScrollDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDrawerLayout(Context context) {
        super(context);
    }

    public float totalDx;
    public float totalDy;
    public float lastX;
    public float lastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDy = totalDx = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // Absolute steps are summed, so back-and-forth movement still counts. Moves of (3,
                // 5) then (4, 1) give dx 7 and dy 6, which leaves the decision to DrawerLayout.
                totalDx += Math.abs(x - lastX);
                totalDy += Math.abs(y - lastY);
                lastX = x;
                lastY = y;
                // 以纵向滑动为主时不拦截，交给子控件滚动
                if (totalDy > totalDx) {
                    // Returning here skips the DrawerLayout interception check for this event
                    // entirely.
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
