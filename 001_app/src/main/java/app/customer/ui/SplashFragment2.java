package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;

import java.util.HashMap;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class SplashFragment2 extends SplashFragment implements a, b {
    public View rootView;
    public final c_2 eventBus = new c_2();

    /**
     * Binds the splash image and swaps in the lk_splash drawable for ".vendor-two." sites or
     * fast-cloud setups, then starts app init.
     */
    @Override
    public void a(a viewFinder) {
        ivSplash = (ImageView) viewFinder.b(R.id.iv_image);

        System.currentTimeMillis();

        String prefix = (String) CurrentApplication.getAppComponent().webSite().b();
        // && binds tighter than ||, so isFastCloud alone is enough to choose the lk_splash image.
        if (!prefix.equals("") && prefix.contains(".vendor-two.") ||
                AppConfig.isFastCloud()) {
            f.e.a.g_2.a(activity)
                    .a(Integer.valueOf(R.drawable.lk_splash))
                    .d()
                    .a(ivSplash);
        }

        initApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed as the static current one while registering and
        // during super.onCreate; the previous one is then restored.
        c_2 eventBus2 = eventBus;
        c_2 previous = c_2.b;
        c_2.b = eventBus2;
        c_2.a((b) this);
        super.onCreate(savedInstanceState);
        c_2.b = previous;
    }

    public SplashFragment2() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T b(int id) {
        View root = this.rootView;
        return root == null ? null : root.findViewById(id);
    }

    @Override
    public void initApp() {
        // Runs the parent's initApp through k.a.a.a with a 200 ms argument; any Throwable is
        // forwarded to the default uncaught-exception handler so it is not lost.
        k.a.a.a.a(new k.a.a.a.b("", 200L, "") {
            @Override
            public void a() {
                try {
                    SplashFragment2.super.initApp();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // The parent's view is used if it supplies one; otherwise fragment_splash is inflated.
        View rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_splash, viewGroup, false);
        }
        this.rootView = rootView;
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        ivSplash = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View lookups are dispatched only after the view exists, so b(int) can find the views.
        eventBus.a((a) this);
    }
}
