/*
 * Drives the sale cart list. Outside editMode it shows the rows of the saleData table chosen by
 * setSelectedIndex; in editMode it shows rows from several tables, with group header rows (type
 * extra -1) between them. Row views call back through addRowListener, the EntryHandler methods and
 * the CheckoutTempDao listener methods. These callbacks add, link, discard or reorder rows in both
 * items and saleData's tables, and write or delete temporary cost records. Additions, updates and
 * deletions end with a list refresh and a broadcast through sendBroadcastAction.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.SalesDetail2;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.ui.binding.GroupHeadBinding;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.SaleItemRowView2;
import app.ui.list.SaleItemView9;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.DbUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SaleCartAdapter extends DelayBindRecyclerView.RecyclerAdapter implements SwipeCallback.SwipeListener, EntryHandler, CheckoutTempDao.CheckoutTempListener {

    /**
     * Used to send broadcasts and to build the delete confirmation dialog.
     */
    public Context context;

    /**
     * Tables indexed by sale type; the type extra on rows, selectedIndex and the djlx field all
     * pick tables from it.
     */
    public ResultSet saleData;
    /**
     * The empty GUID means stock checks use overall stock; any other value checks stock held under
     * this id and is given to row views as their id outside editMode.
     */
    public UUID sessionId = GuidHelper.emptyGuid();
    /**
     * When true and sessionId is not empty, setData drops rows that have no stock.
     */
    public boolean restricted = false;

    /**
     * Given to each SaleItemRowView2 only when it is created, so assigning it later does not reach
     * existing views.
     */
    public FlyAnimator.ArrivalListener shopSelector = null;

    /**
     * The saleData table shown outside editMode, also given to each sale row view as its table
     * index at bind.
     */
    public int selectedIndex = 0;

    // 表格行集合
    public List<Row> rowItems = new ArrayList<Row>();

    // 设置当前表格
    public void setSelectedIndex(int selectedIndex) throws Exception {
        // saleData must be set first; the table at selectedIndex then replaces the contents of
        // rowItems.
        if (saleData == null) {
            throw new Exception("请先调用 setSaleDataSet 方法设置存放销售产品的集合！");
        }
        this.selectedIndex = selectedIndex;
        this.rowItems.clear();
        Table table = saleData.tables.get(selectedIndex);
        this.rowItems.addAll(table.getRows());
    }

    // 编辑模式（已经存在的数据）
    public boolean editMode = false;
    //客户信息
    public Customer customerInfo = null;
    /**
     * Called by a row view with a row and its list index. A row not in items is new: it is flagged
     * isNew and inserted into its own table. If its dsl, zsl and xsl are all zero, only its cost
     * record is removed (and in editMode it joins items). Otherwise addNewRow copies it into
     * saleData. For a row already in items, outside editMode only, the linked editrow copy is
     * re-saved, or the row is added if no copy exists.
     */
    public SaleItemView9.RowAddListener addRowListener = (row, index) -> {
        if (!items.contains(row)) {
            row.extras.put("isNew", "1");

            // An empty table takes the row at 0, because index + 1 would lie past its end; for
            // example, index 0 would give 1 in a table of size 0.
            if (row.getTable().getRowCount() == 0) {
                row.getTable().insertRow(row, 0);
            } else {
                row.getTable().insertRow(row, index + 1);
            }
            //判断如果出库数量不为0，才添加到增加原来的table中
            if (row.getDecimal(row.getTable().getFieldIndex("dsl"), -1).compareTo(BigDecimal.ZERO) == 0
                    && row.getDecimal(row.getTable().getFieldIndex("zsl"), -1).compareTo(BigDecimal.ZERO) == 0
                    && row.getDecimal(row.getTable().getFieldIndex("xsl"), -1).compareTo(BigDecimal.ZERO) == 0) {
                // Reached only when all three quantities compare equal to zero, so nothing is
                // copied into saleData for this row.
                deleteCostRecord(row);
                if (editMode) {
                    // Without a stored RowIndex the row goes at the end of the list.
                    int rowIndex = row.getExtra("RowIndex") != null ? ((Integer) row.getExtra("RowIndex")) : -1;
                    items.add(rowIndex >= 0 ? rowIndex : items.size(), row);
                }
            } else {
                addNewRow(row);
            }
            // The refresh comes before the insert broadcast, so the list is updated when listeners
            // react.
            notifyDataSetChanged();
            sendBroadcastAction("com.ixrilor.action.ptcp_insert");
        } else {
            // In editMode an already-listed row changes nothing here; it is only refreshed and
            // announced.
            if (!editMode) {
                if (row.getExtra("editrow") != null) {
                    Row extra = (Row) row.getExtra("editrow");
                    // The type extra must be set; unboxing a missing value throws a
                    // NullPointerException.
                    int tableType = (int) row.getExtra("type");
                    SaleItemView9.copyRowFields(row,extra);
                    SalesDetail2 rowEntry =  SaleItemView9.createSaleEntry(extra,customerInfo,tableType);
                    // onSave deletes any stored temp item for the entry before saving it, so
                    // re-saving replaces rather than duplicates.
                    onSave(rowEntry);

                } else {
                    addNewRow(row);
                }
            }
            notifyDataSetChanged();
            sendBroadcastAction("com.ixrilor.action.ptcp_update");
        }
    };

    /**
     * Creates a row in the saleData table named by the row's type extra and copies the fields into
     * it. The new rowid is one more than getMaxLength("rowid") returns; for example, 4 gives 5.
     * Outside editMode the copy gets that rowid and joins the table. In editMode the copy is not
     * added to the table; instead the source row gets the rowid and is placed in items at its
     * RowIndex, or at the end.
     */
    public final void addNewRow(Row row) {
        // 获取销售数据
        int tableType = (int) row.getExtra("type");
        Row dataRow = saleData.getTable(tableType).newRow();
        dataRow.extras.put("type", tableType);

        // 复制字段
        SaleItemView9.copyRowFields(row, dataRow);
        int maxRowId = saleData.getTable(tableType).getMaxLength("rowid") + 1;
        if (!editMode) {
            dataRow.setInt("rowid", maxRowId);
            saleData.getTable(tableType).addRow(dataRow);
        } else {
            int fIndex=-1;
            if(row.getExtra("RowIndex")!=null){
                fIndex=(int)row.getExtra("RowIndex");
            }
            row.setInt("rowid", maxRowId);
            items.add(fIndex >= 0 ? fIndex : items.size(), row);
        }
        // This link lets discardRow and removeRowAndCost find and remove the saleData copy later.
        row.extras.put("editrow", dataRow); // 链接两个行

        // 处理行事件
        SalesDetail2 rowEntry = SaleItemView9.createSaleEntry(dataRow, customerInfo, tableType);

        // The new entry goes to onDelete, which in this class saves it through
        // CheckoutTempDao.saveItem.
        onDelete(rowEntry);
    }

    //删除成本的数据
    public final void deleteCostRecord(Row row){
        // Only rows carrying an id extra have a temp cost record; that id keys the delete from
        // xs_ckcbtemp.
        if (row.getExtra("id")!=null){
            UUID id =GuidHelper.emptyGuid();
            UUID agreementId =GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            DateUtils.now();
            BigDecimal amount= BigDecimal.ZERO;
            GuidHelper.emptyGuid();
            BigDecimal quantity= BigDecimal.ZERO;
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            UUID adjustLastId=GuidHelper.emptyGuid() ;
            Date adjustDate=DateUtils.defaultDate();
            BigDecimal adjustCbj=BigDecimal.ZERO;
            Date maxDate=DateUtils.defaultDate();
            GuidHelper.emptyGuid();
            BigDecimal cost=BigDecimal.ZERO;
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            // The id extra must be a UUID; any other type fails this cast.
            id = (UUID) row.getExtra("id");
            String sql = "delete from xs_ckcbtemp where id = ?";
            String params[] = {id.toString()};
            DbUtils.executeStatement(sql, params);
        }
    }

    // 放弃录入
    public void discardRow(Row row) {
        // Undoes an entry. A row flagged isNew leaves its own table. A linked editrow copy leaves
        // its saleData table, its cost record is deleted and the link is cleared. In editMode the
        // row also leaves items. The method then refreshes the list and sends an update broadcast.
        if (row.getExtra("isNew") != null) {
            if (row.getExtra("isNew").equals("1")) {
                row.getTable().getRows().remove(row);
            }
        }
        if (row.getExtra("editrow") != null) {
            Row insertRow = (Row) row.getExtra("editrow");
            int tableType = (int) row.getExtra("type");
            saleData.getTable(tableType).getRows().remove(insertRow);
            // With the link cleared, a second discard of the same row skips this branch instead of
            // removing the copy again.
            row.extras.put("editrow", null);
            //放弃录入删除掉成本表里对应的id
            deleteCostRecord(insertRow);
        }
        if (editMode) {
            // 已经存在的数据，只需要从集合中去掉即可
            items.remove(row);
        }
        // 刷新列表
        notifyDataSetChanged();
        // 发送广播更新购物车
        sendBroadcastAction("com.ixrilor.action.ptcp_update");
    }

    //移除行并删除相关的成本表的数据
    public final void removeRowAndCost(Row row){
        // The row leaves items and its own table, and its linked copy leaves the copy's table; the
        // cost delete uses this row's own id extra, not the copy's.
        items.remove(row);
        row.getTable().getRows().remove(row);
        if (row.getExtra("editrow") != null) {
            ((Row) row.getExtra("editrow")).getTable().getRows().remove((Row) row.getExtra("editrow"));
        }
        deleteCostRecord(row);
    }

    public SaleCartAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // -1 selects the ll_empty_gone layout in createItemViewHolder.
        if (items == null || items.size() <= 0) {
            return -1;
        }
        //如果是编辑，根据type特殊处理
        if (editMode) {
            // Only in editMode can a row be a group header: a type extra of -1 maps to view type
            // -2, and every other row maps to 1.
            Row row = items.get(position);
            if (row.getExtra("type") != null) {
                if (((int) row.getExtra("type")) == -1) {
                    return -2;
                }
            }
        }
        return 1;
    }

    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // -1 gives the empty layout and -2 a group header. Any other type gives a SaleItemRowView2
        // wired with the shop selector, the add-row listener, this adapter as product operator and
        // data-row listener, and customerInfo.
        if (viewType == -1) {
            itemView = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
        } else if (viewType == -2) {
            // 分组标题
            GroupHeadBinding groupHeadBinding=GroupHeadBinding.inflate(LayoutInflater.from(parent.getContext()),parent,false);
            itemView=groupHeadBinding.rootLayout;
        } else {
            SaleItemRowView2 view = SaleItemRowView2.create(parent.getContext());
            view.setNewShopClick(shopSelector);
            view.setOnAddNewRowListener(addRowListener);
            view.setProductOperator(SaleCartAdapter.this);
            view.setDataRowChangeListener(SaleCartAdapter.this);
            // customerInfo is read when the view is created, so it should be set before the first
            // holders are made.
            view.setKhda(customerInfo);
            itemView=view;
        }
        return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(itemView);
    }

    @Override
    public void bindItem(DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder holder, int position) {
        if (items == null || items.size() <= 0) {
            return;
        }
        View itemView = holder.itemView;

        // SaleItemView9 views are sale rows; any other view reaching this point is treated as a
        // group header.
        if (itemView instanceof SaleItemView9) {
            SaleItemView9 view = (SaleItemView9) itemView;
            UUID rowId;
            // In editMode each row carries its own table index in its type extra and its id in
            // ckid; otherwise every view uses selectedIndex and sessionId.
            if (editMode) {
                Row row = items.get(position);
                view.saleTableIndex = (int) row.getExtra("type");
                // The ckid extra must be present; calling toString on a missing value throws a
                // NullPointerException.
                rowId = ConvertUtils.toUuid(row.getExtra("ckid").toString());
            } else {
                view.saleTableIndex = selectedIndex;
                rowId = sessionId;
            }
            view.rowId = rowId;
            view.setSaleDataSet(saleData);
            view.modified = editMode;
            view.setOnDeleteItemAdapter(SaleCartAdapter.this);
            // Runs only after the view's table index, id, data set, mode and delete handler are
            // set.
            super.bindItem(holder, position);
        } else {

            Row row = items.get(position);
            // djlx picks the header's saleData table. The amount text is rounded half-up to two
            // places, for example 12.345 becomes 12.35. The title shows typeName and that table's
            // row count, for example "Name (3)".
            int djlx = row.getInt(row.getTable().getFieldIndex("djlx"));

            TextView groupJe = itemView.findViewById(R.id.tvJeCount);
            TextView groupCount = itemView.findViewById(R.id.tvTitle);
            groupJe.setText(ValueHelper.readRecordDecimal(saleData, djlx, "amount", "amount", -1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            groupCount.setText(String.format("%s (%d)", row.getString(row.getTable().getFieldIndex("typeName")), saleData.getTable(djlx).getRowCount()));
        }
    }

    // 使用 TableRow 对象录入数据
    @Override
    public boolean recordEntry(Row row, UUID productId, Date produceDate, int count) {
        // Returns whether stock covers a new count for a product. The quantities already entered
        // for the product are summed, including this row, then this row's current quantity is
        // subtracted and count is added. For example, rows of 3 and 2, with the 2-row changed to
        // 4, give 5 - 2 + 4 = 7, which stock must reach. With company info, rows of this row's
        // table are matched on productid and producedate.
        boolean storageParameter = UserSession.hasCompanyInfo;
        if (storageParameter) {
            //根据商品id、生产日期计数同商品已填写的产品总数量
            int total = 0;
            Iterator<Row> iterator = row.getTable().getRows().iterator();
            while (iterator.hasNext()) {
                Row current = iterator.next();
                UUID tempProductId = current.getUuid(current.getTable().getFieldIndex("productid"));

                if (!tempProductId.equals(productId)) {
                    continue; // 跳过当前迭代
                }
                Date tempProduceDate = current.getDate(current.getTable().getFieldIndex("producedate"));
                if (tempProduceDate.compareTo(produceDate) != 0) {
                    continue; // 跳过当前迭代
                }
                total = ValueHelper.readFieldPlus(current.getTable(), "quantity", current, total);
            }
            //已填了数量总数
            total -= row.getInt(row.getTable().getFieldIndex("quantity"));
            int quantity = total + count;
            //检测库存是否够用
            int stock = 0;
            ProductInfo product1 = new ProductInfo(productId);
            // An empty sessionId queries overall stock; any other sessionId queries stock held
            // under that id.
            boolean isStorage = sessionId.equals(GuidHelper.emptyGuid());
            if (isStorage) {
                stock = SalesQueries.getStockQuantity(product1.getDisplayId(), produceDate);
            } else {
                stock = SalesQueries.getStockBalance(product1.getDisplayId(), sessionId, produceDate);
            }
            // Stock equal to the quantity passes; only a shortfall returns false.
            if (stock < quantity) {
                return false;
            } else {
                return true;
            }
        } else {
            //根据商品id计数同商品已填写的产品总数量
            int total = 0;
            // Without company info, rows of the saleData table named by the type extra are matched
            // on productid alone, and stock ignores produce date.
            int tableType = (int) row.getExtra("type");
            Iterator<Row> iterator = saleData.getTable(tableType).getRows().iterator();
            while (iterator.hasNext()) {
                Row current = iterator.next();
                UUID tempProductId = current.getUuid(current.getTable().getFieldIndex("productid"));

                if (!tempProductId.equals(productId)) {
                    continue; // 跳过当前迭代
                }
                total = ValueHelper.readFieldPlus(current.getTable(), "quantity", current, total);
            }
            //已填了数量总数
            total -= row.getInt(row.getTable().getFieldIndex("quantity"));
            int quantity = total + count;
            //检测库存是否够用
            int stock = 0;
            ProductInfo product1 = new ProductInfo(productId);
            boolean isStorage = sessionId.equals(GuidHelper.emptyGuid());
            if (isStorage) {
                stock = SalesQueries.getAvailableStock2(product1.getDisplayId());
            } else {
                stock = SalesQueries.getStockOnHand(product1.getDisplayId(), sessionId);
            }
            if (stock < quantity) {
                return false;
            } else {
                return true;
            }
        }

    }

    // 首次录入产品（新增第一件）
    @Override
    public void applyFirst(Row originalRow) {

    }

    // 录入完成
    @Override
    public void applyBoth(Row originalRow, Row insertRow) {
        // Each row that is not null goes through discardRow, so each triggers its own refresh and
        // update broadcast.
        if (originalRow != null) {
            discardRow(originalRow);
        }
        if (insertRow != null) {
            discardRow(insertRow);
        }
    }

    @Override
    public void setData(Table data) {
        // When restricted and sessionId is set, rows whose stock under that id is zero or less are
        // removed from the given table itself before it is stored. Stock is checked per produce
        // date when company info is set.
        if (this.restricted && sessionId.compareTo(GuidHelper.emptyGuid()) != 0) {
            Iterator<Row> iterator = data.getRows().iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                ProductInfo productInfo = new ProductInfo(row.getUuid(row.getTable().getFieldIndex("ProductId")));
                int num = 0;
                if (UserSession.hasCompanyInfo) {
                    num = SalesQueries.getStockBalance(productInfo.getDisplayId(), sessionId, row.getDate(row.getTable().getFieldIndex("produceDate")));
                } else {
                    num = SalesQueries.getStockOnHand(productInfo.getDisplayId(), sessionId);
                }

                if (num > 0) {
                    continue;
                }
                iterator.remove();
            }
        }
        this.data = data;
        setItems(data.getRows());
    }


    // 重置行
    @Override
    public void onSwiped(final int position) {
        // Outside editMode the swiped row is only redrawn, which restores it. In editMode a header
        // only refreshes the list. A row with a quantity above zero asks for confirmation first,
        // while a zero-quantity row is removed immediately. Removal goes through removeRowAndCost
        // and ends with a delete broadcast.
        if (this.editMode) {
            final Row row = items.get(position);
            int type = (int) row.getExtra("type");
            if (type == -1) {
                //直接刷新
                notifyDataSetChanged();
            } else {
                if (row.getInt(row.getTable().getFieldIndex("quantity")) > 0) {
                    StringBuilder builder = ValueHelper.newBuilder("您确定要删除【");
                    String fieldString = ValueHelper.appendFieldSuffixReturn(row.getTable(), "productName", row, builder,"】？");
                    ConfirmDialog dialog = new ConfirmDialog(context);
                    dialog.title = "询问？";
                    dialog.message = fieldString;
                    dialog.confirmText = "删除";
                    dialog.cancelText = "再想想";
                    dialog.confirmListener = new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            // position is captured when the dialog opens and is used as-is when
                            // the user answers.
                            if (confirmed) {
                                //删除Itmes中对应的项
                                removeRowAndCost(row);
                                //刷新
                                notifyItemRemoved(position);
                                notifyDataSetChanged();
                                //发送广播更新购物车
                                sendBroadcastAction("com.ixrilor.action.ptcp_delete");
                            } else {
                                //取消删除，刷新该项以复原
                                notifyItemChanged(position);
                            }
                        }
                    };
                    dialog.show();
                } else {
                    //删除Itmes中对应的项
                    removeRowAndCost(row);
                    //刷新
                    notifyDataSetChanged();
                    //发送广播更新购物车
                    sendBroadcastAction("com.ixrilor.action.ptcp_delete");
                }
            }
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Drag reordering works only in editMode and only between rows of the same type group, and
     * headers never move. The swap is applied twice: in the group's saleData table, using each
     * row's index there, and in items, using adapter positions, so both orders stay aligned.
     */
    @Override
    public boolean onItemMove(RecyclerView.ViewHolder fromHolder, RecyclerView.ViewHolder toHolder) {
        // 只在 editMode 下支持移动
        if (!editMode) {
            return false;
        }

        // 获取起始和目标位置
        int fromPosition = fromHolder.getAdapterPosition();
        int toPosition = toHolder.getAdapterPosition();
        Row fromData = items.get(fromPosition);
        // The source row's type extra must be present, or unboxing throws a NullPointerException.
        int type = (int) fromData.getExtra("type");
        //如果是-1组标题也不允许排序
        if (type == -1) {
            return false;
        }
        // 获取目标位置数据
        Row toData = items.get(toPosition);
        // Comparing against the boxed extra means a target with no type gives false instead of a
        // NullPointerException.
        if (!Integer.valueOf(type).equals(toData.getExtra("type"))) {
            return false;
        }
        //按原数组的位置进行交换数据
        int x = fromData.getTable().getRows().indexOf(fromData);
        // If either row is missing from its table, indexOf returns -1 and the swap throws an
        // IndexOutOfBoundsException.
        int y = toData.getTable().getRows().indexOf(toData);
        // Both rows belong to the same group, so both indexes refer to the same table.
        Collections.swap(saleData.getTable(type).getRows(), x, y);
        Collections.swap(items, fromPosition, toPosition);

        // 通知列表项移动
        notifyItemMoved(fromPosition, toPosition);

        // 更新序号
        View fromView = fromHolder.itemView;
        // The two views exchange row numbers to match their new positions without a full rebind.
        if (fromView instanceof SaleItemView9) {
            SaleItemView9 view = (SaleItemView9) fromView;
            view.setRowNumber(toPosition);
        }
        View toView = toHolder.itemView;
        if (toView instanceof SaleItemView9) {
            SaleItemView9 view = (SaleItemView9) toView;
            view.setRowNumber(fromPosition);
        }

        return true;
    }

    @Override
    public void onSave(SalesDetail2 detail) {
        // Deleting before saving replaces any stored temp item for this detail.
        CheckoutTempDao dao = new CheckoutTempDao();
        dao.deleteItem(detail);
        dao.saveItem(detail);
    }

    @Override
    public void onUpdate(SalesDetail2 detail) {
        // Only deletes the xs_ckcbtemp row with the detail's id; nothing is saved.
        String sql = "delete from xs_ckcbtemp where id = ?";
        String params[] = {detail.id.toString()};

        DbUtils.executeStatement(sql, params);
    }

    @Override
    public void onDelete(SalesDetail2 detail) {
        // Saves the detail through CheckoutTempDao; nothing is deleted here.
        CheckoutTempDao dao = new CheckoutTempDao();
        dao.saveItem(detail);
    }

    //更新购物车
    public final void sendBroadcastAction(String action) {
        // setPackage limits delivery to receivers in this app's package. Delete and insert actions
        // are also posted on the default EventBus, while update is only broadcast.
        Intent intent = new Intent(action);
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
        if (action.equals("com.ixrilor.action.ptcp_delete")) {
            org.greenrobot.eventbus.EventBus.getDefault().post(action);
        }
        if (action.equals("com.ixrilor.action.ptcp_insert")) {
            org.greenrobot.eventbus.EventBus.getDefault().post(action);
        }

    }

}
