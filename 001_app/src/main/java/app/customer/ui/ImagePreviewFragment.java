/*
 * A fragment holding about-screen widget fields whose reloadData closes it at once through its
 * activity. Its newInstance returns a new AboutFragment, not this class.
 */
package app.customer.ui;

import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.BaseFragment;

public class ImagePreviewFragment extends BaseFragment {

    public ImageView aboutLogo;
    public TextView appName;
    public TextView aboutLabel;
    public TextView copyRight;

    @Override
    public void reloadData() {
        this.activity.closeFragment(false, null, true);
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }
}
