package app.checkout.en;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;

import app.adapter.SelectableItemAdapter;
import app.config.SettlementType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.payment.PaymentProvider;
import app.sales.CompanyProfile;
import app.sales.Customer;
import app.sales.SalesBillDraft;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.PrintSignPopup;
import app.ui.list.BatchAllocView;
import app.util.bind.ValueHelper;
import app.util2.TicketHeadStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Fragment holding the three amount inputs (card, cash, coupon) of a checkout. Each check method
 * parses one input, validates it against the total, and either rolls the input back or recomputes
 * cash as the remainder.
 */
public class CardPayment extends BaseFragment {
    public TicketHeadStore ticketHeadStore;
    public TextView customerInfoText;
    public RadioButton payTypeCardSales;
    public RadioButton payTypeCash;
    public RadioButton payTypeCard;
    public TextView totalText;
    public TextView couponLabel;
    public LinearLayout cardInfoPanel;
    public EditText remarkInput;
    public TextView discountLabel;
    public EditText couponAmountInput;
    public EditText cardAmountInput;
    public EditText cashAmountInput;
    public TextView creditLabel;
    public ConfirmDialog confirmDialog;
    public TextView cashLabel;
    public Button confirmButton;
    public TextView hintText;
    public LinearLayout bottomPanel;
    public Spinner cardTypeSpinner;
    public LinearLayout payTypePanel;
    public BackButton backButton;
    public TextView balanceText;
    public UUID customerId;
    public UUID storeId;
    public UUID warehouseId;
    public UUID employeeId;
    public UUID departmentId;
    public UUID billId;
    public UUID orderId;
    public UUID orderDetailId;
    public UUID settlementAccountId;
    public UUID cardTypeId;
    public UUID priceTypeId;
    public UUID projectId;
    public BigDecimal totalAmount;
    public BigDecimal receivableAmount;
    public BigDecimal receivedAmount;
    public BigDecimal debtAmount;
    public BigDecimal balanceAmount;
    public String remark;
    public Table detailTable;
    public ResultSet queryResult;
    public BigDecimal creditLimit;
    public Customer customer;
    public List<UUID> selectedIds;
    public BigDecimal prepaidAmount;
    public UUID selectedAccountId;
    public int billType;
    public String billCode;
    public String customerName;
    public String deliveryAddress;
    public boolean isModified;
    public boolean isPrinted;
    public Bitmap signatureBitmap;
    public String signaturePath;
    public int printCount;
    public Row cardRow;
    public SettlementType payType;
    public BigDecimal depositAmount;
    public List<String> couponCodeList;
    public SelectableItemAdapter itemAdapter;
    public Table cardTable;
    public UUID receiptId;
    public int paymentType;
    public SalesBillDraft billDraft;
    public Handler mHandler;
    public HashMap<UUID, Table> tableCache;
    public BigDecimal cashAmount;
    public BigDecimal couponAmount;
    public BigDecimal cardAmount;
    public Row selectedCardRow;
    public BigDecimal changeAmount;
    public int selectedCardIndex;
    public BatchAllocView batchAllocView;
    public boolean isSelectPayTypeCardSales;
    public boolean isSelectPayTypeCash;
    public boolean isSelectPayTypeCard;
    public CompanyProfile companyProfile;
    public final String logTag;
    public boolean isCancelled;
    public Thread workerThread;
    public String selectedPayTypeCode;
    public int retryCount;
    public PaymentProvider.Listener paymentCallback;
    public BatchAllocView.Callback batchAllocCallback;
    public PrintSignPopup.Callback printSignCallback;

    /**
     * 校验刷卡金额的输入是否满足当前的条件,并进行相关处理
     */
    public void checkSwipeAmount() {
        // When UserSession.isSyncWifiOnly is set, no validation runs and the cached amounts are
        // left as they were.
        if (UserSession.isSyncWifiOnly) {
            return;
        }
        cardAmount = ValueHelper.parseEditDecimal(cardAmountInput);
        BigDecimal upperLimit;
        // A nonzero deposit switches to sign-based checks against totalAmount minus depositAmount.
        // A deposit larger than the total makes that figure negative, so a card entry must then be
        // zero or negative.
        if (depositAmount.compareTo(BigDecimal.ZERO) != 0) {
            upperLimit = totalAmount.subtract(depositAmount);
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
            builder.title = "警告";
            builder.positiveText = "确定";
            // This default message is always overwritten before show() is called in the branches
            // below.
            builder.message = "输入的现金不能为负数。";
            builder.listener = new ConfirmDialog.Listener() {
                @Override
                public void onResult(boolean isClose) {
                    cardAmountInput.requestFocus();
                }
            };
            // The card amount must not have the opposite sign of the amount still due. For
            // example, total 100 and deposit 150 give an upper limit of -50, so a card entry of 10
            // is rejected.
            if ((cardAmount.compareTo(BigDecimal.ZERO) > 0) && upperLimit.compareTo(BigDecimal.ZERO) < 0) {
                builder.message = "输入的刷卡金额不能为正数。";
                builder.show();
                clearAmountInputs();
                return;
            } else if ((cardAmount.compareTo(BigDecimal.ZERO) < 0) && upperLimit.compareTo(BigDecimal.ZERO) > 0) {
                builder.message = "输入的刷卡金额不能为负数。";
                builder.show();
                clearAmountInputs();
                return;
            }

            // Compares magnitudes so one rule covers both signs. For example, total 100, deposit
            // 20 and coupon 30 leave 50, so a card entry of 60 is rejected.
            if (cardAmount.abs().compareTo(upperLimit.subtract(couponAmount).abs()) > 0) {
                builder.message = "输入的刷卡金额不能超出合计金额。";
                builder.show();
                clearAmountInputs();
                return;
            } else {
                // Cash absorbs whatever the card and coupon do not cover. For example, 100 - 20 -
                // 50 - 30 = 0, which shows as an empty cash field.
                cashAmount = totalAmount.subtract(depositAmount).subtract(cardAmount).subtract(couponAmount);
                if (cashAmount.compareTo(BigDecimal.ZERO) == 0) {
                    cashAmountInput.setText("");
                } else {
                    // Unlike the no-deposit branch, this value is shown without rounding to two
                    // decimals.
                    cashAmountInput.setText(cashAmount.toPlainString());
                }
            }
        } else {
            // On rejection, the card field is restored from this row's SwipeAmount, and cardAmount
            // is reset to it. The row value therefore acts as the last accepted amount.
            int amountIdx = cardRow.table.getFieldIndex("SwipeAmount");
            BigDecimal initialAmount = cardRow.getDecimal(amountIdx, -1);

            // For a positive total, the card amount must lie between 0 and total minus coupon,
            // inclusive.
            if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                if (cardAmount.compareTo(BigDecimal.ZERO) < 0) {
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                    builder.title = "警告";
                    builder.positiveText = "确定";
                    builder.message = "输入的刷卡金额小于0，请重新输入。";
                    builder.listener = new ConfirmDialog.Listener() {
                        @Override
                        public void onResult(boolean isClose) {
                            cardAmountInput.requestFocus();
                        }
                    };
                    builder.show();
                    // Focus moves to the coupon field first. The dialog listener later returns
                    // focus to the card field when the dialog closes.
                    couponAmountInput.requestFocus();
                    // A zero stored amount is shown as an empty field rather than "0.00".
                    if (initialAmount.compareTo(BigDecimal.ZERO) != 0) {
                        ValueHelper.setEditRounded(initialAmount, 2,
                                RoundingMode.HALF_UP, cardAmountInput);
                    } else {
                        cardAmountInput.setText("");
                    }
                    cardAmount = initialAmount;
                    return;
                } else {
                    if (cardAmount.compareTo(totalAmount.subtract(couponAmount)) > 0) {
                        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                        builder.title = "警告";
                        builder.positiveText = "确定";
                        builder.message = "输入的刷卡金额超过了发货金额，请重新输入。";
                        builder.listener = new ConfirmDialog.Listener() {
                            @Override
                            public void onResult(boolean isClose) {
                                cardAmountInput.requestFocus();
                            }
                        };
                        builder.show();
                        couponAmountInput.requestFocus();
                        if (initialAmount.compareTo(BigDecimal.ZERO) != 0) {
                            ValueHelper.setEditRounded(initialAmount, 2, RoundingMode.HALF_UP, cardAmountInput);
                        } else {
                            cardAmountInput.setText("");
                        }
                        cardAmount = initialAmount;
                        return;
                    }
                }
            } else {
                if (cardAmount.compareTo(BigDecimal.ZERO) > 0) {
                    ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(activity);
                    dialogBuilder.title = "警告";
                    dialogBuilder.positiveText = "确定";
                    dialogBuilder.message = "输入的刷卡金额大于0，请重新输入。";
                    dialogBuilder.listener = new ConfirmDialog.Listener() {
                        @Override
                        public void onResult(boolean isClose) {
                            cardAmountInput.requestFocus();
                        }
                    };
                    dialogBuilder.show();
                    couponAmountInput.requestFocus();
                    if (initialAmount.compareTo(BigDecimal.ZERO) != 0) {
                        ValueHelper.setEditRounded(initialAmount, 2, RoundingMode.HALF_UP, cardAmountInput);
                    } else {
                        cardAmountInput.setText("");
                    }
                    cardAmount = initialAmount;
                    return;
                } else if (cardAmount.compareTo(totalAmount.subtract(couponAmount)) < 0) {
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                    builder.title = "警告";
                    builder.positiveText = "确定";
                    builder.message = "输入的刷卡金额超过了发货金额，请重新输入。";
                    builder.listener = new ConfirmDialog.Listener() {
                        @Override
                        public void onResult(boolean isClose) {
                            cardAmountInput.requestFocus();
                        }
                    };
                    builder.show();
                    couponAmountInput.requestFocus();
                    if (initialAmount.compareTo(BigDecimal.ZERO) != 0) {
                        ValueHelper.setEditRounded(initialAmount, 2, RoundingMode.HALF_UP, cardAmountInput);
                    } else {
                        cardAmountInput.setText("");
                    }
                    cardAmount = initialAmount;
                    return;
                }
            }

            // depositAmount is always zero on this path, so cash is total minus card minus coupon,
            // rounded HALF_UP to two decimals.
            cashAmount = totalAmount.subtract(depositAmount).subtract(cardAmount).subtract(couponAmount);
            if (cashAmount.compareTo(BigDecimal.ZERO) == 0) {//现金为零
                cashAmountInput.setText("");
            } else {//不为零
                cashAmountInput.setText(cashAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
        }
        // XJKH is applied as HHSKKH after any accepted change, and every other settlement type is
        // passed through unchanged. The same mapping appears in all three checks.
        SettlementType settlementType = this.payType;
        applySettlement(settlementType == SettlementType.XJKH ? SettlementType.HHSKKH : settlementType);
    }

    /**
     * 校验现金的输入是否满足当前的条件,并进行相关处理
     */
    public void checkCashAmount() {
        if (UserSession.isSyncWifiOnly) {
            return;
        }
        cashAmount = ValueHelper.parseEditDecimal(cashAmountInput);
        // Uses the same sign and magnitude rules as checkSwipeAmount, but compares cash only
        // against total minus deposit, ignoring the card and coupon amounts.
        if (depositAmount.compareTo(BigDecimal.ZERO) != 0) {//有定金
            BigDecimal subtractDeposit = totalAmount.subtract(depositAmount);//依然使用总金额来进行计算
            ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(activity);
            dialogBuilder.title = "警告";
            dialogBuilder.positiveText = "确定";
            dialogBuilder.message = "输入的现金不能为负数。";
            dialogBuilder.listener = new ConfirmDialog.Listener() {
                @Override
                public void onResult(boolean isClose) {
                    cashAmountInput.requestFocus();
                }
            };
            if ((cashAmount.compareTo(BigDecimal.ZERO) > 0) && (subtractDeposit.compareTo(BigDecimal.ZERO) < 0)) {
                dialogBuilder.message = "输入的现金金额不能为正数。";
                dialogBuilder.show();
                // On rejection, the remaining amounts are refreshed instead of restoring a stored
                // value.
                refreshRemainder();
                return;
            } else if ((cashAmount.compareTo(BigDecimal.ZERO) < 0) && (subtractDeposit.compareTo(BigDecimal.ZERO) > 0)) {
                dialogBuilder.message = "输入的现金金额不能为负数。";
                dialogBuilder.show();
                refreshRemainder();
                return;
            } else {
                if (cashAmount.abs().compareTo(subtractDeposit.abs()) > 0) { //总金额-定金<现金
                    dialogBuilder.message = "输入的现金金额不能超出合计金额。";
                    dialogBuilder.show();
                    refreshRemainder();
                    return;
                }
            }
        } else {//没有定金
            // With no deposit, negative cash is refused for a zero or positive total. The field is
            // cleared, but the cashAmount already parsed is kept.
            if (totalAmount.compareTo(BigDecimal.ZERO) >= 0 && cashAmount.compareTo(BigDecimal.ZERO) < 0) {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                builder.title = "警告";
                builder.positiveText = "确定";
                builder.message = "输入的现金不能为负数。";
                builder.listener = new ConfirmDialog.Listener() {
                    @Override
                    public void onResult(boolean isClose) {
                        cashAmountInput.requestFocus();
                    }
                };
                builder.show();
                cashAmountInput.setText("");
                return;
            }
            // ssje holds the previously accepted cash amount. It is restored to the field and to
            // cashAmount when the new entry overshoots.
            int yiQianIdx = cardRow.table.getFieldIndex("ssje");
            BigDecimal paid = cardRow.getDecimal(yiQianIdx, -1);
            BigDecimal futureTotalAmount = cashAmount.add(cardAmount).add(couponAmount);
            // Overshoot means the sum of cash, card and coupon exceeds a positive total, or cash
            // is positive while the total is negative. For example, total 100 with card 60 and
            // coupon 10 allows cash up to 30.
            if ((futureTotalAmount.compareTo(totalAmount) > 0 && totalAmount.doubleValue() > 0) || (totalAmount.doubleValue()
                    < 0 && cashAmount.doubleValue() > 0)) {
                ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(activity);
                dialogBuilder.title = "警告";
                dialogBuilder.positiveText = "确定";
                dialogBuilder.message = "输入的金额超过了发货金额。";
                dialogBuilder.listener = new ConfirmDialog.Listener() {
                    @Override
                    public void onResult(boolean isClose) {
                        cashAmountInput.requestFocus();
                    }
                };
                dialogBuilder.show();
                if (paid.compareTo(BigDecimal.ZERO) != 0) {
                    ValueHelper.setEditRounded(paid, 2, RoundingMode.HALF_UP, cashAmountInput);
                } else {
                    cashAmountInput.setText("");
                }
                cashAmount = paid;
                return;
            }
        }
        SettlementType settlementType = this.payType;
        applySettlement(settlementType == SettlementType.XJKH ? SettlementType.HHSKKH : settlementType);
    }

    /**
     * 校验优惠金额的输入是否满足当前的条件,并进行相关处理
     */
    public void checkDiscountAmount() {
        if (UserSession.isSyncWifiOnly) {
            return;
        }
        couponAmount = ValueHelper.parseEditDecimal(couponAmountInput);
        // The sign check on coupons uses total minus deposit, while the limit check below also
        // subtracts the card amount.
        BigDecimal subtractDeposit = totalAmount.subtract(depositAmount);

        ConfirmDialog.Builder builder;
        ConfirmDialog.Listener clickCallBack;
        // yhje holds the previously accepted coupon amount, which is restored when the coupon
        // exceeds the limit.
        int yhjeIdx = cardRow.table.getFieldIndex("yhje");
        BigDecimal paid = cardRow.getDecimal(yhjeIdx, -1);

        // The first two branches only prepare a dialog. They fall through to the shared
        // show-and-clear step at the end of this method, which leaves couponAmount holding the
        // rejected value.
        if (subtractDeposit.compareTo(BigDecimal.ZERO) >= 0 && couponAmount.compareTo(BigDecimal.ZERO) < 0) {
            builder = new ConfirmDialog.Builder(activity);
            builder.title = "警告";
            builder.positiveText = "确定";
            builder.message = "输入的优惠金额不能为负数。";
            clickCallBack = new ConfirmDialog.Listener() {
                @Override
                public void onResult(boolean isClose) {
                    couponAmountInput.requestFocus();
                }
            };
        } else if (subtractDeposit.compareTo(BigDecimal.ZERO) < 0 && couponAmount.compareTo(BigDecimal.ZERO) > 0) {
            builder = new ConfirmDialog.Builder(activity);
            builder.title = "警告";
            builder.positiveText = "确定";
            builder.message = "输入的优惠金额不能为正数。";
            clickCallBack = new ConfirmDialog.Listener() {
                @Override
                public void onResult(boolean isClose) {
                    couponAmountInput.requestFocus();
                }
            };
        } else {
            // The coupon may not exceed, in magnitude, what remains after the deposit and card.
            // For example, total 100, deposit 20 and card 50 allow a coupon of up to 30. A zero
            // coupon always passes.
            if (couponAmount.abs().compareTo(totalAmount.subtract(depositAmount).subtract(cardAmount).abs()) > 0 && couponAmount.compareTo(BigDecimal.ZERO) != 0) {
                ConfirmDialog.Builder limitBuilder = new ConfirmDialog.Builder(activity);
                limitBuilder.title = "警告";
                limitBuilder.positiveText = "确定";
                limitBuilder.message = "输入的优惠金额超过了现金金额。";
                limitBuilder.listener = new ConfirmDialog.Listener() {
                    @Override
                    public void onResult(boolean isClose) {
                        couponAmountInput.requestFocus();
                    }
                };
                limitBuilder.show();
                // Focus goes to the card field first, and the dialog listener then returns it to
                // the coupon field.
                cardAmountInput.requestFocus();
                if (paid.compareTo(BigDecimal.ZERO) != 0) {//有数据
                    ValueHelper.setEditRounded(paid, 2, RoundingMode.HALF_UP, couponAmountInput);
                } else {
                    couponAmountInput.setText("");
                }
                couponAmount = paid;
                return;
            }
            // An accepted coupon recomputes cash as the remainder and applies the settlement type.
            // The early return skips the shared rejection step below.
            cashAmount = totalAmount.subtract(depositAmount).subtract(cardAmount).subtract(couponAmount);
            if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
                ValueHelper.setEditRounded(cashAmount, 2,
                        RoundingMode.HALF_UP, cashAmountInput);
            } else {
                cashAmountInput.setText("");
            }
            SettlementType settlementType = this.payType;
            applySettlement(settlementType == SettlementType.XJKH ? SettlementType.HHSKKH : settlementType);
            return;
        }
        // Reached only from the two sign-mismatch branches, so builder and clickCallBack are
        // always assigned at this point.
        builder.listener = clickCallBack;
        builder.show();
        couponAmountInput.setText("");
    }
}
