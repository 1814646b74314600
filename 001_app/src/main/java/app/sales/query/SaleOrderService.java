/*
 * Builds sales, return, exchange and terminal bills from UI tables, splits their payments across
 * brand lines, and posts bills, detail rows, settlement rows and stock movements into the local
 * database. The save methods open one DbUtils transaction, walk a draft's five bill groups in a
 * fixed order and hand each bill to a posting method (deductStock2, deductStock, applyStockChange
 * or addStock). Each posting method writes xs_ckcb details, stock changes, xs_ckcwb settlements
 * and the XS_CKZB header. computeSettlement and splitPayment consume shared per-brand amount rows
 * in place, so later lines see only what earlier ones left. Server calls send DES-encrypted JSON,
 * and many branches read flags from UserSession.
 */
package app.sales.query;

import app.util2.UuidUtils;
import android.content.ContentValues;
import android.database.Cursor;
import app.config.OrderType;
import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.Bill2;
import app.sales.CustomerStock;
import app.sales.PriceOption;
import app.sales.ReturnPlan;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.SalesSummary2;
import app.sales.Settlement2;
import app.sales.SettlementRecord;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import app.util.bind.ValueHelper;
import app.sales.Settlement;
import app.sales.SalesDetail;
import app.sales.ReceivableBill;
import app.sales.PriceItem;
import app.config.OrderState;
import app.data.ResultSet;
import app.util2.NumberUtils;
import java.util.Iterator;
import app.util2.DesUtils;
import app.sales.SalesRecord;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import app.config.BillType;
import app.main.MainActivity;
import app.util2.UiHelper;
import app.config.SettlementType;
import app.data.ColumnType;
import java.math.RoundingMode;
import java.util.HashMap;
import app.data.Field2;
import app.util2.StringUtils;
import android.util.Log;
import app.config.OrderType2;
import app.config.SalesOrder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No fields are held; every method works from its arguments, static helpers and UserSession, so
 * separate instances behave alike, and applyStockChange creates a second one for its
 * customer-stock and history helper calls.
 */
public class SaleOrderService {

    /**
     * Builds an unsaved exchange bill of type OrderType.HH from the rows of detailTable, one
     * SalesDetail2 per row, and gathers four flags and a salesman cost total on the way. Nothing
     * is written to the database here; the caller later hands the bill to a posting method.
     * SalesQueries is consulted for the root customer, for the bill number used in delivery
     * remarks and for the order source type.
     */
    public Bill2 createOrder(UUID orderId, UUID salesPlanId,
                             UUID stockId, UUID customerId,
                             UUID operatorId, UUID selectedPlanId,
                             UUID linkedId, String loginId,
                             Table detailTable, String note,
                             UUID customerSaleCPlanId, UUID sourceBillId,
                             int orgScCpId, UUID referenceId, boolean isNew, boolean isDelivery) {
        Bill2 bill = new Bill2();

        bill.isNew = isNew;
        // An empty exchange-order id is replaced by a new time-based guid before the loop, so
        // every detail's orderBillId and the bill's exchangeBillId share one non-empty id, which
        // the remark and order-source lookups at the end also use.
        if (customerSaleCPlanId.compareTo(GuidHelper.emptyGuid()) == 0) {
            customerSaleCPlanId = GuidHelper.generateGuidNow();
        }
        // Asterisks are stripped from the note before it goes into the remark; a note of "*12.5*"
        // becomes "12.5". An empty result leaves the note part out of the remark entirely.
        String strTotalPrice = note.replaceAll("[*]", "");
        // The root customer found here is compared with customerId at the end: when they are equal
        // the bill's settle customer stays empty, otherwise the root customer becomes the one that
        // settles.
        UUID cmyId = SalesQueries.getRootCustomerId(customerId);
        BigDecimal costTotal = BigDecimal.ZERO;
        boolean hasExchange = false;
        boolean hasPromo = false;
        boolean hasSpecialPrice = false;
        boolean hasPriceChange = false;
        // Each table row becomes one detail line in table order. The four flags below count only
        // rows whose quantity is non-zero, so a row kept with quantity 0 does not mark the bill as
        // promotional, exchanged, level-4 or price-changed.
        for (Row rowIdx : detailTable.rows) {
            double qty = rowIdx.getDouble(rowIdx.table.getFieldIndex("Quantity"), -1);
            double price = rowIdx.getDouble(rowIdx.table.getFieldIndex("Price"), -1);
            double je = rowIdx.getDouble(rowIdx.table.getFieldIndex("Amount"), -1);
            int leix = rowIdx.getInt(rowIdx.table.getFieldIndex("SaleType"));
            UUID ppid = rowIdx.getUuid(rowIdx.table.getFieldIndex("BrandId"));
            UUID ckckId = rowIdx.getUuid(rowIdx.table.getFieldIndex("CKCKID"));
            // The detail id is a guid generated for a moment twenty days after now; every row in
            // this loop asks for the same offset, so telling the rows apart rests on how
            // GuidHelper.generateGuidAt builds ids.
            UUID hangId = GuidHelper.generateGuidAt(DateUtils.addDays(DateUtils.now(), 20));

            // A non-empty PromotionID on a row with quantity marks the bill; the flag ends up in
            // bill.isGift.
            if (rowIdx.getUuid(rowIdx.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0 && qty != 0.0) {
                hasPromo = true;
            }
            // Sale type 1202 on a row with quantity sets hasExchange, which is stored in
            // bill.isDelivery below.
            if (rowIdx.getInt(rowIdx.table.getFieldIndex("saleType")) == 1202 && qty != 0.0) {
                hasExchange = true;
            }
            // A price level (jgjb) of 4 on a row with quantity sets hasSpecialPrice, stored as
            // bill.hasCrossDivision.
            if (rowIdx.getInt(rowIdx.table.getFieldIndex("jgjb")) == 4 && qty != 0.0) {
                hasSpecialPrice = true;
            }
            // Both prices are brought to eight decimals before comparing, so 2.5 and 2.50000000
            // count as equal while 2.5 and 2.51 mark the bill as having a price change, stored as
            // bill.hasPriceDiff.
            if (rowIdx.getDecimal(rowIdx.table.getFieldIndex("price"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)
                    .compareTo(rowIdx.getDecimal(rowIdx.table.getFieldIndex("xtdj"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)) != 0
                    && qty != 0.0) {
                hasPriceChange = true;
            }
            BigDecimal ywyScbj = rowIdx.getDecimal(rowIdx.table.getFieldIndex("ywycbj"), -1);
            // The cost total adds quantity times salesman cost price and rounds half-up to two
            // decimals after every row, not once at the end. Two rows of 1 × 0.004 each round to
            // 0.00, so the total stays 0.00, whereas rounding their sum 0.008 once would give
            // 0.01.
            costTotal = costTotal.add(rowIdx.getDecimal(rowIdx.table.getFieldIndex("quantity"), -1).multiply(ywyScbj))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);

            SalesDetail2 detail = new SalesDetail2();
            detail.id = hangId;
            detail.salesBillId = orderId;
            detail.productId = rowIdx.getUuid(rowIdx.table.getFieldIndex("ProductId"));
            detail.productionDate = rowIdx.getDate(rowIdx.table.getFieldIndex("ProduceDate"));
            // Quantity, price and amount are read as doubles and converted with
            // BigDecimal.valueOf; the amount is taken as given in the Amount column, not
            // recomputed from quantity × price.
            detail.quantity = BigDecimal.valueOf(qty);
            detail.unitPrice = BigDecimal.valueOf(price);
            detail.amount = BigDecimal.valueOf(je);
            // Both salesType and saleType come from the SaleType column here, while buildSaleBill
            // fills saleType from XSLX instead.
            detail.salesType = leix;
            detail.orderBillId = customerSaleCPlanId;
            detail.brandId = ppid;
            detail.printDate = rowIdx.getDate(rowIdx.table.getFieldIndex("dyyscrq"));
            detail.warehouseId = ckckId;
            detail.systemPrice = rowIdx.getDecimal(rowIdx.table.getFieldIndex("XTDJ"), -1);
            detail.saleType = leix;
            detail.quoteType = rowIdx.getUuid(rowIdx.table.getFieldIndex("bjlx"));
            detail.remark = rowIdx.getString(rowIdx.table.getFieldIndex("bz"));
            detail.priceLevel = rowIdx.getInt(rowIdx.table.getFieldIndex("jgjb"));
            detail.systemPriceLevel = rowIdx.getInt(rowIdx.table.getFieldIndex("xtdjjgjb"));
            detail.factoryPrice = rowIdx.getDecimal(rowIdx.table.getFieldIndex("sccjdj"), -1);
            detail.factoryPriceLevel = rowIdx.getInt(rowIdx.table.getFieldIndex("sccjjgjb"));
            detail.isNew = rowIdx.getBoolean("isNew");
            detail.baseQuantity = rowIdx.getDecimal(rowIdx.table.getFieldIndex("DSL"), -1);
            detail.mainQuantity = rowIdx.getDecimal(rowIdx.table.getFieldIndex("ZSL"), -1);
            detail.salesQuantity = rowIdx.getDecimal(rowIdx.table.getFieldIndex("XSL"), -1);
            detail.baseUnit = rowIdx.getString(rowIdx.table.getFieldIndex("DDW"));
            detail.mainUnit = rowIdx.getString(rowIdx.table.getFieldIndex("ZDW"));
            detail.salesUnit = rowIdx.getString(rowIdx.table.getFieldIndex("XDW"));
            detail.unitType = rowIdx.getInt(rowIdx.table.getFieldIndex("xsdwlx"));
            detail.reverseNo = rowIdx.getInt(rowIdx.table.getFieldIndex("teamnum"));
            detail.salesmanCost = rowIdx.getDecimal(rowIdx.table.getFieldIndex("ywycbj"), -1);
            detail.deliveryPlanId = rowIdx.getUuid(rowIdx.table.getFieldIndex("fhjhid"));
            // The order-detail link (DDCBID) is copied only for rows not flagged isNew; new rows
            // keep whatever orderDetailId SalesDetail2 starts with, and the posting methods
            // compare that value with the empty guid.
            if (!rowIdx.getBoolean("isNew")) {
                detail.orderDetailId = rowIdx.getUuid(rowIdx.table.getFieldIndex("DDCBID"));
            }
            // hrDate keys the second stock record that addStock, removeStock and deductStock touch
            // at the row's own warehouse.
            detail.hrDate = rowIdx.getDate(rowIdx.table.getFieldIndex("hrscrq"));
            bill.details.add(detail);
        }

        bill.id = orderId;
        bill.salesPlanId = salesPlanId;
        bill.stockId = stockId;
        // The single stockId argument fills both stockId and warehouseId; the posting methods read
        // warehouseId as the bill-side warehouse.
        bill.warehouseId = stockId;
        bill.customerId = customerId;
        bill.operatorId = operatorId;
        bill.billType = OrderType.HH.code;
        bill.date = DateUtils.now();
        bill.linkedId = linkedId;
        bill.selectedPlanId = selectedPlanId;
        bill.loginId = loginId;
        bill.billName = "销售";
        bill.exchangeBillId = customerSaleCPlanId;
        bill.printId = referenceId;
        // A customer that is its own root settles for itself, shown by an empty settleCustomerId;
        // the posting methods fall back to customerId when it is empty.
        bill.settleCustomerId = cmyId.equals(customerId) ? GuidHelper.emptyGuid() : cmyId;
        bill.costAmount = costTotal;
        String remark;
        // Delivery bills prefix the remark with the bill number of the exchange order and tag the
        // note with "(配送)"; other bills carry only the note. With a note of "*12.5*", a
        // non-delivery bill gets "终端换货。12.5。", and a delivery bill gets "终端换货。" plus the bill
        // number plus "(配送)12.5。". An empty note adds only the bill number or nothing.
        if (isDelivery) {
            remark = SalesQueries.getBillNumber(customerSaleCPlanId)
                    + (strTotalPrice.isEmpty() ? "" : "(配送)" + strTotalPrice + "。");
        } else {
            remark = strTotalPrice.isEmpty() ? "" : strTotalPrice + "。";
        }
        bill.remark = "终端换货。" + remark;
        bill.mobileId = DeviceUtils.getDeviceId2();
        bill.sourceBillId = sourceBillId;
        bill.orgScCpId = orgScCpId;
        // djbhf is copied from the shared UserSession.lastOrderId, so the result depends on which
        // order the session recorded last.
        bill.djbhf = UserSession.lastOrderId;
        bill.orderSourceId = SalesQueries.getOrderSourceType(customerSaleCPlanId);
        // The loop flags are stored under other field names: hasExchange as isDelivery, hasPromo
        // as isGift, hasSpecialPrice as hasCrossDivision and hasPriceChange as hasPriceDiff.
        bill.isDelivery = hasExchange;
        bill.isGift = hasPromo;
        bill.hasCrossDivision = hasSpecialPrice;
        bill.hasPriceDiff = hasPriceChange;
        return bill;
    }

    /**
     * Posts a bill that raises stock. After inserting the header it walks the details, saves each
     * one and adds its quantity to two StockDao records: balance on the record for the bill
     * warehouse and production date, and taxAmount on the record for the row warehouse and hrDate.
     * Products with deliveryType 1 are skipped whole. saveActiveOrders and saveBill use it for
     * gift bills.
     */
    public final void addStock(Bill2 head) {
        insertBillHeader(head);
        for (SalesDetail2 currentRow : head.details) {
            // A new StockDao is created per detail; nothing is carried between iterations.
            StockDao dao = new StockDao();
            ProductInfo product = new ProductInfo(currentRow.productId);

            // Skipped products get no xs_ckcb row and no stock change, although the header was
            // already inserted.
            if (product.deliveryType == 1) {
                continue;
            }
            saveSale(currentRow);

            Settlement2 inStock = dao.findStock(head.warehouseId, product.getDisplayId(), currentRow.productionDate);
            if (inStock != null) {
                inStock.balance = inStock.balance.add(currentRow.quantity);
                // paidAmount is recomputed as discount + taxAmount + deposit − balance −
                // totalAmount after balance changes, so the derived figure stays in step with it.
                // With discount 10, taxAmount 0, deposit 0, totalAmount 2 and balance raised from
                // 1 to 3, paidAmount becomes 5.
                inStock.paidAmount = inStock.discount.add(inStock.taxAmount).add(inStock.deposit).subtract(inStock.balance).subtract(inStock.totalAmount);
                // remark and voucherNo hold display text from product.formatQuantity; intValue
                // truncates first, so a paidAmount of 4.7 is formatted as 4.
                inStock.remark = product.formatQuantity(inStock.paidAmount.intValue());
                inStock.voucherNo = product.formatQuantity(inStock.balance.intValue());
                dao.updateStock(inStock);
            } else {
                // Without a record, a new one is keyed by a fresh guid, the display product id,
                // the bill warehouse and the production date; the formula below reads discount,
                // taxAmount, deposit and totalAmount as the Settlement2 constructor leaves them.
                Settlement2 stock = new Settlement2();
                stock.recordId = GuidHelper.generateGuidNow();
                stock.subjectId = product.getDisplayId();
                stock.companyId = head.warehouseId;
                stock.createdDate = currentRow.productionDate;
                stock.balance = currentRow.quantity;
                stock.paidAmount = stock.discount.add(stock.taxAmount).add(stock.deposit).subtract(stock.balance).subtract(stock.totalAmount);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stock.voucherNo = product.formatQuantity(stock.balance.intValue());
                dao.insertStock(stock);
            }

            // The second record is keyed by the row's own warehouse and hrDate, not the bill
            // warehouse, and here the quantity goes into taxAmount, mirrored as text in bankName
            // rather than voucherNo.
            Settlement2 hrStock = dao.findStock(currentRow.warehouseId, product.getDisplayId(), currentRow.hrDate);
            if (hrStock != null) {
                hrStock.taxAmount = hrStock.taxAmount.add(currentRow.quantity);
                hrStock.paidAmount = hrStock.discount.add(hrStock.taxAmount).add(hrStock.deposit).subtract(hrStock.balance).subtract(hrStock.totalAmount);
                hrStock.remark = product.formatQuantity(hrStock.paidAmount.intValue());
                hrStock.bankName = product.formatQuantity(hrStock.taxAmount.intValue());
                dao.updateStock(hrStock);
            } else {
                Settlement2 stock = new Settlement2();
                stock.recordId = GuidHelper.generateGuidNow();
                stock.subjectId = product.getDisplayId();
                stock.companyId = currentRow.warehouseId;
                stock.createdDate = currentRow.hrDate;
                stock.taxAmount = currentRow.quantity;
                stock.paidAmount = stock.discount.add(stock.taxAmount).add(stock.deposit).subtract(stock.balance).subtract(stock.totalAmount);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stock.bankName = product.formatQuantity(stock.taxAmount.intValue());
                dao.insertStock(stock);
            }
        }

        // Writes the bill's hcdid into the hcdid column of the xs_ckzb row whose id equals that
        // same hcdid; when no row has that id, nothing changes.
        updateHcdid(head.hcdid, head.hcdid);
    }

    /**
     * Same walk as addStock but takes stock away: existing records lose the absolute detail
     * quantity from balance (bill warehouse, production date) and from taxAmount (row warehouse,
     * hrDate). Because of abs, a quantity stored as −4 or as 4 both reduce a balance of 10 to 6.
     */
    public final void removeStock(Bill2 head) {
        insertBillHeader(head);

        for (SalesDetail2 currentRow : head.details) {
            StockDao dao = new StockDao();
            ProductInfo product = new ProductInfo(currentRow.productId);

            if (product.deliveryType == 1) {
                continue;
            }
                saveSale(currentRow);

                Settlement2 inStock = dao.findStock(head.warehouseId, product.getDisplayId(), currentRow.productionDate);
                if (inStock != null) {
                    inStock.balance = inStock.balance.subtract(currentRow.quantity.abs());
                    inStock.paidAmount = inStock.discount.add(inStock.taxAmount).add(inStock.deposit).subtract(inStock.balance).subtract(inStock.totalAmount);
                    inStock.remark = product.formatQuantity(inStock.paidAmount.intValue());
                    inStock.voucherNo = product.formatQuantity(inStock.balance.intValue());
                    dao.updateStock(inStock);
                } else {
                    // Without a record for the bill warehouse, the new one gets balance equal to
                    // the detail quantity as stored, sign included, while a missing hrDate record
                    // below gets taxAmount from the absolute quantity.
                    Settlement2 stock = new Settlement2();
                    stock.recordId = GuidHelper.generateGuidNow();
                    stock.subjectId = product.getDisplayId();
                    stock.companyId = head.warehouseId;
                    stock.createdDate = currentRow.productionDate;
                    stock.balance = currentRow.quantity;
                    stock.paidAmount = stock.discount.add(stock.taxAmount).add(stock.deposit).subtract(stock.balance).subtract(stock.totalAmount);
                    stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                    stock.voucherNo = product.formatQuantity(stock.balance.intValue());
                    dao.insertStock(stock);
                }

                Settlement2 hrStock = dao.findStock(currentRow.warehouseId, product.getDisplayId(), currentRow.hrDate);
                if (hrStock != null) {
                    hrStock.taxAmount = hrStock.taxAmount.subtract(currentRow.quantity.abs());
                    hrStock.paidAmount = hrStock.discount.add(hrStock.taxAmount).add(hrStock.deposit).subtract(hrStock.balance).subtract(hrStock.totalAmount);
                    hrStock.remark = product.formatQuantity(hrStock.paidAmount.intValue());
                    hrStock.bankName = product.formatQuantity(hrStock.taxAmount.intValue());
                    dao.updateStock(hrStock);
                } else {
                    Settlement2 stock = new Settlement2();
                    stock.recordId = GuidHelper.generateGuidNow();
                    stock.subjectId = product.getDisplayId();
                    stock.companyId = currentRow.warehouseId;
                    stock.createdDate = currentRow.hrDate;
                    stock.taxAmount = currentRow.quantity.abs();
                    stock.paidAmount = stock.discount.add(stock.taxAmount).add(stock.deposit).subtract(stock.balance).subtract(stock.totalAmount);
                    stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                    stock.bankName = product.formatQuantity(stock.taxAmount.intValue());
                    dao.insertStock(stock);
                }

        }

        updateHcdid(head.hcdid, head.hcdid);
    }

    //保存订单
    public Settings2 saveOrders(SalesBillDraft draft) {
        // Saves a whole draft in one transaction: goods, return, exchange, gift and other bills
        // are processed in that order, each first reversed against its order and then posted,
        // gifts through deductStock and the rest through deductStock2. Voided bills are not
        // skipped here. After all groups the customer's report count grows by the number of bills;
        // any exception rolls everything back and is rethrown.
        try {
            // The transaction starts before any write, so a throw from any bill, even the last,
            // undoes the headers, details and stock changes of every earlier bill.
            DbUtils.beginTransaction2();
            // strJD counts every bill across all five groups, and userKHId takes the customer of
            // the first bill seen; both feed the single report-count update at the end.
            int strJD = 0;
            UUID userKHId = GuidHelper.emptyGuid();

            // Null and empty groups are both passed over, so a draft holding only gift lines still
            // saves.
            if(draft.goodsLines != null && draft.goodsLines.size() > 0){
                for (Bill2 objHead : draft.goodsLines) {
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    // reverseBill runs before posting, so the linked order's warehouse items are
                    // cleared and its status set before the new stock movements are written.
                    reverseBill(objHead);
                    deductStock2(objHead);
                }
            }
            if(draft.returnLines != null && draft.returnLines.size() > 0){
                for (Bill2 objHead : draft.returnLines) {
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    deductStock2(objHead);
                }
            }
            if(draft.exchangeLines != null && draft.exchangeLines.size() > 0){
                for (Bill2 objHead : draft.exchangeLines) {
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    deductStock2(objHead);
                }
            }
            if(draft.giftLines != null && draft.giftLines.size() > 0){
                for (Bill2 objHead : draft.giftLines) {
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    // Gift bills go through deductStock, which moves quantity from the bill
                    // warehouse to each row's warehouse, while the other groups go through
                    // deductStock2.
                    deductStock(objHead);
                }
            }
            if(draft.otherLines != null && draft.otherLines.size() > 0){
                for (Bill2 objHead : draft.otherLines) {
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    deductStock2(objHead);
                }
            }

            // The count update sits inside the transaction, so a later commit failure leaves no
            // count change either.
            SalesQueries.updateReportCount(userKHId, strJD);
            DbUtils.commitTransaction();
            Settings2 settings = new Settings2();
            settings.code = 0;
            settings.name = "保存成功。";
            return settings;
        } catch (Exception e) {
            // Rollback runs before the rethrow, so the caller sees the original exception with the
            // database back in its state before the save.
            DbUtils.rollbackTransaction();
            throw  e;
        }
    }

    //保存订单，跳过已作废的单据
    public Settings2 saveActiveOrders(SalesBillDraft draft) {
        // Variant of saveOrders that skips voided bills in every group but gifts and posts through
        // applyStockChange, with addStock for gift bills. Skipped bills are not counted and do not
        // set the customer. Everything runs in one transaction that is rolled back on any
        // exception.
        try {
            DbUtils.beginTransaction2();
            int strJD = 0;
            UUID userKHId = GuidHelper.emptyGuid();

            if(draft.goodsLines != null && draft.goodsLines.size() > 0){
                for (Bill2 objHead : draft.goodsLines) {
                    // A voided bill is passed over before the counter moves, so it neither reaches
                    // reverseBill nor changes stock.
                    if(objHead.voided){
                        continue;
                    }
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    applyStockChange(objHead);
                }
            }
            if(draft.returnLines != null && draft.returnLines.size() > 0){
                for (Bill2 objHead : draft.returnLines) {
                    if(objHead.voided){
                        continue;
                    }
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    applyStockChange(objHead);
                }
            }
            if(draft.exchangeLines != null && draft.exchangeLines.size() > 0){
                for (Bill2 objHead : draft.exchangeLines) {
                    if(objHead.voided){
                        continue;
                    }
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    applyStockChange(objHead);
                }
            }
            // The gift group has no voided check, so every gift bill is counted, reversed and
            // passed to addStock.
            if(draft.giftLines != null && draft.giftLines.size() > 0){
                for (Bill2 objHead : draft.giftLines) {
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    addStock(objHead);
                }
            }
            if(draft.otherLines != null && draft.otherLines.size() > 0){
                for (Bill2 objHead : draft.otherLines) {
                    if(objHead.voided){
                        continue;
                    }
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
                    reverseBill(objHead);
                    applyStockChange(objHead);
                }
            }

            // The bill count excludes voided bills skipped above, so it can be smaller than the
            // number of bills in the draft.
            SalesQueries.updateReportCount(userKHId, strJD);
            DbUtils.commitTransaction();
            Settings2 settings = new Settings2();
            settings.code = 0;
            settings.name = "保存成功。";
            return settings;
        } catch (Exception e) {
            DbUtils.rollbackTransaction();
            throw  e;
        }
    }

    // 按批次扣减出库数量
    public final void consumeLots(Bill2 head) {
        // Inserts the header and all details, then, only when the current user's PriceOption says
        // archiving is required, takes each detail quantity out of stock. With
        // UserSession.hasCompanyInfo the single record for the production date is debited;
        // otherwise the product's recent batches are drained in the order findRecentStocks returns
        // them. loadBill calls it for each bill the server returns.
        insertBillHeader(head);
        saveAll(head.details);

        UUID yhID = UserSession.userId;
        Cursor cursor = null;
        // The query lists many XT_YH columns but only user_config is kept; Name and yhzid are read
        // and their values discarded.
        cursor = DbUtils.rawQueryWithArgs("select [Id],[Name],[Mm],[Description],[VehicleId],[StockId],[SalesManId]\n" +
                ",[CompanyName],[CompanySimpleName],[CompanyPhone],[VehicleNum],[CompanyId],[SalerCustomerId]\n" +
                ",[AllowModifyPrice],[Latitude],[Longitude],[AllowLookStock],[PrintProduceDate],[StockSequence]\n" +
                ",[AccountType],[DivisionId],[DivisionName],[SwipeForSale],[PTXX],[PWXX],[GSPTXX],[GSPWXX]\n" +
                ",[SaleTypeList],[JFKSRQ],[JFJSRQ],[XGYH],[ZHCJJ],[YXSYYE],[ZDTHHCK],[CLCKID],[THCKID],[YXFKC]\n" +
                ",[ZDHC],[QYXNK],[YHFS],[ZDSHKH],[DWFS],[AllowModifyPriceReturn],[ywyxm],[JCKHWZ],[QYBJLX],[SKSKFS]\n" +
                ",[SKFL],[SKFDE],[WJZDSCLX],[WJZDXZLX],[SFJDPZ],[SFLDPZ],[SKARGS],[QYYEFL],[SFKTSC],[YSXDDJKC]\n" +
                ",[YSJDXZKC],[XPGS],[ddsbscrq],[JDXZLSSJ],[SFYSKSYFPC],[SFDHSYFPC],[ZDLSSJBCTS],[zdyldy],[companyguid]\n" +
                ",[sfwxts],[DDWXS],[GSDDWXS],[MRYS_YXZHPP],[user_config],[GCYWYID],[SFFPPSXJ],[SFKTLKSC], [yhzid] \n FROM [XT_YH]  where Id = ?", new String[] {yhID.toString()});
        PriceOption op =new PriceOption();
        op.id = yhID;
        try {
            // Only the first row is used; with no row for the user, op keeps its default
            // userConfig.
            if (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("Name"));
                op.userConfig =cursor.getString(cursor.getColumnIndex("user_config"));
                ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("yhzid")));
            }
        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            cursor.close();
        }
        // The header and details are already written at this point, so returning here keeps them
        // and only skips the stock change.
        if (!op.isArchiveRequired() ) {
            return;
        }

        for (SalesDetail2 row : head.details) {
            // UserSession.hasCompanyInfo picks between debiting one dated record and draining
            // batches; the choice is the session's, not the line's.
            if (UserSession.hasCompanyInfo) {
                UUID stockId = head.warehouseId;
                UUID productId =row.productId;
                Date createDate =row.productionDate;
                BigDecimal quantity =row.quantity;

                StockDao dao = new StockDao();
                Settlement2 stock = dao.findStock(stockId, productId, createDate);

                // A missing record for that production date skips the line without error.
                if (stock == null) {
                    continue;
                }

                ProductInfo product = new ProductInfo(productId);
                // No floor applies: with paidAmount 3 and quantity 5, totalAmount rises by 5 and
                // paidAmount becomes −2.
                stock.totalAmount = stock.totalAmount.add(quantity);
                stock.paidAmount = stock.paidAmount.subtract(quantity);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());

                dao.updateStock(stock);
            } else {
                UUID stockId = head.warehouseId;
                UUID productId = row.productId;
                BigDecimal quantity = row.quantity;

                StockDao dao = new StockDao();
                ProductInfo product = new ProductInfo(productId);
                // 依次从各批次扣减，直到数量扣完
                for (Settlement2 stock : (ArrayList<Settlement2>) dao.findRecentStocks(stockId, productId)) {
                    // Trace for quantity 7 over batches whose paidAmount is 5 and 4: the first
                    // gives all 5, leaving 2 and its paidAmount 0; the second gives 2, leaving its
                    // paidAmount 2, and the loop breaks at zero.
                    if (stock.paidAmount.compareTo(quantity) >= 0) {
                        stock.totalAmount = stock.totalAmount.add(quantity);
                        stock.paidAmount = stock.paidAmount.subtract(quantity);
                        stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                        dao.updateStock(stock);
                        quantity = BigDecimal.ZERO;
                    } else if (stock.paidAmount.compareTo(quantity) < 0 && stock.paidAmount.compareTo(BigDecimal.ZERO) > 0) {
                        // Batches at zero or below are passed over unchanged; if all batches are
                        // passed over, the unmet quantity is dropped without error.
                        quantity = quantity.subtract(stock.paidAmount);
                        stock.totalAmount = stock.totalAmount.add(stock.paidAmount);
                        stock.paidAmount = BigDecimal.ZERO;
                        stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                        dao.updateStock(stock);
                    }
                    if (quantity.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
            }
        }
    }

    // 结算：保存单据，调整库存、终端库存与余额
    public final void settleOrder(Bill2 head) {
        // Posts a settled bill: inserts the header, then for each detail saves it, returns
        // quantities to delivery plans, adjusts inventory by bill type and, for ZDCXHH bills, adds
        // to the customer's stock. After the details, each settlement row is inserted, its
        // prepayment batch reduced and the customer's brand summary adjusted. Products with
        // deliveryType 1 get no detail row or stock change, but their delivery-plan call still
        // runs.
        insertBillHeader(head);

        for (SalesDetail2 currentRow : head.details) {
           ProductInfo product = new ProductInfo(currentRow.productId);

            if (product.deliveryType != 1) {
                saveSale(currentRow);

                // 来自发货计划的行：数量累加回计划余额
                if (!currentRow.deliveryPlanId.equals(GuidHelper.emptyGuid())) {
                    // The plan is loaded by id and used directly; its remaining quantity grows by
                    // the absolute detail quantity, the change is saved and the agreement
                    // statistics are refreshed from it.
                    ReturnPlan plan = ReturnPlan.findById(currentRow.deliveryPlanId);
                    plan.setRemainingQuantity(plan.remainingQuantity.add(currentRow.quantity.abs()));
                    plan.saveRemainingChanges();

                    Agreement.refreshStatistics(plan.xyId);
                }

                // The bill type sets the direction. HH bills touch two records: the row warehouse
                // at hrDate gains the absolute quantity and the bill warehouse at the production
                // date gets the signed quantity. TH bills add the negated quantity and other types
                // add it as is. For an HH row of −3, hrDate gains 3 and the production-date record
                // gets −3.
                if (head.billType == OrderType.HH.code) {
                    adjustInventory(currentRow.warehouseId, product, currentRow.hrDate, currentRow.quantity.abs());

                    adjustInventory(head.warehouseId, product, currentRow.productionDate, currentRow.quantity);

                } else if (head.billType == OrderType.TH.code) {
                    adjustInventory(currentRow.warehouseId, product, currentRow.productionDate, currentRow.quantity.negate());

                } else {
                    adjustInventory(currentRow.warehouseId, product, currentRow.productionDate, currentRow.quantity);
                }

                // 终端库存累加
                if (head.billType == OrderType.ZDCXHH.code) {
                    // Customer stock is looked up by customer, brand, product and sale type,
                    // falling back to the product's zcpId when the product itself has no entry.
                    CustomerStock bc = CustomerStock.findByCustomerProductType(
                            head.customerId, currentRow.brandId, currentRow.productId, currentRow.salesType);
                    if (bc ==null) {
                       bc = CustomerStock.findByCustomerProductType(
                                head.customerId, currentRow.brandId, product.zcpId, currentRow.salesType);
                    }

                    if ( bc != null) {
                        // The absolute quantity is truncated to int before adding and the amount
                        // is recomputed from unit price; a stock of 4 at 2.50 plus a row of 2.9
                        // becomes 6 and 15.00.
                        bc.quantity = bc.quantity + currentRow.quantity.abs().intValue();
                        bc.amount = bc.unitPrice.multiply(BigDecimal.valueOf(bc.quantity));
                        // The three columns are written straight to xs_khdhkc by id rather than
                        // through a DAO.
                        ContentValues values = new ContentValues();
                        values.put("sl", bc.quantity);
                        values.put("je", bc.amount.toPlainString());
                        values.put("dj", bc.unitPrice.toPlainString());
                        DbUtils.update2("xs_khdhkc", values, " id = ? ", new String[]{bc.id.toString()});
                    }

                    // Exchange batches and orders are reduced only when the row has an exchange id
                    // and UserSession.isPaused is set; any failure is swallowed so the settlement
                    // goes on.
                    if (!currentRow.exchangeId.equals(GuidHelper.emptyGuid()) && UserSession.isPaused) {
                        try {
                            Row orderItem = SalesQueries.deductRemainingStock( currentRow.exchangeId, currentRow.quantity, currentRow.amount);
                            SalesQueries.deductOrderBalance( orderItem.getUuid(orderItem.table.getFieldIndex("hhzbid")), currentRow.quantity,currentRow.amount);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            //更新发货计划
            if(!currentRow.deliveryPlanId.equals(GuidHelper.emptyGuid())){
                // This runs for every detail with a delivery plan, including deliveryType 1
                // products passed over above; a failure is printed and ignored.
                try {
                    SalesQueries.returnStockForced(currentRow.deliveryPlanId, 0,BigDecimal.ZERO,false);
                }catch (Exception e){e.printStackTrace();}
            }

        }

        for (SettlementRecord settleRowValue : head.settlements) {
            // Each settlement row is inserted into xs_ckcwb before its balances are touched.
            insertAccountRecord(settleRowValue);

            // 有批次时更新批次余额
            UUID batchId =settleRowValue.receivableBatchId;
            // A non-empty receivable batch has its prepaid balance reduced by the customer balance
            // used (the negated creditBalance); failures are swallowed.
            if (!batchId.equals(GuidHelper.emptyGuid())) {
                BigDecimal totalFee = settleRowValue.creditBalance;
                try {
                    SalesQueries.updatePrepayBalance(batchId, totalFee.negate());
                } catch (Exception e) {
                }
            }

            //更新品牌余额
            UUID chkh = head.customerId;
            // The brand balance belongs to the settle customer when one is set, otherwise to the
            // bill's customer.
            if (!head.settleCustomerId.equals(GuidHelper.emptyGuid())) {
                chkh =head.settleCustomerId;
            }

            BrandBalanceDao dao = new BrandBalanceDao();
            // The summary is keyed by customer and the record's batchId, which insertAccountRecord
            // stores in the PPID column.
            SalesSummary2 summary = dao.findBalance(chkh, settleRowValue.batchId);
            // A missing summary leaves that record's balance unchanged; the loop moves on to the
            // next settlement row.
            if (summary == null) {
                continue;
            }

            // Worked example: totalAmount 100 with creditBalance 20 becomes 80; totalPoints 5 with
            // receivable 3 becomes 8, since subtracting the negated receivable adds it; totalQty
            // 50 then drops by the new totalPoints to 42.
            summary.totalAmount = summary.totalAmount.subtract(settleRowValue.creditBalance);
            summary.totalPoints = summary.totalPoints.subtract(settleRowValue.receivable.negate());
            summary.totalQty = summary.totalQty.subtract(summary.totalPoints);

            dao.updateBalance(summary);
        }

        updateHcdid(head.hcdid, head.hcdid);
    }
    /**
     * Saves a draft in one transaction like saveActiveOrders but without reverseBill, and it also
     * stores the draft's receivable bills. Receivable bills already in cw_cqkdzb are skipped; the
     * rest are saved and their delivery plan credited with their amount. Goods, return, exchange
     * and other bills go through applyStockChange, gift bills through addStock, voided bills
     * skipped in every group. Exchange bills are posted but not added to savedLines.
     */
    public Settings2 saveBill(SalesBillDraft draft) {
        try {
            DbUtils.beginTransaction2();
            int savedLines = 0;
            UUID customerId = GuidHelper.emptyGuid();

            if (draft.visitRecords != null && !draft.visitRecords.isEmpty()) {
                for (ReceivableBill visitRecord : draft.visitRecords) {
                    // The existence check by id keeps a draft saved twice from inserting the same
                    // receivable bill again; a skipped bill also does not set the customer or the
                    // count.
                    if (DbUtils.queryBoolean("select 1 from cw_cqkdzb where id =?", new String[]{visitRecord.recordId.toString()})) {
                        continue;
                    }

                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = visitRecord.customerId;
                    }

                    savedLines++;
                    // save writes the receivable bill, then returnStock credits its delivery plan
                    // with quantity 0 and the bill amount.
                    visitRecord.save();
                    SalesQueries.returnStock(visitRecord.deliveryPlanId, 0, visitRecord.amount);
                }
            }

            if (draft.goodsLines != null && !draft.goodsLines.isEmpty()) {
                for (Bill2 order : draft.goodsLines) {
                    if (order.voided) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    savedLines++;
                    applyStockChange(order);
                }
            }

            if (draft.returnLines != null && !draft.returnLines.isEmpty()) {
                for (Bill2 order : draft.returnLines) {
                    if (order.voided) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    savedLines++;
                    applyStockChange(order);
                }
            }

            // Exchange bills set the customer if none is set yet but do not raise savedLines, so
            // the report count excludes them.
            if (draft.exchangeLines != null && !draft.exchangeLines.isEmpty()) {
                for (Bill2 order : draft.exchangeLines) {
                    if (order.voided) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    applyStockChange(order);
                }
            }

            if (draft.giftLines != null && !draft.giftLines.isEmpty()) {
                for (Bill2 order : draft.giftLines) {
                    if (order.voided) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    savedLines++;
                    addStock(order);
                }
            }

            if (draft.otherLines != null && !draft.otherLines.isEmpty()) {
                for (Bill2 order : draft.otherLines) {
                    if (order.voided) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    savedLines++;
                    applyStockChange(order);
                }
            }

            // The customer id is the first one found across receivable bills and then the bill
            // groups; for an empty draft the update is called with the empty guid and 0.
            SalesQueries.updateReportCount(customerId, savedLines);
            DbUtils.commitTransaction();

            Settings2 result = new Settings2();
            result.code = 0;
            result.name = "保存成功。";
            return result;
        } catch (Exception e) {
            DbUtils.rollbackTransaction();
            throw e;
        }
    }

    
    /**
     * Posts one bill without checking stock: for each detail it releases the linked order's
     * reserved quantity, adds sales to today's outbound quantity or takes returns back out, and
     * for ZDCXHH bills reduces the customer's ordered stock and exchange history. Then each
     * settlement row is stored with its receivable side and brand balance, the header is inserted
     * last and customer points are added when the session is in its point date range.
     */
    public void applyStockChange(Bill2 order) {
        for (SalesDetail2 item : order.details) {
            Date productionDate = item.productionDate;
            UUID warehouseId = item.warehouseId;

            ProductInfo product = new ProductInfo(item.productId);
            // The order's stock flag is queried again for every detail, though it depends only on
            // the order header id.
            boolean enableStockTracking = SalesQueries.getOrderStockFlag(order.orderHeaderId);

            // Releasing the reservation needs a non-voided order with its stock flag set, a
            // product not marked deleted and a linked order detail; if any is missing, YCKSL is
            // left alone.
            if (!order.voided && enableStockTracking) {
                if (product.deleted == 0) {
                    if (!item.orderDetailId.equals(GuidHelper.emptyGuid())) {
                        OrderRepository orderQuery = new OrderRepository();
                        Settlement detail = orderQuery.loadOrderDetail(item.orderDetailId);

                        if (detail != null) {
                            // YCKSL drops by the order detail's amountDue on today's XS_KC row for
                            // the display product id, production date and warehouse; an UPDATE
                            // that matches no row changes nothing.
                            DbUtils.executeWithArgs("UPDATE XS_KC SET YCKSL = YCKSL - ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?",
                                    new String[]{String.valueOf(detail.amountDue), product.getDisplayId().toString(), DateUtils.formatDate(item.productionDate), warehouseId.toString(), DateUtils.getTodayString()});
                        }
                    }
                }
            }

            // XS_KC holds one row per product, production date, warehouse and day (RQ), so each
            // movement lands on today's row.
            String sql = "UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";

            // Sales add to the outbound quantity; returns take it back.
            if (order.billType != OrderType.TH.code && order.billType != OrderType.PSTH.code) {
                saveSale(item);

                if (!item.deliveryPlanId.equals(GuidHelper.emptyGuid())) {
                    // A row with a delivery plan returns its int-truncated quantity to that plan.
                    SalesQueries.returnStock(item.deliveryPlanId, item.quantity.intValue(), BigDecimal.ZERO);
                }

                if (product.deleted == 0) {
                    // The UPDATE only moves CKSL on an existing row for today; when no row for
                    // today exists the sale leaves XS_KC unchanged, unlike the return branch
                    // below, which inserts one.
                    DbUtils.executeStatement(sql, new String[]{
                            ValueHelper.appendIntValue(item.quantity, new StringBuilder(), ""),
                            product.getDisplayId().toString(),
                            DateUtils.format2(productionDate, "yyyy-MM-dd"),
                            warehouseId.toString(),
                            DateUtils.getTodayString()
                    });
                }
            } else {
                saveSale(item);

                if (product.deleted == 0) {
                    String updateSql;
                    String[] args;

                    // A return first checks for today's row: when it exists CKSL grows by the
                    // negated quantity, otherwise a new row is inserted with CKSL set to that
                    // negated quantity. A return of 5 thus lowers CKSL by 5 or creates a row
                    // holding −5.
                    int stockCount = DbUtils.queryInt(
                            "SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?",
                            new String[]{product.getDisplayId().toString(), DateUtils.formatDate(productionDate), warehouseId.toString(), DateUtils.getTodayString()});

                    if (stockCount == 1) {
                        updateSql = "UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";
                        args = new String[]{
                                item.quantity.negate().toPlainString(),
                                product.getDisplayId().toString(),
                                DateUtils.formatDate(item.productionDate),
                                warehouseId.toString(),
                                DateUtils.getTodayString()
                        };
                    } else {
                        updateSql = "INSERT INTO XS_KC(ID, GSID, CKID, CPID, SCRQ, CKSL, RQ) VALUES(?, ?, ?, ?, ?, ?,?)";
                        args = new String[]{
                                GuidHelper.generateGuidNow().toString(),
                                order.companyId.toString(),
                                warehouseId.toString(),
                                product.getDisplayId().toString(),
                                DateUtils.formatDate(item.productionDate),
                                item.quantity.negate().toPlainString(),
                                DateUtils.getTodayString()
                        };
                    }

                    DbUtils.executeStatement(updateSql, args);
                }
            }

            if (order.billType == OrderType.ZDCXHH.code) {
                // A second instance supplies updateStock and loadHistory for the customer-stock
                // and exchange-history updates below.
                SalesOrderService orderDao = new SalesOrderService();
                CustomerStock stock = CustomerStock.findByCustomerProductType(
                        order.customerId, item.brandId, item.productId, item.salesType);

                if (stock == null) {
                    stock = CustomerStock.findByCustomerProductType(
                            order.customerId, item.brandId, product.zcpId, item.salesType);
                }

                if (stock != null) {
                    // A row selling exactly the stored quantity zeroes stock and amount; otherwise
                    // quantity drops by the int-truncated row quantity and amount is recomputed
                    // from unit price, so 10 at 1.50 less 4 gives 6 and 9.00. A row larger than
                    // the stock drives the quantity below zero.
                    if (stock.quantity == item.quantity.intValue()) {
                        stock.quantity = 0;
                        stock.amount = BigDecimal.ZERO;
                    } else {
                        stock.quantity -= item.quantity.intValue();
                        stock.amount = stock.unitPrice.multiply(BigDecimal.valueOf(stock.quantity));
                    }
                    orderDao.updateStock(stock);
                }

                // Exchange history is reduced only when the row has an exchange id,
                // UserSession.isPaused is set and the int quantity is non-zero.
                if (!item.exchangeId.equals(GuidHelper.emptyGuid()) && UserSession.isPaused) {
                    if (item.quantity.intValue() != 0) {
                        SalesDetail exchange = null;
                        Cursor cursor = DbUtils.rawQueryWithArgs("SELECT [Id],[HHZBID],[PPID],[CPID],[JE],[SL],[GSID],[CompanyGuid],[BZ],[CZRQ],[XSLX],[TZSL],[TZJE],[SYSL],[SYJE],[GXSJ],[sfzf]\n" +
                                        "FROM [XS_HHDDCBHis]\n" +
                                        " where id = ?",
                                new String[]{item.exchangeId.toString()});
                        // The history detail is read straight from XS_HHDDCBHis by id; of its
                        // fields only Id, HHZBID, SYSL and SYJE are used afterwards.
                        if (cursor.moveToNext()) {
                            exchange = new SalesDetail();
                            exchange.recordId = ValueHelper.readCursorUuid(cursor, "Id");
                            exchange.mainId = ValueHelper.readCursorUuid(cursor, "HHZBID");
                            exchange.brandId = ValueHelper.readCursorUuid(cursor, "PPID");
                            exchange.productId = ValueHelper.readCursorUuid(cursor, "CPID");
                            exchange.amount = ValueHelper.readCursorDecimal(cursor, "JE");
                            exchange.quantity = ValueHelper.readCursorInt(cursor, "SL");
                            exchange.groupId = ValueHelper.readCursorUuid(cursor, "GSID");
                            exchange.remark = cursor.getString(cursor.getColumnIndex("BZ"));
                            exchange.saleType = ValueHelper.readCursorInt(cursor, "XSLX");
                            exchange.adjustQty = ValueHelper.readCursorDecimal(cursor, "TZSL");
                            exchange.remainQty = ValueHelper.readCursorInt(cursor, "SYSL");
                            exchange.remainAmount = ValueHelper.readCursorDecimal(cursor, "SYJE");
                            exchange.voided = ValueHelper.readCursorBoolean(cursor, "sfzf");
                        }
                        // The cursor is closed before the null check, so the early continue below
                        // leaves no cursor open.
                        cursor.close();
                        // Without a history row the rest of this detail is skipped; later details
                        // and the settlement loop still run.
                        if (exchange == null) {
                            continue;
                        }

                        // Remaining quantity and amount are clamped at zero: a remaining 3 against
                        // a sale of 5 becomes 0 and 0.00, while a remaining 8 becomes 3 and its
                        // amount drops by the row amount.
                        if (exchange.remainQty < item.quantity.intValue()) {
                            exchange.remainQty = 0;
                            exchange.remainAmount = BigDecimal.ZERO;
                        } else {
                            exchange.remainQty -= item.quantity.intValue();
                            exchange.remainAmount = exchange.remainAmount.subtract(item.amount);
                        }

                        ContentValues value = new ContentValues();
                        value.put("sysl", exchange.remainQty);
                        value.put("syje", exchange.remainAmount.doubleValue());
                        DbUtils.update2("XS_HHDDCBHis", value, " id = ? ", new String[]{exchange.recordId.toString()});

                        // The header history row is loaded by the detail's mainId.
                        PriceItem ppdETO = orderDao.loadHistory(exchange.mainId);

                        // On the header history, the amount field is compared with and reduced by
                        // the row quantity, and the price field by the row amount; both are set to
                        // zero when the int part of amount is below the int quantity.
                        if (ppdETO.amount.intValue() < item.quantity.intValue()) {
                            ppdETO.amount = BigDecimal.ZERO;
                            ppdETO.price = BigDecimal.ZERO;
                        } else {
                            ppdETO.amount = ppdETO.amount.subtract(item.quantity);
                            ppdETO.price = ppdETO.price.subtract(item.amount);
                        }

                        ContentValues mainValue = new ContentValues();
                        mainValue.put("sysl", ppdETO.amount.doubleValue());
                        mainValue.put("syje", ppdETO.price.doubleValue());
                        DbUtils.update2("XS_HHDDHis", mainValue, " id = ? ", new String[]{ppdETO.id.toString()});
                    }
                }
            }
        }

        // Settlement rows are handled only after every detail has been posted.
        for (SettlementRecord settlementRecord : order.settlements) {
            saveReceivable(order, settlementRecord);
            if (UserSession.isSyncing &&
                    !settlementRecord.receivableBatchId.equals(GuidHelper.emptyGuid()) &&
                    !settlementRecord.pending) {
                try {
                    SalesQueries.updatePrepayBalance(settlementRecord.receivableBatchId, settlementRecord.creditBalance);
                } catch (Exception ignored) {
                    // a failed balance update does not stop the save
                }
            }

            // Runs for every settlement row whether or not the prepay update above ran;
            // updateBrandCustomerBalance decides for itself whether the row affects the day
            // balance.
            updateBrandCustomerBalance(order, settlementRecord);
        }

        // The header is inserted after details and settlements, so a throw earlier leaves no
        // header for this bill.
        insertBillHeader(order);

        // Points added here come from order.points; deductStock2 uses the bill total instead.
        if (UserSession.isInDateRange()) {
            SalesQueries.addCustomerPoints(order.customerId, order.points.doubleValue());
        }
    }

    
    /**
     * Writes one XS_CKZB header row from the bill and returns DbUtils.insert's result. Every id
     * and amount field is converted with toString or toPlainString, so each must be set. SKJE and
     * sjk both take paidAmount, skrq is stamped with the current time at insert, and mobileid
     * comes from the device rather than from order.mobileId.
     */
    public final long insertBillHeader(Bill2 order) {
        ContentValues saleOrder = new ContentValues();
        saleOrder.put("ID", order.id.toString());
        saleOrder.put("GSID", order.companyId.toString());
        saleOrder.put("RKCKID", order.inWarehouseId.toString());
        saleOrder.put("CKCKID", order.warehouseId.toString());
        saleOrder.put("KHID", order.customerId.toString());
        saleOrder.put("YWYID", order.salesmanId.toString());
        saleOrder.put("CKLXID", order.billType);
        saleOrder.put("RQ", DateUtils.formatDateTime(order.date));
        saleOrder.put("CLID", order.vehicleId.toString());
        saleOrder.put("CZRID", order.operatorId.toString());
        saleOrder.put("CZR", order.operatorName);
        saleOrder.put("CKLXMC", order.billName);
        saleOrder.put("DDZBID", order.orderHeaderId.toString());
        saleOrder.put("PRINTID", order.printId.toString());
        saleOrder.put("HJJE", order.totalAmount.toPlainString());
        saleOrder.put("KHJFXS", order.customerPointRate.toPlainString());
        saleOrder.put("JF", order.points.toPlainString());
        saleOrder.put("SKJE", order.paidAmount.toPlainString());
        saleOrder.put("SKFY", order.paymentFee.toPlainString());
        saleOrder.put("SKSKFS", order.paymentType);
        saleOrder.put("sjk", order.paidAmount.toPlainString());
        saleOrder.put("YSK", order.receivableAmount.toPlainString());
        saleOrder.put("ML", order.grossProfit.toPlainString());
        saleOrder.put("KHYE", order.customerBalance.toPlainString());
        saleOrder.put("JSKHID", order.settleCustomerId.toString());
        saleOrder.put("ywycbje", order.salesmanCostAmount.toPlainString());
        saleOrder.put("BZ", order.remark);
        saleOrder.put("mobileid", DeviceUtils.getDeviceId2());
        saleOrder.put("skfs", order.paymentWay);
        saleOrder.put("skrq", DateUtils.getNowDateTime());
        saleOrder.put("psywyid", order.partnerSalesmanId.toString());
        saleOrder.put("djlx", order.documentType);
        saleOrder.put("gcywyid", order.managerSalesmanId.toString());
        saleOrder.put("djly", order.documentSource);
        saleOrder.put("SFYZP", ConvertUtils.boolToString(order.isGift));
        saleOrder.put("SFYCX", ConvertUtils.boolToString(order.isPromotion));
        saleOrder.put("SFYTJ", ConvertUtils.boolToString(order.isRecommended));
        saleOrder.put("SFBJ", ConvertUtils.boolToString(order.isQuoted));
        saleOrder.put("SFYXY", ConvertUtils.boolToString(order.hasCreditNote));
        saleOrder.put("sfsc", ConvertUtils.boolToString(order.uploaded));
        // parseStockOrder treats a non-empty hcdid read back from this column as marking the bill
        // checked.
        saleOrder.put("hcdid", order.hcdid.toString());
        saleOrder.put("ckdh", order.warehouseOrderNo);
        saleOrder.put("ShortUrlKey", order.shortUrlKey);

        return DbUtils.insert("XS_CKZB", saleOrder);
    }

    
    /**
     * Reverses a bill against its order before reposting: for a non-voided bill the order's
     * warehouse items are deleted and its status set to FH with the current time. Voided bills are
     * left untouched.
     */
    public final void reverseBill(Bill2 order) {
        if (!order.voided) {
            SalesQueries.deleteWarehouseItems(order.orderHeaderId);
            SalesQueries.updateOrderStatus(order.orderHeaderId, DateUtils.now(), OrderState.FH.code, true);
        }
    }

    
    /**
     * Inserts the header and details, then, when the user's PriceOption requires archiving, checks
     * and takes each line's quantity from stock, throwing a message naming product, spec and date
     * when stock is missing or short. Unlike consumeLots it refuses shortages, and with
     * UserSession.hasCompanyInfo it sets totalAmount to the requested quantity rather than adding
     * to it. returnItems calls it for each goods bill.
     */
    public final void checkAndDeductStock(Bill2 order) throws Exception {
        insertBillHeader(order);
        saveAll(order.details);

        PriceOption priceOption = new PriceOption();
        priceOption.id = UserSession.userId;

        Cursor cursor = DbUtils.rawQueryWithArgs("select [Id],[Name],[Mm],[Description],[VehicleId],[StockId],[SalesManId]\n" +
                        ",[CompanyName],[CompanySimpleName],[CompanyPhone],[VehicleNum],[CompanyId],[SalerCustomerId]\n" +
                        ",[AllowModifyPrice],[Latitude],[Longitude],[AllowLookStock],[PrintProduceDate],[StockSequence]\n" +
                        ",[AccountType],[DivisionId],[DivisionName],[SwipeForSale],[PTXX],[PWXX],[GSPTXX],[GSPWXX]\n" +
                        ",[SaleTypeList],[JFKSRQ],[JFJSRQ],[XGYH],[ZHCJJ],[YXSYYE],[ZDTHHCK],[CLCKID],[THCKID],[YXFKC]\n" +
                        ",[ZDHC],[QYXNK],[YHFS],[ZDSHKH],[DWFS],[AllowModifyPriceReturn],[ywyxm],[JCKHWZ],[QYBJLX],[SKSKFS]\n" +
                        ",[SKFL],[SKFDE],[WJZDSCLX],[WJZDXZLX],[SFJDPZ],[SFLDPZ],[SKARGS],[QYYEFL],[SFKTSC],[YSXDDJKC]\n" +
                        ",[YSJDXZKC],[XPGS],[ddsbscrq],[JDXZLSSJ],[SFYSKSYFPC],[SFDHSYFPC],[ZDLSSJBCTS],[zdyldy],[companyguid]\n" +
                        ",[sfwxts],[DDWXS],[GSDDWXS],[MRYS_YXZHPP],[user_config],[GCYWYID],[SFFPPSXJ],[SFKTLKSC], [yhzid] \n" +
                        " FROM [XT_YH]  where Id = ?",
                new String[]{priceOption.id.toString()});

        try {
            // The loop body breaks after the first row, so only the first XT_YH match is read.
            while (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("Name"));
                priceOption.userConfig = cursor.getString(cursor.getColumnIndex("user_config"));
                ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("yhzid")));
                break;
            }
        } finally {
            cursor.close();
        }

        // Header and details stay written when archiving is not required.
        if (!priceOption.isArchiveRequired()) {
            return;
        }

        for (SalesDetail2 line : order.details) {
            boolean hasInventoryCount = UserSession.hasCompanyInfo;

            if (hasInventoryCount) {
                UUID warehouseId = order.warehouseId;
                UUID productId = line.productId;
                Date stockDate = line.productionDate;
                BigDecimal requestedAmount = line.quantity;

                StockDao stockDao = new StockDao();
                Settlement2 stock = stockDao.findStock(warehouseId, productId, stockDate);

                // A missing record for the production date is an error here, not a skip as in
                // consumeLots.
                if (stock == null) {
                    ProductInfo product = new ProductInfo(productId);
                    throw new Exception(product.productName + "，" + product.spec + "，" + DateUtils.formatDate(product.createTime) + "无库存。");
                }

                if (stock.paidAmount.compareTo(requestedAmount) < 0) {
                    ProductInfo product = new ProductInfo(productId);
                    // Customer-mode messages add the requested and available quantities, formatted
                    // after int truncation; other modes only say stock is short.
                    if (UserSession.isCustomerMode) {
                        throw new Exception(product.productName + "，" + product.spec + "，" + DateUtils.formatDate(product.createTime) + "库存不足。要货申请：" + product.formatQuantity(requestedAmount.intValue()) + "，库存：" + product.formatQuantity(stock.paidAmount.intValue()));
                    } else {
                        throw new Exception(product.productName + "，" + product.spec + "，" + DateUtils.formatDate(product.createTime) + "库存不足。");
                    }
                }

                ProductInfo product = new ProductInfo(productId);
                // totalAmount is replaced by the requested quantity, so an earlier totalAmount is
                // lost, and paidAmount drops by it: 10 available and 4 requested leave paidAmount
                // 6 and totalAmount 4.
                stock.totalAmount = requestedAmount;
                stock.paidAmount = stock.paidAmount.subtract(requestedAmount);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stockDao.updateStock(stock);
            } else {
                UUID warehouseId = order.warehouseId;
                UUID productId = line.productId;
                BigDecimal requestedAmount = line.quantity;

                StockDao stockDao = new StockDao();
                // Availability is the KYKC sum over today's rows for this warehouse and product,
                // across every production date.
                BigDecimal inventoryAmount =
                        DbUtils.queryDecimal("SELECT sum(KYKC) kykc FROM [XS_KC] Where ckid = ? and cpid = ?" +
                                        "and rq = ? order by kykc desc", new String[]{warehouseId.toString(),
                                productId.toString(), DateUtils.formatDate(DateUtils.now())});

                ProductInfo product = new ProductInfo(productId);
                // Zero availability fails before the shortage test; the two modes differ only in
                // wording.
                if (inventoryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    if (UserSession.isCustomerMode) {
                        throw new Exception(product.productName + "，" + product.spec + "，" + DateUtils.formatDate(product.createTime) + "无库存。");
                    } else {
                        throw new Exception(product.productName + "，" + product.spec + "，" + DateUtils.formatDate(product.createTime) + "库存不足。");
                    }
                }

                if (inventoryAmount.compareTo(requestedAmount) < 0) {
                    if (UserSession.isCustomerMode) {
                        throw new Exception(product.productName + "，" + product.spec + "，" + DateUtils.formatDate(product.createTime) + "库存不足。要货申请：" + product.formatQuantity(requestedAmount.intValue()) + "，库存：" + product.formatQuantity(inventoryAmount.intValue()));
                    } else {
                        throw new Exception(product.productName + "，" + product.spec + "，" + DateUtils.formatDate(product.createTime) + "库存不足。");
                    }
                }

                // Trace for 6 requested over batches of 4 and 5: the first batch gives 4
                // (totalAmount 4, paidAmount 0, remark cleared) and 2 remain; the second gives 2
                // (totalAmount 2, paidAmount 3). The sum check above has already compared the
                // request with the day's total.
                List<Settlement2> stocks = stockDao.findRecentStocks(warehouseId, productId);

                // Take the requested amount from the stock batches in turn until it is covered.
                for (Settlement2 stock : stocks) {
                    if (stock.paidAmount.compareTo(requestedAmount) >= 0) {
                        stock.totalAmount = requestedAmount;
                        stock.paidAmount = stock.paidAmount.subtract(requestedAmount);
                        stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                        stockDao.updateStock(stock);
                        requestedAmount = BigDecimal.ZERO;
                    } else if (stock.paidAmount.compareTo(requestedAmount) < 0 && stock.paidAmount.compareTo(BigDecimal.ZERO) > 0) {
                        requestedAmount = requestedAmount.subtract(stock.paidAmount);

                        stock.totalAmount = stock.paidAmount;
                        stock.paidAmount = BigDecimal.ZERO;
                        // A fully drained batch gets an empty remark instead of a formatted zero.
                        stock.remark = "";
                        stockDao.updateStock(stock);
                    }

                    if (requestedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Posts a sale, return or ZDCXHH bill with stock checks. For each detail it validates the
     * warehouse, releases the linked order's reservation and checks availability for sales; when
     * the production-date batch is short it spreads the quantity over today's batches, saving one
     * xs_ckcb row per batch taken. Returns take quantity back out of CKSL, and ZDCXHH bills also
     * reduce the customer's ordered stock. Settlement rows, the header and points follow, and
     * every throwable passes through SalesQueries.rethrow.
     */
    public final void deductStock2(Bill2 bill) {
        try {
            Iterator<SalesDetail2> it = bill.details.iterator();
            // detailIndex offsets the time behind each generated line id, so lines of different
            // details get ids from different instants.
            int detailIndex = 0;
            while (it.hasNext()) {
                SalesDetail2 salesDetail2 = it.next();
                BigDecimal quantity = salesDetail2.quantity;
                BigDecimal price = salesDetail2.unitPrice;
                BigDecimal je = salesDetail2.amount;
                int saleType = salesDetail2.saleType;
                // The point ratios are read once per detail, before the detail object is rewritten
                // for each batch below.
                BigDecimal fkcskc = salesDetail2.quantityPointRatio;
                BigDecimal fkcsje = salesDetail2.amountPointRatio;
                UUID dhid = salesDetail2.exchangeId;
                String psbz = salesDetail2.remark;
                Date productionDate = salesDetail2.productionDate;
                UUID warehouseId = salesDetail2.warehouseId;
                ProductInfo product2 = new ProductInfo(salesDetail2.productId);
                String warehouseName = "";
                // A warehouse that is none of the user's company, salesman or division ids needs a
                // further check; those three ids pass without one.
                if (!warehouseId.equals(UserSession.companyId) && !warehouseId.equals(UserSession.salesmanId) && !warehouseId.equals(UserSession.divisionId)) {
                    int billType = bill.billType;
                    // For a sale such a warehouse is refused outright, named by ckmc when the
                    // warehouse is found and by id otherwise.
                    if (billType != OrderType.TH.code && billType != OrderType.PSTH.code) {
                        Row warehouseRow = SalesQueries.findWarehouse(warehouseId);
                        if (warehouseRow != null) {
                            warehouseName = warehouseRow.getString(warehouseRow.table.getFieldIndex("ckmc"));
                        }
                        StringBuilder sb;
                        if (warehouseName.length() > 0) {
                            sb = ValueHelper.newBuilderPair("单据指定的出库仓库【", warehouseName);
                        } else {
                            sb = new StringBuilder();
                            sb.append("单据指定的出库仓库id为【");
                            sb.append(warehouseId);
                        }
                        throw new RuntimeException(sb.append("】，不是当前用户的车辆仓库无法完成配货。").toString());
                    }
                    // For a return it is refused only when the user has no binding to it; the
                    // empty guid passes here and is rejected just below.
                    if (!SalesRepository.isWarehouseBound(warehouseId) && !warehouseId.equals(GuidHelper.emptyGuid())) {
                        Row warehouseRow = SalesQueries.findWarehouse(warehouseId);
                        if (warehouseRow != null) {
                            warehouseName = warehouseRow.getString(warehouseRow.table.getFieldIndex("ckmc"));
                        }
                        StringBuilder sb;
                        if (warehouseName.length() > 0) {
                            sb = ValueHelper.newBuilderPair("指定的退入库仓库【", warehouseName);
                        } else {
                            sb = new StringBuilder();
                            sb.append("指定的退入库仓库id为【");
                            sb.append(warehouseId);
                        }
                        throw new RuntimeException(sb.append("】，您没有操作权限，请调整成其他仓库，或从后台【用户管理】【仓库权限】设置权限，数据下载后再试。").toString());
                    }
                }
                int fjbbz = salesDetail2.unitType;
                // An empty warehouse fails for both directions, with outbound or inbound wording.
                if (warehouseId.equals(GuidHelper.emptyGuid())) {
                    int billType = bill.billType;
                    if (billType != OrderType.TH.code && billType != OrderType.PSTH.code) {
                        throw new RuntimeException("出库仓库为空，请退出之后重新进入销售。");
                    }
                    throw new RuntimeException("入库仓库为空，请退出之后重新进入销售。");
                }
                boolean isOrderStockChecked = SalesQueries.getOrderStockFlag(bill.orderHeaderId);
                // The reservation release needs skipCheck off, the order's stock flag on,
                // sortOrder 0 and a linked order detail; YCKSL then drops by that detail's
                // amountDue on today's row for the production date.
                if (!bill.skipCheck && isOrderStockChecked && product2.sortOrder == 0 && !salesDetail2.orderDetailId.equals(GuidHelper.emptyGuid())) {
                    Settlement fhd = new OrderRepository().loadOrderDetail(salesDetail2.orderDetailId);
                    if (fhd != null) {
                        DbUtils.executeWithArgs("UPDATE XS_KC SET YCKSL = YCKSL - ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?", new String[]{String.valueOf(fhd.amountDue), product2.getDisplayId().toString(), DateUtils.formatDate(salesDetail2.productionDate), warehouseId.toString(), DateUtils.getTodayString()});
                    }
                }
                // Quantity exceeding the available stock; only computed for stock-tracked products
                BigDecimal shortage = BigDecimal.ZERO;
                int checkBillType = bill.billType;
                boolean isReturnBill = checkBillType == OrderType.TH.code || checkBillType == OrderType.PSTH.code;
                // The availability test runs for sales, or for returns with skipCheck set, and
                // only for sortOrder 0 products; any other case leaves shortage at zero.
                if ((!isReturnBill || bill.skipCheck) && product2.sortOrder == 0) {
                    // The SUM covers today's rows with positive availability across all production
                    // dates. An aggregate query yields one row even when nothing matches, so
                    // rows.get(0) exists; KC is then null and goes through toBigDecimalOrZero.
                    Row stockRow = DbUtils.queryHelper("SELECT SUM(KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) KC,CP.CPMC, CP.GGXH FROM XS_KC KC inner join xs_cpda CP ON CP.ID = KC.CPID WHERE KC.CPID = ? AND KC.CKID = ? AND KC.RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ", new String[]{product2.getDisplayId().toString(), warehouseId.toString(), DateUtils.getTodayString()}).getTable(0).rows.get(0);
                    BigDecimal available = ConvertUtils.toBigDecimalOrZero((Object) stockRow.getString(stockRow.table.getFieldIndex("KC")));
                    // Selling more than is available fails unless the quantity is zero, the
                    // session is in salesman mode or the bill is TH; selling 10 with 6 available
                    // throws.
                    if (quantity.compareTo(BigDecimal.ZERO) != 0 && quantity.compareTo(available) > 0 && !UserSession.isSalesmanMode && bill.billType != OrderType.TH.code) {
                        throw new RuntimeException(ValueHelper.appendDecimal(new StringBuilder().append(product2.productName).append("(").append(product2.spec).append(")的销售数量为：").append(quantity).append("可用库存为："), available, ",不能进行销售"));
                    }
                    // shortage is the quantity beyond availability, 10 − 6 = 4, and is negative
                    // when stock suffices; only a positive int part adds the extra placeholder
                    // batch below.
                    shortage = quantity.subtract(available);
                }
                int billType = bill.billType;
                if (billType != OrderType.TH.code && billType != OrderType.PSTH.code) {
                    // Batch spreading starts only when today's row for the production date holds
                    // less than the int quantity and the product's sortOrder is not 1; otherwise
                    // the line posts against its own date in the else branch.
                    if (DbUtils.queryInt("SELECT (ZRKC + RKSL - CKSL + TZSL - ycksl) FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ =? AND SCRQ = ? ", new String[]{product2.getDisplayId().toString(), warehouseId.toString(), DateUtils.getTodayString(), DateUtils.format2(productionDate, "yyyy-MM-dd")}) < quantity.intValue() && product2.sortOrder != 1) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        String str6 = " SELECT * FROM ( SELECT GSID,CKID, CPID, SCRQ, ZRKC,  RKSL, CKSL, TZSL, RQ, (ZRKC + RKSL - CKSL + TZSL-ycksl) KYKC FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ";
                        arrayList.add(product2.getDisplayId().toString());
                        arrayList.add(warehouseId.toString());
                        arrayList.add(DateUtils.getTodayString());
                        if (UserSession.isSalesmanMode) {
                            // In salesman mode two placeholder sources can join: a row with
                            // availability 1000000.00 and SCRQ '2000-01-01' when the product has
                            // no XS_KC row for this warehouse today, and, when shortage is
                            // positive, a row whose availability equals the shortage. Both let a
                            // salesman sell beyond recorded stock.
                            str6 = ValueHelper.concatStrings(" SELECT * FROM ( SELECT GSID,CKID, CPID, SCRQ, ZRKC,  RKSL, CKSL, TZSL, RQ, (ZRKC + RKSL - CKSL + TZSL-ycksl) KYKC FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ", "UNION ALL SELECT  ? GSID, ? CKID,ID CPID, '2000-01-01' SCRQ, 0 ZRKC,  0 RKSL, 0 CKSL, 0 TZSL, ? RQ, 1000000.00 KYKC FROM XS_CPDA WHERE ID = ? AND ID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? ) ");
                            arrayList.add(bill.companyId.toString());
                            arrayList.add(warehouseId.toString());
                            arrayList.add(DateUtils.getTodayString());
                            arrayList.add(product2.getDisplayId().toString());
                            arrayList.add(warehouseId.toString());
                            arrayList.add(DateUtils.getTodayString());
                            if (shortage.intValue() > 0) {
                                str6 = ValueHelper.concatStrings(str6, " UNION ALL SELECT  ? GSID, ? CKID,ID CPID, '2000-01-01' SCRQ, 0 ZRKC,  0 RKSL, 0 CKSL, 0 TZSL, ? RQ, ? KYKC FROM XS_CPDA WHERE ID = ? ");
                                arrayList.add(bill.companyId.toString());
                                arrayList.add(warehouseId.toString());
                                arrayList.add(DateUtils.getTodayString());
                                arrayList.add(String.valueOf(shortage));
                                arrayList.add(product2.getDisplayId().toString());
                            }
                        }
                        StringBuilder newBuilder;
                        String orderClause;
                        // stockSequence 1501 takes batches oldest production date first; any other
                        // value takes the newest first.
                        if (UserSession.stockSequence == 1501) {
                            newBuilder = ValueHelper.newBuilder(str6);
                            orderClause = " ) ORDER BY SCRQ ASC ";
                        } else {
                            newBuilder = ValueHelper.newBuilder(str6);
                            orderClause = " ) ORDER BY SCRQ DESC ";
                        }
                        // Spread the sold quantity over the available stock batches
                        Iterator<Row> it2 = DbUtils.queryHelper(newBuilder.append(orderClause).toString(), arrayList.toArray(new String[0])).getTable(0).rows.iterator();
                        BigDecimal remaining = quantity;
                        while (it2.hasNext()) {
                            Row next = it2.next();
                            BigDecimal decimal = next.getDecimal(next.table.getFieldIndex("KYKC"), -1);
                            // Each batch gives the smaller of its availability and what remains; 7
                            // remaining over batches of 5 and 4 gives 5, then 2.
                            if (decimal.compareTo(remaining) > 0) {
                                decimal = remaining;
                            }
                            // Every batch of this detail gets an id built from the same instant,
                            // now plus detailIndex + 10 seconds, so telling them apart rests on
                            // GuidHelper.newGuid.
                            UUID lineId = GuidHelper.newGuid(DateUtils.addSeconds(new Date(), detailIndex + 10));
                            // The amount is the quantity taken times unit price, scaled to two
                            // decimals by NumberUtils.scaleDecimal; 3 taken at 2.50 gives 7.50.
                            BigDecimal lineAmount = NumberUtils.scaleDecimal(decimal.multiply(price), 2);
                            // The same salesDetail2 object is rewritten and saved once per batch,
                            // so one input line can become several xs_ckcb rows, each with its
                            // batch's production date, quantity and amount; after the loop the
                            // object holds the last batch's values.
                            salesDetail2.id = lineId;
                            salesDetail2.productionDate = next.getDate(next.table.getFieldIndex("SCRQ"));
                            salesDetail2.printDate = next.getDate(next.table.getFieldIndex("SCRQ"));
                            salesDetail2.quantity = decimal;
                            salesDetail2.amount = lineAmount;
                            BigDecimal points;
                            // Points are quantity ratio × quantity plus amount ratio × quantity ×
                            // price, and only inside the point date range with non-zero price and
                            // amount: ratios 0.5 and 0.01 with 4 units at 25 give 2 + 1 = 3.00.
                            if (UserSession.isInDateRange() && price.compareTo(BigDecimal.ZERO) != 0 && lineAmount.compareTo(BigDecimal.ZERO) != 0) {
                                points = fkcskc.multiply(new BigDecimal("" + decimal)).add(fkcsje.multiply(new BigDecimal("" + decimal).multiply(new BigDecimal("" + price))));
                            } else {
                                points = BigDecimal.ZERO;
                            }
                            salesDetail2.points = points.setScale(2, RoundingMode.HALF_UP);
                            // Split the quantity into large, middle and small units
                            if (fjbbz != 0) {
                                // A non-zero unit type fills one unit bucket: 1 divides by
                                // conversionRate and 2 by midUnitRatio, both to eight decimals
                                // half-up, and 3 keeps the quantity; the other two buckets are
                                // zero. Unit type 0 splits the whole quantity across all three
                                // buckets below.
                                salesDetail2.baseQuantity = fjbbz == 1 ? decimal.divide(product2.conversionRate, 8, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                                salesDetail2.mainQuantity = fjbbz == 2 ? decimal.divide(BigDecimal.valueOf(product2.midUnitRatio), 8, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                                salesDetail2.salesQuantity = fjbbz == 3 ? decimal : BigDecimal.ZERO;
                            } else if (product2.conversionRate.intValue() != 1) {
                                // Integer division truncates any fraction of the quantity. A
                                // unitFactor of 0 passes the != 1 test and gives 0 here instead of
                                // dividing.
                                int bigQty = product2.conversionRate.intValue() == 0 ? 0 : decimal.intValue() / product2.conversionRate.intValue();
                                int subtractScaledInt;
                                if (product2.conversionRate.compareTo(BigDecimal.ZERO) == 0) {
                                    subtractScaledInt = 0;
                                } else {
                                    subtractScaledInt = ValueHelper.subtractScaledInt(product2.conversionRate, bigQty, decimal.intValue()) / product2.midUnitRatio;
                                }
                                // The small count is what the helper leaves after the large units
                                // are taken out, less midUnitRatio times the middle count.
                                int smallQty = ValueHelper.subtractScaledInt(product2.conversionRate, bigQty, decimal.intValue()) - product2.midUnitRatio * subtractScaledInt;
                                salesDetail2.baseQuantity = BigDecimal.valueOf(bigQty);
                                salesDetail2.mainQuantity = BigDecimal.valueOf(subtractScaledInt);
                                salesDetail2.salesQuantity = BigDecimal.valueOf(smallQty);
                            } else {
                                // With a conversion rate of 1 the whole quantity is counted in the
                                // sales unit.
                                salesDetail2.mainQuantity = salesDetail2.baseQuantity = BigDecimal.ZERO;
                                salesDetail2.salesQuantity = decimal;
                            }
                            // A batch whose taken quantity truncates to 0 is not saved as a line
                            // and makes no plan return, though the stock step below can still run.
                            if (decimal.intValue() != 0) {
                                saveSale(salesDetail2);
                                if (!salesDetail2.exchangeId.equals(GuidHelper.emptyGuid())) {
                                    SalesQueries.returnStockForced(salesDetail2.exchangeId, decimal.intValue(), BigDecimal.ZERO, false);
                                }
                            }
                            // The test uses remaining before this batch is subtracted, so the
                            // stock row for the last partial batch is still written.
                            if (remaining.intValue() > 0) {
                                String[] args;
                                String sql;
                                // An existing row for this batch today gets CKSL increased;
                                // otherwise a new row is inserted with CKSL equal to the quantity
                                // taken and SCRQ fixed at '2000-01-01', the date the placeholder
                                // batches carry.
                                if (DbUtils.queryInt(" SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ? AND CKID = ?AND RQ = ?", new String[]{product2.getDisplayId().toString(), next.getString(next.table.getFieldIndex("SCRQ")), warehouseId.toString(), DateUtils.getTodayString()}) == 1) {
                                    args = new String[]{String.valueOf(decimal), product2.getDisplayId().toString(), next.getString(next.table.getFieldIndex("SCRQ")), warehouseId.toString(), DateUtils.getTodayString()};
                                    sql = " UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ?AND SCRQ = ? AND CKID = ? AND RQ = ?";
                                } else {
                                    args = new String[]{GuidHelper.generateGuidNow().toString(), DateUtils.getTodayString(), bill.companyId.toString(), warehouseId.toString(), product2.getDisplayId().toString(), String.valueOf(decimal)};
                                    sql = " INSERT INTO XS_KC(ID, RQ, GSID, CKID, CPID, SCRQ, CKSL) VALUES(?, ?,?, ?, ?, '2000-01-01', ?) ";
                                }
                                DbUtils.executeStatement(sql, args);
                            }
                            remaining = remaining.subtract(decimal);
                        }
                        // Quantity left after all batches aborts the bill; in a save method this
                        // rolls back the whole draft.
                        if (remaining.intValue() > 0) {
                            throw new RuntimeException("冲减库存失败");
                        }
                    } else {
                        // A production-date batch that covers the line saves it unchanged and, for
                        // sortOrder 0, raises CKSL on that date's row for today; with no such row
                        // nothing changes.
                        saveSale(salesDetail2);
                        if (!salesDetail2.exchangeId.equals(GuidHelper.emptyGuid())) {
                            SalesQueries.returnStockForced(salesDetail2.exchangeId, quantity.intValue(), BigDecimal.ZERO, false);
                        }
                        if (product2.sortOrder == 0) {
                            DbUtils.executeStatement("UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?", new String[]{String.valueOf(quantity), product2.getDisplayId().toString(), DateUtils.format2(productionDate, "yyyy-MM-dd"), warehouseId.toString(), DateUtils.getTodayString()});
                        }
                    }
                } else {
                    // Return bills save the line as is and, for sortOrder 0, lower CKSL on today's
                    // production-date row or insert one holding the negated quantity.
                    String str5 = "UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";
                    saveSale(salesDetail2);
                    if (product2.sortOrder == 0) {
                        String[] strArr;
                        if (DbUtils.queryInt("SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?", new String[]{product2.getDisplayId().toString(), DateUtils.formatDate(productionDate), warehouseId.toString(), DateUtils.getTodayString()}) == 1) {
                            strArr = new String[]{salesDetail2.quantity.negate().toPlainString(), product2.getDisplayId().toString(), DateUtils.formatDate(salesDetail2.productionDate), warehouseId.toString(), DateUtils.getTodayString()};
                        } else {
                            strArr = new String[]{GuidHelper.generateGuidNow().toString(), bill.companyId.toString(), warehouseId.toString(), product2.getDisplayId().toString(), DateUtils.formatDate(salesDetail2.productionDate), salesDetail2.quantity.negate().toPlainString(), DateUtils.getTodayString()};
                            str5 = "INSERT INTO XS_KC(ID, GSID, CKID, CPID, SCRQ, CKSL, RQ) VALUES(?, ?, ?, ?, ?, ?,?)";
                        }
                        DbUtils.executeStatement(str5, strArr);
                    }
                }
                detailIndex++;
                // For ZDCXHH bills the customer's ordered stock in xs_khdhkc for this brand,
                // product and sale type is reduced by the whole line quantity; the per-batch split
                // above plays no part here.
                if (bill.billType == OrderType.ZDCXHH.code) {
                    ResultSet queryHelper = DbUtils.queryHelper(" select sl,je from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                    int orderedQuantity;
                    double orderedAmount;
                    // No matching row counts as 0 ordered with amount 0.
                    if (queryHelper.getTable(0).getRowCount() > 0) {
                        Row slRow = queryHelper.getTable(0).rows.get(0);
                        orderedQuantity = slRow.getInt(slRow.table.getFieldIndex("sl"));
                        Row jeRow = queryHelper.getTable(0).rows.get(0);
                        orderedAmount = jeRow.getDouble(jeRow.table.getFieldIndex("je"), -1);
                    } else {
                        orderedAmount = 0.0d;
                        orderedQuantity = 0;
                    }
                    BigDecimal batchQuantity;
                    // With more ordered than sold, quantity and amount drop by the line's int
                    // quantity and amount: 10 ordered and 4 sold leaves 6.
                    if (orderedQuantity > quantity.intValue()) {
                        DbUtils.executeStatement("update xs_khdhkc set sl= ?,je = ? where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{String.valueOf(orderedQuantity - quantity.intValue()), String.valueOf(orderedAmount - je.doubleValue()), bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                        batchQuantity = quantity;
                    } else if (orderedQuantity != quantity.intValue()) {
                        // With fewer ordered than sold, the product's row is zeroed and the rest,
                        // sold minus ordered (5 − 3 = 2), comes from the linked product zcpId,
                        // which must have a row or the bill fails with its name.
                        DbUtils.executeStatement("update xs_khdhkc set sl= 0 ,je = 0 where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                        batchQuantity = quantity.subtract(BigDecimal.valueOf(orderedQuantity));
                        // The rest is taken from the linked product's ordered stock
                        ResultSet queryHelper2 = DbUtils.queryHelper(" select sl,je from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.zcpId.toString(), String.valueOf(saleType)});
                        if (queryHelper2.getTable(0).getRowCount() <= 0) {
                            ProductInfo product = new ProductInfo(product2.zcpId);
                            throw new Exception(ValueHelper.appendTwoReturn(new StringBuilder(), product.productName, "订还货库存不足，冲减失败！"));
                        }
                        Row linkedSlRow = queryHelper2.getTable(0).rows.get(0);
                        int linkedQuantity = linkedSlRow.getInt(linkedSlRow.table.getFieldIndex("sl"));
                        Row linkedJeRow = queryHelper2.getTable(0).rows.get(0);
                        double linkedAmount = linkedJeRow.getDouble(linkedJeRow.table.getFieldIndex("je"), -1);
                        String[] linkedArgs = new String[6];
                        linkedArgs[0] = String.valueOf(linkedQuantity - batchQuantity.intValue());
                        // The linked amount drops in proportion, je − je / sl × taken: sl 8 with
                        // je 40 and 2 taken leaves 6 and 30.0.
                        linkedArgs[1] = String.valueOf(linkedAmount - linkedAmount / (double) linkedQuantity * (double) batchQuantity.intValue());
                        linkedArgs[2] = bill.customerId.toString();
                        linkedArgs[3] = salesDetail2.brandId.toString();
                        linkedArgs[4] = product2.zcpId.toString();
                        linkedArgs[5] = String.valueOf(saleType);
                        DbUtils.executeStatement("update xs_khdhkc set sl= ?,je = ? where khid = ? and ppid = ? and cpid = ? and xslx = ? ", linkedArgs);
                    } else {
                        // Equal quantities zero the row, and the whole quantity goes on to the
                        // exchange step.
                        DbUtils.executeStatement("update xs_khdhkc set sl= 0 ,je = 0 where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                        batchQuantity = quantity;
                    }
                    // batchQuantity is what the exchange batch and order deduction receive: the
                    // whole quantity, or only the part taken from the linked product. A failure
                    // here aborts the bill with a message naming the batch remark psbz.
                    if (!dhid.equals(GuidHelper.emptyGuid()) && UserSession.isPaused) {
                        try {
                            if (quantity.intValue() != 0) {
                                Row batchRow = SalesQueries.deductRemainingStock(dhid, new BigDecimal("" + batchQuantity), new BigDecimal("" + je));
                                SalesQueries.deductOrderBalance(batchRow.getUuid(batchRow.table.getFieldIndex("hhzbid")), new BigDecimal("" + batchQuantity), new BigDecimal("" + je));
                            }
                        } catch (Exception e) {
                            throw new Exception(ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilderThree("冲减订还货批次【", psbz, "】时出错！")));
                        }
                    }
                }
            }
            // Settlement rows follow the details; here a failing prepay update is not caught and
            // aborts the bill, unlike in applyStockChange.
            for (SettlementRecord hhje : bill.settlements) {
                saveReceivable(bill, hhje);
                if (UserSession.isSyncing && !hhje.receivableBatchId.equals(GuidHelper.emptyGuid()) && !hhje.pending) {
                    SalesQueries.updatePrepayBalance(hhje.receivableBatchId, hhje.creditBalance);
                }
                updateBrandCustomerBalance(bill, hhje);
            }
            insertBillHeader(bill);
            // Points here are based on bill.totalAmount, where applyStockChange uses bill.points.
            if (UserSession.isInDateRange()) {
                SalesQueries.addCustomerPoints(bill.customerId, bill.totalAmount.doubleValue());
            }
        } catch (Throwable th) {
            // Every Throwable, checked or not, is handed to SalesQueries.rethrow and its result
            // thrown, which lets the method declare no checked exceptions.
            throw SalesQueries.rethrow(th);
        }
    }

    /**
     * 整合接口保存销售订单
     * @param bill 客户结算单
     * @return 返回接口响应
     */
    public Settings2 saveSaleOrder(SalesBillDraft bill) {
        // 拼接Json串参数，单据信息
        JsonObject jsonObject = new JsonObject();
        // The top level carries qmzp, sftbpzt and yhid; the ValueHelper put methods add the
        // boolean and id under the given keys. The whole request is built on the calling thread
        // before posting.
        jsonObject.addProperty("qmzp", bill.qmzp);

        ValueHelper.putBoolParam(bill.sftbpzt, jsonObject, "sftbpzt");

        ValueHelper.putUuidParam(bill.yhid, jsonObject, "yhid");

        // Receivable bills are sent under "cqkdzbs", each with its items under "cqkdcbs"; a null
        // or empty list leaves the key out.
        if (bill.visitRecords != null && bill.visitRecords.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (ReceivableBill qkBill : bill.visitRecords) {
                JsonObject jsonArx = new JsonObject();
                // 应收主表id
                ValueHelper.putUuidParam(qkBill.recordId, jsonArx, "id");

                // The receivable bill's type is sent as its code in string form.
                jsonArx.addProperty("lx", String.valueOf(qkBill.type.code));
                ValueHelper.putUuidParam(qkBill.customerId, jsonArx, "wldwid");
                ValueHelper.putUuidParam(qkBill.brandId, jsonArx, "ppid");
                ValueHelper.putDecimalParam(qkBill.amount, jsonArx, "je");
                ValueHelper.putDecimalParam(qkBill.shippedAmount, jsonArx, "ssje");
                ValueHelper.putDecimalParam(qkBill.balanceAmount, jsonArx, "syje");
                ValueHelper.putDecimalParam(qkBill.fee, jsonArx, "skfy");
                ValueHelper.putIntParam(qkBill.payMethod, jsonArx, "skfs");
                ValueHelper.putDecimalParam(qkBill.receivedAmount, jsonArx, "skje");
                ValueHelper.putDecimalParam(qkBill.discountAmount, jsonArx, "yhje");
                jsonArx.addProperty("bz", qkBill.note);
                jsonArx.addProperty("czr", qkBill.operator);
                ValueHelper.putDateParam(qkBill.operateDate, jsonArx, "czrq");
                ValueHelper.putUuidParam(qkBill.salesmanId, jsonArx, "ywyid");
                ValueHelper.putUuidParam(qkBill.departmentId, jsonArx, "hcdid");
                jsonArx.addProperty("mobileid", qkBill.mobileId);
                ValueHelper.putUuidParam(qkBill.warehouseId, jsonArx, "ckid");
                ValueHelper.putUuidParam(qkBill.printId, jsonArx, "djfzid");
                ValueHelper.putUuidParam(qkBill.accountId, jsonArx, "kmid");
                // ysk is sent with toPlainString, so receivable must be set on every receivable
                // bill.
                jsonArx.addProperty("ysk", qkBill.receivable.toPlainString());

                // 赊欠单子表
                JsonArray cqJsonArray = new JsonArray();

                for (SalesRecord cqDetailBill : qkBill.getItems()) {
                    JsonObject cqJson = new JsonObject();
                    ValueHelper.putUuidParam(cqDetailBill.recordId, cqJson, "id");
                    ValueHelper.putUuidParam(cqDetailBill.sourceId, cqJson, "zbid");
                    cqJson.addProperty("je", cqDetailBill.amount);
                    ValueHelper.putDateParam(cqDetailBill.createDate, cqJson, "czrq");
                    ValueHelper.putUuidParam(cqDetailBill.salesmanId, cqJson, "hcdid");
                    cqJson.addProperty("syje", cqDetailBill.remainAmount);
                    ValueHelper.putUuidParam(cqDetailBill.customerId, cqJson, "kmid");
                    ValueHelper.putUuidParam(cqDetailBill.approverId, cqJson, "fhjhid");
                    ValueHelper.putBoolParam(cqDetailBill.locked, cqJson, "sfzwysk");
                    ValueHelper.putUuidParam(cqDetailBill.trackingId, cqJson, "brandid");
                    // cqkdzbid is written with toString directly, so authorId must be set, while
                    // the other ids go through putUuidParam.
                    cqJson.addProperty("cqkdzbid", cqDetailBill.authorId.toString());
                    cqJsonArray.add(cqJson);
                }
                jsonArx.add("cqkdcbs", cqJsonArray);
                jsonArray.add(jsonArx);
            }
            jsonObject.add("cqkdzbs", jsonArray);
        }

        // The bill groups go under fixed keys: goods under "cxxs", returns "clxs", exchanges
        // "hdhxs", gifts "hhxs" and others "thxs"; each bill serialises itself through toJson and
        // an empty group is left out.
        if (bill.goodsLines != null && bill.goodsLines.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 cxxsDetailBill : bill.goodsLines) {
                jsonArray.add(cxxsDetailBill.toJson());
            }

            jsonObject.add("cxxs", jsonArray);
        }

        if (bill.returnLines != null && bill.returnLines.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 clxsDetailBill : bill.returnLines) {
                jsonArray.add(clxsDetailBill.toJson());
            }

            jsonObject.add("clxs", jsonArray);
        }

        if (bill.exchangeLines != null && bill.exchangeLines.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 hdhxsDetailBill : bill.exchangeLines) {
                jsonArray.add(hdhxsDetailBill.toJson());
            }

            jsonObject.add("hdhxs", jsonArray);
        }

        // 换货明细
        if (bill.giftLines != null && bill.giftLines.size() > 0) {
            JsonArray jsonAraay = new JsonArray();

            for (Bill2 hhxsDetailBill : bill.giftLines) {
                jsonAraay.add(hhxsDetailBill.toJson());
            }

            jsonObject.add("hhxs", jsonAraay);
        }

        // 退货明细
        if (bill.otherLines != null && bill.otherLines.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 thxsDetailBill : bill.otherLines) {
                jsonArray.add(thxsDetailBill.toJson());
            }

            jsonObject.add("thxs", jsonArray);
        }

        // Des加密
        String reqJsonData = DesUtils.encrypt(jsonObject.toString(), DesUtils.KEY);

        ArchiveDownloader apiRequest = new ArchiveDownloader();
        // The server's reply is returned as is; nothing is written locally by this method.
        return apiRequest.postRequest("save_sale_order", reqJsonData);
    }

    /**
     * 逐张处理结算单中的单据明细
     * @param pSalesDetailBill 客户结算单
     * @return 处理结果
     */
    public Settings2 returnItems(SalesBillDraft pSalesDetailBill) {
        // Runs checkAndDeductStock for each goods bill and reports the outcome instead of
        // throwing. There is no transaction: the first failure stops the loop and sets code −1
        // with the exception message, while bills already processed keep their writes. A null
        // goodsLines list also ends as code −1 through the catch.
        Settings2 ret = new Settings2();
        try {
            List<Bill2> rkDetailBillList = pSalesDetailBill.goodsLines;
            for (int i = 0; i < rkDetailBillList.size(); i++) {
                Bill2 detailBill = rkDetailBillList.get(i);
                checkAndDeductStock(detailBill);
            }

            ret.code = 0;
        } catch (Exception e) {
            ret.code = -1;
            ret.name = e.getMessage();
        }

        return ret;
    }


    /**
     * 保存优惠申请单
     * @param pBills 客户结算单
     * @return 返回接口响应
     */
    public Settings2 saveClyhsqOrder(SalesBillDraft pBills) {
        // List 转JsonArray 单据明细
        JsonArray jsonArray = new JsonArray();
        // Sends the goods bills as a "clyhsqs" array with printId taken from priceListId;
        // goodsLines must not be null, since its size is read directly. loadBill calls this and
        // stores the bills the reply carries.
        List<Bill2> cxxsDetailBillList = pBills.goodsLines;
        for (int i = 0; i < cxxsDetailBillList.size(); i++) {
            Bill2 detailBill = cxxsDetailBillList.get(i);
            jsonArray.add(detailBill.toJson());
        }

        // 拼接Json串参数
        // (客户结算单信息)
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("printId", pBills.priceListId.toString());
        jsonObject.add("clyhsqs", jsonArray);

        // Des加密
        String reqJsonData = DesUtils.encrypt(jsonObject.toString(), DesUtils.KEY);

        ArchiveDownloader apiRequest = new ArchiveDownloader();
        return apiRequest.postRequest("save_clyhsq_order", reqJsonData);
    }

    /**
     * 保存单据并同步处理库存
     * @param bill 客户结算单
     */
    public Settings2 saveWithStockUpdate(SalesBillDraft bill) {
        // Posts a draft in one transaction without reverseBill or voided checks: receivable bills
        // only credit their delivery plans, goods, return, exchange and other bills go through
        // deductStock2, and gift bills through deductStock. Every bill counts toward the report
        // count, updated through StateStore rather than SalesQueries. Any exception rolls back and
        // is rethrown.
        try {
            UUID rkckid = GuidHelper.emptyGuid();

            // 开启库存事务处理
            DbUtils.beginTransaction2();

            if (bill.visitRecords != null && bill.visitRecords.size() > 0) {
                for (ReceivableBill qkBill : bill.visitRecords) {
                    // rkckid receives the first customer id found; exchange bills do not set it.
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = qkBill.customerId;
                    }

                    // getItems is called and its result discarded.
                    qkBill.getItems();

                    // The plan is credited, forced, with quantity 0 and the receivable bill's
                    // amount.
                    SalesQueries.returnStockForced(qkBill.deliveryPlanId, 0, qkBill.amount, false);
                }
            }

            // 已处理的单据数量
            int cxbgs = 0;

            if (bill.goodsLines != null && bill.goodsLines.size() > 0) {
                for (Bill2 cxb : bill.goodsLines) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = cxb.customerId;
                    }

                    deductStock2(cxb);
                    cxbgs += 1;
                }
            }

            if (bill.returnLines != null && bill.returnLines.size() > 0) {
                for (Bill2 clb : bill.returnLines) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = clb.customerId;
                    }

                    deductStock2(clb);
                    cxbgs += 1;
                }
            }

            if (bill.exchangeLines != null && bill.exchangeLines.size() > 0) {
                for (Bill2 hb : bill.exchangeLines) {
                    deductStock2(hb);
                    cxbgs += 1;
                }
            }

            if (bill.giftLines != null && bill.giftLines.size() > 0) {
                for (Bill2 hb : bill.giftLines) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = hb.customerId;
                    }

                    deductStock(hb);
                    cxbgs += 1;
                }
            }

            if (bill.otherLines != null && bill.otherLines.size() > 0) {
                for (Bill2 ttb : bill.otherLines) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = ttb.customerId;
                    }

                    deductStock2(ttb);
                    cxbgs += 1;
                }
            }

            // 更新打印数量
            StateStore.updateReportCount(rkckid, cxbgs);

            // 提交库存事务
            DbUtils.commitTransaction();

            // 保存成功
            Settings2 ret = new Settings2();
            ret.code = 0;
            ret.name = "保存成功。";

            return ret;
        } catch (Exception e) {
            // 事务回滚
            DbUtils.rollbackTransaction();

            throw e;
        }
    }

    /**
     * 从数据行读取出库单
     * @param row 数据行
     * @return 出库单
     */
    public final Bill2 parseStockOrder(Row row) {
        // Maps one XS_CKZB-shaped row to a Bill2 with the header fields insertBillHeader writes,
        // marks it checked when it carries an hcdid and sets loaded. No details or settlements are
        // read; assembleOrder adds those.
        Bill2 bill2 = new Bill2();

        bill2.id = row.getUuid(row.table.getFieldIndex("id")); // ID
        bill2.companyId = row.getUuid(row.table.getFieldIndex("GSID")); // 公司ID
        bill2.warehouseOrderNo = row.getString(row.table.getFieldIndex("ckdh")); // 出库单号
        bill2.inWarehouseId = row.getUuid(row.table.getFieldIndex("RKCKID")); // 入库仓库ID
        bill2.warehouseId = row.getUuid(row.table.getFieldIndex("ckckid")); // 出库仓库ID
        bill2.customerId = row.getUuid(row.table.getFieldIndex("khid")); // 客户ID
        bill2.salesmanId = row.getUuid(row.table.getFieldIndex("ywyid")); // 业务员ID
        bill2.billType = row.getInt(row.table.getFieldIndex("cklxid")); // 出库类型ID
        bill2.billName = row.getString(row.table.getFieldIndex("cklxmc")); // 出库类型名称
        bill2.date = row.getDate(row.table.getFieldIndex("rq")); // 日期
        bill2.operatorId = row.getUuid(row.table.getFieldIndex("CZRID")); // 操作人ID
        bill2.operatorName = row.getString(row.table.getFieldIndex("czr")); // 操作人
        bill2.orderHeaderId = row.getUuid(row.table.getFieldIndex("ddzbid")); // 对应订单
        bill2.printId = row.getUuid(row.table.getFieldIndex("PRINTID")); // 打印ID

        bill2.settleCustomerId = row.getUuid(row.table.getFieldIndex("JSKHID")); // 结算客户ID

        // 业务费用
        bill2.salesmanCostAmount = row.getDecimal(row.table.getFieldIndex("ywycbje"), -1);

        // 备注
        bill2.remark = row.getString(row.table.getFieldIndex("bz"));
        bill2.mobileId = row.getString(row.table.getFieldIndex("mobileid")); // 移动单号
        // 配送业务员
        bill2.partnerSalesmanId = row.getUuid(row.table.getFieldIndex("PSYWYID"));
        bill2.documentType = row.getInt(row.table.getFieldIndex("djlx")); // 单据类型

        bill2.partnerSalesmanId = row.getUuid(row.table.getFieldIndex("PSYWYID")); // 配送业务员ID
        bill2.documentSource = row.getInt(row.table.getFieldIndex("djly")); // 单据来源

        // 是否已赠品
        bill2.isGift = row.getBoolean("sfyzp");
        // 是否已促销
        bill2.isPromotion = row.getBoolean("sfycx");
        // 是否已特价
        bill2.isRecommended = row.getBoolean("sfytj");
        // 是否已变价
        bill2.isQuoted = row.getBoolean("sfbj");

        bill2.totalAmount = row.getDecimal(row.table.getFieldIndex("hjje"), -1); // 合计金额
        bill2.customerBalance = row.getDecimal(row.table.getFieldIndex("khye"), -1); // 客户余额
        bill2.paidAmount = row.getDecimal(row.table.getFieldIndex("sjk"), -1); // 实交款
        bill2.receivableAmount = row.getDecimal(row.table.getFieldIndex("ysk"), -1); // 应收款
        bill2.grossProfit = row.getDecimal(row.table.getFieldIndex("ml"), -1); // 毛利
        bill2.customerPointRate = row.getDecimal(row.table.getFieldIndex("khjfxs"), -1); // 客户积分
        bill2.hcdid = row.getUuid(row.table.getFieldIndex("HCDID")); // 核查单
        // A non-empty hcdid marks the bill checked; otherwise checked keeps its default.
        if (!bill2.hcdid.equals(GuidHelper.emptyGuid())) {
            bill2.checked = true;
        }

        bill2.paymentType = row.getInt(row.table.getFieldIndex("SKSKFS")); // 实交款收款方式
        bill2.paymentWay = row.getInt(row.table.getFieldIndex("skfs")); // 收款方式

        // 积分
        bill2.points = row.getDecimal(row.table.getFieldIndex("JF"), -1);
        // 收款金额
        bill2.paymentAmount = row.getDecimal(row.table.getFieldIndex("skje"), -1);
        // 收款费用
        bill2.paymentFee = row.getDecimal(row.table.getFieldIndex("skfy"), -1);

        bill2.shortUrlKey = row.getString(row.table.getFieldIndex("ShortUrlKey"));

        bill2.warehouseOrderNo = row.getString(row.table.getFieldIndex("ckdh"));

        // loaded marks a bill built from stored data rather than from the UI.
        bill2.loaded = true;

        return bill2;
    }

    /**
     * 从数据行读取结算单收款信息
     * @param row 数据行
     * @return 收款信息
     */
    public final SettlementRecord parsePayment(Row row) {
        // Maps one xs_ckcwb row to a SettlementRecord, the reverse of insertAccountRecord, with
        // settled set to true.
        SettlementRecord payMent = new SettlementRecord();
        payMent.recordId = row.getUuid(row.table.getFieldIndex("id")); // 主键
        payMent.warehouseId = row.getUuid(row.table.getFieldIndex("ckzbid")); // 出库主表ID
        // brandId is assigned from ppid here and again from XSPPID below, so it ends holding the
        // XSPPID value; batchId is not read.
        payMent.brandId = row.getUuid(row.table.getFieldIndex("ppid")); // 品牌ID
        payMent.totalAmount = row.getDecimal(row.table.getFieldIndex("TOTALAMOUNT"), -1); // 总金额
        payMent.paid = row.getDecimal(row.table.getFieldIndex("PayMent"), -1); // 已付款
        payMent.receivable = row.getDecimal(row.table.getFieldIndex("Receivables"), -1); // 应收款
        payMent.creditBalance = row.getDecimal(row.table.getFieldIndex("UseCustomerBalances"), -1); // 使用客户余额
        payMent.profit = row.getDecimal(row.table.getFieldIndex("WipingZero"), -1); // 抹零
        // settled true tells this record apart from the in-memory ones buildDetail makes with
        // false.
        payMent.settled = true;

        payMent.receivableBatchId = row.getUuid(row.table.getFieldIndex("yskcbid"));
        payMent.swipeType = row.getInt(row.table.getFieldIndex("SWIPETYPE")); // 刷卡方式
        payMent.pending = row.getBoolean("zwys");
        payMent.swipeAmount = row.getDecimal(row.table.getFieldIndex("SWIPEAMOUNT"), -1); // 刷卡金额
        payMent.swipeFee = row.getDecimal(row.table.getFieldIndex("SWIPEFEE"), -1); // 刷卡费用

        // 销售品牌ID
        payMent.brandId = row.getUuid(row.table.getFieldIndex("XSPPID"));
        payMent.receiptBatchId = row.getUuid(row.table.getFieldIndex("XSSKZPC"));
        // MJID goes into discountRate, the field insertAccountRecord writes back to mjid.
        payMent.discountRate = row.getInt(row.table.getFieldIndex("MJID"));

        return payMent;
    }

    /**
     * Posts an exchange bill by moving quantity from the bill warehouse to each row's own
     * warehouse. After the header, each detail may first undo the stock of an earlier stored copy
     * of itself, is checked against today's availability, saved, and then moved out of the bill
     * warehouse (by batch when its production-date record is short) and into the row warehouse at
     * hrDate through SalesQueries.adjustStock. sortOrder 1 products are checked but not saved or
     * moved.
     */
    public final void deductStock(Bill2 skb) {
        insertBillHeader(skb);

        for (SalesDetail2 detailBill : skb.details) {
            StockDao dao = new StockDao();
            ProductInfo product = new ProductInfo(detailBill.productId);

            // 原出库明细
            SalesDetail2 existFsDetail = null;

            // Undoing needs the order's stock flag, sortOrder 0 and a linked order detail; the
            // earlier copy is looked up in XS_CKCB by this detail's own id.
            if (SalesQueries.getOrderStockFlag(skb.orderHeaderId) && product.sortOrder == 0 && !detailBill.orderDetailId.equals(GuidHelper.emptyGuid())) {
                String sql = "SELECT [Id],[CKZBID],[DDZBID],[CPID],[PPID],[SCRQ],[SL],[DJ],[JE],[XSLX],[SFSC],[CXZBID],[PromotionGroup],[SFZF],[SLJFXS],[JEJFXS],[JF],[XTDJ],[CKCKID],[SaleType],[BJLX],[isNew],[ddcbid],[BZ],[jgjb],[hrscrq],[XTDJJGJB],[SCCJDJ],[SCCJJGJB],[dyyscrq],[DHCBID],[XSDWLX],[DSL],[ZSL],[XSL],[DDW],[ZDW],[XDW],[stockSequence],[cxzh],[YWYCBJ],[FHJHID]\n" +
                        "FROM [XS_CKCB]\n" +
                        " where id = ? ";
                // The cursor maps every stored column back into a SalesDetail2, though only the
                // production date and quantity are used afterwards.
                Cursor cursor = DbUtils.rawQueryWithArgs(sql, new String[]{detailBill.id.toString()});

                SalesDetail2 oldDetailBill = null;
                if (cursor.moveToNext()) {
                    oldDetailBill = new SalesDetail2();

                    oldDetailBill.id = ValueHelper.readCursorUuid(cursor, "Id");
                    oldDetailBill.salesBillId = ValueHelper.readCursorUuid(cursor, "CKZBID");
                    oldDetailBill.orderBillId = ValueHelper.readCursorUuid(cursor, "DDZBID");
                    oldDetailBill.productId = ValueHelper.readCursorUuid(cursor, "CPID");
                    oldDetailBill.brandId = ValueHelper.readCursorUuid(cursor, "PPID");
                    oldDetailBill.productionDate = ValueHelper.readCursorDate(cursor, "SCRQ");
                    oldDetailBill.quantity = ValueHelper.readCursorDecimal(cursor, "SL");
                    oldDetailBill.unitPrice = ValueHelper.readCursorDecimal(cursor, "DJ");
                    oldDetailBill.amount = ValueHelper.readCursorDecimal(cursor, "JE");
                    oldDetailBill.salesType = ValueHelper.readCursorInt(cursor, "XSLX");
                    oldDetailBill.flagged = ValueHelper.readCursorBoolean(cursor, "SFSC");
                    oldDetailBill.reverseBillId = ValueHelper.readCursorUuid(cursor, "CXZBID");
                    oldDetailBill.promotionGroup = ValueHelper.readCursorInt(cursor, "PromotionGroup");
                    oldDetailBill.quantityPointRatio = ValueHelper.readCursorDecimal(cursor, "SLJFXS");
                    oldDetailBill.amountPointRatio = ValueHelper.readCursorDecimal(cursor, "JEJFXS");
                    oldDetailBill.points = ValueHelper.readCursorDecimal(cursor, "JF");
                    oldDetailBill.systemPrice = ValueHelper.readCursorDecimal(cursor, "XTDJ");
                    oldDetailBill.warehouseId = ValueHelper.readCursorUuid(cursor, "CKCKID");
                    oldDetailBill.saleType = ValueHelper.readCursorInt(cursor, "SaleType");
                    oldDetailBill.quoteType = ValueHelper.readCursorUuid(cursor, "BJLX");
                    oldDetailBill.isNew = ValueHelper.readCursorBoolean(cursor, "isNew");
                    oldDetailBill.orderDetailId = ValueHelper.readCursorUuid(cursor, "ddcbid");
                    oldDetailBill.remark = cursor.getString(cursor.getColumnIndex("BZ"));
                    oldDetailBill.priceLevel = ValueHelper.readCursorInt(cursor, "jgjb");
                    oldDetailBill.hrDate = ValueHelper.readCursorDate(cursor, "hrscrq");
                    oldDetailBill.systemPriceLevel = ValueHelper.readCursorInt(cursor, "XTDJJGJB");
                    oldDetailBill.factoryPrice = ValueHelper.readCursorDecimal(cursor, "SCCJDJ");
                    oldDetailBill.factoryPriceLevel = ValueHelper.readCursorInt(cursor, "SCCJJGJB");
                    oldDetailBill.printDate = ValueHelper.readCursorDate(cursor, "dyyscrq");
                    oldDetailBill.exchangeId = ValueHelper.readCursorUuid(cursor, "DHCBID");
                    oldDetailBill.unitType = ValueHelper.readCursorInt(cursor, "XSDWLX");
                    oldDetailBill.baseQuantity = ValueHelper.readCursorDecimal(cursor, "DSL");
                    oldDetailBill.mainQuantity = ValueHelper.readCursorDecimal(cursor, "ZSL");
                    oldDetailBill.salesQuantity = ValueHelper.readCursorDecimal(cursor, "XSL");
                    oldDetailBill.baseUnit = cursor.getString(cursor.getColumnIndex("DDW"));
                    oldDetailBill.mainUnit = cursor.getString(cursor.getColumnIndex("ZDW"));
                    oldDetailBill.salesUnit = cursor.getString(cursor.getColumnIndex("XDW"));
                    oldDetailBill.stockSequence = ValueHelper.readCursorInt(cursor, "stockSequence");
                    oldDetailBill.reverseNo = ValueHelper.readCursorInt(cursor, "cxzh");
                    oldDetailBill.salesmanCost = ValueHelper.readCursorDecimal(cursor, "YWYCBJ");
                    oldDetailBill.deliveryPlanId = ValueHelper.readCursorUuid(cursor, "FHJHID");
                }
                existFsDetail = oldDetailBill;
                cursor.close();

                if (existFsDetail != null) {
                    // A found copy gives back its quantity: totalAmount drops by it and paidAmount
                    // is recomputed as discount + taxAmount − balance + deposit − totalAmount, so
                    // with deposit 10 and totalAmount 5 less 2, paidAmount becomes 7.
                    Settlement2 stockSnapshot = dao.findStock(skb.warehouseId, product.getDisplayId(), existFsDetail.productionDate);
                    if (stockSnapshot != null) {
                        stockSnapshot.totalAmount = stockSnapshot.totalAmount.subtract(existFsDetail.quantity);
                        stockSnapshot.paidAmount = stockSnapshot.discount.add(stockSnapshot.taxAmount)
                                .subtract(stockSnapshot.balance)
                                .add(stockSnapshot.deposit)
                                .subtract(stockSnapshot.totalAmount);
                        dao.updateStock(stockSnapshot);
                    } else {
                        // Without a record, one is created with paidAmount and deposit set to this
                        // detail's quantity and dated by the stored copy's production date; remark
                        // is assigned twice and the second value stays.
                        Settlement2 newStock = new Settlement2();
                        newStock.recordId = GuidHelper.generateGuidNow();

                        newStock.subjectId = product.getDisplayId();

                        newStock.companyId = skb.warehouseId;
                        newStock.paidAmount = detailBill.quantity;
                        newStock.deposit = detailBill.quantity;

                        newStock.remark = product.formatQuantity(newStock.deposit.intValue());
                        newStock.remark = product.formatQuantity(newStock.paidAmount.intValue());

                        newStock.dueDate = DateUtils.now();

                        // 生产日期
                        newStock.createdDate = existFsDetail.productionDate;

                        dao.insertStock(newStock);
                    }
                }
            }

            // Availability here sums today's rows without the positive-only filter used in
            // deductStock2, so a negative batch lowers the total.
            String sql = "SELECT SUM(KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) KC, CP.CPMC, CP.GGXH FROM XS_KC KC inner join xs_cpda CP ON CP.ID = KC.CPID WHERE KC.CPID = ? AND KC.CKID = ?  AND KC.RQ = ?";
            Row kcRow = DbUtils.queryHelper(sql, new String[] {
                    product.getDisplayId().toString(),
                    skb.warehouseId.toString(),
                    DateUtils.getTodayString()
            }).getTable(0).rows.get(0);

            String spgg = ValueHelper.appendTwoReturn(new StringBuilder().append(product.productName).append("("), product.spec, ")");
            int kcsl = ConvertUtils.toInt(kcRow.getString(kcRow.table.getFieldIndex("KC")));
            // Exchanging more than is available fails outside salesman mode for sortOrder 0
            // products; the message shows both quantities through formatQuantity.
            if (detailBill.quantity.intValue() !=0 && detailBill.quantity.intValue() > kcsl && !UserSession.isSalesmanMode && product.sortOrder == 0) {
                throw new RuntimeException(spgg.isEmpty() ? "换货产品" : ValueHelper.newBuilderPair(spgg, "的换货数量为：").append(product.formatQuantity(detailBill.quantity.intValue()))
                        .append("，可用库存为：").append(product.formatQuantity(kcsl))
                        .append("，不能进行换货").toString());
            }

            // sortOrder 1 products stop after the check, with no xs_ckcb row and no stock move.
            if (product.sortOrder == 1) {
                continue;
            }

            saveSale(detailBill);

            Settlement2 settlement = dao.findStock(skb.warehouseId, product.getDisplayId(), detailBill.productionDate);
            // The production-date record's availability is discount + taxAmount − balance +
            // deposit − totalAmount, truncated to int, or 0 when no record exists.
            int kcsl0 = settlement == null ? 0 : settlement.discount.add(settlement.taxAmount).subtract(settlement.balance).add(settlement.deposit).subtract(settlement.totalAmount).intValue();
            if (kcsl0 < detailBill.quantity.intValue()) {
                List<String> sqlArgs = new ArrayList<>();

                // 按批次查询可用库存
                sql = " SELECT * FROM ( SELECT  GSID, CKID, CPID, SCRQ, ZRKC,  RKSL, CKSL, TZSL, RQ, (ZRKC + RKSL - CKSL + TZSL - ycksl) KYKC FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ";
                sqlArgs.add(product.getDisplayId().toString());
                sqlArgs.add(skb.warehouseId.toString());
                sqlArgs.add(DateUtils.getTodayString());

                // In salesman mode a placeholder batch dated '2000-01-01' covers the gap between
                // the line and the production-date record.
                if (UserSession.isSalesmanMode) {
                    // 追加一行可用数量为缺口数量的库存
                    sql = ValueHelper.concatStrings(sql,
                            " UNION ALL SELECT  ? GSID, ?,ID CPID, '2000-01-01' SCRQ, 0 ZRKC,  0 RKSL, 0 CKSL, 0 TZSL, ? RQ, ? KYKC FROM XS_CPDA WHERE ID = ?  ");

                    sqlArgs.add(skb.companyId.toString());
                    sqlArgs.add(skb.warehouseId.toString());
                    sqlArgs.add(DateUtils.getTodayString());

                    // The placeholder's availability is the int quantity less the record's
                    // availability: 10 wanted with 6 on the record adds a row of 4.
                    sqlArgs.add(String.valueOf(detailBill.quantity.intValue() - kcsl0));
                    sqlArgs.add(product.getDisplayId().toString());
                }

                StringBuilder query;
                if (UserSession.stockSequence == 1501) {
                    // 先进先出库存
                    query = ValueHelper.newBuilder(sql);
                    query.append(" ) ORDER BY SCRQ ASC ");
                } else {
                    // 后进先出库存
                    query = ValueHelper.newBuilder(sql);
                    query.append(" ) ORDER BY SCRQ DESC ");
                }

                Table kcField = DbUtils.queryHelper(query.toString(), sqlArgs.toArray(new String[0])).getTable(0);

                // 待冲减数量
                double qhsl = detailBill.quantity.doubleValue();

                // 匹配处理
                for (Row sdRow : kcField.rows) {
                    int columnIndex = sdRow.table.getFieldIndex("KYKC");
                    double kykc = sdRow.getDouble(columnIndex, -1);
                    // 本批次冲减数量
                    double jsl = Math.min(kykc, qhsl);

                    // Each batch moves the smaller of its availability and what remains, out of
                    // the bill warehouse at the batch's production date and into the row warehouse
                    // at hrDate. Remaining 7 over batches of 5 and 4 moves 5 then 2; later batches
                    // give 0 and are skipped by this test.
                    if (qhsl > 0) {
                        SalesQueries.adjustStock(skb.companyId, skb.warehouseId, product.getDisplayId(), sdRow.getDate(sdRow.table.getFieldIndex("SCRQ")), jsl, 0);
                        SalesQueries.adjustStock(skb.companyId, detailBill.warehouseId, product.getDisplayId(), detailBill.hrDate, 0, jsl);
                    }

                    qhsl = qhsl - jsl;
                }

                // Quantity left after every batch aborts the bill.
                if (qhsl > 0) {
                    throw new RuntimeException("冲减库存失败");
                }
            } else {
                // When the production-date record covers the line, the whole int quantity moves in
                // one pair of calls under UserSession.currentAccountId rather than the bill's
                // company id.
                SalesQueries.adjustStock(UserSession.currentAccountId, skb.warehouseId, product.getDisplayId(), detailBill.productionDate, detailBill.quantity.intValue(), 0);
                SalesQueries.adjustStock(UserSession.currentAccountId, detailBill.warehouseId, product.getDisplayId(), detailBill.hrDate, 0, detailBill.quantity.intValue());
            }
        }

        // Same hcdid write as addStock: the xs_ckzb row whose id is the bill's hcdid gets that
        // hcdid.
        UUID rootBillId = skb.hcdid;
        updateHcdid(rootBillId, rootBillId);
    }

    // Receives the order rows that OrderDetailLoader fetched (see OrderLoadCallback).
    public interface Marker2 {
        void mark(Table table);
    }

    /**
     * Reports an asynchronous outcome as a success flag plus the exception on failure; fetchAsync
     * passes its callback to RedFlushCallback.
     */
    public interface ResultCallback {
        void onResult(boolean success, Exception exception);
    }

    /**
     * 更新客户品牌当日余额
     */
    public final void updateBrandCustomerBalance(Bill2 bill, SettlementRecord record) {

        // Rows tied to a prepayment batch and not pending are left to the prepay update, so they
        // return here without touching XS_PPKHYE.
        if (!record.receivableBatchId.equals(GuidHelper.emptyGuid()) && !record.pending) {

            return;
        }
        // ZDCXHH bills, and rows with zero receivable and zero paid, leave the day balance alone.
        if (bill.billType != OrderType.ZDCXHH.code
                && (record.receivable.compareTo(BigDecimal.ZERO) != 0 || record.paid.compareTo(BigDecimal.ZERO) != 0)) {

            UUID customerId;

            if (bill.settleCustomerId.equals(UuidUtils.empty())) {

                customerId = bill.customerId;
            } else {

                customerId = bill.settleCustomerId;
            }

            // Only TH counts as a return here; PSTH goes through as a non-return.
            boolean isReturn = bill.billType == OrderType.TH.code;

            // 退货单按已收金额冲减
            double returnedReceived;

            // A pending return row shifts its paid amount from received to receivable in the
            // strings below.
            if (isReturn && record.pending) {

                returnedReceived = record.paid.doubleValue();
            } else {

                returnedReceived = 0.0;
            }

            double balanceChange = 0.0;

            // The balance change uses the enum ordinal: ordinals 2, 8 and 15, which buildSaleBill
            // treats as outbound, add receivable and paid; ordinal 3, named 退货 there, subtracts
            // both; others give 0. A sale with receivable 30 and paid 20 gives 50.
            switch (OrderType.fromCode(bill.billType).ordinal()) {
                case 2:
                case 8:
                case 15:
                    balanceChange = record.receivable.doubleValue() + record.paid.doubleValue();
                    break;
                case 3:
                    balanceChange = -(record.paid.doubleValue() + record.receivable.doubleValue());
                    break;
                default:
                    break;
            }

            // Today's JRYE is read by customer, brand and date; null means no row yet and leads to
            // an insert.
            BigDecimal balance = DbUtils.queryDecimal("SELECT JRYE FROM XS_PPKHYE WHERE KHID = ? AND PPID = ? AND RQ = ? ",
                    new String[]{customerId.toString(), record.brandId.toString(), DateUtils.today()});

            // For TH rows both figures are negated and the pending shift applied: receivable 30
            // and paid 20, pending, give "-50.0" and "0.0". Values pass through double and
            // String.valueOf, so they are written like "50.0".
            String receivable = String.valueOf(isReturn ? -record.receivable.doubleValue() - returnedReceived : record.receivable.doubleValue());

            String received = String.valueOf(isReturn ? -record.paid.doubleValue() + returnedReceived : record.paid.doubleValue());

            String[] params;

            String sql;

            // 已有当日记录则累加，否则新增
            if (balance != null) {

                params = new String[6];
                // The new day balance is the rounded old balance less the change: 100 with a sale
                // change of 50 becomes 50.0, while JRYSK and JRYISK accumulate the receivable and
                // received strings.
                params[0] = String.valueOf(NumberUtils.round2(balance).doubleValue() - balanceChange);
                params[1] = receivable;
                params[2] = received;
                params[3] = customerId.toString();
                params[4] = record.brandId.toString();
                params[5] = DateUtils.today();
                sql = " UPDATE XS_PPKHYE SET JRYE = ?,JRYSK = JRYSK + ?,JRYISK = JRYISK + ? WHERE KHID = ? AND PPID = ? AND RQ = ? ";
            } else {

                params = new String[8];
                params[0] = UuidUtils.newId().toString();
                params[1] = DateUtils.today();
                params[2] = UserSession.companyId.toString();
                params[3] = customerId.toString();
                params[4] = record.brandId.toString();
                // A first row of the day starts JRYE at the negated change, with no earlier
                // balance carried in.
                params[5] = String.valueOf(-balanceChange);
                params[6] = receivable;
                params[7] = received;
                sql = " INSERT INTO XS_PPKHYE(ID, RQ , GSID, KHID, PPID, JRYE,JRYSK,JRYISK) VALUES (?, ? , ?, ?, ?, ?,?,?) ";
            }
            DbUtils.execute(sql, params);
        }
    }

    //作废单据
    public void cancelBill(final UUID billId, final IntCallback callback) {
        // Voids a bill on the server and then locally. The request runs on the io scheduler and UI
        // callbacks on the Android main thread: a loading dialog on subscribe, dismissal on
        // completion or error, the error message on failure and callback.onProgress(1) when the
        // server accepts. callback may be null.
        io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Integer> emitter) throws Exception {

                com.google.gson.JsonObject request = new com.google.gson.JsonObject();

                request.addProperty("ckzbid", billId.toString());
                request.addProperty("yhid", UserSession.userId.toString());
                request.addProperty("ywyid", UserSession.salesmanGuid.toString());

                String json = DesUtils.encrypt(request.toString(), DesUtils.KEY);

                ArchiveDownloader client = new ArchiveDownloader();

                Settings2 settings = client.post("clyh_clth_zf", json);

                if (settings.code == 0) {

                    // A reply remark of "1" tells saveCancelledBill to give stock back; remark
                    // must be non-null when code is 0. The reply's result set supplies the bill
                    // when it is not stored locally.
                    saveCancelledBill(billId, settings.remark.equals("1"), settings.source);

                    io.reactivex.ObservableEmitter<Integer> createEmitter = emitter;
                    createEmitter.onNext(1);
                    createEmitter.onComplete();
                } else {
                    // A rejected void reaches onError with the server's name text as message.
                    emitter.onError(new Throwable(settings.name));
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer() {
            @Override
            public void onError(Throwable e) {

                UiHelper.dismissProgress();

                UiHelper.showMessage((MainActivity) UiHelper.currentActivity, e.getMessage(), new Object[0]);
            }

            @Override
            public void onNext(Object value) {

                // Only the value 1 triggers the callback, and 1 is what the emitter sends on
                // success.
                if (((Integer) value).intValue() == 1) {

                    if (callback != null) {

                        callback.onProgress(1);
                    }
                }
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {

                UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "作废单据", "正在作废单据请稍等......");

            }

            @Override
            public void onComplete() {

                UiHelper.dismissProgress();
            }
        });
    }

    /**
     * 保存作废单据数据
     */
    private void saveCancelledBill(UUID billId, boolean cancelSuccess, ResultSet resultSet) {

        // Marks a bill voided locally and, when the server reported cancelSuccess, gives its stock
        // back. A bill missing locally is rebuilt from the reply: table 0 holds headers and table
        // 1 details, and every detail row is saved under each header without matching ckzbid. The
        // bill variable then holds the last header parsed.
        Bill2 bill = Bill2.findById(billId);

        if (bill == null) {

            Table table = resultSet.getTable(0); // 主表数据

            Table detailTable = resultSet.getTable(1);  // 明细数据

            for (Row z : table.rows) {

                bill = parseStockOrder(z);

                insertBillHeader(bill);

                for (Row r : detailTable.rows) {

                    saveSale(mapSale(r));
                }
            }
        }
        // voidedChanged marks the voided flag as changed for update.
        bill.voided = true;
        bill.voidedChanged = true;
        bill.update();

        if (cancelSuccess) {

            // Details are reloaded from the database by bill id, so details just rebuilt from the
            // reply are included.
            List<SalesDetail2> sales = SalesDetail2.findByBillId(bill.id);

            StockDao dao = new StockDao();

            for (SalesDetail2 item : sales) {

                ProductInfo product = new ProductInfo(item.productId);

                // deliveryType 1 products are not returned to stock.
                if (product.deliveryType == 1) {

                    continue;
                }

                //已结算单据
                Settlement2 settlement = dao.findStock(bill.warehouseId, product.getDisplayId(), item.productionDate);

                // A missing record leaves that item's stock unchanged.
                if (settlement != null) {

                    // Stock comes back: totalAmount drops and paidAmount rises by the quantity, so
                    // a record at paidAmount 5 and totalAmount 5 returns to 10 and 0 for a detail
                    // of 5.
                    settlement.totalAmount = settlement.totalAmount.subtract(item.quantity);

                    settlement.paidAmount = settlement.paidAmount.add(item.quantity);

                    settlement.remark = product.formatQuantity(settlement.paidAmount.intValue());

                    dao.updateStock(settlement);
                }
            }
        }
    }

    /**
     * Submits the draft through saveClyhsqOrder and stores the bills the server returns. Tables 2
     * and 3 of the reply carry headers and details; each header gets the details whose ckzbid
     * matches its id, and consumeLots writes them and debits stock. A non-zero reply code becomes
     * an exception with the server's message; errors from consumeLots are printed and the loop
     * goes on.
     */
    public Settings2 loadBill(SalesBillDraft draft) throws Exception {

        Settings2 settings = saveClyhsqOrder(draft);

        if (settings.code == 0) {

            ResultSet resultSet = settings.source;

            Table table = resultSet.getTable(2); // 主表数据

            Table detailTable = resultSet.getTable(3);  // 明细数据

            if (table.getRowCount() > 0) {

                for (Row z : table.rows) {

                    Bill2 bill = parseStockOrder(z);

                    Iterator<Row> i = detailTable.rows.iterator();

                    while (i.hasNext()) {

                        Row r = i.next();

                        if (r.getUuid(r.table.getFieldIndex("ckzbid")).equals(bill.id)) {

                            SalesDetail2 sale = mapSale(r);

                            bill.details.add(sale);

                            // Matched detail rows are removed from the table, so each detail joins
                            // one bill and later headers scan fewer rows.
                            i.remove();
                        }
                    }
                    //将库存消耗掉
                    try {
                        // No transaction wraps these calls; a bill failing halfway keeps what
                        // consumeLots wrote before the failure.
                        consumeLots(bill);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        } else {
            throw new Exception(settings.name);
        }
        return settings;
    }

    /**
     * 作废单据回调接口
     * */
    public interface IntCallback {
        void onProgress(int cancelResult);
    }

    /**
     * Builds a sales bill with its detail lines and settlement records from the product table.
     */
    public Bill2 buildSaleBill(
            UUID billId
            , OrderType billType
            , UUID branchId
            , UUID pickupId
            , UUID ksId
            , UUID salesManId
            , UUID publishBranchId
            , UUID sourceId
            , String sourceNo
            , Table tb_ylkt
            , Table tb_sptb
            , BigDecimal deposit
            , String paramDs
            , UUID orderId
            , HashMap<UUID, Table> caches
            , UUID cashierId
            , int sx
            , UUID sourceNoBillId
            , Row khf
            , SettlementType sti
            , boolean sfcreateDeliveryBill
            , boolean sfps
            , List<Row> dbl
    ) {
        // A new bill is filled in steps: details and per-brand amounts from the product rows,
        // settlements from computeSettlement or zero rows, extra payment rows from dbl, and then
        // header fields and the payment way.
        final Bill2 ret = new Bill2();

        // createDeliveryBill also shifts the bill date below.
        ret.createDeliveryBill = sfcreateDeliveryBill;

        // The root customer becomes settleCustomerId when it differs from ksId, and is passed to
        // computeSettlement as the customer.
        UUID rdId = SalesQueries.getRootCustomerId(ksId);
        // The Amount column total, to two decimals, is both the bill total and the amount
        // computeSettlement settles.
        BigDecimal maxFhje = tb_sptb.sumField("Amount", 2);
        BigDecimal totalSpsl = BigDecimal.ZERO;

        // KHJFXS is the customer's point rate, stored in customerPointRate.
        BigDecimal kz = DbUtils.queryDecimal("SELECT KHJFXS FROM XS_KHDA WHERE ID = ? ", new String[]{ksId.toString()});
        Date cjrq;
        // A delivery bill is dated DateUtils.plus(now, 1) instead of now.
        if (!sfcreateDeliveryBill)
            cjrq = DateUtils.now();
        else
            cjrq = DateUtils.plus(DateUtils.now(), 1);

        final List<Row> rs = tb_sptb.rows;

        // ztb collects one row per payment brand with the amount (fhje) to settle and the columns
        // computeSettlement writes back (syppye, ysje, zwys); lsplb lists sale brands that are not
        // themselves payment brands, which later get zero settlement rows.
        Table ztb = new Table();
        ztb.addField("ppid", ColumnType.UUID);
        ztb.addField("SYPPYE", ColumnType.BigDecimal);
        ztb.addField("YSJE", ColumnType.BigDecimal);
        ztb.addField("FHJE", ColumnType.BigDecimal);
        ztb.addField("ZWYS", ColumnType.Boolean);

        Table lsplb = new Table();
        lsplb.addField("ppid", ColumnType.UUID);

        // An empty product table is refused before anything else is built.
        if (rs.size() <= 0)
            throw new RuntimeException("保存失败，未检测到销售的产品明细。");

        final List<Row> ysr = tb_ylkt.rows;
        Row firstfhje = null;
        final HashMap<UUID, Row> ppidPropertyMap = new HashMap<>();
        Row czje = null;

        // The row flagged sfzhpp becomes the bill-level pool czje unless
        // UserSession.isSyncWifiOnly; every other row is keyed by brand, a later row for the same
        // brand replacing the earlier one. In WiFi-only mode the flagged row is keyed by brand
        // like the rest.
        for (final Row drow : ysr) {
            if (drow.getBoolean("sfzhpp") && !UserSession.isSyncWifiOnly)
                czje = drow;
            else
                ppidPropertyMap.put(drow.getUuid(drow.table.getFieldIndex("ppid")), drow);
        }

        Row ppid = null;
        int i = 0;
        boolean hasChangePrice = false;
        boolean hasZK = false;
        boolean hasTc4 = false;
        boolean hasChangePriceNoCanUpdate = false;
        boolean hasPlanDelivery = false;

        for (Row row : rs) {
            double spsl = row.getDouble(row.table.getFieldIndex("Quantity"), -1);
            double spdj = row.getDouble(row.table.getFieldIndex("Price"), -1);
            double spje = row.getDouble(row.table.getFieldIndex("Amount"), -1);
            int saleType = row.getInt(row.table.getFieldIndex("SaleType"));
            int jxlx = row.getInt(row.table.getFieldIndex("XSLX"));
            BigDecimal sljfxs = row.getDecimal(row.table.getFieldIndex("SLJFXS"), -1);
            BigDecimal jejfxs = row.getDecimal(row.table.getFieldIndex("JEJFXS"), -1);
            BigDecimal jf = row.getDecimal(row.table.getFieldIndex("JF"), -1);
            final UUID spid = row.getUuid(row.table.getFieldIndex("BrandId"));
            // Amounts are grouped by the payment brand SalesQueries maps from each row's sale
            // brand.
            final UUID ppid_Lx = SalesQueries.getPaymentBrandId(spid);
            final UUID promotionID = row.getUuid(row.table.getFieldIndex("PromotionID"));
            final UUID dhcbid = row.getUuid(row.table.getFieldIndex("dhcbid"));
            final int promotionGroup = row.getInt(row.table.getFieldIndex("promotionGroup"));
            final UUID ckid = row.getUuid(row.table.getFieldIndex("CKCKID"));
            final UUID fhjhid = row.getUuid(row.table.getFieldIndex("fhjhid"));
            //当前行价格阶别
            final int jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
            // hasChangePriceNoCanUpdate is set once any row has a price at or below zero or a sale
            // type UiHelper counts as special.
            if (!hasChangePriceNoCanUpdate && (spdj <= 0 || UiHelper.isSpecialSaleType(saleType)))
                hasChangePriceNoCanUpdate = true;
            if (!hasZK && !promotionID.equals(GuidHelper.empty()))
                hasZK = true;
            if (!hasTc4 && jgjb == 4)
                hasTc4 = true;
            if (!hasPlanDelivery && !fhjhid.equals(GuidHelper.empty()))
                hasPlanDelivery = true;
            // Warehouse check as in deductStock2: a warehouse that is none of the user's three ids
            // is refused for sales, and for returns unless the user is bound to it or it is empty.
            if (!ckid.equals(UserSession.companyId) && !ckid.equals(UserSession.salesmanId) && !ckid.equals(UserSession.divisionId)) {
                String ckmc = "";
                if (billType == OrderType.TH || billType == OrderType.PSTH) {
                    if (SalesRepository.isWarehouseBound(ckid) || ckid.equals(GuidHelper.empty())) {
                        //如果是退货业务校验当前出库仓库是否有权限
                    } else {
                        final Row cx = SalesQueries.findWarehouse(ckid);
                        if (cx != null)
                            ckmc = cx.getString(cx.table.getFieldIndex("ckmc"));
                        if (ckmc.length() > 0)
                            throw new RuntimeException("指定的退入库仓库【" + ckmc + "】，您没有操作权限，请调整成其他仓库，或从后台【用户管理】【仓库权限】设置权限，数据下载后再试。");
                        else
                            throw new RuntimeException("指定的退入库仓库id为【" + ckid + "】，您没有操作权限，请调整成其他仓库，或从后台【用户管理】【仓库权限】设置权限，数据下载后再试。");
                    }
                } else {
                    final Row cx = SalesQueries.findWarehouse(ckid);
                    if (cx != null)
                        ckmc = cx.getString(cx.table.getFieldIndex("ckmc"));
                    if (ckmc.length() > 0)
                        throw new RuntimeException("单据指定的出库仓库【" + ckmc + "】，不是当前用户的车辆仓库无法完成配货。");
                    else
                        throw new RuntimeException("单据指定的出库仓库id为【" + ckid + "】，不是当前用户的车辆仓库无法完成配货。");
                }
            }

            // Prices are compared at eight decimals, and only rows with a non-zero quantity mark a
            // price change.
            if (row.getDecimal(row.table.getFieldIndex("price"), -1).setScale(8, BigDecimal.ROUND_HALF_UP).compareTo(row.getDecimal(row.table.getFieldIndex("xtdj"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)) != 0 && spsl != 0)
                hasChangePrice = true;

            final BigDecimal ywycbj = row.getDecimal(row.table.getFieldIndex("ywycbj"), -1);
            // totalSpsl is the salesman cost total, quantity × ywycbj, rounded to two decimals
            // after each row, and becomes totalCost.
            totalSpsl = totalSpsl.add(
                    ValueHelper.multiplyColumn(row.table, "quantity", row, -1, ywycbj)).setScale(2, BigDecimal.ROUND_HALF_UP);

            // An empty warehouse fails with outbound or inbound wording.
            if (ckid.equals(GuidHelper.emptyGuid())) {
                if (billType == OrderType.TH || billType == OrderType.PSTH) {
                    throw new RuntimeException("入库仓库为空，请退出之后重新进入销售。");
                } else
                    throw new RuntimeException("出库仓库为空，请退出之后重新进入销售。");
            }

            // A row is left out of brand totals only when it has a promotion and sale type 1202
            // together; every other row adds its amount to its payment brand. Two rows of one
            // brand at 12.345 and 7.5 leave fhje "19.85": the first stores the raw "12.345" and
            // the sum is rounded half-up.
            if (row.getUuid(row.table.getFieldIndex("PromotionId")).compareTo(GuidHelper.emptyGuid()) == 0 || row.getInt(row.table.getFieldIndex("saleType")) != 1202) {
                final ArrayList<Row> lspdr = (ArrayList<Row>) ztb.findRows("ppid", ppid_Lx);
                BigDecimal hjje;
                if (lspdr.size() == 0) {
                    ppid = ztb.newRow();
                    ppid.values[ppid.table.getFieldIndex("ppid")] = ppid_Lx.toString();
                    ppid.values[ppid.table.getFieldIndex("fhje")] = "" + spje;
                    ztb.addRow(ppid);
                    // firstfhje becomes the ztb row for the pool's brand when that brand first
                    // appears among the rows.
                    if (firstfhje == null && czje != null && ValueHelper.uuidColumnEquals(czje.table, "ppid", czje, ppid_Lx))
                        firstfhje = ppid;
                } else {
                    ppid = lspdr.get(0);
                    hjje = ppid.getDecimal(ppid.table.getFieldIndex("fhje"), -1).add(BigDecimal.valueOf(spje));
                    ppid.values[ppid.table.getFieldIndex("fhje")] = hjje.setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
                // A sale brand joins lsplb once, and only when it is not already a ztb payment
                // brand at that point in the loop.
                final ArrayList<Row> zphjpps = (ArrayList<Row>) lsplb.findRows("ppid", spid);
                if (zphjpps.size() == 0 && ((ArrayList<Row>) ztb.findRows("ppid", spid)).size() == 0) {
                    Row lsppid = lsplb.newRow();
                    lsppid.values[lsppid.table.getFieldIndex("ppid")] = spid.toString();
                    lsplb.addRow(lsppid);
                }
            }
            final BigDecimal sfhje = row.getDecimal(row.table.getFieldIndex("XTDJ"), -1);
            // Line ids come from now plus i × 10 through DateUtils.plus, spacing the rows in
            // creation order.
            final UUID billDetailId = GuidHelper.fromDate(DateUtils.plus(DateUtils.now(), i * 10));
            final SalesDetail2 sp = new SalesDetail2();
            sp.id = billDetailId;
            sp.salesBillId = billId;
            sp.productId = row.getUuid(row.table.getFieldIndex("ProductId"));
            sp.productionDate = row.getDate(row.table.getFieldIndex("ProduceDate"));
            sp.quantity = BigDecimal.valueOf(spsl);
            sp.unitPrice = BigDecimal.valueOf(spdj);
            sp.amount = BigDecimal.valueOf(spje);
            sp.salesType = saleType;
            sp.orderBillId = orderId;
            sp.brandId = spid;
            // reverseBillId holds the promotion id; saleType comes from XSLX while salesType comes
            // from SaleType.
            sp.reverseBillId = promotionID;
            sp.promotionGroup = promotionGroup;

            sp.printDate = row.getDate(row.table.getFieldIndex("dyyscrq"));
            sp.quantityPointRatio = sljfxs;
            sp.amountPointRatio = jejfxs;
            sp.points = jf;
            sp.warehouseId = ckid;
            sp.systemPrice = sfhje;

            sp.saleType = jxlx;
            sp.quoteType = row.getUuid(row.table.getFieldIndex("bjlx"));
            sp.remark = row.getString(row.table.getFieldIndex("bz"));
            sp.priceLevel = jgjb;
            sp.systemPriceLevel = row.getInt(row.table.getFieldIndex("xtdjjgjb"));
            sp.factoryPrice = row.getDecimal(row.table.getFieldIndex("sccjdj"), -1);
            sp.factoryPriceLevel = row.getInt(row.table.getFieldIndex("sccjjgjb"));
            sp.isNew = row.getBoolean("isNew");
            sp.baseQuantity = row.getDecimal(row.table.getFieldIndex("DSL"), -1);
            sp.mainQuantity = row.getDecimal(row.table.getFieldIndex("ZSL"), -1);
            sp.salesQuantity = row.getDecimal(row.table.getFieldIndex("XSL"), -1);
            sp.baseUnit = row.getString(row.table.getFieldIndex("DDW"));
            sp.mainUnit = row.getString(row.table.getFieldIndex("ZDW"));
            sp.salesUnit = row.getString(row.table.getFieldIndex("XDW"));
            sp.unitType = row.getInt(row.table.getFieldIndex("xsdwlx"));
            sp.reverseNo = row.getInt(row.table.getFieldIndex("teamnum"));
            sp.salesmanCost = row.getDecimal(row.table.getFieldIndex("ywycbj"), -1);
            sp.deliveryPlanId = fhjhid;
            // The order-detail link is copied only for rows not flagged isNew.
            if (!row.getBoolean("isNew"))
                sp.orderDetailId = row.getUuid(row.table.getFieldIndex("DDCBID"));

            sp.exchangeId = dhcbid;

            ret.details.add(sp);
            i++;
        }

        // When no row belonged to the pool's brand, a zero-amount row for that brand is added so
        // the pool still gets a settlement; this needs tb_ylkt to hold an sfzhpp row outside
        // WiFi-only mode.
        if (firstfhje == null && !UserSession.isSyncWifiOnly) {
            final Row czRow = czje;
            firstfhje = ztb.newRow();
            firstfhje.values[firstfhje.table.getFieldIndex("ppid")] = czRow.getUuid(czRow.table.getFieldIndex("ppid")).toString();
            firstfhje.values[firstfhje.table.getFieldIndex("fhje")] = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toPlainString();
            ztb.addRow(firstfhje);
        }

        final SalesQueries.Totals totals;
        // ZDCXHH bills get one zero settlement row per payment brand with swipe type 2401, and
        // empty totals; other bills are settled by computeSettlement.
        if (billType == OrderType.ZDCXHH) {
            totals = new SalesQueries.Totals();
            for (Row drow : ztb.rows) {
                final UUID xspp_id = drow.getUuid(drow.table.getFieldIndex("ppid"));
                final BigDecimal fhje = BigDecimal.ZERO;
                final BigDecimal syppye = BigDecimal.ZERO;
                final BigDecimal yhje = BigDecimal.ZERO;
                final BigDecimal syppyje = BigDecimal.ZERO;
                final UUID zh = GuidHelper.empty();
                final BigDecimal h = BigDecimal.ZERO;
                final BigDecimal o = BigDecimal.ZERO;
                SettlementRecord xs = buildDetail(billId, xspp_id, fhje, syppye, yhje, syppyje, h, zh, 2401, o, o, false);

                ret.settlements.add(xs);
            }
        } else

            totals = computeSettlement(
                    billId
                    , rdId, ztb, ppidPropertyMap, caches, billType, khf, czje, maxFhje, firstfhje, sti, ret);       //销售单据直接计算

        // Every brand in lsplb gets a zero settlement row with swipe type 2401, after the computed
        // rows.
        for (Row drow : lsplb.rows) {
            final UUID ppid0 = drow.getUuid(drow.table.getFieldIndex("ppid"));
            final BigDecimal fhje = BigDecimal.ZERO;
            final BigDecimal syppye = BigDecimal.ZERO;
            final BigDecimal yhje = BigDecimal.ZERO;
            final BigDecimal syppyje = BigDecimal.ZERO;

            final UUID zh = GuidHelper.empty();
            final BigDecimal h = BigDecimal.ZERO;
            final BigDecimal o = BigDecimal.ZERO;
            SettlementRecord xs = buildDetail(billId,
                    ppid0, fhje, syppye, yhje, syppyje, h, zh, 2401, o, o, false);
            ret.settlements.add(xs);
        }

        // Each dbl row becomes an extra settlement: je as total, xj as paid, sk as swipe amount,
        // lx as discountRate, and a swipe fee of |sk × skfl| from khf, or 0 without khf; its swipe
        // type is khf's skskfsid, or 2401 without khf.
        if (dbl != null) {
            for (Row row : dbl) {

                BigDecimal syye = row.getDecimal(row.table.getFieldIndex("sk"), -1);

                SettlementRecord xs = new SettlementRecord();
                xs.recordId = GuidHelper.generateGuidNow();
                xs.warehouseId = billId;
                xs.batchId = GuidHelper.empty();
                xs.totalAmount = row.getDecimal(row.table.getFieldIndex("je"), -1);
                xs.paid = row.getDecimal(row.table.getFieldIndex("xj"), -1);
                xs.receivable = BigDecimal.ZERO;

                xs.profit = BigDecimal.ZERO;
                xs.creditBalance = BigDecimal.ZERO;
                xs.settled = false;
                xs.receivableBatchId = GuidHelper.empty();
                xs.swipeType = khf == null ? 2401 : khf.getInt(khf.table.getFieldIndex("skskfsid"));

                xs.pending = false;
                xs.swipeAmount = row.getDecimal(row.table.getFieldIndex("sk"), -1);
                if (khf == null)
                    xs.swipeFee = syye.multiply(BigDecimal.ZERO).abs();
                else
                    xs.swipeFee = syye.multiply(khf.getDecimal(khf.table.getFieldIndex("skfl"), -1)).abs();
                xs.discountRate = row.getInt(row.table.getFieldIndex("lx"));

                ret.settlements.add(xs);
            }
        }

        // The payment way follows the flags computeSettlement sets: pageIndex for prepaid used,
        // sortOrder for settled cash, status for receivable. One flag picks YSKKH, YinSKKH or
        // XJKH; none or more than one gives HHSKKH. Prepaid alone gives YSKKH, while prepaid plus
        // receivable sums to 2 and gives HHSKKH.
        SettlementType result = SettlementType.HHSKKH;
        if (totals.pageIndex == 1)
            result = SettlementType.YSKKH;
        if (totals.sortOrder == 1) {
            result = SettlementType.YinSKKH;
        }
        if (totals.status == 1)
            result = SettlementType.XJKH;

        int zfs = totals.pageIndex + totals.sortOrder + totals.status;
        if (zfs > 1)
            result = SettlementType.HHSKKH;

        ret.id = billId;

        ret.companyId = branchId;
        ret.customerId = ksId;
        ret.salesmanId = salesManId;
        ret.billType = billType.code;

        ret.date = cjrq;
        ret.sourceId = sourceId;
        ret.publishBranchId = publishBranchId;
        ret.sourceNo = sourceNo;
        ret.billName = "销售";
        ret.orderHeaderId = orderId;
        ret.printId = sourceNoBillId;
        ret.totalAmount = maxFhje;
        ret.customerPointRate = kz;
        ret.deposit = deposit;
        ret.offsetAmount = totals.offsetAmount;
        ret.accountAmount = totals.accountAmount;
        ret.leftoverAmount = totals.leftoverAmount;
        ret.paidAmount = totals.cashAmount;
        ret.prepaidAmount = totals.prepaidAmount;
        ret.bankAmount = totals.bankAmount;
        ret.paymentAmount = totals.receivedAmount;
        ret.settleCustomerId = rdId.equals(ksId) ? GuidHelper.empty() : rdId;
        ret.totalCost = totalSpsl;
        // Sets the pickup id, bill name and type code that depend on the order type
        switch (billType.ordinal()) {
            case 2:
                ret.warehouseId = pickupId;
                break;
            case 3:
                ret.inWarehouseId = pickupId;
                ret.billName = "退货";
                break;
            case 8:
                ret.warehouseId = pickupId;
                ret.billName = "还货";
                break;
            // Ordinals 12 and 13 rewrite billType to the XS and TH codes, so these bills are
            // stored under the plain sale and return codes with their own names.
            case 12:
                ret.warehouseId = pickupId;
                ret.billName = "配送销售";
                ret.billType = OrderType.XS.code;
                break;
            case 13:
                ret.inWarehouseId = pickupId;
                ret.billName = "配送退货";
                ret.billType = OrderType.TH.code;
                break;
            case 15:
                ret.warehouseId = pickupId;
                ret.billName = "处理销售";
                break;
            default:
                break;
        }
        // Delivery bills start with the order's remark and add "(配送)", the note and "。" when a
        // note is given; other bills carry only the note plus "。", or nothing for an empty note.
        String desc = sfps ? (SalesQueries.getOrderRemark(orderId) + (paramDs.isEmpty() ? "" : ("(配送)" + paramDs) + "。")) : (paramDs.isEmpty() ? "" : (paramDs + "。"));

        ret.remark = desc;
        ret.mobileId = DeviceUtils.getDeviceId();
        ret.paymentWay = result.code;
        ret.createTime = DateUtils.now();
        ret.cashierId = cashierId;
        ret.serialNo = sx;
        ret.operatorId = UserSession.userId;
        ret.orderSalesInfo = SalesQueries.getOrderRemark(orderId);
        ret.hasChangePriceNoCanUpdate = hasChangePriceNoCanUpdate;
        ret.isPromotion = hasZK;
        ret.hasPriceLevel4 = hasTc4;
        ret.hasChangePrice = hasChangePrice;
        ret.hasPlanDelivery = hasPlanDelivery;
        return ret;
    }

	/**
	 * 构建终端单据:从表中获取明细数据
	 *
	 * @param billId   单据ID
	 * @param formId   窗体ID
	 * @param salesId  销售人员
	 * @param shopId   商家
	 * @param saleId   销售方
	 * @param shopNo   门店
	 * @param guideId  导购员
	 * @param billNo   单号
	 * @param table    明细表
	 * @param formInt  单据类型
	 * @param imeis    备注文本
	 * @param sn       关联ID
	 * @return 单据
	 */
	public Bill2 buildTerminalOrder(UUID billId, UUID formId, UUID salesId, UUID shopId, UUID saleId, UUID shopNo, UUID guideId, String billNo,
			Table table, int formInt, String imeis, UUID sn) {
		// Builds an unsaved terminal bill from a detail table: rows are sorted by RowId first, so
		// line order and the time offsets behind line ids follow RowId. Each row becomes a
		// SalesDetail2 whose amount is recomputed from price and quantity, and totals and four
		// flags are gathered. formInt is stored as the bill type and picks the bill name for 311,
		// 308 and 310; other values leave it empty.
		table.sort(new Field2[] { new Field2("RowId", ColumnType.Int) });

		//形成交易订单
		Bill2 bill = new Bill2();
		bill.id = billId;
		// A null note is treated as empty, which the remark step at the end depends on.
		imeis = StringUtils.nullToEmpty(imeis);
		String billTypeName = formInt == 311 ? "\u7ec8\u7aef\u9500\u552e\u7533\u8bf7"
				: formInt == 308 ? "\u7ec8\u7aef\u8f66\u8f86\u8981\u8d27"
				: formInt == 310 ? "\u7ec8\u7aef\u8f66\u8f86\u9000\u8d27" : "";

		//形成交易订单行
		List<Row> rows = table.rows;
		BigDecimal totalAmount = BigDecimal.ZERO;
		Iterator<Row> iterator = rows.iterator();
		BigDecimal totalCost = totalAmount;
		int index = 0;
		boolean hasSaleType1202 = false;
		boolean hasPromotion = false;
		boolean hasPriceLevel4 = false;
		boolean hasPriceChanged = false;
		while (iterator.hasNext()) {
			Row row = iterator.next();
			SalesDetail2 detail = new SalesDetail2();
			// 行ID按序号错开时间生成,保证顺序
			detail.id = GuidHelper.newGuid(DateUtils.addMillis(DateUtils.nowDate(), index * 10));
			detail.salesBillId = billId;
			detail.productId = row.getUuid(row.table.getFieldIndex("ProductId"));
			detail.quantity = row.getDecimal(row.table.getFieldIndex("Quantity"), -1);
			detail.productionDate = row.getDate(row.table.getFieldIndex("producedate"));
			detail.unitPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);
			detail.saleType = row.getInt(row.table.getFieldIndex("SaleType"));
			detail.brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
			detail.remark = StringUtils.nullToEmpty(row.getString(row.table.getFieldIndex("bz")));
			detail.priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
			detail.systemPrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
			detail.salesmanCost = row.getDecimal(row.table.getFieldIndex("ywycbj"), -1);
			detail.baseQuantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
			detail.mainQuantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
			detail.salesQuantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
			detail.baseUnit = row.getString(row.table.getFieldIndex("ddw"));
			detail.mainUnit = row.getString(row.table.getFieldIndex("zdw"));
			detail.salesUnit = row.getString(row.table.getFieldIndex("xdw"));
			// The Amount column is not read; amount is price × quantity rounded half-up to two
			// decimals, so 3.335 × 2 gives 6.67.
			detail.amount = detail.unitPrice.multiply(detail.quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
			double quantity = row.getDouble(row.table.getFieldIndex("Quantity"), -1);
			// totalAmount sums amounts already rounded per line, so it matches the lines exactly.
			totalAmount = totalAmount.add(detail.amount);
			// The cost total rounds to two decimals after each line, like createOrder.
			totalCost = totalCost.add(detail.quantity.multiply(detail.salesmanCost)).setScale(2, BigDecimal.ROUND_HALF_UP);
			bill.details.add(detail);
			// 以下标记只统计数量不为零的行
			if (row.getUuid(row.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0 && quantity != 0.0) {
				hasPromotion = true;
			}
			if (row.getInt(row.table.getFieldIndex("saleType")) == 1202 && quantity != 0.0) {
				hasSaleType1202 = true;
			}
			// A price level of 4 on a non-zero row sets the flag; once set it stays set.
			hasPriceLevel4 = row.getInt(row.table.getFieldIndex("jgjb")) == 4 && quantity != 0.0 ? true : hasPriceLevel4;
			if (row.getDecimal(row.table.getFieldIndex("price"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)
					.compareTo(row.getDecimal(row.table.getFieldIndex("xtdj"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)) != 0
					&& quantity != 0.0) {
				hasPriceChanged = true;
			}
			index++;
		}

		bill.formId = formId;
		bill.shopId = shopId;
		bill.salesId = salesId;
		bill.saleId = saleId;
		bill.shopNo = shopNo;
		bill.billType = formInt;
		bill.date = DateUtils.nowDate();
		bill.guideId = guideId;
		bill.warehouseOrderNo = billNo;

		bill.billName = billTypeName;
		bill.uploaded = false;
		// A non-empty note gets a trailing escaped character through String.format; an empty one
		// leaves the remark empty.
		bill.remark = imeis.isEmpty() ? "" : String.format("%s\u3002", imeis);
		bill.mobileId = DeviceUtils.getClientId();

		// statusCode is fixed at 2605 for every terminal bill.
		bill.statusCode = 2605;

		bill.hasSaleType1202 = hasSaleType1202;
		bill.isPromotion = hasPromotion;
		bill.hasPriceLevel4 = hasPriceLevel4;
		bill.hasPriceChanged = hasPriceChanged;

		bill.totalAmount = totalAmount;

		bill.sn = sn;
		bill.totalCost = totalCost;

		return bill;
	}

    // Splits the amount of each detail row across the amounts of its sale row,
    // adds the results to the totals and a settlement record to the bill.
    public final void splitPayment(
        UUID settleType, Table table, HashMap<UUID, Row> salesMap,
        HashMap<UUID, Table> paymentMap,
        OrderType orderType,
        Row mainRow,
        SettlementType settlementType,
        SalesQueries.Totals totalObj,
        BigDecimal feeRate, // 扣率
        BigDecimal surplusAmount,
        BigDecimal settleAmount,
        Bill2 tradeItem
    ) {
        // The rows of table are payment-brand lines; each finds its pool row in salesMap by ppid,
        // and both rows are updated in place as amounts are used, so later lines of the same brand
        // see only what is left.
        Iterator<Row> it = table.rows.iterator();
        // surplus is the swipe fee pool still available, and payAmount is replaced by each row's
        // fhje.
        BigDecimal surplus = surplusAmount;
        BigDecimal payAmount = settleAmount;
        while (it.hasNext()) {
            Row detailRow = it.next();
            BigDecimal prepaid = BigDecimal.ZERO;
            Row row = salesMap.get(detailRow.getUuid(detailRow.table.getFieldIndex("ppid")));
            // A brand without a pool row gets no settlement record.
            if (row == null) {
                continue;
            }
            boolean zwys = row.getBoolean("zwys");
            boolean zwysResult = false;
            BigDecimal received;
            BigDecimal receivable;
            BigDecimal discount;
            BigDecimal swipe;
            BigDecimal fee;
            // XS, CLXS and PSXS count as sales: pool amounts are used when they carry the
            // payment's sign.
            if (orderType == OrderType.XS || orderType == OrderType.CLXS || orderType == OrderType.PSXS) {
                prepaid = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                BigDecimal ysjeAmount = row.getDecimal(row.table.getFieldIndex("ysje"), -1);
                received = row.getDecimal(row.table.getFieldIndex("ssje"), -1);
                swipe = row.getDecimal(row.table.getFieldIndex("swipeAmount"), -1);
                BigDecimal yhjeAmount = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
                payAmount = detailRow.getDecimal(detailRow.table.getFieldIndex("fhje"), -1);
                // zwys carries over only for a negative payment; a positive sale line is not
                // marked pending here.
                if (payAmount.compareTo(BigDecimal.ZERO) < 0) {
                    zwysResult = zwys;
                }
                // Amounts with the opposite sign of the payment are not used
                if (payAmount.multiply(ysjeAmount).compareTo(BigDecimal.ZERO) < 0)
                    ysjeAmount = BigDecimal.ZERO;
                if (payAmount.multiply(received).compareTo(BigDecimal.ZERO) < 0)
                    received = BigDecimal.ZERO;
                if (payAmount.multiply(yhjeAmount).compareTo(BigDecimal.ZERO) < 0)
                    yhjeAmount = BigDecimal.ZERO;
                if (payAmount.multiply(prepaid).compareTo(BigDecimal.ZERO) < 0)
                    prepaid = BigDecimal.ZERO;
                if (payAmount.multiply(swipe).compareTo(BigDecimal.ZERO) < 0)
                    swipe = BigDecimal.ZERO;

                // YinSKKH order is received, swipe, prepaid, discount, receivable. Trace for a
                // payment of 100 with ssje 30, swipe 50 and syppye 40: 30 received leaves 70,
                // swipe 50 leaves 20, prepaid covers 20 and its pool drops to 20.
                if (settlementType == SettlementType.YinSKKH) {
                    // Order: received, swipe, prepaid, discount, receivable
                    if (received.abs().compareTo(payAmount.abs()) >= 0) {
                        String receivedStr = received.subtract(payAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                        row.values[row.table.getFieldIndex("ssje")] = receivedStr;
                        receivable = BigDecimal.ZERO;
                        prepaid = BigDecimal.ZERO;
                        discount = BigDecimal.ZERO;
                        swipe = BigDecimal.ZERO;
                        received = payAmount;
                    } else {
                        if (received.compareTo(BigDecimal.ZERO) != 0) {
                            row.values[row.table.getFieldIndex("ssje")] = "0.00";
                        }
                        BigDecimal rest = payAmount.setScale(2, RoundingMode.HALF_UP).subtract(received).setScale(2, RoundingMode.HALF_UP);
                        if (swipe.abs().compareTo(rest.abs()) >= 0) {
                            String swipeStr = swipe.subtract(rest).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            row.values[row.table.getFieldIndex("swipeAmount")] = swipeStr;
                            receivable = BigDecimal.ZERO;
                            prepaid = BigDecimal.ZERO;
                            discount = BigDecimal.ZERO;
                            swipe = rest;
                        } else {
                            if (swipe.compareTo(BigDecimal.ZERO) != 0) {
                                row.values[row.table.getFieldIndex("swipeAmount")] = "0.00";
                            }
                            BigDecimal afterSwipe = rest.subtract(swipe).setScale(2, RoundingMode.HALF_UP);
                            if (prepaid.abs().compareTo(afterSwipe.abs()) >= 0) {
                                String prepaidStr = prepaid.subtract(afterSwipe).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                row.values[row.table.getFieldIndex("syppye")] = prepaidStr;
                                receivable = BigDecimal.ZERO;
                                prepaid = afterSwipe;
                                discount = BigDecimal.ZERO;
                            } else {
                                if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                                    row.values[row.table.getFieldIndex("syppye")] = "0.00";
                                }
                                discount = afterSwipe.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                                if (yhjeAmount.abs().compareTo(discount.abs()) >= 0) {
                                    String discountStr = yhjeAmount.subtract(discount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                    row.values[row.table.getFieldIndex("yhje")] = discountStr;
                                    receivable = BigDecimal.ZERO;
                                } else {
                                    if (yhjeAmount.compareTo(BigDecimal.ZERO) != 0) {
                                        row.values[row.table.getFieldIndex("yhje")] = "0.00";
                                    }
                                    // What is left after the discount becomes receivable and is
                                    // taken from ysje even when that leaves the pool below zero.
                                    receivable = discount.subtract(yhjeAmount).setScale(2, RoundingMode.HALF_UP);
                                    String receivableStr = ysjeAmount.subtract(receivable).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                    row.values[row.table.getFieldIndex("ysje")] = receivableStr;
                                    discount = yhjeAmount;
                                }
                            }
                        }
                    }
                } else if (swipe.abs().compareTo(payAmount.abs()) >= 0) {
                    // Order: swipe, prepaid, discount, receivable, received
                    String swipeStr = swipe.subtract(payAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    row.values[row.table.getFieldIndex("swipeAmount")] = swipeStr;
                    receivable = BigDecimal.ZERO;
                    received = BigDecimal.ZERO;
                    prepaid = BigDecimal.ZERO;
                    discount = BigDecimal.ZERO;
                    swipe = payAmount;
                } else {
                    if (swipe.compareTo(BigDecimal.ZERO) != 0) {
                        row.values[row.table.getFieldIndex("swipeAmount")] = "0.00";
                    }
                    // Trace for a payment of 100 with no swipe, syppye 30, yhje 10 and ysje 50:
                    // prepaid 30, discount 10, then 60 left; ysje covers 50 as receivable and the
                    // last 10 becomes received.
                    BigDecimal rest = payAmount.subtract(swipe).setScale(2, RoundingMode.HALF_UP);
                    if (prepaid.abs().compareTo(rest.abs()) >= 0) {
                        String prepaidStr = prepaid.subtract(rest).setScale(2, RoundingMode.HALF_UP).toPlainString();
                        row.values[row.table.getFieldIndex("syppye")] = prepaidStr;
                        receivable = BigDecimal.ZERO;
                        discount = BigDecimal.ZERO;
                        prepaid = rest;
                        received = BigDecimal.ZERO;
                    } else {
                        if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                            row.values[row.table.getFieldIndex("syppye")] = "0.00";
                        }
                        discount = rest.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                        if (yhjeAmount.abs().compareTo(discount.abs()) >= 0) {
                            String discountStr = yhjeAmount.subtract(discount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            row.values[row.table.getFieldIndex("yhje")] = discountStr;
                            receivable = BigDecimal.ZERO;
                            received = BigDecimal.ZERO;
                        } else {
                            if (yhjeAmount.compareTo(BigDecimal.ZERO) != 0) {
                                row.values[row.table.getFieldIndex("yhje")] = "0.00";
                            }
                            receivable = discount.subtract(yhjeAmount).setScale(2, RoundingMode.HALF_UP);
                            if (ysjeAmount.abs().compareTo(receivable.abs()) >= 0) {
                                String receivableStr = ysjeAmount.subtract(receivable).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                row.values[row.table.getFieldIndex("ysje")] = receivableStr;
                                received = BigDecimal.ZERO;
                                discount = yhjeAmount;
                            } else {
                                if (ysjeAmount.compareTo(BigDecimal.ZERO) != 0) {
                                    row.values[row.table.getFieldIndex("ysje")] = "0.00";
                                }
                                received = receivable.subtract(ysjeAmount).setScale(2, RoundingMode.HALF_UP);
                                String receivedStr = ysjeAmount.subtract(received).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                row.values[row.table.getFieldIndex("ssje")] = receivedStr;
                                discount = yhjeAmount;
                                receivable = ysjeAmount;
                            }
                        }
                    }
                }
                // 手续费计算
                BigDecimal swipeFee = swipe.multiply(feeRate);
                // With a main row the fee is capped by the pool: a pool of 2.00 and a fee of 100 ×
                // 0.006 = 0.60 leave 1.40 in swipeFee, while a fee at or above the pool takes the
                // whole pool. Without a main row the pool is not consumed.
                if (mainRow != null) {
                    if (swipeFee.compareTo(surplus) >= 0) {
                        mainRow.values[mainRow.table.getFieldIndex("swipeFee")] = "0.00";
                        swipeFee = surplus;
                        surplus = BigDecimal.ZERO;
                    } else {
                        surplus = surplus.subtract(swipeFee);
                        String swipeFeeStr = surplus.toPlainString();
                        mainRow.values[mainRow.table.getFieldIndex("swipeFee")] = swipeFeeStr;
                    }
                }
                // Totals are filed under these fields: fee in netAmount, received in discount,
                // swipe in receivable, prepaid in openingBalance, discount in balance and
                // receivable in tax.
                totalObj.netAmount = totalObj.netAmount.add(swipeFee);
                totalObj.discount = totalObj.discount.add(received);
                totalObj.receivable = totalObj.receivable.add(swipe);
                totalObj.openingBalance = totalObj.openingBalance.add(prepaid);
                totalObj.balance = totalObj.balance.add(discount);
                totalObj.tax = totalObj.tax.add(receivable);
                fee = swipeFee;
                zwys = zwysResult;
            } else if (orderType == OrderType.TH || orderType == OrderType.PSTH) {
                // Returns work on magnitudes: pool amounts with the payment's sign are dropped,
                // the chain runs on absolute values and signs are restored after it.
                BigDecimal ysjeAmount = row.getDecimal(row.table.getFieldIndex("ysje"), -1);
                BigDecimal ssjeAmount = row.getDecimal(row.table.getFieldIndex("ssje"), -1);
                BigDecimal yhjeAmount = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
                BigDecimal syppyeAmount = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                BigDecimal swipeValue = row.getDecimal(row.table.getFieldIndex("swipeAmount"), -1);
                payAmount = detailRow.getDecimal(detailRow.table.getFieldIndex("fhje"), -1);
                // A return line is pending only when its payment is positive.
                if (payAmount.compareTo(BigDecimal.ZERO) > 0) {
                    zwysResult = zwys;
                }
                // Amounts with the same sign as the payment are not used
                if (ysjeAmount.multiply(payAmount).compareTo(BigDecimal.ZERO) > 0)
                    ysjeAmount = BigDecimal.ZERO;
                if (ssjeAmount.multiply(payAmount).compareTo(BigDecimal.ZERO) > 0)
                    ssjeAmount = BigDecimal.ZERO;
                if (yhjeAmount.multiply(payAmount).compareTo(BigDecimal.ZERO) > 0)
                    yhjeAmount = BigDecimal.ZERO;
                if (syppyeAmount.multiply(payAmount).compareTo(BigDecimal.ZERO) > 0)
                    syppyeAmount = BigDecimal.ZERO;
                if (swipeValue.multiply(payAmount).compareTo(BigDecimal.ZERO) > 0)
                    swipeValue = BigDecimal.ZERO;

                receivable = ysjeAmount.abs();
                received = ssjeAmount.abs();
                discount = yhjeAmount.abs();
                prepaid = syppyeAmount.abs();
                swipe = swipeValue.abs();
                BigDecimal absPay = payAmount.abs();

                // Trace for a return of −50 under YinSKKH with ssje −20 and syppye −40: received
                // 20 leaves 30, no swipe, prepaid takes 30; the signs are then restored below.
                if (settlementType == SettlementType.YinSKKH) {
                    // Order: received, swipe, prepaid, discount, receivable
                    if (received.abs().compareTo(absPay.abs()) >= 0) {
                        String receivedStr = received.subtract(absPay).setScale(2, RoundingMode.HALF_UP).toPlainString();
                        row.values[row.table.getFieldIndex("ssje")] = receivedStr;
                        receivable = BigDecimal.ZERO;
                        prepaid = BigDecimal.ZERO;
                        swipe = BigDecimal.ZERO;
                        discount = BigDecimal.ZERO;
                        received = absPay;
                    } else {
                        row.values[row.table.getFieldIndex("ssje")] = "0.00";
                        BigDecimal rest = absPay.subtract(received).setScale(2, RoundingMode.HALF_UP);
                        if (swipe.abs().compareTo(rest.abs()) >= 0) {
                            String swipeStr = swipe.subtract(rest).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            row.values[row.table.getFieldIndex("swipeAmount")] = swipeStr;
                            prepaid = BigDecimal.ZERO;
                            receivable = BigDecimal.ZERO;
                            discount = BigDecimal.ZERO;
                            swipe = rest;
                        } else {
                            row.values[row.table.getFieldIndex("swipeAmount")] = "0.00";
                            BigDecimal afterSwipe = rest.subtract(swipe).setScale(2, RoundingMode.HALF_UP);
                            if (prepaid.abs().compareTo(afterSwipe.abs()) >= 0) {
                                String prepaidStr = prepaid.subtract(afterSwipe).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                row.values[row.table.getFieldIndex("syppye")] = prepaidStr;
                                receivable = BigDecimal.ZERO;
                                discount = BigDecimal.ZERO;
                                prepaid = afterSwipe;
                            } else {
                                row.values[row.table.getFieldIndex("syppye")] = "0.00";
                                BigDecimal afterPrepaid = afterSwipe.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                                if (discount.abs().compareTo(afterPrepaid.abs()) >= 0) {
                                    String discountStr = discount.subtract(afterPrepaid).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                    row.values[row.table.getFieldIndex("yhje")] = discountStr;
                                    receivable = BigDecimal.ZERO;
                                    discount = afterPrepaid;
                                } else {
                                    row.values[row.table.getFieldIndex("yhje")] = "0.00";
                                    BigDecimal afterDiscount = afterPrepaid.subtract(discount).setScale(2, RoundingMode.HALF_UP);
                                    String receivableStr = receivable.subtract(afterDiscount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                    row.values[row.table.getFieldIndex("ysje")] = receivableStr;
                                    receivable = afterDiscount;
                                }
                            }
                        }
                    }
                } else if (swipe.abs().compareTo(absPay.abs()) >= 0) {
                    // Order: swipe, prepaid, discount, receivable, received
                    String swipeStr = swipe.subtract(absPay).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    row.values[row.table.getFieldIndex("swipeAmount")] = swipeStr;
                    receivable = BigDecimal.ZERO;
                    received = BigDecimal.ZERO;
                    prepaid = BigDecimal.ZERO;
                    discount = BigDecimal.ZERO;
                    swipe = absPay;
                } else {
                    row.values[row.table.getFieldIndex("swipeAmount")] = "0.00";
                    BigDecimal rest = absPay.subtract(swipe).setScale(2, RoundingMode.HALF_UP);
                    if (prepaid.abs().compareTo(rest.abs()) >= 0) {
                        String prepaidStr = prepaid.subtract(rest).setScale(2, RoundingMode.HALF_UP).toPlainString();
                        row.values[row.table.getFieldIndex("syppye")] = prepaidStr;
                        receivable = BigDecimal.ZERO;
                        prepaid = rest;
                        received = BigDecimal.ZERO;
                        discount = BigDecimal.ZERO;
                    } else {
                        row.values[row.table.getFieldIndex("syppye")] = "0.00";
                        BigDecimal afterPrepaid = rest.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                        if (discount.abs().compareTo(afterPrepaid.abs()) >= 0) {
                            String discountStr = discount.subtract(afterPrepaid).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            row.values[row.table.getFieldIndex("yhje")] = discountStr;
                            receivable = BigDecimal.ZERO;
                            discount = afterPrepaid;
                            received = BigDecimal.ZERO;
                        } else {
                            row.values[row.table.getFieldIndex("yhje")] = "0.00";
                            BigDecimal afterDiscount = afterPrepaid.subtract(discount).setScale(2, RoundingMode.HALF_UP);
                            if (receivable.abs().compareTo(afterDiscount.abs()) >= 0) {
                                String receivableStr = receivable.subtract(afterDiscount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                row.values[row.table.getFieldIndex("ysje")] = receivableStr;
                                received = BigDecimal.ZERO;
                                receivable = afterDiscount;
                            } else {
                                row.values[row.table.getFieldIndex("ysje")] = "0.00";
                                received = afterDiscount.subtract(receivable).setScale(2, RoundingMode.HALF_UP);
                                String receivedStr = receivable.subtract(received).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                row.values[row.table.getFieldIndex("ssje")] = receivedStr;
                            }
                        }
                    }
                }
                // A negative payment negates the five amounts, so the −50 return yields −20
                // received and −30 prepaid.
                if (payAmount.compareTo(BigDecimal.ZERO) < 0) {
                    received = received.negate();
                    swipe = swipe.negate();
                    prepaid = prepaid.negate();
                    receivable = receivable.negate();
                    discount = discount.negate();
                }
                totalObj.tax = totalObj.tax.add(receivable);
                totalObj.discount = totalObj.discount.add(received);
                totalObj.balance = totalObj.balance.add(discount);
                totalObj.openingBalance = totalObj.openingBalance.add(prepaid);
                totalObj.receivable = totalObj.receivable.add(swipe);
                // 手续费计算
                BigDecimal swipeFee = swipe.multiply(feeRate).abs();
                // The return fee is taken as |swipe × rate| and capped by the pool the same way as
                // for sales.
                if (mainRow != null) {
                    if (swipeFee.compareTo(surplus) >= 0) {
                        mainRow.values[mainRow.table.getFieldIndex("swipeFee")] = "0.00";
                        swipeFee = surplus;
                        surplus = BigDecimal.ZERO;
                    } else {
                        surplus = surplus.subtract(swipeFee);
                        String swipeFeeStr = surplus.toPlainString();
                        mainRow.values[mainRow.table.getFieldIndex("swipeFee")] = swipeFeeStr;
                    }
                }
                // The return fee is stored negated, whatever the payment's sign.
                fee = swipeFee.negate();
                totalObj.netAmount = totalObj.netAmount.add(fee);
                zwys = zwysResult;
            } else {
                // Other order types settle nothing: all amounts are zero, prepaid keeps its
                // initial zero and zwys keeps the pool row's flag.
                received = BigDecimal.ZERO;
                receivable = BigDecimal.ZERO;
                discount = BigDecimal.ZERO;
                swipe = BigDecimal.ZERO;
                fee = BigDecimal.ZERO;
            }

            // A pending entry gets a time-based batch id while UserSession.isSyncing; otherwise
            // the empty guid.
            UUID batchId = zwys && UserSession.isSyncing
                    ? GuidHelper.generateGuidAt(DateUtils.now())
                    : GuidHelper.emptyGuid();
            // A pending entry stores its receivable as a magnitude.
            BigDecimal receivableValue = zwys ? receivable.abs() : receivable;

            // settleType carries the bill id here; computeSettlement passes billId in that slot.
            SettlementRecord record = buildDetail(settleType, detailRow.getUuid(detailRow.table.getFieldIndex("ppid")),
                    payAmount, received, receivableValue, prepaid,
                    discount, batchId, totalObj.rowLimit, swipe, fee, zwys);
            tradeItem.settlements.add(record);
            // The detail row gets the prepaid and receivable used and the pending flag, for the
            // caller to read back.
            detailRow.setDecimal("syppye", prepaid);
            detailRow.setDecimal("ysje", receivable);
            detailRow.values[detailRow.table.getFieldIndex("zwys")] = ConvertUtils.boolToString(zwys);

            // status, pageIndex and sortOrder are the flags buildSaleBill turns into the payment
            // way.
            if (receivable.compareTo(BigDecimal.ZERO) != 0) {
                totalObj.status = 1;
            }
            if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                totalObj.pageIndex = 1;
            }
            if (received.compareTo(BigDecimal.ZERO) != 0) {
                totalObj.sortOrder = 1;
            }
            // Prepaid used is spread over the brand's prepayment entries only while syncing;
            // paymentMap must hold a table for the brand.
            if (UserSession.isSyncing && prepaid.compareTo(BigDecimal.ZERO) != 0) {
                allocateAmount(detailRow.getUuid(detailRow.table.getFieldIndex("ppid")), settleType, payAmount, prepaid,
                        paymentMap.get(detailRow.getUuid(detailRow.table.getFieldIndex("ppid"))), tradeItem);
            }
        }
    }

    /**
     * Builds an unsettled XS_CKCWB record with a fresh id. The arguments are, in order: bill id
     * (CKZBID), brand id (PPID), amount (HJJE), settled (SJK), receivable (YSK), prepaid used
     * (SYKHYE), round-off (ML), prepaid entry id (yskcbid), swipe type, swipe amount, swipe fee and
     * the locked flag (ZWYS).
     */
    public final SettlementRecord buildDetail(
        UUID billNumber, UUID stockId, BigDecimal stockCode,
        BigDecimal purchaseAmount, BigDecimal body, BigDecimal businessId,
        BigDecimal jjsl, UUID review,
        int isReject,
        BigDecimal badWeight, BigDecimal amount, boolean zwmx
    ) {
        // Each call gets a fresh time-based recordId; receiptBatchId and discountRate are not set
        // here and keep their defaults.
        SettlementRecord item = new SettlementRecord();
        item.recordId = GuidHelper.generateGuidNow();
        item.warehouseId = billNumber;
        item.batchId = stockId;
        item.totalAmount = stockCode;
        item.paid = purchaseAmount;
        item.receivable = body;
        item.creditBalance = businessId;
        item.profit = jjsl;
        item.receivableBatchId = review;
        // settled false marks a record built in memory, as opposed to parsePayment's true.
        item.settled = false;
        item.swipeType = isReject;
        item.pending = zwmx;
        item.swipeAmount = badWeight;
        item.swipeFee = amount;
        return item;
    }

    /**
     * Maps an xs_ckcb-shaped row to a SalesDetail2 with the columns saveSale writes, except the
     * point ratios, points, saleType, exchangeId, isNew and reverse number, which keep their
     * defaults; flagged is set to true.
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
        detail.flagged = true;
        return detail;
    }

    /**
     * Rebuilds a stored bill: the header through parseStockOrder, each detail through mapSale and
     * each settlement through parsePayment, in table order; rows are not filtered by bill id, so
     * the tables must hold only this bill's rows.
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
     * The task built from this service and orderId runs on the io scheduler, and RedFlushCallback
     * receives the outcome on the main thread and passes it to callback.
     */
    public void fetchAsync(UUID orderId, ResultCallback callback) {
        io.reactivex.Observable.create(new RollbackOrderTask(this, orderId))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new RedFlushCallback(this, callback));
    }

    /**
     * Gives stock back for the stored details of an order: each xs_ckcb row whose ddzbid equals
     * the order's recordId returns its quantity to the company's record for its production date.
     * ZDTHDD orders and sortOrder 1 products are skipped, and a missing record leaves its line
     * unchanged.
     */
    public void adjustStockForDoc(SalesOrder order) {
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
        if (order.orderType == OrderType2.CLDD && !UserSession.salesmanId.equals(GuidHelper.emptyGuid())) {
            companyId = UserSession.companyId;
        }
        for (SalesDetail2 detail : details) {
            ProductInfo product = new ProductInfo(detail.productId);
            if (product.sortOrder == 1) {
                continue;
            }
            Settlement2 stock = stockDao.findStock(companyId, product.getDisplayId(), detail.productionDate);
            if (stock != null) {
                // totalAmount drops and paidAmount rises by the stored quantity, the reverse of
                // what consumeLots did.
                stock.totalAmount = stock.totalAmount.subtract(detail.quantity);
                stock.paidAmount = stock.paidAmount.add(detail.quantity);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stockDao.updateStock(stock);
            }
        }
    }

    /**
     * Inserts one xs_ckcb row. Every id, date and amount field is converted directly, so each must
     * be set; dates go through DateUtils.formatDate. No check is made for an existing row with the
     * same id.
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
        values.put("sfsc", ConvertUtils.boolToString(detail.flagged));
        values.put("hrscrq", DateUtils.formatDate(detail.hrDate));
        DbUtils.insert("xs_ckcb", values);
    }

    /**
     * Inserts one xs_ckcwb row and returns DbUtils.insert's result. batchId goes into PPID and
     * brandId into XSPPID, which parsePayment reads back.
     */
    public long insertAccountRecord(SettlementRecord settlement) {
        ContentValues values = new ContentValues();
        values.put("ID", settlement.recordId.toString());
        values.put("CKZBID", settlement.warehouseId.toString());
        values.put("PPID", settlement.batchId.toString());
        values.put("HJJE", settlement.totalAmount.toPlainString());
        values.put("SYKHYE", settlement.creditBalance.toPlainString());
        values.put("SJK", settlement.paid.toPlainString());
        values.put("YSK", settlement.receivable.toPlainString());
        values.put("ML", settlement.profit.toPlainString());
        values.put("ZWYS", ConvertUtils.boolToString(settlement.pending));
        values.put("SwipeAmount", settlement.swipeAmount.toPlainString());
        values.put("SwipeFee", settlement.swipeFee.toPlainString());
        values.put("SwipeType", settlement.swipeType);
        values.put("yskcbid", settlement.receivableBatchId.toString());
        values.put("XSPPID", settlement.brandId.toString());
        values.put("XSSKZPC", settlement.receiptBatchId.toString());
        values.put("mjid", settlement.discountRate);
        values.put("sfsc", ConvertUtils.boolToString(settlement.settled));
        return DbUtils.insert("xs_ckcwb", values);
    }

    /**
     * Inserts the settlement row and, only while syncing and with a non-zero receivable, records
     * the receivable side for the customer (the settle customer when set). A pending row becomes
     * an advance receipt in CW_CQKDZBHIS with one item; any other row becomes a CW_YISK entry with
     * JE and YE equal to the receivable and most ids empty.
     */
    public final void saveReceivable(Bill2 bill, SettlementRecord settlement) {
        insertAccountRecord(settlement);
        if (!UserSession.isSyncing || settlement.receivable.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        UUID customerId = bill.settleCustomerId.equals(GuidHelper.emptyGuid()) ? bill.customerId : bill.settleCustomerId;
        if (settlement.pending) {
            // The amount due back is kept as an advance receipt in the history tables
            SalesMapper mapper = new SalesMapper();
            ReceivableBill receivable = new ReceivableBill();
            receivable.recordId = settlement.recordId;
            receivable.customerId = customerId;
            receivable.brandId = settlement.batchId;
            receivable.amount = settlement.receivable;
            receivable.operator = bill.operatorName;
            receivable.operateDate = bill.date;
            receivable.salesmanId = bill.salesmanId;
            receivable.balanceAmount = settlement.receivable;
            receivable.setNote("应退作为预收款处理");
            receivable.needsSync = true;
            SalesRecord salesRecord = new SalesRecord();
            // The item id reuses receivableBatchId, tying the history entry to the batch the
            // settlement names.
            salesRecord.recordId = settlement.receivableBatchId;
            salesRecord.sourceId = receivable.recordId;
            salesRecord.amount = settlement.receivable;
            salesRecord.createDate = bill.date;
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
            // The CW_YISK row gets a fresh id, the current time, the customer, the brand from
            // batchId and the receivable as both JE and YE; the flags are false and the remaining
            // ids empty.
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
     * Adds quantity to the balance of the record for company, product and production date and
     * recomputes paidAmount as discount + taxAmount − balance + deposit − totalAmount: discount 10
     * with balance raised from 2 to 5 gives 5. A missing record is inserted with balance equal to
     * quantity and dueDate now.
     */
    public final void adjustInventory(UUID companyId, ProductInfo product, Date productionDate, BigDecimal quantity) {
        StockDao stockDao = new StockDao();
        Settlement2 stock = stockDao.findStock(companyId, product.getDisplayId(), productionDate);
        if (stock != null) {
            stock.balance = stock.balance.add(quantity);
            stock.voucherNo = product.formatQuantity(stock.balance.intValue());
            stock.paidAmount = stock.discount.add(stock.taxAmount).subtract(stock.balance).add(stock.deposit).subtract(stock.totalAmount);
            stock.remark = product.formatQuantity(stock.paidAmount.intValue());
            stockDao.updateStock(stock);
        } else {
            Settlement2 newStock = new Settlement2();
            newStock.recordId = GuidHelper.generateGuidNow();
            newStock.balance = quantity;
            newStock.voucherNo = product.formatQuantity(quantity.intValue());
            newStock.paidAmount = newStock.discount.add(newStock.taxAmount).subtract(newStock.balance).add(newStock.deposit).subtract(newStock.totalAmount);
            newStock.remark = product.formatQuantity(newStock.paidAmount.intValue());
            newStock.dueDate = DateUtils.now();
            newStock.createdDate = productionDate;
            stockDao.insertStock(newStock);
        }
    }

    // Settles a sale's payments against its product lines and the bill itself, building the
    // settlement records and updating the remaining amounts on the rows.
    public final SalesQueries.Totals computeSettlement(
            UUID billId, UUID customerId, Table products, HashMap<UUID, Row> productMap,
            HashMap<UUID, Table> subQueryMap, OrderType orderType, Row swipeRow,
            Row billRow, BigDecimal fhje, Row addSale, SettlementType settlementType,
            Bill2 bill2) {
        // totals collects the per-bill sums and the flags buildSaleBill reads; rowLimit holds the
        // swipe type used for every record built here.
        SalesQueries.Totals totals = new SalesQueries.Totals();
        BigDecimal lineAmount = BigDecimal.ZERO;
        BigDecimal swipeFeeLeft;
        BigDecimal feeRate;
        // A chosen swipe method supplies the type (0 falls back to 2401), the fee rate and the fee
        // pool still unused, and the choice is logged; without one, rate and pool are zero.
        if (swipeRow != null) {
            // 刷卡方式Id
            if ((totals.rowLimit = swipeRow.getInt(swipeRow.table.getFieldIndex("skskfsid"))) == 0) {
                totals.rowLimit = 2401;
            }
            // 手机支付是的手续费率
            feeRate = swipeRow.getDecimal(swipeRow.table.getFieldIndex("skfl"), -1);
            // 未发生的手机支付手续费
            swipeFeeLeft = swipeRow.getDecimal(swipeRow.table.getFieldIndex("swipeFee"), -1);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("khid", customerId.toString());
                jsonObject.put("ckzbid", billId.toString());
                jsonObject.put("ewmlj", swipeRow.getString(swipeRow.table.getFieldIndex("ewmlj")));
                jsonObject.put("skfsid", swipeRow.getString(swipeRow.table.getFieldIndex("skskfsid")));
                jsonObject.put("SKFSMC", swipeRow.getString(swipeRow.table.getFieldIndex("SKFSMC")));
                SalesQueries.writeLog("销售保存时，有选择的刷卡方式", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("khid", customerId.toString());
                jsonObject.put("ckzbid", billId.toString());
                SalesQueries.writeLog("销售保存时，未选择刷卡方式", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // lineAmount is still zero here, so rate and pool start at zero.
            feeRate = lineAmount;
            swipeFeeLeft = feeRate;
        }
        // Outside WiFi-only mode, lines are settled here against their brand pools and the
        // remainder against the bill pool; in WiFi-only mode splitPayment does the work instead.
        if (!UserSession.isSyncWifiOnly) {
            Iterator<Row> iterator = products.rows.iterator();
            BigDecimal remaining = fhje;
            BigDecimal rate = feeRate;
            SalesQueries.Totals current = totals;
            boolean lockApplies;
            while (true) {
                boolean hasNext = iterator.hasNext();
                lockApplies = false;
                if (!hasNext) {
                    break;
                }
                Row row = iterator.next();
                BigDecimal receivable = BigDecimal.ZERO;
                // The pool row is found by the line's ppid; lines without one, or whose pool is a
                // combined brand (sfzhpp), produce no settlement.
                Row product = (Row) ValueHelper.lookupMapEntry(row.table, "ppid", row, productMap);
                // 过滤掉组合商品主体
                if (product != null && !product.getBoolean("sfzhpp")) {
                    boolean locked = product.getBoolean("zwys");
                    BigDecimal prepaid;
                    BigDecimal discount;
                    BigDecimal swiped;
                    BigDecimal fee;
                    BigDecimal settled;
                    // Order types that are neither sales nor returns settle nothing on the line.
                    if (orderType != OrderType.XS && orderType != OrderType.CLXS && orderType != OrderType.PSXS) {
                        if (orderType != OrderType.TH && orderType != OrderType.PSTH) {
                            prepaid = receivable;
                            discount = prepaid;
                            swiped = discount;
                            fee = swiped;
                            settled = fee;
                        } else {
                            // 销售退货，按 ssje、swipeAmount、syppye、yhje、ysje 的顺序冲减
                            BigDecimal lineReceivable = product.getDecimal(product.table.getFieldIndex("ysje"), -1);
                            BigDecimal lineSettled = product.getDecimal(product.table.getFieldIndex("ssje"), -1);
                            BigDecimal lineDiscount = product.getDecimal(product.table.getFieldIndex("yhje"), -1);
                            BigDecimal linePrepaid = product.getDecimal(product.table.getFieldIndex("syppye"), -1);
                            BigDecimal lineSwiped = product.getDecimal(product.table.getFieldIndex("swipeAmount"), -1);
                            lineAmount = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                            // For returns, the pending flag applies only to positive lines.
                            if (lineAmount.compareTo(BigDecimal.ZERO) > 0) {
                                lockApplies = locked;
                            }
                            // Only pool amounts with the opposite sign to the return line are
                            // used; same-sign amounts are set to zero.
                            if (lineReceivable.multiply(lineAmount).compareTo(BigDecimal.ZERO) > 0) {
                                lineReceivable = BigDecimal.ZERO;
                            }
                            if (lineSettled.multiply(lineAmount).compareTo(BigDecimal.ZERO) > 0) {
                                lineSettled = BigDecimal.ZERO;
                            }
                            if (lineDiscount.multiply(lineAmount).compareTo(BigDecimal.ZERO) > 0) {
                                lineDiscount = BigDecimal.ZERO;
                            }
                            if (linePrepaid.multiply(lineAmount).compareTo(BigDecimal.ZERO) > 0) {
                                linePrepaid = BigDecimal.ZERO;
                            }
                            if (lineSwiped.multiply(lineAmount).compareTo(BigDecimal.ZERO) > 0) {
                                lineSwiped = BigDecimal.ZERO;
                            }
                            receivable = lineReceivable.abs();
                            settled = lineSettled.abs();
                            discount = lineDiscount.abs();
                            prepaid = linePrepaid.abs();
                            swiped = lineSwiped.abs();
                            BigDecimal returnAmount = lineAmount.abs();
                            // Return trace for a line of −50 with ssje 20 and syppye 40: 20
                            // settled leaves 30, no swipe, prepaid takes 30 and its pool drops to
                            // 10; the amounts are then negated to −20 and −30.
                            if (settled.abs().compareTo(returnAmount.abs()) >= 0) {
                                product.setString("ssje",
                                        settled.subtract(returnAmount).setScale(2, RoundingMode.HALF_UP).toPlainString());
                                receivable = BigDecimal.ZERO;
                                swiped = receivable;
                                prepaid = swiped;
                                discount = prepaid;
                                settled = returnAmount;
                            } else {
                                product.setString("ssje", "0.00");
                                BigDecimal rest = returnAmount.subtract(settled).setScale(2, BigDecimal.ROUND_HALF_UP);
                                if (swiped.abs().compareTo(rest.abs()) >= 0) {
                                    product.setString("swipeAmount", swiped.subtract(rest).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                                    receivable = BigDecimal.ZERO;
                                    swiped = rest;
                                    prepaid = receivable;
                                    discount = prepaid;
                                } else {
                                    product.setString("swipeAmount", "0.00");
                                    BigDecimal restAfterSwipe = rest.subtract(swiped).setScale(2, BigDecimal.ROUND_HALF_UP);
                                    if (prepaid.abs().compareTo(restAfterSwipe.abs()) >= 0) {
                                        product.setString("syppye",
                                                prepaid.subtract(restAfterSwipe).setScale(2, RoundingMode.HALF_UP)
                                                .toPlainString());
                                        receivable = BigDecimal.ZERO;
                                        prepaid = restAfterSwipe;
                                        discount = receivable;
                                    } else {
                                        product.setString("syppye", "0.00");
                                        BigDecimal restAfterPrepaid = restAfterSwipe.subtract(prepaid).setScale(2, BigDecimal.ROUND_HALF_UP);
                                        if (discount.abs().compareTo(restAfterPrepaid.abs()) >= 0) {
                                            product.setString("yhje",
                                                    discount.subtract(restAfterPrepaid).setScale(2, RoundingMode.HALF_UP)
                                                    .toPlainString());
                                            receivable = BigDecimal.ZERO;
                                            discount = restAfterPrepaid;
                                        } else {
                                            product.setString("yhje", "0.00");
                                            BigDecimal restAfterDiscount = restAfterPrepaid.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
                                            if (receivable.abs().compareTo(restAfterDiscount.abs()) >= 0) {
                                                product.setString("ysje",
                                                        receivable.subtract(restAfterDiscount).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                                                receivable = restAfterDiscount;
                                            } else {
                                                // When ysje is too small, receivable keeps the pool
                                                // amount, and the uncovered part stays in remaining
                                                // for the bill-level pass.
                                                product.setString("ysje", "0.00");
                                            }
                                        }
                                    }
                                }
                            }
                            // 总退款额
                            if (lineAmount.compareTo(BigDecimal.ZERO) < 0) {
                                settled = settled.negate();
                                swiped = swiped.negate();
                                prepaid = prepaid.negate();
                                receivable = receivable.negate();
                                discount = discount.negate();
                            }
                            totals.receivableTotal = totals.receivableTotal.add(receivable);
                            totals.settledTotal = totals.settledTotal.add(settled);
                            totals.discountTotal = totals.discountTotal.add(discount);
                            totals.prepaidTotal = totals.prepaidTotal.add(prepaid);
                            totals.swipedTotal = totals.swipedTotal.add(swiped);
                            // 计算手机支付的手续费
                            BigDecimal lineFee = swiped.multiply(feeRate).abs();
                            // The return fee |swiped × rate| is capped by the pool when a swipe
                            // row exists, and negated for negative lines.
                            if (swipeRow != null) {
                                fee = swipeFeeLeft;
                                if (lineFee.compareTo(fee) >= 0) {
                                    swipeRow.setString("swipeFee", "0.00");
                                    swipeFeeLeft = BigDecimal.ZERO;
                                } else {
                                    swipeFeeLeft = fee.subtract(lineFee);
                                    swipeRow.setString("swipeFee", swipeFeeLeft.toPlainString());
                                    fee = lineFee;
                                }
                            } else {
                                fee = lineFee;
                            }
                            if (lineAmount.compareTo(BigDecimal.ZERO) < 0) {
                                fee = fee.negate();
                            }
                            totals.swipeFeeTotal = totals.swipeFeeTotal.add(fee);
                            // remaining is the bill amount still unsettled after this line; the
                            // bill-level pass below takes what is left.
                            remaining = remaining.subtract(receivable).subtract(settled).subtract(discount)
                                    .subtract(swiped).subtract(prepaid);
                            current = totals;
                            rate = feeRate;
                            locked = lockApplies;
                        }
                    } else {
                        // 消费订单，按 ssje、swipeAmount、syppye、yhje、ysje 的顺序收款
                        prepaid = product.getDecimal(product.table.getFieldIndex("syppye"), -1);
                        BigDecimal lineReceivable = product.getDecimal(product.table.getFieldIndex("ysje"), -1);
                        settled = product.getDecimal(product.table.getFieldIndex("ssje"), -1);
                        swiped = product.getDecimal(product.table.getFieldIndex("swipeAmount"), -1);
                        discount = product.getDecimal(product.table.getFieldIndex("yhje"), -1);
                        lineAmount = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                        // For sales, the pending flag applies only to negative lines.
                        if (lineAmount.compareTo(BigDecimal.ZERO) < 0) {
                            lockApplies = locked;
                        }
                        if (lineAmount.multiply(lineReceivable).compareTo(BigDecimal.ZERO) < 0) {
                            lineReceivable = BigDecimal.ZERO;
                        }
                        if (lineAmount.multiply(settled).compareTo(BigDecimal.ZERO) < 0) {
                            settled = BigDecimal.ZERO;
                        }
                        if (lineAmount.multiply(discount).compareTo(BigDecimal.ZERO) < 0) {
                            discount = BigDecimal.ZERO;
                        }
                        if (lineAmount.multiply(prepaid).compareTo(BigDecimal.ZERO) < 0) {
                            prepaid = BigDecimal.ZERO;
                        }
                        if (lineAmount.multiply(swiped).compareTo(BigDecimal.ZERO) < 0) {
                            swiped = BigDecimal.ZERO;
                        }
                        // Sales trace for a line of 100 with syppye 30, yhje 10 and ysje 100:
                        // nothing settled or swiped, prepaid 30, discount 10, receivable 60, and
                        // ysje drops to 40.
                        if (settled.abs().compareTo(lineAmount.abs()) >= 0) {
                            String settledText = settled.subtract(lineAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            product.values[product.table.getFieldIndex("ssje")] = settledText;
                            prepaid = BigDecimal.ZERO;
                            receivable = prepaid;
                            swiped = receivable;
                            discount = swiped;
                            settled = lineAmount;
                        } else {
                            if (settled.compareTo(BigDecimal.ZERO) != 0) {
                                product.values[product.table.getFieldIndex("ssje")] = "0.00";
                            }
                            BigDecimal rest = lineAmount.setScale(2, BigDecimal.ROUND_HALF_UP).subtract(settled).setScale(2, BigDecimal.ROUND_HALF_UP);
                            if (swiped.abs().compareTo(rest.abs()) >= 0) {
                                product.setString("swipeAmount", swiped.subtract(rest).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                                prepaid = BigDecimal.ZERO;
                                swiped = rest;
                                receivable = prepaid;
                                discount = receivable;
                            } else {
                                if (swiped.compareTo(BigDecimal.ZERO) != 0) {
                                    product.setString("swipeAmount", "0.00");
                                }
                                BigDecimal restAfterSwipe = rest.subtract(swiped).setScale(2, BigDecimal.ROUND_HALF_UP);
                                if (prepaid.abs().compareTo(restAfterSwipe.abs()) >= 0) {
                                    product.setString("syppye",
                                            prepaid.subtract(restAfterSwipe).setScale(2, RoundingMode.HALF_UP)
                                            .toPlainString());
                                    receivable = BigDecimal.ZERO;
                                    discount = receivable;
                                    prepaid = restAfterSwipe;
                                } else {
                                    if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                                        product.setString("syppye", "0.00");
                                    }
                                    BigDecimal restAfterPrepaid = restAfterSwipe.subtract(prepaid).setScale(2, BigDecimal.ROUND_HALF_UP);
                                    if (discount.abs().compareTo(restAfterPrepaid.abs()) >= 0) {
                                        product.setString("yhje",
                                                discount.subtract(restAfterPrepaid).setScale(2, RoundingMode.HALF_UP)
                                                .toPlainString());
                                        receivable = BigDecimal.ZERO;
                                        discount = restAfterPrepaid;
                                    } else {
                                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                                            product.setString("yhje", "0.00");
                                        }
                                        receivable = restAfterPrepaid.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
                                        if (lineReceivable.abs().compareTo(receivable.abs()) >= 0) {
                                            product.setString("ysje",
                                                    lineReceivable.subtract(receivable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                                        } else {
                                            if (lineReceivable.compareTo(BigDecimal.ZERO) != 0) {
                                                product.setString("ysje", "0.00");
                                            }
                                            // A short ysje caps receivable at the pool amount; the
                                            // uncovered part stays in remaining for the bill-level
                                            // pass.
                                            receivable = lineReceivable;
                                        }
                                    }
                                }
                            }
                        }
                        // 计算手机支付的手续费；swipeFeeLeft 暂存本行实际收取的手续费
                        BigDecimal lineFee = swiped.multiply(rate);
                        // With a swipe row, a fee at or above the pool takes the whole pool and
                        // leaves 0, while a smaller fee is charged in full and the pool shrinks;
                        // without one the fee is uncapped and the pool unchanged.
                        BigDecimal feeLeftAfter;
                        if (swipeRow != null) {
                            if (lineFee.compareTo(swipeFeeLeft) >= 0) {
                                swipeRow.setString("swipeFee", "0.00");
                                feeLeftAfter = BigDecimal.ZERO;
                            } else {
                                feeLeftAfter = swipeFeeLeft.subtract(lineFee);
                                swipeRow.setString("swipeFee", feeLeftAfter.toPlainString());
                                swipeFeeLeft = lineFee;
                            }
                        } else {
                            feeLeftAfter = swipeFeeLeft;
                            swipeFeeLeft = lineFee;
                        }
                        totals.swipeFeeTotal = totals.swipeFeeTotal.add(swipeFeeLeft);
                        totals.settledTotal = totals.settledTotal.add(settled);
                        totals.swipedTotal = totals.swipedTotal.add(swiped);
                        totals.prepaidTotal = totals.prepaidTotal.add(prepaid);
                        totals.discountTotal = totals.discountTotal.add(discount);
                        totals.receivableTotal = totals.receivableTotal.add(receivable);
                        remaining = remaining.subtract(settled).subtract(swiped).subtract(prepaid).subtract(discount)
                                .subtract(receivable).setScale(2, RoundingMode.HALF_UP);
                        fee = swipeFeeLeft;
                        locked = lockApplies;
                        swipeFeeLeft = feeLeftAfter;
                        current = totals;
                    }
                    // Locked entries can get a time-based id when UserSession.useTimedGuid is set.
                    // All others get the empty guid (no prepayment batch).
                    UUID entryId = locked && UserSession.isSyncing
                            ? GuidHelper.generateGuidAt(DateUtils.now()) : GuidHelper.emptyGuid();
                    // A pending entry stores its receivable as a magnitude.
                    BigDecimal entryReceivable = locked ? receivable.abs() : receivable;
                    // 构造分录
                    SettlementRecord record = buildDetail(billId, row.getUuid(row.table.getFieldIndex("ppid")),
                            lineAmount, settled, entryReceivable, prepaid, discount, entryId, current.rowLimit, swiped,
                            fee, locked);
                    bill2.settlements.add(record);
                    row.setDecimal("syppye", prepaid);
                    row.setDecimal("ysje", receivable);
                    String lockedText = ConvertUtils.boolToString(locked);
                    row.values[row.table.getFieldIndex("zwys")] = lockedText;
                    // 收款情况
                    if (receivable.compareTo(BigDecimal.ZERO) != 0) {
                        current.status = 1;
                    }
                    // 预收状况
                    if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                        current.pageIndex = 1;
                    }
                    // 赊欠状况
                    if (settled.compareTo(BigDecimal.ZERO) != 0) {
                        current.sortOrder = 1;
                    }
                    // 分配明细金额
                    if (UserSession.isSyncing && prepaid.compareTo(BigDecimal.ZERO) != 0) {
                        // The entries table comes from subQueryMap without a null check on the
                        // map, unlike the bill-level call below.
                        allocateAmount(row.getUuid("ppid"), billId, lineAmount, prepaid,
                                subQueryMap.get(row.getUuid("ppid")), bill2);
                    }
                }
            }
            // 剩余金额按整单结算
            BigDecimal swiped = BigDecimal.ZERO;
            // The bill pool's own pending flag decides whether the bill-level record is pending.
            boolean locked = billRow.getBoolean("zwys");
            SettlementType yinSkkh = SettlementType.YinSKKH;
            BigDecimal settled;
            BigDecimal prepaid;
            BigDecimal discount;
            BigDecimal receivable;
            allocate: {
                // Outside YinSKKH, a sale remainder is taken from discount, then prepaid (only for
                // a positive rest), receivable and swipe, and what is left counts as settled cash.
                // Remaining 40 with yhje 5 and syppye 10 gives discount 5, prepaid 10 and settled
                // 25.
                if (settlementType != yinSkkh) {
                    if (orderType == OrderType.XS || orderType == OrderType.CLXS || orderType == OrderType.PSXS) {
                        if (remaining.compareTo(BigDecimal.ZERO) < 0) {
                            lockApplies = locked;
                        }
                        discount = billRow.getDecimal(billRow.table.getFieldIndex("yhje"), -1);
                        if (discount.multiply(remaining).compareTo(BigDecimal.ZERO) < 0) {
                            discount = BigDecimal.ZERO;
                        }
                        BigDecimal rest;
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            if (discount.abs().compareTo(remaining.abs()) >= 0) {
                                billRow.setDecimal("yhje", discount.subtract(remaining).setScale(2, RoundingMode.HALF_UP));
                                rest = BigDecimal.ZERO;
                                discount = remaining;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("yhje")] = "0.00";
                                rest = remaining.subtract(discount).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            rest = remaining;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) > 0) {
                            prepaid = billRow.getDecimal(billRow.table.getFieldIndex("syppye"), -1);
                            if (prepaid.compareTo(rest) >= 0) {
                                billRow.setDecimal("syppye", prepaid.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                prepaid = rest;
                                rest = none;
                            } else {
                                if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                                    billRow.values[billRow.table.getFieldIndex("syppye")] = "0.00";
                                }
                                rest = rest.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            prepaid = swiped;
                        }
                        receivable = billRow.getDecimal(billRow.table.getFieldIndex("ysje"), -1);
                        if (rest.multiply(receivable).compareTo(BigDecimal.ZERO) < 0) {
                            receivable = BigDecimal.ZERO;
                        }
                        if (receivable.compareTo(BigDecimal.ZERO) != 0) {
                            if (receivable.abs().compareTo(rest.abs()) >= 0) {
                                billRow.setDecimal("ysje", receivable.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                receivable = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("ysje")] = "0.00";
                                rest = rest.subtract(receivable).setScale(2, RoundingMode.HALF_UP);
                            }
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            swiped = billRow.getDecimal(billRow.table.getFieldIndex("SwipeAmount"), -1);
                            // A negative swipe pool against a positive remainder is ignored and
                            // swipe becomes zero.
                            if (swiped.compareTo(BigDecimal.ZERO) < 0 && remaining.compareTo(BigDecimal.ZERO) > 0) {
                                rest = BigDecimal.ZERO;
                                swiped = rest;
                            } else if (swiped.abs().compareTo(rest.abs()) < 0) {
                                // When the swipe pool is smaller than what is left, swiped keeps
                                // the pool amount and the pool is cleared.
                                if (swiped.compareTo(BigDecimal.ZERO) != 0) {
                                    billRow.setString("SwipeAmount", "0.00");
                                }
                            } else {
                                billRow.setDecimal("SwipeAmount", swiped.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                swiped = rest;
                            }
                            // The fee on the swipe is capped by the swipe row's pool, and the pool
                            // is reduced by what is charged.
                            BigDecimal chargedFee = current.swipeFee = swiped.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                            if (swipeRow != null) {
                                if (chargedFee.compareTo(swipeFeeLeft) >= 0) {
                                    current.swipeFee = swipeFeeLeft;
                                    swipeRow.setString("swipeFee", "0.00");
                                } else {
                                    swipeRow.setString("swipeFee", swipeFeeLeft.subtract(current.swipeFee).toPlainString());
                                }
                            }
                        }
                        // settled is the remainder less the other four amounts, so it absorbs
                        // whatever the pools did not cover.
                        settled = remaining.subtract(prepaid).subtract(receivable).subtract(discount).subtract(swiped);
                        current.swipeFeeTotal = current.swipeFeeTotal.add(current.swipeFee);
                        locked = lockApplies;
                        break allocate;
                    }
                    // Returns take magnitudes in the order discount, prepaid, receivable and
                    // swipe, the rest settled; amounts are negated back when remaining is
                    // negative.
                    if (orderType == OrderType.TH || orderType == OrderType.PSTH) {
                        if (remaining.compareTo(BigDecimal.ZERO) > 0) {
                            lockApplies = locked;
                        }
                        BigDecimal rest = remaining.abs();
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            discount = billRow.getDecimal(billRow.table.getFieldIndex("yhje"), -1).abs();
                            if (discount.compareTo(rest) >= 0) {
                                billRow.setDecimal("yhje", discount.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                discount = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("yhje")] = "0.00";
                                rest = rest.subtract(discount).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            discount = swiped;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            prepaid = billRow.getDecimal(billRow.table.getFieldIndex("syppye"), -1).abs();
                            if (prepaid.compareTo(rest) >= 0) {
                                billRow.setDecimal("syppye", prepaid.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                prepaid = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("syppye")] = "0.00";
                                rest = rest.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            prepaid = swiped;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            receivable = billRow.getDecimal(billRow.table.getFieldIndex("ysje"), -1).abs();
                            if (receivable.compareTo(rest) >= 0) {
                                billRow.setDecimal("ysje", receivable.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                receivable = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("ysje")] = "0.00";
                                rest = rest.subtract(receivable).setScale(2, BigDecimal.ROUND_HALF_UP);
                            }
                        } else {
                            receivable = swiped;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            swiped = billRow.getDecimal(billRow.table.getFieldIndex("SwipeAmount"), -1).abs();
                            if (swiped.compareTo(rest) >= 0) {
                                billRow.setDecimal("SwipeAmount", swiped.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                swiped = rest;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("SwipeAmount")] = "0.00";
                            }
                            BigDecimal chargedFee = current.swipeFee = swiped.multiply(rate).setScale(2, RoundingMode.HALF_UP)
                                    .abs();
                            if (swipeRow != null) {
                                if (chargedFee.compareTo(swipeFeeLeft) >= 0) {
                                    current.swipeFee = swipeFeeLeft;
                                    swipeRow.setString("swipeFee", "0.00");
                                } else {
                                    swipeRow.setString("swipeFee", swipeFeeLeft.subtract(current.swipeFee).toPlainString());
                                }
                            }
                            if (remaining.compareTo(BigDecimal.ZERO) < 0) {
                                current.swipeFee = current.swipeFee.negate();
                            }
                        }
                        settled = rest.subtract(swiped);
                        if (remaining.compareTo(BigDecimal.ZERO) < 0) {
                            settled = settled.negate();
                            swiped = swiped.negate();
                            prepaid = prepaid.negate();
                            receivable = receivable.negate();
                            discount = discount.negate();
                            locked = lockApplies;
                        } else {
                            locked = lockApplies;
                        }
                        break allocate;
                    }
                } else {
                    // YinSKKH sales take discount, prepaid, settled cash (ssje) and swipe in turn,
                    // and receivable is what the pools leave uncovered.
                    if (orderType == OrderType.XS || orderType == OrderType.CLXS || orderType == OrderType.PSXS) {
                        if (remaining.compareTo(BigDecimal.ZERO) < 0) {
                            lockApplies = locked;
                        }
                        discount = billRow.getDecimal(billRow.table.getFieldIndex("yhje"), -1);
                        if (discount.multiply(remaining).compareTo(BigDecimal.ZERO) < 0) {
                            discount = BigDecimal.ZERO;
                        }
                        BigDecimal rest;
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            if (discount.abs().compareTo(remaining.abs()) >= 0) {
                                billRow.setDecimal("yhje", discount.subtract(remaining).setScale(2, RoundingMode.HALF_UP));
                                rest = BigDecimal.ZERO;
                                discount = remaining;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("yhje")] = "0.00";
                                rest = remaining.subtract(discount).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            rest = remaining;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) > 0) {
                            prepaid = billRow.getDecimal(billRow.table.getFieldIndex("syppye"), -1);
                            if (prepaid.compareTo(rest) >= 0) {
                                billRow.setDecimal("syppye", prepaid.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                prepaid = rest;
                                rest = none;
                            } else {
                                if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                                    billRow.values[billRow.table.getFieldIndex("syppye")] = "0.00";
                                }
                                rest = rest.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            prepaid = swiped;
                        }
                        settled = billRow.getDecimal(billRow.table.getFieldIndex("ssje"), -1);
                        if (rest.multiply(settled).compareTo(BigDecimal.ZERO) < 0) {
                            settled = BigDecimal.ZERO;
                        }
                        if (settled.compareTo(BigDecimal.ZERO) != 0) {
                            if (settled.abs().compareTo(rest.abs()) >= 0) {
                                billRow.setDecimal("ssje", settled.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                settled = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("ssje")] = "0.00";
                                rest = rest.subtract(settled).setScale(2, RoundingMode.HALF_UP);
                            }
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            BigDecimal billSwiped = billRow.getDecimal(billRow.table.getFieldIndex("SwipeAmount"), -1);
                            if (billSwiped.compareTo(BigDecimal.ZERO) < 0 && remaining.compareTo(BigDecimal.ZERO) > 0) {
                                rest = BigDecimal.ZERO;
                            } else if (billSwiped.abs().compareTo(rest.abs()) >= 0) {
                                billRow.setDecimal("SwipeAmount", billSwiped.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                            } else {
                                if (billSwiped.compareTo(BigDecimal.ZERO) != 0) {
                                    billRow.setString("SwipeAmount", "0.00");
                                }
                                // When the swipe pool is smaller than what is left, rest becomes
                                // the pool amount and is used as the swiped amount.
                                rest = billSwiped;
                            }
                            BigDecimal chargedFee = current.swipeFee = rest.multiply(rate)
                                    .setScale(2, RoundingMode.HALF_UP);
                            if (swipeRow != null) {
                                if (chargedFee.compareTo(swipeFeeLeft) >= 0) {
                                    current.swipeFee = swipeFeeLeft;
                                    swipeRow.setString("swipeFee", "0.00");
                                } else {
                                    swipeRow.setString("swipeFee", swipeFeeLeft.subtract(current.swipeFee).toPlainString());
                                }
                            }
                        } else {
                            rest = swiped;
                        }
                        receivable = remaining.subtract(prepaid).subtract(settled).subtract(discount)
                                .subtract(rest);
                        current.swipeFeeTotal = current.swipeFeeTotal.add(current.swipeFee);
                        swiped = rest;
                        locked = lockApplies;
                        break allocate;
                    }
                    // YinSKKH returns take discount, prepaid, settled cash and swipe, leaving the
                    // rest receivable.
                    if (orderType == OrderType.TH || orderType == OrderType.PSTH) {
                        if (remaining.compareTo(BigDecimal.ZERO) > 0) {
                            lockApplies = locked;
                        }
                        BigDecimal rest = remaining.abs();
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            discount = billRow.getDecimal(billRow.table.getFieldIndex("yhje"), -1).abs();
                            if (discount.compareTo(rest) >= 0) {
                                billRow.setDecimal("yhje", discount.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                discount = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("yhje")] = "0.00";
                                rest = rest.subtract(discount).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            discount = swiped;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            prepaid = billRow.getDecimal(billRow.table.getFieldIndex("syppye"), -1).abs();
                            if (prepaid.compareTo(rest) >= 0) {
                                billRow.setDecimal("syppye", prepaid.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                BigDecimal none = BigDecimal.ZERO;
                                prepaid = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("syppye")] = "0.00";
                                rest = rest.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            prepaid = swiped;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            settled = billRow.getDecimal(billRow.table.getFieldIndex("ssje"), -1).abs();
                            if (settled.compareTo(rest) >= 0) {
                                billRow.setDecimal("ssje", settled.subtract(rest).setScale(2, RoundingMode.HALF_UP).negate());
                                BigDecimal none = BigDecimal.ZERO;
                                settled = rest;
                                rest = none;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("ssje")] = "0.00";
                                rest = rest.subtract(settled).setScale(2, RoundingMode.HALF_UP);
                            }
                        } else {
                            settled = swiped;
                        }
                        if (rest.compareTo(BigDecimal.ZERO) != 0) {
                            swiped = billRow.getDecimal(billRow.table.getFieldIndex("SwipeAmount"), -1).abs();
                            if (swiped.compareTo(rest) >= 0) {
                                billRow.setDecimal("SwipeAmount", swiped.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                swiped = rest;
                            } else {
                                billRow.values[billRow.table.getFieldIndex("SwipeAmount")] = "0.00";
                            }
                            BigDecimal chargedFee = swiped.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                            current.swipeFee = chargedFee;
                            if (swipeRow != null) {
                                if (chargedFee.compareTo(swipeFeeLeft) >= 0) {
                                    current.swipeFee = swipeFeeLeft;
                                    swipeRow.setString("swipeFee", "0.00");
                                } else {
                                    swipeRow.setString("swipeFee", swipeFeeLeft.subtract(current.swipeFee).toPlainString());
                                }
                            }
                            if (remaining.compareTo(BigDecimal.ZERO) < 0) {
                                current.swipeFee = current.swipeFee.negate();
                            }
                        }
                        receivable = rest.subtract(swiped);
                        if (remaining.compareTo(BigDecimal.ZERO) < 0) {
                            settled = settled.negate();
                            swiped = swiped.negate();
                            prepaid = prepaid.negate();
                            receivable = receivable.negate();
                            discount = discount.negate();
                        }
                        locked = lockApplies;
                        break allocate;
                    }
                }
                // Other order types settle nothing at bill level.
                settled = swiped;
                prepaid = settled;
                discount = prepaid;
                receivable = discount;
            }
            UUID entryId = locked && UserSession.isSyncing
                    ? GuidHelper.generateGuidAt(DateUtils.now()) : GuidHelper.emptyGuid();
            BigDecimal entryReceivable = locked ? receivable.abs() : receivable;
            // 构造分录
            SettlementRecord record = buildDetail(billId, billRow.getUuid(billRow.table.getFieldIndex("ppid")), fhje,
                    settled, entryReceivable, prepaid, discount, entryId, current.rowLimit, swiped, current.swipeFee,
                    locked);
            bill2.settlements.add(record);
            // 更新sub对象
            addSale.setDecimal("syppye", prepaid);
            addSale.setDecimal("ysje", receivable);
            String lockedText = ConvertUtils.boolToString(locked);
            addSale.values[addSale.table.getFieldIndex("zwys")] = lockedText;
            // 收款情况
            if (receivable.compareTo(BigDecimal.ZERO) != 0) {
                current.status = 1;
            }
            // 预收状况
            if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                current.pageIndex = 1;
            }
            // 赊欠状况
            if (settled.compareTo(BigDecimal.ZERO) != 0) {
                current.sortOrder = 1;
            }
            // Here a missing map skips the allocation.
            if (UserSession.isSyncing && prepaid.compareTo(BigDecimal.ZERO) != 0 && subQueryMap != null) {
                allocateAmount(billRow.getUuid("ppid"), billId, fhje, prepaid, subQueryMap.get(billRow.getUuid("ppid")),
                        bill2);
            }
            // Bill-level amounts are added to totals after the line totals.
            current.swipedTotal = current.swipedTotal.add(swiped);
            current.settledTotal = current.settledTotal.add(settled);
            current.discountTotal = current.discountTotal.add(discount);
            current.receivableTotal = current.receivableTotal.add(receivable);
            current.prepaidTotal = current.prepaidTotal.add(prepaid);
            return totals;
        }
        // In WiFi-only mode lineAmount is still zero when passed as splitPayment's settle amount;
        // splitPayment reads each row's fhje itself.
        splitPayment(billId, products, productMap, subQueryMap, orderType, swipeRow, settlementType, totals, feeRate,
                swipeFeeLeft, lineAmount, bill2);
        return totals;
    }

    // Spreads an amount over the entries' open "fpje" amounts, one settlement record per entry used.
    public final void allocateAmount(UUID productId, UUID billId, BigDecimal lineAmount, BigDecimal amount, Table entries,
            Bill2 bill2) {
        // Trace: 50 spread over entries with fpje 30 and 40 gives records of 30 and 20 and leaves
        // fpje at 0 and 20; a zero or negative lineAmount makes each record's prepaid negative.
        BigDecimal left = amount.abs();
        for (Row entry : entries.rows) {
            BigDecimal available = entry.getDecimal(entry.table.getFieldIndex("fpje"), -1);
            // Entries with nothing open are skipped, the loop stops once the amount is used up,
            // and any amount left after the last entry is dropped.
            if (available.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            if (left.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            BigDecimal nextLeft;
            BigDecimal availableAfter;
            if (available.compareTo(left) >= 0) {
                nextLeft = BigDecimal.ZERO;
                availableAfter = available.subtract(left).setScale(2, RoundingMode.HALF_UP);
            } else {
                availableAfter = BigDecimal.ZERO;
                nextLeft = left.subtract(available).setScale(2, RoundingMode.HALF_UP);
                left = available;
            }
            // The sign follows the line: a positive lineAmount keeps the allocated part positive.
            if (!(lineAmount.doubleValue() > 0.0)) {
                left = left.negate();
            }
            BigDecimal zero = BigDecimal.ZERO;
            UUID entryId = entry.getUuid(entry.table.getFieldIndex("id"));
            BigDecimal noFee = BigDecimal.ZERO;
            // Each record uses the entry's id as its prepayment batch and swipe type 2401, with
            // prepaid as the only non-zero amount.
            SettlementRecord record = buildDetail(billId, productId, lineAmount, zero, zero, left, zero, entryId, 2401,
                    noFee, noFee, false);
            bill2.settlements.add(record);
            // 更新sub对象
            String availableText = availableAfter.toPlainString();
            entry.values[entry.table.getFieldIndex("fpje")] = availableText;
            left = nextLeft;
        }
    }

    /**
     * Details are inserted in list order through saveSale; an empty list writes nothing.
     */
    public final void saveAll(List<SalesDetail2> rows) {
        for (SalesDetail2 row : rows) {
            saveSale(row);
        }
    }

    /**
     * Sets hcdid on the xs_ckzb row whose id is billId; with no matching row nothing changes.
     */
    public final void updateHcdid(UUID billId, UUID hcdid) {
        ContentValues values = new ContentValues();
        values.put("hcdid", hcdid.toString());
        DbUtils.update2("xs_ckzb", values, " id = ? ", new String[]{billId.toString()});
    }
}
