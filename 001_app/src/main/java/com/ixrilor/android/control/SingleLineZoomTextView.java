/*
 * Shrinks a text view's font size one pixel at a time until its text fits on one line within the
 * view's usable width. onDraw measures the text with its own Paint and compares it against the
 * width left after padding and compound drawables, then applies the resulting size in pixels. An
 * optional lower bound is switched on by limitToMinimum and valued by minimumTextSize. Both come
 * from XML attributes in the two-argument constructor or from the setters.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.ixrilor.fenxiao.R;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 使文字自动缩小单行显示到宽度范围
 *
 */
public class SingleLineZoomTextView extends AppCompatTextView {

    public boolean limitToMinimum = false;
    /**
     * Compared with getTextSize, so it is in pixels.
     */
    public float minimumTextSize = 15f;
    public Paint paint;

    public SingleLineZoomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
    }

    public SingleLineZoomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();

        // Only this constructor reads the two custom attributes; a minimum attribute that has no
        // float value falls back to 0.
        if (attrs != null) {
            int count = attrs.getAttributeCount();
            for (int i = 0; i < count; i++) {
                int id = attrs.getAttributeNameResource(i);
                switch (id) {
                    case R.attr.isSetMinimumNarrow:
                        limitToMinimum = attrs.getAttributeBooleanValue(i, false);
                        break;
                    case R.attr.setMinimumNarrow:
                        minimumTextSize = attrs.getAttributeFloatValue(i, 0f);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public SingleLineZoomTextView(Context context) {
        super(context);
        paint = new Paint();
    }

    /**
     * Measures with the separate paint, which has only its text size set, so widths can differ
     * from those of the TextView's own paint.
     */
    public final float measureTextWidth(float textSize, String text) {
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        if (width > 0) {
            float textSize = this.getTextSize();
            Drawable[] drawables = this.getCompoundDrawables();
            int zoneDrawableWidth = 0;
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    zoneDrawableWidth += drawable.getBounds().width();
                }
            }
            // Width left for text after both paddings, one compound drawable padding and the
            // bounds widths of all non-null compound drawables.
            int availableZoneWidth = this.getWidth() - this.getPaddingLeft()
                    - this.getPaddingRight() - this.getCompoundDrawablePadding()
                    - zoneDrawableWidth;

            float singleLineWidth = this.measureTextWidth(textSize, this.getText().toString());
            if (this.limitToMinimum) {
                // Stops once the text fits or the size has reached the minimum. Starting at 40
                // with a minimum of 15, the size drops 40, 39 and so on, and stops at 15 even if
                // the text is still too wide.
                while (singleLineWidth > availableZoneWidth && !(textSize <= minimumTextSize)) {
                    paint.setTextSize(--textSize);
                    singleLineWidth = this.measureTextWidth(textSize, this.getText().toString());
                }
            } else {
                // With no lower limit, the loop stops once the text fits or one more step would
                // leave no positive text size.
                while (singleLineWidth > availableZoneWidth && textSize - 1 > 0) {
                    paint.setTextSize(--textSize);
                    singleLineWidth = this.measureTextWidth(textSize, this.getText().toString());
                }
            }
            // The new size is set after this draw has already painted, so it shows from the
            // following draw.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        }
    }

    /**
     * Overloaded by parameter type: the boolean version turns the lower bound on or off, and the
     * float version sets its value.
     */
    public void setSetMinimumNarrow(boolean isSetMinimumNarrow) {
        this.limitToMinimum = isSetMinimumNarrow;
    }

    public float getSetMinimumNarrow() {
        return minimumTextSize;
    }

    public void setSetMinimumNarrow(float setMinimumNarrow) {
        this.minimumTextSize = setMinimumNarrow;
    }
}
