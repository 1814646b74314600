package app.ui.dialog;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.util.graphics.RoundedDrawableHelper;

import f.e.a.s.g.b;

/**
 * Glide-style target that shows the loaded bitmap as a rounded drawable on the given view.
 */
public class BitmapViewTarget extends b {
    public final SaleDetailFragment owner;
    public final ImageView imageView;
    /**
     * The super class receives imageView, but drawing goes to view. Callers pass the same view for
     * both.
     */
    public BitmapViewTarget(SaleDetailFragment owner, ImageView imageView, ImageView view) {
        super(imageView);
        this.owner = owner;
        this.imageView = view;
    }

    @Override
    public void a(Bitmap resource) {
        // 以圆形图片显示
        d.g.f.i.b drawable = RoundedDrawableHelper.createRounded(owner.getContext().getResources(), resource);
        drawable.a(true);
        imageView.setImageDrawable(drawable);
    }
}
