/*
 * Fragment for an order detail screen, holding the header text views, a detail ListView backed by
 * DetailAdapter2, a tip line and a gesture helper. The inner touch listener forwards events to the
 * helper's horizontal scroll view.
 */
package app.customer.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.adapter.DetailAdapter2;
import app.dialog.BaseFragment;
import app.data.Row;
import app.ui.list.SalesOrderRow;

public class OrderDetailFragment3 extends BaseFragment {
    public LinearLayout bottomBar;
    public ScrollView scrollContainer;

    public Row recordItem;
    public TextView titleText;
    public TextView priceText;

    public TextView dateText;
    public TextView statusText;
    public TextView nameText;

    public DetailAdapter2 detailAdapter;
    public ListView itemList;

    public SalesOrderRow gestureHelper;
    public TextView tipText;

    /**
     * The declared type is OrderDetailFragment3, but the instance created is a
     * PlanBackDetailFragment.
     */
    public static OrderDetailFragment3 newInstance() {
        return new PlanBackDetailFragment();
    }

    public class DetailTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureHelper.horizontalScrollView.onTouchEvent(event);
            // Returning false leaves the event unconsumed, so the touched view still handles it
            // after the scroll view has seen it.
            return false;
        }
    }

    public void showTip(String text) {
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(text);
    }

    @Override
    public void reloadData() {
        // Calls activity.navigate with false, null and true instead of refetching data in this
        // fragment.
        activity.navigate(false, null, true);
    }
}
