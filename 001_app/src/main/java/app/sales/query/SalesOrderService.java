/*
 * Keeps sales orders in the local database, builds new orders from in-memory tables, and reverses
 * saved orders. buildReversal turns a payments table and a details table into a SalesOrder with
 * settlement records, and changes the caller's rows along the way. saveOrder writes that order's
 * settlement records, balances, detail lines, customer stock and header. reverseSale rebuilds a
 * stored order with negated figures, posts it through submitOrder, saves it through saveOrder and
 * marks the original row. archiveOrder and loadHistory write and read the His copies of orders. No
 * fields are shared, so all state moves through the database and the static UserSession values.
 */
package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.CustomerStock;
import app.sales.PriceItem;
import app.sales.SalesDetail;
import app.sales.SalesOrder;
import app.sales.SalesSummary2;
import app.sales.SettlementRecord;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Has no fields; every method works only on its arguments, the database helpers and UserSession.
 */
public class SalesOrderService {

    /**
     * Checks stock first, then builds a negated copy of the stored order with new ids. It submits
     * that copy, saves it locally, points the original row at itself, and deletes the original's
     * history rows.
     */
    public void reverseSale(UUID recordId) {
        // Lists the product name (CPMC) of every detail line whose SL is above the customer's
        // stock row, and of every line with no stock row, found by C.ID IS NULL through the LEFT
        // JOIN. Example: a line with SL 5 against a stock SL of 3 is listed.
        String kcSql = "SELECT D.CPMC " +
                "FROM XS_HHDD A " +
                "INNER JOIN XS_HHDDCB B ON A.ID = B.HHZBID " +
                "LEFT JOIN XS_KHDHKC C ON C.KHID = A.KHID " +
                "AND C.PPID = B.PPID AND C.CPID = B.CPID AND C.XSLX = B.XSLX" +
                "\tINNER JOIN XS_CPDA D ON B.CPID = D.ID " +
                "\tWHERE (B.SL > C.SL OR C.ID IS NULL)  AND A.ID = ?";
        String[] kcParameters = new String[]{recordId.toString()};
        ResultSet kcResultSet = DbUtils.queryHelper(kcSql, kcParameters);
        int kcResultCount = kcResultSet.getTableCount();
        if (kcResultCount > 0) {
            Table recordTable = kcResultSet.getTable(0);
            String cpmcList = "";
            // Any listed product stops the reversal before anything is written, and the names are
            // joined with newline separators into the exception message.
            if (recordTable.rows.size() > 0) {
                for (Row row : recordTable.rows) {
                    StringBuilder sb = ValueHelper.newBuilder(cpmcList);
                    cpmcList = ValueHelper.appendFieldSuffixReturn(row.table, "CPMC", row, sb, "\n");
                }
                String errorInfo = ValueHelper.concatStrings(cpmcList, "等产品订还货库存不足以进行红冲。");
                throw new RuntimeException(errorInfo);
            }
        }
        // This separate instance is used only for submitOrder and saveOrder further down.
        SalesOrderService service = new SalesOrderService();
        // Both variables start from the same stored record. redOrder is reworked into the
        // reversal, while order is later used for the original id, amounts and remark.
        SalesOrder order = SalesOrder.findById(recordId);
        SalesOrder redOrder = SalesOrder.findById(recordId);
        // Loads every detail line of the original, with no filter on SFSC, so lines that are
        // flagged deleted are copied as well.
        String saleDetailReverseSql = "SELECT [ID],[HHZBID],[PPID],[CPID],[SL],[JE],[SFSC]\n"
                + ",[GSID],[BZ],[sfzf],[xslx],[TZSL],[TZJE],[SYSL]\n"
                + "FROM [XS_HHDDCB]\n"
                + " where HHZBID = ?";
        String[] saleDetailReverseParameters = new String[]{order.recordId.toString()};
        Cursor saleDetailReverseCursor = DbUtils.rawQueryWithArgs(saleDetailReverseSql, saleDetailReverseParameters);
        ArrayList<SalesDetail> saleDetailReverse = new ArrayList<>();
        while (saleDetailReverseCursor.moveToNext()) {
            SalesDetail detail_redOrder = new SalesDetail();
            detail_redOrder.recordId = ValueHelper.readCursorUuid(saleDetailReverseCursor, "ID");
            detail_redOrder.mainId = ValueHelper.readCursorUuid(saleDetailReverseCursor, "HHZBID");
            detail_redOrder.brandId = ValueHelper.readCursorUuid(saleDetailReverseCursor, "PPID");
            detail_redOrder.productId = ValueHelper.readCursorUuid(saleDetailReverseCursor, "CPID");
            detail_redOrder.quantity = ValueHelper.readCursorInt(saleDetailReverseCursor, "SL");
            detail_redOrder.amount = ValueHelper.readCursorDecimal(saleDetailReverseCursor, "JE");
            detail_redOrder.deleted = ValueHelper.readCursorBoolean(saleDetailReverseCursor, "SFSC");
            detail_redOrder.groupId = ValueHelper.readCursorUuid(saleDetailReverseCursor, "GSID");
            // BZ is read straight from the cursor, so a NULL remark stays null.
            detail_redOrder.remark = saleDetailReverseCursor.getString(saleDetailReverseCursor.getColumnIndex("BZ"));
            detail_redOrder.voided = ValueHelper.readCursorBoolean(saleDetailReverseCursor, "sfzf");
            detail_redOrder.saleType = ValueHelper.readCursorInt(saleDetailReverseCursor, "xslx");
            detail_redOrder.adjustQty = ValueHelper.readCursorDecimal(saleDetailReverseCursor, "TZSL");
            detail_redOrder.adjustAmount = ValueHelper.readCursorDecimal(saleDetailReverseCursor, "TZJE");
            detail_redOrder.remainQty = ValueHelper.readCursorInt(saleDetailReverseCursor, "SYSL");
            saleDetailReverse.add(detail_redOrder);
        }
        saleDetailReverseCursor.close();
        redOrder.detailItems = saleDetailReverse;
        // Settlement records of the original order become the reversal's records, and each is
        // negated below.
        redOrder.warehouseItems = SettlementRecord.findByWarehouseId(order.recordId);
        //被红冲的单子 也要重新生成ID
        redOrder.recordId = GuidHelper.generateGuidNow();
        //正数变为负数
        redOrder.totalAmount = order.totalAmount.negate();
        redOrder.receivedAmount = order.receivedAmount.negate();
        redOrder.receivableFee = order.receivableFee.negate();

        //被红冲的单子，要记录红冲单据的id
        redOrder.exchangeOrderId = order.recordId;
        //2代表被红冲单据
        redOrder.exchangeFlag = 2;
        redOrder.remark = "红冲（红冲单），" + redOrder.remark;
        redOrder.deleted = false;
        //红冲的单据 要重新生成ID
        Date date = DateUtils.now();
        // Each child id is generated at now plus seed milliseconds, so ids differ and keep their
        // order. With 3 details and 2 records, the offsets are 0, 1, 2 for the details and 3, 4
        // for the records.
        int seed = 0;
        for (SalesDetail detail : redOrder.detailItems) {
            detail.recordId = GuidHelper.generateGuidAt(DateUtils.addMillis(date, seed));
            detail.mainId = redOrder.recordId;
            // Negative quantity and amount make saveOrder subtract these lines from the customer's
            // stock row instead of adding them.
            detail.quantity = -detail.quantity;
            detail.amount = detail.amount.negate();
            detail.deleted = false;
            seed += 1;
        }

        for (SettlementRecord item : redOrder.warehouseItems) {
            item.recordId = GuidHelper.generateGuidAt(DateUtils.addMillis(date, seed));
            item.warehouseId = redOrder.recordId;
            item.totalAmount = item.totalAmount.negate();
            item.paid = item.paid.negate();
            item.swipeAmount = item.swipeAmount.negate();
            item.swipeFee = item.swipeFee;
            item.creditBalance = item.creditBalance.negate();
            item.profit = item.profit.negate();
            item.receivable = item.receivable.negate();
            // Records start unsettled and are flipped only when the server accepts the reversal.
            item.settled = false;
            seed += 1;
        }
        // The original order's reversal id is set to its own id, and its flag is set to 2 like the
        // new order's.
        order.exchangeOrderId = order.recordId;
        order.exchangeFlag = 2;
        order.remark = "红冲（原单），" + order.remark;
        try {
            // A result code of 0 marks the new lines deleted and the records settled before they
            // are saved. Any exception is only printed, so the local save below runs whatever the
            // server returns.
            Settings2 result = service.submitOrder("", redOrder);
            if (result.code == 0) {
                for (SalesDetail item : redOrder.detailItems) {
                    item.deleted = true;
                }

                for (SettlementRecord item : redOrder.warehouseItems) {
                    item.settled = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // saveOrder inserts the reversal, with stock and balance effects, whether or not the
        // submit succeeded.
        service.saveOrder(redOrder);
        // Only hcdid, hcbz and bz of the original XS_HHDD row are changed; its amounts stay as
        // they were.
        ContentValues values = new ContentValues();
        values.put("hcdid", order.exchangeOrderId.toString());
        values.put("hcbz", order.exchangeFlag);
        values.put("bz", order.remark);
        DbUtils.update2("xs_hhdd", values, "id =?", new String[]{order.recordId.toString()});
        // kcParameters still holds the original recordId, so both deletes remove that order's
        // history lines and header.
        String deleteSql = "delete from XS_HHDDCBHis where HHZBID = ?";
        DbUtils.executeStatement(deleteSql, kcParameters);
        deleteSql = "delete from xs_hhddhis where id = ?";
        DbUtils.executeWithArgs(deleteSql, kcParameters);

    }

    /**
     * Returns null when XS_HHDDHis has no row with this id. Only the first row is read. The result
     * carries id (Id), note (HHBH), price (SYJE) and amount (SYSL); the other columns are read
     * into locals.
     */
    public PriceItem loadHistory(UUID recordId) {
        PriceItem order = null;
        String sql = "SELECT [Id],[GSID],[SYBID],[YWYID],[KHID],[ZJE],[SKFS],[SYKHYE],[XJJE],[SKJE],[SKFY],[YSJE],[YHJE],[RQ],[CZR],[SHR],[SFSH],[BZ],[HHBH],[CompanyGuid],[DYCS],[DYBZ],[mobileId],[SYJE],[SYSL],[gxsj],[sfzf]"
                + " FROM [XS_HHDDHis] where id = ?";
        String[] parameters = new String[]{recordId.toString()};
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, parameters);
        if (cursor.moveToNext()) {
            order = new PriceItem();
            order.id = ValueHelper.readCursorUuid(cursor, "Id");
            UUID groupId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("GSID")));
            UUID sybId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("SYBID")));
            UUID salesmanId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("YWYID")));
            UUID customerId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("KHID")));
            BigDecimal totalAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("ZJE")));
            int payType = ConvertUtils.toInt(cursor.getString(cursor.getColumnIndex("SKFS")));
            BigDecimal balance = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("SYKHYE")));
            BigDecimal cashReceived = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("XJJE")));
            BigDecimal swipeAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("SKJE")));
            BigDecimal swipeFee = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("SKFY")));
            BigDecimal receivable = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("YSJE")));
            BigDecimal grossProfit = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("YHJE")));
            Date date = ConvertUtils.toDate(cursor.getString(cursor.getColumnIndex("RQ")));
            String operator = cursor.getString(cursor.getColumnIndex("CZR"));
            boolean reviewed = ConvertUtils.toBoolean(cursor.getString(cursor.getColumnIndex("SFSH")));
            String remark = cursor.getString(cursor.getColumnIndex("BZ"));
            order.note = cursor.getString(cursor.getColumnIndex("HHBH"));
            order.price = ValueHelper.readCursorDecimal(cursor, "SYJE");
            order.amount = ValueHelper.readCursorDecimal(cursor, "SYSL");
            Date gxsj = ConvertUtils.toDate(cursor.getString(cursor.getColumnIndex( "gxsj" )));
            boolean  sfzf = ConvertUtils.toBoolean(cursor.getString(cursor.getColumnIndex( "sfzf" )));

        }
        cursor.close();
        return order;
    }

    /**
     * Copies an order into the history tables, one XS_HHDDCBhis row per detail and then one
     * XS_HHDDhis header row. Decimals go through toPlainString so no exponent form is stored. The
     * header date uses formatDate here, while saveOrder uses formatDateTime. A null id field on
     * the order or a detail makes toString throw.
     */
    public void archiveOrder(SalesOrder order) {
        for (SalesDetail detail : order.detailItems) {
            ContentValues values = new ContentValues();
            values.put("ID", detail.recordId.toString());
            values.put("HHZBID", detail.mainId.toString());
            values.put("PPID", detail.brandId.toString());
            values.put("CPID", detail.productId.toString());
            values.put("SL", detail.quantity);
            values.put("JE", detail.amount.toPlainString());
            values.put("GSID", detail.groupId.toString());
            values.put("BZ", detail.remark);
            values.put("sfzf", ConvertUtils.boolToString(detail.voided));
            values.put("xslx", detail.saleType);
            values.put("TZSL", detail.adjustQty.toPlainString());
            values.put("TZJE", detail.adjustAmount.toPlainString());
            values.put("SYSL", detail.remainQty);
            values.put("SYJE", detail.remainAmount.toPlainString());
            DbUtils.insert("XS_HHDDCBhis", values);
        }
        ContentValues values = new ContentValues();
        values.put("ID", order.recordId.toString());
        values.put("GSID", order.groupId.toString());
        values.put("SYBID", order.sybId.toString());
        values.put("KHID", order.customerId.toString());
        values.put("RQ", DateUtils.formatDate(order.date));
        values.put("YWYID", order.salesmanId.toString());
        values.put("ZJE", order.totalAmount.toPlainString());
        values.put("CZR", order.operator);
        values.put("BZ", order.remark);
        values.put("SKJE", order.receivedAmount.toPlainString());
        values.put("SKFY", order.receivableFee.toPlainString());
        values.put("SKFS", order.payType);
        values.put("mobileId", order.mobileId);
        values.put("sfzf", ConvertUtils.boolToString(order.voided));
        values.put("sysl", order.remainQty);
        values.put("SYJE", order.remainAmount.toPlainString());
        values.put("hhbh", order.note);
        DbUtils.insert("XS_HHDDhis", values);

    }

    /**
     * Builds an unsaved SalesOrder; nothing is written to the database. Every payments row adds
     * settlement records. The swipeFee of modifiedCustomer and the fpje values in brandArrears are
     * overwritten in place, so later calls see the reduced balances. The details checks run only
     * after payments are processed.
     */
    public SalesOrder buildReversal(UUID recordId, UUID customerId, UUID salesmanId
            , int reverseFlag, UUID sourceOrderId, Table details, String remark, Table payments, HashMap<UUID, Table> brandArrears, Row modifiedCustomer, UUID settlementCustomerId) throws Exception {
        SalesOrder order = new SalesOrder();
        order.recordId = recordId;
        BigDecimal receivedAmount = BigDecimal.ZERO;
//        非现金金额
        BigDecimal swipeAmount = BigDecimal.ZERO;
        BigDecimal unpaidAmount = BigDecimal.ZERO;
        BigDecimal grossProfit = BigDecimal.ZERO;
        int payType;
        //刷卡费率
        BigDecimal fl;
//        刷卡剩余费用
        BigDecimal syfy;
        // A customer row supplies pay type, fee rate (skfl) and remaining fee (swipeFee);
        // otherwise the defaults are 2401 and zero.
        if (modifiedCustomer != null) {
            payType = modifiedCustomer.getInt(modifiedCustomer.table.getFieldIndex("skskfsid"));
            fl = modifiedCustomer.getDecimal(modifiedCustomer.table.getFieldIndex("skfl"), -1);
            syfy = modifiedCustomer.getDecimal(modifiedCustomer.table.getFieldIndex("swipeFee"), -1);
        } else {
            payType = 2401;
            fl = BigDecimal.ZERO;
            syfy = BigDecimal.ZERO;
        }
        // With no customer row and reverseFlag 1, the pay type comes from the first payments row,
        // so payments must not be empty then.
        if (modifiedCustomer == null && reverseFlag == 1) {
            Row row = payments.getRow(0);
            payType = row.getInt(row.table.getFieldIndex("SwipeType"));
        }
        // Keeps the fee as it was before the loop uses up syfy; this is the order's fee unless
        // reverseFlag is 1.
        BigDecimal receivableFee = syfy;
        BigDecimal syye = BigDecimal.ZERO;
        BigDecimal skje = BigDecimal.ZERO;
        for (Row item : payments.rows) {
            BigDecimal sypyeChanged = item.getDecimal(item.table.getFieldIndex("SYPPYE"), -1);
            BigDecimal swipe = item.getDecimal(item.table.getFieldIndex("SwipeAmount"), -1);
            swipeAmount = swipeAmount.add(swipe);
            // Adds each row's ssje, YHJE and YSJE into the running totals through the shared
            // helper.
            receivedAmount = ValueHelper.sumDecimalWithField(item.table, "ssje", item, -1, receivedAmount);
            grossProfit = ValueHelper.sumDecimalWithField(item.table, "YHJE", item, -1, grossProfit);
            unpaidAmount = ValueHelper.sumDecimalWithField(item.table, "YSJE", item, -1, unpaidAmount);

            //刷卡手续费=刷卡款*费率
            BigDecimal realsyfy = swipe.multiply(fl);
            // The source batch is read only when brandArrears is null; otherwise it stays the
            // empty GUID.
            UUID sourceBatchId = GuidHelper.emptyGuid();
            if (brandArrears == null) {
                sourceBatchId = item.getUuid(item.table.getFieldIndex("yskcbid"));
            }
            // Only rows without a source batch add to syye and skje, and each sum is rounded to 2
            // places (half up) at every step.
            if (sourceBatchId.equals(GuidHelper.emptyGuid())) {
                syye = syye.add(sypyeChanged).setScale(2, RoundingMode.HALF_UP);
                skje = skje.add(realsyfy).setScale(2, RoundingMode.HALF_UP);
            }
            BigDecimal receivable = item.getDecimal(item.table.getFieldIndex("ysje"), -1);
            UUID brandId = item.getUuid(item.table.getFieldIndex("PPID"));
            // While syncing, a positive SYPPYE spreads abs(FHJE) over the brand's arrears rows in
            // table order, reducing each fpje. This needs brandArrears to hold a table for the
            // brand. The row then also falls through to the normal record below.
            if (UserSession.isSyncing && sypyeChanged.compareTo(BigDecimal.ZERO) > 0) {
                Table table = brandArrears.get(brandId);
                BigDecimal remain_slye = item.getDecimal(item.table.getFieldIndex("FHJE"), -1).abs();
                for (Row item1 : table.rows) {
                    //当前应收余额
                    BigDecimal ye = item1.getDecimal(item1.table.getFieldIndex("fpje"), -1);
                    //应收余额没了 就进行下条数据
                    if (ye.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    if (remain_slye.compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }

                    BigDecimal slye = BigDecimal.ZERO;
                    BigDecimal nextRemain;
                    BigDecimal leftYe;

                    // Example: remaining 150 against fpje 100 then 80. The first row gives credit
                    // 100, fpje 0 and 50 carried over. The second gives credit 50 and fpje 30.00.
                    // The loop then breaks on the next row because nothing remains.
                    if (ye.compareTo(remain_slye) >= 0) {
                        nextRemain = BigDecimal.ZERO;
                        //发票金额结余应收余额－核量金额
                        leftYe = ye.subtract(remain_slye).setScale(2, RoundingMode.HALF_UP);
                    } else {
                        leftYe = BigDecimal.ZERO;
//                        如果应收余额小于核量，记录剩余没核完的
                        nextRemain = remain_slye.subtract(ye).setScale(2, RoundingMode.HALF_UP);
                        // When the row cannot absorb everything, the record credits only this
                        // row's balance, and the rest is carried to the next row through
                        // nextRemain.
                        remain_slye = ye;
                    }
                    SettlementRecord his = new SettlementRecord();
                    his.recordId = GuidHelper.generateGuidNow();
                    his.warehouseId = order.recordId;
                    his.batchId = brandId;
                    his.totalAmount = sypyeChanged;
                    if (!(sypyeChanged.doubleValue() > 0.0)) {
                        remain_slye = remain_slye.negate();
                    }
                    his.creditBalance = remain_slye;
                    his.receivableBatchId = item1.getUuid(item1.table.getFieldIndex("id"));
                    order.warehouseItems.add(his);
                    String recordColumn = leftYe.toPlainString();
                    // Writes the leftover balance back into the caller's arrears row so the next
                    // payment row or the next call allocates from it.
                    item1.values[item1.table.getFieldIndex("fpje")] = recordColumn;
                    remain_slye = nextRemain;
                }
            } else if (sypyeChanged.compareTo(BigDecimal.ZERO) < 0 && !sourceBatchId.equals(GuidHelper.emptyGuid())) {
                SettlementRecord his = new SettlementRecord();
                his.recordId = GuidHelper.generateGuidNow();
                his.warehouseId = order.recordId;
                his.batchId = brandId;
                his.totalAmount = item.getDecimal(item.table.getFieldIndex("FHJE"), -1);
                his.creditBalance = sypyeChanged;
                his.receivableBatchId = sourceBatchId;
                order.warehouseItems.add(his);
                continue;
            }
            BigDecimal syfy_calc;
            // The fee taken is capped by what is left of syfy. Example: with syfy 5, fees of 1.2
            // then 4 give 1.2 (3.8 left) and then 3.8 (0 left).
            if (realsyfy.compareTo(syfy) >= 0) {
                syfy_calc = syfy;
                syfy = BigDecimal.ZERO;
            } else {
                syfy_calc = realsyfy;
                syfy = syfy.subtract(syfy_calc);
            }
            // Stores the fee still left on the customer row, so the caller keeps the remainder.
            if (modifiedCustomer != null) {
                modifiedCustomer.values[modifiedCustomer.table.getFieldIndex("swipeFee")] = syfy.toPlainString();
            }
            SettlementRecord his = new SettlementRecord();
            his.recordId = GuidHelper.generateGuidNow();
            his.warehouseId = order.recordId;
            his.batchId = brandId;
            his.totalAmount = item.getDecimal(item.table.getFieldIndex("FHJE"), -1);
            his.paid = item.getDecimal(item.table.getFieldIndex("ssje"), -1);
            his.receivable = receivable;
            his.creditBalance = sypyeChanged;
            //              毛利总额
            his.profit = item.getDecimal(item.table.getFieldIndex("yhje"), -1);
            his.swipeAmount = swipe;
            //             红冲的单据  刷卡手续费不变 ，其他单据 刷卡手续费由算出刷卡费用
            his.swipeFee = reverseFlag == 1 ? item.getDecimal(item.table.getFieldIndex("swipeFee"), -1).abs().setScale(2, RoundingMode.HALF_UP) : syfy_calc.setScale(2, RoundingMode.HALF_UP);
            his.swipeType = payType;
            order.warehouseItems.add(his);
        }

        // A null or empty details table is logged with the order and customer ids and then
        // rejected with an exception.
        if (details == null) {
            SalesQueries.writeLog("订还货单明细为null， 订还货主表id：" + recordId.toString() + "," + "khid:" + customerId.toString(), "");
            throw new Exception("传入的订还货明细数据为null，请退出订还货模块重新录入试试！");
        } else if (details.getRowCount() <= 0) {
            SalesQueries.writeLog("订还货单明细为0条， 订还货主表id：" + recordId.toString() + "," + "khid:" + customerId.toString(), "");
            throw new Exception("传入的订还货明细没有产品，请退出订还货模块重新录入试试！");
        }
        Date now = DateUtils.now();
        int seed = 0;
        BigDecimal subTotal = BigDecimal.ZERO;
        int qty = 0;
        // seed starts at 1 for the first row, so the ids are generated at now plus 10, 20, 30
        // seconds and so on.
        for (Row row : details.rows) {
            seed += 1;
            SalesDetail detail = new SalesDetail();
            detail.recordId = GuidHelper.generateGuidAt(DateUtils.addSeconds(now, seed * 10));
            detail.mainId = recordId;
            detail.brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
            detail.productId = row.getUuid(row.table.getFieldIndex("ProductId"));
            detail.quantity = row.getInt(row.table.getFieldIndex("Quantity"));
            detail.amount = row.getDecimal(row.table.getFieldIndex("Amount"), -1);
            detail.groupId = UserSession.currentAccountId;
            detail.remark = row.getString(row.table.getFieldIndex("bz"));
            detail.saleType = row.getInt(row.table.getFieldIndex("saleType"));
            // A new line starts with its whole quantity and amount remaining.
            detail.remainQty = detail.quantity;
            detail.remainAmount = detail.amount;
            order.detailItems.add(detail);
            // The subtotal is rounded to 2 places after each row, and qty sums the integer
            // quantities.
            subTotal = ValueHelper.sumDecimalWithField(row.table, "Amount", row,
                    -1, subTotal).setScale(2, RoundingMode.HALF_UP);
            qty += detail.quantity;

        }
        order.groupId = UserSession.currentAccountId;
        order.sybId = UserSession.stockId;
        order.customerId = customerId;
        order.date = DateUtils.now();
        order.salesmanId = salesmanId;
        order.exchangeOrderId = sourceOrderId;


        order.remark = remark;
        order.settlementCustomerId = settlementCustomerId;
        order.exchangeFlag = reverseFlag;
        order.totalAmount = subTotal;
        // The received amount is the total of SwipeAmount over the payments.
        order.receivedAmount = swipeAmount;
        order.unpaidAmount = unpaidAmount;

        // For a reversal, the fee is the sum of the payments' swipeFee column instead of the
        // customer's remaining fee.
        if (reverseFlag == 1) {
            int memoIdx = payments.getFieldIndex("swipeFee");
            receivableFee = payments.sumField("swipeFee", -1);
        }
        order.receivableFee = receivableFee;
        order.payType = payType;
        // The operator is the current UserSession.sessionKey.
        order.operator = UserSession.sessionKey;
        order.remark = remark;
        order.settlementCustomerId = settlementCustomerId;
        order.remainAmount = subTotal;
        order.remainQty = qty;
        order.mobileId = DeviceUtils.getDeviceId2();
        return order;
    }

    /**
     * Writes a built order in this sequence: settlement records with their balance effects, then
     * each detail with its stock change, then the XS_HHDD header. Detail quantities are added to
     * stock, so negative lines from reverseSale reduce it.
     */
    public void saveOrder(SalesOrder order) {
        BrandBalanceDao dao = new BrandBalanceDao();
        SaleOrderService service = new SaleOrderService();
        for (SettlementRecord item : order.warehouseItems) {
            service.insertAccountRecord(item);
            // A record tied to a receivable batch applies its creditBalance to that batch's prepay
            // balance.
            if (!item.receivableBatchId.equals(GuidHelper.emptyGuid())) {
                SalesQueries.updatePrepayBalance(item.receivableBatchId, item.creditBalance);
            }
            // Brand balances change only for records with no batch and a nonzero creditBalance or
            // receivable.
            if (item.creditBalance.compareTo(BigDecimal.ZERO) != 0 || item.receivable.compareTo(BigDecimal.ZERO) != 0) {
                if (item.receivableBatchId.equals(GuidHelper.emptyGuid())) {
                    SalesSummary2 slye = dao.findBalance(order.customerId, item.batchId);
                    if (slye != null) {
                        // Example: totalAmount 500 with credit 100 and receivable 30 gives
                        // totalAmount 400, totalPoints plus 30, and totalQty minus 130.
                        slye.totalAmount = slye.totalAmount.subtract(item.creditBalance);
                        slye.totalPoints = slye.totalPoints.add(item.receivable);
                        slye.totalQty = slye.totalQty.subtract(item.creditBalance).subtract(item.receivable);
                        dao.updateBalance(slye);
                    } else {
                        // With no balance row, a new XS_PPKHYE row is added using the absolute
                        // credit. Example: credit -100 and receivable 30 store jrysk 100, jryisk
                        // 30 and jrye 70. The lookup used customerId, but khid is set to
                        // settlementCustomerId.
                        BigDecimal receivable = item.creditBalance;
                        if (receivable.doubleValue() < 0
                        ) {
                            receivable = receivable.negate();
                        }
                        UUID id = GuidHelper.emptyGuid();
                        Date applyDate = DateUtils.defaultDate();
                        UUID settlementContractId = GuidHelper.emptyGuid();
                        UUID reportBy = GuidHelper.emptyGuid();
                        UUID approveBy = GuidHelper.emptyGuid();
                        BigDecimal applyAmount = BigDecimal.ZERO;

                        UUID id1 = GuidHelper.generateGuidNow();
                        applyDate = DateUtils.now();
                        UUID gsId = UserSession.currentAccountId;
                        UUID khId = order.settlementCustomerId;
                        UUID ppId = item.batchId;
                        BigDecimal ye = receivable.subtract(item.receivable);
                        BigDecimal sk = receivable;
                        BigDecimal isk = item.receivable;
                        ContentValues csqe = new ContentValues();
                        csqe.put("id", id1.toString());
                        csqe.put("rq", DateUtils.formatDate(applyDate));
                        csqe.put("gsid", gsId.toString());
                        csqe.put("khid", khId.toString());
                        ValueHelper.putUuidValues(ppId, csqe, "ppid", "ppmc", "");
                        csqe.put("jrye", ye.toPlainString());
                        csqe.put("jrysk", sk.toPlainString());
                        csqe.put("jryisk", isk.toPlainString());
                        DbUtils.insert("XS_PPKHYE", csqe);


                    }
                }
            }
        }
        for (SalesDetail item : order.detailItems) {
            ContentValues values = new ContentValues();
            values.put("ID", item.recordId.toString());
            values.put("HHZBID", item.mainId.toString());
            values.put("PPID", item.brandId.toString());
            values.put("CPID", item.productId.toString());
            values.put("SL", item.quantity);
            values.put("JE", item.amount.toPlainString());
            values.put("SFSC", ConvertUtils.boolToString(item.deleted));
            values.put("GSID", item.groupId.toString());
            values.put("BZ", item.remark);
            values.put("sfzf", ConvertUtils.boolToString(item.voided));
            values.put("xslx", item.saleType);
            values.put("TZSL", item.adjustQty.toPlainString());
            values.put("TZJE", item.adjustAmount.toPlainString());
            values.put("SYSL", item.remainQty);
            DbUtils.insert("XS_HHDDCB", values);
//            修改还货库存
            CustomerStock stock = CustomerStock.findByCustomerProductType(
                    order.customerId, item.brandId, item.productId, item.saleType);
            // The existing stock row gets the line's quantity and amount added, and its unit price
            // is recomputed to 8 places. Example: 10 units for 1000 plus 5 for 450 gives 15 units,
            // 1450 and 96.66666667. A total of zero keeps the old price.
            if (stock != null) {
                stock.quantity += item.quantity;
                stock.amount = stock.amount.add(item.amount);
                stock.unitPrice = stock.quantity == 0 ? stock.unitPrice : stock.amount.divide(new BigDecimal(stock.quantity)
                        , 8, RoundingMode.HALF_UP);
                updateStock(stock);
            } else {
                UUID id = GuidHelper.emptyGuid();
                UUID customerId = GuidHelper.emptyGuid();
                UUID brandId = GuidHelper.emptyGuid();
                UUID productId = GuidHelper.emptyGuid();
                BigDecimal quantity = BigDecimal.ZERO;

                UUID id1 = GuidHelper.generateGuidNow();
                // A new stock row takes its price as amount over quantity, to 8 places; a zero
                // quantity makes divide throw ArithmeticException.
                BigDecimal dj = item.amount.divide(new BigDecimal(item.quantity), 8, RoundingMode.HALF_UP);
                BigDecimal je = item.amount;
                int sl = item.quantity;
                int xslx = item.saleType;
                productId = item.productId;
                brandId = item.brandId;
                customerId = order.customerId;

                ContentValues values1 = new ContentValues();
                values1.put("ID", id1.toString());
                values1.put("KHID", customerId.toString());
                values1.put("PPID", brandId.toString());
                values1.put("CPID", productId.toString());
                values1.put("SL", sl);
                values1.put("JE", je.toPlainString());
                values1.put("DJ", dj.toPlainString());
                values1.put("xslx", xslx);
                DbUtils.insert("XS_KHDHKC", values1);
            }
        }
        ContentValues values = new ContentValues();
        values.put("ID", order.recordId.toString());
        values.put("GSID", order.groupId.toString());
        values.put("SYBID", order.sybId.toString());
        values.put("KHID", order.customerId.toString());
        // The header date keeps the time, unlike the date-only value in archiveOrder.
        values.put("RQ", DateUtils.formatDateTime(order.date));
        values.put("YWYID", order.salesmanId.toString());
        values.put("SFSC", ConvertUtils.boolToString(order.deleted));
        values.put("HCBZ", order.exchangeFlag);
        values.put("HCDID", order.exchangeOrderId.toString());
        values.put("ZJE", order.totalAmount.toPlainString());
        values.put("CZR", order.operator);
        values.put("BZ", order.remark);
        values.put("SKJE", order.receivedAmount.toPlainString());
        values.put("SKFY", order.receivableFee.toPlainString());
        values.put("SKSKFS", order.payType);
        values.put("YSK", order.unpaidAmount.toPlainString());
        values.put("mobileId", order.mobileId);
        values.put("sfzf", ConvertUtils.boolToString(order.voided));
        values.put("SYJE", order.remainAmount.toPlainString());
        values.put("jskhid", order.settlementCustomerId.toString());
        DbUtils.insert("XS_HHDD", values);

    }
    /**
     * Writes quantity, amount and unit price to the xs_khdhkc row matching stock.id, and returns
     * what DbUtils.update2 returns.
     */
    public int updateStock(CustomerStock stock) {
        ContentValues values = new ContentValues();
        values.put("sl", stock.quantity);
        values.put("je", stock.amount.toPlainString());
        values.put("dj", stock.unitPrice.toPlainString());
        String whereClause = " id = ? ";
        return DbUtils.update2("xs_khdhkc", values, whereClause,
                new String[]{stock.id.toString()});
    }




    /**
     * Wraps the parameter as qmtpStr and the order's JSON as hhddzb. It encrypts the text with
     * DesUtils under DesUtils.KEY and sends it to api_XSDD_saveKHDH. reverseSale treats a result
     * code of 0 as accepted.
     */
    public Settings2 submitOrder(String p, SalesOrder order) {
        JsonObject jsonProps = new JsonObject();
        jsonProps.addProperty("qmtpStr", p);

        jsonProps.add("hhddzb", order.toJson());
        String key = DesUtils.KEY;
        String data = DesUtils.encrypt(jsonProps.toString(), key);
        return ValueHelper.createQuery("api_XSDD_saveKHDH", data);
    }

}
