/*
 * Tracks how the center of all touch points moves during a multi-finger gesture and tells a
 * GestureListener when a finger lifts. onPointerDown starts tracking, updateTracking compares each
 * event's center with startEvent's center and adds up the deltas, and onPointerUp notifies the
 * listener and resets.
 */
package app.soloader;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public final class MultiTouchGesture extends BaseGestureDetector {

    /**
     * A single zero delta shared by every instance and used when pointer counts differ. It reaches
     * callers through lastDelta, so it must not be modified.
     */
    public static final PointF ZERO_DELTA = new PointF();

    public PointF currentCenter;

    public PointF previousCenter;

    public boolean hasMoved;

    public PointF totalDelta = new PointF();
    public PointF lastDelta = new PointF();

    public final GestureListener listener;

    public static class NoOpGestureListener implements GestureListener {

        @Override
        public void onGestureFinished(MultiTouchGesture multiTouchGesture) {
            // no-op
        }
    }

    public MultiTouchGesture(Context context, GestureListener listener) {
        super(context);

        this.listener = listener;
    }

    @Override
    public void reset() {
        super.reset();

        hasMoved = false;
        totalDelta.x = 0.0F;
        lastDelta.x = 0.0F;
        totalDelta.y = 0.0F;
        lastDelta.y = 0.0F;
    }

    @Override
    public void onPointerDown(int action, MotionEvent event) {
        // 5 is ACTION_POINTER_DOWN. A second finger resets state, copies the event as the start,
        // and marks the gesture aborted if isStartValid rejects it.
        if (action == 5) {
            reset();
            startEvent = MotionEvent.obtain(event);
            startTime = 0L;
            updateTracking(event);
            hasMoved = isStartValid(event);

            if (!hasMoved) {
                aborted = true;
            }
        }
    }

    @Override
    public void updateTracking(MotionEvent event) {
        super.updateTracking(event);

        MotionEvent prevEvent = startEvent;

        currentCenter = TouchUtils.centerOf(event);
        previousCenter = TouchUtils.centerOf(prevEvent);

        PointF delta;
        // When the pointer count changes, the two centers cannot be compared, so the delta is
        // zero. With equal counts, centers (100,100) then (110,95) give a delta of (10,-5).
        if (prevEvent.getPointerCount() != event.getPointerCount()) {
            delta = ZERO_DELTA;
        } else {
            delta = new PointF(
                    currentCenter.x - previousCenter.x,
                    currentCenter.y - previousCenter.y
            );
        }
        lastDelta = delta;
        totalDelta.x += delta.x;
        totalDelta.y += delta.y;
    }

    @Override
    public void onPointerUp(int action, MotionEvent event) {
        // 3 is ACTION_CANCEL, which only resets. 6 is ACTION_POINTER_UP, which takes a final
        // update and notifies the listener only if the start was valid.
        if (action != 3) {
            if (action == 6) {
                updateTracking(event);

                if (hasMoved) listener.onGestureFinished(this);
                reset();
            }
        } else {
            reset();
        }
    }

    public interface GestureListener {
        void onGestureFinished(MultiTouchGesture multiTouchGesture);
    }
}
