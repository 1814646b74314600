/*
 * A linear layout that inflates its own empty-state layout into itself in the constructor and
 * exposes that layout's text view, so callers can read or replace the displayed message.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

/**
 * 空视图
 */
public class LKEmpty extends LinearLayout {

	public TextView messageView;

	public LKEmpty(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		View.inflate(context, R.layout.ll_empty_gone, this);
		messageView = (TextView) findViewById(R.id.text_addProduct_remind);
	}

	public String getMessage() {
		return messageView.getText().toString();
	}

	public void setMessage(CharSequence seq) {
		messageView.setText(seq);
	}

}
