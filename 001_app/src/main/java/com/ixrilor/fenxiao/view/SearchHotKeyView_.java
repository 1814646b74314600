/*
 * HotKeyView subclass wired up through AndroidAnnotations: each constructor registers the instance
 * with its own OnViewChangedNotifier, and onFinishInflate inflates the hot-key layout on its first
 * call and lets the notifier call onViewChanged. That callback binds the grid and the sort radio
 * group, gives the grid a two-column vertical layout, the inherited adapter and a spacing
 * decoration, and restores the saved sort mode from preferences before checking the matching radio
 * button.
 */
package com.ixrilor.fenxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.adapter.decoration.SpacingConfig;

import app.ui.list.HotKeyView;
import app.ui.list.SearchSortListener;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchHotKeyView_ extends HotKeyView implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    /**
     * Guards onFinishInflate so that the layout is inflated and views are bound only on the first
     * call.
     */
    public boolean viewInjected = false;

    public SearchHotKeyView_(Context context) {
        super(context);
        injectFromHelper();
    }

    public SearchHotKeyView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectFromHelper();
    }

    public SearchHotKeyView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        injectFromHelper();
    }

    /**
     * The static OnViewChangedNotifier.b is pointed at this instance's helper for the duration of the call, then
     * restored to its earlier value. This holds even when such calls nest.
     */
    public final void injectFromHelper() {
        OnViewChangedNotifier injectionHelper = this.injectionHelper;
        OnViewChangedNotifier previousContext = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousContext);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!viewInjected) {
            viewInjected = true;
            // Inflating adds the layout's views as children of this view, so internalFindViewById
            // can find them when notifyViewChanged runs.
            LinearLayout.inflate(getContext(), R.layout.view_search_hot_key_layout, this);
            injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // The casts must match the view types in view_search_hot_key_layout; a mismatch fails with
        // a ClassCastException here.
        this.recyclerView = (DelayBindRecyclerView) finder.internalFindViewById(R.id.grid);
        this.radioGroup = (RadioGroup) finder.internalFindViewById(R.id.rg_sort);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        SpacingConfig config = new SpacingConfig();
        config.setSpacing(10);
        // The same value 10 is also stored under the key "left_decoration" in the config's map
        // before the config is added as a decoration.
        config.spacingMap.put("left_decoration", 10);

        this.recyclerView.addItemDecoration(config);

        // Falls back to sort mode 0 when the preference "com_search_hot_default" has never been
        // saved.
        this.searchMode = CurrentApplication.getInstance().preferences.getInt("com_search_hot_default", 0);
        this.radioGroup.setOnCheckedChangeListener(new SearchSortListener(this));

        JsonUtil.checkRadio(this.radioGroup, this.searchMode);
    }
}
