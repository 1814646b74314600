/*
 * Wires the splash layout into SplashFragment through a view-change notifier. onCreate registers
 * this fragment as a listener on its own notifier, onCreateView inflates or reuses the root view,
 * and onViewCreated fires onViewChanged. That binds the image, may load a branded splash, and
 * starts initApp on a background executor. Views are looked up through rootView, which is cleared
 * with the image in onDestroyView.
 */
package app.customer.ui;

import com.bumptech.glide.Glide;
import org.androidannotations.api.BackgroundExecutor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashFragment2 extends SplashFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Reads the image view through internalFindViewById, which works only after onCreateView
        // has set rootView.
        ivSplash = (ImageView) viewFinder.internalFindViewById(R.id.iv_image);

        System.currentTimeMillis();

        String prefix = CurrentApplication.getAppComponent().webSite().get();
        // Parsed as (web site not empty and contains ".vendor-two.") OR fast cloud, so fast cloud
        // alone is enough to show the lk_splash image.
        if (!prefix.equals("") && prefix.contains(".vendor-two.") ||
                AppConfig.isFastCloud()) {
            Glide.with(activity)
                    .load(Integer.valueOf(R.drawable.lk_splash))
                    .asBitmap()
                    .into(ivSplash);
        }

        initApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier eventBus2 = eventBus;
        // Makes this fragment's notifier current while the parent's onCreate runs, so listener
        // registration goes to it, then restores the previous notifier.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(eventBus2);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public SplashFragment2() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View root = this.rootView;
        // Returns null before the view is created and after it is destroyed.
        return root == null ? null : root.findViewById(id);
    }

    @Override
    public void initApp() {
        // Runs the parent's initApp through BackgroundExecutor with a 200 ms argument; any Throwable is
        // forwarded to the default uncaught-exception handler so it is not lost.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200L, "") {
            @Override
            public void execute() {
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

        // Uses the parent's view if it has one; otherwise it inflates fragment_splash without
        // attaching it to the container.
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
        // Clears both references so the destroyed view hierarchy is not held.
        ivSplash = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends the view-changed event, which triggers onViewChanged and through it initApp.
        eventBus.notifyViewChanged(this);
    }
}
