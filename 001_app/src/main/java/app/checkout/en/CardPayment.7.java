package app.checkout.en;

import android.widget.EditText;
import android.widget.TextView;

import app.config.SettlementType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiUtils;

import java.math.BigDecimal;
import java.util.Iterator;

/**
 * Splits a checkout's payment totals (cash, card swipe, discount, owed) across the brand rows in
 * items. Results go into each brand row's extras, and payment rows in payments are rewritten or
 * removed along the way. Which of three paths runs depends on UserSession.isSyncWifiOnly, then
 * UserSession.isOpenedByPush.
 */
public class CardPayment extends BaseFragment {

    public BigDecimal deposit;
    public BigDecimal cashAmount2;
    public BigDecimal totalAmount;
    public TextView balanceText;                             //余额
    public EditText discountInput;                           //折扣输入框
    public SettlementType payMode2;                          //支付模式
    public BigDecimal adjustBase;
    public BigDecimal adjustCap;

    // 写入品牌行附加数据时使用的键
    public String card_payment_field;
    public String cardPayMoney;
    public String discount_money;


    // 分柝金额
    public final void distributeAmounts(Table payments, Table items) {
        // A null items table means there is nothing to distribute and payments is left untouched.
        // A null payments table is not checked and fails at the first access on every path.
        if (items == null)return;

        if (UserSession.isSyncWifiOnly) {
            // An explicit Iterator is used because processed rows are removed with
            // pay_row.remove() during the walk. Removing through the list itself would throw
            // ConcurrentModificationException.
            Iterator<Row> pay_row = payments.rows.iterator();
            while (pay_row.hasNext()) {

                Row payrow = pay_row.next();

                BigDecimal xyfhje = payrow.getDecimal(payrow.table.columnIndex("xyfhje"), -1);

                if (xyfhje.compareTo(BigDecimal.ZERO) == 0) continue;  //xyfhje 为0时，直接跳过该行

                BigDecimal fhje = payrow.getDecimal(payrow.table.columnIndex("fhje"), -1);
                BigDecimal thje = payrow.getDecimal(payrow.table.columnIndex("thje"), -1);


                // 按品牌ID查找对应的品牌行
                Row brandRow = items.findRow("BrandId", payrow.getString(payrow.table.columnIndex("PPID")));
                if (brandRow == null) {
                    UiUtils.showTip(context, "数据错误!", new Object[0]);return;
                }
                // With no fhje and no thje on the row, its own amounts are copied to the brand as
                // absolute values. The row is then dropped so it is not settled again.
                if (fhje.compareTo(BigDecimal.ZERO)==0 && thje.compareTo(BigDecimal.ZERO)==0) {//fhje、thje 均为0

                    BigDecimal ysje = payrow.getDecimal(payrow.table.columnIndex("ysje"), -1);
                    BigDecimal ssje = payrow.getDecimal(payrow.table.columnIndex("ssje"), -1).abs();
                    brandRow.extras.put("xjje", ssje);
                    BigDecimal skje = payrow.getDecimal(payrow.table.columnIndex("SwipeAmount"), -1).abs();
                    brandRow.extras.put("skje", skje);
                    brandRow.extras.put(cardPayMoney, ysje.abs());
                    brandRow.extras.put(discount_money, payrow.getDecimal(payrow.table.columnIndex("yhje"), -1).abs());
                    brandRow.extras.put(card_payment_field, ysje.compareTo(BigDecimal.ZERO)!=0);

                    pay_row.remove(); //已处理则移除

                } else {
                    // result is fhje minus thje, and result2 is that net amount minus xyfhje.
                    // Example: fhje 100, thje 20, xyfhje 50 gives result 80 and result2 30.
                    // Because 30 ≥ 0, the first branch covers xyfhje wholly from ssje.
                    BigDecimal result = fhje.subtract(thje);
                    BigDecimal result2 = result.subtract(xyfhje);
                     if (result2.compareTo(BigDecimal.ZERO) >= 0) {

                         payrow.setDecimal("ssje", ValueHelper.cellMinus(payrow.table, "ssje", payrow, -1, xyfhje));
                         brandRow.extras.put("xjje", xyfhje);
                         brandRow.extras.put("skje", BigDecimal.ZERO);
                         brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                         brandRow.extras.put(discount_money, BigDecimal.ZERO);
                         brandRow.extras.put(card_payment_field, false);


                    } else if (result.compareTo(BigDecimal.ZERO) >= 0) {
                        BigDecimal ysje = payrow.getDecimal(payrow.table.columnIndex("ysje"), -1);
                        BigDecimal skje   = payrow.getDecimal(payrow.table.columnIndex("SwipeAmount"), -1).abs();
                        BigDecimal discje = payrow.getDecimal(payrow.table.columnIndex("yhje"), -1).abs();
                         brandRow.extras.put("xjje", xyfhje.subtract(skje).subtract(discje).subtract(ysje.abs()));
                         brandRow.extras.put("skje", skje);
                         brandRow.extras.put(cardPayMoney, ysje.abs());
                         brandRow.extras.put(discount_money, discje);
                         brandRow.extras.put(card_payment_field, ysje.compareTo(BigDecimal.ZERO)!=0);

                        payrow.values[payrow.table.columnIndex("SwipeAmount")] = "0.00";
                        payrow.values[payrow.table.columnIndex("yhje")] = "0.00";
                        payrow.setDecimal("ssje",result);
                        payrow.values[payrow.table.columnIndex("ysje")] = "0.00";

                    } else {//后面两款金额需要调整
                        BigDecimal ysje    = BigDecimal.ZERO;
                        BigDecimal skje    = payrow.getDecimal(payrow.table.columnIndex("SwipeAmount"), -1);
                        BigDecimal disprice= payrow.getDecimal(payrow.table.columnIndex("yhje"), -1);
                        if (skje.abs().compareTo(xyfhje) >= 0) {               //刷卡金额足够
                            ysje = ysje.add(xyfhje);
                            // Subtracting a negated value is an addition. The stored swipe amount
                            // grows by xyfhje, which assumes a negative SwipeAmount so that the
                            // result moves toward zero.
                            payrow.setDecimal("SwipeAmount", skje.subtract(xyfhje.negate()));
                             brandRow.extras.put("xjje", BigDecimal.ZERO);
                             brandRow.extras.put("skje", ysje);
                             brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                             brandRow.extras.put(discount_money, BigDecimal.ZERO);
                             brandRow.extras.put(card_payment_field, false);
                        } else{//刷卡金额不足
                            payrow.values[payrow.table.columnIndex("SwipeAmount")] = "0.00";
                            BigDecimal rest = xyfhje.subtract(skje.abs());
                            if (disprice.abs().compareTo(rest) > 0) {
                                // Because ysje is still zero here, used equals rest. Only rest of
                                // the discount is consumed, and disprice is replaced so the brand
                                // records only that part.
                                BigDecimal used = ysje.add(rest);
                                payrow.setDecimal("yhje", disprice.subtract(rest.negate()));
                                disprice = used;
                            } else {
                                payrow.setDecimal("yhje", BigDecimal.ZERO);
                            }
                            // cash is what remains after swipe and discount. Example: xyfhje 50,
                            // swipe 20, discount 10 gives rest 30 and cash 20.
                            BigDecimal cash = rest.subtract(disprice.abs());

                            BigDecimal ssje = payrow.getDecimal(payrow.table.columnIndex("ssje"), -1);
                            BigDecimal ysjeValue = payrow.getDecimal(payrow.table.columnIndex("ysje"), -1);
                            BigDecimal owed;
                            // If ssje is zero, the whole cash remainder moves into ysje as owed.
                            // If |ssje| covers it, ssje absorbs it. Otherwise ssje is emptied and
                            // only the shortfall becomes owed.
                            if (ssje.compareTo(BigDecimal.ZERO) == 0){
                                payrow.setDecimal("ssje", BigDecimal.ZERO);
                                payrow.setDecimal("ysje", ysjeValue.subtract(cash.negate()));
                                owed = cash.negate();
                                cash = BigDecimal.ZERO;
                            } else if (ssje.abs().compareTo(cash.abs()) >= 0){
                                payrow.setDecimal("ssje", ssje.subtract(cash.negate()));
                                owed = BigDecimal.ZERO;
                            } else {
                                BigDecimal ssjeAbs = ssje.abs();
                                owed = cash.subtract(ssjeAbs);
                                payrow.setDecimal("ssje", BigDecimal.ZERO);
                                payrow.setDecimal("ysje", ysjeValue.subtract(owed.negate()));
                                cash = ssjeAbs;
                            }
                             brandRow.extras.put("xjje", cash.abs());
                             brandRow.extras.put("skje", skje.abs());
                             brandRow.extras.put(cardPayMoney, owed.abs());
                             brandRow.extras.put(discount_money, disprice.abs());
                             brandRow.extras.put(card_payment_field, owed.compareTo(BigDecimal.ZERO)!=0);

                        }
                    }
                }
            }

            // The sync-only path ends here. The push and normal paths below never run when
            // isSyncWifiOnly is set.
            return;
        }


        if (UserSession.isOpenedByPush) {
            // Unparsable or empty text in these fields counts as zero.
            BigDecimal balancePrice = ConvertUtils.toBigDecimalOrZero((Object) balanceText.getText().toString().trim());//余额
            BigDecimal discountPrice = ConvertUtils.toBigDecimalOrZero((Object) discountInput.getText().toString().trim());//折扣金额

            // These columnIndex calls discard their results. Summing is done by name on the next
            // line.
            payments.columnIndex("SwipeAmount");
            BigDecimal skje = payments.sum("SwipeAmount", -1) ;
            payments.columnIndex("SSJE");
            BigDecimal ssje = payments.sum("SSJE", -1)        ;
            payments.columnIndex("YHJE");
            BigDecimal discje = payments.sum("YHJE", -1)      ;
            payments.columnIndex("SYPPYE");
            BigDecimal xjje = payments.sum("SYPPYE", -1)      ;

            // When the total covers the deposit, every brand is paid fully in cash from its own
            // amount. Only the SFZHPP payment row is then adjusted by the deposit.
            if (totalAmount.compareTo(deposit)>=0) {
                for (Row brandRow : items.rows) {
                    BigDecimal xjMoney = brandRow.getDecimal(brandRow.table.columnIndex("amount"), -1);
                    brandRow.extras.put("skje", BigDecimal.ZERO);
                    brandRow.extras.put("xjje", xjMoney);
                    brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                    brandRow.extras.put(discount_money, BigDecimal.ZERO);
                    brandRow.extras.put(card_payment_field, false);

                }
                ssje   = ssje.add(deposit);
                Iterator<Row> payment_row = payments.rows.iterator();
                while (payment_row.hasNext()) {
                    Row payrow = payment_row.next();
                    if (payrow.getBoolean("fhpp")) {
                        payment_row.remove();
                        continue;
                    }
                    if (!payrow.getBoolean("SFZHPP")) continue;
                    BigDecimal ssjeTemp = null;
                    // In YinSKKH mode with no second cash amount, the row's ssje becomes just the
                    // deposit and its existing value is ignored.
                    if (payMode2 == SettlementType.YinSKKH && cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
                        ssjeTemp = deposit;
                    } else {
                       ssjeTemp = payrow.getDecimal(payrow.table.columnIndex("ssje"), -1);
                       ssjeTemp = ssjeTemp.add(deposit);
                    }
                    if (skje.compareTo(BigDecimal.ZERO) > 0) {
                        payrow.setDecimal("ssje", ssjeTemp);
                    } else {
                        payrow.setDecimal("SwipeAmount", BigDecimal.ZERO);
                        if (ssjeTemp.compareTo(BigDecimal.ZERO) > 0){
                            // Discount is applied first, up to its pooled total. Once the discount
                            // pool is exhausted, the remainder comes from the pooled ssje, and
                            // anything ssje cannot cover is written to YSJE.
                            BigDecimal discountNum = ValueHelper.cellPlus(payrow.table, "yhje", payrow, -1, ssjeTemp);
                            if (discje.compareTo(discountNum) >= 0) {
                                payrow.setDecimal("yhje", ssjeTemp);
                                discje = discje.subtract(ssjeTemp);
                            }else {
                                payrow.setDecimal("yhje", discje);
                                discje = BigDecimal.ZERO;
                                if (ssje.compareTo(ssjeTemp) >= 0) {
                                    payrow.setDecimal("ssje", ssjeTemp);
                                    ssje = ssje.subtract(ssjeTemp);
                                }else {
                                    payrow.setDecimal("ssje", ssje);
                                    payrow.setDecimal("YSJE",ssjeTemp.subtract(ssje));
                                    ssje = BigDecimal.ZERO;
                                }
                            }
                        } else {
                            payrow.setDecimal("ssje", ssjeTemp);
                            ssje = ssje.subtract(ssjeTemp);
                        }
                    }
                }
            }else{
                Row row2 = payments.findRow("SFZHPP", "1");
                // jnj is 2 only when the SFZHPP row allows an owed amount (ZWYS). In that case a
                // brand's uncovered remainder is recorded as owed instead of being dropped to
                // zero.
                int jnj = row2 != null && row2.getBoolean("ZWYS") ? 2 : 1;
                if (totalAmount.compareTo(BigDecimal.ZERO) >=0) {//如果收款为正

                    // The total is taken out of the SYPPYE pool before brands draw cash from it.
                    xjje = xjje.add(totalAmount.negate());
                    for (Row brandRow : items.rows) {
                        BigDecimal money = brandRow.getDecimal(brandRow.table.columnIndex("amount"), -1);
                        BigDecimal addDisMoney = BigDecimal.ZERO;    //本品优惠后的金额
                        // Each brand consumes discount, then swipe, then cash from the running
                        // pools in row order. Earlier brands are therefore covered first. Example:
                        // amount 100, discount pool 30, swipe pool 50 gives discount 30, swipe 50
                        // and 20 from cash.
                        if (discje.abs().compareTo(money) >= 0) {
                            brandRow.extras.put(discount_money, money);
                            discje = discje.abs().subtract(money);
                        } else {
                            brandRow.extras.put(discount_money, discje.abs());
                            addDisMoney = money .subtract(discje.abs());
                            discje = BigDecimal.ZERO;
                        }
                        if (skje.abs().compareTo(addDisMoney) >= 0) {
                            brandRow.extras.put("skje", addDisMoney);
                            skje = skje.subtract(addDisMoney.negate());
                            brandRow.extras.put("xjje", BigDecimal.ZERO);
                            brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                            brandRow.extras.put(card_payment_field, false);
                        } else {
                            brandRow.extras.put("skje", skje.abs());
                            BigDecimal thisPrice = addDisMoney.subtract(skje.abs());
                            skje = BigDecimal.ZERO;
                            if (xjje.abs().compareTo(thisPrice) >= 0) {
                                brandRow.extras.put("xjje", thisPrice);
                                xjje = xjje.subtract(thisPrice.negate());
                                brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                                brandRow.extras.put(card_payment_field, false);
                            } else {
                                brandRow.extras.put("xjje", xjje.abs());
                                if (jnj == 2) {
                                    Boolean over = true;
                                    brandRow.extras.put(cardPayMoney, thisPrice.subtract(xjje.abs()));
                                    brandRow.extras.put(card_payment_field, over);
                                } else {
                                    Boolean over = false;
                                    brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                                    brandRow.extras.put(card_payment_field, over);
                                }
                                xjje = BigDecimal.ZERO;
                            }
                        }
                    }
                    Iterator<Row> payment_row = payments.rows.iterator();
                    while (payment_row.hasNext()) {
                        Row payrow = payment_row.next();
                        if (payrow.getBoolean("fhpp")){
                            payment_row.remove();
                            continue;
                        }
                        if (!payrow.getBoolean("SFZHPP")) continue;
                        // After distribution, the SFZHPP row keeps only totalAmount as ssje, and
                        // its swipe, discount and ysje are cleared.
                        payrow.setDecimal("ssje", totalAmount);
                        payrow.values[payrow.table.columnIndex("SwipeAmount")] = "0.00";
                        payrow.values[payrow.table.columnIndex("yhje")] = "0.00";
                        payrow.setDecimal("ysje",BigDecimal.ZERO);
                    }
                } else {
                    //如果收款为负
                    BigDecimal freePledgePay = BigDecimal.ZERO;
                    for (Row row : payments.rows) {
                        if (row.getBoolean("fhpp")) continue;
                        if (!row.getBoolean("SFZHPP")) continue;
                        if (row.getDecimal(row.table.columnIndex("YSJE"), -1).compareTo(BigDecimal.ZERO)!=0){
                            // For rows with a non-zero YSJE, adjustCap is added only when
                            // adjustBase is zero and adjustCap is non-negative. Otherwise
                            // freePledgePay keeps its previous value.
                            if ( adjustBase.compareTo(BigDecimal.ZERO)==0  &&  adjustCap.compareTo(BigDecimal.ZERO)>=0){
                                freePledgePay = freePledgePay.add(adjustCap);
                            }
                        } else {
                            if(balancePrice.compareTo(BigDecimal.ZERO) >= 0) {
                                freePledgePay = deposit;
                            } else {
                                if (discountPrice.abs().compareTo(deposit.abs()) >= 0)
                                    freePledgePay = deposit.abs();
                                else
                                    freePledgePay = discountPrice.abs();
                            }
                        }
                        BigDecimal rowSsje;
                        if (payMode2 == SettlementType.YinSKKH && cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
                            rowSsje = BigDecimal.ZERO;
                        } else {
                            rowSsje = ValueHelper.cellMinus(row.table, "ssje", row, -1, freePledgePay);
                        }
                        row.setDecimal("ssje", rowSsje);
                        // The discount needed is what remains of |total| after this row's ssje and
                        // the SYPPYE pool. Swipe covers whatever the discount pool cannot.
                        BigDecimal disje = totalAmount.abs().subtract(rowSsje.abs()).subtract(xjje.abs());
                        if (discje.abs().compareTo(disje) >= 0) {
                            row.setDecimal("yhje", disje.negate());
                            row.setDecimal("SwipeAmount", BigDecimal.ZERO);
                            discje = discje.subtract(disje.negate());
                        } else {
                            row.setDecimal("yhje", discje);
                            // Unlike line 310, xjje is subtracted here without abs, so a negative
                            // SYPPYE sum makes the two formulas differ.
                            disje = totalAmount.abs().subtract(rowSsje.abs()).subtract(discje.abs()).subtract(xjje);
                            if (skje.abs().compareTo(disje) > 0) {
                                row.setDecimal("SwipeAmount", disje.negate());
                                skje = skje.subtract(disje.negate());
                            } else {
                                row.setDecimal("SwipeAmount", skje);
                                skje = BigDecimal.ZERO;
                            }
                            discje = BigDecimal.ZERO;
                        }
                        ssje = ssje.subtract(rowSsje).abs();
                        // 合计金额依次扣除实收、优惠、刷卡、SYPPYE 后写入 ysje
                        BigDecimal rest = ValueHelper.minusCell(row.table, "ssje", row, -1, totalAmount);
                        rest = ValueHelper.minusCell(row.table, "yhje", row, -1, rest);
                        rest = ValueHelper.minusCell(row.table, "SwipeAmount", row, -1, rest);
                        row.setDecimal("ysje",ValueHelper.minusCell(row.table, "SYPPYE", row, -1, rest));
                    }
                    for (Row brandRow : items.rows) {
                        BigDecimal money = brandRow.getDecimal(brandRow.table.columnIndex("amount"), -1);
                        BigDecimal addDisMoney = BigDecimal.ZERO;
                        if (discje.abs().compareTo(money) >= 0) {
                            brandRow.extras.put(discount_money, money);
                            discje = discje.abs().subtract(money);
                        } else {
                            brandRow.extras.put(discount_money, discje.abs());
                            addDisMoney = money      .subtract(discje.abs()); //本品优惠后的金额
                            discje = BigDecimal.ZERO;
                        }
                        // payRow is dereferenced at the end of this loop without a null check. A
                        // brand with no payment row carrying its brandid throws
                        // NullPointerException there.
                        Row payRow = payments.findRow("PPID", brandRow.getString(brandRow.table.columnIndex("brandid")));

                        if (skje.abs().compareTo(addDisMoney) >= 0) {
                            brandRow.extras.put("skje", addDisMoney);
                            skje = skje.subtract(addDisMoney.negate());
                            brandRow.extras.put("xjje", BigDecimal.ZERO);
                            brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                            brandRow.extras.put(card_payment_field, false);
                        } else {
                            brandRow.extras.put("skje", skje.abs());
                            BigDecimal thisPrice = addDisMoney.subtract(skje.abs());
                            skje = BigDecimal.ZERO;
                            if (ssje.abs().compareTo(thisPrice) >= 0) {
                                brandRow.extras.put("xjje", thisPrice);
                                ssje = ssje.subtract(thisPrice.negate());
                                brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                                brandRow.extras.put(card_payment_field, false);
                            } else {
                                brandRow.extras.put("xjje", ssje.abs());
                                Boolean over;
                                if (jnj == 2) {
                                    over = true;
                                    brandRow.extras.put(cardPayMoney, thisPrice.subtract(ssje.abs()));
                                    brandRow.extras.put(card_payment_field, over);
                                } else {
                                    over = false;
                                    brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                                    brandRow.extras.put(card_payment_field, over);
                                }
                                ssje = BigDecimal.ZERO;
                            }
                        }
                        if (payRow.getBoolean("fhpp"))
                            payments.rows.remove(payRow);
                    }
                }
            }
        }else{//对正常流程进行处理
            BigDecimal balancePrice = ConvertUtils.toBigDecimalOrZero((Object) balanceText.getText().toString().trim());//余额
            payments.columnIndex("SwipeAmount");
            BigDecimal skje = payments.sum("SwipeAmount", -1) ;
            payments.columnIndex("SSJE");
            BigDecimal ssje = payments.sum("SSJE", -1)        ;
            payments.columnIndex("YHJE");
            BigDecimal discje = payments.sum("YHJE", -1)      ;
            payments.columnIndex("SYPPYE");
            BigDecimal xjje = payments.sum("SYPPYE", -1)      ;

            BigDecimal bankAmount = BigDecimal.ZERO;
            // returnAmount starts as the same zero as bankAmount. BigDecimal is immutable, so the
            // two accumulate independently.
            BigDecimal returnAmount = bankAmount;
            for (Iterator<Row> it = payments.rows.iterator(); it.hasNext(); ) {
                Row payrow = it.next();
                BigDecimal checkYsje = payrow.getDecimal(payrow.table.columnIndex("YSJE"), -1);
                BigDecimal bankFhAmount = payrow.getDecimal(payrow.table.columnIndex("xyfhje"), -1);

                // A non-zero xyfhje on a row with negative YSJE is treated as a return and folded
                // into that row's ysje. Otherwise it is counted toward bankAmount, which feeds the
                // ssje of later SFZHPP rows. The row order of payments therefore affects the
                // result.
                if (bankFhAmount.compareTo(BigDecimal.ZERO) != 0) {
                    if (checkYsje.compareTo(BigDecimal.ZERO) < 0) {
                        returnAmount = returnAmount.add(bankFhAmount);
                        payrow.setDecimal("ysje", checkYsje.subtract(bankFhAmount.negate()));
                    } else {
                        bankAmount = bankAmount.add(bankFhAmount);
                    }
                }
                if (payrow.getBoolean("SFZHPP") && !payrow.getBoolean("fhpp")) {

                    BigDecimal rowSsje;
                    if (payMode2 == SettlementType.YinSKKH && cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
                        rowSsje = bankAmount;
                    } else {
                        // If swipe, discount and second cash exactly match the displayed balance,
                        // only bankAmount comes off the row's ssje. Otherwise pooled ssje plus
                        // deposit is used when |ssje| exceeds the deposit.
                        if (skje.add(discje).add(cashAmount2).compareTo(balancePrice) == 0) {
                            rowSsje = ValueHelper.cellMinus(payrow.table, "ssje", payrow, -1, bankAmount);
                        } else {
                            if (ssje.abs().compareTo(deposit) > 0) {
                                rowSsje = ssje.add(deposit);
                            } else {
                                rowSsje = bankAmount;
                            }
                        }
                    }

                    payrow.setDecimal("ssje", rowSsje);
                    // In this path the signs are kept as they are. The discount needed is total
                    // minus row ssje minus SYPPYE, and it is compared by absolute value.
                    BigDecimal disje = totalAmount.subtract(rowSsje).subtract(xjje);
                    if (discje.abs().compareTo(disje.abs()) >= 0) {
                        payrow.setDecimal("yhje", disje);
                        payrow.setDecimal("SwipeAmount", BigDecimal.ZERO);
                        discje = discje.subtract(disje);
                    } else {
                        payrow.setDecimal("yhje", discje);
                        disje = totalAmount.subtract(rowSsje).subtract(discje).subtract(xjje);
                        if (skje.abs().compareTo(disje.abs()) > 0) {
                            payrow.setDecimal("SwipeAmount", disje);
                            skje = skje.subtract(disje);
                        } else {
                            payrow.setDecimal("SwipeAmount", skje);
                            skje = BigDecimal.ZERO;
                        }
                        discje = BigDecimal.ZERO;
                    }
                    ssje = ssje.subtract(rowSsje).abs();
                }
            }
            for (Row brandRow : items.rows) {
                BigDecimal money = brandRow.getDecimal(brandRow.table.columnIndex("amount"), -1);
                if (discje.abs().compareTo(money) >= 0) {
                    brandRow.extras.put(discount_money, money);
                    discje = discje.abs().subtract(money);
                } else {
                    brandRow.extras.put(discount_money, discje.abs());
                    discje = BigDecimal.ZERO;
                }
                Row payRow = payments.findRow("PPID", brandRow.getString(brandRow.table.columnIndex("brandid")));

                // This path compares swipe against the full brand amount, not the amount after
                // discount. A brand can therefore record both a discount and a swipe equal to its
                // whole amount.
                if (skje.abs().compareTo(money) >= 0) {
                    brandRow.extras.put("skje", money);
                    skje = skje.subtract(money.negate());
                    brandRow.extras.put("xjje", BigDecimal.ZERO);
                    brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                    brandRow.extras.put(card_payment_field, false);
                } else {
                    brandRow.extras.put("skje", skje.abs());
                    BigDecimal thisPrice = money.subtract(skje.abs());
                    skje = BigDecimal.ZERO;
                    if (ssje.abs().compareTo(thisPrice) >= 0) {
                        brandRow.extras.put("xjje", thisPrice);
                        ssje = ssje.subtract(thisPrice.negate());
                        brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                        brandRow.extras.put(card_payment_field, false);
                    } else {
                        brandRow.extras.put("xjje", ssje.abs());
                        Boolean over;
                        if (payRow != null && payRow.getBoolean("ZWYS")) {
                            over = true;
                            brandRow.extras.put(cardPayMoney, thisPrice.subtract(ssje.abs()));
                            brandRow.extras.put(card_payment_field, over);
                        } else {
                            over = false;
                            brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                            brandRow.extras.put(card_payment_field, over);
                        }
                        ssje = BigDecimal.ZERO;
                    }
                }
                // Payment rows flagged fhpp are removed once their brand has been processed. Later
                // brands with the same PPID then find no row and take the non-owed branch.
                if (payRow != null && payRow.getBoolean("fhpp"))
                    payments.rows.remove(payRow);
            }
        }

    }

}
