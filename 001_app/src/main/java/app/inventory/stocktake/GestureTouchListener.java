/*
 * Forwards every touch on a view to the picker fragment's gesture detector and returns false, so
 * the view's own touch handling still runs.
 */
package app.inventory.stocktake;

import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    public final PickerFragment fragment;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        this.fragment.gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    public GestureTouchListener(PickerFragment pickerFragment) {
        this.fragment = pickerFragment;
    }
}
