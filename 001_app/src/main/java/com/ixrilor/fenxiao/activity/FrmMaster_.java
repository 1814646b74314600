package com.ixrilor.fenxiao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ixrilor.fenxiao.R;

import app.core.business.config.AppConfig;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.main.PolicyItemListener;
import app.ui.dialog.PrivacyDialog;
import app.core.common.util.UiUtils;

import java.util.HashMap;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Activity subclass that wires view lookup through helper and runs some parent methods through
 * k.a.a.b and k.a.a.a.
 */
public final class FrmMaster_ 
            extends MainActivity
            implements a, b {
    public final c_2 helper = new c_2();

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Every setContentView overload calls helper.a with this activity, so view binding in a(a)
        // happens on each content change.
        helper.a((a) this);
    }

    @Override
    public void setContentView(int layout) {
        e().b(layout);
        helper.a((a) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        e().a(view, params);
        helper.a((a) this);
    }

    @Override
    public <T extends View> T b(int layout) {
        return ((T) (findViewById(layout)));
    }

    @Override
    public void a(a provider) {
        // Binds the two containers, then shows the privacy dialog when the major version differs
        // from the stored one; otherwise it goes straight to checkStorageAndInit.
        mainContainer = ((FrameLayout) (provider.b(R.id.pnlMain)));
        coordinatorLayout = ((CoordinatorLayout) (provider.b(R.id.container)));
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
        // The previous c_2.b is saved and restored around super.onCreate, so helper is installed
        // only while the parent's onCreate runs.
        c_2 previousTracker = c_2.b;
        c_2.b = helper;
        c_2.a((b) this);
        {
            AppConfig.stateHolder = this;
        }
        {
            UiUtils.currentActivity = this;
        }
        super.onCreate(bundle);
        c_2.b = previousTracker;
        // setContentView comes after super.onCreate and after c_2.b is restored.
        setContentView(R.layout.activity_frm_master);
    }

    public FrmMaster_() {
        HashMap<String, Object> intentBuilder_ = new HashMap<String, Object>();
    }

    @Override
    public void pushFragment(final BaseFragment fragment, final boolean isBack) {
        // The parent call runs inside a Runnable passed to k.a.a.b.a with an empty string and a 0
        // delay, not directly.
        k.a.a.b.a("", new Runnable() {


            @Override
            public void run() {
                FrmMaster_.super.pushFragment(fragment, isBack);
            }

        }
        , 0L);
    }

    @Override
    public void showExitDialog(final String error) {
        k.a.a.b.a("", new Runnable() {


            @Override
            public void run() {
                FrmMaster_.super.showExitDialog(error);
            }

        }
        , 0L);
    }

    @Override
    public void syncServerTime() {
        k.a.a.a.a(new k.a.a.a.b("", 0L, "") {


            @Override
            public void a() {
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
