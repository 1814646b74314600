/*
 * Draws the image's drawable rotated around the view's centre by the public rotation field, in
 * degrees.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassView extends ImageView {
	public float rotation = 0;
	public Drawable arrowDrawable = null;

	public CompassView(Context context) {
		super(context);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The drawable and its bounds are taken once, on the first draw, from the size at that
		// moment. Later changes to the image or the size are not picked up.
		if (this.arrowDrawable == null) {
			this.arrowDrawable = getDrawable();
			this.arrowDrawable.setBounds(0, 0, getWidth(), getHeight());
		}

		// save and restore confine the rotation to this drawable, so later drawing on the canvas
		// is not rotated.
		canvas.save();

		canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);

		arrowDrawable.draw(canvas);

		canvas.restore();
	}
}
