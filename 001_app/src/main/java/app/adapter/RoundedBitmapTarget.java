package app.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import f.e.a.s.g.b;

/**
 * Image load target that shows the loaded bitmap on the holder's image view as a rounded drawable.
 */
public class RoundedBitmapTarget extends b  {
    public final CustomerListAdapter.CustomerViewHolder holder;
    public final CustomerListAdapter owner;

    @Override
    public void a(Bitmap resource) {
        // Uses the owner's context resources to wrap the bitmap in a rounded drawable.
        d.g.f.i.b roundedBitmapDrawable = c.a.a.a.a.a(owner.context.getResources(), resource);
        roundedBitmapDrawable.a(true);
        holder.imageView.setImageDrawable(roundedBitmapDrawable);
    }

    public RoundedBitmapTarget(CustomerListAdapter customerListAdapter, ImageView view,CustomerListAdapter.CustomerViewHolder holder1) {
        super(view);
        owner = customerListAdapter;
        holder=holder1;
    }
}
