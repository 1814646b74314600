package app.ui.list;

import android.graphics.drawable.Drawable;
import android.text.Html;

import androidx.core.content.ContextCompat;

/**
 * Image getter for the order row's name text: each img tag carries a drawable resource id as its
 * source, which is loaded from the row's context and drawn at its natural size.
 */
public class AttributeChangingInflator implements Html.ImageGetter {
    public final SaleOrderItemView2 row;

    public AttributeChangingInflator(SaleOrderItemView2 row) {
        this.row = row;
    }

    @Override
    public Drawable getDrawable(String source) {
        // source must be a decimal resource id; any other text throws NumberFormatException out of
        // the image getter.
        int id = Integer.parseInt(source);
        Drawable d = ContextCompat.getDrawable(row.getContext(), id);
        // A missing drawable gives the tag no image.
        if (d == null) {
            return null;
        }
        // Html needs drawables with bounds; the intrinsic size is used.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }
}
