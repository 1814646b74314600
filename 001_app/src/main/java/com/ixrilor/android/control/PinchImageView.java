package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可以双指缩放、单指拖动的图片（查看大图）。图片先按控件大小居中显示，
 * 可放大到 4 倍，不能缩得比初始更小。
 */
public class PinchImageView extends AppCompatImageView {
    /**
     * Relative to the fitted size: 1 is the fitCenter size, 4 is four times that.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * baseScale maps drawable pixels to view pixels. `scale` is the zoom on top of it, kept
     * between 1 and MAX_SCALE.
     */
    private float baseScale = 1f;
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The factor is recomputed so the matrix only gets the part that stays in range.
                // Example: scale 3.5 and factor 1.5 give target 4, and 4 / 3.5 ≈ 1.14 is applied.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitCenter();
    }

    /** 图片按控件大小等比缩放并居中 */
    private void fitCenter() {
        Drawable d = getDrawable();
        // Runs from both onSizeChanged and setImageDrawable because either can come first. The
        // zero-width check also returns while the superclass constructor runs, before `matrix` is
        // assigned.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // Example: a 1080×1920 view and a 2000×1000 image give min(0.54, 1.92) = 0.54. The image
        // becomes 1080×540 and is moved down (1920 − 540) / 2 = 690.
        baseScale = Math.min(getWidth() / dw, getHeight() / dh);
        // Any zoom and pan are dropped.
        scale = 1f;
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((getWidth() - dw * baseScale) / 2f, (getHeight() - dh * baseScale) / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the drag until the next ACTION_DOWN, so lifting one finger
                // after a pinch doesn't make the image jump.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only while zoomed in and not in a pinch.
                if (dragging && !scaleDetector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts as a click only at the fitted scale and with no second finger
                // during the gesture.
                if (dragging && scale == 1f) {
                    performClick();
                }
                dragging = false;
                break;
            default:
                break;
        }
        // Consuming every event keeps the following MOVE and UP events coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
