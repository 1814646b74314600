// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.view.AbstractChartView: the base chart view. It draws its data plainly (no
// animation, zoom or scrolling) inside the view's padding.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import lecho.lib.hellocharts.renderer.AbstractChartRenderer;

public abstract class AbstractChartView extends View {
    protected AbstractChartRenderer chartRenderer = new AbstractChartRenderer();
    protected boolean isZoomEnabled = true;
    protected boolean isViewportCalculationEnabled = true;

    public AbstractChartView(Context context) {
        this(context, null, 0);
    }

    public AbstractChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AbstractChartRenderer getChartRenderer() { return chartRenderer; }
    public boolean isZoomEnabled() { return isZoomEnabled; }
    public void setZoomEnabled(boolean enabled) { this.isZoomEnabled = enabled; }
    public boolean isViewportCalculationEnabled() { return isViewportCalculationEnabled; }
    public void setViewportCalculationEnabled(boolean enabled) { this.isViewportCalculationEnabled = enabled; }

    /** Tells the value listener about the current selection; called after a touch selects a value. */
    public abstract void callTouchListener();
}
