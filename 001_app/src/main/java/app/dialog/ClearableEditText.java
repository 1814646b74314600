/*
 * An EditText that shows its right-hand compound drawable as a clear icon only while it has focus
 * and holds text, and empties itself when that icon is tapped. Focus and text callbacks toggle the
 * icon, and touch handling checks whether a release landed on it.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {
    /**
     * 控件是否有焦点
     */
    public boolean focused;

    /**
     * Keeps the right drawable once seen, so it can be put back after hiding removed it from the
     * compound slots.
     */
    private Drawable mClearDrawable;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Recorded so that onTextChanged only updates the icon while focused.
        this.focused = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
            if (v.isInTouchMode()) {
                v.performClick();
            }
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Compound drawables come as left, top, right, bottom, so index 2 is the clear icon.
            Drawable drawable = getCompoundDrawables()[2];
            //如果右边没有图片，不再处理
            if (drawable == null) {
                return super.onTouchEvent(event);
            }
            //判断触摸点是否在水平范围内
            boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight())) &&
                    (event.getX() < ((getWidth() - getPaddingRight())));
            if (isInnerWidth) {
                this.setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 设置右侧的删除图标是否可见
     */
    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // When hidden the slot is null, so the cached drawable is kept rather than overwritten.
        if (drawables[2] != null) {
            mClearDrawable = drawables[2];
        }
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
