/*
 * Sets up a stock-check detail screen with two tabs over one list. onCreate builds the cell
 * adapter while this fragment's notifier is installed. onCreateView returns the superclass view,
 * or inflates the layout when there is none. onViewCreated then fires the notifier, so
 * onViewChanged finds the tab group and list, loads two sets of check lines for the session, and
 * attaches click, gesture and tab listeners. onDestroyView clears the view references, and they
 * are found again the next time the view is created.
 */
package app.inventory.stocktake;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import app.adapter.SelectableCellAdapter;
import app.sales.query.SalesQueries;
import app.util2.ConvertUtils;
import app.widget.TabUtils;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class KhpdDetailFragment extends PickerFragment implements HasViews, OnViewChangedListener {
    public View rootView;

    public final OnViewChangedNotifier registry = new OnViewChangedNotifier();

    public KhpdDetailFragment() {
        new HashMap<>();
    }

    /**
     * Lookups go through rootView, so this returns null before onCreateView and after
     * onDestroyView.
     */
    @Override
    public <T extends View> T internalFindViewById(int i) {
        View view = this.rootView;
        if (view != null) {
            return (T) view.findViewById(i);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View viewOnCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = viewOnCreateView;
        // The layout is inflated only when the superclass supplied no view.
        if (viewOnCreateView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_khpd_detail, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.typeGroup = null;
        this.resultList = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Calls onViewChanged with this fragment as the view finder, using the listener that
        // onCreate registered.
        this.registry.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.typeGroup = (RadioGroup) viewFinder.internalFindViewById(R.id.rgTab);
        this.resultList = (ListView) viewFinder.internalFindViewById(R.id.grid);
        View viewFindView = viewFinder.internalFindViewById(R.id.textView_title_back);
        if (viewFindView != null) {
            viewFindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KhpdDetailFragment.this.reloadData();
                }
            });
        }
        Object obj = this.pendingData;
        if (obj != null) {
            // When pendingData is set, its text is converted to the session id; otherwise the
            // existing sessionId is kept.
            this.sessionId = ConvertUtils.toUuid(obj.toString());
        }
        // Both sets of lines are loaded here for the same session, with 0 and 1 as the second
        // argument.
        this.firstData = SalesQueries.getStockCheckLines(this.sessionId, 0);
        this.secondData = SalesQueries.getStockCheckLines(this.sessionId, 1);
        this.gestureDetector = new GestureDetector(getActivity(), this.gestureListener);
        this.resultList.setAdapter(this.adapter);
        this.resultList.setOnTouchListener(new GestureTouchListener(this));
        // The fling threshold is half the tab group's measured width; for example, a 720-pixel
        // group gives 360.
        this.flingThreshold = this.typeGroup.getMeasuredWidth() / 2;
        this.typeGroup.setOnCheckedChangeListener(new TypeCheckListener(this));
        // Runs after the check listener is attached, so the listener can see the change made by
        // selecting tab 0.
        TabUtils.selectTab(this.typeGroup, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Listeners registered during creation go to this fragment's notifier
        OnViewChangedNotifier eventBus = this.registry;
        // replaceNotifier returns the notifier that was installed before, which is put back once
        // super.onCreate has run.
        OnViewChangedNotifier eventBus2 = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        this.adapter = new SelectableCellAdapter(activity, this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(eventBus2);
    }
}
