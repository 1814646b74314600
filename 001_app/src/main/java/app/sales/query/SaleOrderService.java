package app.sales.query;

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

public class SaleOrderService {

    /**
     * Builds an exchange bill ("终端换货") and its detail lines from detailTable in memory only.
     * Nothing is written to the database here.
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
        // An empty plan id is swapped for a new one, because every detail's orderBillId and the
        // bill's exchangeBillId use this value.
        if (customerSaleCPlanId.compareTo(GuidHelper.emptyGuid()) == 0) {
            customerSaleCPlanId = GuidHelper.generateGuidNow();
        }
        // Asterisks are stripped from the note. The result is used only to build the remark.
        String strTotalPrice = note.replaceAll("[*]", "");
        UUID cmyId = SalesQueries.getRootCustomerId(customerId);
        BigDecimal costTotal = BigDecimal.ZERO;
        boolean hasExchange = false;
        boolean hasPromo = false;
        boolean hasSpecialPrice = false;
        boolean hasPriceChange = false;
        // Each flag below is set only by rows with a non-zero quantity, so zero-quantity rows
        // never mark the bill.
        for (Row rowIdx : detailTable.rows) {
            double qty = rowIdx.getDouble(rowIdx.table.getFieldIndex("Quantity"), -1);
            double price = rowIdx.getDouble(rowIdx.table.getFieldIndex("Price"), -1);
            double je = rowIdx.getDouble(rowIdx.table.getFieldIndex("Amount"), -1);
            int leix = rowIdx.getInt(rowIdx.table.getFieldIndex("SaleType"));
            UUID ppid = rowIdx.getUuid(rowIdx.table.getFieldIndex("BrandId"));
            UUID ckckId = rowIdx.getUuid(rowIdx.table.getFieldIndex("CKCKID"));
            // Each detail id comes from GuidHelper.generateGuidAt with a time twenty days ahead,
            // not from the current time.
            UUID hangId = GuidHelper.generateGuidAt(DateUtils.addDays(DateUtils.now(), 20));

            if (rowIdx.getUuid(rowIdx.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0 && qty != 0.0) {
                hasPromo = true;
            }
            if (rowIdx.getInt(rowIdx.table.getFieldIndex("saleType")) == 1202 && qty != 0.0) {
                hasExchange = true;
            }
            if (rowIdx.getInt(rowIdx.table.getFieldIndex("jgjb")) == 4 && qty != 0.0) {
                hasSpecialPrice = true;
            }
            // Both prices are rounded to 8 places before comparing, so differences below that
            // scale do not count as a price change.
            if (rowIdx.getDecimal(rowIdx.table.getFieldIndex("price"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)
                    .compareTo(rowIdx.getDecimal(rowIdx.table.getFieldIndex("xtdj"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)) != 0
                    && qty != 0.0) {
                hasPriceChange = true;
            }
            BigDecimal ywyScbj = rowIdx.getDecimal(rowIdx.table.getFieldIndex("ywycbj"), -1);
            // The running total is rounded to 2 places after every row, not once at the end. For
            // example, 0.004 + 0.004 stays 0.00 instead of summing to 0.01.
            costTotal = costTotal.add(rowIdx.getDecimal(rowIdx.table.getFieldIndex("quantity"), -1).multiply(ywyScbj))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);

            SalesDetail2 detail = new SalesDetail2();
            detail.id = hangId;
            detail.salesBillId = orderId;
            detail.productId = rowIdx.getUuid(rowIdx.table.getFieldIndex("ProductId"));
            detail.productionDate = rowIdx.getDate(rowIdx.table.getFieldIndex("ProduceDate"));
            detail.quantity = BigDecimal.valueOf(qty);
            detail.unitPrice = BigDecimal.valueOf(price);
            detail.amount = BigDecimal.valueOf(je);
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
            // Only rows that are not new carry a link back to their original order detail.
            if (!rowIdx.getBoolean("isNew")) {
                detail.orderDetailId = rowIdx.getUuid(rowIdx.table.getFieldIndex("DDCBID"));
            }
            detail.hrDate = rowIdx.getDate(rowIdx.table.getFieldIndex("hrscrq"));
            bill.details.add(detail);
        }

        bill.id = orderId;
        bill.salesPlanId = salesPlanId;
        bill.stockId = stockId;
        bill.warehouseId = stockId;
        bill.customerId = customerId;
        bill.operatorId = operatorId;
        bill.orderType = OrderType.HH.code;
        bill.createdDate = DateUtils.now();
        bill.linkedId = linkedId;
        bill.selectedPlanId = selectedPlanId;
        bill.loginId = loginId;
        bill.billTypeName = "销售";
        bill.exchangeBillId = customerSaleCPlanId;
        bill.referenceId = referenceId;
        // If the customer is its own root, the root is stored as the empty id, and later lookups
        // then fall back to customerId.
        bill.rootCustomerId = cmyId.equals(customerId) ? GuidHelper.emptyGuid() : cmyId;
        bill.costAmount = costTotal;
        String remark;
        // Example: with note "12*3", a delivery bill gets "<bill number>(配送)123。" and any other
        // bill gets "123。". An empty note adds nothing after the bill number.
        if (isDelivery) {
            remark = SalesQueries.getBillNumber(customerSaleCPlanId)
                    + (strTotalPrice.isEmpty() ? "" : "(配送)" + strTotalPrice + "。");
        } else {
            remark = strTotalPrice.isEmpty() ? "" : strTotalPrice + "。";
        }
        bill.remark = "终端换货。" + remark;
        bill.computerNumber = DeviceUtils.getDeviceId2();
        bill.sourceBillId = sourceBillId;
        bill.orgScCpId = orgScCpId;
        bill.djbhf = UserSession.lastOrderId;
        bill.orderSourceId = SalesQueries.getOrderSourceType(customerSaleCPlanId);
        // These four flags come from the per-row checks above. A bill with no detail rows leaves
        // them all false.
        bill.isDelivery = hasExchange;
        bill.isGift = hasPromo;
        bill.hasCrossDivision = hasSpecialPrice;
        bill.hasPriceDiff = hasPriceChange;
        return bill;
    }

    /**
     * Saves the header, then for each detail adds its quantity to two stock records: one in the
     * head warehouse by production date (balance), and one in the row warehouse by hr date
     * (taxAmount).
     */
    public final void addStock(Bill2 head) {
        insertBillHeader(head);
        for (SalesDetail2 currentRow : head.details) {
            StockDao dao = new StockDao();
            ProductInfo product = new ProductInfo(currentRow.productId);

            // Products of kind 1 are skipped entirely: their detail is not saved and no stock
            // changes.
            if (product.kind == 1) {
                continue;
            }
            saveSale(currentRow);

            Settlement2 inStock = dao.findStock(head.warehouseId, product.getSubjectId(), currentRow.productionDate);
            if (inStock != null) {
                inStock.balance = inStock.balance.add(currentRow.quantity);
                // paidAmount is always rederived from the other fields: discount + taxAmount +
                // deposit − balance − totalAmount. For example, 0 + 10 + 0 − 4 − 1 = 5.
                inStock.paidAmount = inStock.discount.add(inStock.taxAmount).add(inStock.deposit).subtract(inStock.balance).subtract(inStock.totalAmount);
                inStock.remark = product.formatQuantity(inStock.paidAmount.intValue());
                inStock.voucherNo = product.formatQuantity(inStock.balance.intValue());
                dao.updateStock(inStock);
            } else {
                // When no record exists for this warehouse, subject and date, a new one starts
                // with balance equal to the row quantity, and the other fields keep their
                // defaults.
                Settlement2 stock = new Settlement2();
                stock.recordId = GuidHelper.generateGuidNow();
                stock.subjectId = product.getSubjectId();
                stock.companyId = head.warehouseId;
                stock.createdDate = currentRow.productionDate;
                stock.balance = currentRow.quantity;
                stock.paidAmount = stock.discount.add(stock.taxAmount).add(stock.deposit).subtract(stock.balance).subtract(stock.totalAmount);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stock.voucherNo = product.formatQuantity(stock.balance.intValue());
                dao.insertStock(stock);
            }

            // The second record is keyed by the row's own warehouse and hrDate, which can differ
            // from the head warehouse above.
            Settlement2 hrStock = dao.findStock(currentRow.warehouseId, product.getSubjectId(), currentRow.hrDate);
            if (hrStock != null) {
                hrStock.taxAmount = hrStock.taxAmount.add(currentRow.quantity);
                hrStock.paidAmount = hrStock.discount.add(hrStock.taxAmount).add(hrStock.deposit).subtract(hrStock.balance).subtract(hrStock.totalAmount);
                hrStock.remark = product.formatQuantity(hrStock.paidAmount.intValue());
                hrStock.bankName = product.formatQuantity(hrStock.taxAmount.intValue());
                dao.updateStock(hrStock);
            } else {
                Settlement2 stock = new Settlement2();
                stock.recordId = GuidHelper.generateGuidNow();
                stock.subjectId = product.getSubjectId();
                stock.companyId = currentRow.warehouseId;
                stock.createdDate = currentRow.hrDate;
                stock.taxAmount = currentRow.quantity;
                stock.paidAmount = stock.discount.add(stock.taxAmount).add(stock.deposit).subtract(stock.balance).subtract(stock.totalAmount);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stock.bankName = product.formatQuantity(stock.taxAmount.intValue());
                dao.insertStock(stock);
            }
        }

        updateHcdid(head.hcdid, head.hcdid);
    }

    /**
     * Mirror of addStock: it subtracts the absolute row quantity from balance and taxAmount, so
     * the sign of the quantity does not change the direction.
     */
    public final void removeStock(Bill2 head) {
        insertBillHeader(head);

        for (SalesDetail2 currentRow : head.details) {
            StockDao dao = new StockDao();
            ProductInfo product = new ProductInfo(currentRow.productId);

            if (product.kind == 1) {
                continue;
            }
                saveSale(currentRow);

                Settlement2 inStock = dao.findStock(head.warehouseId, product.getSubjectId(), currentRow.productionDate);
                if (inStock != null) {
                    inStock.balance = inStock.balance.subtract(currentRow.quantity.abs());
                    inStock.paidAmount = inStock.discount.add(inStock.taxAmount).add(inStock.deposit).subtract(inStock.balance).subtract(inStock.totalAmount);
                    inStock.remark = product.formatQuantity(inStock.paidAmount.intValue());
                    inStock.voucherNo = product.formatQuantity(inStock.balance.intValue());
                    dao.updateStock(inStock);
                } else {
                    // A newly created record takes the row quantity as it is for balance. Only the
                    // existing-record path uses the absolute value.
                    Settlement2 stock = new Settlement2();
                    stock.recordId = GuidHelper.generateGuidNow();
                    stock.subjectId = product.getSubjectId();
                    stock.companyId = head.warehouseId;
                    stock.createdDate = currentRow.productionDate;
                    stock.balance = currentRow.quantity;
                    stock.paidAmount = stock.discount.add(stock.taxAmount).add(stock.deposit).subtract(stock.balance).subtract(stock.totalAmount);
                    stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                    stock.voucherNo = product.formatQuantity(stock.balance.intValue());
                    dao.insertStock(stock);
                }

                Settlement2 hrStock = dao.findStock(currentRow.warehouseId, product.getSubjectId(), currentRow.hrDate);
                if (hrStock != null) {
                    hrStock.taxAmount = hrStock.taxAmount.subtract(currentRow.quantity.abs());
                    hrStock.paidAmount = hrStock.discount.add(hrStock.taxAmount).add(hrStock.deposit).subtract(hrStock.balance).subtract(hrStock.totalAmount);
                    hrStock.remark = product.formatQuantity(hrStock.paidAmount.intValue());
                    hrStock.bankName = product.formatQuantity(hrStock.taxAmount.intValue());
                    dao.updateStock(hrStock);
                } else {
                    Settlement2 stock = new Settlement2();
                    stock.recordId = GuidHelper.generateGuidNow();
                    stock.subjectId = product.getSubjectId();
                    stock.companyId = currentRow.warehouseId;
                    stock.createdDate = currentRow.hrDate;
                    // For a new hr-date record, taxAmount is the absolute quantity.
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
        // All bills in the draft are saved in one transaction. Any exception rolls back everything
        // and is rethrown to the caller.
        try {
            DbUtils.beginTransaction2();
            int strJD = 0;
            UUID userKHId = GuidHelper.emptyGuid();

            if(draft.goodsLines != null && draft.goodsLines.size() > 0){
                for (Bill2 objHead : draft.goodsLines) {
                    // strJD counts the bills processed, and userKHId is the customer of the first
                    // bill seen. Both feed updateReportCount once at the end.
                    strJD++;
                    if (userKHId.equals(GuidHelper.emptyGuid())) {
                        userKHId = objHead.customerId;
                    }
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
                    // Gift lines use deductStock, while every other group uses deductStock2.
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

            SalesQueries.updateReportCount(userKHId, strJD);
            // Commit happens only after the report count update, so a failure there also rolls
            // back the bills.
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

    //保存订单，跳过已作废的单据
    public Settings2 saveActiveOrders(SalesBillDraft draft) {
        try {
            DbUtils.beginTransaction2();
            int strJD = 0;
            UUID userKHId = GuidHelper.emptyGuid();

            if(draft.goodsLines != null && draft.goodsLines.size() > 0){
                for (Bill2 objHead : draft.goodsLines) {
                    if(objHead.isVoided()){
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
                    if(objHead.isVoided()){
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
                    if(objHead.isVoided()){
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
            // Gift lines are not checked for voiding and go through addStock instead of
            // applyStockChange.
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
                    if(objHead.isVoided()){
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
        insertBillHeader(head);
        saveAll(head.details);

        UUID yhID = UserSession.userId;
        Cursor cursor = null;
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
        op.userId = yhID;
        try {
            // Only user_config is kept from this row. If the user row is missing, op keeps its
            // defaults and isValid decides whether to continue.
            if (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("Name"));
                op.userConfig =cursor.getString(cursor.getColumnIndex("user_config"));
                ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("yhzid")));
            }
        } finally {
            cursor.close();
        }
        if (!op.isValid() ) {
            return;
        }

        for (SalesDetail2 row : head.details) {
            // With company info, one record matching the exact production date is adjusted. If
            // none exists, the row is skipped.
            if (UserSession.hasCompanyInfo) {
                UUID stockId = head.warehouseId;
                UUID productId =row.productId;
                Date createDate =row.productionDate;
                BigDecimal quantity =row.quantity;

                StockDao dao = new StockDao();
                Settlement2 stock = dao.findStock(stockId, productId, createDate);

                if (stock == null) {
                    continue;
                }

                ProductInfo product = new ProductInfo(productId);
                // The quantity moves from paidAmount to totalAmount. paidAmount can go negative
                // here because there is no floor.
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
                for (Settlement2 stock : (ArrayList<Settlement2>) dao.findStocks(stockId, productId)) {
                    if (stock.paidAmount.compareTo(quantity) >= 0) {
                        stock.totalAmount = stock.totalAmount.add(quantity);
                        stock.paidAmount = stock.paidAmount.subtract(quantity);
                        stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                        dao.updateStock(stock);
                        quantity = BigDecimal.ZERO;
                    } else if (stock.paidAmount.compareTo(quantity) < 0 && stock.paidAmount.compareTo(BigDecimal.ZERO) > 0) {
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
        insertBillHeader(head);

        for (SalesDetail2 currentRow : head.details) {
           ProductInfo product = new ProductInfo(currentRow.productId);

            // Kind-1 products get no detail row and no inventory change, but their delivery plan
            // is still refreshed below.
            if (product.kind != 1) {
                saveSale(currentRow);

                // 来自发货计划的行：数量累加回计划余额
                if (!currentRow.deliveryPlanId.equals(GuidHelper.emptyGuid())) {
                    ReturnPlan plan = ReturnPlan.findById(currentRow.deliveryPlanId);
                    // The absolute quantity is added back to the plan's remaining amount, and the
                    // agreement's statistics are refreshed after that.
                    plan.setRemainingQuantity(plan.remainingQuantity.add(currentRow.quantity.abs()));
                    plan.saveRemainingChanges();

                    Agreement.refreshStatistics(plan.xyId);
                }

                // For HH, stock is added at the row warehouse by hrDate (absolute quantity) and at
                // the head warehouse by production date (signed quantity).
                if (head.orderType == OrderType.HH.code) {
                    adjustInventory(currentRow.warehouseId, product, currentRow.hrDate, currentRow.quantity.abs());

                    adjustInventory(head.warehouseId, product, currentRow.productionDate, currentRow.quantity);

                } else if (head.orderType == OrderType.TH.code) {
                    // For TH, the quantity is negated before adjusting.
                    adjustInventory(currentRow.warehouseId, product, currentRow.productionDate, currentRow.quantity.negate());

                } else {
                    adjustInventory(currentRow.warehouseId, product, currentRow.productionDate, currentRow.quantity);
                }

                // 终端库存累加
                if (head.orderType == OrderType.ZDCXHH.code) {
                    // If no customer stock matches the product itself, the lookup falls back to
                    // the product's main product.
                    CustomerStock bc = CustomerStock.findByCustomerProductType(
                            head.customerId, currentRow.brandId, currentRow.productId, currentRow.salesType);
                    if (bc ==null) {
                       bc = CustomerStock.findByCustomerProductType(
                                head.customerId, currentRow.brandId, product.mainProductId, currentRow.salesType);
                    }

                    if ( bc != null) {
                        // The quantity is truncated to an integer before adding, and the amount is
                        // recomputed as unitPrice × quantity. For example, 2.7 adds 2.
                        bc.quantity = bc.quantity + currentRow.quantity.abs().intValue();
                        bc.amount = bc.unitPrice.multiply(BigDecimal.valueOf(bc.quantity));
                        ContentValues values = new ContentValues();
                        values.put("sl", bc.quantity);
                        values.put("je", bc.amount.toPlainString());
                        values.put("dj", bc.unitPrice.toPlainString());
                        DbUtils.update2("xs_khdhkc", values, " id = ? ", new String[]{bc.id.toString()});
                    }

                    // This runs only when the row has an exchange id and the session is paused.
                    // Failures are discarded so the rest of the settlement continues.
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
                try {
                    // Runs for every row with a delivery plan, including kind-1 products.
                    // Exceptions are printed and ignored.
                    SalesQueries.returnStockForced(currentRow.deliveryPlanId, 0,BigDecimal.ZERO,false);
                }catch (Exception e){e.printStackTrace();}
            }

        }

        for (SettlementRecord settleRowValue : head.settlements) {
            insertAccountRecord(settleRowValue);

            // 有批次时更新批次余额
            UUID batchId =settleRowValue.receivableBatchId;
            // Only settlements with a receivable batch reduce that batch's prepay balance, by
            // creditBalance. Errors are ignored.
            if (!batchId.equals(GuidHelper.emptyGuid())) {
                BigDecimal totalFee = settleRowValue.creditBalance;
                try {
                    SalesQueries.updatePrepayBalance(batchId, totalFee.negate());
                } catch (Exception e) {
                }
            }

            //更新品牌余额
            UUID chkh = head.customerId;
            // Brand balances are kept on the root customer when there is one, otherwise on the
            // bill's customer.
            if (!head.rootCustomerId.equals(GuidHelper.emptyGuid())) {
                chkh =head.rootCustomerId;
            }

            BrandBalanceDao dao = new BrandBalanceDao();
            SalesSummary2 summary = dao.findBalance(chkh, settleRowValue.batchId);
            if (summary == null) {
                continue;
            }

            summary.totalAmount = summary.totalAmount.subtract(settleRowValue.creditBalance);
            // Subtracting the negated receivable adds it. For example, points 10 with receivable 3
            // become 13.
            summary.totalPoints = summary.totalPoints.subtract(settleRowValue.receivable.negate());
            // totalQty is reduced by the already-updated totalPoints, so this line must stay after
            // the points update.
            summary.totalQty = summary.totalQty.subtract(summary.totalPoints);

            dao.updateBalance(summary);
        }

        updateHcdid(head.hcdid, head.hcdid);
    }

}
