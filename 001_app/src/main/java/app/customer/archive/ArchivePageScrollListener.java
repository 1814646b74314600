/*
 * Keeps the fragment's tab radio group in step with the recycler view by checking the tab whose
 * index matches the first visible item each time the scroll state changes.
 */
package app.customer.archive;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ArchivePageScrollListener extends RecyclerView.OnScrollListener {
    public final CustomerVisitFragment activity;

    public ArchivePageScrollListener(final CustomerVisitFragment fragment) {
        activity = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int itemIndex = activity.layoutManager.findFirstVisibleItemPosition();
        RadioGroup group = activity.tabGroup;
        if (group != null) {
            // The flag stays set only for the duration of the setChecked call, which marks this
            // change as coming from scrolling.
            activity.suppressTabChange = true;
            // The child index is taken to equal the item position: if item 2 is first visible, the
            // third radio button is checked.
            RadioButton tabCheck = (RadioButton) group.getChildAt(itemIndex);
            if (!tabCheck.isChecked()) {
                tabCheck.setChecked(true);
            }
            activity.suppressTabChange = false;
        }
    }
}
