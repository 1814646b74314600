/*
 * Draws a filled circle near the top-right of a radio button, on top of its normal drawing, while
 * tipVisible is set; setTipVisibility toggles it and requests a redraw.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixrilor.fenxiao.R;

import androidx.appcompat.widget.AppCompatRadioButton;

public class RedTipRadioButton extends AppCompatRadioButton {

    public boolean tipVisible = false;

    public Paint paint = new Paint();

    public RedTipRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RedTipRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedTipRadioButton(Context context) {
        super(context);
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel by adding 0.5
     * before truncation.
     */
    public final int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.tipVisible) {
            int width = this.getWidth();
            int rightPadding = this.getPaddingRight();
            // The circle is inset from the right edge by a quarter of the width or by the right
            // padding, whichever is larger, plus 8dp. For width 200, padding 20 and density 2: cx
            // = 200 - 50 - 16 = 134, cy = 10, radius 10.
            int side = Math.max(width / 4, rightPadding);
            paint.reset();
            paint.setColor(getResources().getColor(R.color.pd_kui));
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            int cx = width - side - dpToPx(8);
            int cy = dpToPx(5);
            canvas.drawCircle(cx, cy, dpToPx(5), paint);
        }
    }

    public void setTipVisibility(boolean visible) {
        this.tipVisible = visible;
        this.invalidate();
    }
}
