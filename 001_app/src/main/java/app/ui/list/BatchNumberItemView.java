/*
 * Row view that shows a batch's date and number. The constructor registers it with its own
 * notifier. onFinishInflate inflates the batch number layout once and then lets onViewChanged bind
 * dateView and batchView.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class BatchNumberItemView extends BatchItemView
        implements HasViews, OnViewChangedListener {
    public boolean inflated;
    public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public BatchNumberItemView(Context context) {
        super(context);
        this.inflated = false;
        // The previous notifier is restored right after registration, so this view is attached
        // only to its own notifier.
        OnViewChangedNotifier binder = OnViewChangedNotifier.replaceNotifier(this.notifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(binder);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.dateView = (TextView) viewFinder.internalFindViewById(R.id.tv_rq);
        this.batchView = (TextView) viewFinder.internalFindViewById(R.id.tv_batchNumber);
    }

    @Override
    public <T extends View> T internalFindViewById(int n) {
        return findViewById(n);
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a repeated call from inflating the layout a second time; the parent's
        // onFinishInflate still runs on every call.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_product_batch_number_item, this);
            this.notifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
