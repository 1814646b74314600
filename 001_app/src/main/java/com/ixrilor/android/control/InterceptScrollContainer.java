package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 行容器：拦截所有触摸，不让行里的横向滚动条自己滚动。
 * 行的横向位置跟随表头滚动，点击交给列表项处理。
 */
public class InterceptScrollContainer extends LinearLayout {

    public InterceptScrollContainer(Context context) {
        super(context);
    }

    public InterceptScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true for every event, ACTION_DOWN included, sends the whole gesture to this
        // container, so no child, such as a row's scroll view, ever gets a touch.
        return true;
    }
}
