// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.AxisValue (a labelled axis position).
package lecho.lib.hellocharts.model;

public class AxisValue {
    private float value;
    private char[] label;

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() { return value; }
    public AxisValue setValue(float value) { this.value = value; return this; }
    public char[] getLabelAsChars() { return label; }
    public AxisValue setLabel(String label) { this.label = label.toCharArray(); return this; }
}
