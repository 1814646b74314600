/*
 * Advances a loading ring between animation cycles. On each repeat it records where the arc ended
 * as the next cycle's starting offsets and moves to the next colour. It then either ends a
 * finishing cycle or counts the repeat.
 */
package app.ui.dialog;

import android.view.animation.Animation;

public class SpinnerAnimationListener implements Animation.AnimationListener {
	public final LoadingDrawable drawable;
	public final LoadingDrawable.Ring ring;
	public SpinnerAnimationListener(LoadingDrawable dlg, LoadingDrawable.Ring ring) {
		this.drawable = dlg;
		this.ring = ring;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		drawable.rotationCount = 0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		ring.startOffset = ring.startTrim;
		ring.endOffset = ring.endTrim;
		ring.rotationOffset = ring.rotation;
		// Wraps through the colours; with three colours, index 2 goes back to 0.
		ring.colorIndex = (ring.colorIndex + 1) % ring.colors.length;
		ring.startTrim = ring.endTrim;
		ring.invalidate();

		if (drawable.finishingCycle) {
			drawable.finishingCycle = false;
			animation.setDuration(1333);
			if (ring.needsReset) {
				ring.needsReset = false;
				ring.invalidate();
			}
		} else {
			// The count runs from 0 to 4 and back to 0; RingAnimation adds 720 × count / 5
			// degrees, so five repeats make two full turns.
			drawable.rotationCount = (drawable.rotationCount + 1)
					% (5.0f);
		}
	}
}
