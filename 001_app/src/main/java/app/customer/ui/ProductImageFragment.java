/*
 * Shows product images in a pager with a horizontal thumbnail strip and links the two once the
 * view exists. Page changes go to RecyclerPageListener2, and thumbnail taps go to selectPage. The
 * strip's PhotoAdapter is built on the inherited bitmaps field.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.fenxiao.R;

import app.adapter.PhotoAdapter;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductImageFragment extends PreviewPagerFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews parent) {
        viewPager = parent.internalFindViewById(R.id.viewPager_product_imageDisplay);
        recyclerView = parent.internalFindViewById(R.id.recyclerView_product_imageDisplay);
        View buttonBack = parent.internalFindViewById(R.id.buttonBack_product_imageDisplay);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });
        }
        // The adapter is rebuilt on each view creation from the current bitmaps. recyclerView and
        // viewPager are used without null checks, so the layout must contain both ids.
        pagePresenter = new PhotoAdapter(getActivity(), bitmaps);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pagePresenter);
        // ListLayoutListener receives the pager's global layout events, and RecyclerPageListener2
        // receives its page changes.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ListLayoutListener(this));
        viewPager.addOnPageChangeListener(new RecyclerPageListener2(this));
        // Thumbnail taps call selectPage on this fragment.
        pagePresenter.clickListener = this::selectPage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Routes this fragment's registration to lifecycleHelper, then restores the previous
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public ProductImageFragment() {
        new HashMap<>();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_image_display, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root and the two lists are released; pagePresenter stays set until the next
        // onViewChanged replaces it.
        this.rootView = null;
        viewPager = null;
        recyclerView = null;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewChanged(this);
    }
}
