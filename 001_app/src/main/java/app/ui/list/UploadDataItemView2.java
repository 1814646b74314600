/*
 * A row view for the list_item_upload_data layout that inflates itself and binds its two labels.
 * The constructor registers the view on its own notifier. The first onFinishInflate inflates the
 * layout into the view and notifies that notifier, which runs onViewChanged to look up the name
 * and upload-count labels.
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


//list_item_upload_data布局
//动态加载XML布局并绑定控件
public final class UploadDataItemView2 extends UploadDetailItem implements HasViews, OnViewChangedListener {
    /**
     * Stops the layout from being inflated and bound a second time when onFinishInflate runs more
     * than once.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    /**
     * the current notifier is swapped to this view's bus for the registration call, then restored.
     */
    public UploadDataItemView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OnViewChangedNotifier original = OnViewChangedNotifier.replaceNotifier(bus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(original);

    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_upload_data, this);
            // Notifying only after inflation lets onViewChanged find the inflated children.
            bus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews root) {
        // findViewById returns null for these fields if the inflated layout lacks the ids.
        nameText = (TextView) root.internalFindViewById(R.id.lblName);
        uploadNumText = (TextView) root.internalFindViewById(R.id.lblUploadNum);
    }
}
