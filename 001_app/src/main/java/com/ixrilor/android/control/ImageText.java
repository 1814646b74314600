package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 图标加文字的按钮（图标在上，文字在下），如“点击重新加载”。
 */
public class ImageText extends LinearLayout {
    public final ImageView imageView;
    public final TextView textView;

    public ImageText(Context context) {
        this(context, null);
    }

    /**
     * The default icon and text set here stay until setImageResource or setText replaces them.
     * Clickable makes the whole block take clicks and pressed state, not just the icon or the
     * text.
     */
    public ImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        imageView = new ImageView(context);
        imageView.setImageResource(android.R.drawable.ic_popup_sync);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setText("点击重新加载");
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }
}
