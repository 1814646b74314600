/*
 * A batch list row that inflates its own layout and then binds the batch-number and date text
 * views it inherits from BatchItemView2. The constructor registers the view with its own notifier.
 * onFinishInflate inflates the layout once and fires that notifier, which calls onViewChanged to
 * look up both views. The two fields stay unset until onFinishInflate has run.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("unchecked")
public final class ProductBatchItemView2 extends BatchItemView2 implements HasViews, OnViewChangedListener {

    public boolean viewInflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public ProductBatchItemView2(Context context) {
        super(context);
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews vFinder2) {
        batchNoView = (TextView) vFinder2.internalFindViewById(R.id.tv_batchNumber);
        dateView = (TextView) vFinder2.internalFindViewById(R.id.tv_rq);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second inflation, and a duplicate set of children, if onFinishInflate
        // runs again.
        if (!viewInflated) {
            viewInflated = true;
            ViewGroup.inflate(getContext(), R.layout.list_item_product_batch_number_item, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
