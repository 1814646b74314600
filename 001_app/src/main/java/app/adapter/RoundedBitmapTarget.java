/*
 * Glide target that shows a loaded bitmap as a circle in a CustomerListAdapter row. setResource
 * wraps the bitmap in a circular RoundedBitmapDrawable built with the owning adapter's resources
 * and places it on the holder's photoView.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class RoundedBitmapTarget extends BitmapImageViewTarget {
    public final CustomerListAdapter.CustomerViewHolder holder;
    public final CustomerListAdapter owner;

    @Override
    protected void setResource(Bitmap resource) {
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(owner.context.getResources(), resource);
        roundedBitmapDrawable.setCircular(true);
        // The drawable is set on holder.photoView directly, not through the ImageView passed to
        // the base class.
        holder.photoView.setImageDrawable(roundedBitmapDrawable);
    }

    public RoundedBitmapTarget(CustomerListAdapter customerListAdapter, ImageView view,CustomerListAdapter.CustomerViewHolder holder1) {
        super(view);
        owner = customerListAdapter;
        holder=holder1;
    }
}
