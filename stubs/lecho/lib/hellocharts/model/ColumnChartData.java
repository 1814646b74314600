// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.ColumnChartData.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class ColumnChartData extends AbstractChartData {
    private List<Column> columns = new ArrayList<>();

    public ColumnChartData() {
    }

    public ColumnChartData(List<Column> columns) {
        this.columns = columns;
    }

    public List<Column> getColumns() { return columns; }
    public ColumnChartData setColumns(List<Column> columns) { this.columns = columns; return this; }
}
