package app.sales.query;

import android.content.ContentValues;
import android.util.Log;

import app.config.OrderType2;
import app.config.ProductInfo;
import app.config.SalesOrder;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.Bill2;
import app.sales.ReceivableBill;
import app.sales.SalesDetail2;
import app.sales.SalesRecord;
import app.sales.Settlement2;
import app.sales.SettlementRecord;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SaleOrderService {
    public interface ResultCallback {
        void onResult(boolean success, Exception error);
    }

    /**
     * Maps one XS_CKCB detail row, looking each column up by name; decimal columns are read with
     * -1 as the second argument.
     */
    public final SalesDetail2 mapSale(Row row) {
        SalesDetail2 detail = new SalesDetail2();
        detail.id = row.getUuid(row.table.getFieldIndex("ID"));
        detail.salesBillId = row.getUuid(row.table.getFieldIndex("CKZBID"));
        detail.productId = row.getUuid(row.table.getFieldIndex("cpid"));
        detail.productionDate = row.getDate(row.table.getFieldIndex("scrq"));
        detail.quantity = row.getDecimal(row.table.getFieldIndex("sl"), -1);
        detail.unitPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
        detail.amount = row.getDecimal(row.table.getFieldIndex("je"), -1);
        detail.salesType = row.getInt(row.table.getFieldIndex("xslx"));
        detail.brandId = row.getUuid(row.table.getFieldIndex("ppid"));
        detail.printDate = row.getDate(row.table.getFieldIndex("dyyscrq"));
        detail.warehouseId = row.getUuid(row.table.getFieldIndex("ckckid"));
        detail.systemPrice = row.getDecimal(row.table.getFieldIndex("XTDJ"), -1);
        detail.quoteType = row.getUuid(row.table.getFieldIndex("bjlx"));
        detail.remark = row.getString(row.table.getFieldIndex("bz"));
        detail.priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
        detail.systemPriceLevel = row.getInt(row.table.getFieldIndex("xtdjjgjb"));
        detail.factoryPrice = row.getDecimal(row.table.getFieldIndex("sccjdj"), -1);
        detail.factoryPriceLevel = row.getInt(row.table.getFieldIndex("sccjjgjb"));
        detail.baseQuantity = row.getDecimal(row.table.getFieldIndex("DSL"), -1);
        detail.mainQuantity = row.getDecimal(row.table.getFieldIndex("ZSL"), -1);
        detail.salesQuantity = row.getDecimal(row.table.getFieldIndex("XSL"), -1);
        detail.baseUnit = row.getString(row.table.getFieldIndex("DDW"));
        detail.mainUnit = row.getString(row.table.getFieldIndex("ZDW"));
        detail.salesUnit = row.getString(row.table.getFieldIndex("XDW"));
        detail.unitType = row.getInt(row.table.getFieldIndex("xsdwlx"));
        detail.salesmanCost = row.getDecimal(row.table.getFieldIndex("ywycbj"), -1);
        detail.deliveryPlanId = row.getUuid(row.table.getFieldIndex("fhjhid"));
        detail.orderDetailId = row.getUuid(row.table.getFieldIndex("DDCBID"));
        detail.orderBillId = row.getUuid(row.table.getFieldIndex("ddzbid"));
        detail.hrDate = row.getDate(row.table.getFieldIndex("hrscrq"));
        detail.reverseBillId = row.getUuid(row.table.getFieldIndex("cxzbid"));
        detail.promotionGroup = row.getInt(row.table.getFieldIndex("PromotionGroup"));
        // Every mapped detail is marked flagged, which saveSale writes to sfsc.
        detail.flagged = true;
        return detail;
    }

    /**
     * The head row is parsed first, then detail rows and settlement rows are appended in table
     * order; empty tables leave both lists empty.
     */
    public Bill2 assembleOrder(Row headRow, Table detailTable, Table settlementTable) {
        Bill2 bill = parseStockOrder(headRow);
        for (Row row : detailTable.rows) {
            SalesDetail2 detail = mapSale(row);
            bill.details.add(detail);
        }
        for (Row row : settlementTable.rows) {
            SettlementRecord settlement = parsePayment(row);
            bill.settlements.add(settlement);
        }
        return bill;
    }

    /**
     * Runs RollbackOrderTask for the order and hands its outcome to RedFlushCallback, which
     * receives the caller's callback.
     */
    public void fetchAsync(UUID orderId, ResultCallback callback) {
        g.a.b.a(new RollbackOrderTask(this, orderId))
            .b(g.a.n.a.b_3)
            .a(g.a.h.a.a.a())
            .a(new RedFlushCallback(this, callback));
    }

    public void adjustStockForDoc(SalesOrder order) {
        // Orders of type ZDTHDD leave stock untouched.
        if (order.orderType == OrderType2.ZDTHDD) {
            return;
        }
        List<SalesDetail2> details = SalesDetail2.queryBills(
            "SELECT [Id],[CKZBID],[DDZBID],[CPID],[PPID],[SCRQ],[SL],[DJ],[JE],[XSLX],[SFSC],[CXZBID],[PromotionGroup],\n"
                + "[SFZF],[SLJFXS],[JEJFXS],[JF],[XTDJ],[CKCKID],[SaleType],[BJLX],[isNew],[ddcbid],[BZ],[jgjb],[hrscrq],[XTDJJGJB],\n"
                + "[SCCJDJ],[SCCJJGJB],[dyyscrq],[DHCBID],[XSDWLX],[DSL],[ZSL],[XSL],[DDW],[ZDW],[XDW],[stockSequence],[cxzh],\n"
                + "[YWYCBJ],[FHJHID]\nFROM [XS_CKCB] where ddzbid = ?",
            new String[]{order.recordId.toString()});
        StockDao stockDao = new StockDao();
        UUID companyId = UserSession.companyId;
        // Both branches resolve to the same session company id, so the check has no effect on
        // which stock row is used.
        if (order.orderType == OrderType2.CLDD && !UserSession.salesmanId.equals(GuidHelper.emptyGuid())) {
            companyId = UserSession.companyId;
        }
        for (SalesDetail2 detail : details) {
            ProductInfo product = new ProductInfo(detail.productId);
            // Products with status 1 are skipped and keep their stock.
            if (product.status == 1) {
                continue;
            }
            // Details with no matching stock row for company, product and production date are
            // skipped without creating one.
            Settlement2 stock = stockDao.findStock(companyId, product.getGuid(), detail.productionDate);
            if (stock != null) {
                // Stock moves from totalAmount to paidAmount by the line quantity, so the sum of
                // the two stays the same.
                stock.totalAmount = stock.totalAmount.subtract(detail.quantity);
                stock.paidAmount = stock.paidAmount.add(detail.quantity);
                // The remark shows paidAmount truncated to a whole number.
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stockDao.updateStock(stock);
            }
        }
    }

    /**
     * Every UUID, BigDecimal and date field is read directly, so each must be set before saving.
     */
    public final void saveSale(SalesDetail2 detail) {
        ContentValues values = new ContentValues();
        values.put("ID", detail.id.toString());
        values.put("CKZBID", detail.salesBillId.toString());
        values.put("CPID", detail.productId.toString());
        values.put("SCRQ", DateUtils.formatDate(detail.productionDate));
        values.put("SL", detail.quantity.toPlainString());
        values.put("DJ", detail.unitPrice.toPlainString());
        values.put("JE", detail.amount.toPlainString());
        values.put("XSLX", String.valueOf(detail.salesType));
        values.put("DDZBID", detail.orderBillId.toString());
        values.put("PPID", detail.brandId.toString());
        values.put("CXZBID", detail.reverseBillId.toString());
        values.put("PromotionGroup", String.valueOf(detail.promotionGroup));
        values.put("dyyscrq", DateUtils.formatDate(detail.printDate));
        values.put("SLJFXS", detail.quantityPointRatio.toPlainString());
        values.put("JEJFXS", detail.amountPointRatio.toPlainString());
        values.put("JF", detail.points.toPlainString());
        values.put("CKCKID", detail.warehouseId.toString());
        values.put("XTDJ", detail.systemPrice.toPlainString());
        values.put("SaleType", String.valueOf(detail.saleType));
        values.put("bjlx", detail.quoteType.toString());
        values.put("bz", detail.remark);
        values.put("jgjb", String.valueOf(detail.priceLevel));
        values.put("xtdjjgjb", String.valueOf(detail.systemPriceLevel));
        values.put("sccjdj", detail.factoryPrice.toPlainString());
        values.put("sccjjgjb", detail.factoryPriceLevel);
        values.put("isNew", ConvertUtils.boolToString(detail.isNew));
        values.put("DSL", detail.baseQuantity.toPlainString());
        values.put("ZSL", detail.mainQuantity.toPlainString());
        values.put("XSL", detail.salesQuantity.toPlainString());
        values.put("DDW", detail.baseUnit);
        values.put("ZDW", detail.mainUnit);
        values.put("XDW", detail.salesUnit);
        values.put("xsdwlx", detail.unitType);
        values.put("cxzh", detail.reverseNo);
        values.put("ywycbj", detail.salesmanCost.toPlainString());
        values.put("fhjhid", detail.deliveryPlanId.toString());
        values.put("DDCBID", detail.orderDetailId.toString());
        values.put("dhcbid", detail.exchangeId.toString());
        // The flagged field goes into sfsc as text through boolToString.
        values.put("sfsc", ConvertUtils.boolToString(detail.flagged));
        values.put("hrscrq", DateUtils.formatDate(detail.hrDate));
        DbUtils.insert("xs_ckcb", values);
    }

    /**
     * Returns the value from DbUtils.insert for the xs_ckcwb row.
     */
    public long insertAccountRecord(SettlementRecord settlement) {
        ContentValues values = new ContentValues();
        values.put("ID", settlement.recordId.toString());
        // The warehouseId field is written to CKZBID and batchId to PPID.
        values.put("CKZBID", settlement.warehouseId.toString());
        values.put("PPID", settlement.batchId.toString());
        values.put("HJJE", settlement.totalAmount.toPlainString());
        values.put("SYKHYE", settlement.creditBalance.toPlainString());
        values.put("SJK", settlement.cashReceived.toPlainString());
        values.put("YSK", settlement.receivable.toPlainString());
        values.put("ML", settlement.grossProfit.toPlainString());
        values.put("ZWYS", ConvertUtils.boolToString(settlement.pending));
        values.put("SwipeAmount", settlement.swipeAmount.toPlainString());
        values.put("SwipeFee", settlement.swipeFee.toPlainString());
        values.put("SwipeType", settlement.swipeType);
        values.put("yskcbid", settlement.receivableBatchId.toString());
        values.put("XSPPID", settlement.salesBatchId.toString());
        values.put("XSSKZPC", settlement.salesSlipId.toString());
        values.put("mjid", settlement.mjId);
        values.put("sfsc", ConvertUtils.boolToString(settlement.settled));
        return DbUtils.insert("xs_ckcwb", values);
    }

    public final void saveReceivable(Bill2 bill, SettlementRecord settlement) {
        insertAccountRecord(settlement);
        // The settlement row is always written first; the receivable follow-up only runs while
        // syncing and only for a nonzero receivable.
        if (!UserSession.isSyncing || settlement.receivable.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // The owner customer takes precedence, and the bill's own customer is used only when the
        // owner id is the empty GUID.
        UUID customerId = bill.ownerCustomerId.equals(GuidHelper.emptyGuid()) ? bill.customerId : bill.ownerCustomerId;
        // A pending settlement goes to the two history tables as a header with one item; otherwise
        // a single row goes to CW_YISK.
        if (settlement.pending) {
            // The amount due back is kept as an advance receipt in the history tables
            SalesMapper mapper = new SalesMapper();
            ReceivableBill receivable = new ReceivableBill();
            receivable.recordId = settlement.recordId;
            receivable.customerId = customerId;
            receivable.brandId = settlement.batchId;
            receivable.amount = settlement.receivable;
            receivable.operator = bill.operator;
            receivable.operateDate = bill.operateDate;
            receivable.salesmanId = bill.salesmanId;
            // Amount and balance both start at the full receivable, so nothing counts as settled
            // yet.
            receivable.balanceAmount = settlement.receivable;
            receivable.setNote("应退作为预收款处理");
            receivable.needsSync = true;
            SalesRecord salesRecord = new SalesRecord();
            // The item reuses the settlement's receivableBatchId as its own id and points back to
            // the header through sourceId.
            salesRecord.recordId = settlement.receivableBatchId;
            salesRecord.sourceId = receivable.recordId;
            salesRecord.amount = settlement.receivable;
            salesRecord.createDate = bill.operateDate;
            salesRecord.remainAmount = settlement.receivable;
            salesRecord.dueDate = DateUtils.now();
            salesRecord.checked = true;
            receivable.items.add(salesRecord);
            long his = DbUtils.insert("CW_CQKDZBHIS", mapper.toPaymentValues(receivable));
            Log.d("saveCqkdzbHis", "saveCqkdzbHis: " + his);
            for (SalesRecord item : receivable.getItems()) {
                long items = DbUtils.insert("CW_CQKDCBHis", mapper.toContentValues(item));
                Log.d("saveCqkdzbHis", "saveCqkdzbHis: " + items);
            }
        } else {
            GuidHelper.emptyGuid();
            UUID gsid = GuidHelper.emptyGuid();
            DateUtils.defaultDate();
            UUID ckzbid = GuidHelper.emptyGuid();
            UUID skdid = GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            UUID kxlx = GuidHelper.emptyGuid();
            BigDecimal ml = BigDecimal.ZERO;
            UUID companyGuid = GuidHelper.emptyGuid();
            UUID zbid = GuidHelper.emptyGuid();
            // Only the id, customer, brand, amount and date carry real values; every other GUID
            // column is the empty GUID and every flag is false.
            UUID id2 = GuidHelper.generateGuidNow();
            UUID ppid = settlement.batchId;
            BigDecimal amount = settlement.receivable;
            Date rq2 = DateUtils.now();
            ContentValues values = new ContentValues();
            values.put("ID", id2.toString());
            values.put("GSID", gsid.toString());
            values.put("RQ", DateUtils.formatDateTime(rq2));
            values.put("CKZBID", ckzbid.toString());
            values.put("SKDID", skdid.toString());
            values.put("KHID", customerId.toString());
            values.put("PPID", ppid.toString());
            values.put("YHID", kxlx.toString());
            values.put("KXLX", 0);
            values.put("JE", amount.toPlainString());
            values.put("ML", ml.toPlainString());
            // YE starts equal to JE, so the whole amount is still open.
            values.put("YE", amount.toPlainString());
            values.put("SFSR", ConvertUtils.boolToString(false));
            values.put("BZ", "");
            values.put("SFFK", ConvertUtils.boolToString(false));
            values.put("SFSK", ConvertUtils.boolToString(false));
            values.put("CompanyGuid", companyGuid.toString());
            values.put("ZBID", zbid.toString());
            values.put("SFZF", ConvertUtils.boolToString(false));
            DbUtils.insert("CW_YISK", values);
        }
    }

    /**
     * Adds quantity to the stock row matching company, product and production date, creating the
     * row when none exists; a negative quantity lowers the balance.
     */
    public final void adjustInventory(UUID companyId, ProductInfo product, Date productionDate, BigDecimal quantity) {
        StockDao stockDao = new StockDao();
        Settlement2 stock = stockDao.findStock(companyId, product.getGuid(), productionDate);
        if (stock != null) {
            stock.balance = stock.balance.add(quantity);
            // voucherNo and remark are built from intValue(), so any fraction of the quantity is
            // dropped before formatting; 7.9 shows as 7.
            stock.voucherNo = product.formatQuantity(stock.balance.intValue());
            // paidAmount is recomputed as discount + taxAmount - balance + deposit - totalAmount;
            // e.g. discount 0, tax 0, balance 12, deposit 5, total 3 gives -10, and remark shows
            // it through formatQuantity.
            stock.paidAmount = stock.discount.add(stock.taxAmount).subtract(stock.balance).add(stock.deposit).subtract(stock.totalAmount);
            stock.remark = product.formatQuantity(stock.paidAmount.intValue());
            stockDao.updateStock(stock);
        } else {
            Settlement2 newStock = new Settlement2();
            newStock.recordId = GuidHelper.generateGuidNow();
            newStock.balance = quantity;
            newStock.voucherNo = product.formatQuantity(quantity.intValue());
            // A new stock row runs the same formula as the update branch, so its paidAmount starts
            // from the other fields' initial values minus the incoming quantity.
            newStock.paidAmount = newStock.discount.add(newStock.taxAmount).subtract(newStock.balance).add(newStock.deposit).subtract(newStock.totalAmount);
            newStock.remark = product.formatQuantity(newStock.paidAmount.intValue());
            newStock.dueDate = DateUtils.now();
            // The new row keeps the production date in createdDate and the current time in
            // dueDate.
            newStock.createdDate = productionDate;
            stockDao.insertStock(newStock);
        }
    }
}
