/*
 * Recycler adapter for editing sale product rows that keeps two tables in step: the displayed
 * table data and the table at selectedIndex in saleDataSet. Each item is a SaleProductEditView
 * wired to selectionListener, to this adapter as its EntryHandler, and to newRowListener.
 * newRowListener inserts or updates rows and mirrors them into saleDataSet; applyBoth removes
 * them. Each change calls notifyDataSetChanged and then sendUpdateBroadcast, which needs context
 * to have been assigned.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sale.fragment2.EntryHandler;
import app.ui.list.SaleItemView;
import app.ui.list.SaleProductEditView;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.FlyAnimator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SaleOrderRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter implements EntryHandler {
    /**
     * Index of the saleDataSet table that new and edited rows are mirrored into; starts at 0.
     */
    public int selectedIndex = 0;
    /**
     * Filled by selectSaleIndex with the rows of the chosen table.
     */
    public List<Row> rows = new ArrayList<>();
    /**
     * When false, mirror rows are added to saleDataSet. When true they are not, and applyBoth also
     * removes the head row from data.
     */
    public boolean editable = false;
    public FlyAnimator.ArrivalListener selectionListener = null;
    /**
     * The constructor does not set this. Assign it before any change, because sendUpdateBroadcast
     * calls sendBroadcast on it.
     */
    public Context context;
    public SaleItemView.OnAddNewRowListener newRowListener=new SaleItemView.OnAddNewRowListener() {
        @Override
        public void onNewRowAdded(Row row, int index) {

            // A row not yet in data counts as new. It is marked isNew and inserted just after
            // index, or at 0 when data is empty; for example, index 2 inserts at 3.
            if (!data.rows.contains(row)) {
                row.extras.put("isNew", "1");
                if (data.getRowCount() == 0) {
                    data.insertRow(row, 0);
                } else {
                    data.insertRow(row, index + 1);
                }
                // compareTo ignores scale, so 0 and 0.00 both count as zero. A zero quantity adds
                // the row to data only, with no mirror in saleDataSet.
                BigDecimal sl = row.getDecimal(row.table.getFieldIndex("Quantity"), -1);
                if (sl.compareTo(BigDecimal.ZERO) == 0) {
                    notifyDataSetChanged();
                    sendUpdateBroadcast();
                } else {
                    // Otherwise a new row of the selected sale table receives the product fields.
                    // It is stored in the row's editrow extra, which links the display row to its
                    // mirror.
                    Row newRow = saleDataSet.getTable(selectedIndex).newRow();
                    SaleItemView.copyProductFields(row, newRow);
                    // The mirror joins the sale table only when not editable; it is linked through
                    // editrow either way.
                    if (!editable) {
                        saleDataSet.getTable(selectedIndex).addRow(newRow);
                    }
                    row.extras.put("editrow", newRow);
                    notifyDataSetChanged();
                    sendUpdateBroadcast();
                }
            }else {
                // For a row already in data that is not editable, its mirror is refreshed from the
                // row, or created and linked if editrow is empty. An editable row only triggers
                // the notifications.
                if (!editable) {
                    if (row.getExtra("editrow") != null) {
                        SaleItemView.copyProductFields(row, (Row) row.getExtra("editrow"));
                    } else {
                        Row newRow = saleDataSet.getTable(selectedIndex).newRow();
                        SaleItemView.copyProductFields(row, newRow);
                        if (!editable) {
                            saleDataSet.getTable(selectedIndex).addRow(newRow);
                        }
                        row.extras.put("editrow", newRow);
                    }
                }
                notifyDataSetChanged();
                sendUpdateBroadcast();
            }
        }
    };
    public ResultSet saleDataSet;

    public SaleOrderRecyclerAdapter(Context context) {
        super(context);
    }

    /**
     * Sends a broadcast with a fixed action, limited by setPackage to AppUtils.packageName. Every
     * change path in this class calls it after notifyDataSetChanged.
     */
    public final void sendUpdateBroadcast() {
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
    }

    /**
     * Throws before changing anything when saleDataSet is missing. Otherwise it makes index the
     * mirror target and refills rows with a snapshot of that table's rows; later changes to the
     * table are not reflected until this is called again.
     */
    public void selectSaleIndex(int index) throws Exception {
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
        // Type -1 uses the ll_empty_gone layout; the base class decides which positions report it.
        if (viewType == -1) {
            itemView = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
        } else {

            SaleProductEditView itemView1 = SaleProductEditView.create(parent.getContext());
            itemView = itemView1;
            // Each edit view keeps these references so it can call back into selectionListener,
            // this adapter's EntryHandler methods and newRowListener.
            itemView1.setNewShopClick(selectionListener);
            itemView1.setProductOperator(this);
           itemView1.setOnAddNewRowListener(newRowListener);
        }
        return new DelayBindViewHolder(itemView);
    }

    @Override
    public void bindItem(DelayBindViewHolder holder, final int position) {
        // Nothing is bound while data is null or empty, so the cast below runs only when there are
        // rows.
        if (data == null || data.getRowCount() == 0)
            return;
        // Holders built here hold a SaleProductEditView, which is cast to SaleItemView. The index,
        // data set and editable flag are set before super.bindItem, so the base binding sees
        // current values.
        SaleItemView layout = (SaleItemView) holder.itemView;
        layout.selectedIndex = selectedIndex;
        SaleItemView itemView = layout;
        itemView.setSaleDataSet(saleDataSet);
        itemView.loaded = editable;
        super.bindItem(holder, position);
    }

    @Override
    public boolean recordEntry(Row row, UUID extraId, Date saleDate, int typeId) {
        // Always declines and records nothing.
        return false;
    }

    @Override
    public void applyBoth(Row head, Row child) {
        // A null head is ignored. Otherwise the row leaves data only when editable; its mirror, if
        // any, leaves the selected sale table, and the editrow link is cleared.
        if (head != null) {
            if (editable) {
                data.rows.remove(head);
            }
            if (head.getExtra("editrow") != null) {
                Row editRow = (Row) head.getExtra("editrow");
                saleDataSet.getTable(selectedIndex).rows.remove(editRow);
                // Clears the link so the row no longer references the mirror that was just
                // removed.
                head.extras.put("editrow", null);
            }
            notifyDataSetChanged();
            sendUpdateBroadcast();
        }
    }

    @Override
    public void applyFirst(Row header) {

    }
}
