package com.ixrilor.fenxiao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.main.PolicyItemListener;
import app.ui.dialog.PrivacyDialog;
import app.util2.UiUtils;
import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Activity subclass that wires view lookup through helper and runs some parent methods on the UI
 * thread (UiThreadExecutor) or in the background (BackgroundExecutor).
 */
public final class FrmMaster_ 
            extends MainActivity
            implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier helper = new OnViewChangedNotifier();

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Every setContentView overload notifies helper with this activity, so view binding in
        // onViewChanged happens on each content change.
        helper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(int layout) {
        super.setContentView(layout);
        helper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        helper.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int layout) {
        return ((T) (findViewById(layout)));
    }

    @Override
    public void onViewChanged(HasViews provider) {
        // Binds the two containers, then shows the privacy dialog when the major version differs
        // from the stored one; otherwise it goes straight to checkStorageAndInit.
        mainContainer = ((FrameLayout) (provider.internalFindViewById(R.id.pnlMain)));
        coordinatorLayout = ((CoordinatorLayout) (provider.internalFindViewById(R.id.container)));
        {
            if (currentVersionMajor != lastVersionMajor) {
                PrivacyDialog dialog = new PrivacyDialog(this);
                dialog.listener = new PolicyItemListener(this);
                dialog.show();
            } else {
                checkStorageAndInit();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The previous notifier is saved and restored around super.onCreate, so helper is installed
        // only while the parent's onCreate runs.
        OnViewChangedNotifier previousTracker = OnViewChangedNotifier.replaceNotifier(helper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        {
            AppConfig.stateHolder = this;
        }
        {
            UiUtils.currentActivity = this;
        }
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousTracker);
        // setContentView comes after super.onCreate and after the notifier is restored.
        setContentView(R.layout.activity_frm_master);
    }

    public FrmMaster_() {
        HashMap<String, Object> intentBuilder_ = new HashMap<String, Object>();
    }

    @Override
    public void pushFragment(final BaseFragment fragment, final boolean isBack) {
        // The parent call runs on the UI thread through UiThreadExecutor with an empty id and a 0
        // delay, not directly.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FrmMaster_.super.pushFragment(fragment, isBack);
            }

        }
        , 0L);
    }

    @Override
    public void showExitDialog(final String error) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FrmMaster_.super.showExitDialog(error);
            }

        }
        , 0L);
    }

    @Override
    public void syncServerTime() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                // Errors from the parent call are sent to the default uncaught-exception handler
                // instead of being thrown from the task.
                try {
                    FrmMaster_.super.syncServerTime();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
