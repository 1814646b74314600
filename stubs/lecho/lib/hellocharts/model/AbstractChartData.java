// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.AbstractChartData (the axes of a chart).
package lecho.lib.hellocharts.model;

public abstract class AbstractChartData {
    protected Axis axisXBottom;
    protected Axis axisYLeft;

    public Axis getAxisXBottom() { return axisXBottom; }
    public void setAxisXBottom(Axis axisX) { this.axisXBottom = axisX; }
    public Axis getAxisYLeft() { return axisYLeft; }
    public void setAxisYLeft(Axis axisY) { this.axisYLeft = axisY; }
}
