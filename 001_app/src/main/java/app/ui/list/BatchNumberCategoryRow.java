/*
 * Row view that inflates the batch-number category layout into itself on the first
 * onFinishInflate. It then binds nameText and actionButton from that layout through an
 * AndroidAnnotations OnViewChangedNotifier.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BatchNumberCategoryRow extends ProductNameView
        implements HasViews, OnViewChangedListener {

    public BatchNumberCategoryRow(Context context) {
        super(context);
        // viewBinder is already set here because field initializers run right after super(). The
        // global notifier is swapped so that registering attaches this row to its own viewBinder,
        // and the previous notifier is then restored.
        OnViewChangedNotifier oldVB = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(oldVB);
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // The flag keeps a repeat call from inflating the layout twice.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_product_batch_number_big_category, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onViewChanged(HasViews view) {
        nameText = view.internalFindViewById(R.id.textProductName);
        actionButton = view.internalFindViewById(R.id.tv_Expandable);
    }
}
