/*
 * Binds a download list row: the constructor registers the view with its own
 * OnViewChangedNotifier. The first onFinishInflate inflates list_item_download_file and then fires
 * the notifier, so onViewChanged fills the inherited file name, status and progress bar fields
 * from the new children.
 */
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

public final class DownloadFileItemView2 extends DownloadItemView2 implements HasViews, OnViewChangedListener {
    public DownloadFileItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        // Field initializers run right after super returns, so bus already exists when it is
        // swapped in below, even though it is declared later in the class.
        super(context, attrs, defStyleAttr);
        // register this view with its own notifier while it is being constructed
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        fileNameText = (TextView) viewFinder.internalFindViewById(R.id.lblFileName);
        speedText = (TextView) viewFinder.internalFindViewById(R.id.lblStatus);
        progressBar = (NumberProgressBar) viewFinder.internalFindViewById(R.id.progressBar);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // Guards against a second call inflating the layout again and duplicating the children.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_download_file, this);
            bus.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
