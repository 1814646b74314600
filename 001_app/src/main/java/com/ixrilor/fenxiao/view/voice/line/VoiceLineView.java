package com.ixrilor.fenxiao.view.voice.line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 语音输入时的音量波形：几条正弦线随时间流动，振幅跟着最近一次的音量（0..100）。
 */
public class VoiceLineView extends View {
    private static final int LINE_COUNT = 3;
    private static final long FRAME_MILLIS = 40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float volume;
    private float phase;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(30, 144, 255));
    }

    /** 当前音量 0..100 */
    public void setVolume(int volume) {
        // Clamped because onDraw scales the amplitude by volume / 100.
        this.volume = Math.max(0, Math.min(100, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is 0, and x / width would divide by zero. Returning here also
        // skips postInvalidateDelayed, so the animation only resumes on the next invalidate, for
        // example from setVolume.
        if (width == 0 || height == 0) {
            return;
        }
        float centerY = height / 2f;
        // The amplitude is at least 2px, so silence still shows a small wave. With height 100 and
        // volume 50 it is (50 - 2) * 0.5 = 24px.
        float amplitude = Math.max(2f, (height / 2f - 2) * volume / 100f);
        for (int line = 0; line < LINE_COUNT; line++) {
            // Each line is smaller than the one before. With 3 lines they get 1, 2/3 and 1/3 of
            // the amplitude.
            float lineAmplitude = amplitude * (LINE_COUNT - line) / LINE_COUNT;
            // Later lines are fainter: alpha 255, 185 and 115.
            paint.setAlpha(255 - line * 70);
            path.reset();
            // Samples every 4px. The last point falls short of width when width is not a multiple
            // of 4.
            for (int x = 0; x <= width; x += 4) {
                // 两端收窄，中间最高
                float edge = (float) Math.sin(Math.PI * x / width);
                // Two full periods across the width. Adding the line index to the phase keeps the
                // lines from overlapping.
                float y = centerY + (float) (lineAmplitude * edge * Math.sin(2 * Math.PI * x / width * 2 + phase + line));
                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
        // Every frame moves the phase on and schedules the next one about 40ms later, roughly 25
        // frames a second, for as long as the view keeps drawing.
        phase += 0.3f;
        postInvalidateDelayed(FRAME_MILLIS);
    }
}
