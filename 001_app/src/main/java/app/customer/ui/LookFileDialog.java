/*
 * A photo viewer screen built on PhotoCaptureFragment that finds its views through an
 * OnViewChangedNotifier. onCreate routes listener registration into listenerHub, and onViewCreated
 * fires it, so onViewChanged looks up views from rootView. retakeCode picks the mode: a new bitmap
 * is shown in an ImagePager, while a list of photo rows is shown in an ImageBanner. Buttons
 * rotate, delete or return the photo to the screen that opened it through popFragment with a
 * Message.
 */
package app.customer.ui;

import org.androidannotations.api.view.HasViews;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import app.banner.ImageBanner;
import app.banner.ImagePager;
import app.banner.ImageSaver;
import app.data.Row;
import app.ui.dialog.ConfirmDialog;

import java.util.HashMap;

import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 查看图片的对话框
 */

public final class LookFileDialog extends PhotoCaptureFragment implements HasViews, OnViewChangedListener {

    public View rootView;

    public final OnViewChangedNotifier listenerHub = new OnViewChangedNotifier();

    public LookFileDialog() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int containerViewId) {
        // Returns null until onCreateView has set rootView and again after onDestroyView clears
        // it.
        return rootView == null ? null : rootView.findViewById(containerViewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it made one; otherwise the dialog_look_file layout is
        // inflated.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(null == rootView){
            int contentLayoutId = R.layout.dialog_look_file;
            rootView = inflater.inflate(contentLayoutId, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references keeps the destroyed view tree from being held by this
        // fragment.
        rootView = null;
        pager = null;
        titleText = null;
        bottomBar = null;
        confirmText = null;
        cancelText = null;
        retakeText = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener has to be registered while listenerHub is the current notifier so it lands
        // there; the previous notifier is then put back.
        OnViewChangedNotifier tmp = OnViewChangedNotifier.replaceNotifier(listenerHub);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(tmp);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listenerHub.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        pager = finder.internalFindViewById(R.id.look_file_viewpager);
        titleText = finder.internalFindViewById(R.id.look_file_finish);
        bottomBar = finder.internalFindViewById(R.id.look_file_dot);
        confirmText = finder.internalFindViewById(R.id.look_file_rotateLeft);
        cancelText = finder.internalFindViewById(R.id.look_file_rotateRight);
        retakeText = finder.internalFindViewById(R.id.look_file_delete);
        View closeView = finder.internalFindViewById(R.id.look_file_close);

        if (titleText != null) {
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mode blocks repeat taps; it returns to 0 only when saving the bitmap fails,
                    // so the user can try again.
                    if (mode > 0) return;
                    mode++;
                    if (retakeCode == discardCode) {
                        // In the new-bitmap case the image is written to photoPath and thumbPath,
                        // and the resulting row goes back under "bean" with what set to
                        // discardCode.
                        Row row = ImageSaver.saveBitmap(bitmap, photoPath, thumbPath);
                        if (row == null) {
                            mode = 0;
                            return;
                        }
                        Message msg = new Message();
                        msg.what = discardCode;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bean", row);
                        msg.setData(bundle);
                        activity.popFragment(true, msg, true);
                    }
                    if (retakeCode == saveCode) {
                        Message msg = new Message();
                        msg.what = saveCode;
                        Bundle bundle = new Bundle();
                        // In the save case the first photo row goes back with what set to
                        // saveCode.
                        bundle.putSerializable("bean", photoList.getRow(0));
                        msg.setData(bundle);
                        activity.popFragment(true, msg, true);
                    }
                }
            });
        }

        if (confirmText != null) {
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view bound to look_file_rotateLeft turns the photo by +90 and the one
                    // bound to look_file_rotateRight by -90.
                    rotatePhoto(90);
                }
            });
        }

        if (cancelText != null) {
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePhoto(-90);
                }
            });
        }

        if (retakeText != null) {
            retakeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoCaptureFragment fragment = LookFileDialog.this;
                    ConfirmDialog dialog = new ConfirmDialog(fragment.context2);
                    dialog.positiveText = "删除";
                    dialog.negativeText = "再想想";
                    dialog.title = "询问?";
                    dialog.message = "您确定要删除这张图片?";
                    // Nothing is deleted until the user confirms; the dialog result is handed to
                    // onDeleteConfirmed.
                    dialog.onConfirm = result -> fragment.onDeleteConfirmed(result);
                    dialog.show();
                }
            });
        }

        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });
        }

        titleText.setText(actionLabel);

        if (retakeCode == albumCode) {
            Row row = photoList.getRow(index);
            // In album mode the delete action is hidden for a row whose SFSC flag is true.
            retakeText.setVisibility(row.getBoolean("SFSC") ? View.GONE : View.VISIBLE);
        }

        if (retakeCode != discardCode) {
            // Photo rows are shown from index onward with a 3000 ms interval, and taps go to a
            // SeekBarListener bound to this fragment.
            cameraView = new ImageBanner(this.context2, pager, bottomBar, photoList.rows, index,
                    3000L, false, -1, -1);
            cameraView.clickListener = new SeekBarListener(this);
        }
        else {
            cameraController = new ImagePager(this.context2, pager, bottomBar, bitmap, index);
        }
    }
}
