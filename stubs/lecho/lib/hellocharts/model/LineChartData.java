// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.LineChartData.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class LineChartData extends AbstractChartData {
    private List<Line> lines = new ArrayList<>();

    public LineChartData() {
    }

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public List<Line> getLines() { return lines; }
    public LineChartData setLines(List<Line> lines) { this.lines = lines; return this; }
}
