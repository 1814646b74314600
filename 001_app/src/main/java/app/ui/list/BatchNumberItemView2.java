/*
 * Product batch-number list item that fills itself from
 * list_item_product_batch_number_small_category and binds nameView once that layout is attached.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class BatchNumberItemView2 extends CategoryItemView6 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    public BatchNumberItemView2(Context context) {
        super( context );

        // Registration uses the static current notifier, so it is pointed at this view's bus for
        // the call and then put back.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener( (OnViewChangedListener) this );
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        nameView = finder.internalFindViewById( R.id.textProductName );
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById( id );
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag keeps a second onFinishInflate call from adding the layout again; the
        // bus callback assigns nameView before the parent's onFinishInflate runs.
        if (!this.inflated) {
            this.inflated = true;
            inflate( getContext(), R.layout.list_item_product_batch_number_small_category, this );
            this.bus.notifyViewChanged( (HasViews) this );
        }

        super.onFinishInflate();
    }


}
