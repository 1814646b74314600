/*
 * Builds a contract photo thumbnail row from list_item_agreement_operation_contract_item and binds
 * its image views into the PhotoThumbItem fields. After the one-time inflation in onFinishInflate,
 * the view's notifier calls onViewChanged. That method looks up the views and gives the thumbnail
 * a click handler that asks for confirmation before passing the answer to notifyDelete.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;


public final class ContractItemView extends PhotoThumbItem implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    public ContractItemView(Context context) {
        super(context);
        // the current notifier is swapped for this view's injector only around the registerOnViewChangedListener call, then restored for
        // other views.
        OnViewChangedNotifier boundBus = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(boundBus);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            // Guards against a repeated onFinishInflate adding a second copy of the layout to this
            // view.
            inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_operation_contract_item, this);
            viewInjector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        switchView = finder.internalFindViewById(R.id.item_contractItem_image);
        extensionBadge = finder.internalFindViewById(R.id.item_contractItem_video_image);
        thumbView = (ImageView) finder.internalFindViewById(R.id.item_contractItem_delete_image);
        // The listener is only attached when the layout has this id; otherwise thumbView stays
        // null and nothing handles the tap.
        if (thumbView != null) {
            thumbView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoThumbItem photoThumbItem = ContractItemView.this;

                    // The dialog is built from the item's uploader field. Its callback hands
                    // whatever value the dialog reports straight to notifyDelete, so the decision
                    // to delete is made there.
                    ConfirmDialog dialog = new ConfirmDialog(photoThumbItem.uploader);
                    dialog.positiveText = "删除";
                    dialog.negativeText = "再想想";
                    dialog.titleText = "询问?";
                    dialog.messageText = "您确定要删除这张图片?";
                    dialog.callback = value -> photoThumbItem.notifyDelete(value);
                    dialog.show();
                }
            });
        }
    }
}
