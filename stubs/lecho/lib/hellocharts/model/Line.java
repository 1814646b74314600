// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.Line (one series of a line chart).
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.util.ChartUtils;

public class Line {
    private List<PointValue> values = new ArrayList<>();
    private int color = ChartUtils.DEFAULT_COLOR;
    private int pointColor = 0;
    private int darkenColor = ChartUtils.DEFAULT_DARKEN_COLOR;
    private boolean hasPoints = true;
    private boolean hasLines = true;
    private boolean cubic;

    public Line() {
    }

    public Line(List<PointValue> values) {
        this.values = values;
    }

    public List<PointValue> getValues() { return values; }
    public void setValues(List<PointValue> values) { this.values = values; }
    public int getColor() { return color; }

    public Line setColor(int color) {
        this.color = color;
        if (pointColor == 0) this.darkenColor = ChartUtils.darkenColor(color);
        return this;
    }

    public int getPointColor() { return pointColor == 0 ? color : pointColor; }
    public Line setPointColor(int pointColor) { this.pointColor = pointColor; this.darkenColor = ChartUtils.darkenColor(pointColor == 0 ? color : pointColor); return this; }
    public int getDarkenColor() { return darkenColor; }
    public boolean hasPoints() { return hasPoints; }
    public Line setHasPoints(boolean hasPoints) { this.hasPoints = hasPoints; return this; }
    public boolean hasLines() { return hasLines; }
    public Line setHasLines(boolean hasLines) { this.hasLines = hasLines; return this; }
    public boolean isCubic() { return cubic; }
    public Line setCubic(boolean cubic) { this.cubic = cubic; return this; }
}
