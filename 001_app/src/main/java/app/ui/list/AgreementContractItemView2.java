/*
 * A list item view that inflates the agreement contract item layout into itself and binds
 * imageView and fileTypeIcon from it. The constructor registers the view as a listener on its own
 * viewNotifier. onFinishInflate inflates the layout and fires that notifier, which calls
 * onViewChanged to look both images up by id. The two image fields are therefore only set once
 * onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;


public final class AgreementContractItemView2 extends FileItemView2 implements HasViews, OnViewChangedListener {
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public AgreementContractItemView2(Context context) {
        super(context);
        // 临时替换当前通知器，注册本视图的视图变化监听
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Restoring the previous notifier confines this registration to viewNotifier, so code
        // around this constructor keeps using its own notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        imageView = (ImageView) views.internalFindViewById(R.id.item_contractItem_image);
        fileTypeIcon = (ImageView) views.internalFindViewById(R.id.item_contractItem_video_image);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag turns a repeated onFinishInflate call into a no-op for inflation, so the
        // layout's children are not added twice. super.onFinishInflate still runs on every call.
        if (!alreadyInflated) {
            alreadyInflated = true;
            ViewGroup.inflate(getContext(), R.layout.list_item_agreement_operation_contract_item, this);
            viewNotifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
