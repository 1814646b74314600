package app.customer.ui;

import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.BaseFragment;

public class ImagePreviewFragment extends BaseFragment {

    public ImageView imageView;
    public TextView titleText;
    public TextView subtitleText;
    public TextView hintText;

    @Override
    public void onBackPressed() {
        // Back closes this fragment without passing a result message back.
        this.activity.closeFragment(false, null, true);
    }

    /**
     * Returns an AboutFragment, not an ImagePreviewFragment.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }
}
