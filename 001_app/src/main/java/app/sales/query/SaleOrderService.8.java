package app.sales.query;

import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.config.OrderType;
import app.config.SettlementType;
import app.config.UserSession;
import app.sales.Bill2;
import app.sales.SettlementRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Splits payment amounts on sale rows. Only sale types (XS, CLXS, PSXS) and return types (TH,
 * PSTH) move amounts; any other order type records a settlement with zero amounts.
 */
public class SaleOrderService {

    // Splits the amount of each detail row across the amounts of its sale row,
    // adds the results to the totals and a settlement record to the bill.
    public final void splitPayment(
        UUID settleType, Table table, HashMap<UUID, Row> salesMap,
        HashMap<UUID, Table> paymentMap,
        OrderType orderType,
        Row mainRow,
        SettlementType settlementType,
        PaymentSplit.Totals totalObj,
        BigDecimal feeRate, // 扣率
        BigDecimal surplusAmount,
        BigDecimal settleAmount,
        Bill2 tradeItem
    ) {
        // Each detail row is handled on its own. The running fee budget in surplus carries over
        // from one row to the next, so the order of the rows decides which of them gets its fee
        // capped.
        Iterator<Row> it = table.rows.iterator();
        BigDecimal surplus = surplusAmount;
        BigDecimal payAmount = settleAmount;
        while (it.hasNext()) {
            Row detailRow = it.next();
            BigDecimal prepaid = BigDecimal.ZERO;
            // A detail row whose ppid has no entry in salesMap is skipped. It adds no record and
            // changes no totals.
            Row row = salesMap.get(detailRow.getUuid(detailRow.table.getFieldIndex("ppid")));
            if (row == null) {
                continue;
            }
            // On the sale side the zwys flag is kept only when the payment is negative. On the
            // return side it is kept only when the payment is positive. Otherwise the record is
            // written with zwys false.
            boolean zwys = row.getBoolean("zwys");
            boolean zwysResult = false;
            BigDecimal received;
            BigDecimal receivable;
            BigDecimal discount;
            BigDecimal swipe;
            BigDecimal fee;
            // On the sale side the sign of fhje is kept throughout, so every bucket carries the
            // sign of the payment.
            if (orderType == OrderType.XS || orderType == OrderType.CLXS || orderType == OrderType.PSXS) {
                prepaid = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                BigDecimal ysjeAmount = row.getDecimal(row.table.getFieldIndex("ysje"), -1);
                received = row.getDecimal(row.table.getFieldIndex("ssje"), -1);
                swipe = row.getDecimal(row.table.getFieldIndex("swipeAmount"), -1);
                BigDecimal yhjeAmount = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
                payAmount = detailRow.getDecimal(detailRow.table.getFieldIndex("fhje"), -1);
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

                // Each bucket covers what it can of the remaining amount. If it can cover all of
                // it, the leftover is written back to the row and the later buckets get zero. If
                // not, it is written back as "0.00" and the remainder moves to the next bucket.
                // Example: pay 100, ssje 30, swipe 50, syppye 40 gives ssje "0.00", rest 70,
                // swipeAmount "0.00", afterSwipe 20, syppye "20.00", prepaid 20.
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
                        // Rounding payAmount to 2 places first keeps rest in line with the 2-place
                        // strings written back to the row.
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
                                // From here discount holds the remainder still to cover, not a
                                // discount amount. It is reassigned to the part actually taken
                                // from yhje before it is used.
                                discount = afterSwipe.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                                // On this branch discount keeps the remainder covered by yhje.
                                if (yhjeAmount.abs().compareTo(discount.abs()) >= 0) {
                                    String discountStr = yhjeAmount.subtract(discount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                    row.values[row.table.getFieldIndex("yhje")] = discountStr;
                                    receivable = BigDecimal.ZERO;
                                } else {
                                    if (yhjeAmount.compareTo(BigDecimal.ZERO) != 0) {
                                        row.values[row.table.getFieldIndex("yhje")] = "0.00";
                                    }
                                    // In YinSKKH mode receivable takes whatever is left, even
                                    // beyond ysje, so ysje can be written back with a sign flipped
                                    // past zero.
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
                    // Unlike the YinSKKH path, payAmount is not rounded before the subtraction
                    // here.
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
                                // Here received is the part ysje could not cover. Because ysje is
                                // fully used, the value written back is ysje minus that overflow.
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
                // surplus is the fee budget left for the main row. A fee at or above it is capped
                // to the budget, the budget drops to zero and swipeFee is written as "0.00".
                // Otherwise the remaining budget, not the fee, is what goes into swipeFee.
                // Example: surplus 10 and fee 3 writes "7".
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
                // The totals fields are filled crosswise: received goes to discount, swipe to
                // receivable, discount to balance, and receivable to tax. The return branch uses
                // the same mapping.
                totalObj.netAmount = totalObj.netAmount.add(swipeFee);
                totalObj.discount = totalObj.discount.add(received);
                totalObj.receivable = totalObj.receivable.add(swipe);
                totalObj.openingBalance = totalObj.openingBalance.add(prepaid);
                totalObj.balance = totalObj.balance.add(discount);
                totalObj.tax = totalObj.tax.add(receivable);
                fee = swipeFee;
                zwys = zwysResult;
            } else if (orderType == OrderType.TH || orderType == OrderType.PSTH) {
                // On the return side the buckets run on absolute values and the payment sign is
                // put back afterwards.
                BigDecimal ysjeAmount = row.getDecimal(row.table.getFieldIndex("ysje"), -1);
                BigDecimal ssjeAmount = row.getDecimal(row.table.getFieldIndex("ssje"), -1);
                BigDecimal yhjeAmount = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
                BigDecimal syppyeAmount = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                BigDecimal swipeValue = row.getDecimal(row.table.getFieldIndex("swipeAmount"), -1);
                payAmount = detailRow.getDecimal(detailRow.table.getFieldIndex("fhje"), -1);
                // A positive fhje counts as the reverse direction for a return.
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
                        // Unlike the sale path, every bucket that is passed is written as "0.00",
                        // even one that was already zero.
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
                                    // In YinSKKH mode receivable absorbs whatever remains, with no
                                    // fallback to ssje.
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
                                // Here received is the part ysje could not cover, using absolute
                                // values.
                                received = afterDiscount.subtract(receivable).setScale(2, RoundingMode.HALF_UP);
                                String receivedStr = receivable.subtract(received).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                row.values[row.table.getFieldIndex("ssje")] = receivedStr;
                            }
                        }
                    }
                }
                // Restores the sign of a negative payment before the totals, so the returns bucket
                // amounts carry the payment's sign.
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
                fee = swipeFee.negate();
                totalObj.netAmount = totalObj.netAmount.add(fee);
                zwys = zwysResult;
            } else {
                received = BigDecimal.ZERO;
                receivable = BigDecimal.ZERO;
                discount = BigDecimal.ZERO;
                swipe = BigDecimal.ZERO;
                fee = BigDecimal.ZERO;
            }

            // A batch id is generated only for zwys rows while syncing. All others get the empty
            // guid.
            UUID batchId = zwys && UserSession.isSyncing
                    ? GuidHelper.generateGuidAt(DateUtils.now())
                    : GuidHelper.emptyGuid();
            // For zwys rows the record stores receivable as a positive amount, while the detail
            // row keeps the signed value.
            BigDecimal receivableValue = zwys ? receivable.abs() : receivable;

            // totalObj.rowLimit is passed into the int slot that buildDetail puts in swipeType.
            SettlementRecord record = buildDetail(settleType, detailRow.getUuid(detailRow.table.getFieldIndex("ppid")),
                    payAmount, received, receivableValue, prepaid,
                    discount, batchId, totalObj.rowLimit, swipe, fee, zwys);
            tradeItem.records.add(record);
            detailRow.setDecimal("syppye", prepaid);
            detailRow.setDecimal("ysje", receivable);
            detailRow.values[detailRow.table.getFieldIndex("zwys")] = ConvertUtils.boolToString(zwys);

            // These flags are only ever set to 1 here and never cleared, so once any row has a
            // nonzero amount the flag stays set.
            if (receivable.compareTo(BigDecimal.ZERO) != 0) {
                totalObj.status = 1;
            }
            if (prepaid.compareTo(BigDecimal.ZERO) != 0) {
                totalObj.pageIndex = 1;
            }
            if (received.compareTo(BigDecimal.ZERO) != 0) {
                totalObj.sortOrder = 1;
            }
            // Prepaid is split further only while syncing, using the payment table for this ppid.
            // The table lookup may be null.
            if (UserSession.isSyncing && prepaid.compareTo(BigDecimal.ZERO) != 0) {
                allocateAmount(detailRow.getUuid(detailRow.table.getFieldIndex("ppid")), settleType, payAmount, prepaid,
                        paymentMap.get(detailRow.getUuid(detailRow.table.getFieldIndex("ppid"))), tradeItem);
            }
        }
    }

    /**
     * Builds an unsettled record with a fresh id. The parameters are copied positionally into
     * fields whose names differ from them, so callers must match the order, not the names.
     */
    public final SettlementRecord buildDetail(
        UUID billNumber, UUID stockId, BigDecimal stockCode,
        BigDecimal purchaseAmount, BigDecimal body, BigDecimal businessId,
        BigDecimal jjsl, UUID review,
        int isReject,
        BigDecimal badWeight, BigDecimal amount, boolean zwmx
    ) {
        SettlementRecord item = new SettlementRecord();
        item.recordId = GuidHelper.generateGuidNow();
        item.amount = billNumber;
        item.warehouseId = stockId;
        item.batchId = stockCode;
        item.totalAmount = purchaseAmount;
        item.cashReceived = body;
        item.receivable = businessId;
        item.creditBalance = jjsl;
        item.grossProfit = review;
        item.settled = false;
        item.swipeType = isReject;
        item.pending = zwmx;
        item.swipeAmount = badWeight;
        item.swipeFee = amount;
        return item;
    }
}
