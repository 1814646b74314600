package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import com.daimajia.numberprogressbar.NumberProgressBar;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * View-binding subclass of DownloadItemView: inflates the download row (status, size, progress bar) and binds it.
 */
public final class DownloadFileItemView extends DownloadItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public DownloadFileItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registration goes to this row's binder through a brief swap of the global notifier, and
        // the old notifier is put back straight away.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs once; a second call only reaches the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_download_progress, this);
            // Binding runs only after the layout is inflated into this view; earlier, statusText,
            // sizeText and progressBar would stay null.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        statusText = finder.internalFindViewById(R.id.lblStatus);
        sizeText = finder.internalFindViewById(R.id.lblFileSize);
        progressBar = finder.internalFindViewById(R.id.progressBar);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Ids are resolved inside this row only.
        return findViewById(id);
    }
}
