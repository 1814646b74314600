/*
 * Checkbox drawn entirely from bitmaps: a green or white track scaled to a 1.64 width-to-height
 * ratio and a square thumb in a normal or pressed look, with its own checked field instead of the
 * parent's state. A drag moves the thumb and, on release, animates it to the side it last settled
 * on; a short, small tap animates it to the opposite end. The animation advances in fixed 16 ms
 * steps through a Handler until the thumb reaches an end, and only then does setChecked commit the
 * state and notify both listeners.
 */
package com.ixrilor.fenxiao.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.ixrilor.fenxiao.R;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.shared.core.Styleable;

public class UISwitchButton extends AppCompatCheckBox {

    /**
     * Layer opacity used by onDraw: 255 when enabled, 85 when disabled.
     */
    public int alpha = 255;
    /**
     * Starts true, so a new switch is drawn checked, with the thumb at maxPosition.
     */
    public boolean checked = true;
    /**
     * Longest press, in ms, still treated as a tap: the tap timeout plus the pressed-state
     * duration.
     */
    public int longPressTimeout;
    public int touchSlop;

    public Bitmap checkedBitmap;
    public Bitmap uncheckedBitmap;
    public Bitmap normalThumb;
    public Bitmap pressedThumb;

    public Bitmap currentThumb;
    public Bitmap currentBackground;

    public float thumbWidth;
    public float viewWidth;
    public float viewHeight;
    /**
     * Right-most thumb offset, the track width minus the thumb width; minPosition is 0.
     */
    public float maxPosition;
    public float minPosition;
    public float thumbPosition;
    public Paint paint;

    public float animPosition;
    /**
     * Signed speed in pixels per second; a positive value moves the thumb toward maxPosition.
     */
    public float animSpeed;
    public boolean isAnimating;
    /**
     * 350 dp per second in pixels, rounded; at density 2.0 that is (int) 700.5 = 700.
     */
    public float animSpeedBase;

    public float touchDownX;
    public float touchDownY;
    public RectF bounds;
    public float startPosition;
    /**
     * Where a drag will settle: true once the thumb has passed the midpoint, recomputed on each
     * move event.
     */
    public boolean checkedOnRelease;

    public OnCheckedChangeListener checkedChangeListener;
    public OnCheckedChangeListener widgetCheckedChangeListener;

    /**
     * Blocks re-entrant notification when a listener calls setChecked from onCheckedChanged; the
     * nested change still updates state and drawing but notifies no one.
     */
    public boolean isNotifying;
    //驱动动画帧的Handler
    public Handler animHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 1000 are handled, and their obj must be a Runnable; here
            // each one is an animation frame.
            if (msg.what == 1000) {
                if (msg.obj != null) {
                    ((Runnable) msg.obj).run();
                }
            }
        }
    };

    public UISwitchButton(Context context) {
        this(context, null);
    }

    public UISwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public UISwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setColor(Color.WHITE);

        final Resources res = context.getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.SwitchButton);
        int viewWidth = typedArray.getDimensionPixelSize(1, 0);
        int viewHeight = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
        // 默认82 x 50
        if (viewWidth <= 0 || viewHeight <= 0) {
            viewWidth = (int) (1.64f * 50);
            viewHeight = 50;
        } else if ((float) viewWidth / viewHeight > 1.64f) {
            viewWidth = (int) (1.64f * viewHeight);
        } else if ((float) viewWidth / viewHeight < 1.64f) {
            viewHeight = (int) (viewWidth / 1.64f);
        }
        int tapTimeout = ViewConfiguration.getTapTimeout();
        longPressTimeout = tapTimeout + ViewConfiguration.getPressedStateDuration();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        checkedBitmap = BitmapFactory.decodeResource(res, R.drawable.switch_btn_bg_green);
        uncheckedBitmap = BitmapFactory.decodeResource(res, R.drawable.switch_btn_bg_white);
        normalThumb = BitmapFactory.decodeResource(res, R.drawable.switch_btn_normal);
        pressedThumb = BitmapFactory.decodeResource(res, R.drawable.switch_btn_pressed);
        checkedBitmap = Bitmap.createScaledBitmap(checkedBitmap, viewWidth, viewHeight, true);
        uncheckedBitmap = Bitmap.createScaledBitmap(uncheckedBitmap, viewWidth, viewHeight, true);

        // Thumbs are square and as tall as the track, so thumbWidth equals the track height.
        normalThumb = Bitmap.createScaledBitmap(normalThumb, viewHeight, viewHeight, true);
        pressedThumb = Bitmap.createScaledBitmap(pressedThumb, viewHeight, viewHeight, true);
        currentThumb = normalThumb;
        currentBackground = checked ? checkedBitmap : uncheckedBitmap;
        // The final size comes from the scaled bitmap, which is what onMeasure reports; for a 164
        // x 100 track with a 100-pixel thumb, maxPosition is 64.
        this.viewWidth = checkedBitmap.getWidth();
        this.viewHeight = checkedBitmap.getHeight();
        thumbWidth = normalThumb.getWidth();
        minPosition = 0;
        maxPosition = this.viewWidth - thumbWidth;
        thumbPosition = checked ? maxPosition : minPosition;
        float mDensity = res.getDisplayMetrics().density;
        animSpeedBase = (int) ((350 * mDensity) + 0.5f);
        bounds = new RectF(0, 0, this.viewWidth, this.viewHeight);
    }

    public boolean isChecked() {
        return checked;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDraw(Canvas canvas) {
        // Drawing into a layer with alpha fades the track and thumb together when the view is
        // disabled.
        canvas.saveLayerAlpha(bounds, alpha, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(currentBackground, 0, 0, paint);
        canvas.drawBitmap(currentThumb, thumbPosition, 0, paint);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always reports the bitmap size.
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        float dx = Math.abs(x - touchDownX);
        float dy = Math.abs(y - touchDownY);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Keeps the parent from taking over the gesture while the thumb is being touched.
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                touchDownX = x;
                touchDownY = y;
                currentThumb = pressedThumb;
                // A drag always starts from the end that matches the committed state.
                startPosition = checked ? maxPosition : minPosition;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                long eventTime = event.getEventTime() - event.getDownTime();
                // The thumb follows the finger's offset from the down point, clamped to the range
                // from minPosition to maxPosition.
                thumbPosition = startPosition + event.getX() - touchDownX;
                if (thumbPosition >= maxPosition) {
                    thumbPosition = maxPosition;
                }
                if (thumbPosition <= minPosition) {
                    thumbPosition = minPosition;
                }
                // Example with a 164-wide track and a 100-wide thumb: the threshold is 82 - 50 =
                // 32, so a thumb released at 40 settles on checked.
                checkedOnRelease = thumbPosition > (viewWidth / 2f - thumbWidth / 2f);
                break;
            }
            case MotionEvent.ACTION_UP: {
                currentThumb = normalThumb;
                long eventTime = event.getEventTime() - event.getDownTime();
                // A tap needs both offsets below touchSlop and a duration below longPressTimeout;
                // it toggles through performClick, posted to the message queue, or called directly
                // if posting fails.
                if (dy < touchSlop && dx < touchSlop && eventTime < longPressTimeout) {
                    if (clickTask == null) {
                        clickTask = new ClickRunnable();
                    }
                    if (!post(clickTask)) {
                        performClick();
                    }
                } else {
                    // Any other release animates to the side chosen on the last move event; a
                    // release with no move event uses whatever value checkedOnRelease already
                    // held.
                    startAnimation(checkedOnRelease);
                }
                break;
            }
        }
        invalidate();
        // The return value only says whether the event is consumed; the handling above runs
        // whether or not the view is enabled.
        return isEnabled();
    }

    public class ClickRunnable implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    public ClickRunnable clickTask;

    public boolean performClick() {
        // A click never flips checked directly; the animation commits the new state when the thumb
        // reaches an end.
        startAnimation(!checked);
        return true;
    }

    public void setChecked(boolean checked) {
        // Setting the current state again does nothing, so no listener is called.
        if (this.checked != checked) {
            this.checked = checked;
            thumbPosition = checked ? maxPosition : minPosition;
            currentBackground = checked ? checkedBitmap : uncheckedBitmap;
            invalidate();
            if (isNotifying) {
                return;
            }
            isNotifying = true;
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
            if (widgetCheckedChangeListener != null) {
                widgetCheckedChangeListener.onCheckedChanged(this, this.checked);
            }
            isNotifying = false;
        }
    }

    public void setEnabled(boolean enabled) {
        alpha = enabled ? 255 : 85;
        super.setEnabled(enabled);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        widgetCheckedChangeListener = listener;
    }

    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Commits the state 10 ms later through the view's message queue rather than inside the
     * animation step.
     */
    private void setCheckedDelayed(final boolean checked) {
        postDelayed(new Runnable() {
            public void run() {
                setChecked(checked);
            }
        }, 10);
    }

    /**
     * Starts from the current thumb position, so an animation begun after a drag continues from
     * where the finger left the thumb.
     */
    public final void startAnimation(boolean checked) {
        isAnimating = true;
        animSpeed = checked ? animSpeedBase : -animSpeedBase;
        animPosition = thumbPosition;
        AnimationRunnable animator = new AnimationRunnable();
        animator.run(); //立即执行第一帧,不等待延时
    }

    public final class AnimationRunnable implements Runnable {
        public void run() {
            // Stops rescheduling once animateStep has cleared isAnimating at an end.
            if (!isAnimating) {
                return;
            }
            animateStep(UISwitchButton.this);

            // 16ms后通过Handler再次执行
            Message msg = new Message();
            msg.what = 1000;
            msg.obj = this;
            animHandler.sendMessageDelayed(msg, 16);
        }
    }

    public static void animateStep(UISwitchButton mSwitchButton) {
        boolean animating = true;
        float dt = 16f;
        // Each frame moves by speed times 16 ms; at 700 px/s that is 11.2 px, so crossing 64
        // pixels takes six frames.
        float position = mSwitchButton.animPosition + mSwitchButton.animSpeed * dt / 1000f;
        mSwitchButton.animPosition = position;
        // Reaching or passing either end clamps the thumb there, stops the animation and schedules
        // the matching checked state.
        if (position <= mSwitchButton.minPosition) {
            animating = false;
            mSwitchButton.animPosition = mSwitchButton.minPosition;
            mSwitchButton.setCheckedDelayed(false);
        } else if (position >= mSwitchButton.maxPosition) {
            animating = false;
            mSwitchButton.animPosition = mSwitchButton.maxPosition;
            mSwitchButton.setCheckedDelayed(true);
        }
        mSwitchButton.isAnimating = animating;

        mSwitchButton.thumbPosition = mSwitchButton.animPosition;
        mSwitchButton.invalidate();
    }

}
