/*
 * Inflates the contract media layout into an UploadFileItemView and wires its image and badge
 * fields. The instance initializer registers the view with its own OnViewChangedNotifier.
 * onFinishInflate inflates the layout once and then fires that notifier, which calls onViewChanged
 * to look up views through internalFindViewById. Until onFinishInflate has run, imageView and
 * badgeView stay unset.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;


public final class ContractMediaView extends UploadFileItemView implements HasViews, OnViewChangedListener {

    public boolean inited = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    {
        // register this view as listener while its own notifier is the current one
        OnViewChangedNotifier top = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(top);
    }
    @Override
    public void onViewChanged(HasViews vf) {
        // Either lookup yields null if the inflated layout lacks that id.
        imageView = (ImageView) vf.internalFindViewById(R.id.item_contract_image);
        badgeView = (ImageView) vf.internalFindViewById(R.id.item_contract_video_image);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // The inited flag stops a second onFinishInflate call from inflating the layout again and
        // adding duplicate children.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_customer_promotion_wqjc, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    public ContractMediaView(Context context) {
        super(context);
    }

}
