/*
 * Composite button that inflates its own layout into itself and exposes the title and subtitle
 * text views from that layout. setSubtitle fills in the subtitle, makes it visible and returns the
 * button for chaining.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

public class BackButton extends LinearLayout {
	public TextView title;
	public TextView subtitle;

	public BackButton(Context context) {
		this(context, null);
	}

	public BackButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BackButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Inflating with this as the root attaches the layout's views to this view, which lets the
		// findViewById calls below find them.
		LayoutInflater.from(getContext()).inflate(R.layout.back_button_layout,
				this);

		title = (TextView) findViewById(R.id.tv_backButton_title);
		subtitle = (TextView) findViewById(R.id.tv_backButton_title_sub);
	}

	public BackButton setSubtitle(String subtitle) {
		this.subtitle.setText(subtitle);
		this.subtitle.setVisibility(View.VISIBLE);
		return this;
	}

}
