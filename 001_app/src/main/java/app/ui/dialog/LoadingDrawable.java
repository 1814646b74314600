package app.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * 转圈的加载图标：一段彩色圆弧一边转一边伸缩（Material 风格）。
 * 每一圈的动画是 {@link RingAnimation}，圈与圈之间的衔接在 {@link SpinnerAnimationListener}。
 * 动画挂在 parent 上，start()/stop() 开始和停止。
 */
public class LoadingDrawable extends Drawable implements Animatable {
    /** 圆弧终点前半圈加速 */
    public static final Interpolator startInterpolator = new AccelerateDecelerateInterpolator() {
        @Override
        public float getInterpolation(float input) {
            // Squeezes the whole ease into the first half of the cycle, e.g. input 0.25 is eased
            // as 0.5. From 0.5 on it stays at 1.
            return super.getInterpolation(Math.min(1, input * 2.0f));
        }
    };
    /** 圆弧起点后半圈追上 */
    public static final Interpolator endInterpolator = new AccelerateDecelerateInterpolator() {
        @Override
        public float getInterpolation(float input) {
            // Holds at 0 for the first half, then eases over the second, e.g. input 0.75 is eased
            // as 0.5.
            return super.getInterpolation(Math.max(0, (input - 0.5f) * 2.0f));
        }
    };

    /**
     * Length of one cycle in milliseconds. The shrink-first start uses half of it, 666 ms after
     * integer division.
     */
    private static final int CYCLE_DURATION = 1333;
    private static final int SIZE_DP = 40;

    /** 圆弧 */
    public static class Ring {
        public final LoadingDrawable drawable;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();
        public float startTrim;
        public float endTrim;
        public float rotation;
        public float startOffset;
        public float endOffset;
        public float rotationOffset;
        public float strokeWidth;
        public double radius;
        /**
         * Must stay non-empty, because draw() indexes it with colorIndex.
         */
        public int[] colors = {0xFF1E90FF};
        public int colorIndex;
        public int alpha = 255;
        public boolean needsReset;

        public Ring(LoadingDrawable drawable) {
            this.drawable = drawable;
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStyle(Paint.Style.STROKE);
        }

        public void draw(Canvas canvas, Rect bounds) {
            // Centres a circle of the given radius in the bounds, e.g. 80 px bounds with radius
            // 17.5 give an inset of 22.5. The inset never drops below half the stroke, so a radius
            // larger than the bounds does not clip the stroke.
            float inset = (float) (Math.min(bounds.width(), bounds.height()) / 2.0 - radius);
            inset = Math.max(inset, strokeWidth / 2);
            arcBounds.set(bounds);
            arcBounds.inset(inset, inset);
            // Trims and rotation are fractions of a turn, e.g. startTrim 0.1 with rotation 0.25
            // gives 126°.
            float startAngle = (startTrim + rotation) * 360;
            float endAngle = (endTrim + rotation) * 360;
            // Rotation cancels out here, so the sweep is (endTrim - startTrim) × 360.
            float sweepAngle = endAngle - startAngle;
            paint.setStrokeWidth(strokeWidth);
            // colorIndex must stay within colors.
            paint.setColor(colors[colorIndex]);
            paint.setAlpha(alpha);
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        }

        /** 记下本圈开始时的位置 */
        public void storeOriginals() {
            startOffset = startTrim;
            endOffset = endTrim;
            rotationOffset = rotation;
        }

        public void resetOriginals() {
            startOffset = 0;
            endOffset = 0;
            rotationOffset = 0;
            startTrim = 0;
            endTrim = 0;
            rotation = 0;
        }

        public void invalidate() {
            drawable.invalidateSelf();
        }
    }

    public final Ring ring;
    public final View parent;
    /** 整体转角（度） */
    public float rotation;
    /** 已转的圈数（0..4） */
    public float rotationCount;
    /** 正在收尾的一圈 */
    public boolean finishingCycle;
    private final Animation animation;
    private final int size;

    public LoadingDrawable(Context context, View parent) {
        this.parent = parent;
        float density = context.getResources().getDisplayMetrics().density;
        // The intrinsic size is 40 dp, e.g. 120 px at density 3.
        size = (int) (SIZE_DP * density);
        ring = new Ring(this);
        // A 2.5 dp stroke on an 8.75 dp radius: 5 px and 17.5 px at density 2.
        ring.strokeWidth = 2.5f * density;
        ring.radius = 8.75 * density;
        animation = new RingAnimation(this, ring);
        // The animation itself runs linearly and repeats forever. The arc's easing comes from
        // startInterpolator and endInterpolator.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new SpinnerAnimationListener(this, ring));
    }

    /** 静止时圆弧的角度（0..1 圈） */
    public void setProgress(float progress) {
        // Progress is in turns, e.g. 0.5 rotates the static arc by 180°.
        ring.rotation = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        // Whole-drawable rotation in degrees, applied on top of ring.rotation. restoreToCount
        // keeps it from leaking into later drawing on the canvas.
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
        ring.draw(canvas, bounds);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // Takes effect on the next draw; unlike setColorFilter, it does not invalidate.
        ring.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return ring.alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ring.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The arc covers only part of the bounds, so the rest is transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        return animation.hasStarted() && !animation.hasEnded();
    }

    @Override
    public void start() {
        animation.reset();
        // Record the current arc first, so the shrink branch animates from where the arc is now.
        ring.storeOriginals();
        if (ring.endTrim != ring.startTrim) {
            // 先把已有的圆弧收回去，再开始正常的循环
            finishingCycle = true;
            animation.setDuration(CYCLE_DURATION / 2);
        } else {
            ring.colorIndex = 0;
            ring.resetOriginals();
            animation.setDuration(CYCLE_DURATION);
        }
        // The animation runs on the parent view; the drawable only changes when the animation
        // invalidates it.
        parent.startAnimation(animation);
    }

    @Override
    public void stop() {
        // Resets rotation and trims to zero, so the next start() takes the full-cycle branch.
        parent.clearAnimation();
        rotation = 0;
        ring.colorIndex = 0;
        ring.resetOriginals();
        invalidateSelf();
    }
}
