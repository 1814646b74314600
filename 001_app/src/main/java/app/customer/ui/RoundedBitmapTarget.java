/*
 * Glide target that shows each loaded bitmap as a circular drawable in the owner's photoImage.
 */
package app.customer.ui;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class RoundedBitmapTarget extends BitmapImageViewTarget {
    public final CustomerEditFragment owner;

    public RoundedBitmapTarget(CustomerEditFragment owner, ImageView view) {
        super(view);
        this.owner = owner;
    }

    @Override
    public void setResource(Bitmap resource) {
        // The drawable is built with the activity's resources so its density matches the screen;
        // setCircular(true) crops it to a circle.
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(owner.activity.getResources(), resource);
        circularBitmapDrawable.setCircular(true);
        // The drawable is set on owner.photoImage, not on the view passed to the constructor.
        owner.photoImage.setImageDrawable(circularBitmapDrawable);
    }
}
