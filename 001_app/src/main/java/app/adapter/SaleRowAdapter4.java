/*
 * Drives a recycler list of sale product rows for one sale session. saleDataSet holds one Table
 * per row type, items holds what is shown, and each shown row is linked to its copy in saleDataSet
 * through its editrow extra. Product views report additions and edits through addNewRowListener,
 * which copies values into the linked row and writes a record to the xs_ckcbtemp temporary table.
 * Swipes and removals undo both the link and the temporary record. Changes are announced with
 * package-scoped broadcasts and, for inserts and deletes, with EventBus posts. saleDataSet must be
 * set before loadRowsAt is called.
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
import app.ui.list.BaseSaleItemView;
import app.ui.list.SaleRowView4;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * <p>销售单产品集合适配器</p>
 * <p>编辑模式下支持拖拽排序</p>
 * <p>实现 SwipeListener 接口，启用滑动删除功能</p>
 */
public class SaleRowAdapter4 extends DelayBindRecyclerView.RecyclerAdapter
        implements SwipeCallback.SwipeListener, EntryHandler, CheckoutTempDao.CheckoutTempListener {

    /* 新建门店按钮点击事件 */
    public FlyAnimator.ArrivalListener newShopClickListener = null;

    /**
     * 当前单据记录
     */
    public UUID sessionId = GuidHelper.emptyGuid();
    /**
     * 当前子单索引
     */
    public int currentIndex = 1;
    /**
     * 用于存储显示数据的集合，
     * 由于适配器可复用，该集合也可复用
     */
    public List<Row> selectedRows = new ArrayList<>();

    /**
     * Holds one Table per row type. A row's integer type extra is its index into this set, and
     * header rows carry their table index in the djlx field.
     */
    public ResultSet saleDataSet;

    /**
     * When true, swipe-delete and drag-reorder are allowed and header rows get their own view
     * type. Added rows also go back into items at their RowIndex instead of being appended to
     * saleDataSet.
     */
    public boolean editMode = false;

    /**
     * 出货门店的信息
     */
    public Customer customerInfo;
    /**
     * Used for every broadcast and for the delete confirmation dialog; the constructor sets it.
     */
    public Context context = null;


    /**
     * 子单元录入时触发方法，用于校验当前录入数据是否超出实际库存
     *
     * @param dataRow     当前录入单元所在行
     * @param productId   商品标识
     * @param produceDate 生产日期
     * @param value       录入值
     * @return 是否允许录入
     */
    @Override
    public boolean recordEntry(Row dataRow, UUID productId, Date produceDate, int value) {
        boolean result = true;
        String fx = "quantity";
        int quantity = 0;

        /*
         * 按生产日期统计录入数量再进行库存验证
         */
        if (UserSession.hasCompanyInfo) {
            // Adds up the quantity of every row in the same table that has the same product and
            // the same production date.
            for (Row row : dataRow.table.rows) {
                if (!ValueHelper.fieldUuidEquals(row.table, "productid", row, productId)) {
                    continue;
                }

                Date pd = row.getDate(row.table.getFieldIndex("producedate"));
                if (pd.compareTo(produceDate) != 0) {
                    continue;
                }

                quantity = ValueHelper.readFieldPlus(row.table, fx, row, quantity);
            }

            // The loop also counted dataRow's stored quantity when dataRow is in that table, so
            // that amount is swapped for the new value. For example, rows holding 3 and 5, with
            // dataRow holding 3 and value 4, give 8 - 3 + 4 = 9.
            quantity -= dataRow.getInt(dataRow.table.getFieldIndex("quantity"));
            quantity += value;

            int total = 0;
            ProductInfo productInfo = new ProductInfo(productId);
            // Stock is looked up per production date for this session. With 9 requested and a
            // balance of 8, the entry is refused.
            total = SalesQueries.getStockBalance(productInfo.getDisplayId(), sessionId, produceDate);
            if (total < quantity) {
                result = false;
            }

            return result;
        }

        /* 统计当前用户已录入数量，替换最新的录入总数 */
        for (Row row : dataRow.table.rows) {
            if (!ValueHelper.fieldUuidEquals(row.table, "productid", row, productId)) {
                continue;
            }

            quantity = ValueHelper.readFieldPlus(row.table, fx, row, quantity);
        }

        // The old quantity is replaced as in the company branch, but this sum covers every
        // production date of the product.
        quantity -= dataRow.getInt(dataRow.table.getFieldIndex("quantity"));
        quantity += value;

        int total = 0;
        ProductInfo productInfo = new ProductInfo(productId);
        // The sum is compared against the product's stock on hand in this session, whatever the
        // production date.
        total = SalesQueries.getStockOnHand(productInfo.getDisplayId(), sessionId);
        /* 判断结存和总数关系 */
        if (total < quantity) {
            result = false;
        }

        return result;
    }

    /**
     * 生成一个同类型的产品行到数据集合，
     * 同时将创建的新对象关联到当前行。
     *
     * @param row 当前子行
     */
    public final void addRow(Row row) {
        // The type extra selects the saleDataSet table and must be present, because unboxing a
        // null would throw.
        int index = (Integer) row.getExtra("type");
        /* 创建与原来一样的产品行 */
        Row newRow = saleDataSet.getTable(index).newRow();
        // The copy keeps the same type so that later deletes can find its table.
        newRow.extras.put("type", index);
        BaseSaleItemView.copyRowValues(row, newRow);

        /* 设置流水号 */
        int rowid = saleDataSet.getTable(index).getMaxLength("rowid") + 1;

        /* 不是编辑模式，即新建一条记录操作 */
        if (!editMode) {
            // The new serial is one more than getMaxLength reports for rowid in the target table.
            // Outside edit mode only the copy gets it and joins the table.
            newRow.setInt("rowid", rowid);
            saleDataSet.getTable(index).addRow(newRow);
        }
        /* 编辑模式 */
        else {
            // In edit mode the copy is not added to the table. Instead the original row takes the
            // serial and goes back into items at its RowIndex extra, with -1 used when that extra
            // is absent.
            int pos = -1;
            if (row.getExtra("RowIndex") != null)
                pos = (Integer) row.getExtra("RowIndex");

            row.setInt("rowid", rowid);
            /* 将修改的行添加回当前的显示集合 */
            items.add(pos, row);
        }

        // Links the shown row to its copy, so that later edits update the copy (addNewRowListener)
        // and deletes remove it (onRowDeleted, removeRow).
        row.extras.put("editrow", newRow);

        /* 将当前的数据保存到数据库 */
        SalesDetail2 detail2 = BaseSaleItemView.buildReturnItem(newRow, customerInfo, index);
        // onDelete persists the copy's temporary record through CheckoutTempDao.saveItem.
        onDelete(detail2);
    }

    public final void deleteTempRecord(Row detailRow) {
        // Rows without an id extra have no temporary record, so nothing is deleted for them.
        if (detailRow.getExtra("id") == null)
            return;

        UUID djid = GuidHelper.emptyGuid();
        UUID khid = GuidHelper.emptyGuid();
        UUID userid = GuidHelper.emptyGuid();
        UUID mddid = GuidHelper.emptyGuid();
        UUID typeid = GuidHelper.emptyGuid();
        UUID bmid = GuidHelper.emptyGuid();
        Date sj = DateUtils.now();
        BigDecimal cbdj = BigDecimal.ZERO;
        UUID psrid = GuidHelper.emptyGuid();
        BigDecimal psfy = BigDecimal.ZERO;
        UUID warehouseid = GuidHelper.emptyGuid();
        UUID productid = GuidHelper.emptyGuid();
        UUID productSpec = GuidHelper.emptyGuid();
        Date producedate = DateUtils.defaultDate();
        BigDecimal amount = BigDecimal.ZERO;
        Date expiredate = DateUtils.defaultDate();
        UUID unitid = GuidHelper.emptyGuid();
        BigDecimal quantity = BigDecimal.ZERO;
        UUID giftType = GuidHelper.emptyGuid();
        UUID quantityId = GuidHelper.emptyGuid();
        UUID promotionId = GuidHelper.emptyGuid();

        // Deletes the xs_ckcbtemp record whose id equals the row's id extra, passed as a string
        // parameter.
        UUID id = (UUID) detailRow.getExtra("id");

        String sql = "delete from xs_ckcbtemp where id = ?";
        String[] values = new String[1];
        values[0] = id.toString();

        DbUtils.executeStatement(sql, values);
    }

    @Override
    public void applyFirst(Row value) {
    }

    @Override
    public void applyBoth(Row value1, Row value2) {
        // Each non-null row is cleaned up as a deleted row.
        if (value1 != null) {
            onRowDeleted(value1);
        }
        if (value2 != null) {
            onRowDeleted(value2);
        }
    }

    /**
     * 当从列表中删除指定对象时触发，清理已绑定的其他类型对象
     *
     * @param dataRow 已删除的对象
     */
    public void onRowDeleted(Row dataRow) {
        /* 如果是未保存的新建行，则删除 */
        if (dataRow.getExtra("isNew") != null) {
            // Rows that addNewRowListener marked as new with "1" are taken out of their own table.
            if (dataRow.getExtra("isNew").equals("1")) {
                dataRow.table.rows.remove(dataRow);
            }
        }

        /* 检查当前行是否存在编辑器行对象 */
        if (dataRow.getExtra("editrow") != null) {
            // The linked copy is removed from the saleDataSet table chosen by the type extra, the
            // link is cleared, and the copy's temporary record is deleted.
            Row editRow = (Row) dataRow.getExtra("editrow");
            int index = (Integer) dataRow.getExtra("type");
            Table table = saleDataSet.getTable(index);
            table.rows.remove(editRow);
            dataRow.extras.put("editrow", null);

            deleteTempRecord(editRow);
        }

        // Only in edit mode does this method remove the row from items itself.
        if (editMode)
            items.remove(dataRow);

        /* 删除产品之后，列表索引将错位，此处更新一下 */
        notifyDataSetChanged();

        /* 发送产品更新广播 */
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        // The broadcast is limited to this app's package. Unlike sendAction, it posts no EventBus
        // message.
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
    }

    /**
     * 从列表中删除指定的子单行
     *
     * @param dataRow 指定的子单行
     */
    public final void removeRow(Row dataRow) {
        // Removes the row from items and from its own table first.
        items.remove(dataRow);
        dataRow.table.rows.remove(dataRow);
        // The linked copy is removed from the copy's own table. The editrow link stays set, and
        // the temporary record deleted afterwards is the one keyed by dataRow's own id extra.
        if (dataRow.getExtra("editrow") != null) {
            Table table = ((Row) dataRow.getExtra("editrow")).table;
            Row editRow = (Row) dataRow.getExtra("editrow");
            table.rows.remove(editRow);
        }

        /* 删除临时表中对应的行 */
        deleteTempRecord(dataRow);

    }

    /**
     * 将对应索引的子单信息加载到当前集合中，当前
     * 集合不允许为 null。
     *
     * @param index 子单索引
     * @throws Exception 集合不可为 null 异常
     */
    public void loadRowsAt(int index) throws Exception {
        // Fails before any state changes when saleDataSet is null.
        if (saleDataSet == null)
            throw new Exception("请先调用 setSaleDataSet 方法设置存放销售产品的集合！");
        currentIndex = index;
        // selectedRows becomes a snapshot of the chosen table's rows, so later changes to that
        // table are not reflected until the index is loaded again.
        selectedRows.clear();
        Table table = saleDataSet.tables.get(index);
        selectedRows.addAll(table.rows);
    }

    public SaleRowAdapter4(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 接收到增加/更新产品指令时触发
     *
     * @param dataRow 当前接收到的数据行
     * @param index   当前列表第 index 行
     */
    public BaseSaleItemView.OnAddNewRowListener addNewRowListener = (dataRow, index) -> {

        /* 检查当前是否含有该行，包括新的记录 */
        if (items.contains(dataRow)) {
            // For a row already shown outside edit mode, its values are pushed to the linked copy
            // and saved. If there is no copy yet, addRow creates one. In edit mode only the
            // display is refreshed.
            if (!editMode) {
                /* 如果对象已存在对象，更新值 */
                if (dataRow.getExtra("editrow") != null) {
                    /* 获取已添加的子单列表 */
                    Row editRow = (Row) dataRow.getExtra("editrow");

                    /* 更新值 */
                    BaseSaleItemView.copyRowValues(dataRow, editRow);

                    // The temporary record is rebuilt from the copy and written by onSave, which
                    // deletes the old record before inserting the new one.
                    int index2 = (Integer) dataRow.getExtra("type");
                    /* 构建临时表记录 */
                    SalesDetail2 detail2 = BaseSaleItemView.buildReturnItem(editRow, customerInfo, index2);
                    /* 将当前的数据保存到数据库 */
                    onSave(detail2);
                } else {
                    addRow(dataRow);
                }
            }

            notifyDataSetChanged();

            // The update is announced by broadcast only, without the EventBus post that sendAction
            // adds for inserts.
            Intent intent = new Intent("com.ixrilor.action.ptcp_update");
            intent.setPackage(AppUtils.packageName);
            context.sendBroadcast(intent);
        } else {
            /* 添加新建标记，以后可用于判断是否是新建产品 */
            dataRow.extras.put("isNew", "1");
            /* 是否首次录入产品 */
            if(dataRow.table.getRowCount() == 0)
                dataRow.table.insertRow(dataRow, 0);
            else
                dataRow.table.insertRow(dataRow, index+1);
            // By this point a newly shown row is already in its own table: at the front if the
            // table was empty, otherwise just after index. The three quantity fields then decide
            // what happens. With dsl 0, zsl 0 and xsl 2 the row is copied by addRow; with all
            // three at 0 its temporary record is deleted instead.
            int dslIndex = dataRow.table.getFieldIndex("dsl");
            int zslIndex = dataRow.table.getFieldIndex("zsl");
            int xslIndex = dataRow.table.getFieldIndex("xsl");

            /* 录入数量均为 0 时不添加产品 */
            BigDecimal t1 = dataRow.getDecimal(dslIndex, -1);
            BigDecimal t2 = dataRow.getDecimal(zslIndex, -1);
            BigDecimal t3 = dataRow.getDecimal(xslIndex, -1);
            if (t1.compareTo(BigDecimal.ZERO) == 0
                && t2.compareTo(BigDecimal.ZERO) == 0
                && t3.compareTo(BigDecimal.ZERO) == 0) {

                /* 录入的产品均为 0，则删除临时表内容 */
                deleteTempRecord(dataRow);

                // In edit mode an all-zero row still goes back into items at its RowIndex extra.
                if (editMode) {
                    int pos = -1;
                    if (dataRow.getExtra("RowIndex") != null)
                        pos = (Integer) dataRow.getExtra("RowIndex");

                    /* 将修改的行插入到当前列表 */
                    this.items.add(pos, dataRow);
                }
            }
            /* 有录入数量时添加产品 */
            else {
                addRow(dataRow);

            }
            notifyDataSetChanged();

            // sendAction also posts the insert to EventBus.
            sendAction("com.ixrilor.action.ptcp_insert");
        }

    };

    /**
     * 滑动删除列表项时触发
     */
    @Override
    public void onSwiped(int index) {

        // Swiping deletes only in edit mode. Otherwise notifyItemChanged redraws the item so the
        // swiped view comes back.
        if (editMode) {
            Row selRow = items.get(index);
            int type = (Integer) selRow.getExtra("type");
            // Rows whose type extra is -1, which are shown as headers, are never deleted; the
            // refresh restores them.
            if(type  == -1) {
                notifyDataSetChanged();
                return;
            }

            /* 如果产品含有已录入的信息，则弹出确认窗口 */
            int t2 = selRow.getInt(selRow.table.getFieldIndex("quantity"));
            // Only a positive quantity asks for confirmation. Rows at zero or below are removed at
            // once in the else branch.
            if (t2 > 0) {
                StringBuilder sb = ValueHelper.newBuilder("您确定要删除【");
                String productName = ValueHelper.appendFieldSuffixReturn(selRow.table, "productName", selRow, sb, "】？");

                ConfirmDialog dialog = new ConfirmDialog(context);

                dialog.title = "询问？";
                dialog.message = productName;
                dialog.positiveText = "删除";
                dialog.negativeText = "再想想";
                dialog.confirmListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean isPositive) {
                        /* 确定删除 */
                        if (isPositive) {
                            // On confirmation, removeRow drops the row, its copy and its temporary
                            // record. The full refresh after notifyItemRemoved realigns the
                            // shifted positions.
                            removeRow(selRow);
                            notifyItemRemoved(index);

                            notifyDataSetChanged();
                            sendAction("com.ixrilor.action.ptcp_delete");

                        }
                        /* 取消返回，恢复该列表项 */
                        else {
                            // When declined, redrawing the item brings the swiped view back.
                            notifyItemChanged(index);
                        }
                    }
                };

                dialog.show();
            } else {
                removeRow(selRow);
                notifyDataSetChanged();
                sendAction("com.ixrilor.action.ptcp_delete");
            }
        } else
            notifyItemChanged(index);
    }

    @Override
    public boolean onItemMove(RecyclerView.ViewHolder src, RecyclerView.ViewHolder trg) {
        // Dragging works only in edit mode, and returning false refuses the move.
        if (!editMode)
            return false;

        int start = src.getAdapterPosition();
        int end = trg.getAdapterPosition();
        Row startRow = items.get(start);
        int type = (Integer) startRow.getExtra("type");
        /* 为空白行时，忽略 */
        if (type == -1)
            return false;

        // Moves are allowed only between rows of the same type, which also rules out header rows,
        // whose type is -1, as targets for product rows.
        Row endRow = items.get(end);
        /* 目标为标题行或其他分组的行时，忽略 */
        if ((Integer) endRow.getExtra("type") != type)
            return false;
        // Each row's index inside its own table is used, because adapter positions also count
        // header rows and rows of other types.
        int pos1 = startRow.table.rows.indexOf(startRow);
        int pos2 = endRow.table.rows.indexOf(endRow);
        List<Row> rows = saleDataSet.getTable(type).rows;
        // The swap is applied to both saleDataSet and items so their orders stay matched. For
        // example, a move from position 3 to 4 swaps those items and gives the two views row
        // numbers 4 and 3.
        Collections.swap(rows, pos1, pos2);
        Collections.swap(items, start, end);

        notifyItemMoved(start, end);

        View view = src.itemView;
        if (view instanceof BaseSaleItemView) {
            BaseSaleItemView sourceItem = (BaseSaleItemView) view;
            sourceItem.setRowNumber(end);
        }

        View targetView = trg.itemView;
        if (targetView instanceof BaseSaleItemView) {
            BaseSaleItemView targetItem = (BaseSaleItemView) targetView;
            targetItem.setRowNumber(start);
        }

        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty items list yields -1, the empty layout.
        if (items == null || items.size() == 0)
            return -1;

        // Only in edit mode do rows with a type extra of -1 get the header layout (-2). Every
        // other row uses the product view (1).
        if (editMode) {
            Row selRow = items.get(position);
            Object tagv = selRow.getExtra("type");
            if ((Integer) tagv == -1)
                return -2;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void bindItem(DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder holder, int position) {

        /* 如果没有数据，显示空白布局，不再绑定 */
        if (items == null || items.size() == 0) {
            // With no items, the empty layout needs no binding.
            return;
        }

        View itemView = holder.itemView;
        if (itemView instanceof BaseSaleItemView) {
            BaseSaleItemView view = (BaseSaleItemView) itemView;
            // rowNumber receives the sub-order index, not the position. The session, data set,
            // edit flag and this adapter are also set before the base class binds the row.
            view.rowNumber = currentIndex;
            view.uuid = sessionId;
            view.setSaleDataSet(saleDataSet);
            view.editMode = editMode;
            view.setOnDeleteItemAdapter(this);

            super.bindItem(holder, position);
        } else {
            // For header rows, djlx holds the index of the table whose amounts are totalled and
            // whose row count is shown.
            Row dataRow = items.get(position);
            int index = dataRow.getInt(dataRow.table.getFieldIndex("djlx"));
            TextView tvCount = itemView.findViewById(R.id.tvJeCount);
            TextView tvTitle = itemView.findViewById(R.id.tvTitle);

            BigDecimal total = ValueHelper.readRecordDecimal(saleDataSet, index, "amount", "amount", -1);
            // The total is rounded half up to two places, so 12.345 shows as 12.35.
            total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
            tvCount.setText(total.toPlainString());

            // The title is typeName followed by the table's row count, for example name (3).
            String text = String.format("%s (%d)", dataRow.getString(dataRow.table.getFieldIndex("typeName")),
                    saleDataSet.getTable(index).getRowCount());
            tvTitle.setText(text);
        }
    }

    /**
     * <p>创建自定义的视图容器</p>
     * <p>视图类型由 getItemViewType(int) 决定：-1 为空白布局，
     * -2 为分组标题，其他为产品录入行</p>
     *
     * @return return value not null
     */
    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // Each view type maps to a layout: -1 is the empty layout, -2 is the group header, and any
        // other value is a product row.
        if (viewType == -1) {
            view = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
        } else if (viewType == -2) {
            GroupHeadBinding binding = GroupHeadBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

            /* 返回容器的根布局对象 */
            return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(binding.rootLayout);
        } else {
            // The listeners and customerInfo are handed over only here, so later reassignments of
            // those fields reach only views created afterwards.
            SaleRowView4 saleRowView = SaleRowView4.create(parent.getContext());

            // 绑定事件
            saleRowView.setNewShopClick(newShopClickListener);
            saleRowView.setOnAddNewRowListener(addNewRowListener);
            saleRowView.setProductOperator(this);
            saleRowView.setDataRowChangeListener(this);
            saleRowView.setKhda(customerInfo);

            view = saleRowView;
        }

        return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(view);
    }

    @Override
    public void onDelete(SalesDetail2 detail) {
        // Saves the detail through CheckoutTempDao.saveItem; addRow calls this to persist a new
        // copy.
        CheckoutTempDao tempDao = new CheckoutTempDao();
        tempDao.saveItem(detail);
    }

    @Override
    public void onUpdate(SalesDetail2 detail) {
        // Deletes the xs_ckcbtemp record that has the detail's id.
        String sql = "delete from xs_ckcbtemp where id = ?";
        String[] values = new String[]{detail.id.toString()};
        DbUtils.executeStatement(sql, values);
    }

    /**
     * 保存临时表记录
     *
     * @param detail 当前明细
     */
    @Override
    public void onSave(SalesDetail2 detail) {

        CheckoutTempDao tempDao = new CheckoutTempDao();
        /* 先删除记录，后插入新记录，保证数据一致性 */
        tempDao.deleteItem(detail);
        tempDao.saveItem(detail);

    }

    /**
     * 发送产品变更广播
     */
    public final void sendAction(String action) {

        // The broadcast is restricted to this app's package.
        Intent intent = new Intent(action);
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);

        /* 删除和新增产品时，同时通过事件总线发送消息 */
        if (action.equals("com.ixrilor.action.ptcp_delete")) {
            // Only the delete and insert actions also go to the default EventBus; ptcp_update is
            // broadcast only.
            org.greenrobot.eventbus.EventBus.getDefault().post(action);
        }

        if (action.equals("com.ixrilor.action.ptcp_insert")) {
            org.greenrobot.eventbus.EventBus.getDefault().post(action);
        }
    }

}
