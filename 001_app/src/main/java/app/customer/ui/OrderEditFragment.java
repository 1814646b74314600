/*
 * Edits the lines of an existing order held in orderModel.table, keeping combination-promotion
 * gift quantities and footer totals current, and sends the edited rows to the server. A line
 * change goes through recalculateSplit, which sets dataChanged, rewrites fhsl on the group's gift
 * rows (xslx 1202), rebinds the visible ones, then calls refreshTotals. reloadData asks before
 * leaving when dataChanged is set. saveOrder checks that every quantity is whole and every
 * combination promotion is met, posts the rows as encrypted JSON, and hands the outcome to
 * messageHandler as what 2 (server reply) or 3 (error text) on the main looper. onDestroy clears
 * that handler so late messages are dropped.
 */
package app.customer.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.StatisticsQuantityView;

import d.t.JsonUtil;

import app.adapter.BaseHolder;
import app.adapter.SelectableItemAdapter4;
import app.config.PromotionItem;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * 修改订单
 */
@SuppressLint("SetTextI18n")
public class OrderEditFragment extends BaseFragment {
    public ResultSet dialogHelper = new ResultSet();
    public ListView goodsListView;
    /**
     * Customer row used for the map: isLocationMissing reads its BaiDuLat and BaiDuLng columns,
     * and showMap passes it to MapLocateFragment.
     */
    public Row currentItem = null;
    public TextView totalCountView;
    public TextView totalWeightView;
    public TextView totalAmountView;
    // 订单 数据 model
    public SelectableItemAdapter4 orderModel;
    public BaseHolder detailAdapter;
    public TextView priceView;
    public TextView profitView;
    public TextView discountView;
    public TextView rateView;

    public TextView remarkView;
    public TextView tipView;
    public Button saveButton;
    public TextView hintView;
    public StatisticsQuantityView statisticsView;
    public ProgressBar progressBar;
    // 数据发生改变
    public boolean dataChanged = false;
    public RecyclerView recyclerView;
    // 重新计算组合促销的赠品数量
    public void recalculateSplit(Row row) {
        // dataChanged is set and refreshTotals runs on every call, even for a null row or a row
        // outside any promotion group; only a non-gift row with a non-zero cxzh triggers the gift
        // recalculation.
        dataChanged = true;
        if (row != null) {
            if (row.getInt(row.table.getFieldIndex("cxzh")) != 0) {
                if (!(row.getInt(row.table.getFieldIndex("xslx")) == 1202)) { // 如果当前行不是赠品行
                    UUID uuid = row.getUuid(row.table.getFieldIndex("cxcbid"));
                    int promotionGroupNo = row.getInt(row.table.getFieldIndex("cxzh"));  // 促销组号
                    PromotionItem promotionItem = new PromotionItem(uuid);       // 促销商品
                    // For saleType 0 the number of complete sets is this line's fhsl divided by
                    // the promotion quantity, rounded down: fhsl 25 with quantity 10 gives 2 sets.
                    int ordersWithGift = promotionItem.saleType == 0 ? row.getInt(row.table.getFieldIndex("fhsl")) / promotionItem.quantity.intValue() : 0;
                    int d = 0;
                    int xs = 0;
                    ArrayList<Row> giftRows = new ArrayList<>();     // 赠品行
                    // 计算共计下单多少组
                    for (Row orderRow : orderModel.table.rows) {
                        // Gift lines of the same cxzh group are collected for rewriting; for
                        // saleType 1, dsl and xsl are summed over the group's non-gift lines.
                        if (orderRow.getInt(orderRow.table.getFieldIndex("cxzh")) == promotionGroupNo) { // 所有 的 组促销编号一样
                            if (orderRow.getInt(orderRow.table.getFieldIndex("xslx")) == 1202) { // 如果是赠品行
                                giftRows.add(orderRow);
                            } else if (promotionItem.saleType == 1) {
                                d = ValueHelper.readFieldPlus(orderRow.table, "dsl", orderRow, d);
                                xs = ValueHelper.readFieldPlus(orderRow.table, "xsl", orderRow, xs);
                            }
                        }
                    }
                    // 赠品行逐行重新计算件数
                    for (Row row2 : giftRows) {
                        int i8;
                        PromotionItem giftPromotionItem = new PromotionItem(row2.getUuid(row2.table.getFieldIndex("cxcbid")));
                        // saleType 0 gives sets times the gift's quantity, so 2 sets with gift
                        // quantity 3 gives 6. Otherwise the group's dsl plus xsl is divided by
                        // orderedQuantity when positive, else by soldQuantity: a total of 12 with
                        // orderedQuantity 6 and gift quantity 2 gives 4.
                        if (promotionItem.saleType == 0) {
                            i8 = ordersWithGift * giftPromotionItem.quantity.intValue();
                        } else {
                            if (promotionItem.orderedQuantity.compareTo(BigDecimal.ZERO) > 0) {
                                i8 = ((d + xs) / promotionItem.orderedQuantity.intValue()) * giftPromotionItem.quantity.intValue();
                            } else {
                                i8 = ((d + xs) / promotionItem.soldQuantity.intValue()) * giftPromotionItem.quantity.intValue();
                            }
                        }
                        String giftQuantity = ValueHelper.concatIntString(i8, "");           // 赠品数量 拼接而成的
                        row2.values[row2.table.getFieldIndex("fhsl")] = giftQuantity;
                        // 刷新可见的赠品行视图
                        ListView listView = this.goodsListView;
                        UUID itemGuid = row2.getUuid(row2.table.getFieldIndex("Id"));
                        if (listView != null) {
                            int first = listView.getFirstVisiblePosition();
                            int end = listView.getLastVisiblePosition();
                            // Only currently visible rows are scanned; the matching one is rebound
                            // in place through the adapter's getView with index position - 1 and
                            // the child at position - first, while rows off screen pick up the
                            // value when next bound.
                            for (int position = first; position <= end; ++position) {
                                Row rowItem = (Row) listView.getItemAtPosition(position);
                                if (rowItem != null && ValueHelper.fieldUuidEquals(rowItem.table, "Id", rowItem, itemGuid)) {
                                    this.orderModel.getView(position - 1, listView.getChildAt(position - first), listView);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        refreshTotals();
    }

    /**
     * 回退
     */
    @Override
    public void reloadData() {
        // With unsaved changes a dialog appears: Save runs saveOrder and Cancel pops the fragment
        // without saving; with no changes the fragment is popped directly.
        if (this.dataChanged) {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this.activity);
            builder.title = "询问";
            builder.message = "订单明细已修改，是否保存？";
            builder.positiveText = "保存";
            builder.negativeText = "取消";
            builder.callback = confirmed -> {
                if (confirmed) {
                    this.saveOrder();
                } else {
                    this.activity.popFragment(false, null, true);
                }
            };
            builder.show();
        } else {
            this.activity.popFragment(false, null, true);
        }
    }

    /**
     * 重新计算汇总字段
     */
    public void refreshTotals() {
        double dslTotal = 0;
        double xslTotal = 0;
        double zslTotal = 0;
        BigDecimal priceTotal = BigDecimal.ZERO; // 总价
        BigDecimal weightTotal = BigDecimal.ZERO;    // 总重量
        BigDecimal countTotal = BigDecimal.ZERO;      // 总体积
        // Each line adds je to the price total and fhsl times unit weight (dwzl) and unit volume
        // (dwtj) to the weight and volume totals.
        for (Row row : this.orderModel.table.rows) {
            double xsl;
            priceTotal = ValueHelper.sumDecimalWithField(row.table, "je", row, -1, priceTotal);
            int quantity = row.getInt(row.table.getFieldIndex("fhsl"));
            BigDecimal unitWeight = row.getDecimal(row.table.getFieldIndex("dwzl"), -1);
            weightTotal = weightTotal.add(unitWeight.multiply(BigDecimal.valueOf(quantity)));
            BigDecimal unitCount = row.getDecimal(row.table.getFieldIndex("dwtj"), -1);
            countTotal = countTotal.add(unitCount.multiply(BigDecimal.valueOf(quantity)));
            int unittype = row.getInt(row.table.getFieldIndex("xsdwlx"));
            int zhb = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int dhb = row.getInt(row.table.getFieldIndex("zjhsbl"));
            // When xsdwlx is non-zero the dsl, zsl and xsl columns are added as they stand; when
            // it is 0, fhsl is split using zlhsbl and zjhsbl instead.
            if (unittype != 0) { // 直接按数量累计
                dslTotal = ValueHelper.sumFieldWithDouble(row.table, "dsl", row, -1, dslTotal);
                zslTotal = ValueHelper.sumFieldWithDouble(row.table, "zsl", row, -1, zslTotal);
                xsl = row.getDouble(row.table.getFieldIndex("xsl"), -1);
            } else { // 按换算比率把发货数量拆开
                // zsl2 is fhsl divided by zlhsbl and goes to the dsl total, middle goes to the zsl
                // total and the remainder to the xsl total. With fhsl 25, zlhsbl 12 and zjhsbl 0
                // this gives zsl2 2, middle 0 and rest 1, so dsl +2, zsl +0, xsl +1. With zlhsbl 1
                // all of fhsl goes to the xsl total.
                int zsl2 = quantity / zhb;
                int xsl2 = 0;
                int middle;
                if (dhb > 0) {
                    middle = ValueHelper.differenceQuotient(zsl2, zhb, quantity, dhb);
                } else {
                    middle = 0;
                }
                int rest = quantity - zsl2 * zhb - dhb * middle;
                if (zhb == 1) {
                    zsl2 = 0;
                } else {
                    xsl2 = middle;
                    quantity = rest;
                }
                zslTotal += xsl2;
                xsl = quantity;
                dslTotal += zsl2;
            }
            xslTotal += xsl;
        }
        // 设置数量小计
        DecimalFormat df = new DecimalFormat("#.##");
        statisticsView.setQuantities(df.format(dslTotal), df.format(zslTotal), df.format(xslTotal));

        // 底部总价
        String totalCount = priceTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        totalAmountView.setText(totalCount);

        //  总重量
        String totalWeightpCount = "0";
        if (weightTotal.compareTo(BigDecimal.ZERO) != 0) {
            // A non-zero weight total is divided by 1000, cut down to four decimals and stripped
            // of trailing zeros, so 2500 shows as 2.5 and 10000 as 10. It goes to totalCountView,
            // while the volume below goes to totalWeightView.
            weightTotal = weightTotal.divide(BigDecimal.valueOf(1000), 4, BigDecimal.ROUND_FLOOR).stripTrailingZeros();
            totalWeightpCount = weightTotal.toPlainString();
        }
        totalCountView.setText(totalWeightpCount);

        // 总体积
        String totalCountString = "0";
        if (countTotal.compareTo(BigDecimal.ZERO) != 0) {
            // A zero volume shows as 0; otherwise formatScaledStripped gets scale 3 with half-up
            // rounding.
            totalCountString = ValueHelper.formatScaledStripped(countTotal, 3, BigDecimal.ROUND_HALF_UP);
        }
        totalWeightView.setText(totalCountString);
    }

    /**
     * 客户位置是否缺失
     *
     * @return 没有客户或经纬度为 0 时返回 true
     */
    public final boolean isLocationMissing() {
        Row row = this.currentItem;
        if (row == null || (row.getDouble(row.table.getFieldIndex("BaiDuLat"), -1) == 0.0d
                || this.currentItem.getDouble(this.currentItem.table.getFieldIndex("BaiDuLng"), -1) == 0.0d)) {
            return true;
        }
        return false;
    }

    public static OrderDetailFragment2 newInstance() {
        return new OrderDetailFragment2();
    }

    public void showMap() {
        // Without a location only a toast is shown; otherwise MapLocateFragment receives
        // currentItem as pendingData before being pushed.
        if (isLocationMissing()) {
            UiHelper.showToast("客户没有定位，无法查看地图。可以通过进店给客户定位");
        } else {                                    // 放行
            BaseFragment mapLocateFragment = MapLocateFragment.newInstance();
            mapLocateFragment.pendingData = this.currentItem;
            activity.pushFragment(mapLocateFragment, false);
        }
    }

    /**
     * 保存订单
     */
    public void saveOrder() {
        // The loading dialog shown here is closed only in messageHandler, and each normal exit of
        // this method sends exactly one message, using the single Message obtained below.
        UiHelper.showLoading(this.activity, "提示", "正在保存...");
        ArrayList<HashMap<String, Object>> datalist = new ArrayList<>();
        Table table = this.orderModel.table;
        List<String> fields = table.fieldNames;
        Message message = this.messageHandler.obtainMessage();
        ArrayList<UUID> cxlbid = new ArrayList<>();    // 促销类别id
        for (Row row : table.rows) {
            BigDecimal fhsl = row.getDecimal(row.table.getFieldIndex("fhsl"), -1);
            // 检查发货数量换算成最小单位后是否为整数
            BigDecimal[] results = fhsl.divideAndRemainder(BigDecimal.valueOf(1));
            if (results[1].setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue() == 0.0) {
                UUID promotionGuid = row.getUuid(row.table.getFieldIndex("cxcbid"));
                // Each promotion id is gathered once, only from lines with a non-empty cxcbid and
                // promotionGroup 0; these are checked after every line has passed.
                if (!promotionGuid.equals(GuidHelper.emptyGuid()) && row.getInt(row.table.getFieldIndex("promotionGroup")) == 0) {
                    // 获取商品促销方式
                    PromotionItem promotionItem = new PromotionItem(promotionGuid);
                    if (!cxlbid.contains(promotionItem.promotionId)) {
                        cxlbid.add(promotionItem.promotionId); // 获取组合商品促销ID
                    }
                }
                // 按字段名收集订单行数据
                HashMap<String, Object> dclr = new HashMap<>();
                // Each line is copied into a map keyed by every field name of the table, which
                // becomes one element of the JSON array.
                for (String fieldName : fields) {
                    dclr.put(fieldName, row.getValue(fieldName));
                }
                datalist.add(dclr);
            } else {
                // 有小数，返回失败的消息
                StringBuilder builder = ValueHelper.newBuilder("【");
                ValueHelper.appendFieldWithSuffix(row.table, "cpmc", row, builder, "】输入的数量根据换算比率，换算成最小单位之后为");
                String errorText = ValueHelper.appendScaledStripped(fhsl, 8, BigDecimal.ROUND_HALF_UP, builder, "含有小数，不符合最小单位必须为整数的系统约定，请更改数量！");
                message.what = 3;
                message.obj = errorText;
                message.sendToTarget();
                return;
            }
        }
        // 订单保存前检查组合商品的数量
        for (UUID promotionId : cxlbid) {     // 促销Id
            PromotionItem promotionItem = new PromotionItem();
            promotionItem.loadMainItem(promotionId);
            boolean goodInfo = true;
            // A promotion whose orderedQuantity and soldQuantity are both 0 has no set size and is
            // skipped.
            if (promotionItem.orderedQuantity.intValue() == 0 && promotionItem.soldQuantity.intValue() == 0) {
                continue;
            }
            int dsl = 0;
            int xsl = 0;
            for (Row row2 : table.rows) {
                UUID promotionItemId = row2.getUuid(row2.table.getFieldIndex("cxcbid"));
                // Adds DSL and XSL only for non-gift lines whose promotion item belongs to this
                // promotion; lines with an empty cxcbid are left out.
                if (!(promotionItemId.equals(GuidHelper.emptyGuid()) || new PromotionItem(promotionItemId).promotionId.compareTo(promotionId) != 0 || row2.getInt(row2.table.getFieldIndex("xslx")) == 1202)) {
                    dsl = ValueHelper.readFieldPlus(row2.table, "DSL", row2, dsl);
                    xsl = ValueHelper.readFieldPlus(row2.table, "XSL", row2, xsl);
                }
            }
            // The total must be a whole multiple of orderedQuantity if that is positive, otherwise
            // of soldQuantity: DSL 4 plus XSL 5 with orderedQuantity 6 leaves 3 and fails the
            // save.
            if (promotionItem.orderedQuantity.intValue() > 0) {
                goodInfo = (dsl + xsl) % promotionItem.orderedQuantity.intValue() == 0;
            } else {
                goodInfo = (dsl + xsl) % promotionItem.soldQuantity.intValue() == 0;
            }
            if (!goodInfo) {
                message.what = 3;
                message.obj = "组合促销不满足促销条件!";
                message.sendToTarget();
                return;
            }
        }
        String orderParam = JsonUtil.toJson(datalist);
        try {
            // The JSON is encrypted with DesUtils.KEY and sent as edit_xs_ddcb_update; whatever
            // Settings2 comes back is passed on as what 2, and its code is judged in
            // messageHandler.
            Settings2 request = new ArchiveDownloader().requestWithTimeout("edit_xs_ddcb_update", DesUtils.encrypt(orderParam, DesUtils.KEY));
            message.what = 2;
            message.obj = request;
            message.sendToTarget();
        } catch (UnknownHostException | ConnectException | ExecutionException e) {
            message.what = 3;
            message.obj = "网络状态差，请检查您的网络或稍后再试。";
            message.sendToTarget();
        } catch (Exception e) {
            message.what = 3;
            message.obj = e.getMessage();
            message.sendToTarget();
        }
    }

    public void onMapClick(View view) {
        showMap();
    }

    /**
     * 确认保存的结果
     *
     * @param ok 是否保存
     */
    public void onSaveResult(boolean ok) {
        if (ok) {
            saveOrder();
        } else {
            this.saveButton.setEnabled(true);
        }
    }

    /**
     * 保存结果处理
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // messageHandler is nulled in onDestroy, so a message obtained earlier and delivered
            // afterwards is dropped here before it touches any view.
            if (OrderEditFragment.this.messageHandler == null) {
                return;
            }
            super.handleMessage(msg);
            StringBuilder builder;
            switch (msg.what) {
                case 2:
                    // http请求 返回
                    Settings2 tuple = (Settings2) msg.obj;
                    int retSort = tuple.code;
                    UiHelper.dismissProgress();
                    // Code 0 counts as success and pops the fragment with true as the first
                    // argument; any other code enables saveButton again and shows the returned
                    // name as the error.
                    if (retSort == 0) {
                        UiHelper.showToast("订单修改成功！");
                        activity.popFragment(true, null, true);
                    } else {
                        saveButton.setEnabled(true);
                        builder = ValueHelper.newBuilder("订单修改失败！错误信息：");
                        builder.append(tuple.name);
                        UiHelper.showMessage(activity, builder.toString(), new Object[0]);
                    }
                    break;
                // msg.obj here is the error text from saveOrder; the progress dialog is closed and
                // saveButton enabled again.
                case 3:
                    // 保存失败
                    UiHelper.dismissProgress();
                    builder = ValueHelper.newBuilder("订单修改失败！错误信息：");
                    builder.append(msg.obj);
                    UiHelper.showMessage(activity, builder.toString(), new Object[0]);
                    saveButton.setEnabled(true);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removing all queued callbacks and messages first, then nulling the field, keeps pending
        // save results from reaching a destroyed fragment.
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
        super.onDestroy();
    }
}
