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

import d.t.b0;

import app.shared.core.adapter.decoration.SpacingConfig;

import app.ui.list.HotKeyView;
import app.ui.list.SearchSortListener;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class SearchHotKeyView_ extends HotKeyView implements a, b {

    public final c_2 injectionHelper = new c_2();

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
     * The static c_2.b is pointed at this instance's helper for the duration of the call, then
     * restored to its earlier value. This holds even when such calls nest.
     */
    public final void injectFromHelper() {
        c_2 injectionHelper = this.injectionHelper;
        c_2 previousContext = c_2.b;
        c_2.b = injectionHelper;
        c_2.a((b) this);
        c_2.b = previousContext;
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The guard makes the layout inflate and bind only once, even if onFinishInflate runs
        // again. Inflation must precede the lookups in a().
        if (!viewInjected) {
            viewInjected = true;
            LinearLayout.inflate(getContext(), R.layout.view_search_hot_key_layout, this);
            injectionHelper.a((a) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void a(a finder) {
        this.recyclerView = (DelayBindRecyclerView) finder.b(R.id.grid);
        this.radioGroup = (RadioGroup) finder.b(R.id.rg_sort);
        // Two columns with orientation 1, which is RecyclerView.VERTICAL, and no reversed layout.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, 1, false);
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter field comes from the parent class and must already exist at this point.
        this.recyclerView.setAdapter(this.adapter);
        SpacingConfig config = new SpacingConfig();
        config.setSpacing(10);
        config.spacingMap.put("left_decoration", 10);

        this.recyclerView.a(config);

        // The sort mode is persisted under this key. It falls back to 0 when nothing has been
        // stored yet.
        this.searchMode = CurrentApplication.getInstance().preferences.getInt("com_search_hot_default", 0);
        this.radioGroup.setOnCheckedChangeListener(new SearchSortListener(this));

        b0.a(this.radioGroup, this.searchMode);
    }
}
