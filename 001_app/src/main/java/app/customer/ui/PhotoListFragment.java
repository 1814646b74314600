package app.customer.ui;

import app.dialog.BaseFragment;

/**
 * A screen that lists captured photos. When the camera screen saves new photos for such a
 * source page it calls onDataChanged so the page reloads its list.
 */
public abstract class PhotoListFragment extends BaseFragment {

    /**
     * Reloads the photo list after new photos were saved.
     */
    public abstract void onDataChanged();
}
