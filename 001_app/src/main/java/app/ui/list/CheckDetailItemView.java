package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * View-binding subclass of UploadDataItemView5: inflates the stock-check detail row and binds its texts.
 */
public final class CheckDetailItemView extends UploadDataItemView5 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public CheckDetailItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The global notifier is swapped briefly so this view registers with its own binder; the
        // previous one is restored at once for other views.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs once; a second call only reaches the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_check_detail, this);
            // Notification must follow inflation, or the lookups in onViewChanged find no children
            // and leave the fields null.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        nameText = finder.internalFindViewById(R.id.tvProductName);
        rowNumText = finder.internalFindViewById(R.id.tvRowId);
        priceText = finder.internalFindViewById(R.id.tvDj);
        stackText = finder.internalFindViewById(R.id.tvKC);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups search only this view's own subtree.
        return findViewById(id);
    }
}
