package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * 页面里有地图的 ViewPager：在地图上横向拖动时移动地图，不翻页。
 */
public class MapViewPager extends ViewPager {

    public MapViewPager(Context context) {
        super(context);
    }

    public MapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Any view whose class name contains "MapView" is reported as scrollable in every
        // direction. The pager then leaves the horizontal drag to it instead of changing page.
        if (v.getClass().getName().contains("MapView")) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
