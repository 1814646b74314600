/*
 * Inflates the facility row layout into an AttachmentItemView and fills its inherited thumbnail,
 * title, subtitle, amount and play-icon fields. The constructor registers the view with its own
 * OnViewChangedNotifier. The first onFinishInflate then inflates the layout and fires that
 * notifier, which calls onViewChanged to look up each child by id.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FacilityItemView2 extends AttachmentItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is inflated and bound only on the first call. A second
     * inflate would attach a duplicate set of children.
     */
    public boolean initialized = false;

    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public FacilityItemView2(Context context) {
        super(context);

        // The static notifier is swapped for this view's own, so registerOnViewChangedListener
        // adds this view to viewBinder. The previous notifier is then restored.
        OnViewChangedNotifier $viewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier($viewBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.thumbnailView =
                (ImageView) finder.internalFindViewById(R.id.item_facility_image);
        this.titleView =
                (TextView) finder.internalFindViewById(R.id.item_facility_name);
        this.subtitleView =
                (TextView) finder.internalFindViewById(R.id.item_facility_num);
        this.amountView =
                (TextView) finder.internalFindViewById(R.id.item_facility_price);
        this.playIconView =
                (ImageView) finder.internalFindViewById(R.id.item_facility_video_image);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.initialized) {
            this.initialized = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_facility, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
