// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.Column (one column of a column chart).
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Column {
    private List<SubcolumnValue> values = new ArrayList<>();
    private boolean hasLabels;
    private boolean hasLabelsOnlyForSelected;

    public Column() {
    }

    public Column(List<SubcolumnValue> values) {
        this.values = values;
    }

    public List<SubcolumnValue> getValues() { return values; }
    public boolean hasLabels() { return hasLabels; }

    public Column setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        if (hasLabels) this.hasLabelsOnlyForSelected = false;
        return this;
    }

    public boolean hasLabelsOnlyForSelected() { return hasLabelsOnlyForSelected; }

    public Column setHasLabelsOnlyForSelected(boolean only) {
        this.hasLabelsOnlyForSelected = only;
        if (only) this.hasLabels = false;
        return this;
    }
}
