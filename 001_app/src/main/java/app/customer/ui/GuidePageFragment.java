/*
 * Binds a guide page's views once the inherited ImageFragment has built its view, inflating
 * fragment_guide_pager itself only when the superclass returns none. onCreate registers this
 * fragment with its own OnViewChangedNotifier. onViewCreated fires that notifier, and
 * onViewChanged then looks up two images and a background layout and applies resource ids held in
 * inherited fields. rootView is the lookup root for internalFindViewById and is cleared with the
 * bound views in onDestroyView.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GuidePageFragment extends ImageFragment implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while registering for view binding
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        // Registration lands on binder only because it was just made the current notifier; the
        // previous notifier is restored afterwards so later registrations go back to it.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public GuidePageFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView, since rootView is null
        // in both windows.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_guide_pager, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clearing the view fields lets the destroyed view hierarchy be released while the
        // fragment instance itself is kept.
        leftImage = null;
        rightImage = null;
        contentLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        leftImage = (ImageView) finder.internalFindViewById(R.id.igGuid1);
        rightImage = (ImageView) finder.internalFindViewById(R.id.igGuid2);
        contentLayout = (PercentRelativeLayout) finder.internalFindViewById(R.id.relativeLayout_guide_background);
        // selectedIndex, maxIndex and pageCount are passed here as drawable resource ids; a view
        // missing from the layout would make these calls throw NullPointerException.
        leftImage.setImageResource(selectedIndex);
        rightImage.setImageResource(maxIndex);
        contentLayout.setBackgroundResource(pageCount);
        // Only the right image gets the click listener, and only when one was set before the view
        // was bound.
        if (clickListener != null) {
            rightImage.setOnClickListener(clickListener);
        }
    }
}
