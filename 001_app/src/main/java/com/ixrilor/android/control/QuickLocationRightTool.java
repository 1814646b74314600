/*
 * Draws a vertical column of letters, each in an equal slice of the view's height, and reports
 * touched letters to a listener. dispatchTouchEvent maps the touch's y to a letter index, stores
 * it in selectedIndex and redraws, so onDraw highlights that letter. Lifting the finger sends "up"
 * and clears the selection. The array set through setB drives both the hit mapping and the
 * drawing.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixrilor.fenxiao.R;

public class QuickLocationRightTool extends View {
    /**
     * Starts with a single entry; the same array sizes the touch slices and the drawn rows.
     */
    public String[] letters = new String[]{"#"};
    /**
     * -1 means no letter is highlighted.
     */
    public int selectedIndex = -1;
    public Paint paint = new Paint();
    public OnTouchingLetterChangedListener listener;
    public boolean dimBackground = false;

    public QuickLocationRightTool(Context context) {
        super(context);
    }

    public QuickLocationRightTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickLocationRightTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelected = selectedIndex;
        final OnTouchingLetterChangedListener listenerLett = listener;
        // Index of the slice under the finger. For example, height 260 with 26 letters and y 105
        // gives 105 / 260 * 26 = 10.5, truncated to 10. Touches above or below the view give
        // indexes outside the array, which the checks below ignore.
        final int c = (int) (y / getHeight() * letters.length);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a change of index within range is reported, and only while a listener is
                // set; selectedIndex is left unchanged otherwise.
                if (oldSelected != c && listenerLett != null) {
                    if (c >= 0 && c < letters.length) {
                        String sc = letters[c];
                        listenerLett.onTouchingLetterChanged(sc);
                        selectedIndex = c;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listenerLett != null) {
                    // The literal "up" tells the listener the finger left the bar, as distinct
                    // from any letter.
                    listenerLett.onTouchingLetterChanged("up");
                }
                selectedIndex = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (oldSelected != c && listenerLett != null) {
                    if (c >= 0 && c < letters.length) {
                        String sc = letters[c];
                        listenerLett.onTouchingLetterChanged(sc);
                        selectedIndex = c;
                        invalidate();
                    }
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so this view keeps receiving the whole gesture.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dimBackground) {
            canvas.drawColor(Color.parseColor("#10000000"));
        }

        int height = getHeight();
        int width = getWidth();
        // Each letter's baseline sits at the bottom of its slice; with integer division, leftover
        // pixels stay empty at the bottom.
        int singleHeight = height / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(getResources().getColor(R.color.text_gary_background));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Integer arithmetic: a width of 45 gives 45 / 3 * 2 = 30 as the text size.
            paint.setTextSize(width / 3 * 2);
            paint.setAntiAlias(true);
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // Resetting after each letter keeps the highlight color and fake bold from carrying
            // over to the next one.
            paint.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Replaces the letter array; the new letters appear from the next draw.
     */
    public void setB(String[] letters) {
        this.letters = letters;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.listener = onTouchingLetterChangedListener;
    }
}
