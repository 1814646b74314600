/*
 * Evaluates a quadratic Bezier curve for property animation: for fraction n it blends the start
 * point, the fixed controlPoint and the end point with weights (1-n)², 2n(1-n) and n².
 */
package app.config;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator {
    public PointF controlPoint;
    public PointF result;

    public BezierEvaluator(final PointF p0) {
        this.result = new PointF();
        this.controlPoint = p0;
    }

    @Override
    public Object evaluate(final float n, final Object o, final Object o2) {
        final PointF pointF = (PointF)o;
        final PointF pointF2 = (PointF)o2;
        final float n2 = 1.0f - n;
        final PointF controlPoint = this.controlPoint;
        // Every call writes into and returns the same PointF, so a caller that keeps a value must
        // copy it. For example, n 0.5 with start (0,0), control (10,20) and end (20,0) gives
        // (10,10).
        final PointF result = this.result;
        result.x = n2 * n2 * pointF.x + 2.0f * n * n2 * controlPoint.x + n * n * pointF2.x;
        result.y = n2 * n2 * pointF.y + 2.0f * n * n2 * controlPoint.y + n * n * pointF2.y;
        return result;
    }
}
