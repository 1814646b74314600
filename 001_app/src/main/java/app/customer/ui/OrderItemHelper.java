/*
 * Runs a product picker for a sales bill. The user taps a category, its items fill a side list,
 * and picking an item reloads the product list through messageHandler on the main looper. The
 * chosen products live in table 0 of resultSet. buildSelectedProducts fills it from the bill's
 * first section, and calculateTotals sums amounts and unit quantities into totalRow and the views.
 * splitUnits writes the chosen products back into the bill's sections and divides each quantity
 * across the sections after the first. rowFactory, totalRow, adapter, listAdapter and dataManager
 * must be set before these methods run.
 */
package app.customer.ui;

import androidx.fragment.app.FragmentManager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.ActionItemAdapter;
import app.adapter.ProductSelectAdapter;
import app.adapter.SaleProductAdapter2;
import app.config.AppConfig;
import app.config.BillType;
import app.config.ProductInfo;
import app.dialog.BaseFragment;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.Bill;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.UUID;

public class OrderItemHelper extends BaseFragment {

    //region Fields

    // 用于存储表的数据集
    public ResultSet resultSet = new ResultSet();
    /**
     * Position of the tapped category in adapter, set by onItemTagClick and -1 until then.
     * onListItemClick reads the category row at this position, not at the clicked one.
     */
    public int selectedIndex = -1;
    /**
     * Customer id passed to the product search and to the promotion permission check; it holds the
     * empty GUID until assigned.
     */
    public UUID customerId = GuidHelper.emptyGuid();
    public SaleProductAdapter2 dataManager;
    public DelayBindRecyclerView recyclerView;
    /**
     * Receives CpAmount, HjAmount and the DSL, ZSL and XSL totals; calculateTotals writes to it
     * without a null check, so it must be assigned first.
     */
    public Row totalRow = null;
    /**
     * Bill whose sections are read by buildSelectedProducts and rewritten by splitUnits. Section 0
     * holds whole product lines and later sections hold the split shares.
     */
    public Bill rowFactory = null;
    /**
     * Current category id, set by selectCategory and onListItemClick. Message 7 searches products
     * with it and itemId when either is not the empty GUID.
     */
    public UUID promotionId = GuidHelper.emptyGuid();
    /**
     * Current item id inside the category. It is set to the first item when a category loads and
     * to the clicked item afterwards.
     */
    public UUID itemId = GuidHelper.emptyGuid();
    public StatisticsQuantityView quantityView;
    public TextView totalAmountView;

    /**
     * Panel holding the item list. selectCategory shows it, while hideDetail and a successful item
     * click hide it.
     */
    public FrameLayout detailContainer;
    public ListView listView;
    /**
     * Adapter for the items of the current category; its selectedIndex marks the highlighted item.
     */
    public ActionItemAdapter listAdapter;
    public RelativeLayout contentLayout;
    public RelativeLayout emptyLayout;
    /**
     * Category adapter. Its data feeds the tip marking in calculateTotals, and its hint shows the
     * name of the current item.
     */
    public ProductSelectAdapter adapter;
    public Button submitButton;
    /**
     * Cache for createSchema; it stays null until the first call.
     */
    public Table productTable;
    public FragmentManager fragmentManager;

    // 定义消息处理类, 用于处理子线程发来消息
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 1, 2 and 4 close the progress dialog and show a message, and code 3 only
            // closes it. Code 6 refreshes the categories after tips are marked, 7 reloads products
            // and 9 closes the screen.
            switch (msg.what) {
                case 1: {
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, "组合促销不满足促销条件!");
                    break;
                }
                case 2: {
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, "请录入要申报的产品信息！");
                    break;
                }
                case 3: {
                    UiHelper.dismissProgress();
                    break;
                }
                case 4: {
                    UiHelper.dismissProgress();
                    // The product name is read from the message's data bundle, so the sender has
                    // to put it there under "productName".
                    UiHelper.showMessage(activity, "开启了单单位销售，产品 " + msg.getData().getString("productName") + " 包含多个单位，请修改后重新提交");
                    break;
                }
                case 6: {
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 7: {
                    // A search runs when either a category or an item is chosen; the empty search
                    // text and the empty GUID argument leave those filters unset.
                    if (!itemId.equals(GuidHelper.emptyGuid()) || !promotionId.equals(GuidHelper.emptyGuid())) {
                        Table table = SalesQueries.searchProducts("", promotionId, itemId, false, GuidHelper.emptyGuid(), customerId);
                        dataManager.setData(table);
                    } else {
                        // With nothing chosen, an empty Table is bound through the base adapter's
                        // data and item list, which leaves the product list empty.
                        Table table = new Table();
                        DelayBindRecyclerView.RecyclerAdapter bindAdapter = dataManager;
                        bindAdapter.data = table;
                        bindAdapter.setItems(table.getRows());
                    }
                    break;
                }
                case 9: {
                    UiHelper.dismissProgress();
                    Message newMessage = new Message();
                    // The popped screen receives a message whose what is BillType.XZCP.code,
                    // telling it a product selection finished.
                    newMessage.what = BillType.XZCP.code;
                    activity.popFragment(true, newMessage, true);
                    break;
                }
            }
        }
    };

    //endregion

    //region Methods

    public static SelectProductFragment newInstance() {
        return new SelectProductFragment();
    }

    /**
     * Opens ProductImageFragment2 for the product in dataManager at the holder's adapter position,
     * identified by that row's productId.
     */
    public void showDetail(final RecyclerView.ViewHolder vh) {
        int index = vh.getAdapterPosition();
        ProductImageFragment2 frg = ProductImageFragment2.newInstance();
        Row row = this.dataManager.getItem(index);
        frg.product = new ProductInfo(row.getUuid(row.getTable().getFieldIndex("productId")));
        activity.showFragment(frg, false);
    }

    /**
     * Makes the category at position current. It loads the category's items, marks tip on each
     * item that has a selected product with a positive quantity, and fills the item list. It then
     * shows the panel, makes the first item current and requests a reload. If the category has no
     * items, the hint reads "no data" and the product list is cleared.
     */
    public final void selectCategory(int position) {

        Row group = this.adapter.getItem(position);
        if (group == null)
            return;

        UUID flbGuid = group.getUuid(group.getTable().getFieldIndex("id"));
        // promotionId takes the category id here, so the reload started below searches within this
        // category.
        promotionId = flbGuid;
        Table dt = SalesQueries.loadProducts(flbGuid, 0, AppConfig.getStoreId(), false);
        Table selectedItems = this.resultSet.getTable(0);
        for (int i = 0; i < dt.getRowCount(); i++) {
            Row row = dt.getRow(i);
            // tip is reset first, so an item stays marked only while some selected row still
            // matches it.
            row.setBoolean("tip", false);
            String productId = row.getString(row.getTable().getFieldIndex("id"));
            for (Row selectedRow: selectedItems.getRows()) {
                // Selected rows are matched on their cplbid field against the item id through
                // ValueHelper.fieldEqualsReversed; rows it rejects are skipped.
                if (!ValueHelper.fieldEqualsReversed(selectedRow.getTable(), "cplbid", selectedRow, productId))
                    continue;
                int quantity = selectedRow.getInt(selectedRow.getTable().getFieldIndex("quantity"));
                // Only a positive quantity marks the item, and the first such match ends the inner
                // loop.
                if (quantity > 0) {
                    row.setBoolean("tip", true);
                    break;
                }
            }
        }

        this.adapter.selectedPosition = position;

        ActionItemAdapter dataAdapter = this.listAdapter;
        // The highlight returns to row 0 because the list contents are replaced below.
        dataAdapter.selectedIndex = 0;
        dataAdapter.clear();
        dataAdapter.addAll(dt.getRows());

        this.detailContainer.setVisibility(View.VISIBLE);

        // The first item becomes current: its CPLBMC becomes the hint and its id becomes itemId.
        // The reload then uses that id with promotionId.
        if (this.listAdapter.getCount() > 0) {
            Row item2 = (Row)this.listAdapter.getItem(0);
            if (item2 != null) {
                this.adapter.hint = item2.getString(item2.getTable().getFieldIndex("CPLBMC"));
                this.adapter.notifyDataSetChanged();
                this.itemId = item2.getUuid(item2.getTable().getFieldIndex("id"));
            }
            requestReload();
            return;
        }
        // With no items, itemId keeps its old value, but the product list is cleared directly
        // instead of through message 7.
        adapter.hint = "无数据";
        adapter.notifyDataSetChanged();
        this.dataManager.clearItems();
    }

    public void hideDetail(View v) {
        this.detailContainer.setVisibility(View.GONE);
    }

    @Override
    public void reloadData() {
        // Reloading this screen means leaving it: it is popped without a result message.
        activity.popFragment(false, null, true);
    }

    /**
     * Posts message 7 so the product search runs on the main looper, using whatever promotionId
     * and itemId hold when the message is handled.
     */
    public void requestReload() {
        this.messageHandler.sendEmptyMessage(7);
    }

    // 用于计算统计值
    public void calculateTotals() {

        // Tip marking runs on the shared thread pool over adapter.data and posts message 6, so the
        // adapter refresh happens on the main thread. The totals below run at the same time on the
        // calling thread and don't wait for it.
        CurrentApplication.threadPool.execute(() -> {
            Table table = adapter.data;
            int count = table.getRowCount();
            Table dt4 = resultSet.getTable(0);
            int length = dt4.getRowCount();
            for (int i = 0; i < count; i++) {
                Row row = table.getRow(i);
                row.setBoolean("tip", false);
                String s5 = row.getString(row.getTable().getFieldIndex("id"));
                // 已选产品数量变化时停止比较
                for (int j = 0; j < length && (length == dt4.getRowCount()); j++) {
                    Row row1 = dt4.getRow(j);
                    // Here the selected row's flbid is compared as a string with the category id,
                    // whereas selectCategory matches items on cplbid.
                    String s6 = row1.getString(row1.getTable().getFieldIndex("flbid"));
                    if (!s5.equals(s6))
                        continue;
                    int quantity = row1.getInt(row1.getTable().getFieldIndex("quantity"));
                    if (quantity > 0) {
                        row.setBoolean("tip", true);
                        break;
                    }
                }
            }
            messageHandler.sendEmptyMessage(6);
        });


        // Each sumDecimalWithField call receives the running total, and its result replaces that
        // total, one row at a time.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalDSL = BigDecimal.ZERO;
        BigDecimal totalZSL = BigDecimal.ZERO;
        BigDecimal totalXSL = BigDecimal.ZERO;

        Table dt = this.resultSet.getTable(0);
        int length = dt.getRowCount();
        for (int i = 0; i < length; i++) {
            Row row = dt.getRow(i);

            totalAmount = ValueHelper.sumDecimalWithField(row.getTable(), "Amount", row, -1, totalAmount);

            totalDSL = ValueHelper.sumDecimalWithField(row.getTable(), "dsl", row, -1, totalDSL);

            totalZSL = ValueHelper.sumDecimalWithField(row.getTable(), "zsl", row, -1, totalZSL);

            totalXSL = ValueHelper.sumDecimalWithField(row.getTable(), "xsl", row, -1, totalXSL);

        }

        // 成品 金额
        totalRow.setDecimal("CpAmount", totalAmount);
        // 合计
        BigDecimal Amount = ValueHelper.addFieldDecimal(totalRow.getTable(), "XjAmount", totalRow, -1, totalAmount);
        // HjAmount takes the value ValueHelper.addFieldDecimal gives for totalRow's XjAmount field
        // together with the product amount.
        totalRow.setDecimal("HjAmount", Amount);
        // 大数量
        int bigQty = totalDSL.setScale(0, RoundingMode.HALF_UP).intValue();
        totalRow.setInt("DSL", bigQty);
        // 中数量
        int midQty = totalZSL.setScale(0, RoundingMode.HALF_UP).intValue();
        totalRow.setInt("ZSL", midQty);
        // 小数量
        int smallQty = totalXSL.setScale(0, RoundingMode.HALF_UP).intValue();
        totalRow.setInt("XSL", smallQty);

        // The "#.##" pattern drops trailing zeros and keeps at most two decimals: 3.00 shows as 3,
        // 1.5 as 1.5 and 1.256 as 1.26.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        String s = decimalFormat.format(totalDSL.doubleValue());
        String s2 = decimalFormat.format(totalZSL.doubleValue());
        String s3 = decimalFormat.format(totalXSL.doubleValue());

        quantityView.setQuantities(s, s2, s3);
        // The amount view shows totalAmount at two decimals, rounded half-up.
        ValueHelper.setViewRounded(totalAmount, 2, RoundingMode.HALF_UP, totalAmountView);
    }

    // 将已选产品按单据的分表数量拆分为大中小单位数量
    public void splitUnits() {

        // The loading dialog opened here is closed by message 9, which both exit paths below post.
        UiHelper.showLoading(activity, "数据计算中", "请稍等...");

        // size counts the sections after the first. With one section or none it is below 1, and
        // the products are copied whole without splitting.
        int size = this.rowFactory.sections.tables.size() - 1;
        Table selectedProductTable = this.rowFactory.sections.getTable(0);
        // Section 0 is emptied first, so a repeated call rebuilds it instead of appending the same
        // lines again.
        selectedProductTable.getRows().clear();

        // 没有需要拆分的分表时，直接拷贝已选产品
        if (size < 1) {
            // Each selected row is copied into a new row of section 0 through
            // Bill.copyProductLine.
            Table selectedItems = this.resultSet.getTable(0);
            for (int j = 0; j < selectedItems.getRows().size(); j++) {
                Row row = selectedItems.getRow(j);
                Row row2 = this.rowFactory.sections.getTable(0).newRow();
                Bill.copyProductLine(row2, row);
                this.rowFactory.sections.getTable(0).addRow(row2);
            }
            this.messageHandler.sendEmptyMessage(9);
            return;
        }

        // 循环每一个产品
        for (int i = 0; i < this.resultSet.getTable(0).getRows().size(); i++) {
            // 获取index位置的行数据
            Row rowData = this.resultSet.getTable(0).getRow(i);

            // 第一个分表保存完整的产品行
            Row dtJoinResult2 = Bill.productLineSchema().newRow();
            // Here the row comes from Bill.productLineSchema rather than from section 0's own
            // table, unlike the copy path above.
            Bill.copyProductLine(dtJoinResult2, rowData);
            this.rowFactory.sections.getTable(0).addRow(dtJoinResult2);

            // 获取大中小单位
            String bigUnit   = rowData.getString(rowData.getTable().getFieldIndex("ProductBigUnitName"));
            // The mid-unit name comes from ZJLDW; together with ZJHSBL it decides whether a mid
            // unit takes part in the split.
            String midUnit   = rowData.getString(rowData.getTable().getFieldIndex("ZJLDW"));
            String smallUnit = rowData.getString(rowData.getTable().getFieldIndex("ProductSmallUnitName"));

            // 大小换算率
            BigDecimal bigSmallRate = rowData.getDecimal(rowData.getTable().getFieldIndex("ProductConvertRate"), -1);

            // 中小换算率
            BigDecimal midSmallRate = rowData.getDecimal(rowData.getTable().getFieldIndex("ZJHSBL"), -1);

            // 产品价格
            BigDecimal price = rowData.getDecimal(rowData.getTable().getFieldIndex("Price"), -1);

            // 小单位数量平均分到各分表，余数留给最后一个分表
            BigDecimal[] divideRet = rowData.getDecimal(rowData.getTable().getFieldIndex("quantity"), -1).divideAndRemainder(BigDecimal.valueOf(size));

            // 每个分表的大中小数量
            BigDecimal bigQuantity;
            // Every section before the last gets these shares. The last section also receives the
            // remainder of the division, regrouped into larger units where it fills one.
            BigDecimal midQuantity;
            BigDecimal smallQuantity;
            // 最后一个分表的大中小数量
            BigDecimal lastBigQuantity = BigDecimal.ZERO;
            BigDecimal lastMidQuantity;
            BigDecimal lastSmallQuantity;

            // 是否有中单位
            boolean hasMidUnit = midSmallRate.compareTo(BigDecimal.ZERO) > 0 && !midUnit.equals("");

            // When the big and small unit names match, everything stays in small units. For
            // example, 7 over 2 sections gives 3 to the first and 3 + 1 = 4 to the last.
            if (bigUnit.equals(smallUnit)) {
                // 大单位与小单位是相同单位，全部按小单位计
                smallQuantity = divideRet[0];
                lastSmallQuantity = divideRet[0].add(divideRet[1]);
                lastMidQuantity = BigDecimal.ZERO;
                bigQuantity = BigDecimal.ZERO;
                midQuantity = BigDecimal.ZERO;
            } else {
                // Example without a mid unit: quantity 25, 2 sections and rate 12. The division
                // gives 12 remainder 1, so each share is 1 big and 0 small. The last section takes
                // (0 + 1) / 12, so it gets 1 big and 1 small, and 12 + 13 = 25.
                BigDecimal[] divideRet2 = divideRet[0].divideAndRemainder(bigSmallRate);
                bigQuantity = divideRet2[0];
                if (hasMidUnit) {
                    // Example with a mid unit: quantity 50, 3 sections, big rate 24 and mid rate
                    // 6. The division gives 16 remainder 2, so each share is 0 big, 2 mid and 4
                    // small. The last section gets 4 + 2 = 6, which becomes 1 more mid, so it
                    // holds 3 mid and 0 small, and 16 + 16 + 18 = 50.
                    BigDecimal[] divideRet3 = divideRet2[1].divideAndRemainder(midSmallRate);
                    midQuantity = divideRet3[0];
                    smallQuantity = divideRet3[1];
                    // 加上余数后重新拆分
                    BigDecimal[] lastRet = smallQuantity.add(divideRet[1]).divideAndRemainder(bigSmallRate);
                    // The remainder is added to the last section's small units before regrouping,
                    // so the big and mid counts can only grow there.
                    lastBigQuantity = bigQuantity.add(lastRet[0]);
                    BigDecimal[] lastRet2 = lastRet[1].divideAndRemainder(midSmallRate);
                    lastMidQuantity = midQuantity.add(lastRet2[0]);
                    lastSmallQuantity = lastRet2[1];
                } else {
                    // Without a mid unit, what is left after the big units stays in small units,
                    // and the mid quantities are zero.
                    smallQuantity = divideRet2[1];
                    // 加上余数后重新拆分
                    BigDecimal[] lastRet = smallQuantity.add(divideRet[1]).divideAndRemainder(bigSmallRate);
                    BigDecimal newBigQuantity = bigQuantity.add(lastRet[0]);
                    lastSmallQuantity = lastRet[1];
                    lastMidQuantity = BigDecimal.ZERO;
                    lastBigQuantity = newBigQuantity;
                    midQuantity = BigDecimal.ZERO;
                }
            }

            // 大单位价格，保留两位小数
            BigDecimal bigPrice = price.multiply(bigSmallRate);
            // The big-unit price is the small price times the big-to-small rate, for example 1.25
            // × 12 = 15.00. It is cut to two decimals by formatting it and parsing the text back.
            bigPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimal(bigPrice, 2, "0"));

            // 中单位价格，保留两位小数
            BigDecimal midPrice = price.multiply(midSmallRate);
            // Without a mid rate, the rate is 0 and this price becomes 0, which is harmless
            // because the mid quantity is then 0 too.
            midPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimal(midPrice, 2, "0"));

            // 小单位价格
            BigDecimal smallPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimalOr(price, "0"));

            // 循环 >>
            for (int k = 1; k <= size; k++) {

                // 创建产品表结构
                Row dtJoinResult3 = Bill.productLineSchema().newRow();
                // Every section row starts as a full copy of the selected product line. The unit
                // quantities, Amount and quantity are then overwritten for the section's share.
                Bill.copyProductLine(dtJoinResult3, rowData);

                Table tempTable = this.rowFactory.sections.getTable(k);

                // On the first product only, each section is cut down to a copy of its first row,
                // which is kept as the template. Later products append after it.
                if (i == 0) {
                    // 首次只保留分表的模板行
                    Row dtJoinResult = tempTable.getRow(0).copy();
                    // The template row is copied before clearing, because clearing drops the
                    // original row.
                    tempTable.getRows().clear();
                    tempTable.addRow(dtJoinResult);
                }

                // The last section takes the remainder-adjusted counts. A section whose big, mid
                // and small sum rounds half-down to 0 gets no row, so a total of 0.5 is skipped.
                if (k == size && lastBigQuantity.add(lastMidQuantity).add(lastSmallQuantity).setScale(0, RoundingMode.HALF_DOWN).intValue() > 0) {
                    // 大单位
                    dtJoinResult3.setDecimal("DSL", lastBigQuantity);
                    // 中单位
                    dtJoinResult3.setDecimal("ZSL", lastMidQuantity);
                    // 小单位
                    dtJoinResult3.setDecimal("XSL", lastSmallQuantity);
                    // Amount is each unit count times its unit price, then rounded half-up to two
                    // places. For 1 big at 12.00 and 1 small at 1.00 it is 13.00.
                    BigDecimal temp_amount = dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("DSL"), -1).multiply(bigPrice)
                            .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("ZSL"), -1).multiply(midPrice))
                            .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("XSL"), -1).multiply(smallPrice));
                    // 进行舍入
                    temp_amount = temp_amount.setScale(2, RoundingMode.HALF_UP);

                    // 金额 = 大单位 * bigPrice + 中单位 * midPrice + 小单位 * smallPrice
                    dtJoinResult3.setDecimal("Amount", temp_amount);
                    // 数量转换为小单位数量
                    dtJoinResult3.setDecimal("quantity",
                            dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("DSL"), -1).multiply(bigSmallRate)
                                .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("ZSL"), -1).multiply(midSmallRate))
                                .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("XSL"), -1).setScale(0, RoundingMode.HALF_UP)));

                    // 添加行
                    tempTable.addRow(dtJoinResult3);
                } else if (bigQuantity.add(midQuantity).add(smallQuantity).setScale(0, RoundingMode.HALF_DOWN).intValue() > 0) {
                    // 大单位
                    dtJoinResult3.setDecimal("DSL", bigQuantity);
                    // 中单位
                    dtJoinResult3.setDecimal("ZSL", midQuantity);
                    // 小单位
                    dtJoinResult3.setDecimal("XSL", smallQuantity);
                    // 金额 = 大单位 * bigPrice + 中单位 * midPrice + 小单位 * smallPrice
                    BigDecimal temp_amount = dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("DSL"), -1).multiply(bigPrice)
                            .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("ZSL"), -1).multiply(midPrice))
                            .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("XSL"), -1).multiply(smallPrice));
                    // 进行舍入
                    temp_amount = temp_amount.setScale(2, RoundingMode.HALF_UP);

                    // This branch serves every section before the last, and also the last section
                    // when its adjusted counts sum to zero.
                    dtJoinResult3.setDecimal("Amount", temp_amount);
                    // quantity is rebuilt in small units as DSL × bigSmallRate + ZSL ×
                    // midSmallRate + XSL rounded to a whole number. For 1 big and 1 small at rate
                    // 12 it is 13.
                    dtJoinResult3.setDecimal("quantity",
                            dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("DSL"), -1).multiply(bigSmallRate)
                            .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("ZSL"), -1).multiply(midSmallRate))
                            .add(dtJoinResult3.getDecimal(dtJoinResult3.getTable().getFieldIndex("XSL"), -1).setScale(0, RoundingMode.HALF_UP)));

                    // 添加行
                    tempTable.addRow(dtJoinResult3);
                }
            }
            // 循环 <<
        }
        // Message 9 closes the loading dialog and pops this screen with the XZCP result.
        this.messageHandler.sendEmptyMessage(9);
    }

    /**
     * Builds the product-line table on the first call and caches it in productTable, so every
     * later call returns the same instance and all rows from newRow share one schema. Several
     * fields get a value as they are added: -1 for RowId, empty GUIDs for the promotion, warehouse
     * and old ids, and zeros for the points and promotion counters.
     */
    public final Table createSchema() {
        if (this.productTable == null) {
            productTable = new Table();
            Table table = productTable;
            table.setName("");
            table.addField("RowId", ColumnType.Int).setValue(-1);
            table.addField("ProductId", ColumnType.UUID);
            table.addField("ProductName", ColumnType.String);
            table.addField("ProductModel", ColumnType.String);
            table.addField("ProductBigUnitId", ColumnType.UUID);
            table.addField("ProductBigUnitName", ColumnType.String);
            table.addField("ProductSmallUnitId", ColumnType.UUID);
            table.addField("ProductSmallUnitName", ColumnType.String);
            table.addField("ProductConvertRate", ColumnType.BigDecimal);
            table.addField("ProduceDate", ColumnType.Date);
            table.addField("SaleType", ColumnType.Int);
            table.addField("Quantity", ColumnType.BigDecimal);
            table.addField("XSQuantity", ColumnType.String);
            table.addField("Price", ColumnType.BigDecimal);
            table.addField("ShelfLife", ColumnType.Int);
            table.addField("jgjb", ColumnType.Int);
            table.addField("Amount", ColumnType.BigDecimal);
            table.addField("ProductNameOld", ColumnType.String);
            table.addField("BrandId", ColumnType.UUID);
            table.addField("BrandName", ColumnType.String);
            table.addField("PromotionID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            table.addField("PromotionGroup", ColumnType.Int).setValue(0);
            table.addField("IsModel", ColumnType.Int).setValue(0);
            table.addField("TeamNum", ColumnType.Int).setValue(0);
            table.addField("PromotionItemId", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            table.addField("PromotionType", ColumnType.Int).setValue(0);
            table.addField("SLJFXS", ColumnType.BigDecimal).setValue(0d);
            table.addField("JEJFXS", ColumnType.BigDecimal).setValue(0d);
            table.addField("JF", ColumnType.BigDecimal).setValue(0d);
            table.addField("XTDJ", ColumnType.BigDecimal);
            table.addField("bjlx", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            table.addField("oldID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            table.addField("zjldwid", ColumnType.UUID);
            table.addField("zjldw", ColumnType.String);
            table.addField("zjhsbl", ColumnType.Int);
            table.addField("ckckid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            table.addField("rkckid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            table.addField("zdsj", ColumnType.BigDecimal);
            table.addField("BarCode", ColumnType.String);
            table.addField("oldQuantity", ColumnType.BigDecimal).setValue(0);
            table.addField("clzdsj", ColumnType.BigDecimal).setValue(0);
            table.addField("bz", ColumnType.String);
            table.addField("hrscrq", ColumnType.Date);
            table.addField("zjtm", ColumnType.String);
            table.addField("zdwtm", ColumnType.String);
            table.addField("cplbid", ColumnType.UUID);
            table.addField("cplbmc", ColumnType.String);
            table.addField("cpdlbmc", ColumnType.String); // 产品大类别名称
            table.addField("flbid", ColumnType.UUID);
            table.addField("zcpid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
            table.addField("dhcbid", ColumnType.UUID);
            table.addField("hhbh", ColumnType.String);
            table.addField("DSL", ColumnType.BigDecimal);
            table.addField("ZSL", ColumnType.BigDecimal);
            table.addField("XSL", ColumnType.BigDecimal);
            table.addField("DDW", ColumnType.String);
            table.addField("ZDW", ColumnType.String);
            table.addField("XDW", ColumnType.String);
            table.addField("XSDWLX", ColumnType.Int); // 销售单位类型
            table.addField("SFXSNXGJG", ColumnType.Int);
            table.addField("SFTHNXGJG", ColumnType.Int);
            table.addField("MRXSDW", ColumnType.Int); // 默认销售单位
            table.addField("MRDYDW", ColumnType.Int); // 默认打印单位
            table.addField("ZGSJ", ColumnType.BigDecimal);
            table.addField("CLZGSJ", ColumnType.BigDecimal);
            table.addField("SPSX", ColumnType.Int);
            table.addField("DYYSCRQ", ColumnType.Date);
            table.addField("YWYCBJ", ColumnType.BigDecimal);
            table.addField("lsxs", ColumnType.Boolean); // 是否零售
            table.addField("fhjhid", ColumnType.UUID); // 发货计划id
            table.addField("fhlx", ColumnType.Int); // 发货类型
        }
        return this.productTable;
    }

    // 将单据第一个分表中的产品行加入已选产品表
    public void buildSelectedProducts() {

        // Each line of the bill's first section becomes one new row appended to what table 0 of
        // resultSet already holds.
        Table selectedProductTable = this.rowFactory.sections.getTable(0);
        for (int i = 0; i < selectedProductTable.getRowCount(); i++) {
            Row row = selectedProductTable.getRow(i);
            // 产品主键
            String id = row.getUuid(row.getTable().getFieldIndex("ProductId")).toString();
            BigDecimal bigSmallRate    = row.getDecimal(row.getTable().getFieldIndex("ProductConvertRate"), -1);
            BigDecimal midSmallRate    = row.getDecimal(row.getTable().getFieldIndex("ZJHSBL"), -1);
            BigDecimal bigQuantity     = row.getDecimal(row.getTable().getFieldIndex("DSL"), -1);
            BigDecimal midQuantity     = row.getDecimal(row.getTable().getFieldIndex("ZSL"), -1);
            BigDecimal smallQuantity   = row.getDecimal(row.getTable().getFieldIndex("XSL"), -1);
            // The line's quantity is computed by ValueHelper.sumDecimalProduct from the mid count
            // and mid rate, the big count times the big rate, and the small count.
            BigDecimal quantity        = ValueHelper.sumDecimalProduct(midQuantity, midSmallRate,
                        bigQuantity.multiply(bigSmallRate),
                        smallQuantity);
            BigDecimal amount          = row.getDecimal(row.getTable().getFieldIndex("Amount"), -1);

            // 创建一个行结构
            Row dtJoinResult = this.createSchema().newRow();
            // 产品主键
            dtJoinResult.values[dtJoinResult.getTable().getFieldIndex("ProductId")] = id;
            // 金额
            dtJoinResult.setDecimal("Amount", amount);
            // 大单位数量
            dtJoinResult.setInt("DSL", bigQuantity.intValue());
            // 中单位数量
            dtJoinResult.setInt("ZSL", midQuantity.intValue());
            // 小单位数量
            dtJoinResult.setInt("XSL", smallQuantity.intValue());
            // 折算后的小单位数量
            dtJoinResult.setInt("quantity", quantity.intValue());

            // 产品名称
            String productName = row.getString(row.getTable().getFieldIndex("ProductName"));
            dtJoinResult.values[dtJoinResult.getTable().getFieldIndex("productName")] = productName;
            // 大小换算率
            dtJoinResult.setDecimal("ProductConvertRate", row.getDecimal(row.getTable().getFieldIndex("ProductConvertRate"), -1));
            // 中小换算率
            dtJoinResult.setDecimal("ZJHSBL", row.getDecimal(row.getTable().getFieldIndex("ZJHSBL"), -1));

            // 大单位名称
            String bigName = row.getString(row.getTable().getFieldIndex("ProductBigUnitName"));
            dtJoinResult.values[dtJoinResult.getTable().getFieldIndex("ProductBigUnitName")] = bigName;

            // 小单位名称
            String smallName = row.getString(row.getTable().getFieldIndex("ProductSmallUnitName"));
            dtJoinResult.values[dtJoinResult.getTable().getFieldIndex("ProductSmallUnitName")] = smallName;

            // 中单位名称
            String midName = row.getString(row.getTable().getFieldIndex("zjldw"));
            dtJoinResult.values[dtJoinResult.getTable().getFieldIndex("zjldw")] = midName;

            // 产品单价
            dtJoinResult.setDecimal("PRICE", row.getDecimal(row.getTable().getFieldIndex("PRICE"), -1));
            String flbid = row.getString(row.getTable().getFieldIndex("flbid"));
            dtJoinResult.values[dtJoinResult.getTable().getFieldIndex("flbid")] = flbid;
            String cplbid = row.getString(row.getTable().getFieldIndex("cplbid"));
            dtJoinResult.values[dtJoinResult.getTable().getFieldIndex("cplbid")] = cplbid;

            // Rows are appended without clearing the table first.
            this.resultSet.getTable(0).addRow(dtJoinResult);
        }
        // 将已经增加项的结果集赋值给dataManager
        this.dataManager.saleDataSet = this.resultSet;

        // Totals and tip marks are recomputed once all lines are in, and dataManager now holds
        // this resultSet.
        this.calculateTotals();
    }

    /**
     * Makes an item of the current category current. The category row comes from selectedIndex,
     * not position. For the category id AppConfig.uuidAlpha, the item is a promotion that must be
     * allowed for customerId, or a message is shown and nothing changes. Otherwise itemId, the
     * hint and the highlight are updated, products reload and the panel closes.
     */
    public void onListItemClick(AdapterView parent, View v, int position, long id) {
        Row row = this.adapter.getItem(this.selectedIndex);
        Row row1 = (Row)this.listAdapter.getItem(position);

        this.promotionId = row.getUuid(row.getTable().getFieldIndex("id"));
        UUID productGuid = row1.getUuid(row1.getTable().getFieldIndex("id"));

        if (promotionId.equals(AppConfig.uuidAlpha)) {
            if (!SalesRepository.isPromotionAllowed(customerId, productGuid)) {
                UiHelper.showMessage(activity, String.format("促销【%s】未指定当前客户，不能使用。", SalesRepository.getPromotionName(productGuid)));
                return;
            }
        }

        this.itemId = productGuid;
        this.adapter.hint = row1.getString(row1.getTable().getFieldIndex("CPLBMC"));
        this.adapter.notifyDataSetChanged();

        this.listAdapter.selectedIndex = position;
        this.listAdapter.notifyDataSetChanged();
        this.requestReload();
        this.detailContainer.setVisibility(View.GONE);
    }

    /**
     * The tapped view's tag must be an Integer category position. It is stored as selectedIndex
     * before the category loads, so later item clicks resolve the same category.
     */
    public void onItemTagClick(View view) {
        int index = (Integer)view.getTag();
        this.selectedIndex = index;
        this.selectCategory(index);
    }

    //endregion
}
