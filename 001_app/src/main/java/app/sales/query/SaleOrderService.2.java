package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.util2.DbUtils;
import app.util2.DeviceUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util.bind.ValueHelper;
import app.sales.PriceOption;
import app.sales.Settlement;
import app.sales.SalesDetail;
import app.sales.SalesDetail2;
import app.sales.Bill2;
import app.sales.ReceivableBill;
import app.sales.CustomerStock;
import app.sales.PriceItem;
import app.sales.Settlement2;
import app.sales.SettlementRecord;
import app.sales.SalesBillDraft;
import app.config.ProductInfo;
import app.config.OrderType;
import app.config.OrderState;
import app.config.UserSession;
import app.net.Settings2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Saves sale bills and applies their stock changes.
 */
public class SaleOrderService {
    /**
     * Every write below runs in one transaction. Any exception rolls it back and is rethrown, so a
     * draft is saved either fully or not at all. On success the result has code 0. The customer id
     * comes from the first line that is actually processed. Sections are read in this order: visit
     * records, goods, returns, exchanges, gifts, then other lines.
     */
    public Settings2 saveBill(SalesBillDraft draft) {
        try {
            DbUtils.beginTransaction2();
            int savedLines = 0;
            UUID customerId = GuidHelper.emptyGuid();

            if (draft.visitRecords != null && !draft.visitRecords.isEmpty()) {
                for (ReceivableBill visitRecord : draft.visitRecords) {
                    // Visit records already in cw_cqkdzb are skipped. Saving the same draft twice
                    // therefore neither duplicates the record nor returns its stock a second time.
                    if (DbUtils.queryBoolean("select 1 from cw_cqkdzb where id =?", new String[]{visitRecord.recordId.toString()})) {
                        continue;
                    }

                    // Only the first non-skipped record sets the customer. Later records keep that
                    // id even if theirs differs.
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = visitRecord.customerId;
                    }

                    savedLines++;
                    visitRecord.save();
                    // Quantity 0 is passed here, so only the record's amount goes back to the
                    // delivery plan.
                    SalesQueries.returnStock(visitRecord.deliveryPlanId, 0, visitRecord.amount);
                }
            }

            if (draft.goodsLines != null && !draft.goodsLines.isEmpty()) {
                for (Bill2 order : draft.goodsLines) {
                    if (order.isInvalid()) {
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
                    if (order.isInvalid()) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    savedLines++;
                    applyStockChange(order);
                }
            }

            if (draft.exchangeLines != null && !draft.exchangeLines.isEmpty()) {
                for (Bill2 order : draft.exchangeLines) {
                    if (order.isInvalid()) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    // Exchange lines change stock but are not added to savedLines, so they do not
                    // raise the report count.
                    applyStockChange(order);
                }
            }

            if (draft.giftLines != null && !draft.giftLines.isEmpty()) {
                for (Bill2 order : draft.giftLines) {
                    if (order.isInvalid()) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    savedLines++;
                    // Gift lines use addStock instead of applyStockChange.
                    addStock(order);
                }
            }

            if (draft.otherLines != null && !draft.otherLines.isEmpty()) {
                for (Bill2 order : draft.otherLines) {
                    if (order.isInvalid()) {
                        continue;
                    }
                    if (customerId.equals(GuidHelper.emptyGuid())) {
                        customerId = order.customerId;
                    }
                    savedLines++;
                    applyStockChange(order);
                }
            }

            // If every line was skipped, customerId is still the empty guid and the count is 0.
            SalesQueries.updateReportCount(customerId, savedLines);
            DbUtils.commitTransaction();

            Settings2 result = new Settings2();
            result.code = 0;
            result.name = "保存成功。";
            return result;
        } catch (Exception e) {
            // The rollback must happen before the rethrow, so the caller sees the original
            // exception with nothing half written.
            DbUtils.rollbackTransaction();
            throw e;
        }
    }

    
    /**
     * Each detail line adjusts the XS_KC row for its product, production date and warehouse on
     * today's date. Settlement records are then saved, the bill header is inserted, and customer
     * points may be added. All of this belongs inside the caller's transaction.
     */
    public void applyStockChange(Bill2 order) {
        for (SalesDetail2 item : order.details) {
            Date productionDate = item.productionDate;
            UUID warehouseId = item.warehouseId;

            ProductInfo product = new ProductInfo(item.productId);
            // The flag depends only on the order id, so it is the same for every detail line.
            boolean enableStockTracking = SalesQueries.isOrderStockChecked(order.orderId);

            if (!order.voided && enableStockTracking) {
                if (product.deleted == 0) {
                    // YCKSL is reduced by the linked order detail's amountDue only when all of
                    // these hold: the bill is not voided, stock checking is on for the order, the
                    // product is not deleted, and the line points to an order detail.
                    if (!item.orderDetailId.equals(GuidHelper.emptyGuid())) {
                        OrderRepository orderQuery = new OrderRepository();
                        Settlement detail = orderQuery.loadOrderDetail(item.orderDetailId);

                        if (detail != null) {
                            DbUtils.executeWithArgs("UPDATE XS_KC SET YCKSL = YCKSL - ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?",
                                    new String[]{String.valueOf(detail.amountDue), product.productUuid().toString(), DateUtils.formatDate(item.productionDate), warehouseId.toString(), DateUtils.getTodayString()});
                        }
                    }
                }
            }

            // This statement is only used by the sale branch. An UPDATE with no matching row for
            // today changes nothing, so a sale never creates a stock row.
            String sql = "UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";

            // Sales add to the outbound quantity; returns take it back.
            if (order.billType != OrderType.TH.code && order.billType != OrderType.PSTH.code) {
                saveSale(item);

                if (!item.deliveryPlanId.equals(GuidHelper.emptyGuid())) {
                    // The delivery plan receives the quantity truncated to an int, with a zero
                    // amount. This mirrors the amount-only call used for visit records.
                    SalesQueries.returnStock(item.deliveryPlanId, item.quantity.intValue(), BigDecimal.ZERO);
                }

                if (product.deleted == 0) {
                    DbUtils.executeStatement(sql, new String[]{
                            ValueHelper.appendIntValue(item.quantity, new StringBuilder(), ""),
                            product.productUuid().toString(),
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

                    // Returns must always leave a trace. If today's row exists, its quantity is
                    // negated and added to CKSL. Otherwise a row is inserted with the negated
                    // quantity, so returning 5 gives CKSL −5 on a fresh row.
                    int stockCount = DbUtils.queryInt(
                            "SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?",
                            new String[]{product.productUuid().toString(), DateUtils.formatDate(productionDate), warehouseId.toString(), DateUtils.getTodayString()});

                    if (stockCount == 1) {
                        updateSql = "UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";
                        args = new String[]{
                                item.quantity.negate().toPlainString(),
                                product.productUuid().toString(),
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
                                product.productUuid().toString(),
                                DateUtils.formatDate(item.productionDate),
                                item.quantity.negate().toPlainString(),
                                DateUtils.getTodayString()
                        };
                    }

                    DbUtils.executeStatement(updateSql, args);
                }
            }

            // Bills of type ZDCXHH also draw down the customer's own stock and the exchange
            // history records.
            if (order.billType == OrderType.ZDCXHH.code) {
                SalesOrderService orderDao = new SalesOrderService();
                CustomerStock stock = CustomerStock.findByCustomerProductType(
                        order.customerId, item.brandId, item.productId, item.salesType);

                // If nothing is found under the line's product, the product's altProductId is
                // tried before the line is given up on.
                if (stock == null) {
                    stock = CustomerStock.findByCustomerProductType(
                            order.customerId, item.brandId, product.altProductId, item.salesType);
                }

                if (stock != null) {
                    // An exact match clears both quantity and amount. Otherwise the amount is
                    // recomputed from unitPrice times the remaining quantity. For example, 10 at
                    // 2.50 minus 3 leaves 7 and 17.50.
                    if (stock.quantity == item.quantity.intValue()) {
                        stock.quantity = 0;
                        stock.amount = BigDecimal.ZERO;
                    } else {
                        stock.quantity -= item.quantity.intValue();
                        stock.amount = stock.unitPrice.multiply(BigDecimal.valueOf(stock.quantity));
                    }
                    orderDao.updateStock(stock);
                }

                // The exchange records are touched only when the line carries an exchange id, the
                // session is paused, and the quantity is not zero.
                if (!item.exchangeId.equals(GuidHelper.emptyGuid()) && UserSession.isPaused) {
                    if (item.quantity.intValue() != 0) {
                        SalesDetail exchange = null;
                        Cursor cursor = DbUtils.rawQueryWithArgs("SELECT [Id],[HHZBID],[PPID],[CPID],[JE],[SL],[GSID],[CompanyGuid],[BZ],[CZRQ],[XSLX],[TZSL],[TZJE],[SYSL],[SYJE],[GXSJ],[sfzf]\n" +
                                        "FROM [XS_HHDDCBHis]\n" +
                                        " where id = ?",
                                new String[]{item.exchangeId.toString()});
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
                        cursor.close();

                        // The remaining quantity is clamped at zero when the line exceeds it. With
                        // 4 remaining and a line of 6, both quantity and amount become 0. With 10
                        // remaining and a line of 6, 4 remain and the line amount is subtracted.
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

                        PriceItem ppdETO = orderDao.loadHistory(exchange.mainId);

                        // The main history row gets the same clamp, comparing integer parts. For
                        // example, 3.9 remaining against 4 is treated as 3 < 4, so both values are
                        // zeroed.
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

        // Each settlement record is saved first and its balance adjusted afterwards. The prepay
        // balance is updated only while syncing, when the record has a batch id and is not
        // pending.
        for (SettlementRecord settlementRecord : order.settlementRecords) {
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

            adjustBalance(order, settlementRecord);
        }

        // The header is written after all lines and settlements, so a failure above leaves no
        // header to roll back separately.
        insertBillHeader(order);

        // Points are added only inside the session's date range. The value is converted to double.
        if (UserSession.isInDateRange()) {
            SalesQueries.addCustomerPoints(order.customerId, order.points.doubleValue());
        }
    }

    
    /**
     * This maps the bill to one XS_CKZB row and returns the result of DbUtils.insert. Booleans go
     * through ConvertUtils.boolToString. skrq is the current time, not the bill date. mobileid
     * comes from this device.
     */
    public final long insertBillHeader(Bill2 order) {
        ContentValues saleOrder = new ContentValues();
        saleOrder.put("ID", order.recordId.toString());
        saleOrder.put("GSID", order.companyId.toString());
        saleOrder.put("RKCKID", order.inWarehouseId.toString());
        saleOrder.put("CKCKID", order.outWarehouseId.toString());
        saleOrder.put("KHID", order.customerId.toString());
        saleOrder.put("YWYID", order.salesmanId.toString());
        saleOrder.put("CKLXID", order.billType);
        saleOrder.put("RQ", DateUtils.formatDateTime(order.billDate));
        saleOrder.put("CLID", order.clientId.toString());
        saleOrder.put("CZRID", order.operatorId.toString());
        saleOrder.put("CZR", order.operatorName);
        saleOrder.put("CKLXMC", order.typeName);
        saleOrder.put("DDZBID", order.orderId.toString());
        saleOrder.put("PRINTID", order.printId.toString());
        saleOrder.put("HJJE", order.totalAmount.toPlainString());
        saleOrder.put("KHJFXS", order.customerDiscount.toPlainString());
        saleOrder.put("JF", order.points.toPlainString());
        saleOrder.put("SKJE", order.paidAmount.toPlainString());
        saleOrder.put("SKFY", order.feeAmount.toPlainString());
        saleOrder.put("SKSKFS", order.settleMethod);
        saleOrder.put("sjk", order.cashAmount.toPlainString());
        saleOrder.put("YSK", order.creditAmount.toPlainString());
        saleOrder.put("ML", order.grossProfit.toPlainString());
        saleOrder.put("KHYE", order.customerBalance.toPlainString());
        saleOrder.put("JSKHID", order.settlementCustomerId.toString());
        saleOrder.put("ywycbje", order.salesmanCostTotal.toPlainString());
        saleOrder.put("BZ", order.remark);
        saleOrder.put("mobileid", DeviceUtils.getDeviceId2());
        saleOrder.put("skfs", order.payMethod);
        saleOrder.put("skrq", DateUtils.getNowDateTime());
        saleOrder.put("psywyid", order.assistantId.toString());
        saleOrder.put("djlx", order.docType);
        saleOrder.put("gcywyid", order.followSalesmanId.toString());
        saleOrder.put("djly", order.docSource);
        saleOrder.put("SFYZP", ConvertUtils.boolToString(order.hasPhoto));
        saleOrder.put("SFYCX", ConvertUtils.boolToString(order.hasCx));
        saleOrder.put("SFYTJ", ConvertUtils.boolToString(order.hasTj));
        saleOrder.put("SFBJ", ConvertUtils.boolToString(order.isBj));
        saleOrder.put("SFYXY", ConvertUtils.boolToString(order.hasXy));
        saleOrder.put("sfsc", ConvertUtils.boolToString(order.synced));
        saleOrder.put("hcdid", order.hcdId.toString());
        saleOrder.put("ckdh", order.outboundNo);
        saleOrder.put("ShortUrlKey", order.shortUrlKey);

        return DbUtils.insert("XS_CKZB", saleOrder);
    }

    
    /**
     * Voided bills are left unchanged. Otherwise the order's warehouse items are deleted and the
     * order state is set to FH at the current time.
     */
    public final void reverseBill(Bill2 order) {
        if (!order.voided) {
            SalesQueries.deleteWarehouseItems(order.orderId);
            SalesQueries.updateOrderStatus(order.orderId, DateUtils.now(), OrderState.FH.code, true);
        }
    }

    
    /**
     * The header and details are written before any stock check. If a check throws, those rows
     * stay unless the caller's transaction rolls back. Only the first user row found is read, and
     * from it only user_config is kept.
     */
    public final void checkAndDeductStock(Bill2 order) throws Exception {
        insertBillHeader(order);
        saveAll(order.details);

        PriceOption priceOption = new PriceOption();
        priceOption.userId = UserSession.userId;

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
                new String[]{priceOption.userId.toString()});

        try {
            while (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("Name"));
                priceOption.userConfig = cursor.getString(cursor.getColumnIndex("user_config"));
                ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("yhzid")));
                break;
            }
        } finally {
            cursor.close();
        }

        // When the price option is disabled, the bill stays saved but no stock is checked or
        // deducted.
        if (!priceOption.isEnabled()) {
            return;
        }

        for (SalesDetail2 line : order.details) {
            // With company info, the exact batch matching the line's production date is used.
            // Without it, stock is taken across today's batches for the product in the warehouse.
            boolean hasInventoryCount = UserSession.hasCompanyInfo;

            if (hasInventoryCount) {
                UUID warehouseId = order.outWarehouseId;
                UUID productId = line.productId;
                Date stockDate = line.productionDate;
                BigDecimal requestedAmount = line.quantity;

                StockDao stockDao = new StockDao();
                Settlement2 stock = stockDao.findStock(warehouseId, productId, stockDate);

                if (stock == null) {
                    ProductInfo product = new ProductInfo(productId);
                    throw new Exception(product.name + "，" + product.standard + "，" + DateUtils.formatDate(product.inventoryDate) + "无库存。");
                }

                // paidAmount is the quantity available in the batch. Requesting more than it holds
                // throws, and the customer mode message also shows both quantities.
                if (stock.paidAmount.compareTo(requestedAmount) < 0) {
                    ProductInfo product = new ProductInfo(productId);
                    if (UserSession.isCustomerMode) {
                        throw new Exception(product.name + "，" + product.standard + "，" + DateUtils.formatDate(product.inventoryDate) + "库存不足。要货申请：" + product.formatQuantity(requestedAmount.intValue()) + "，库存：" + product.formatQuantity(stock.paidAmount.intValue()));
                    } else {
                        throw new Exception(product.name + "，" + product.standard + "，" + DateUtils.formatDate(product.inventoryDate) + "库存不足。");
                    }
                }

                ProductInfo product = new ProductInfo(productId);
                // totalAmount records what this line took, and remark holds the formatted
                // remainder.
                stock.totalAmount = requestedAmount;
                stock.paidAmount = stock.paidAmount.subtract(requestedAmount);
                stock.remark = product.formatQuantity(stock.paidAmount.intValue());
                stockDao.updateStock(stock);
            } else {
                UUID warehouseId = order.outWarehouseId;
                UUID productId = line.productId;
                BigDecimal requestedAmount = line.quantity;

                StockDao stockDao = new StockDao();
                BigDecimal inventoryAmount =
                        DbUtils.queryDecimal("SELECT sum(KYKC) kykc FROM [XS_KC] Where ckid = ? and cpid = ?" +
                                        "and rq = ? order by kykc desc", new String[]{warehouseId.toString(),
                                productId.toString(), DateUtils.formatDate(DateUtils.now())});

                ProductInfo product = new ProductInfo(productId);
                // A total of zero gives a "no stock" message in customer mode and an
                // "insufficient" message otherwise.
                if (inventoryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    if (UserSession.isCustomerMode) {
                        throw new Exception(product.name + "，" + product.standard + "，" + DateUtils.formatDate(product.inventoryDate) + "无库存。");
                    } else {
                        throw new Exception(product.name + "，" + product.standard + "，" + DateUtils.formatDate(product.inventoryDate) + "库存不足。");
                    }
                }

                if (inventoryAmount.compareTo(requestedAmount) < 0) {
                    if (UserSession.isCustomerMode) {
                        throw new Exception(product.name + "，" + product.standard + "，" + DateUtils.formatDate(product.inventoryDate) + "库存不足。要货申请：" + product.formatQuantity(requestedAmount.intValue()) + "，库存：" + product.formatQuantity(inventoryAmount.intValue()));
                    } else {
                        throw new Exception(product.name + "，" + product.standard + "，" + DateUtils.formatDate(product.inventoryDate) + "库存不足。");
                    }
                }

                // Batches are consumed in the order findRecentStocks returns them. For example, a
                // request of 8 against batches of 5 and 6 empties the first (taking 5) and leaves
                // 3 in the second (taking 3).
                ArrayList<Settlement2> stocks = stockDao.findRecentStocks(warehouseId, productId);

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
                        stock.remark = "";
                        stockDao.updateStock(stock);
                    }

                    // The loop stops as soon as the request is covered, so later batches are
                    // untouched.
                    if (requestedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
            }
        }
    }
}
