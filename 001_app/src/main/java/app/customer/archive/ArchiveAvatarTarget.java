package app.customer.archive;

import android.graphics.Bitmap;
import android.widget.ImageView;

import f.e.a.s.g.b;

/**
 * Image target that shows the loaded avatar as a circular drawable.
 */
public class ArchiveAvatarTarget extends b {
    public final CustomerVisitFragment activity;

    public ArchiveAvatarTarget(final CustomerVisitFragment fragment, ImageView view) {
        super(view);
        activity = fragment;
    }

    @Override
    public void a(Bitmap resource) {
        d.g.f.i.b circularBitmapDrawable =
                c.a.a.a.a.a(activity.activity.getResources(), resource);
        // Enables anti-aliasing so the circular edge is smooth.
        circularBitmapDrawable.a(true);
        activity.photoView.setImageDrawable(circularBitmapDrawable);
    }
}
