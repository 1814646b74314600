/*
 * Inflates the upload detail item layout into a CustomerAmountItemView and assigns its name and
 * amount text views through the androidannotations view-changed notifier. The constructor
 * registers this view with its own notifier. The first onFinishInflate then inflates the layout
 * and notifies, which leads to onViewChanged looking up the two views.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class UploadDetailView extends CustomerAmountItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public UploadDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This instance's notifier is swapped in only while registering, and the previous one is
        // restored afterwards, so the listener is registered with this instance's notifier.
        final OnViewChangedNotifier oldInstance = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(oldInstance);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.nameText = (TextView) finder.internalFindViewById(R.id.lblName);
        this.amountText = (TextView) finder.internalFindViewById(R.id.lblUploadNum);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated twice when onFinishInflate is called both
        // by hand after construction and by the framework.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_upload_detail, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
