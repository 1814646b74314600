// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.view.LineChartView: draws each line of its data as a polyline.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

public class LineChartView extends AbstractChartView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineChartData data = new LineChartData();

    public LineChartView(Context context) {
        this(context, null, 0);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStrokeWidth(3f);
    }

    public LineChartData getLineChartData() { return data; }

    public void setLineChartData(LineChartData data) {
        this.data = data == null ? new LineChartData() : data;
        invalidate();
    }

    @Override
    public void callTouchListener() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Line line : data.getLines()) {
            for (PointValue p : line.getValues()) {
                minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
            }
        }
        if (minX > maxX) return;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = maxX > minX ? maxX - minX : 1f, dy = maxY > minY ? maxY - minY : 1f;
        for (Line line : data.getLines()) {
            paint.setColor(line.getColor());
            float px = 0, py = 0;
            boolean first = true;
            for (PointValue p : line.getValues()) {
                float x = getPaddingLeft() + (p.getX() - minX) / dx * w;
                float y = getPaddingTop() + h - (p.getY() - minY) / dy * h;
                if (!first && line.hasLines()) canvas.drawLine(px, py, x, y, paint);
                if (line.hasPoints()) canvas.drawCircle(x, y, 4f, paint);
                px = x; py = y; first = false;
            }
        }
    }
}
