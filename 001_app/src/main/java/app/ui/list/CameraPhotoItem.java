/*
 * A list cell that shows a captured photo with a delete icon and a video icon, and asks for
 * confirmation before a delete. The constructor registers this item with its own notifier.
 * onFinishInflate then inflates the layout once and fires that notifier, which calls onViewChanged
 * to look up the child views and attach the delete click handler. The view fields are therefore
 * null until onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;


public final class CameraPhotoItem extends AttachmentItemView2 implements HasViews, OnViewChangedListener {
    /**
     * Stops the layout from being inflated, and the views from being looked up again, if
     * onFinishInflate is called more than once.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    public CameraPhotoItem(Context context) {
        super(context);

        // 临时替换当前通知器，注册视图回调后再恢复
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // The three fields come from AttachmentItemView2; any lookup gives null if the layout
        // lacks that id, and only deleteIcon is checked before use.
        thumbnail = viewFinder.internalFindViewById(R.id.item_camera_photo_image);
        deleteIcon = viewFinder.internalFindViewById(R.id.item_camera_delete_image);
        videoIcon = viewFinder.internalFindViewById(R.id.item_camera_video_image);

        if (deleteIcon != null) {
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                    confirmDialog.positiveText = "删除";
                    confirmDialog.negativeText = "再想想";
                    confirmDialog.title = "询问?";
                    confirmDialog.message = "您确定要删除这张图片?";
                    // The item is not removed here; notifyDelete gets the dialog through the
                    // dialog's onConfirm callback.
                    confirmDialog.onConfirm = dialog -> notifyDelete(dialog);
                    confirmDialog.show();
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_camera_photo, this);

            // This runs only after inflate has added the child views, so onViewChanged can find
            // them.
            viewInjector.notifyViewChanged((HasViews) this);
        }

        // The superclass call runs on every call, inflated or not.
        super.onFinishInflate();
    }
}
