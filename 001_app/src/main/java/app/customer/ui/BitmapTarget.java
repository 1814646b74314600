/*
 * Glide bitmap target that turns the loaded bitmap into a circular drawable, built with resources
 * from the owner's activity, and sets it on the owner's centerIcon instead of going through the
 * base class's own setter.
 */
package app.customer.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class BitmapTarget extends BitmapImageViewTarget {
  public final LocateFragment owner;

  public BitmapTarget(final LocateFragment owner, final ImageView view) {
    super(view);
    this.owner = owner;
  }

  @Override
  public void setResource(final Bitmap bitmap) {
    final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(this.owner.activity.getResources(), bitmap);
    drawable.setCircular(true);
    this.owner.centerIcon.setImageDrawable(drawable);
  }
}
