package app.ui.dialog;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One frame of the spinner ring: a normal trim cycle, or a finishing cycle that sweeps back.
 */
public class RingAnimation extends Animation {
	public final LoadingDrawable drawable;
	public final LoadingDrawable.Ring ring;
	public RingAnimation(LoadingDrawable dlg, LoadingDrawable.Ring ring) {
		this.drawable = dlg;
		this.ring = ring;
	}
	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		if (this.drawable.finishingCycle) {
			// Adjust the rotation so the arc always sweeps clockwise from
			// top
			float rotation = (float) (Math.floor(ring.rotationOffset / 0.8f) + 1);
			ring.startTrim = ring.startOffset
					+ (ring.endOffset - ring.startOffset) * interpolatedTime;
			ring.invalidate();

			ring.rotation = ring.rotationOffset
					+ (rotation - ring.rotationOffset) * interpolatedTime;
			ring.invalidate();
		} else {
			// The minProgressArc is calculated from 0 to create an
			// angle that
			// matches the stroke width.
			float minProgressArc = (float) Math.toRadians(ring.strokeWidth / (2 * Math.PI * ring.radius));
			float startingEndTrim = ring.endOffset;
			float startingTrim = ring.startOffset;
			float startingRotation = ring.rotationOffset;

			// Offset the minProgressArc to where the endTrim is
			// located.
			ring.endTrim = startingEndTrim
					+ (0.8f - minProgressArc) * LoadingDrawable.startInterpolator.getInterpolation(interpolatedTime);
			ring.invalidate();
			ring.startTrim = startingTrim + 0.8f * LoadingDrawable.endInterpolator.getInterpolation(interpolatedTime);
			ring.invalidate();

			// Each cycle adds a quarter turn to the ring.
			ring.rotation = startingRotation + 0.25f * interpolatedTime;
			ring.invalidate();
			// Five cycles add up to 720 degrees: 144 per cycle plus 144 for each counted cycle.
			drawable.rotation = (720.0f / 5.0f) * interpolatedTime
					+ (720.0f * (drawable.rotationCount / 5.0f));
			drawable.invalidateSelf();
		}
	}
}
