/*
 * Recycler adapter for sale product rows that builds ProductQuantityView2 items, or an
 * ll_empty_gone layout for view type -1. Before each binding it hands the item the sale data set,
 * the selected table index, the editable flag, the selected rows and saleId. selectSaleIndex,
 * which needs saleDataSet set first, chooses the table and copies its rows into rows.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.ui.list.ProductQuantityView2;
import app.ui.list.SaleItemView11;
import app.util.bind.ValueHelper;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SaleProductRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    public List<Row> rows;
    public boolean editable;
    public FlyAnimator.ArrivalListener selectionListener;
    public UUID saleId;
    public int selectedIndex;
    public ResultSet saleDataSet;

    public SaleProductRecyclerAdapter(Context context) {
        super(context);
        saleId = GuidHelper.emptyGuid();
        // Starts at 1 until selectSaleIndex sets it.
        selectedIndex = 1;
        rows = new ArrayList<>();
        editable = false;
        selectionListener = null;
    }

    public void selectSaleIndex(int index) throws Exception {
        // Throws before changing state when saleDataSet is missing. rows is cleared and refilled
        // in place, so the same list object already handed to bound views sees the new rows.
        if (saleDataSet == null) {
            throw new Exception("请先调用 setSaleDataSet 方法设置存放销售产品的集合！");
        }
        selectedIndex = index;
        rows.clear();
        Table group = saleDataSet.tables.get(index);
        rows.addAll(group.rows);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // The base class decides which positions report -1, since this class does not override
        // getItemViewType.
        if (viewType == -1) {
            itemView = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
        } else {
            ProductQuantityView2 itemView1 = ProductQuantityView2.createView(parent.getContext());
            itemView = itemView1;
            itemView1.setNewShopClick(selectionListener);
        }
        return new DelayBindViewHolder(itemView);
    }

    @Override
    public void bindItem(DelayBindViewHolder holder, final int position) {
        // Nothing is bound while data is null or empty, so the cast below runs only when there are
        // rows.
        if (data == null || data.getRowCount() == 0)
            return;
        // Holders hold a ProductQuantityView2, which is cast to SaleItemView11. rowPosition
        // receives selectedIndex, and selected receives editable.
        SaleItemView11 layout = (SaleItemView11) holder.itemView;
        layout.rowPosition = selectedIndex;
        SaleItemView11 itemView = layout;
        itemView.setSaleDataSet(saleDataSet);
        itemView.selected = editable;
        // The list is shared, not copied, so a later selectSaleIndex changes what every bound view
        // holds.
        itemView.selectedRows = rows;
        itemView.uniqueId = saleId;
        super.bindItem(holder, position);
    }

}
