package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Category item for the product exhibition list, binding a name and a tag from its own layout.
 */
public final class ProductExhibitionItemView
        extends PromotionItemView5
        implements a, b {
    public boolean inflated = false;
    public final c_2 injector = new c_2();

    public ProductExhibitionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        c_2 tmpInjector = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = tmpInjector;
    }

    @Override
    public void a(a source) {
        nameText = (TextView) source.b(R.id.tvName);
        // tagText is looked up by the id ivPhoto and cast to TextView, so that id must be a
        // TextView in this layout.
        tagText = (TextView) source.b(R.id.ivPhoto);
    }

    @Override
    public <T extends View> T b(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        // Inflates and injects only once, even if onFinishInflate is called more than once.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_product_exhibition_category, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
