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
 * Row view for list_item_easy, showing date, week and amount labels.
 */
public final class EasyListItemView extends HorizontalItemView
        implements a, b {

    public EasyListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The injector field is declared below the constructor, but field initializers run before
        // the constructor body, so it is already set here.
        c_2 old = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = old;
    }

    public boolean inflated = false;
    public final c_2 injector = new c_2();

    /**
     * Binds the row's label views once the layout is inflated.
     */
    @Override
    public void a(a finder) {
        this.lblDate = ((TextView) finder.b(R.id.lblDate));
        this.lblWeek = ((TextView) finder.b(R.id.lblWeek));
        this.lblHJJE = ((TextView) finder.b(R.id.lblHJJE));
        this.lblJE = ((TextView) finder.b(R.id.lblJE));
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_easy, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
