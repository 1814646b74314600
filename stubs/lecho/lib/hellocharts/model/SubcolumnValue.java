// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.SubcolumnValue (one bar of a column, with its label).
package lecho.lib.hellocharts.model;

public class SubcolumnValue {
    private float value;
    private float originValue;
    private float diff;
    private int color;
    private char[] label;

    public SubcolumnValue(float value, int color) {
        setValue(value);
        this.color = color;
    }

    public float getValue() { return value; }

    public SubcolumnValue setValue(float value) {
        this.value = value;
        this.originValue = value;
        this.diff = 0;
        return this;
    }

    /** Animates the bar from its current value to the target. */
    public SubcolumnValue setTarget(float target) {
        setValue(value);
        this.diff = target - originValue;
        return this;
    }

    public void finish() {
        this.value = originValue + diff;
    }

    public int getColor() { return color; }
    public SubcolumnValue setColor(int color) { this.color = color; return this; }
    public char[] getLabelAsChars() { return label; }
    public SubcolumnValue setLabel(char[] label) { this.label = label; return this; }
    public SubcolumnValue setLabel(String label) { this.label = label.toCharArray(); return this; }
}
