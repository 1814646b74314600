/*
 * Adapter for an editable list of product lines that works on two tables. The inherited data holds
 * the rows shown. table holds the edit rows, each mirrored as a StockRecord in the XS_HHDDCBTemp
 * temp table through ExchangeDetailTempDao. Rows arrive through the add-row callback wired into
 * each SaleItemEditView2. Swipes, removals and moves change table and the temp records. After each
 * change the list is refreshed and a ptcp_update broadcast goes to this app's package. The
 * editable flag decides whether swipes delete, whether moves reorder, and whether a new edit row
 * is added to table.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.SwipeCallback;
import app.data.Row;
import app.data.Table;
import app.customer.ui.SaleEventHost;
import app.sales.Customer;
import app.sales.StockRecord;
import app.sales.query.ExchangeDetailTempDao;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.ProductRowLayout;
import app.ui.list.SaleItemEditView2;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ProductRowBinder extends DelayBindRecyclerView.RecyclerAdapter implements SwipeCallback.SwipeListener, SaleEventHost.EntryHandler, ExchangeDetailTempDao.ExchangeDetailTempMarker {
    /**
     * A row already in data is only handled when not editable. If it has an editrow, its fields
     * are copied over and the temp record is replaced; if not, it is inserted. A row not in data
     * is marked isNew and inserted after position, or at 0 when data is empty.
     */
    public ProductRowLayout.OnAddNewRowListener addRowListener = (currentRow, position) -> {
        if (data.rows.contains(currentRow)) {
            if (!this.editable) {
                if (currentRow.getExtra("editrow") != null) {
                    Row editRow = (Row) currentRow.getExtra("editrow");
                    ProductRowLayout.copyProductFields(currentRow, editRow);
                    submitRow(ProductRowLayout.buildProductRow(editRow, this.customerInfo));
                } else {
                    insertRow(currentRow);
                }
            }
        } else {
            currentRow.extras.put("isNew", "1");
            if (this.data.getRowCount() == 0) {
                this.data.insertRow(currentRow, 0);
            } else {
                this.data.insertRow(currentRow, position + 1);
            }
            // compareTo ignores scale, so 0 and 0.00 both count as zero; a zero-quantity new row
            // deletes its temp record instead of saving one.
            if (currentRow.getDecimal(currentRow.table.getFieldIndex("quantity"), -1).compareTo(BigDecimal.ZERO) == 0) {
                this.deleteRowFromDb(currentRow);
            } else {
                this.insertRow(currentRow);
            }
        }
        notifyDataSetChanged();
        this.notifyPtcpUpdate();
    };
    /**
     * This customer is pushed to every bound row view and into every StockRecord built from an
     * edit row.
     */
    public Customer customerInfo;
    public Context context;
    public boolean editable = false;
    /**
     * Edit-row table. Swipe and move positions index into its rows list, not into data.
     */
    public Table table;
    /**
     * This same list is handed to every ProductRowLayout when it is bound.
     */
    public List<Row> rows;
    public FlyAnimator.ArrivalListener newShopClickListener;

     {
        rows = new ArrayList<>();
        customerInfo = null;
        newShopClickListener = null;
    }

    /**
     * Copies row's product fields into a new row of table. The new rowid is one more than
     * table.getMaxLength("rowid"); if that returns 6, the rowid is 7. When not editable, the copy
     * gets the rowid and joins table. When editable, the source row gets the rowid and the copy
     * stays outside table. In both cases row keeps the copy as editrow, and a temp record built
     * from the copy is saved.
     */
    public final void insertRow(Row row) {
        Row addRow = this.table.newRow();
        ProductRowLayout.copyProductFields(row, addRow);
        int rowId = this.table.getMaxLength("rowid") + 1;
        if (!this.editable) {
            addRow.setInt("rowid", rowId);
            this.table.addRow(addRow);
        } else {
            row.setInt("rowid", rowId);
        }
        row.extras.put("editrow", addRow);
        StockRecord detail = ProductRowLayout.buildProductRow(addRow, customerInfo);
        ExchangeDetailTempDao dao = new ExchangeDetailTempDao();
        dao.saveExchangeDetail(detail);
    }

    /**
     * Deletes the temp record keyed by the row's id extra, which is cast to UUID. A row without an
     * id extra leaves the database untouched.
     */
    public final void deleteRowFromDb(Row row) {
        if (row.getExtra("id") == null)
            return;
        UUID
                recordId = GuidHelper.emptyGuid(),
                lineItemId = GuidHelper.emptyGuid(),
                cartId = GuidHelper.emptyGuid(),
                agreementId = GuidHelper.emptyGuid(),
                lineSlotId = GuidHelper.emptyGuid(),
                empty = GuidHelper.emptyGuid();

        BigDecimal zero = BigDecimal.ZERO,
                price = BigDecimal.ZERO;
        Date productionDate = DateUtils.defaultDate();
        recordId = (UUID) row.getExtra("id");
        // The id is bound as a statement parameter, not joined into the SQL text.
        DbUtils.executeStatement("delete from XS_HHDDCBTemp where id = ? ",
                new String[]{recordId.toString()});
    }

    // 从列表中移除该行及其编辑行
    public void removeRow(Row row) {
        // Only rows added through the add-row callback (isNew "1") leave data. Other rows stay
        // listed and only lose their edit row.
        if (row.getExtra("isNew") != null
                && row.getExtra("isNew").equals("1")) {
            this.data.rows.remove(row);
        }
        if (row.getExtra("editrow") != null) {
            Row editrow = (Row) row.getExtra("editrow");
            this.table.rows.remove(editrow);
            // Once editrow is cleared, a later add of the same row builds a fresh copy through
            // insertRow instead of updating the removed one.
            row.extras.put("editrow", null);
        }
        notifyDataSetChanged();
        notifyPtcpUpdate();
    }

    /**
     * The broadcast is limited to this app's package with setPackage. It is sent after each list
     * change in this class.
     */
    public final void notifyPtcpUpdate() {
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
    }

    @Override
    public void applyFirst(Row info) {

    }

    @Override
    public void applyBoth(Row one, Row other) {
        if (one != null) {
            removeRow(one);
        }
        if (other != null) {
            removeRow(other);
        }
    }

    @Override
    public boolean recordEntry(Row rowInfo, UUID recordId1, Date expiryDate, int quantity) {
        return false;
    }

    /**
     * 绑定 View
     *
     * @param holder   itemView
     * @param position position
     */
    @Override
    public void bindItem(DelayBindViewHolder holder, int position) {
        // With no data rows, binding stops here and the view keeps what it showed before.
        if (data==null || data.getRowCount()==0) return;
        ProductRowLayout itemView = (ProductRowLayout) holder.itemView;
        // These values are set on every bind because one view is reused across positions. They are
        // all in place before the base bind runs.
        itemView.setDataTable(this.table);
        itemView.loaded = this.editable;
        itemView.rows = this.rows;
        itemView.setKhda(this.customerInfo);
        itemView.setOnDeleteItemAdapter(this);
        super.bindItem(holder, position);
    }

    @Override
    public void onSwiped(int pos) {
        if (this.editable) {
            Row row = this.table.rows.get(pos);
            if (row.getInt(row.table.getFieldIndex("quantity")) > 0) {
                StringBuilder msg = ValueHelper.newBuilder("您确定要删除【");
                // The prompt is the prefix string, then the row's productName, then the suffix
                // string.
                String msg1 = ValueHelper.appendFieldSuffixReturn(row.table, "productName", row, msg, "】？");
                ConfirmDialog dialog = new ConfirmDialog(context);
                dialog.title = "询问？";
                dialog.message = msg1;
                dialog.confirmText = "删除";
                dialog.cancelText = "再想想";
                dialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean result) {
                        if (result) {
                            // table.removeRow returns the removed row, whose temp record is then
                            // deleted. Cancelling redraws the row back in place.
                            deleteRowFromDb(table.removeRow(pos));
                            ProductRowBinder.this.notifyItemRemoved(pos);
                            notifyDataSetChanged();
                            notifyPtcpUpdate();
                        } else {
                            ProductRowBinder.this.notifyItemChanged(pos);
                        }
                    }
                };
                dialog.show();
            } else {
                deleteRowFromDb(this.table.rows.remove(pos));
                notifyDataSetChanged();
                this.notifyPtcpUpdate();
            }
        } else {
            notifyItemChanged(pos);
        }
    }

    @Override
    public boolean onItemMove(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        if (!this.editable) {
            return false;
        } else {
            int fromPostion = from.getAdapterPosition();
            int toPosition = to.getAdapterPosition();
            Collections.swap(this.table.rows, fromPostion, toPosition);
            notifyItemMoved(fromPostion, toPosition);
            View itemView = from.itemView;
            if (itemView instanceof ProductRowLayout) {
                ProductRowLayout fromLayout = (ProductRowLayout) itemView;
                fromLayout.setRowNumber(toPosition);
            }

            itemView = to.itemView;
            if (itemView instanceof ProductRowLayout) {
                ProductRowLayout toLayout = (ProductRowLayout) itemView;
                toLayout.setRowNumber(fromPostion);
            }

            return true;
        }
    }

    /**
     * The old record with the same recordId is deleted before saving, so the saved record takes
     * its place.
     */
    public void submitRow(StockRecord detail) {
        ExchangeDetailTempDao dao = new ExchangeDetailTempDao();
        DbUtils.executeStatement("delete from XS_HHDDCBTemp where id = ? ", new String[]{detail.recordId.toString()});
        dao.saveExchangeDetail(detail);
    }

    /**
     * Deletes the temp record of a detail removed from the list.
     */
    public void removeExchangeDetail(StockRecord detail) {
        DbUtils.executeStatement("delete from XS_HHDDCBTemp where id = ? ", new String[]{detail.recordId.toString()});
    }

    /**
     * Saves the temp record of a newly added detail.
     */
    public void saveExchangeDetail(StockRecord detail) {
        new ExchangeDetailTempDao().saveExchangeDetail(detail);
    }

    /**
     * context is kept for the delete dialog and the ptcp_update broadcast.
     */
    public ProductRowBinder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemViewHolder(parent, viewType);
    }

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Only -1 gives the collapsed empty layout. Every other type gets an edit row wired to
        // this binder as add-row callback, product operator and row change listener.
        // newShopClickListener is read here, so it must be set before holders are created.
        if (viewType == -1) {
            view = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
        } else {
            SaleItemEditView2 layout = SaleItemEditView2.create(parent.getContext());
            view = layout;
            layout.setNewShopClick(newShopClickListener);
            layout.setOnAddNewRowListener(this.addRowListener);
            layout.setProductOperator(this);
            layout.setDataRowChangeListener(this);
        }
        return new DelayBindViewHolder(view);
    }

}
