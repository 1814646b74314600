/*
 * A custom view that draws a horizontal slider with ratingCount ticks and a text label above each
 * tick, and lets the user pick a tick by touch. onMeasure computes the shared geometry fields
 * (leftOffset, topOffset, stepWidth, trackY), which both onDraw and onTouchEvent read, so they
 * depend on a measure pass having run first. A touch near a tick sets rating and redraws. When a
 * listener is set, the touch also stores the tick index under "fontScalePoint" in the
 * application's preferences.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixrilor.fenxiao.application.CurrentApplication;

public class TextRatingBar extends View {
    /**
     * onDraw indexes this array from 0 to ratingCount - 1, so it needs at least ratingCount
     * entries.
     */
    public String[] labels = new String[]{"小","中","大","超大"};
    public int leftOffset, topOffset, trackY, stepWidth;

    public Paint paint = new Paint();
    public RatingListener ratingListener = null;

    /**
     * rating is a tick index from 0 to ratingCount - 1. tickHalfHeight is how many pixels each
     * tick extends above and below the track.
     */
    public int ratingCount = 4, rating = 0, tickHalfHeight = 3;

    public TextRatingBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The side margin is the average of the horizontal padding, falling back to 10 when that
        // is zero. topOffset is the label baseline, falling back to 40.
        this.leftOffset = (this.getPaddingLeft() + this.getPaddingRight()) / 2;
        if (this.leftOffset == 0) {
            leftOffset = 10;
        }
        this.topOffset = this.getPaddingTop();
        if (this.topOffset <= 0) {
            this.topOffset = 40;
        }

        int width;
        int height;

        //Measure Width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = 60;
        } else {
            //Be whatever you want
            width = widthSize;
        }
        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = 60;
        } else {
            //Be whatever you want
            height = heightSize;
        }
        //MUST CALL THIS
        setMeasuredDimension(width, height);

        // For example, a measured width of 500 with no horizontal padding gives leftOffset 10 and
        // stepWidth (500 - 20) / 3 = 160, which puts the ticks at x = 10, 170, 330 and 490.
        this.stepWidth =
                (this.getMeasuredWidth() - this.leftOffset*2) / (this.ratingCount - 1);
        // The track geometry is taken from the size set just above.
        this.trackY = this.getMeasuredHeight() - this.getPaddingBottom();
    }

    public RatingListener getRatingListener() {
        return ratingListener;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        paint.setStrokeWidth(2);

        paint.setColor(Color.RED);
        // Red segment from the first tick up to the selected tick, drawn before the ticks and
        // labels.
        canvas.drawLine(this.leftOffset, this.trackY,
                this.leftOffset + (this.rating * this.stepWidth), this.trackY, paint);

        // Draw ticks
        for (int i = 0; i < this.ratingCount; i++) {
            paint.setColor(Color.RED);
            canvas.drawLine(this.leftOffset + this.stepWidth * i, this.trackY - this.tickHalfHeight,
                    this.leftOffset + this.stepWidth * i, this.trackY + this.tickHalfHeight, paint);

            if (this.rating == i) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.BLACK);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(30);
            // Each label is centred horizontally on its tick, with its baseline at topOffset.
            canvas.drawText(this.labels[i],
                    this.leftOffset + this.stepWidth * i, this.topOffset, paint);
        }

        // Gray segment from the selected tick to the last tick. The thumb circle drawn next reuses
        // this gray paint.
        paint.setColor(Color.GRAY);
        canvas.drawLine(this.leftOffset + this.rating * this.stepWidth, this.trackY,
                this.leftOffset + (this.ratingCount - 1) * this.stepWidth, this.trackY, paint);

        canvas.drawCircle(this.leftOffset + this.rating * this.stepWidth,
                this.trackY, 10, paint);
    }

    /**
     * The value is not clamped; it feeds the x positions in onDraw directly.
     */
    public void setRating(int rating) {
        this.rating = rating;
        this.invalidate();
    }

    public void setRatingListener(RatingListener ratingListener) {
        this.ratingListener = ratingListener;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both DOWN and MOVE pick a tick, so dragging keeps updating the selection.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            for (int i = 0; i < this.ratingCount; i++) {
                int dx = this.leftOffset + this.stepWidth * i;
                float difference = dx - x;
                // The first tick within 100 px wins. With ticks at 170 and 330, a touch at x = 250
                // is within 80 of both, and tick 1 is chosen because the loop breaks.
                if (Math.abs(difference) < 100) {
                    Log.d("TextRatingBar", "onTouchEvent: " + difference);
                    this.setRating(i);
                    // The listener is not called here; its presence only gates the preference
                    // write.
                    if (this.ratingListener != null) {
                        // Persist the selected font scale point
                        if (CurrentApplication.getInstance().preferences.getInt("fontScalePoint", 1) != i) {
                            CurrentApplication.getInstance().preferences.edit().putInt("fontScalePoint", i).apply();
                        }
                    }
                    break;
                }
            }
            // True is returned for every action, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
        return true;
    }

    /**
     * The interface declares no methods.
     */
    public interface RatingListener {
    }
}
