package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * 带图标的页签按钮（用作 RadioGroup 里的一项）。
 */
public class DrawableClickRadioButton extends AppCompatRadioButton {

    public DrawableClickRadioButton(Context context) {
        super(context);
    }

    public DrawableClickRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
