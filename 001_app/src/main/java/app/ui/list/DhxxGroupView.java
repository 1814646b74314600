/*
 * A list row view that inflates list_item_dhxx_group into itself and binds codeText and remarkText
 * from it. The constructor registers the view on its own viewNotifier. onFinishInflate inflates
 * the layout once and fires that notifier, so onViewChanged looks the two text views up by id.
 * Both fields stay unset until onFinishInflate has run.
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


public final class DhxxGroupView extends RemarkItemView implements HasViews, OnViewChangedListener {
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public DhxxGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 临时替换当前通知器，注册本视图的视图变化监听
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Putting the previous notifier back keeps the registration on this view's viewNotifier
        // only.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        codeText = (TextView) views.internalFindViewById(R.id.lblCPMC);
        remarkText = (TextView) views.internalFindViewById(R.id.lblBZ);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation happens only on the first call, so children are not added twice. Inflating
        // before notifying matters because onViewChanged finds views by id.
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_dhxx_group, this);
            viewNotifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
