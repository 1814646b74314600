package com.ixrilor.fenxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.shared.core.widget.WebPageParams;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class TaskProgress_ extends WebPageParams implements a, b {

    public final c_2 injectionHelper = new c_2();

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
     * Same swap as the constructor path: c_2.b holds this instance's helper only during the call,
     * then its previous value returns.
     */
    public final void injectFromHelper() {
        c_2 injectionHelper = this.injectionHelper;
        c_2 previousContext = c_2.b;
        c_2.b = injectionHelper;
        c_2.a((b) this);
        c_2.b = previousContext;
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The guard makes the layout inflate once. The field binding below depends on these views
        // already existing.
        if (!viewInjected) {
            viewInjected = true;
            LinearLayout.inflate(getContext(), R.layout.progress_view, this);
            injectionHelper.a((a) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void a(a finder) {
        // Each id must exist in progress_view and hold a view of the cast type. Otherwise binding
        // fails with a ClassCastException or leaves a field null.
        this.titleView = (TextView) finder.b(R.id.tvTitle);
        this.amountView = (TextView) finder.b(R.id.tvProgress);
        this.percentView = (TextView) finder.b(R.id.tvProgressPercent);
        this.remainView = (TextView) finder.b(R.id.tvProgressMax);
        this.progressFilled = (LinearLayout) finder.b(R.id.llProgressBar);
        this.progressEmpty = (LinearLayout) finder.b(R.id.llProgressBar2);
        this.progressTrack = (LinearLayout) finder.b(R.id.llProgressBarBack);
        this.noteView = (TextView) finder.b(R.id.tvUnit);
        this.balanceView = (TextView) finder.b(R.id.tvProgressDifference);
        this.footerView = (TextView) finder.b(R.id.tvMaxInfo);

    }
}
