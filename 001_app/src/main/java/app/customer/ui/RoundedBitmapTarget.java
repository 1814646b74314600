package app.customer.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import f.e.a.s.g.b;

public class RoundedBitmapTarget extends b {
    public final CustomerEditFragment owner;

    public RoundedBitmapTarget(CustomerEditFragment owner, ImageView view) {
        super(view);
        this.owner = owner;
    }

    @Override
    public void a(Bitmap resource) {
        // Wraps the loaded bitmap in a drawable and enables its circular option before showing it
        // as the photo.
        d.g.f.i.b circularBitmapDrawable = c.a.a.a.a.a(owner.activity.getResources(), resource);
        circularBitmapDrawable.a(true);
        owner.photoImage.setImageDrawable(circularBitmapDrawable);
    }
}
