package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import app.adapter.clxy.selection.ClxyAdapter;
import app.adapter.clxy.selection.ItemListener;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Selector with two vertical lists: the available items, and the items already selected.
 */
public final class CashSelectionView extends SelectorView implements a, b {
    public final c_2 binder;
    public boolean inflated = false;

    /**
     * The binder registration swaps the static c_2.b temporarily, and the previous value must be
     * restored.
     */
    public CashSelectionView(Context context) {
        super(context);
        this.binder = new c_2();
        c_2 p = c_2.b;
        c_2.b = this.binder;
        c_2.a((b) this);
        c_2.b = p;
    }

    @Override
    public void a(a viewFinder) {
        this.listView = (RecyclerView) viewFinder.b(R.id.dbrv_clxy);
        this.selectedListView = (RecyclerView) viewFinder.b(R.id.dbrv_clxy_fhjh);

        this.loader = new ClxyAdapter();
        // Each adapter gets its own listener holder that refers back to this view.
        this.loader.listener = new SnHolder(this);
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
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    /**
     * The inflated flag stops a second inflation, which would add the lists twice.
     */
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_clxy_cash_selected, this);
            this.binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
