package app.ui.list;

import android.graphics.Bitmap;
import android.widget.ImageView;

import f.e.a.s.g.b;

/**
 * Image-load target that shows the loaded bitmap on the owner's picture view as a rounded
 * drawable.
 */
public class BitmapImageTarget extends b {

    public final InfoWindowView owner;

    @Override
    public void a(Bitmap bitmap) {
        d.g.f.i.b circularBitmapDrawable = c.a.a.a.a.a(this.owner.context.getResources(), bitmap);
        // Passes true to a(...) on the drawable built from the loaded bitmap before it is shown.
        circularBitmapDrawable.a(true);
        // Sets the image on owner.pictureView rather than on the view given to the constructor.
        this.owner.pictureView.setImageDrawable(circularBitmapDrawable);
    }

    public BitmapImageTarget(InfoWindowView infoWindowView, ImageView view) {
        super(view);
        this.owner = infoWindowView;
    }
}
