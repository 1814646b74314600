package app.sales.query;

import app.config.OrderType;
import app.config.Product2;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.sales.Bill2;
import app.sales.SalesDetail2;
import app.sales.Settlement;
import app.sales.SettlementRecord;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/**
 * Posts a sales bill to the local store: writes each detail line, moves warehouse stock, draws
 * down customer ordered-goods balances, then writes settlements, the bill header and customer
 * points. Any failure is rethrown unchecked, so a partial pass may already have written rows.
 */
public class SaleOrderService {

    /**
     * Details are handled one at a time in list order. Checks run per line, so an exception on a
     * later line leaves earlier lines already saved and their stock already moved.
     */
    public final void deductStock2(Bill2 bill) {
        try {
            Iterator<SalesDetail2> it = bill.details.iterator();
            int detailIndex = 0;
            while (it.hasNext()) {
                SalesDetail2 salesDetail2 = it.next();
                BigDecimal quantity = salesDetail2.kcsl;
                BigDecimal price = salesDetail2.price;
                BigDecimal je = salesDetail2.je;
                int saleType = salesDetail2.saleType;
                BigDecimal fkcskc = salesDetail2.fkcskc;
                BigDecimal fkcsje = salesDetail2.fkcsje;
                UUID dhid = salesDetail2.dhid;
                String psbz = salesDetail2.psbz;
                Date productionDate = salesDetail2.productionDate;
                UUID warehouseId = salesDetail2.warehouseId;
                Product2 product2 = new Product2(salesDetail2.productId);
                String warehouseName = "";
                // Only a warehouse id that matches none of the session's company, salesman or
                // division ids is checked further. For a sale it is always rejected; for a return
                // it must be bound to the user or be the empty id.
                if (!warehouseId.equals(UserSession.companyId) && !warehouseId.equals(UserSession.salesmanId) && !warehouseId.equals(UserSession.divisionId)) {
                    int billType = bill.billType;
                    if (billType != OrderType.TH.code && billType != OrderType.PSTH.code) {
                        // The warehouse name is looked up only to make the message readable. When
                        // the row is missing, the raw id is shown instead.
                        Row warehouseRow = SalesQueries.findWarehouse(warehouseId);
                        if (warehouseRow != null) {
                            warehouseName = warehouseRow.getString(warehouseRow.table.indexOf("ckmc"));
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
                    // This branch is reached only for return bills (TH or PSTH), since every other
                    // bill type has already thrown above.
                    if (!SalesRepository.isWarehouseBound(warehouseId) && !warehouseId.equals(GuidHelper.emptyGuid())) {
                        Row warehouseRow = SalesQueries.findWarehouse(warehouseId);
                        if (warehouseRow != null) {
                            warehouseName = warehouseRow.getString(warehouseRow.table.indexOf("ckmc"));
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
                int fjbbz = salesDetail2.fjbbz;
                // An empty warehouse id is always fatal. The message says "outbound" for sales and
                // "inbound" for returns.
                if (warehouseId.equals(GuidHelper.emptyGuid())) {
                    int billType = bill.billType;
                    if (billType != OrderType.TH.code && billType != OrderType.PSTH.code) {
                        throw new RuntimeException("出库仓库为空，请退出之后重新进入销售。");
                    }
                    throw new RuntimeException("入库仓库为空，请退出之后重新进入销售。");
                }
                boolean isOrderStockChecked = SalesQueries.isOrderStockChecked(bill.orderId);
                // When the linked order already reserved stock (YCKSL) for this line, the
                // reservation is released first. This stops the availability sums below from
                // counting the same goods twice.
                if (!bill.skipCheck && isOrderStockChecked && product2.stockFlag == 0 && !salesDetail2.orderDetailId.equals(GuidHelper.emptyGuid())) {
                    Settlement fhd = new OrderRepository().loadOrderDetail(salesDetail2.orderDetailId);
                    if (fhd != null) {
                        DbUtils.executeWithArgs("UPDATE XS_KC SET YCKSL = YCKSL - ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?", new String[]{String.valueOf(fhd.fhsl), product2.getId().toString(), DateUtils.formatDate(salesDetail2.productionDate), warehouseId.toString(), DateUtils.getTodayString()});
                    }
                }
                // Quantity exceeding the available stock; only computed for stock-tracked products
                BigDecimal shortage = BigDecimal.ZERO;
                int checkBillType = bill.billType;
                boolean isReturnBill = checkBillType == OrderType.TH.code || checkBillType == OrderType.PSTH.code;
                // For returns this check runs only when skipCheck is set. The available figure
                // sums today's rows across all production dates for this product and warehouse,
                // and counts only rows with positive stock.
                if ((!isReturnBill || bill.skipCheck) && product2.stockFlag == 0) {
                    Row stockRow = DbUtils.queryHelper("SELECT SUM(KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) KC,CP.CPMC, CP.GGXH FROM XS_KC KC inner join xs_cpda CP ON CP.ID = KC.CPID WHERE KC.CPID = ? AND KC.CKID = ? AND KC.RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ", new String[]{product2.getId().toString(), warehouseId.toString(), DateUtils.getTodayString()}).getTable(0).rows.get(0);
                    BigDecimal available = ConvertUtils.toBigDecimalOrZero((Object) stockRow.getString(stockRow.table.indexOf("KC")));
                    // Oversell is rejected only outside salesman mode and never for TH. In
                    // salesman mode the excess is kept as shortage and fed into a filler batch
                    // below.
                    if (quantity.compareTo(BigDecimal.ZERO) != 0 && quantity.compareTo(available) > 0 && !UserSession.isSalesmanMode && bill.billType != OrderType.TH.code) {
                        throw new RuntimeException(ValueHelper.appendDecimal(new StringBuilder().append(product2.name).append("(").append(product2.spec).append(")的销售数量为：").append(quantity).append("可用库存为："), available, ",不能进行销售"));
                    }
                    // A negative value means stock is left over. Example: selling 12 against 10
                    // available gives a shortage of 2.
                    shortage = quantity.subtract(available);
                }
                int billType = bill.billType;
                if (billType != OrderType.TH.code && billType != OrderType.PSTH.code) {
                    // The batch split is used only when the line's own production-date row cannot
                    // cover the quantity. Otherwise the whole line is taken from that single row
                    // in the else branch. The comparison truncates the quantity to int.
                    if (DbUtils.queryInt("SELECT (ZRKC + RKSL - CKSL + TZSL - ycksl) FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ =? AND SCRQ = ? ", new String[]{product2.getId().toString(), warehouseId.toString(), DateUtils.getTodayString(), DateUtils.format2(productionDate, "yyyy-MM-dd")}) < quantity.intValue() && product2.stockFlag != 1) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        String str6 = " SELECT * FROM ( SELECT GSID,CKID, CPID, SCRQ, ZRKC,  RKSL, CKSL, TZSL, RQ, (ZRKC + RKSL - CKSL + TZSL-ycksl) KYKC FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ";
                        arrayList.add(product2.getId().toString());
                        arrayList.add(warehouseId.toString());
                        arrayList.add(DateUtils.getTodayString());
                        // In salesman mode, two kinds of synthetic batches dated 2000-01-01 are
                        // unioned in. The first stands in for a product with no XS_KC row today,
                        // with 1000000.00 available. The second supplies exactly the shortage, so
                        // the loop can always cover the quantity. The bind values are appended in
                        // the same order as the placeholders.
                        if (UserSession.isSalesmanMode) {
                            str6 = ValueHelper.concatStrings(" SELECT * FROM ( SELECT GSID,CKID, CPID, SCRQ, ZRKC,  RKSL, CKSL, TZSL, RQ, (ZRKC + RKSL - CKSL + TZSL-ycksl) KYKC FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ", "UNION ALL SELECT  ? GSID, ? CKID,ID CPID, '2000-01-01' SCRQ, 0 ZRKC,  0 RKSL, 0 CKSL, 0 TZSL, ? RQ, 1000000.00 KYKC FROM XS_CPDA WHERE ID = ? AND ID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? ) ");
                            arrayList.add(bill.branchId.toString());
                            arrayList.add(warehouseId.toString());
                            arrayList.add(DateUtils.getTodayString());
                            arrayList.add(product2.getId().toString());
                            arrayList.add(warehouseId.toString());
                            arrayList.add(DateUtils.getTodayString());
                            if (shortage.intValue() > 0) {
                                str6 = ValueHelper.concatStrings(str6, " UNION ALL SELECT  ? GSID, ? CKID,ID CPID, '2000-01-01' SCRQ, 0 ZRKC,  0 RKSL, 0 CKSL, 0 TZSL, ? RQ, ? KYKC FROM XS_CPDA WHERE ID = ? ");
                                arrayList.add(bill.branchId.toString());
                                arrayList.add(warehouseId.toString());
                                arrayList.add(DateUtils.getTodayString());
                                arrayList.add(String.valueOf(shortage));
                                arrayList.add(product2.getId().toString());
                            }
                        }
                        StringBuilder newBuilder;
                        String orderClause;
                        // The reportDays setting picks the order batches are used in: oldest
                        // production date first when it is 1501, newest first for any other value.
                        if (UserSession.reportDays == 1501) {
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
                            // Each batch gives at most what is still unallocated. Example: 7
                            // remaining against batches of 5 and 4 takes 5, then 2.
                            BigDecimal decimal = next.getDecimal(next.table.indexOf("KYKC"), -1);
                            if (decimal.compareTo(remaining) > 0) {
                                decimal = remaining;
                            }
                            // Each split line gets a fresh id seeded from the current time plus
                            // (detailIndex + 10) seconds, so lines from different details get
                            // different seeds. The same detail object is changed and saved once
                            // per batch.
                            UUID lineId = GuidHelper.newGuid(DateUtils.addSeconds(new Date(), detailIndex + 10));
                            // The amount is recomputed per batch at the unit price and scaled to 2
                            // decimals. Example: 3 × 2.50 = 7.50.
                            BigDecimal lineAmount = NumberUtils.scaleDecimal(decimal.multiply(price), 2);
                            salesDetail2.id = lineId;
                            salesDetail2.productionDate = next.getDate(next.table.indexOf("SCRQ"));
                            salesDetail2.printDate = next.getDate(next.table.indexOf("SCRQ"));
                            salesDetail2.kcsl = decimal;
                            salesDetail2.je = lineAmount;
                            BigDecimal points;
                            if (UserSession.isInDateRange() && price.compareTo(BigDecimal.ZERO) != 0 && lineAmount.compareTo(BigDecimal.ZERO) != 0) {
                                // Points are fkcskc per unit plus fkcsje per unit of amount.
                                // Example: with qty 2, price 5, fkcskc 1 and fkcsje 0.1, points =
                                // 2 + 1 = 3.
                                points = fkcskc.multiply(new BigDecimal("" + decimal)).add(fkcsje.multiply(new BigDecimal("" + decimal).multiply(new BigDecimal("" + price))));
                            } else {
                                points = BigDecimal.ZERO;
                            }
                            salesDetail2.jfsl = points.setScale(2);
                            // Split the quantity into large, middle and small units
                            if (fjbbz != 0) {
                                salesDetail2.fl2 = fjbbz == 1 ? decimal.divide(product2.unitFactor, 8, 4) : BigDecimal.ZERO;
                                salesDetail2.fl0 = fjbbz == 2 ? decimal.divide(BigDecimal.valueOf(product2.unitDivisor), 8, 4) : BigDecimal.ZERO;
                                salesDetail2.fl1 = fjbbz == 3 ? decimal : BigDecimal.ZERO;
                            } else if (product2.unitFactor.intValue() != 1) {
                                // Integer division truncates any fraction of the quantity. A
                                // unitFactor of 0 passes the != 1 test and would throw here before
                                // reaching the zero check below.
                                int intValue2 = decimal.intValue() / product2.unitFactor.intValue();
                                int subtractScaledInt;
                                if (product2.unitFactor.compareTo(BigDecimal.ZERO) == 0) {
                                    subtractScaledInt = 0;
                                } else {
                                    subtractScaledInt = ValueHelper.subtractScaledInt(product2.unitFactor, intValue2, decimal.intValue()) / product2.unitDivisor;
                                }
                                int intValue3 = ValueHelper.subtractScaledInt(product2.unitFactor, intValue2, decimal.intValue()) - product2.unitDivisor * subtractScaledInt;
                                salesDetail2.fl2 = BigDecimal.valueOf(intValue2);
                                salesDetail2.fl0 = BigDecimal.valueOf(subtractScaledInt);
                                salesDetail2.fl1 = BigDecimal.valueOf(intValue3);
                            } else {
                                salesDetail2.fl0 = salesDetail2.fl2 = BigDecimal.ZERO;
                                salesDetail2.fl1 = decimal;
                            }
                            // A batch that truncates to zero units is neither saved nor credited
                            // back to fkxj.
                            if (decimal.intValue() != 0) {
                                saveSale(salesDetail2);
                                if (!salesDetail2.fkxj.equals(GuidHelper.emptyGuid())) {
                                    SalesQueries.returnStockForced(salesDetail2.fkxj, decimal.intValue(), BigDecimal.ZERO, false);
                                }
                            }
                            // This tests the remaining quantity before this batch is subtracted,
                            // so every batch taken in the loop is posted as outbound. When no row
                            // exists for that date, a new row is inserted with production date
                            // 2000-01-01.
                            if (remaining.intValue() > 0) {
                                String[] strArr2;
                                String str4;
                                if (DbUtils.queryInt(" SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ? AND CKID = ?AND RQ = ?", new String[]{product2.getId().toString(), next.getString(next.table.indexOf("SCRQ")), warehouseId.toString(), DateUtils.getTodayString()}) == 1) {
                                    strArr2 = new String[]{String.valueOf(decimal), product2.getId().toString(), next.getString(next.table.indexOf("SCRQ")), warehouseId.toString(), DateUtils.getTodayString()};
                                    str4 = " UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ?AND SCRQ = ? AND CKID = ? AND RQ = ?";
                                } else {
                                    strArr2 = new String[]{GuidHelper.generateGuidNow().toString(), DateUtils.getTodayString(), bill.branchId.toString(), warehouseId.toString(), product2.getId().toString(), String.valueOf(decimal)};
                                    str4 = " INSERT INTO XS_KC(ID, RQ, GSID, CKID, CPID, SCRQ, CKSL) VALUES(?, ?,?, ?, ?, '2000-01-01', ?) ";
                                }
                                DbUtils.executeStatement(str4, strArr2);
                            }
                            remaining = remaining.subtract(decimal);
                        }
                        // Leftover quantity means the batches could not cover the sale, and the
                        // whole bill fails. This happens only outside salesman mode or when no
                        // filler batch applied.
                        if (remaining.intValue() > 0) {
                            throw new RuntimeException("冲减库存失败");
                        }
                    } else {
                        saveSale(salesDetail2);
                        if (!salesDetail2.fkxj.equals(GuidHelper.emptyGuid())) {
                            SalesQueries.returnStockForced(salesDetail2.fkxj, quantity.intValue(), BigDecimal.ZERO, false);
                        }
                        if (product2.stockFlag == 0) {
                            DbUtils.executeStatement("UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?", new String[]{String.valueOf(quantity), product2.getId().toString(), DateUtils.format2(productionDate, "yyyy-MM-dd"), warehouseId.toString(), DateUtils.getTodayString()});
                        }
                    }
                } else {
                    // Returns post stock as a negative outbound quantity (CKSL) on the line's
                    // production date. An existing row is updated, otherwise a new row is
                    // inserted.
                    String str5 = "UPDATE XS_KC SET CKSL = CKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";
                    saveSale(salesDetail2);
                    if (product2.stockFlag == 0) {
                        String[] strArr;
                        if (DbUtils.queryInt("SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?", new String[]{product2.getId().toString(), DateUtils.formatDate(productionDate), warehouseId.toString(), DateUtils.getTodayString()}) == 1) {
                            strArr = new String[]{salesDetail2.kcsl.negate().toPlainString(), product2.getId().toString(), DateUtils.formatDate(salesDetail2.productionDate), warehouseId.toString(), DateUtils.getTodayString()};
                        } else {
                            strArr = new String[]{GuidHelper.generateGuidNow().toString(), bill.branchId.toString(), warehouseId.toString(), product2.getId().toString(), DateUtils.formatDate(salesDetail2.productionDate), salesDetail2.kcsl.negate().toPlainString(), DateUtils.getTodayString()};
                            str5 = "INSERT INTO XS_KC(ID, GSID, CKID, CPID, SCRQ, CKSL, RQ) VALUES(?, ?, ?, ?, ?, ?,?)";
                        }
                        DbUtils.executeStatement(str5, strArr);
                    }
                }
                // Counted only after the stock is posted, so it offsets the id timestamps of the
                // next detail.
                detailIndex++;
                // ZDCXHH bills consume the customer's ordered-goods balance (xs_khdhkc) for this
                // brand, product and sale type. A missing row counts as a zero balance.
                if (bill.billType == OrderType.ZDCXHH.code) {
                    ResultSet queryHelper = DbUtils.queryHelper(" select sl,je from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                    int orderedQuantity;
                    double orderedAmount;
                    if (queryHelper.getTable(0).getRowCount() > 0) {
                        Row slRow = queryHelper.getTable(0).rows.get(0);
                        orderedQuantity = slRow.getInt(slRow.table.indexOf("sl"));
                        Row jeRow = queryHelper.getTable(0).rows.get(0);
                        orderedAmount = jeRow.getDouble(jeRow.table.indexOf("je"), -1);
                    } else {
                        orderedAmount = 0.0d;
                        orderedQuantity = 0;
                    }
                    BigDecimal batchQuantity;
                    // When the balance exceeds the sale, it is reduced by the sale's quantity and
                    // amount. When the sale is larger, the balance is zeroed and the excess is
                    // taken from the linked product's balance.
                    if (orderedQuantity > quantity.intValue()) {
                        DbUtils.executeStatement("update xs_khdhkc set sl= ?,je = ? where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{String.valueOf(orderedQuantity - quantity.intValue()), String.valueOf(orderedAmount - je.doubleValue()), bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                        batchQuantity = quantity;
                    } else if (orderedQuantity != quantity.intValue()) {
                        DbUtils.executeStatement("update xs_khdhkc set sl= 0 ,je = 0 where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                        batchQuantity = quantity.subtract(BigDecimal.valueOf(orderedQuantity));
                        // The rest is taken from the linked product's ordered stock
                        ResultSet queryHelper2 = DbUtils.queryHelper(" select sl,je from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.linkedProductId.toString(), String.valueOf(saleType)});
                        if (queryHelper2.getTable(0).getRowCount() <= 0) {
                            Product2 product22 = new Product2(product2.linkedProductId);
                            throw new Exception(ValueHelper.appendTwoReturn(new StringBuilder(), product22.name, "订还货库存不足，冲减失败！"));
                        }
                        Row linkedSlRow = queryHelper2.getTable(0).rows.get(0);
                        int linkedQuantity = linkedSlRow.getInt(linkedSlRow.table.indexOf("sl"));
                        Row linkedJeRow = queryHelper2.getTable(0).rows.get(0);
                        double linkedAmount = linkedJeRow.getDouble(linkedJeRow.table.indexOf("je"), -1);
                        String[] linkedArgs = new String[6];
                        linkedArgs[0] = String.valueOf(linkedQuantity - batchQuantity.intValue());
                        // The linked product's amount is reduced at its average unit value.
                        // Example: 10 units worth 50 with 4 taken gives 50 − 5 × 4 = 30. A linked
                        // quantity of 0 makes this double division yield NaN or Infinity.
                        linkedArgs[1] = String.valueOf(linkedAmount - linkedAmount / (double) linkedQuantity * (double) batchQuantity.intValue());
                        linkedArgs[2] = bill.customerId.toString();
                        linkedArgs[3] = salesDetail2.brandId.toString();
                        linkedArgs[4] = product2.linkedProductId.toString();
                        linkedArgs[5] = String.valueOf(saleType);
                        DbUtils.executeStatement("update xs_khdhkc set sl= ?,je = ? where khid = ? and ppid = ? and cpid = ? and xslx = ? ", linkedArgs);
                    } else {
                        DbUtils.executeStatement("update xs_khdhkc set sl= 0 ,je = 0 where khid = ? and ppid = ? and cpid = ? and xslx = ? ", new String[]{bill.customerId.toString(), salesDetail2.brandId.toString(), product2.productId.toString(), String.valueOf(saleType)});
                        batchQuantity = quantity;
                    }
                    // The order batch is drawn down only in paused mode and for a nonzero
                    // quantity. Its failure is wrapped with the batch label psbz.
                    if (!dhid.equals(GuidHelper.emptyGuid()) && UserSession.isPaused) {
                        try {
                            if (quantity.intValue() != 0) {
                                Row batchRow = SalesQueries.deductRemainingStock(dhid, new BigDecimal("" + batchQuantity), new BigDecimal("" + je));
                                SalesQueries.deductOrderBalance(batchRow.getUuid(batchRow.table.indexOf("hhzbid")), new BigDecimal("" + batchQuantity), new BigDecimal("" + je));
                            }
                        } catch (Exception e) {
                            throw new Exception(ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilderThree("冲减订还货批次【", psbz, "】时出错！")));
                        }
                    }
                }
            }
            // Settlements are written only after every detail line succeeded. The header comes
            // after them, and customer points are added last from the bill total.
            for (SettlementRecord hhje : bill.settlements) {
                saveReceivable(bill, hhje);
                if (UserSession.isSyncing && !hhje.receivableBatchId.equals(GuidHelper.emptyGuid()) && !hhje.isPatternLock) {
                    SalesQueries.updatePrepayBalance(hhje.receivableBatchId, hhje.kysz);
                }
                adjustBalance(bill, hhje);
            }
            insertBillHeader(bill);
            if (UserSession.isInDateRange()) {
                SalesQueries.addCustomerPoints(bill.customerId, bill.totalAmount.doubleValue());
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

}
