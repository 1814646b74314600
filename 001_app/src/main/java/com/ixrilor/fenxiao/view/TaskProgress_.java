/*
 * Binds a ProgressStatsView to its progress layout through AndroidAnnotations. Each constructor
 * registers the instance with its own OnViewChangedNotifier, onFinishInflate inflates
 * progress_view into this view on its first call only and fires the notifier, and onViewChanged
 * then assigns the inherited text fields and the three progress bar layouts by id. Those fields
 * are assigned here only during that first onFinishInflate.
 */
package com.ixrilor.fenxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.ui.list.ProgressStatsView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskProgress_ extends ProgressStatsView implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    /**
     * Set before inflating, so the layout is added and bound only once even if onFinishInflate
     * runs again.
     */
    public boolean viewInjected = false;

    public TaskProgress_(Context context) {
        super(context);
        injectFromHelper();
    }

    public TaskProgress_(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectFromHelper();
    }

    public TaskProgress_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        injectFromHelper();
    }

    /**
     * Same swap as the constructor path: OnViewChangedNotifier.b holds this instance's helper only during the call,
     * then its previous value returns.
     */
    public final void injectFromHelper() {
        OnViewChangedNotifier injectionHelper = this.injectionHelper;
        OnViewChangedNotifier previousContext = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousContext);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!viewInjected) {
            viewInjected = true;
            LinearLayout.inflate(getContext(), R.layout.progress_view, this);
            // This view is passed as the finder, so the lookups in onViewChanged go through
            // internalFindViewById to findViewById on this view.
            injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each cast must match the view type with that id in progress_view, or binding fails with
        // a ClassCastException.
        this.titleView = (TextView) finder.internalFindViewById(R.id.tvTitle);
        this.amountView = (TextView) finder.internalFindViewById(R.id.tvProgress);
        this.percentView = (TextView) finder.internalFindViewById(R.id.tvProgressPercent);
        this.remainView = (TextView) finder.internalFindViewById(R.id.tvProgressMax);
        this.progressFilled = (LinearLayout) finder.internalFindViewById(R.id.llProgressBar);
        this.progressEmpty = (LinearLayout) finder.internalFindViewById(R.id.llProgressBar2);
        this.progressTrack = (LinearLayout) finder.internalFindViewById(R.id.llProgressBarBack);
        this.noteView = (TextView) finder.internalFindViewById(R.id.tvUnit);
        this.balanceView = (TextView) finder.internalFindViewById(R.id.tvProgressDifference);
        this.footerView = (TextView) finder.internalFindViewById(R.id.tvMaxInfo);

    }
}
