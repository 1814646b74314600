package app.sales.query;

import android.content.ContentValues;

import app.config.OrderType;
import app.config.SettlementType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.Bill2;
import app.sales.SalesDetail2;
import app.sales.SettlementRecord;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settles a sale or return against its product lines first and then against the bill row, building
 * one SettlementRecord per line and one for the bill. It writes the reduced balances back onto the
 * product, bill and swipe rows, so each call consumes those balances. When
 * UserSession.isSyncWifiOnly is set, the per-line work is skipped and the call goes to
 * splitPayment instead.
 */
public class SaleOrderService {

    // Settles a sale's payments against its product lines and the bill itself, building the
    // settlement records and updating the remaining amounts on the rows.
    public final SalesQueries.Totals computeSettlement(
            UUID billId, UUID customerId, Table products, HashMap<UUID, Row> productMap,
            HashMap<UUID, Table> subQueryMap, OrderType orderType, Row swipeRow,
            Row billRow, BigDecimal fhje, Row addSale, SettlementType settlementType,
            Bill2 bill2) {
        // A fresh Totals for each call, so the sums and the status, pageIndex and sortOrder flags
        // hold this bill only.
        SalesQueries.Totals totals = new SalesQueries.Totals();
        BigDecimal lineAmount = BigDecimal.ZERO;
        BigDecimal swipeFeeLeft;
        BigDecimal feeRate;
        // With no swipe row, feeRate and swipeFeeLeft both end up zero, so no card fee is charged
        // anywhere below.
        if (swipeRow != null) {
            // 刷卡方式Id
            if ((totals.rowLimit = swipeRow.getInt(swipeRow.table.getFieldIndex("skskfsid"))) == 0) {
                // A zero "skskfsid" falls back to 2401. The value travels as rowLimit into every
                // buildDetail call made from here.
                totals.rowLimit = 2401;
            }
            // 手机支付是的手续费率
            feeRate = swipeRow.getDecimal(swipeRow.table.getFieldIndex("skfl"), -1);
            // 未发生的手机支付手续费
            swipeFeeLeft = swipeRow.getDecimal(swipeRow.table.getFieldIndex("swipeFee"), -1);
            // Logging is best effort: a JSONException is printed and settlement carries on.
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
            // lineAmount is still zero here, so both the rate and the fee left start at zero.
            feeRate = lineAmount;
            swipeFeeLeft = feeRate;
        }
        // This branch works line by line. remaining starts at fhje and loses each line's settled,
        // swiped, prepaid, discount and receivable parts. Whatever is left is settled against
        // billRow after the loop.
        if (!UserSession.isSyncWifiOnly) {
            Iterator<Row> iterator = products.rows.iterator();
            BigDecimal remaining = fhje;
            BigDecimal rate = feeRate;
            SalesQueries.Totals current = totals;
            boolean lockApplies;
            while (true) {
                boolean hasNext = iterator.hasNext();
                // lockApplies is reset for every row. locked survives only on a line whose amount
                // has the unusual sign: negative for a sale, positive for a return.
                lockApplies = false;
                if (!hasNext) {
                    break;
                }
                Row row = iterator.next();
                BigDecimal receivable = BigDecimal.ZERO;
                // Rows with no product entry, and rows whose product is a combination main item
                // ("sfzhpp"), produce no record and leave remaining untouched.
                Row product = (Row) ValueHelper.lookupMapEntry(row.table, "ppid", row, productMap);
                // 过滤掉组合商品主体
                if (product != null && !product.getBoolean("sfzhpp")) {
                    boolean locked = product.getBoolean("zwys");
                    BigDecimal prepaid;
                    BigDecimal discount;
                    BigDecimal swiped;
                    BigDecimal fee;
                    BigDecimal settled;
                    // Order types other than the sale (XS, CLXS, PSXS) and return (TH, PSTH) types
                    // get all-zero parts for the line, but they still get a record.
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
                            if (lineAmount.compareTo(BigDecimal.ZERO) > 0) {
                                lockApplies = locked;
                            }
                            // On a return, balances with the same sign as the line amount are
                            // dropped. Only opposite-sign balances can be consumed. The rest of
                            // the branch works on absolute values and restores the sign
                            // afterwards.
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
                            // The return amount is taken from ssje, then swipeAmount, syppye, yhje
                            // and ysje, and each level writes the leftover back to the product.
                            // For example, fhje -30, ssje 20 and swipeAmount 15 give ssje "0.00",
                            // a rest of 10 and swipeAmount "5.00", so settled is 20 and swiped is
                            // 10 before the signs are flipped.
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
                                BigDecimal rest = returnAmount.subtract(settled).setScale(2, 4);
                                if (swiped.abs().compareTo(rest.abs()) >= 0) {
                                    product.setString("swipeAmount", swiped.subtract(rest).setScale(2, 4).toPlainString());
                                    receivable = BigDecimal.ZERO;
                                    swiped = rest;
                                    prepaid = receivable;
                                    discount = prepaid;
                                } else {
                                    product.setString("swipeAmount", "0.00");
                                    BigDecimal restAfterSwipe = rest.subtract(swiped).setScale(2, 4);
                                    if (prepaid.abs().compareTo(restAfterSwipe.abs()) >= 0) {
                                        product.setString("syppye",
                                                prepaid.subtract(restAfterSwipe).setScale(2, RoundingMode.HALF_UP)
                                                .toPlainString());
                                        receivable = BigDecimal.ZERO;
                                        prepaid = restAfterSwipe;
                                        discount = receivable;
                                    } else {
                                        product.setString("syppye", "0.00");
                                        BigDecimal restAfterPrepaid = restAfterSwipe.subtract(prepaid).setScale(2, 4);
                                        if (discount.abs().compareTo(restAfterPrepaid.abs()) >= 0) {
                                            product.setString("yhje",
                                                    discount.subtract(restAfterPrepaid).setScale(2, RoundingMode.HALF_UP)
                                                    .toPlainString());
                                            receivable = BigDecimal.ZERO;
                                            discount = restAfterPrepaid;
                                        } else {
                                            product.setString("yhje", "0.00");
                                            BigDecimal restAfterDiscount = restAfterPrepaid.subtract(discount).setScale(2, 4);
                                            // At the last level, a ysje smaller than the rest
                                            // becomes "0.00", and receivable keeps the full ysje.
                                            if (receivable.abs().compareTo(restAfterDiscount.abs()) >= 0) {
                                                product.setString("ysje",
                                                        receivable.subtract(restAfterDiscount).setScale(2, 4).toPlainString());
                                                receivable = restAfterDiscount;
                                            } else {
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
                            remaining = remaining.subtract(receivable).subtract(settled).subtract(discount)
                                    .subtract(swiped).subtract(prepaid);
                            current = totals;
                            rate = feeRate;
                            // The locked state is recomputed from the line's sign rather than
                            // taken from "zwys" as read.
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
                        if (lineAmount.compareTo(BigDecimal.ZERO) < 0) {
                            lockApplies = locked;
                        }
                        // On a sale, a balance whose sign is opposite to the line amount is
                        // dropped before consuming.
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
                        // A sale line is paid from ssje, then swipeAmount, syppye, yhje and ysje,
                        // and each balance is cut by what it covers. For example, fhje 100, ssje
                        // 30, swipeAmount 50 and syppye 40 give ssje "0.00", swipeAmount "0.00",
                        // syppye "20.00", settled 30, swiped 50 and prepaid 20.
                        if (settled.abs().compareTo(lineAmount.abs()) >= 0) {
                            String settledText = settled.subtract(lineAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            product.values[product.table.getFieldIndex("ssje")] = settledText;
                            prepaid = BigDecimal.ZERO;
                            receivable = prepaid;
                            swiped = receivable;
                            discount = swiped;
                            settled = lineAmount;
                        } else {
                            // A field is written only when it was non-zero, so zero balances keep
                            // their stored text.
                            if (settled.compareTo(BigDecimal.ZERO) != 0) {
                                product.values[product.table.getFieldIndex("ssje")] = "0.00";
                            }
                            BigDecimal rest = lineAmount.setScale(2, 4).subtract(settled).setScale(2, 4);
                            if (swiped.abs().compareTo(rest.abs()) >= 0) {
                                product.setString("swipeAmount", swiped.subtract(rest).setScale(2, 4).toPlainString());
                                prepaid = BigDecimal.ZERO;
                                swiped = rest;
                                receivable = prepaid;
                                discount = receivable;
                            } else {
                                if (swiped.compareTo(BigDecimal.ZERO) != 0) {
                                    product.setString("swipeAmount", "0.00");
                                }
                                BigDecimal restAfterSwipe = rest.subtract(swiped).setScale(2, 4);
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
                                    BigDecimal restAfterPrepaid = restAfterSwipe.subtract(prepaid).setScale(2, 4);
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
                                        // Any shortfall after yhje becomes receivable, capped at
                                        // the product's ysje. If ysje is smaller, ysje is set to
                                        // "0.00" and receivable equals the old ysje.
                                        receivable = restAfterPrepaid.subtract(discount).setScale(2, 4);
                                        if (lineReceivable.abs().compareTo(receivable.abs()) >= 0) {
                                            product.setString("ysje",
                                                    lineReceivable.subtract(receivable).setScale(2, 4).toPlainString());
                                        } else {
                                            if (lineReceivable.compareTo(BigDecimal.ZERO) != 0) {
                                                product.setString("ysje", "0.00");
                                            }
                                            receivable = lineReceivable;
                                        }
                                    }
                                }
                            }
                        }
                        // 计算手机支付的手续费；swipeFeeLeft 暂存本行实际收取的手续费
                        BigDecimal lineFee = swiped.multiply(rate);
                        BigDecimal feeLeftAfter;
                        if (swipeRow != null) {
                            // When the swipe row has less fee left than this line's fee, only the
                            // remainder is charged. For example, a rate of 0.006 on 100 swiped
                            // makes 0.6, but with 0.5 left the charge is 0.5 and "swipeFee"
                            // becomes "0.00".
                            if (lineFee.compareTo(swipeFeeLeft) >= 0) {
                                swipeRow.setString("swipeFee", "0.00");
                                feeLeftAfter = BigDecimal.ZERO;
                            } else {
                                feeLeftAfter = swipeFeeLeft.subtract(lineFee);
                                swipeRow.setString("swipeFee", feeLeftAfter.toPlainString());
                                swipeFeeLeft = lineFee;
                            }
                        } else {
                            // With no swipe row, the fee is the uncapped line fee, and the fee
                            // budget stays as it was.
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
                        // swipeFeeLeft briefly held the charged fee. It goes into fee before
                        // swipeFeeLeft is restored to the budget that is really left.
                        fee = swipeFeeLeft;
                        locked = lockApplies;
                        swipeFeeLeft = feeLeftAfter;
                        current = totals;
                    }
                    // Locked entries can get a time-based id when UserSession.useTimedGuid is set.
                    // All others get a plain new guid.
                    UUID entryId = locked && UserSession.useTimedGuid
                            ? GuidHelper.generateGuidAt(DateUtils.now()) : GuidHelper.newGuid();
                    // Locked entries record receivable as an absolute value, while the row below
                    // keeps the signed value.
                    BigDecimal entryReceivable = locked ? receivable.abs() : receivable;
                    // 构造分录
                    SettlementRecord record = buildDetail(billId, row.getUuid(row.table.getFieldIndex("ppid")),
                            lineAmount, settled, entryReceivable, prepaid, discount, entryId, current.rowLimit, swiped,
                            fee, locked);
                    bill2.settlements.add(record);
                    // The line row gets this line's prepaid and receivable and the recomputed lock
                    // flag, so the stored "zwys" reflects the sign rule above.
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
                    if (UserSession.isSyncing() && prepaid.compareTo(BigDecimal.ZERO) != 0) {
                        allocateAmount(row.getUuid("ppid"), billId, lineAmount, prepaid,
                                subQueryMap.get(row.getUuid("ppid")), bill2);
                    }
                }
            }
            // 剩余金额按整单结算
            BigDecimal swiped = BigDecimal.ZERO;
            // The bill row's own "zwys" is the starting point. As for lines, it is kept only when
            // remaining has the unusual sign.
            boolean locked = billRow.getBoolean("zwys");
            SettlementType yinSkkh = SettlementType.YinSKKH;
            BigDecimal settled;
            BigDecimal prepaid;
            BigDecimal discount;
            BigDecimal receivable;
            allocate: {
                // The settlement type picks the order of bill balances. Outside YinSKKH, a sale
                // takes yhje, then syppye, ysje and SwipeAmount, and whatever is left becomes
                // settled. With YinSKKH, ssje is consumed in place of ysje, and whatever is left
                // becomes receivable.
                if (settlementType != yinSkkh) {
                    if (orderType == OrderType.XS || orderType == OrderType.CLXS || orderType == OrderType.PSXS) {
                        if (remaining.compareTo(BigDecimal.ZERO) < 0) {
                            lockApplies = locked;
                        }
                        discount = billRow.getDecimal(billRow.table.getFieldIndex("yhje"), -1);
                        // A discount with the opposite sign to remaining is ignored, as on the
                        // lines.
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
                        // Bill prepaid is used only while the rest is positive. A negative rest
                        // leaves prepaid at zero.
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
                            // A negative SwipeAmount against a positive remaining counts as no
                            // card payment. The rest drops to zero, and the part it would have
                            // covered falls into settled.
                            if (swiped.compareTo(BigDecimal.ZERO) < 0 && remaining.compareTo(BigDecimal.ZERO) > 0) {
                                rest = BigDecimal.ZERO;
                                swiped = rest;
                            } else if (swiped.abs().compareTo(rest.abs()) < 0) {
                                if (swiped.compareTo(BigDecimal.ZERO) != 0) {
                                    billRow.setString("SwipeAmount", "0.00");
                                }
                            } else {
                                billRow.setDecimal("SwipeAmount", swiped.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                                swiped = rest;
                            }
                            // The bill fee is rounded to 2 places and capped by the swipe row's
                            // "swipeFee". It is stored in current.swipeFee and added to
                            // swipeFeeTotal.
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
                        // settled is whatever part of remaining no named balance covered. For
                        // example, remaining 50 with yhje 10 and syppye 15 leaves 25 settled when
                        // ysje and SwipeAmount are zero.
                        settled = remaining.subtract(prepaid).subtract(receivable).subtract(discount).subtract(swiped);
                        current.swipeFeeTotal = current.swipeFeeTotal.add(current.swipeFee);
                        locked = lockApplies;
                        break allocate;
                    }
                    // For returns, the bill balances are taken as absolute values against
                    // |remaining| in the order yhje, syppye, ysje and SwipeAmount. The results are
                    // negated only when remaining is negative.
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
                                rest = rest.subtract(receivable).setScale(2, 4);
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
                            // The fee is made positive before the cap and is negated afterwards if
                            // remaining is negative.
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
                        // After a partial card match, the rest still includes the card share.
                        // Subtracting swiped leaves the unmatched part, which becomes settled.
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
                            // Here rest doubles as the card amount. It ends as the part
                            // SwipeAmount covers, or as the whole SwipeAmount when that is
                            // smaller. The fee is computed from this value.
                            if (billSwiped.compareTo(BigDecimal.ZERO) < 0 && remaining.compareTo(BigDecimal.ZERO) > 0) {
                                rest = BigDecimal.ZERO;
                            } else if (billSwiped.abs().compareTo(rest.abs()) >= 0) {
                                billRow.setDecimal("SwipeAmount", billSwiped.subtract(rest).setScale(2, RoundingMode.HALF_UP));
                            } else {
                                if (billSwiped.compareTo(BigDecimal.ZERO) != 0) {
                                    billRow.setString("SwipeAmount", "0.00");
                                }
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
                        // Under YinSKKH, whatever the bill balances do not cover becomes
                        // receivable rather than settled.
                        receivable = remaining.subtract(prepaid).subtract(settled).subtract(discount)
                                .subtract(rest);
                        current.swipeFeeTotal = current.swipeFeeTotal.add(current.swipeFee);
                        swiped = rest;
                        locked = lockApplies;
                        break allocate;
                    }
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
                                // Unlike the other balances here, the leftover ssje is stored
                                // negated.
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
                        // Under YinSKKH for returns, the part not covered by the card becomes
                        // receivable.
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
                // Order types that are neither a sale nor a return get a bill record with all
                // parts zero.
                settled = swiped;
                prepaid = settled;
                discount = prepaid;
                receivable = discount;
            }
            UUID entryId = locked && UserSession.useTimedGuid
                    ? GuidHelper.generateGuidAt(DateUtils.now()) : GuidHelper.newGuid();
            // A locked bill record carries receivable as an absolute value, as the line records
            // do.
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
            // The bill-level allocation also needs subQueryMap to be non-null. Its lookup is keyed
            // by the bill row's "ppid".
            if (UserSession.isSyncing() && prepaid.compareTo(BigDecimal.ZERO) != 0 && subQueryMap != null) {
                allocateAmount(billRow.getUuid("ppid"), billId, fhje, prepaid, subQueryMap.get(billRow.getUuid("ppid")),
                        bill2);
            }
            // The bill's parts are added to the totals last, after the line sums.
            current.swipedTotal = current.swipedTotal.add(swiped);
            current.settledTotal = current.settledTotal.add(settled);
            current.discountTotal = current.discountTotal.add(discount);
            current.receivableTotal = current.receivableTotal.add(receivable);
            current.prepaidTotal = current.prepaidTotal.add(prepaid);
            return totals;
        }
        // Reached only when UserSession.isSyncWifiOnly is set. lineAmount is still zero here.
        splitPayment(billId, products, productMap, subQueryMap, orderType, swipeRow, settlementType, totals, feeRate,
                swipeFeeLeft, lineAmount, bill2);
        return totals;
    }

    // Spreads an amount over the entries' open "fpje" amounts, one settlement record per entry used.
    public final void allocateAmount(UUID productId, UUID billId, BigDecimal lineAmount, BigDecimal amount, Table entries,
            Bill2 bill2) {
        // The amount is handled as an absolute value. Only each record's copy takes the sign of
        // lineAmount.
        BigDecimal left = amount.abs();
        for (Row entry : entries.rows) {
            BigDecimal available = entry.getDecimal(entry.table.getFieldIndex("fpje"), -1);
            if (available.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            if (left.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            BigDecimal nextLeft;
            BigDecimal availableAfter;
            // If the entry covers the rest, it is cut by the rest. Otherwise the entry is emptied,
            // and only its available amount goes into this record.
            if (available.compareTo(left) >= 0) {
                nextLeft = BigDecimal.ZERO;
                availableAfter = available.subtract(left).setScale(2, RoundingMode.HALF_UP);
            } else {
                availableAfter = BigDecimal.ZERO;
                nextLeft = left.subtract(available).setScale(2, RoundingMode.HALF_UP);
                left = available;
            }
            // A line amount that is zero or negative makes the record negative. nextLeft was
            // computed beforehand, so the loop's running amount stays positive.
            if (!(lineAmount.doubleValue() > 0.0)) {
                left = left.negate();
            }
            BigDecimal zero = BigDecimal.ZERO;
            UUID entryId = entry.getUuid(entry.table.getFieldIndex("id"));
            BigDecimal noFee = BigDecimal.ZERO;
            // Each record reuses the entry's "id" as its id and uses 2401 for the value passed as
            // rowLimit elsewhere. All amounts except prepaid are zero, and the record has no fee
            // and no lock.
            SettlementRecord record = buildDetail(billId, productId, lineAmount, zero, zero, left, zero, entryId, 2401,
                    noFee, noFee, false);
            bill2.settlements.add(record);
            // 更新sub对象
            String availableText = availableAfter.toPlainString();
            // The entry's open "fpje" is reduced in place, so a later call sees only what is still
            // free.
            entry.values[entry.table.getFieldIndex("fpje")] = availableText;
            left = nextLeft;
        }
    }

    /**
     * Saves each detail in list order. An empty list saves nothing.
     */
    public final void saveAll(List<SalesDetail2> rows) {
        for (SalesDetail2 row : rows) {
            saveSale(row);
        }
    }

    /**
     * Sets "hcdid" on the "xs_ckzb" row whose id is billId. Neither id may be null, since both are
     * turned into strings.
     */
    public final void updateHcdid(UUID billId, UUID hcdid) {
        ContentValues values = new ContentValues();
        values.put("hcdid", hcdid.toString());
        DbUtils.update2("xs_ckzb", values, " id = ? ", new String[]{billId.toString()});
    }

    public interface Marker2 {}

    public interface IntCallback {
        void onProgress(int progress);
    }

    public interface ResultCallback {
        void onResult(boolean success, Exception exception);
    }
}
