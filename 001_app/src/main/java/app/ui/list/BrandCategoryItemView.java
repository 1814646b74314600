/*
 * Builds a single-text list row on top of SubjectItemView. The constructor subscribes the view to
 * its own OnViewChangedNotifier, and the first onFinishInflate inflates the row layout into the
 * view and fires that notifier. onViewChanged then stores the brand-name TextView as the inherited
 * subjectView, which stays null until that point.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class BrandCategoryItemView extends SubjectItemView implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier eventBus;

    public BrandCategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        eventBus = new OnViewChangedNotifier();
        OnViewChangedNotifier previousBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousBus);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.subjectView = ((TextView) finder.internalFindViewById(R.id.textView_brandName));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Resolves ids among this view's own descendants, which is how onViewChanged reaches the
        // children inflated into it.
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_brand_category, this);
            this.eventBus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

}
