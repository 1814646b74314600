package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向滚动条：滚动时通知 scrollObserver 里的所有监听器（表头带动各行一起横向滚动）。
 */
public class MyHScrollView extends HorizontalScrollView {

    /** 横向滚动位置改变 */
    public interface OnScrollChangedListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    /** 滚动监听器列表 */
    public static class ScrollObserver {
        /**
         * A plain ArrayList read by an iterator. Add and remove listeners on the UI thread and
         * never from inside onScrolled, or the loop throws ConcurrentModificationException. Null
         * entries are skipped.
         */
        public final List<OnScrollChangedListener> listeners = new ArrayList<>();

        public void notifyScrolled(int l, int t, int oldl, int oldt) {
            for (OnScrollChangedListener listener : listeners) {
                if (listener != null) {
                    listener.onScrolled(l, t, oldl, oldt);
                }
            }
        }
    }

    public final ScrollObserver scrollObserver = new ScrollObserver();

    public MyHScrollView(Context context) {
        super(context);
    }

    public MyHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Listeners are called before the superclass handles the change, so following views move
        // within the same scroll step as the header.
        scrollObserver.notifyScrolled(l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
