package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 客户签名板：手指在上面写字，getChartBitmap() 取出签名图片，clear() 清空重签。
 */
public class DrawCustomerView extends View {
    /** 是否已经写过 */
    public boolean hasDrawn;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float lastX;
    private float lastY;

    public DrawCustomerView(Context context) {
        this(context, null);
    }

    public DrawCustomerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down starts a new stroke in the same path, so strokes add up until
                // clear().
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Curves to the midpoint, with the last sample as the control point, to smooth
                // between touch samples. For example, last (0,0) and now (10,4) ends the curve at
                // (5,2).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                hasDrawn = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Ends the stroke at the release point, so a tap with no movement also counts as
                // drawn.
                path.lineTo(x, y);
                hasDrawn = true;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** 签名图片（白底黑字），尺寸为控件大小；控件还没有大小时返回 null */
    public Bitmap getChartBitmap() {
        // Before layout the size is 0, and createBitmap rejects a zero size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, and the view's background is not in the path, so
        // white is painted first.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /** 清空签名 */
    public void clear() {
        path.reset();
        hasDrawn = false;
        invalidate();
    }
}
