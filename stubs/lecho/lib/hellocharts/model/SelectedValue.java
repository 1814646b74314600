// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.SelectedValue (which value of a chart is selected).
package lecho.lib.hellocharts.model;

public class SelectedValue {
    private int firstIndex = Integer.MIN_VALUE;
    private int secondIndex = Integer.MIN_VALUE;

    public void set(int firstIndex, int secondIndex) {
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    public void clear() {
        set(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public boolean isSet() {
        return firstIndex >= 0 && secondIndex >= 0;
    }

    public int getFirstIndex() { return firstIndex; }
    public int getSecondIndex() { return secondIndex; }
}
