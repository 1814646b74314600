// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.model.PointValue (the real aar needs the pre-AndroidX support-v4).
package lecho.lib.hellocharts.model;

public class PointValue {
    private float x;
    private float y;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public PointValue set(float x, float y) { this.x = x; this.y = y; return this; }
}
