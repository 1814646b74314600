/*
 * Glide bitmap target that shows each loaded bitmap as a circular drawable, built with the owning
 * dialog's resources.
 */
package app.ui.dialog;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class BitmapViewTarget extends BitmapImageViewTarget {
    public final CustomerInfoDialog2 owner;
    public final ImageView imageView;
    /**
     * The first ImageView is given to Glide's superclass as the request target, while the second
     * is kept and is the one setResource draws into.
     */
    public BitmapViewTarget(CustomerInfoDialog2 owner, ImageView imageView, ImageView view) {
        super(imageView);
        this.owner = owner;
        this.imageView = view;
    }

    @Override
    public void setResource(Bitmap resource) {
        // 以圆形图片显示
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(owner.getContext().getResources(), resource);
        drawable.setCircular(true);
        imageView.setImageDrawable(drawable);
    }
}
