package com.ixrilor.android.util.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度（录像计时）：外圈按进度画弧，中间显示文字。进度 0..max。
 */
public class CircleProgressBar extends View {
    public int max = 100;
    public int progress;
    public String text = "";

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.argb(80, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    /** 设定进度和中间的文字 */
    public void setProgress(int progress, String text) {
        // Clamped to 0..max so the arc never sweeps more than one full circle. With max 100, a
        // progress of 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(max, progress));
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so it is inset by half its width to stay
        // inside the view. A 4dp stroke at density 2 is 8px, giving a 4px inset.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, trackPaint);
        // The arc starts at -90 degrees (the top) and sweeps clockwise. A progress of 25 out of
        // 100 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, 360f * progress / max, false, arcPaint);
        // ascent is negative, so this moves the baseline down by half the glyph height and centres
        // the text vertically.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }
}
