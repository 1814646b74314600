// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.Axis.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Axis {
    private List<AxisValue> values = new ArrayList<>();
    private boolean hasLines;
    private int maxLabelChars = 3;
    private String name;
    private int textColor = 0xFF888888;

    public Axis() {
    }

    public Axis(List<AxisValue> values) {
        this.values = values;
    }

    public List<AxisValue> getValues() { return values; }
    public Axis setValues(List<AxisValue> values) { this.values = values; return this; }
    public boolean hasLines() { return hasLines; }
    public Axis setHasLines(boolean hasLines) { this.hasLines = hasLines; return this; }
    public int getMaxLabelChars() { return maxLabelChars; }
    public Axis setMaxLabelChars(int maxLabelChars) { this.maxLabelChars = Math.max(0, Math.min(32, maxLabelChars)); return this; }
    public String getName() { return name; }
    public Axis setName(String name) { this.name = name; return this; }
    public int getTextColor() { return textColor; }
    public Axis setTextColor(int textColor) { this.textColor = textColor; return this; }
}
