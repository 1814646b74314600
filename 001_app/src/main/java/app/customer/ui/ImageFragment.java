/*
 * Fragment that holds the state for a paged image view: left and right images, a content layout,
 * page count, selected and maximum index, and a click listener.
 */
package app.customer.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import app.dialog.BaseFragment;

public class ImageFragment extends BaseFragment {
    public int maxIndex;
    public ImageView leftImage;
    public ImageView rightImage;
    public PercentRelativeLayout contentLayout;

    public int pageCount;
    public int selectedIndex;

    public static GuidePageFragment newInstance() {
        return new GuidePageFragment();
    }

    public View.OnClickListener clickListener;

}
