// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.renderer.AbstractChartRenderer (keeps the chart's selected value).
package lecho.lib.hellocharts.renderer;

import lecho.lib.hellocharts.model.SelectedValue;

public class AbstractChartRenderer {
    protected SelectedValue selectedValue = new SelectedValue();

    public SelectedValue getSelectedValue() {
        return selectedValue;
    }

    public void selectValue(SelectedValue value) {
        selectedValue.set(value.getFirstIndex(), value.getSecondIndex());
    }
}
