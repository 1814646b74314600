/*
 * Holds the views of a row that has two images, a detail layout and three text views under a
 * ConstraintLayout root, either passed directly to the constructor or found by id in bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

public final class ImageTextGridBinding {
    public final ConstraintLayout rootLayout;

    public final ImageView firstImage;

    public final ImageView secondImage;

    public final ConstraintLayout detailLayout;

    public final TextView firstText;

    public final TextView secondText;

    public final TextView thirdText;

    public ImageTextGridBinding(ConstraintLayout constraintLayout, ImageView firstImage, ImageView secondImage, ConstraintLayout clItem, TextView firstText, TextView secondText, TextView thirdText) {
        this.rootLayout = constraintLayout;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
        this.detailLayout = clItem;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    /**
     * Binds a root inflated from R.layout.uc_help_video_list_item_video; the root itself must be
     * the ConstraintLayout, and each view id must be present.
     */
    public static ImageTextGridBinding bind(View root) {
        // ids and names are parallel arrays: names[i] is the label reported when ids[i] is not
        // found, so a new view must be added to both at the same index.
        int[] ids = {R.id.firstImage, R.id.secondImage, R.id.detailLayout, R.id.firstText, R.id.secondText, R.id.thirdText};
        String[] names = {"firstImage", "secondImage", "detailLayout", "firstText", "secondText", "thirdText"};
        View[] views = new View[ids.length];
        // Views are looked up in array order, and the first missing one ends the loop; if
        // secondImage is absent, i is 1 and the message ends with secondImage.
        for (int i = 0; i < ids.length; i++) {
            views[i] = root.findViewById(ids[i]);
            if (views[i] == null) {
                throw new NullPointerException("Missing required view with ID: ".concat(names[i]));
            }
        }
        // Casts go by index, so views[2] must be a ConstraintLayout and views[3] to views[5] must
        // be TextViews; a view of another type under one of these ids throws ClassCastException
        // here.
        return new ImageTextGridBinding((ConstraintLayout) root, (ImageView) views[0], (ImageView) views[1],
                (ConstraintLayout) views[2], (TextView) views[3], (TextView) views[4], (TextView) views[5]);
    }
}
