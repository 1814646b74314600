package app.ui.binding;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Root with two images, an inner item layout (clItem, kept as detailLayout) and three text views,
 * stored in argument order.
 */
public final class ImageTextGridBinding {
    public final ConstraintLayout rootLayout;

    public final ImageView firstImage;

    public final ImageView secondImage;

    public final ConstraintLayout detailLayout;

    public final TextView firstText;

    public final TextView secondText;

    public final TextView thirdText;

    public ImageTextGridBinding(ConstraintLayout constraintLayout, ImageView imageView, ImageView imageView2, ConstraintLayout clItem, TextView textView, TextView textView2, TextView textView3) {
        this.rootLayout = constraintLayout;
        this.firstImage = imageView;
        this.secondImage = imageView2;
        this.detailLayout = clItem;
        this.firstText = textView;
        this.secondText = textView2;
        this.thirdText = textView3;
    }
}
