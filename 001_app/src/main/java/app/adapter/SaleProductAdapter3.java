/*
 * Recycler adapter for the product lines of a sale document; pageType chooses which table of the
 * shared dataSet the page edits. Item views are SaleDetailView subclasses picked by pageType. Each
 * view gets this adapter as its entry handler, so recordEntry can check stock for a typed
 * quantity, and the add-row listener inserts or updates rows. Displayed rows may be linked through
 * the "editrow" extra to a row in the page table; adding, swiping and deleting keep the two in
 * step. Every change is announced through sendAction, so context must be set before rows change.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder;
import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.config.ProductInfo;
import app.config.PromotionItem;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.SaleDetailView;
import app.ui.list.SaleItemEditor;
import app.ui.list.SaleItemView5;
import app.ui.list.SaleItemView8;
import app.ui.list.SaleRowEditor;
import app.ui.list.SaleRowEditor4;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SaleProductAdapter3 extends DelayBindRecyclerView.RecyclerAdapter implements EntryHandler, SwipeCallback.SwipeListener {

    /**
     * Index of the table in dataSet that this page reads and edits; setPageType changes it and
     * resets selectedRows.
     */
    public int pageType = 1;
    /**
     * When false, the views are bound as disabled, swiping only restores the item, and the add-row
     * listener creates linked edit rows in the page table.
     */
    public boolean editing = false;
    public boolean readOnly = false;

    //当前页面的的公共数据集
    public ResultSet dataSet;
    public List<Row> selectedRows = new ArrayList<>();

    public Customer customer = null;

    /**
     * Defaults to the empty GUID until a document id is assigned; it is copied into each view on
     * bind.
     */
    public UUID saleId = GuidHelper.emptyGuid();
    public SaleDetailView.ScanReadListener scanReadListener;
    /**
     * Used by sendAction and the delete confirmation dialog, so it must be assigned before any row
     * is added, swiped or deleted.
     */
    public Context context;

    public SaleProductAdapter3() {
    }

    /**
     * 判断单据每行产品库存是否允许输入的数量
     *
     * @param productId   产品特征ID
     * @param inputVal    输入值
     * @param productDate 生产日期
     * @return 库存是否足够
     */
    @Override
    public boolean recordEntry(Row rowIndex, UUID productId, Date productDate, int inputVal) {
        // In salesman mode every quantity is accepted without any stock lookup.
        if (UserSession.isSalesmanMode)
            return true;

        int stock;
        // For an order whose stock is checked and a row that is not new, the row's "oldquantity"
        // is passed to the stock lookup with the flag set; otherwise the flag is false and 0 is
        // passed.
        if (SalesQueries.isOrderStockChecked(rowIndex.getUuid(rowIndex.table.getFieldIndex("ddzbid")))
                && !rowIndex.getBoolean("isNew"))
            stock = SaleItemEditor.getAvailableQuantity(productId, rowIndex.getInt(rowIndex.table.getFieldIndex("xslx")), rowIndex.getDate(rowIndex.table.getFieldIndex("producedate")), true, rowIndex.getInt(rowIndex.table.getFieldIndex("oldquantity")));
        else
            stock = SaleItemEditor.getAvailableQuantity(productId, rowIndex.getInt(rowIndex.table.getFieldIndex("xslx")), rowIndex.getDate(rowIndex.table.getFieldIndex("producedate")), false, 0);

        // The page's total for this product replaces this row's stored quantity with the new
        // input. Example: available stock 10, other matching rows hold 3, this row holds 2, so sum
        // is 5; typing 7 gives 7 + 5 - 2 = 10, and 10 >= 10 is accepted.
        if (UserSession.hasCompanyInfo) {
            int sum = 0;
            List<Row> rows = dataSet.getTable(pageType).rows;
            ProductInfo searchArgs = new ProductInfo(productId);
            for (Row row1 : rows) {
                // A row matches by the same product id or, when the product has stock disabled, by
                // the same "zcpid"; in this branch it must also have the same production date.
                if ((row1.getUuid(row1.table.getFieldIndex("productid")).equals(searchArgs.productId) ||
                        (!searchArgs.stockEnabled && row1.getUuid(row1.table.getFieldIndex("zcpid")).equals(searchArgs.zcpId))) &&
                        row1.getDate(row1.table.getFieldIndex("producedate")).compareTo(productDate) == 0) {

                    sum = ValueHelper.readFieldPlus(row1.table, "quantity", row1, sum);
                }
            }
            inputVal += sum - rowIndex.getInt(rowIndex.table.getFieldIndex("quantity"));

        } else {
            int sum = 0;
            List<Row> rows = dataSet.getTable(pageType).rows;
            ProductInfo searchArgs = new ProductInfo(productId);
            for (Row row1 : rows) {
                // Without company info the production date is ignored, so all batches of the
                // product count toward one total.
                if (row1.getUuid(row1.table.getFieldIndex("productid")).equals(searchArgs.productId) || (!searchArgs.stockEnabled && row1.getUuid(row1.table.getFieldIndex("zcpid")).equals(searchArgs.zcpId)))

                    sum = ValueHelper.readFieldPlus(row1.table, "quantity", row1, sum);
            }

            inputVal += sum - rowIndex.getInt(rowIndex.table.getFieldIndex("quantity"));
        }

        return stock >= inputVal;
    }

    /**
     * Called by item views when a row is entered. A row already shown is refreshed (its linked
     * edit row is updated, or one is created); a new row is inserted after the given position with
     * the next rowid.
     */
    public SaleDetailView.AddNewRowListener addRowListener = (index, position) -> {
        if (data.rows.contains(index)) {
            if (!editing) {
                // A linked edit row already exists, so only its product fields are refreshed
                // instead of adding a second one.
                if (index.getExtra("editrow") != null)
                    SaleDetailView.copyProductFields(index, (Row) index.getExtra("editrow"));
                else
                    addEditRow(index);
            }
            notifyDataSetChanged();
            sendAction("com.ixrilor.action.ptcp_update");
        } else {
            // "isNew" is set both as an extra and as a field value, because deleteRow checks the
            // extra while onSwiped checks the field.
            index.extras.put("isNew", "1");
            index.values[index.table.getFieldIndex("isNew")] = "1";
            // Next rowid is the page table's getMaxLength("rowid") plus one, e.g. 7 when it
            // returns 6.
            index.setInt("rowid",
                    dataSet.getTable(pageType).getMaxLength("rowid") + 1);
            // An empty list takes the row at index 0; otherwise it goes right below the row that
            // triggered the add.
            if (data.getRowCount() == 0)
                data.insertRow(index, 0);
            else
                data.insertRow(index, position + 1);

            // A linked edit row is created only when at least one of "dsl", "zsl" or "xsl" is
            // nonzero, so a row with all three at zero is shown but gets no linked row.
            if (index.getDecimal(index.table.getFieldIndex("dsl"), -1).compareTo(BigDecimal.ZERO) != 0 ||
                    index.getDecimal(index.table.getFieldIndex("zsl"), -1).compareTo(BigDecimal.ZERO) != 0 ||
                    index.getDecimal(index.table.getFieldIndex("xsl"), -1).compareTo(BigDecimal.ZERO) != 0)
                addEditRow(index);

            notifyDataSetChanged();
            sendAction("com.ixrilor.action.ptcp_insert");
        }
    };

    /**
     * Creates a page-table row holding the product fields of newRow and links it through newRow's
     * "editrow" extra. It gets a rowid and is added to the page table only when not editing; while
     * editing it stays linked but outside the table.
     */
    public final void addEditRow(Row newRow) {
        Row editRow = dataSet.getTable(pageType).newRow();
        SaleDetailView.copyProductFields(newRow, editRow);
        if (!editing) {
            editRow.setInt("rowid",
                    dataSet.getTable(pageType).getMaxLength("rowid") + 1);
            dataSet.getTable(pageType).addRow(editRow);
        }
        newRow.extras.put("editrow", editRow);
    }

    /**
     * Removes a row from the displayed data only when it was added here ("isNew" extra "1"), then
     * takes its linked edit row out of the page table and clears the link.
     */
    public void deleteRow(Row row) {
        if (row.getExtra("isNew") != null
                && row.getExtra("isNew").equals("1")) {
            data.rows.remove(row);
        }
        if (row.getExtra("editrow") != null) {
            Row editRow = (Row) row.getExtra("editrow");
            dataSet.getTable(pageType).rows.remove(editRow);
            row.extras.put("editrow", null);
        }

        notifyDataSetChanged();
        sendAction("com.ixrilor.action.ptcp_delete");
    }

    /**
     * setSaleDataSet must have supplied dataSet first; selectedRows then starts with every row of
     * the chosen table.
     */
    public void setPageType(int pageType) throws Exception {
        if (dataSet == null) {
            throw new Exception("请先调用 setSaleDataSet 方法设置存放销售产品的集合！");
        }
        this.pageType = pageType;

        selectedRows.clear();

        Table table = dataSet.tables.get(pageType);
        selectedRows.addAll(table.rows);
    }

    /**
     * Types: 4 is the empty placeholder, page types 2, 4 and 3 map to views 2, 1 and 3, and other
     * pages use 5 for rows with a non-empty "fhjhid" and "fhlx" 3, otherwise 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (data == null || data.getRowCount() == 0)
            return 4;

        switch (pageType) {
            case 2:
                return 2;

            case 4:
                return 1;

            case 3:
                return 3;

            default:
                Row r = items.get(position);
                if (!r.getUuid(r.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid()) && r.getInt(r.table.getFieldIndex("fhlx")) == 3)
                    return 5;
                break;
        }

        return 0;
    }

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SaleDetailView holder;
        switch (viewType) {
            case 1:
                holder = SaleRowEditor.create(parent.getContext());
                break;

            case 2:
                holder = SaleItemView8.create(parent.getContext());
                break;
            case 3:
                holder = SaleRowEditor4.create(parent.getContext());
                break;
            // The placeholder is a plain view and gets none of the listener wiring below, which
            // only SaleDetailView subclasses accept.
            case 4:
                View view = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
                return new DelayBindViewHolder(view);
            case 5:
                holder = SaleItemView5.create(parent.getContext());
                break;
            default:
                holder = SaleItemEditor.build(parent.getContext());
                break;
        }
        // Every row view shares this adapter's scan, new-shop and add-row listeners and calls back
        // into it as its product operator.
        holder.setScanReadListener(scanReadListener);
        holder.setNewShopClick(newShopListener);
        holder.setOnAddNewRowListener(addRowListener);
        holder.setProductOperator(this);
        return new DelayBindViewHolder(holder);
    }

    @Override
    public void bindItem(DelayBindViewHolder holder, int position) {
        // Returning here means the placeholder view is never cast to SaleDetailView.
        if (data == null || data.getRowCount() == 0) {
            return;
        }

        // The adapter's current state is pushed into the view on every bind, before
        // super.bindItem, so changes to these fields take effect the next time a row is bound.
        SaleDetailView detailView = (SaleDetailView) holder.itemView;
        detailView.priceLocked = readOnly;
        detailView.saleIndex = pageType;
        detailView.setKhda(customer);
        detailView.setSaleDataSet(dataSet);
        detailView.saleId = saleId;

        //直接在这设置是否可以编辑
        detailView.enabled = editing;

        super.bindItem(holder, position);
    }

    @Override
    public void applyFirst(Row firstRow) {

    }

    /**
     * Deletes each row that is not null, with deleteRow's link clean-up and broadcast for each.
     */
    @Override
    public void applyBoth(Row firstRow, Row secondRow) {
        if (firstRow != null) {
            deleteRow(firstRow);
        }
        if (secondRow != null) {
            deleteRow(secondRow);
        }
    }

    /**
     * Returning false keeps rows from being dragged to a new order.
     */
    @Override
    public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder dstHolder) {
        return false;
    }

    @Override
    public void onSwiped(int position) {
        // Outside editing a swipe deletes nothing; notifying the item redraws it in place.
        if (!editing) {
            notifyItemChanged(position);
            return;
        }

        String msg;
        Row index = items.get(position);

        // Rows whose "isNew" field is "0" are refused with a toast.
        if (index.getValue(index.table.getFieldIndex("isNew")).equals("0"))
            msg = "该条数据是配送单原始数据不能删除。";
        else {
            // The row is read again from the page table at the same position, so this path relies
            // on the displayed items and the page table having the same order.
            index = dataSet.getTable(pageType).rows.get(position);

            UUID promotionItemId = index.getUuid(index.table.getFieldIndex("promotionItemId"));
            // A row with no quantity and no promotion is removed at once, without asking.
            if (index.getInt(index.table.getFieldIndex("quantity")) <= 0 &&
                    promotionItemId.equals(GuidHelper.emptyGuid())) {
                Row row1 = dataSet.getTable(pageType).rows.remove(position);
                notifyDataSetChanged();
                sendAction("com.ixrilor.action.ptcp_delete");
                return;
            } else {
                StringBuilder sb = ValueHelper.newBuilder("您确定要删除【");
                msg = ValueHelper.appendFieldSuffix(index.table, "productName", index, sb, "】？");
            }

            // Promotion rows with saleType 1202, which the toast calls promotion gifts, cannot be
            // swiped away on their own.
            if (!promotionItemId.equals(GuidHelper.emptyGuid()) &&
                    index.getInt(index.table.getFieldIndex("saleType")) == 1202) {
                UiHelper.showToast("促销赠品不能删除，请删除促销主产品。");
                notifyItemChanged(position);
                return;
            }

            if (!promotionItemId.equals(GuidHelper.emptyGuid())) {
                msg = ValueHelper.concatStrings(msg, "\n该产品为促销主产品，清除该产品连同促销赠品一起删除！");
            }
            ConfirmDialog dlg = new ConfirmDialog(context);
            dlg.title = "询问？";
            dlg.message = msg;
            dlg.positiveText = "删除";
            dlg.negativeText = "再想想";
            dlg.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                    if (confirm) {
                        // Without a promotion only the swiped row goes. With a promotion whose
                        // saleType is 0, all saleType 1202 rows of that promotion go with it.
                        // Otherwise those rows go only when no saleType 1201 row of the same
                        // promotion is left.
                        if (promotionItemId.equals(GuidHelper.emptyGuid())) {
                            dataSet.getTable(pageType).removeRow(position);
                        } else {
                            PromotionItem promotionItem = new PromotionItem(promotionItemId);

                            if (promotionItem.saleType == 0) {
                                dataSet.getTable(pageType).removeRow(position);

                                // Removing through the iterator lets rows be dropped during the
                                // loop without a ConcurrentModificationException.
                                Iterator i = dataSet.getTable(pageType).rows.iterator();
                                while (i.hasNext()) {
                                    Row row = (Row) i.next();
                                    if (row.getUuid(row.table.getFieldIndex("PromotionID")).equals(promotionItem.promotionId) &&
                                            row.getInt(row.table.getFieldIndex("saleType")) == 1202)
                                        i.remove();
                                }
                            } else {
                                dataSet.getTable(pageType).removeRow(position);

                                boolean flag = false;
                                for (Row row : dataSet.getTable(pageType).rows) {
                                    if (row.getUuid(row.table.getFieldIndex("PromotionID")).equals(promotionItem.promotionId) &&
                                            row.getInt(row.table.getFieldIndex("saleType")) == 1201) {
                                        flag = true;
                                        break;
                                    }
                                }

                                if (!flag) {
                                    Iterator i = dataSet.getTable(pageType).rows.iterator();
                                    while (i.hasNext()) {
                                        Row row = (Row) i.next();
                                        if (row.getUuid(row.table.getFieldIndex("PromotionID")).equals(promotionItem.promotionId) &&
                                                row.getInt(row.table.getFieldIndex("saleType")) == 1202)
                                            i.remove();
                                    }
                                }
                            }
                        }

                        notifyDataSetChanged();
                        sendAction("com.ixrilor.action.ptcp_delete");
                    } else
                        notifyItemChanged(position);

                }
            };
            dlg.show();
            return;
        }
        UiHelper.showToast(msg);
        notifyItemChanged(position);
    }

    /**
     * Tells listeners about row changes through a broadcast limited to this app's package, and
     * also through EventBus.
     */
    public final void sendAction(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);

        org.greenrobot.eventbus.EventBus.getDefault().post(action);
    }

    /**
     * Passed to every item view created in onCreateViewHolder; it must be set before views are
     * created to reach them.
     */
    public FlyAnimator.ArrivalListener newShopListener = null;
}
