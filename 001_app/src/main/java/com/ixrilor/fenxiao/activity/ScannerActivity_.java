package com.ixrilor.fenxiao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

import scanner.ScannerActivity;
import scanview.ScannerView;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;

/**
 * Activity that hosts the scanner screen. Views are bound in onViewChanged, which runs after every
 * setContentView overload, so llRoot and scannerView are only set once a layout has been applied.
 */
public final class ScannerActivity_ extends ScannerActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * One instance per activity. It is the current notifier only while super.onCreate runs.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public static final int DEFAULT_FLAG = 0;

    public ScannerActivity_()
    {
        new HashMap();
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        // Keep the previous notifier so it can be put back after super.onCreate. If it were not
        // restored, the static would keep pointing at this activity after creation.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previous);
        // The layout is set only after the notifier is restored, so view binding goes through this
        // instance's injector rather than the static.
        setContentView(R.layout.fragment_scanner);
    }

    @Override
    public final void setContentView(int i)
    {
        // Every overload calls injector.notifyViewChanged after the layout is in place, so any new overload must
        // do the same.
        super.setContentView(i);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        injector.notifyViewChanged(this);
    }

    @Override
    public final void onViewChanged(HasViews hasViews)
    {
        // The cast fails if the layout gives R.id.llRoot another view type. llRoot must exist
        // because line 80 uses it without a null check.
        llRoot = (LinearLayout)hasViews.internalFindViewById(R.id.llRoot);
        View view = hasViews.internalFindViewById(R.id.textView_title_back);
        // The back view is optional, so a layout without it gets no click listener.
        if(view != null)
            view.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View view)
                {
                    ScannerActivity_.this.onBackPressed();
                }

            });
        // A new ScannerView is added each time this runs, so applying a layout twice adds a second
        // scanner.
        scannerView = new ScannerView(this);
        llRoot.addView(scannerView);
    }

    @Override
    public final <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }
}
