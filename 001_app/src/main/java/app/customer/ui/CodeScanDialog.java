/*
 * Shows a dialog with a code image and a caption made of a description plus a two-decimal amount,
 * reusing the view fields, click handler, download and progress logic inherited from
 * ImagePreviewDialog. The lifecycle order matters: onCreate registers this dialog on its own
 * view-change notifier, and onCreateView stores contentView. onViewCreated then fires that
 * notifier, so onViewChanged binds the view fields, wires both buttons and starts the download.
 * The download runs on the AndroidAnnotations background executor, progress updates are posted
 * back to the UI thread, and onDestroyView clears every view reference.
 */
package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedListener;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CodeScanDialog extends ImagePreviewDialog implements HasViews, OnViewChangedListener {

    public View contentView;
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public CodeScanDialog() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // 创建期间临时替换全局通知器并注册自身为视图变更监听
        // The shared notifier is swapped for this dialog's own only while super.onCreate runs, so
        // registration lands on this instance; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        // Each lookup goes through internalFindViewById, which yields null while onCreateView has
        // not yet stored contentView.
        titleView = (TextView) views.internalFindViewById(R.id.tvZFFS);
        imageView = (ImageView) views.internalFindViewById(R.id.ivCode);
        enterButton = (Button) views.internalFindViewById(R.id.btnEnter);
        cancelButton = (Button) views.internalFindViewById(R.id.btnCancel);
        progressLayout = (LinearLayout) views.internalFindViewById(R.id.llLoading);
        progressText = (TextView) views.internalFindViewById(R.id.tvPer);
        failureText = (TextView) views.internalFindViewById(R.id.tvLoading);
        // Both buttons forward to the same inherited onButtonClick, passing the clicked view.
        if (enterButton != null) {
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(view);
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(view);
                }
            });
        }
        // The amount is rounded half up to two places and wrapped in a coloured HTML font tag; for
        // example 12.345 becomes 12.35 and 8 becomes 8.00.
        String text = description + "  刷卡金额：<font color=#ffa800>"
             + amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "</font>元";
        titleView.setText(Html.fromHtml(text));

        // The download starts only after the views are bound, so the progress and failure views
        // are already in place.
        downloadPicture();
    }

    @Override
    public void updateProgress(final boolean isDownloading, final int per, final int total, final boolean isFailure) {
        // Posted to the main thread with an empty id and no delay, so a caller on any thread
        // reaches the views on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The private super$ bridge is needed because the anonymous Runnable cannot call
                // the superclass method directly.
                CodeScanDialog.this.super$updateProgress(isDownloading, per, total, isFailure);
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public void downloadPicture() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CodeScanDialog.this.super$downloadPicture();
                } catch (Throwable e) {
                    // Any throwable from the download is handed to the default uncaught-exception
                    // handler with the current thread, rather than being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The superclass view is used when it returns one; code_scan_dialog is inflated only as a
        // fallback, without attaching to the parent.
        if ((contentView = super.onCreateView(inflater, group, bundle)) == null) {
            contentView = inflater.inflate(R.layout.code_scan_dialog, group, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references drops the destroyed hierarchy; the next onViewCreated rebinds
        // them through onViewChanged.
        contentView = null;
        titleView = null;
        imageView = null;
        enterButton = null;
        cancelButton = null;
        progressLayout = null;
        progressText = null;
        failureText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Notifying after super.onViewCreated lets onViewChanged run against a fully created view.
        viewChangedNotifier.notifyViewChanged(this);
    }

    private void super$downloadPicture() {
        super.downloadPicture();
    }

    private void super$updateProgress(boolean isDownloading, int per, int total, boolean isFailure) {
        super.updateProgress(isDownloading, per, total, isFailure);
    }

}
