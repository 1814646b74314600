package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

/**
 * 加入购物车时从商品飞向购物车的小圆点（FlyAnimator 创建并移动它）。
 */
public class AppConfig extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AppConfig(Context context) {
        super(context);
        paint.setColor(Color.RED);
    }

    /** 飞行动画（ObjectAnimator 的 "mPointF" 属性）每一帧的位置 */
    public void setMPointF(PointF point) {
        setX(point.x);
        setY(point.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
