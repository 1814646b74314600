/*
 * Glide target that shows each loaded bitmap as a circular drawable in the picture view of an
 * InfoWindowView.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class BitmapImageTarget extends BitmapImageViewTarget {

    public final InfoWindowView owner;

    /**
     * Draws into owner.pictureView, not into the view given to the constructor, so it shows the
     * image only where the owner's picture view is. Resources for the drawable come from
     * owner.context.
     */
    @Override
    protected void setResource(Bitmap bitmap) {
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(this.owner.context.getResources(), bitmap);
        // The drawable built from the loaded bitmap is made circular before it is shown.
        circularBitmapDrawable.setCircular(true);
        this.owner.pictureView.setImageDrawable(circularBitmapDrawable);
    }

    public BitmapImageTarget(InfoWindowView infoWindowView, ImageView view) {
        super(view);
        this.owner = infoWindowView;
    }
}
