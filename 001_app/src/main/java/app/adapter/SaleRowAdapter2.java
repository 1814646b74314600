/*
 * Backs a RecyclerView of sale entry rows and keeps three things in step: the displayed `items`,
 * the grouped tables of `saleDataSet`, and records in the `xs_ddcbtemp` temporary table. In the
 * normal mode the list shows the rows of one group, `currentGroup`. When `useDataList` is set, the
 * list mixes group headers and rows, and each row carries its own group in its "type" extra. The
 * row views built in `onCreateViewHolder` call back into this adapter to add, change, remove or
 * stock-check rows. Each of those paths ends by refreshing the list and by sending a
 * package-scoped broadcast, and delete and insert are also posted on EventBus. `setSaleDataSet`
 * data must be present before `setCurrentGroup`, `addNewRow` or any header binding reads it.
 */
package app.adapter;

import android.annotation.SuppressLint;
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
import app.config.PromotionItem;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.Settlement;
import app.sales.Warehouse;
import app.sales.query.OrderDetailTempDao;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.binding.GroupHeadBinding;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.PromotionSaleRowView;
import app.ui.list.SaleItemView3;
import app.ui.list.SaleItemView4;
import app.ui.list.SaleRowEditView;
import app.ui.list.SaleRowView;
import app.ui.list.SaleRowView3;
import app.ui.list.SaleRowView5;
import app.ui.list.SaleRowView6;
import app.ui.list.SaleRowView7;
import app.ui.list.OrderItemHelper;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import org.greenrobot.eventbus.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 销售产品录入列表适配器
 */
public class SaleRowAdapter2 extends DelayBindRecyclerView.RecyclerAdapter
        implements SwipeCallback.SwipeListener, app.customer.ui.SaleEventHost.EntryHandler, OrderDetailTempDao.OrderDetailTempMarker {

    //当前产品数据分组
    public int currentGroup = 1;
    //是否校验库存
    public boolean checkStock = false;
    //产品数据行集合
    public List<Row> displayRows = new ArrayList<>();
    //销售产品数据集合
    public ResultSet saleDataSet;
    //当前仓库的GUID
    public UUID shopId = GuidHelper.emptyGuid();

    //需要传递到内部的销售行View的二维码监听事件
    public OrderItemHelper.ScanReadListener scanReadListener;
    //需要传递到内部的销售行View的行添加事件
    public OrderItemHelper.OnAddNewRowListener addRowListener = (newRow, position) -> {
        // A row the list already holds is being edited; any other row is a new row that a row view
        // has just produced.
        if (items.contains(newRow)) {//如果包含，则说明是更改行

            //是否是使用 useDataList 模式
            if (!this.useDataList) {
                //如果列表项已经生成了新行
                if (newRow.getExtra("editrow") != null) {
                    //把当前行的数据复制到已生成的行上
                    Row record = (Row) newRow.getExtra("editrow");
                    // The edited values are copied onto the group-table record linked through the
                    // "editrow" extra, so the record always mirrors the visible row.
                    OrderItemHelper.copyProductFields(newRow, record);
                    // The record's temp entry is then deleted by its record id and saved again
                    // from the updated fields, which replaces it.
                    int recordType = (int) newRow.getExtra("type");
                    //更新临时表行
                    deleteTempItem(OrderItemHelper.createSaleRecord(record, this.customer, recordType));
                }
                //如果没有那么应该新建一个销售行信息
                else {//否则需要新建

                    // A shown row with no linked record gets one now, and `addNewRow` also writes
                    // its temp entry.
                    addNewRow(newRow);
                }
            }
            // In `useDataList` mode an edit only refreshes and broadcasts; no record or temp entry
            // is touched.
            notifyDataSetChanged();
            //发送更新的广播
            broadcastAction("com.ixrilor.action.ptcp_update");
        } else {//新增行

            // The "isNew" marker lets `removeRow` later take this row out of its own table, and
            // not just out of the group data.
            newRow.extras.put("isNew", "1");//标记为新增行

            // The new row goes just below the row it came from. For example, a row spawned at
            // position 3 is inserted at index 4, while an empty table takes it at index 0.
            if (newRow.table.getRowCount() == 0)//如果是空的话，则直接添加
                newRow.table.insertRow(newRow, 0);
            else//否则插入到 位置+1 处
                newRow.table.insertRow(newRow, position + 1);

            Table table = newRow.table;

            // The dsl, zsl and xsl quantities are read with a -1 fallback argument, and all three
            // must compare equal to zero for the row to count as empty.
            int dslIndex = table.getFieldIndex("dsl");

            // This index only changes when the row carries a "RowIndex" extra; it is the list slot
            // the row is put into.
            int rowIndex = -1;

            //如果 dsl、zsl、xsl 数量都为0，删除对应的临时表记录
            if (newRow.getDecimal(dslIndex, -1).compareTo(BigDecimal.ZERO) == 0 &&
                    newRow.getDecimal(table.getFieldIndex("zsl"), -1).compareTo(BigDecimal.ZERO) == 0 &&
                    newRow.getDecimal(table.getFieldIndex("xsl"), -1).compareTo(BigDecimal.ZERO) == 0) {
                // A row with no quantity gets no new record, and any temp entry keyed by its "id"
                // extra is deleted.
                deleteTempRow(newRow);

                //如果是数据列表模式，需要手动添加
                if (this.useDataList) {
                    // In list mode the row is put into `items` by hand, because nothing rebuilds
                    // the list from the tables.
                    if (newRow.getExtra("RowIndex") != null)
                        //获取需要插入的位置行
                        rowIndex = (int) newRow.getExtra("RowIndex");
                    // The row goes into `items` at `rowIndex`.
                    items.add(rowIndex, newRow);
                }
            } else {
                //否则生成新的行信息
                addNewRow(newRow);//新增行
            }

            // Insert broadcasts a separate action from update, so listeners can tell the two
            // apart.
            notifyDataSetChanged();
            //发送添加行的广播
            broadcastAction("com.ixrilor.action.ptcp_insert");
        }
    };
    //传递给销售行View的新店铺点击事件
    public FlyAnimator.ArrivalListener newShopListener = null;

    /**
     * 创建销售产品行适配器
     *
     * @param context 需要上下文
     */
    public SaleRowAdapter2(Context context) {
        // The base adapter receives the context first.
        super(context);
        // Field initializers run after `super` and before this body, so the null given to
        // `context` below is overwritten here and the value stays.
        this.context = context;
    }

    /**
     * Copied to each row view's `editing` flag in `bindItem`.
     */
    public boolean readOnly = false;

    /**
     * 多品项的客户信息
     * -- 用于新增生成销售产品行信息
     */
    public Customer customer = null;

    /**
     * 是否是使用列表内部的分组数据
     */
    public boolean useDataList = false;

    /**
     * 上下文
     */
    public Context context = null;

    /**
     * Returns false only when the warehouse has `paymentEnabled` off and its stock is below the
     * quantity this product would total across the table after the edit; otherwise it returns
     * true.
     */
    @Override
    public boolean recordEntry(Row row, UUID productId, Date zcpDate, int quantity) {

        // Single-user sessions skip the stock check and always accept.
        if(!UserSession.isMultiUser){
            return true;
        }

        // With company info, only rows whose produce date equals `zcpDate` are summed, and stock
        // is read for that batch date.
        if(UserSession.hasCompanyInfo){
            Table table = row.table;
            List<Row> rows = table.rows;
            ProductInfo product = new ProductInfo(productId);

            int sumCount = 0;

            // A row is counted when its productid matches. A row with a different productid is
            // still counted when the product has `stockEnabled` off and the row's zcpid equals the
            // product's `zcpId`.
            for (Row newRow : rows) {
                Table newRowTable = newRow.table;
                int productIdIndex = newRowTable.getFieldIndex("productid");
                if (!newRow.getUuid(productIdIndex).equals(product.productId)) {


                    if (product.stockEnabled || !newRow.getUuid(newRowTable.getFieldIndex("zcpid")).equals(product.zcpId))
                        continue;
                }
                // The date is compared with `compareTo`, so only an exact match adds the row's
                // quantity.
                if (newRow.getDate(newRowTable.getFieldIndex("producedate")).compareTo(zcpDate) == 0) {
                    //读取字段值累加
                    sumCount = ValueHelper.readFieldPlus(newRowTable, "quantity", newRow, sumCount);
                }
            }
            //当前记录需要需要减掉原有的数量得到其他行的合计
            int qtyIndex = table.getFieldIndex("quantity");
            // The current row's stored quantity is swapped for the requested one. For example,
            // rows of 3 and 5 with this row at 3 and a request of 4 give 8 - 3 + 4 = 9; stock of 8
            // then fails unless payment is enabled. The subtraction relies on the row itself being
            // in `table.rows` and counted above.
            int rowCount = sumCount - row.getInt(qtyIndex) + quantity;

            //定义结果
            boolean correct = true;
            //获取指定产品在某仓库在批次日期（产品日期）下的库存
            int stock = SalesRepository.getStockCount(product.getDisplayId(), shopId, zcpDate);
            // Warehouses with `paymentEnabled` accept any quantity, whatever the stock.
            if (!Warehouse.loadById(shopId).paymentEnabled && stock < rowCount)
                correct = false;//库存小于当前需要提交的数量
            return correct;
        }else{
            // Without company info, matching rows of every produce date are summed.
            Table table = row.table;
            List<Row> rows = table.rows;
            ProductInfo product = new ProductInfo(productId);

            int sumCount = 0;

            // Uses the same matching rule as the dated branch, but with no date filter.
            for (Row newRow : rows) {
                Table newRowTable = newRow.table;
                int productIdIndex = newRowTable.getFieldIndex("productid");
                if (!newRow.getUuid(productIdIndex).equals(product.productId)) {


                    if (product.stockEnabled || !newRow.getUuid(newRowTable.getFieldIndex("zcpid")).equals(product.zcpId))
                        continue;
                }
                //读取字段值累加
                sumCount = ValueHelper.readFieldPlus(newRowTable, "quantity", newRow, sumCount);
            }
            //当前记录需要需要减掉原有的数量得到其他行的合计
            int qtyIndex = table.getFieldIndex("quantity");
            // Gives the same total as the dated branch: the other rows' sum plus the requested
            // quantity.
            int rowCount = sumCount - row.getInt(qtyIndex) + quantity;

            //定义结果
            boolean correct = true;
            //获取指定产品在某仓库下的库存
            Warehouse warehouse = Warehouse.loadById(shopId);
            // Stock is read against one fixed parsed date instead of `zcpDate`, so batches are not
            // told apart here.
            Date date = DateUtils.parseDate("2000-01-01");
            int stock = SalesRepository.getStockCount(product.getDisplayId(), shopId, date);
            // As above, `paymentEnabled` lifts the stock limit.
            if (!warehouse.paymentEnabled && stock < rowCount)
                correct = false;//库存小于当前需要提交的数量
            return correct;
        }

    }

    /**
     * 添加一个销售行
     *
     * @param row 基础数据行
     */
    public final void addNewRow(Row row) {
        //获取需要复制的类型
        int type = (int) row.getExtra("type");
        //从对应的表里获取到最大的行号递增
        int rowId = saleDataSet.getTable(type).getMaxLength("rowid") + 1;

        //从分组数据集合中新建行对象
        Row record = saleDataSet.getTable(type).newRow();
        // Storing the group type on the record lets later code find the right table from the
        // record alone.
        record.extras.put("type", type);
        //将行数据复制到分组集合的新行
        OrderItemHelper.copyProductFields(row, record);
        //设置行号
        if (!useDataList) {
            // In table mode the record gets the next row id, one above the largest present (for
            // example 7 becomes 8), and joins its group table.
            record.setInt("rowid", rowId);
            //将行添加到对应的表中
            saleDataSet.getTable(type).addRow(record);
        } else {
            // In list mode the source row itself takes the row id and goes into `items`; the
            // record is not added to any group table.
            int rowIndex = -1;
            //如果当前行有记录索引数据信息
            if (row.getExtra("RowIndex") != null)
                //获取需要插入的位置行
                rowIndex = (int) row.getExtra("RowIndex");


            // The row id is set on the source row here, not on the record.
            row.setInt("rowid", rowId);
            // Uses the "RowIndex" extra as the insert position when it is present.
            items.add(rowIndex, row);
        }

        //附加上 临时表数据
        row.extras.put("editrow", record);//绑定附加在实时数据行上
        //创建一条记录
        Settlement settlement = OrderItemHelper.createSaleRecord(record, customer, type);
        //添加到临时表
        saveTempItem(settlement);

    }

    /**
     * 删除参数行对应的临时表行
     *
     * @param row 基础数据行
     */
    public final void deleteTempRow(Row row) {

        UUID Id = GuidHelper.emptyGuid();
        // Nothing happens unless the row carries an "id" extra; that id is the key of the temp
        // record.
        if(row.getExtra("id") != null){
            UUID id = (UUID) row.getExtra("id");
            UUID settlementId = GuidHelper.emptyGuid();
            UUID tempId = GuidHelper.emptyGuid();
            UUID productId = GuidHelper.emptyGuid();
            UUID productRepositoryId = GuidHelper.emptyGuid();
            UUID promotionId = GuidHelper.emptyGuid();
            BigDecimal price = BigDecimal.ZERO;
            UUID batchId = GuidHelper.emptyGuid();
            Date productionDate = DateUtils.defaultDate();
            UUID otherRepositoryID = GuidHelper.emptyGuid();
            BigDecimal otherRepositoryStock = BigDecimal.ZERO;
            UUID unit = GuidHelper.emptyGuid();
            UUID recordId = GuidHelper.emptyGuid();
            Date recordTime = DateUtils.defaultDate();
            BigDecimal submitCount = BigDecimal.ZERO;
            UUID productOperationType = GuidHelper.emptyGuid();
            BigDecimal money = BigDecimal.ZERO;
            UUID batchv = GuidHelper.emptyGuid();
            Date productDateTime = DateUtils.defaultDate();
            Date createTime = DateUtils.defaultDate();

            //id一致的就删除临时表记录
            DbUtils.executeStatement("delete from xs_ddcbtemp where id = ? ", new String[]{id.toString()});
        }

    }

    /**
     * 删除一个销售行与对应的临时表记录
     *
     * @param row 基础数据行
     */
    @SuppressLint("LongLogTag")
    public void removeRow(Row row) {//删除多品项页面的数据

        //当前广播的操作
        String action = "com.ixrilor.action.ptcp_update";
        //检查当前是不是新增行
        if (row.getExtra("isNew") != null && row.getExtra("isNew").equals("1")) {
            // Only rows flagged "isNew" by the add listener leave their own table; other source
            // rows stay in it.
            row.table.rows.remove(row);
        }
        //检查对应额外字段是否是进行过数据更新的数据
        if (row.getExtra("editrow") != null) {
            //移除产品数据行
            Row editrow = (Row) row.getExtra("editrow");
            // The "type" extra selects which group table holds the linked record.
            int type = (int) row.getExtra("type");
            //删除分组数据中的新生成行
            this.saleDataSet.getTable(type).rows.remove(editrow);
            // Clearing the link stops a later edit from copying into a record that is no longer in
            // the data set.
            row.extras.put("editrow", null);//将引用的行移除
            //根据产品数据行信息删除临时表信息
            deleteTempRow(editrow);
        }
        //如果是数据列表模式，需要手动移除
        if (useDataList) {
            // In table mode the list reads the tables and needs no removal here; in list mode
            // `items` is a separate list that must be trimmed.
            items.remove(row);
        }
        // `removeRow` always refreshes and broadcasts an update, even when the row had no record.
        notifyDataSetChanged();
        //发送更新的广播
        broadcastAction(action);
    }

    /**
     * 移除一个销售行与对应的临时表记录
     *
     * @param row 基础数据行
     */

    public final void removeRowAndRefresh(Row row) {


        //移除产品数据行
        row.table.rows.remove(row);
        //检查对应额外字段是否是进行过数据更新的数据
        if (row.getExtra("editrow") != null) {

            // The linked record is removed from whatever table it belongs to, without needing its
            // type.
            Row editrow = (Row) row.getExtra("editrow");
            editrow.table.rows.remove(editrow);
        }

        // Unlike `removeRow`, this neither refreshes nor broadcasts; callers do both.
        if (items != null)
            items.remove(row);

        //根据产品数据行信息删除临时表信息
        deleteTempRow(row);

    }

    /**
     * 设置当前分组
     * -- 注意这个分组会影响到调用 setData 时 表数据的装载类型
     * -- 会影响到绑定数据时要绑定的产品类型控件
     *
     * @param saleType 销售的产品分组类型
     */
    public void setCurrentGroup(int saleType) throws Exception {
        //检查是否设置 销售产品集合
        if (saleDataSet == null)
            throw new Exception("请先调用 setSaleDataSet 方法设置存放销售产品的集合！");
        //赋值当前操作的分组
        this.currentGroup = saleType;
        //清空当前的集合
        displayRows.clear();

        //获取分组类型的销售产品集合
        Table table = this.saleDataSet.tables.get(saleType);
        //将数据放入到显示集合中
        displayRows.addAll(table.rows);
    }

    /**
     * 删除临时表里的某一行
     */
    public void deleteTempRecord(Settlement settlement) {

        // Deletes by the settlement's `recordId`, which is the same key `deleteTempItem` uses.
        String sql = "delete from xs_ddcbtemp " +
                "where id = ? ";
        String[] args = new String[1];
        args[0] = settlement.recordId.toString();
        DbUtils.executeStatement(sql, args);

    }

    /**
     * 插入一条临时表数据
     *
     * @param settlement 多品项临时表行
     */
    public void saveTempItem(Settlement settlement) {
        //写入临时表记录
        new OrderDetailTempDao()
                .saveOrderDetail(settlement);
    }

    /**
     * 根据销售行的信息更新临时表数据
     */
    public void deleteTempItem(Settlement settlement) {
        //创建一个临时表的数据库操作类
        OrderDetailTempDao dao = new OrderDetailTempDao();
        //从临时数据库中删除对应的记录
        String sql = "delete from xs_ddcbtemp " +
                "where id = ? ";
        // The delete and the save that follows replace the temp entry for this record id, so an
        // edit leaves a single entry.
        String[] args = new String[1];
        args[0] = settlement.recordId.toString();
        DbUtils.executeStatement(sql, args);
        //写入一条新的临时表记录
        dao.saveOrderDetail(settlement);
    }

    /**
     * 根据数据行的 RowIndex 与其在分组表中的位置刷新对应的列表项
     *
     * @param data 当前数据行
     */
    @Override
    public void applyFirst(Row data) {
        //获取类型
        int type = (int) data.getExtra("type");


        //获取当前表
        Table table = saleDataSet.getTable(type);
        //获取到当前行的索引
        int index = table.rows.indexOf(data);


        //获取需要刷新的位置
        int to = 0;
        // The target position is RowIndex minus the row's index in its group table minus one, or 0
        // without the extra. For example, RowIndex 5 and table index 2 refresh position 2.
        if(data.getExtra("RowIndex") != null)
            to = (int) data.getExtra("RowIndex") - index - 1;
        this.notifyItemChanged(to);


    }

    /**
     * 设置内部 RecyclerView 的适配器的数据集
     *
     * @param table 数据表格
     */
    @Override
    public void setData(Table table) {
        // The stock filter applies only when `checkStock` is on, and never to groups 2 and 4.
        if (checkStock &&
                currentGroup != 2
                && currentGroup != 4) {
            // Rows removed here are taken out of the passed table itself, not out of a copy.
            Iterator<Row> iterator = table.rows.iterator();
            //遍历数据行集合，移除没有库存的行
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Table contentTable = next.table;
                UUID productId = next.getUuid(contentTable.getFieldIndex("ProductId"));
                int spsx = SalesQueries.getSpsx(productId);
                // Products whose spsx is 1 are kept whatever their stock.
                if (spsx == 1)
                    continue;

                ProductInfo productInfo = new ProductInfo(productId);
                int stock;
                // While uploading or with company info, stock is the balance for the row's produce
                // date; otherwise it is the stock on hand.
                if(UserSession.isUploading || UserSession.hasCompanyInfo)
                    stock = SalesQueries.getStockBalance(productInfo.getDisplayId(), shopId, next.getDate(contentTable.getFieldIndex("producedate")));
                else
                    stock = SalesQueries.getStockOnHand(productInfo.getDisplayId(), shopId);


                //检测如果库存不足
                if (stock <= 0) {
                    //移除对应的行
                    iterator.remove();
                }
            }
        }
        // Items share the table's own row list, so later changes to `table.rows` show up in the
        // list.
        this.data = table;
        this.setItems(table.rows);
    }

    /**
     * 删除两个销售产品数据行
     *
     * @param first  第一个行
     * @param second 第二个行
     */
    @Override
    public void applyBoth(Row first, Row second) {
        // Each `removeRow` refreshes and broadcasts by itself, so removing two rows gives two of
        // each.
        if (first != null) {
            this.removeRow(first);
        }
        if (second != null) {
            this.removeRow(second);
        }
    }


    /**
     * 获取销售产品数据行对应的布局类型
     * 1:PromotionSaleRowView
     * 2:SaleItemView4
     * 3:SaleRowView5
     * 0:SaleRowView7            //默认产品行
     * 4:SaleItemView3
     * 5:SaleRowView6
     * 6:SaleRowEditView
     * 7:ll_empty_gone           //空数据
     * 9:SaleRowView
     * 10:SaleRowView3
     * -1:分组标题头
     *
     * @param position 当前位置
     * @return 当前位置的数据的布局类型
     */
    @Override
    public int getItemViewType(int position) {
        //如果有适配器数据
        if (items != null && items.size() != 0) {
            // In table mode every row takes the current group's view type.
            int itemType = currentGroup;
            // In list mode each row supplies its own group through its "type" extra, and headers
            // carry -1.
            if (useDataList) { //如果是数据列表，从列表的得到类型
                //使用附加项类型
                itemType = (int) items.get(position).getExtra("type");
            }
            //头部(分组行)
            if (itemType == -1) {
                // Returns -1, which `onCreateViewHolder` turns into a group header view.
                return -1;//创建头部Layout
            }
            //下单页面
            else if (itemType == 0) {//多品项下单


                //获取行数据
                Row row = items.get(position);
                // A row with a non-empty fhjhid and an fhlx of 3 takes view 9 before any promotion
                // check.
                if(!row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid()) && row.getInt(row.table.getFieldIndex("fhlx"))==3){
                    return 9;
                }else {
                    //获取到促销类型
                    int PromotionType = row.getInt(row.table.getFieldIndex("PromotionType"));
                    //获取到促销GUID
                    UUID PromotionID = row.getUuid(row.table.getFieldIndex("PromotionID"));
                    //获取到销售类型
                    int SaleType = row.getInt(row.table.getFieldIndex("SaleType"));
                    //如果促销ID不为空
                    if (!PromotionID.equals(GuidHelper.emptyGuid())) {
                        //如果是主产品
                        if (PromotionType == 0 && SaleType == 1201) {
                            // A promoted row with PromotionType 0 and SaleType 1201 is a main
                            // product and takes view 1.
                            return 1;
                        } else if (SaleType == 1202) {
                            // A promoted row with SaleType 1202 takes view 3; any other promoted
                            // row takes view 2.
                            return 3;
                        } else {
                            return 2;
                        }
                    } else {
                        //否则是默认产品行
                        return 0;
                    }
                }
            } else if (itemType == 4) {
                // Groups 4, 2, 3 and 1 map to views 4, 5, 6 and 10; any other group falls back to
                // view 0.
                return 4;
            } else if (itemType == 2) {
                return 5;
            } else if (itemType == 3) {
                return 6;
            } else if (itemType == 1)
                return 10;

            //否则为默认行
            else
            return 0;

        } else {
            // An empty or null item list reports the empty-view type.
            return 7;//空数据
        }
    }

    /**
     * 绑定销售产品数据行 ，View 去进行数据绑定
     *
     * @param holder 列表项容器
     * @param p      位置
     */
    @Override
    public void bindItem(DelayBindViewHolder holder, int p) {
        //如果适配器数据有显示数据
        if (items != null && items.size() != 0) {
            // Any view that is not an `OrderItemHelper` here is a group header, because the empty
            // view never reaches this branch.
            View view = holder.itemView;
            //如果是销售行
            if (view instanceof OrderItemHelper) {//销售下单行
                //强转为销售行View
                OrderItemHelper view1 = (OrderItemHelper) view;
                // `readOnly` goes into the view's `editing` field.
                view1.editing = this.readOnly;

                // The customer given here is used by the view when it builds new sale rows.
                view1.setKhda(customer);

                // Views in list mode get `locked` set.
                view1.locked = useDataList;


                // Views get the shared data set, so the edits they make land in the same tables
                // the adapter reads.
                view1.setSaleDataSet(this.saleDataSet);

                int type;

                //如果是列表绑定数据
                if (useDataList) {
                    Row data = items.get(p);
                    // In list mode the view's `tempId` comes from the row's "ckid" extra, parsed
                    // as a UUID.
                    view1.tempId = ConvertUtils.toUuid(data.getExtra("ckid").toString());
                    type = (int) data.getExtra("type");
                } else {
                    // In table mode every view uses the adapter's warehouse id.
                    view1.tempId = shopId;
                    type = currentGroup;
                }
                // `mode` is the group type, taken from the row in list mode and from
                // `currentGroup` otherwise.
                view1.mode = type;
                // The adapter passes itself as the view's delete-item handler.
                view1.setOnDeleteItemAdapter(this);
                //调用基类的绑定数据方法
                super.bindItem(holder, p);
            } else {//合计行

                //获取当前记录
                Row data = items.get(p);
                //获取对应的字段索引
                int djlxIndex = data.table.getFieldIndex("djlx");
                //获取到当前行的类型
                int saleType = data.getInt(djlxIndex);
                //显示金额的控件
                TextView tvJeCount = (TextView) holder.itemView.findViewById(R.id.tvJeCount);
                //显示标题的控件
                TextView tvTitle = (TextView) holder.itemView.findViewById(R.id.tvTitle);

                //限制小数位数
                String money = "--";
                // Groups 0 and 1 show their amount total rounded half-up to two places. For
                // example, 12.345 shows as "12.35", and other groups show "--".
                if (saleType == 0 || saleType == 1) {
                    money = ValueHelper.readRecordDecimal(saleDataSet, saleType, "amount", "amount", -1)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                } else if (saleType == 4) {//负数
                    // Group 4 shows the same rounded total negated, so 12.345 shows as "-12.35".
                    money = ValueHelper.readRecordDecimal(saleDataSet, saleType, "amount", "amount", -1)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).negate().toPlainString();
                }
                //设置文本
                tvJeCount.setText(money);
                //设置金额标题
                String title = String.format("%s (%d)",
                        data.getString(data.table.getFieldIndex("typeName")),
                        this.saleDataSet.getTable(saleType).getRowCount());
                // The title is the header's typeName followed by the row count of its group table.
                tvTitle.setText(title);


            }
        }
    }


    /**
     * 多品项销售部分根据不同的类型加载不同的销售产品行
     *
     * @param p        父容器
     * @param viewType 布局类型
     * @return 列表项容器
     */
    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
        // Every row type but 7 and -1 is a OrderItemHelper, so the shared listeners below get
        // attached; the empty view and header return early with none.
        OrderItemHelper view;
        //检查视图类型
        switch (viewType) {
            // A promotion main product row.
            case 1:
                view = PromotionSaleRowView.createView(p.getContext());
                break;
            // A promoted row that is neither a main product nor a gift.
            case 2:
                view = SaleItemView4.build(p.getContext());
                break;
            // A promotion gift row (SaleType 1202).
            case 3:
                view = SaleRowView5.create(p.getContext());
                break;
            // Types 4, 5 and 6 come from groups 4, 2 and 3.
            case 4:
                view = SaleItemView3.inflate(p.getContext());
                break;
            case 5:
                view = SaleRowView6.create(p.getContext());
                break;
            case 6:
                view = SaleRowEditView.build(p.getContext());
                break;
            case 7://空视图
                // `viewType` is reused to hold the empty layout's resource id.
                viewType = R.layout.ll_empty_gone;
                LayoutInflater inflater = (LayoutInflater) p.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View emptyView = inflater.inflate(viewType, p, false);
                // The empty view is returned before the row listeners below, since it is not an
                // `OrderItemHelper`.
                return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(emptyView);
            case 10:
                view = SaleRowView3.create(p.getContext());
                break;
            // A header gets no listeners; `bindItem` fills in its totals.
            case -1://分组表头，头部视图
                GroupHeadBinding groupHeadBinding = GroupHeadBinding.inflate(LayoutInflater.from(p.getContext()), p, false);
                return new DelayBindViewHolder(groupHeadBinding.rootLayout);
            // Used for rows with a fhjhid and an fhlx of 3.
            case 9:
                view = SaleRowView.create(p.getContext());
                break;
            // View type 0, and any unlisted type, gets the default row view.
            default:
                //多品项销售行
                view = SaleRowView7.createView(p.getContext());
                break;
        }
        // Every row view gets the same scan listener, so all rows share one handler.
        view.setScanReadListener(scanReadListener);//给内部的每一个视图添加二维码识别监听事件
        view.setNewShopClick(newShopListener);
        // The adapter is its own product operator, so stock checks in the views reach
        // `recordEntry`.
        view.setProductOperator(this);
        // The shared add listener sends every new or changed row through the logic at the top of
        // this adapter.
        view.setOnAddNewRowListener(addRowListener);
        // The adapter also acts as the views' data-row change listener.
        view.setDataRowChangeListener(this);
        return new DelayBindViewHolder(view);
    }

    /**
     * 滑动删除
     *
     * @param position 被滑动的位置
     */
    @Override
    public void onSwiped(int position) {

        //如果是使用列表内部数据类型
        if (useDataList) {
            // In list mode the swiped row's own type decides whether it can be deleted.
            int type = (int) items.get(position).getExtra("type");//获取当前行的类型
            //分组头不能删除
            if (type == -1) {
                //刷新一下，重新把数据显示出来
                notifyItemRangeChanged(position, 1, null);
                return;
            }
            // The swiped row, used for the quantity and promotion checks below.
            Row row = items.get(position);  //获取行

            //促销ID
            UUID promotionItemId = row.getUuid(row.table.getFieldIndex("promotionItemId"));


            //判断数量 如果数量小于等于零且不是促销产品
            if (row.getInt(row.table.getFieldIndex("quantity")) <= 0 && promotionItemId.equals(GuidHelper.emptyGuid())) {
                //移除行的数据
                removeRowAndRefresh(row);
                // `removeRowAndRefresh` does not refresh, so the whole list is refreshed here.
                notifyDataSetChanged();
                //发送产品删除的广播
                broadcastAction("com.ixrilor.action.ptcp_delete");
                return;
            }

            //构建显示的提示语
            StringBuilder builder = ValueHelper.newBuilder("您确定要删除【");
            // The prompt wraps the product name in 【】 before asking for confirmation.
            String message = ValueHelper.appendFieldSuffixReturn(row.table, "productName", row, builder, "】？");
            //促销赠品不能直接删除
            if (promotionItemId.equals(GuidHelper.emptyGuid()) || row.getInt(row.table.getFieldIndex("saleType")) != 1202) {
                //判断是否是促销产品
                if (!promotionItemId.equals(GuidHelper.emptyGuid())) {
                    // For a promotion main product, the prompt warns that its gifts go with it.
                    String tips = "\n该产品为促销主产品，清除该产品连同促销赠品一起删除！";
                    message = ValueHelper.concat(message, tips);
                }
                ConfirmDialog dialog = new ConfirmDialog(context);
                dialog.title = "询问？";
                dialog.message = message;
                dialog.positiveText = "删除";
                dialog.negativeText = "再想想";
                dialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {

                        // A confirm removes rows; a cancel only redraws the swiped item.
                        if (ok) {

                            //判断是否是促销产品
                            if (promotionItemId.equals(GuidHelper.emptyGuid())) {
                                removeRowAndRefresh(row);//移除行的数据（普通产品）
                            } else {
                                //获取到促销信息
                                PromotionItem item = new PromotionItem(promotionItemId);

                                // A `PromotionItem` with saleType 0 removes the main row, then
                                // every row in the same table that has this promotion's
                                // PromotionID and saleType 1202.
                                if(item.saleType==0){
                                    removeRowAndRefresh(row);//移除行数据
                                    Iterator<Row> gitGiftIterator = row.table.rows.iterator();
                                    while (gitGiftIterator.hasNext()){
                                        Row getGiftRow = gitGiftIterator.next();

                                        UUID promotionId = getGiftRow.getUuid(getGiftRow.table.getFieldIndex("PromotionID"));//获取赠品行对应的促销ID

                                        if(promotionId.equals(item.promotionId) && getGiftRow.getInt(getGiftRow.table.getFieldIndex("saleType"))==1202){
                                            // The iterator takes each gift out of the table, and
                                            // `removeRowAndRefresh` then clears the gift's record
                                            // link, list entry and temp entry.
                                            gitGiftIterator.remove();
                                            removeRowAndRefresh(getGiftRow);//移除赠送产品的行数据
                                        }
                                    }
                                }else{
                                    // For any other promotion saleType, gifts are removed only
                                    // after the last main row of the promotion is gone.
                                    removeRowAndRefresh(row);//移除行数据
                                boolean findOne = false;//同组里是否还有同一促销的主产品行

                                // The search runs in the group table for the swiped row's type,
                                // not in the row's own table.
                                Table groupTable = saleDataSet.getTable(type);
                                Iterator<Row> rowIterator = groupTable.rows.iterator();
                                while (rowIterator.hasNext()){
                                    Row prePromotionRow = rowIterator.next();

                                    UUID promotionId = prePromotionRow.getUuid(prePromotionRow.table.getFieldIndex("PromotionID"));

                                    // A row with this promotion's id and saleType 1201 is a
                                    // remaining main product, and finding one keeps the gifts.
                                    if(promotionId.equals(item.promotionId) && prePromotionRow.getInt(prePromotionRow.table.getFieldIndex("saleType"))==1201){
                                        findOne = true;
                                        break;
                                    }
                                }

                                //没有主产品行时删除对应的赠品行
                                if(!findOne){
                                    // With no main product left, every 1202 gift of the promotion
                                    // is removed from that group table.
                                    Iterator<Row> giftIterator = saleDataSet.getTable(type).rows.iterator();
                                    while (giftIterator.hasNext()){
                                        Row giftRow = giftIterator.next();

                                        UUID promotionId = giftRow.getUuid(giftRow.table.getFieldIndex("PromotionID"));//获取赠品行对应的促销ID

                                        if(promotionId.equals(item.promotionId) && giftRow.getInt(giftRow.table.getFieldIndex("saleType"))==1202){
                                            giftIterator.remove();
                                            removeRowAndRefresh(giftRow);//移除赠送产品的行数据
                                            }
                                        }
                                    }
                                }
                            }
                            // One refresh and one delete broadcast cover every row removed in this
                            // confirmation.
                            notifyDataSetChanged();
                            //发送产品删除的广播
                            broadcastAction("com.ixrilor.action.ptcp_delete");
                        } else {
                            //重新绑定一下数据
                            notifyItemChanged(position);
                        }
                    }
                };
                // The dialog drives the rest of the work, so the method returns without the
                // refresh below.
                dialog.show();
                return;
            } else {
                // A promotion gift cannot be swiped away on its own; the toast explains this.
                UiHelper.showToast("促销赠品不能删除，请删除促销主产品。");
            }
            // The swiped gift is redrawn in place.
            notifyItemRangeChanged(position, 1, null);
        } else {
            // In table mode swipes never delete; the item is just redrawn.
            notifyItemRangeChanged(position, 1, null);//刷新适配器
        }
    }

    /**
     * 拖动交换两个相邻的销售产品数据行
     *
     * @param source 被拖动的项
     * @param target 目标项
     * @return 是否交换成功
     */
    @Override
    public boolean onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Drag reordering works only in list mode.
        if (!useDataList) {
            return false;
        }
        // Adapter positions index `items`, which holds headers as well as rows.
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        Row fromRow = items.get(fromPosition);
        //分组头不能移动
        if ((int) fromRow.getExtra("type") == -1) {
            // A header cannot be dragged.
            return false;
        }
        Row toRow = items.get(toPosition);
        // A row cannot be dropped onto a header or onto a row of another table, so a swap never
        // crosses groups.
        if ((int) toRow.getExtra("type") == -1 || toRow.table != fromRow.table) {
            return false;
        }
        // These are the rows' places in their table, which differ from their list positions
        // because headers sit in the list.
        int fromIndex = fromRow.table.rows.indexOf(fromRow);
        int toIndex = toRow.table.rows.indexOf(toRow);
        // Swapping by table index keeps the data order in line with the list; both rows share
        // one table, as the swap uses fromRow's table for both indexes.
        Collections.swap(fromRow.table.rows, fromIndex, toIndex);
        // The list swap uses the adapter positions, keeping `items` in the same order as the
        // table.
        Collections.swap(items, fromPosition, toPosition);
        // Tells the RecyclerView about the move so it can animate it.
        notifyItemMoved(fromPosition, toPosition);
        // The two views take each other's positions as their displayed row numbers.
        View sourceView = source.itemView;
        if (sourceView instanceof OrderItemHelper) {
            ((OrderItemHelper) sourceView).setRowNumber(toPosition);
        }
        View targetView = target.itemView;
        if (targetView instanceof OrderItemHelper) {
            ((OrderItemHelper) targetView).setRowNumber(fromPosition);
        }
        // Returns true only when both the table and the list were swapped.
        return true;
    }

    /**
     * 发送各种视图的更新广播
     */
    public final void broadcastAction(String action) {
        //向界面列表发送更新界面的业务广播
        Intent intent = new Intent(action);
        // Restricting the intent to the app's package keeps the broadcast inside the app.
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
        // Delete and insert are also posted as EventBus string events; update goes out only as a
        // broadcast.
        if(action.equals("com.ixrilor.action.ptcp_delete")){
            //发送产品删除的事件
            EventBus.getDefault().post("com.ixrilor.action.ptcp_delete");
        }
        if(action.equals("com.ixrilor.action.ptcp_insert")){
            //发送产品添加的事件
            EventBus.getDefault().post("com.ixrilor.action.ptcp_insert");
        }
    }

}
