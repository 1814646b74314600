/*
 * Builds a swipeable guide pager on top of the fields inherited from SplashFragment3. onCreate
 * registers this fragment with its own notifier, and onViewCreated fires that notifier, which
 * leads into onViewChanged. onViewChanged looks up the pager and the circle indicator and creates
 * one ImageFragment for each entry of the background resource array. Each page gets the matching
 * left, right and background resource ids, and then the adapter and indicator are attached.
 * cleanOldApks runs the inherited work on a background executor, and onDestroyView drops the view
 * references.
 */
package app.customer.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixrilor.fenxiao.R;
import com.viewpagerindicator.CirclePageIndicator;

import app.adapter.ItemPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GuideFragment extends SplashFragment3 implements HasViews, OnViewChangedListener {
    /**
     * Collects this fragment as its listener during onCreate and is fired from onViewCreated, so
     * onViewChanged runs only once rootView exists.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    public GuideFragment() {
        new HashMap<>();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.viewPager = (ViewPager) viewFinder.internalFindViewById(R.id.view_pager);
        this.pageIndicator = (CirclePageIndicator) viewFinder.internalFindViewById(R.id.vpIndicator);
        this.pageAdapter = new ItemPagerAdapter(getFragmentManager());
        // The length of this array sets the page count. The left and right arrays are read at the
        // same index, and getResourceId returns 0 when an index has no resource.
        this.pageImages = getResources().obtainTypedArray(R.array.guide_page_background);
        TypedArray obtainTypedArray = getResources().obtainTypedArray(R.array.guide_page_left);
        TypedArray obtainTypedArray2 = getResources().obtainTypedArray(R.array.guide_page_right);
        ArrayList<Fragment> arrayList = new ArrayList<Fragment>();
        for (int i = 0; i < this.pageImages.length(); i++) {
            ImageFragment page = ImageFragment.newInstance();
            page.selectedIndex = obtainTypedArray.getResourceId(i, 0);
            page.maxIndex = obtainTypedArray2.getResourceId(i, 0);
            page.pageCount = this.pageImages.getResourceId(i, 0);
            // Every page shares the same inherited nextButtonListener.
            page.clickListener = this.nextButtonListener;
            arrayList.add(page);
        }
        // The left and right arrays are recycled once every page has read its ids, while
        // pageImages stays held in the field.
        obtainTypedArray.recycle();
        obtainTypedArray2.recycle();
        // The items are assigned before setAdapter, so the pager sees the full list from the
        // start.
        this.pageAdapter.items = arrayList;
        ViewPager viewPager = this.viewPager;
        viewPager.setAdapter(this.pageAdapter);
        CirclePageIndicator circlePageIndicator = this.pageIndicator;
        // The indicator is bound only after the pager has its adapter, which CirclePageIndicator
        // requires.
        circlePageIndicator.setViewPager(this.viewPager);
        this.viewPager.setCurrentItem(0);
        // The indicator takes over the pager's page-change callback and forwards page changes to
        // this listener.
        this.pageIndicator.setOnPageChangeListener(new SplashFragment3.PageChangeListener());
    }

    @Override
    public void cleanOldApks() {
        // Runs the inherited cleanup off the main thread. Any Throwable is handed to the default
        // uncaught handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GuideFragment.super.cleanOldApks();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });

    }

    @Override
    public <T extends View> T internalFindViewById(int i) {
        // Returns null before onCreateView has run and after onDestroyView.
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(i);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // 临时替换当前通知器，以便注册视图回调
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        // Registration happens while binder is the current notifier, so this fragment becomes the
        // listener of binder. The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Uses the view from the superclass if it returns one; otherwise fragment_guide is
        // inflated.
        this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_guide, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A later onCreateView and onViewChanged assign these fields again.
        this.rootView = null;
        this.viewPager = null;
        this.pageIndicator = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after rootView is set, so the lookups in onViewChanged find their views.
        binder.notifyViewChanged((HasViews) this);
    }
}
