// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.view.ColumnChartView: draws each column as stacked bars; a tap selects the
// column under it and calls callTouchListener().
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.SubcolumnValue;

public class ColumnChartView extends AbstractChartView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColumnChartData data = new ColumnChartData();

    public ColumnChartView(Context context) {
        this(context, null, 0);
    }

    public ColumnChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColumnChartData getColumnChartData() { return data; }

    public void setColumnChartData(ColumnChartData data) {
        this.data = data == null ? new ColumnChartData() : data;
        chartRenderer.getSelectedValue().clear();
        invalidate();
    }

    @Override
    public void callTouchListener() {
    }

    private float columnWidth() {
        int count = data.getColumns().size();
        return count == 0 ? 0 : (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP || data.getColumns().isEmpty()) return super.onTouchEvent(event);
        int index = (int) ((event.getX() - getPaddingLeft()) / columnWidth());
        SelectedValue selected = new SelectedValue();
        if (index >= 0 && index < data.getColumns().size()) selected.set(index, 0);
        chartRenderer.selectValue(selected);
        callTouchListener();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float max = 0;
        for (Column column : data.getColumns()) {
            float sum = 0;
            for (SubcolumnValue v : column.getValues()) sum += Math.max(0, v.getValue());
            max = Math.max(max, sum);
        }
        if (max <= 0) return;
        float cw = columnWidth();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float bottom = getPaddingTop() + h;
        for (int i = 0; i < data.getColumns().size(); i++) {
            float left = getPaddingLeft() + i * cw + cw * 0.1f, right = left + cw * 0.8f;
            float top = bottom;
            for (SubcolumnValue v : data.getColumns().get(i).getValues()) {
                float barTop = top - Math.max(0, v.getValue()) / max * h;
                paint.setColor(v.getColor());
                canvas.drawRect(left, barTop, right, top, paint);
                top = barTop;
            }
        }
    }
}
