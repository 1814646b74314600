package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * 带图标的页签按钮（用作 RadioGroup 里的一项）；点右侧图标时回调 OnDrawableRightClickListener。
 */
public class DrawableClickRadioButton extends AppCompatRadioButton {

    /** 点击了右侧图标 */
    public interface OnDrawableRightClickListener {
        void onDrawableRightClick();
    }

    public OnDrawableRightClickListener drawableRightClickListener;

    public DrawableClickRadioButton(Context context) {
        super(context);
    }

    public DrawableClickRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawableRightClickListener(OnDrawableRightClickListener listener) {
        this.drawableRightClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release over the right drawable goes to the listener instead of checking the button.
        if (drawableRightClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Compound drawables come as left, top, right, bottom, so index 2 is the right one.
            Drawable right = getCompoundDrawables()[2];
            // The hit zone is the drawable's bounds width plus the right padding, measured from
            // the right edge over the full height. If the drawable has empty bounds, only the
            // padding counts.
            if (right != null && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                drawableRightClickListener.onDrawableRightClick();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
