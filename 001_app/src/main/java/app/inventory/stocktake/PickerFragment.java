/*
 * Holds the state of a two-tab result list: two tables, the selected tab index and the shared
 * adapter. A horizontal fling, detected through gestureDetector, checks the other tab's radio
 * button.
 */
package app.inventory.stocktake;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.adapter.SelectableCellAdapter;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.GuidHelper;

import java.util.UUID;

public class PickerFragment extends BaseFragment {
    public SelectableCellAdapter adapter;
    public ListView resultList;
    public RadioGroup typeGroup;
    public Table firstData = null;
    public Table secondData = null;
    /**
     * sessionId starts as the empty GUID.
     */
    public UUID sessionId = GuidHelper.emptyGuid();
    /**
     * With a threshold of 0, any non-zero horizontal distance is enough for a fling to switch
     * tabs.
     */
    public long flingThreshold = 0;
    /**
     * Index of the checked radio button; 0 shows firstData and 1 shows secondData.
     */
    public int selectedType = 0;
    public GestureDetector gestureDetector;
    public GestureDetector.OnGestureListener gestureListener = new FlingListener();

    // A horizontal fling switches to the other type tab.
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        public FlingListener() {
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            // A fling counts only if it is mostly horizontal. For example, dx 120, vx -900 and vy
            // 200 switch tabs, while vx 100 and vy 400 fall through to the default handling.
            if (Math.abs(motionEvent.getX() - motionEvent2.getX()) > PickerFragment.this.flingThreshold && Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 0.0f) {
                PickerFragment fragment = PickerFragment.this;
                // Toggles between indices 0 and 1, so a fling in either direction goes to the
                // other tab.
                d.t.JsonUtil.checkRadio(fragment.typeGroup, fragment.selectedType == 0 ? 1 : 0);
                return true;
            }
            return super.onFling(motionEvent, motionEvent2, velocityX, velocityY);
        }
    }

    /**
     * Returns a KhpdDetailFragment, which the query list pushes with the chosen row's ID.
     */
    public static KhpdDetailFragment newInstance() {
        return new KhpdDetailFragment();
    }
}
