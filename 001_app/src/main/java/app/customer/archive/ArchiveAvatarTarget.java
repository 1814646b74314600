/*
 * A Glide target that turns a loaded bitmap into a circular drawable and places it in the
 * fragment's photo view.
 */
package app.customer.archive;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class ArchiveAvatarTarget extends BitmapImageViewTarget {
    public final CustomerVisitFragment activity;

    public ArchiveAvatarTarget(final CustomerVisitFragment fragment, ImageView view) {
        super(view);
        activity = fragment;
    }

    @Override
    public void setResource(Bitmap resource) {
        // The host activity supplies the Resources for the drawable, and the result goes on the
        // fragment's photoView rather than through the superclass view.
        RoundedBitmapDrawable circularBitmapDrawable =
                RoundedBitmapDrawableFactory.create(activity.activity.getResources(), resource);
        circularBitmapDrawable.setCircular(true);
        activity.photoView.setImageDrawable(circularBitmapDrawable);
    }
}
