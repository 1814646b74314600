/*
 * Builds a selector panel with two vertical RecyclerViews: the upper list is backed by a
 * StateStore adapter, and the selected list by an ItemListener adapter. The constructor registers
 * the view with its own notifier. onFinishInflate inflates the layout once and fires that
 * notifier, which calls onViewChanged to find both lists and attach their layout managers,
 * adapters and adapter listeners. listView, selectedListView, loader and dataSource stay null
 * until that has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import app.adapter.selector.data.StateStore;
import app.adapter.selector.data.ItemListener;


public final class CashSelectionView extends SelectorView implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier binder;
    /**
     * Set before the first inflate, so a repeated onFinishInflate does not add the layout's
     * children a second time.
     */
    public boolean inflated = false;

    /**
     * The binder registration swaps the static current notifier temporarily, and the previous value must be
     * restored.
     */
    public CashSelectionView(Context context) {
        super(context);
        this.binder = new OnViewChangedNotifier();
        OnViewChangedNotifier p = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(p);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.listView = (RecyclerView) viewFinder.internalFindViewById(R.id.dbrv_clxy);
        this.selectedListView = (RecyclerView) viewFinder.internalFindViewById(R.id.dbrv_clxy_fhjh);

        this.loader = new StateStore();
        this.loader.listener = new SelectorViewListener(this);
        // Each RecyclerView gets its own LayoutManager, because RecyclerView rejects a manager
        // that is already attached to another one.
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.setAdapter(loader);

        this.dataSource =  new ItemListener();
        this.dataSource.listener =  new StockOutPresenterHolder(this);
        RecyclerView.LayoutManager managerx = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        selectedListView.setLayoutManager(managerx);
        selectedListView.setAdapter(dataSource);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_clxy_cash_selected, this);
            // Binding runs right after inflation so the finder can see the new children.
            this.binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
