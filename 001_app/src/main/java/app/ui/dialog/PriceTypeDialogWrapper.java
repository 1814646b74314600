/*
 * Concrete price-type dialog: it inflates the type-selection layout, binds the title, product and
 * price views, loads the type table into a selectable list and handles taps. A tap writes the
 * chosen type ID into the current row's bjlx as a string, highlights the entry and moves to the
 * next row after 300 ms. When no types are available, binding ends the flow at once. View binding
 * follows the same notifier sequence as the date-time dialog.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.adapter.SelectableItemAdapter;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of PriceTypeDialog that binds the views of R.layout.dialog_select_bjlx.
 */
@SuppressLint("SetTextI18n")
public final class PriceTypeDialogWrapper extends PriceTypeDialog implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();
    public View rootView;
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending advance when the user taps
     * again within the delay.
     */
    private final Runnable nextItemTask = () -> nextItem();

    @Override
    public void onViewChanged(HasViews finder) {
        titleView = (TextView) finder.internalFindViewById(R.id.tv_title);
        productNameView = (TextView) finder.internalFindViewById(R.id.tv_product_name);
        currentPriceView = (TextView) finder.internalFindViewById(R.id.tv_current_price);
        systemPriceView = (TextView) finder.internalFindViewById(R.id.tv_system_price);
        // The assignment inside the condition binds typeList and attaches the click handler only
        // when the list exists in the layout.
        if ((typeList = (ListView) finder.internalFindViewById(R.id.lv_types)) != null)
            typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PriceTypeDialog dialog = PriceTypeDialogWrapper.this;
                    // position indexes currentGroup directly because the adapter was filled from
                    // that same table.
                    Row row = dialog.currentGroup.rows.get(position);
                    UUID bjlx = row.getUuid(row.table.getFieldIndex("ID"));
                    Row calc = dialog.items.get(dialog.index);
                    //应直接修改价格为选择的类型
                    String bjlxText = bjlx.toString();
                    // The ID is stored as its string form in the row's raw values array, and that
                    // row is the one also held in the loaded result set.
                    calc.values[calc.table.getFieldIndex("bjlx")] = bjlxText;
                    SelectableItemAdapter adapter = dialog.adapter;
                    adapter.selectedPosition = position;
                    adapter.notifyDataSetChanged();
                    // Removing before posting turns rapid taps into one advance, 300 ms after the
                    // last tap. Without it, each tap would move past another row.
                    dialog.typeList.removeCallbacks(nextItemTask);
                    dialog.typeList.postDelayed(nextItemTask, 300L);
                }
            });

        // The type table is fetched again on every view creation.
        Table data = SalesQueries.getBjlxList();
        currentGroup = data;
        // With no types there is nothing to choose, so the listener is told the flow has finished
        // and the dialog closes.
        if (data == null || data.getRowCount() <= 0) {
            if (listener != null)
                listener.onFinish();
            dismiss();
        }
        else {
            adapter = new SelectableItemAdapter(getContext());
            adapter.setDataTable(currentGroup);
            typeList.setAdapter(adapter);
        }
        // This runs in both branches and reads items at index, so loadItems must have produced at
        // least one row before showing.
        updateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier helper = bindingHelper;
        // Swaps in this dialog's notifier so registrations during creation attach to it, then puts
        // the previous one back.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(helper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    public PriceTypeDialogWrapper() {
        new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the type-selection layout, not attached to container, when the
        // superclass chain supplies no view.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.dialog_select_bjlx, container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding has to wait until rootView exists, because lookups go through internalFindViewById(int).
        bindingHelper.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Drops the view references so a destroyed view is not held on to; internalFindViewById() returns null until
        // the next view is created.
        titleView = null;
        productNameView = null;
        currentPriceView = null;
        systemPriceView = null;
        typeList = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        // Returns null once the view is gone, so callers of internalFindViewById() must check for null.
        return rootView == null ? null : rootView.findViewById(viewId);
    }
}
