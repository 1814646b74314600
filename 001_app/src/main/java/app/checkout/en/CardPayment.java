/*
 * Runs the settlement screen of a sale. It turns the cart tables in saleGroups and the rows of
 * activeTable into one payment row per brand in the table from getPaymentTable, checks the cash,
 * card and discount inputs against the totals, and shows one allocation view per brand. Each
 * accepted input and each change of settlement type ends in applySettlement, which rebuilds the
 * rows from the shared amount fields (cashAmount2, cardAmount, coupon, deposit) and then runs
 * calcTotals before buildBrandViews. A submit starts in showSubmitConfirm, which hands a confirmed
 * request to a delivery check or a delayed balance check; submitPayment picks a card, scan or POS
 * method and, after an optional signature, calls submitSale. submitSale spreads the amounts onto
 * table clones with distributeAmounts, builds and saves the bills on an io thread, online or
 * locally, and calls completeSale to store and print the receipt, clear the cart and optionally
 * upload the bills.
 */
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
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Message;
import android.widget.PopupWindow;
import com.ixrilor.android.control.DrawCustomerView;
import androidx.fragment.app.FragmentActivity;
import app.payment.PaymentRequest;
import app.sales.ReceivableBill;
import app.sales.SalesDetail2;
import app.sales.SalesRecord;
import app.sales.SettlementRecord;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.PrintQueue;
import app.util2.UiHelper;
import app.util2.UiUtils;
import d.t.JsonUtil;
import java.util.ArrayList;
import app.util2.NumberUtils;
import java.util.Iterator;
import android.view.KeyEvent;
import com.ixrilor.fenxiao.application.CurrentApplication;
import app.data.ColumnType;
import app.scanner.KeyCodeMap;
import app.scanner.ScannerBase;
import app.util2.AppUtils;

import app.ui.list.BalanceAllocationView;
import android.util.Log;
import app.util2.DeviceUtils;
import app.util2.DeliveryTask;
import app.checkout.on.DeliveryCheckCallback;
import app.util2.ImageUtil2;
import app.config.AppConfig;
import app.config.OrderType;
import app.config.PaymentType;
import app.sales.Bill2;
import app.sales.query.SaleOrderService;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import java.util.concurrent.TimeUnit;
import android.widget.CompoundButton;
import com.ixrilor.fenxiao.R;
import app.customer.ui.CodeScanDialog;
import app.customer.ui.ImagePreviewDialog;
import app.main.MainActivity;
import app.payment.UmsPaymentProvider;
import com.ixrilor.fenxiao.bean.PZTOrderDetail;
import app.net.Settings2;
import app.util2.DbUtils;
import app.config.ProductInfo;
import app.config.ReceiptFormatter;
import app.sales.PztOrderSubmitter;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SyncManager;
import app.util2.ConvertUtils;
import android.annotation.SuppressLint;
import app.util2.FileUtils.ProgressListener;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import io.reactivex.schedulers.Schedulers;

public 
class CardPayment extends BaseFragment {
    public TicketHeadStore appConfig = TicketHeadStore.getInstance();
    /** Customer balance (of the root customer) shown on the settlement screen. */
    public BigDecimal customerBalance = BigDecimal.ZERO;
    /** Sale (positive) and return (negative) amounts of the settled rows. */
    public BigDecimal positiveSum = BigDecimal.ZERO;
    public BigDecimal negativeSum = BigDecimal.ZERO;
    /** The source orders handed over with the delivery settlement (pendingData entry 5). */
    public ResultSet pendingTables;
    /** Set by the delivery settlement: the cart came from outbound orders, and their ids. */
    public boolean fromOutbound = false;
    public List<UUID> orderIds = new ArrayList<>();
    /** Set by the delivery check (DeliveryCheckCallback) once it has shown a message (an order taken out, a failed check): the settlement is then left. */
    public boolean warned = false;

    /** Shows the message of a failed 票证通 upload. */
    public void showUploadError(String message) {
        // completeSale runs on the io thread of submitSale and reaches this method through
        // runOnUiThread, so the message box is always opened from the main thread.
        UiHelper.showMessage(getActivity(), message);
    }

    /** Shows the card total of the payment table (only in the sync-Wi-Fi-only mode). */
    public void refreshSwipeTotal() {
        // Reads the SwipeAmount column of every payment row, so the label reflects whatever
        // amounts the brand views last wrote into the rows; the text is rounded half up to two
        // places, so 120.456 shows as 120.46.
        BigDecimal swipeTotal = getPaymentTable().sumField("swipeAmount", -1);
        if (UserSession.isSyncWifiOnly) {
            amountView.setText("刷卡合计：" + swipeTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        } else {
            // Outside that mode the label is hidden and blanked; this method never makes it
            // visible again.
            amountView.setVisibility(View.GONE);
            amountView.setText("");
        }
    }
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
    /**
     * Passed unchanged as an argument to every buildSaleBill and createOrder call in submitSale.
     */
    public UUID customerId;
    public UUID storeId = GuidHelper.emptyGuid();
    public UUID warehouseId = GuidHelper.emptyGuid();
    public UUID employeeId;
    public UUID departmentId;
    public UUID billId;
    /**
     * Starts as the empty GUID; submitSale passes it to each bill builder next to order.id.
     */
    public UUID orderId = GuidHelper.emptyGuid();
    public UUID orderDetailId;
    public UUID settlementAccountId;
    public UUID cardTypeId;
    public UUID priceTypeId;
    public UUID projectId;

    // —— Amounts ——
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public BigDecimal receivableAmount;
    public BigDecimal receivedAmount;
    public BigDecimal debtAmount;
    public BigDecimal balanceAmount;
    public String remark;
    public Table detailTable;
    public ResultSet queryResult;
    public BigDecimal creditLimit;
    public Customer customer;
    public List<UUID> selectedIds = null;
    public BigDecimal prepaidAmount;
    public UUID selectedAccountId;
    public int billType;
    public String billCode;
    public String customerName;
    public String deliveryAddress;
    public boolean isModified;
    public boolean isPrinting;
    public Bitmap signatureBitmap = null;
    public String signaturePath;
    public int printCount;
    /**
     * Payment row of the main brand (activeId). applySettlement sets it to null and finds or
     * creates it again on every run, so a reference kept across a rebuild points at a row that is
     * no longer in the table. The input checks read its SwipeAmount, ssje and yhje as the values
     * to restore when an entry is refused.
     */
    public Row cardRow = null;
    /**
     * Settlement type the three input checks hand to applySettlement, with XJKH replaced by
     * HHSKKH.
     */
    public SettlementType payType;
    /**
     * A non-zero value switches checkSwipeAmount and checkCashAmount into their deposit branch,
     * where every limit is measured against totalAmount minus this value.
     */
    public BigDecimal depositAmount;
    public List<String> couponCodeList;
    public SelectableItemAdapter itemAdapter;
    public Table cardTable;
    public UUID receiptId = GuidHelper.emptyGuid();
    public int paymentType;

    public SalesBillDraft loadingDialog = null;
    public Handler mHandler;
    public HashMap<UUID, Table> tableCache;
    public BigDecimal cashAmount = BigDecimal.ZERO;
    public BigDecimal couponAmount = BigDecimal.ZERO;
    public BigDecimal cardAmount = BigDecimal.ZERO;
    public Row selectedCardRow;
    public BigDecimal changeAmount;
    public int selectedCardIndex;
    public BatchAllocView batchAllocView;
    public boolean isSelectPayTypeCardSales;
    public boolean isSelectPayTypeCash;
    public boolean isSelectPayTypeCard;
    public CompanyProfile companyProfile;
    /**
     * Log tag.
     */
    public final String logTag = CardPayment.class.getSimpleName();

    public boolean isCancelled = false;
    public Thread workerThread;
    public String selectedPayTypeCode;
    public int retryCount;
    public PaymentProvider.PaymentListener paymentCallback;
    public BatchAllocView.RefreshListener batchAllocCallback;
    public PrintSignPopup.PrintSignListener printSignCallback;

    /**
     * 校验刷卡金额的输入是否满足当前的条件,并进行相关处理
     */
    public void checkSwipeAmount() {
        // In isSyncWifiOnly mode the header inputs are not checked at all: cardAmount keeps its
        // old value and no settlement rebuild happens.
        if (UserSession.isSyncWifiOnly) {
            return;
        }
        // The card input is read first, so every test below and the recomputed cash use the new
        // value rather than the last accepted one.
        cardAmount = ValueHelper.parseEditDecimal(cardAmountInput);
        BigDecimal upperLimit;
        // With a deposit the limit is totalAmount minus depositAmount and the card amount must
        // share its sign. Example: total 500 and deposit 100 give a limit of 400, so a card entry
        // of -50 is refused; with total 80 and deposit 100 the limit is -20 and any positive entry
        // is refused.
        if (depositAmount.compareTo(BigDecimal.ZERO) != 0) {
            upperLimit = totalAmount.subtract(depositAmount);
            // One builder serves all three deposit errors: each branch overwrites message before
            // show, and the listener puts focus back on the card input when the warning closes.
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
            builder.title = "警告";
            builder.positiveText = "确定";
            builder.message = "输入的现金不能为负数。";
            builder.listener = new ConfirmDialog.Listener() {
                @Override
                public void onResult(boolean isClose) {
                    cardAmountInput.requestFocus();
                }
            };
            if ((cardAmount.compareTo(BigDecimal.ZERO) > 0) && upperLimit.compareTo(BigDecimal.ZERO) < 0) {
                builder.message = "输入的刷卡金额不能为正数。";
                builder.show();
                // A refused entry is undone through clearAmountInputs, which recomputes cardAmount
                // from totalAmount, deposit, coupon and cashAmount and writes it to cashInput; no
                // settlement rebuild follows.
                clearAmountInputs();
                return;
            } else if ((cardAmount.compareTo(BigDecimal.ZERO) < 0) && upperLimit.compareTo(BigDecimal.ZERO) > 0) {
                builder.message = "输入的刷卡金额不能为负数。";
                builder.show();
                clearAmountInputs();
                return;
            }

            // Magnitudes are compared so the same test serves sales and returns. Example: a limit
            // of 400 and couponAmount 20 leave 380, so a card entry of 390 is refused and 380
            // passes.
            if (cardAmount.abs().compareTo(upperLimit.subtract(couponAmount).abs()) > 0) {
                builder.message = "输入的刷卡金额不能超出合计金额。";
                builder.show();
                clearAmountInputs();
                return;
            } else {
                // The cash share is what deposit, card and coupon leave of the total. Example: 500
                // - 100 - 300 - 20 = 80 is written to the cash input; a zero result blanks the
                // input instead of showing 0.
                cashAmount = totalAmount.subtract(depositAmount).subtract(cardAmount).subtract(couponAmount);
                if (cashAmount.compareTo(BigDecimal.ZERO) == 0) {
                    cashAmountInput.setText("");
                } else {
                    cashAmountInput.setText(cashAmount.toPlainString());
                }
            }
        } else {
            // Without a deposit the fallback is the SwipeAmount already stored on cardRow, read
            // before any test so that every refusal can put back the last value applySettlement
            // wrote.
            int amountIdx = cardRow.table.getFieldIndex("SwipeAmount");
            BigDecimal initialAmount = cardRow.getDecimal(amountIdx, -1);

            // For a positive total the card amount must lie between zero and totalAmount minus
            // couponAmount. Example: total 300 with coupon 20 refuses -10 and 290 and accepts 200.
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
                    // Focus goes to the coupon input now, and the dialog listener returns it to
                    // the card input once the warning is closed.
                    couponAmountInput.requestFocus();
                    // The previous card amount is put back, rounded half up to two places, or the
                    // input is blanked when it was zero; cardAmount takes the same value so later
                    // sums agree with what the input shows.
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
                // For a zero or negative total, as with a net return, the card amount must lie
                // between totalAmount minus couponAmount and zero. Example: total -200 with coupon
                // 0 refuses 10 and -250 and accepts -150.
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

            // Example: total 300, no deposit, card 200 and coupon 20 leave 80, shown as 80.00; a
            // zero result blanks the cash input.
            cashAmount = totalAmount.subtract(depositAmount).subtract(cardAmount).subtract(couponAmount);
            if (cashAmount.compareTo(BigDecimal.ZERO) == 0) {//现金为零
                cashAmountInput.setText("");
            } else {//不为零
                cashAmountInput.setText(cashAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
        }
        // Every accepted entry rebuilds the payment rows through applySettlement with the current
        // payType, passing HHSKKH in place of XJKH.
        SettlementType settlementType = this.payType;
        applySettlement(settlementType == SettlementType.XJKH ? SettlementType.HHSKKH : settlementType);
    }

    /**
     * 校验现金的输入是否满足当前的条件,并进行相关处理
     */
    public void checkCashAmount() {
        // As with the card check, nothing is validated in isSyncWifiOnly mode and cashAmount is
        // not read.
        if (UserSession.isSyncWifiOnly) {
            return;
        }
        // cashAmount takes the typed value before any test; both branches below compare this new
        // value.
        cashAmount = ValueHelper.parseEditDecimal(cashAmountInput);
        // With a deposit the cash must share the sign of totalAmount minus depositAmount and may
        // not exceed it in size. Example: total 500 and deposit 100 give 400, so 450 is refused
        // and 350 passes.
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
                // refreshRemainder puts focus on discountInput and fills it with totalAmount -
                // deposit - cardAmount - coupon, the cash that would balance the sale.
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
            // Without a deposit a negative cash entry is refused for any non-negative total, and
            // the input is blanked rather than restored to the earlier value.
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
            // The ssje already stored on cardRow is the value restored when the total check below
            // fails.
            int yiQianIdx = cardRow.table.getFieldIndex("ssje");
            BigDecimal paid = cardRow.getDecimal(yiQianIdx, -1);
            // futureTotalAmount adds the new cash to the card and coupon already accepted.
            // Example: total 300, card 100, coupon 20 and cash 200 give 320, which exceeds 300 and
            // is refused; with a negative total any positive cash is refused.
            BigDecimal futureTotalAmount = cashAmount.add(cardAmount).add(couponAmount);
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
        // Accepted cash, including accepted deposit entries, leads to a rebuild with payType,
        // HHSKKH standing in for XJKH.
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
        // couponAmount takes the typed value first; the sign tests use totalAmount minus
        // depositAmount as the reference.
        couponAmount = ValueHelper.parseEditDecimal(couponAmountInput);
        BigDecimal subtractDeposit = totalAmount.subtract(depositAmount);

        ConfirmDialog.Builder builder;
        ConfirmDialog.Listener clickCallBack;
        // The yhje stored on cardRow is the fallback restored when the size test fails.
        int yhjeIdx = cardRow.table.getFieldIndex("yhje");
        BigDecimal paid = cardRow.getDecimal(yhjeIdx, -1);

        // These two sign errors only prepare the dialog here; it is shown by the shared code at
        // the end of the method, after the else branch has returned for any valid input.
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
            // A zero coupon always passes; otherwise its size may not exceed what card and deposit
            // leave of the total. Example: total 300 and card 250 leave 50, so a coupon of 60 is
            // refused and the old yhje is put back.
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
                cardAmountInput.requestFocus();
                if (paid.compareTo(BigDecimal.ZERO) != 0) {//有数据
                    ValueHelper.setEditRounded(paid, 2, RoundingMode.HALF_UP, couponAmountInput);
                } else {
                    couponAmountInput.setText("");
                }
                couponAmount = paid;
                return;
            }
            // An accepted coupon shrinks the cash share. Example: 300 - 0 - 250 - 40 = 10, shown
            // as 10.00; zero blanks the input.
            cashAmount = totalAmount.subtract(depositAmount).subtract(cardAmount).subtract(couponAmount);
            if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
                ValueHelper.setEditRounded(cashAmount, 2,
                        RoundingMode.HALF_UP, cashAmountInput);
            } else {
                cashAmountInput.setText("");
            }
            SettlementType settlementType = this.payType;
            applySettlement(settlementType == SettlementType.XJKH ? SettlementType.HHSKKH : settlementType);
            // The return skips the sign-error dialog below.
            return;
        }
        // Shared tail for both sign errors: the prepared warning is shown and the coupon input
        // blanked.
        builder.listener = clickCallBack;
        builder.show();
        couponAmountInput.setText("");
    }
    /**
     * Shows cashAmount2; refreshRemainder, applySettlement, onPaymentTypeSelected and
     * orderListener write it, and each blanks it for zero.
     */
    public EditText discountInput;
    public LinearLayout bottomLayout;
    public RadioButton cashRadio2;
    public RadioButton cardRadio;
    /**
     * Carries the card total text in isSyncWifiOnly mode and is blanked on every change of payment
     * type and in the XJKH branch of applySettlement.
     */
    public TextView amountView;
    /**
     * Holds the card methods offered in submitPayment; an empty or missing dataTable there offers
     * downloadData, which reloads it.
     */
    public SelectableItemAdapter adapter;
    /**
     * Cart tables read by fixed index: 0 sales, 1 van sales, 2 named BackStock for returns, 3
     * named Also, 4 named Exchange. submitSale and appendReceipt read all five indexes, so the set
     * must hold at least that many tables.
     */
    public ResultSet saleGroups = null;
    /**
     * Multiplier for the rounding discount in calcRounding and applySettlement: the fractional
     * part of amount times roundingUnit is divided back by roundingUnit. Example: 123.45 with a
     * unit of 10 gives 1234.5, fraction 0.5, discount 0.05.
     */
    public BigDecimal roundingUnit = BigDecimal.ZERO;
    /**
     * The customer of this sale; its id keys every balance, history and receipt query and every
     * bill built in submitSale.
     */
    public Customer order = null;
    /**
     * resolveId counts XS_CKZB rows carrying this print id to decide whether a bill id may be
     * reused.
     */
    public UUID printId = GuidHelper.emptyGuid();
    public int selectedPosition = 0;

    public String cardPayCode = "SFZWYSK";
    /**
     * Key of the row extra that submitSale reads as the receivable amount of each activeTable row.
     */
    public String cardFieldKey = "YSK";
    /**
     * Key of the row extra that submitSale stores as the discount amount of each receivable bill.
     */
    public String discountCode = "YHJE";
    /**
     * Lets applySettlement take the prepaid cover off cashAmount2 once; applySettlement clears it
     * after doing so and onPaymentTypeSelected sets it again.
     */
    public boolean changeApplied = true;

    // —— Signature / image ——
    public boolean hasSignature = false;
    public String cardNo = null;
    public int printCopies = 0;

    /** Checkout type. Values: see {@link SettlementType}. */
    public SettlementType payMode2 = SettlementType.HHSKKH;

    /**
     * Subtracted from totalAmount wherever the remaining cash or card share is computed;
     * calcRounding and submitPayment also compare against it.
     */
    public BigDecimal deposit = BigDecimal.ZERO;
    public List<String> couponCodes = new ArrayList<>();
    public PrintQueue printQueue = PrintQueue.getInstance();
    /**
     * Rows with BrandId, brandName and Amount that applySettlement adds to each brand's xyfhje and
     * calcTotals subtracts from the sales total; it must be set before applySettlement runs, as
     * getActiveTotal reads it without a null check.
     */
    public Table activeTable = null;

    /**
     * Brand id of the main brand, taken from SalesQueries.getMainBrand outside isSyncWifiOnly
     * mode; the payment row with this PPID becomes cardRow and is flagged sfzhpp.
     */
    public UUID activeId = GuidHelper.emptyGuid();

    // —— Countdown / dialogs ——
    public int countdown2 = 5;

    // Counts down on message 1 once a second; closes the dialog when it reaches zero.
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is handled. Each tick lowers countdown2 and reposts itself a second
            // later, so starting at 5 the button reads (4s) down to (1s), and the fifth tick
            // dismisses the dialog without a repost.
            if (msg.what == 1) {
                countdown2--;
                if (countdown2 <= 0) {
                    if (countdownDialog != null) {
                        countdownDialog.dismiss();
                        countdownDialog = null;
                    }
                    return;
                }
                if (confirmButton != null) {
                    confirmButton.setText(new StringBuilder("(").append(countdown2).append("s)取消").toString());
                }
                uiHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };
    /**
     * Cash part of the payment; applySettlement writes it to cardRow's ssje and cuts it by the
     * prepaid cover while changeApplied is set.
     */
    public BigDecimal cashAmount2 = BigDecimal.ZERO;
    /**
     * Receivable history table per brand id, loaded by applySettlement for every brand row it
     * creates and refreshed by the views' listeners. allocateAmount writes fpje into these rows,
     * and submitSale checks their fpje sums and hands a copy of the map to the bill builders.
     */
    public HashMap<UUID, Table> batchesById = new HashMap<>();
    /**
     * Read only in the negative-total branch for pushed opens in distributeAmounts: when
     * adjustBase is zero and adjustCap is not negative, adjustCap is added to the amount taken off
     * the main row's ssje.
     */
    public BigDecimal adjustBase = BigDecimal.ZERO;
    public BigDecimal adjustCap = BigDecimal.ZERO;
    public BigDecimal extraAmount = BigDecimal.ZERO;
    public BigDecimal paidAmount = BigDecimal.ZERO;
    public BigDecimal coupon = BigDecimal.ZERO;

    /**
     * Card method row chosen in submitPayment, null when none; submitSale takes skskfsid as the
     * pay method and skfl and skfde for the card fee.
     */
    public Row selectedCard = null;
    /**
     * Rounding discount from calcRounding; the XJKH branch of applySettlement copies it into
     * coupon.
     */
    public BigDecimal creditAmount = BigDecimal.ZERO;
    /**
     * Backing field of getPaymentTable, created on first use.
     */
    public Table currentItem = null;
    /**
     * Progress counter shared by both receipt passes of printInBackground.
     */
    public int itemIndex = 0;
    /**
     * The BatchAllocView of the main-brand row, set by buildBrandViews; orderListener refreshes
     * it.
     */
    public BatchAllocView dialogView = null;
    /**
     * Guards the submit chain against running twice: showSubmitConfirm sets it, and the failure
     * and cancel paths clear it.
     */
    public boolean submitting = false;
    /**
     * State of the extra check box in the confirm dialog, offered only when the card radio is not
     * checked.
     */
    public boolean hasCash = false;
    /**
     * Whether the bills are uploaded through PztOrderSubmitter: set in showSubmitConfirm, it also
     * turns on the receipt barcode and is copied to the draft's sftbpzt.
     */
    public boolean hasCredit = false;
    /**
     * Company profile whose getPztConfig supplies the upload switch, token and the quantity and
     * price rules used in buildPztOrder.
     */
    public CompanyProfile settings = null;
    /**
     * Listener shared by all BatchAllocView rows outside isSyncWifiOnly mode; it keeps batch
     * allocations and cashAmount2 in step with edits in the views.
     */
    public BatchAllocView.RefreshListener orderListener = new BatchAllocView.RefreshListener() {
        @Override
        public void onDataChanged(Row row, boolean zzxf) {
            // When the flag zzxf comes set, the main-brand view is asked to refresh later.
            if (zzxf) {
                dialogView.refreshLater();
            }
        }

        @Override
        public void onRefresh() {
            // Re-spreads the main brand's used prepaid amount (syppye) over its batches.
            allocateAmount(cardRow.getUuid(cardRow.table.getFieldIndex("ppid")), cardRow.getDecimal(cardRow.table.getFieldIndex("syppye"), -1));
        }

        @Override
        public void onAllocated(Row row, BatchAllocView dialogView) {
            // Reloads this brand's receivable history and swaps it into batchesById and the view,
            // so the next allocation works on current rows.
            UUID sbatchid = row.getUuid(row.table.getFieldIndex("ppid"));
            Table ppcLogs =SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(order.id), sbatchid);
            batchesById.remove(sbatchid);
            batchesById.put(sbatchid, ppcLogs);
            dialogView.batchList= ppcLogs;//加一下,实时更新批次列表.
         }

        @Override
        public void onAmountChanged(BigDecimal amount) {
            // Keeps cashAmount2 and its input equal to the amount a view reports.
            cashAmount2 = amount;
            discountInput.setText(amount.toPlainString());
        }

        @Override
        public void onDataLoaded(Row row) {
            // A change on the main-brand row re-spreads only that brand; a change on any other row
            // re-spreads the main brand first and then the changed row's own syppye.
            if (row.getBoolean("sfzhpp")) {
                allocateAmount(cardRow.getUuid(cardRow.table.getFieldIndex("ppid")), cardRow.getDecimal(cardRow.table.getFieldIndex("syppye"), -1));
            } else {
                allocateAmount(cardRow.getUuid(cardRow.table.getFieldIndex("ppid")), cardRow.getDecimal(cardRow.table.getFieldIndex("syppye"), -1));
                BigDecimal realAmount = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                allocateAmount(row.getUuid(row.table.getFieldIndex("ppid")), realAmount);
            }
        }

    };

    // Spreads the amount over the rows kept for this id, writing each row's share to "fpje";
    // returns what is left over.
    public BigDecimal allocateAmount(UUID pid, BigDecimal amount) {
        // pid must have an entry in batchesById; applySettlement puts one for every brand row it
        // creates.
        Table batchList = batchesById.get(pid);
        // An empty batch list takes nothing and returns the whole amount.
        if (batchList.getRowCount() <= 0) {
            return amount;
        }
        // Batches are filled in table order. Example: 150 over batches with syje 100, 80 and 60
        // gives fpje 100, 50 and 0.00 and returns 0; 300 gives 100, 80 and 60 and returns 60. A
        // zero or negative amount sets every fpje to 0.00 and comes back unchanged.
        for (Row row : batchList.rows) {
            if (amount.compareTo(BigDecimal.ZERO) > 0) {//剩余金额可以使用
                BigDecimal rowAmount = row.getDecimal(row.table.getFieldIndex("syje"), -1);
                // A batch that can hold the rest takes all of it, and the zero amount left makes
                // every later batch 0.00.
                if (rowAmount.compareTo(amount) >= 0) {
                    String fpje = amount.toPlainString();
                    row.values[row.table.getFieldIndex("fpje")] = fpje;
                    amount = BigDecimal.ZERO;
                } else {
                    amount = amount.subtract(rowAmount);
                    String fpje = rowAmount.toPlainString();
                    row.values[row.table.getFieldIndex("fpje")] = fpje;
                }
            } else {//如果没钱了,则分配都是0
                row.values[row.table.getFieldIndex("fpje")] = "0.00";
            }
        }
        return amount;
    }
    public Thread worker = null;
    /**
     * Dialog opened by showPztAppDialog; uiHandler and the dialog's own listeners dismiss it and
     * set the field back to null.
     */
    public ConfirmDialog countdownDialog;
    /**
     * Name (SKFSMC) of the card method chosen in submitPayment, printed on the final receipt.
     */
    public String cardLabel = "";
    /**
     * These ids start as the empty GUID. In submitSale they go to resolveId in pairs: cashBatchId
     * with cashBrandId for group 303, vanSaleBatchId with vanSaleBrandId for 317, groupId with
     * batchId2 for 309, backStockBatchId with couponId for 312, detailId with accountId for 304.
     */
    public UUID backStockBatchId = GuidHelper.emptyGuid();
    public UUID cashBrandId = GuidHelper.emptyGuid();
    public UUID cashBatchId = GuidHelper.emptyGuid();
    public UUID couponId = GuidHelper.emptyGuid();
    public UUID batchId = GuidHelper.emptyGuid();
    public UUID groupId = GuidHelper.emptyGuid();
    public UUID brandId = GuidHelper.emptyGuid();
    public UUID salesmanId = GuidHelper.emptyGuid();
    /**
     * handleCommand switches on this value to pick which input check to run; any other value runs
     * none.
     */
    public String errorMessage = "";

    /**
     * Ticks of 100 ms left before the worker of handleCommand runs its check; volatile because the
     * worker decrements it while the main thread sets it back to 5.
     */
    public volatile int countdown = 0;

    /**
     * 构建收款记录
     * @param bill 来源单据
     * @param payment 取 zcpid / fhjhid 的行
     * @param amount 金额
     * @param isCard 为 true 时另生成一个新的 id
     */
    public final SalesRecord buildRecord(ReceivableBill bill, Row payment, BigDecimal amount, boolean isCard) {
        // Each record gets its own new id, while sourceId ties it to the receivable bill that
        // holds it.
        SalesRecord record = new SalesRecord();
        record.recordId = GuidHelper.generateGuidNow();
        record.sourceId = bill.recordId;
        record.amount = amount;
        record.createDate = DateUtils.now();
        record.salesmanId = GuidHelper.emptyGuid();
        // remainAmount starts equal to amount.
        record.remainAmount = amount;
        // zcpid and fhjhid come from the activeTable row the bill was built from.
        record.customerId = payment.getUuid(payment.table.getFieldIndex("zcpid"));
        record.approverId = payment.getUuid(payment.table.getFieldIndex("fhjhid"));
        // submitSale passes true only for the receivable part read under cardFieldKey; such a
        // record is locked and gets an extra new authorId, while the others leave authorId as
        // SalesRecord sets it.
        record.locked = isCard;
        record.trackingId = bill.brandId;
        if (isCard) {
            record.authorId = GuidHelper.generateGuidNow();
        }
        return record;
    }

    public PaymentProvider.PaymentListener callback = new PaymentProvider.PaymentListener() {
        @Override
        public void onFailure(PaymentRequest req) {
            // Runs when UmsPaymentProvider reports a failed payment that submitPayment started.
            FragmentActivity activity = CardPayment.this.getActivity();
            // req.amount is in fen, since submitPayment multiplies by 100; dividing by 100 gives
            // yuan, so 12345 shows as 123.45.
            double yuan = req.amount;
            UiHelper.showMessage(activity, new StringBuilder("很遗憾，支付失败！支付金额为：").append(yuan / 100.0).append("元").toString(), new Object[0]);
            UiHelper.dismissProgress();
            // Clearing submitting lets the user start the submit again.
            submitting = false;
        }

        @Override
        public void onSuccess(PaymentRequest req) {
            double yuan = req.amount;
            UiHelper.showToast(new StringBuilder("恭喜，支付成功！支付金额为：").append(yuan / 100.0).append("元").toString());
            // A successful payment leads to the signature popup when isPriceVisible, else straight
            // to submitSale.
            if (UserSession.isPriceVisible()){
                PrintSignPopup signPopup = new PrintSignPopup(activity);
                signPopup.listener = bluetoothListener;
                signPopup.show();
            }else {
                submitSale();
            }
        }
    };

    public PrintSignPopup.PrintSignListener bluetoothListener = new PrintSignPopup.PrintSignListener() {
        @Override
        public void onConfirm(DrawCustomerView drawCustomerView, PopupWindow popupWindow) {
            // Confirming without drawing only shows a toast and leaves the popup open.
            if (drawCustomerView.hasDrawn) {
                Bitmap signBitmap = drawCustomerView.getChartBitmap();
                if (signBitmap != null) {
                    // The signature is scaled to 550 by 80, stamped with the current time 170 px
                    // from the right and 8 px from the bottom, saved as signName, and the sale is
                    // submitted before the popup closes. A null bitmap ends here without
                    // submitting.
                    signatureBitmap = JsonUtil.scaleBitmap(signBitmap, 550.0d, 80.0d);
                    Canvas canvas = new Canvas(signatureBitmap);
                    Paint paint = new Paint();
                    paint.setTextSize(18.0f);
                    paint.setStyle(Paint.Style.FILL);
                    String nowDateTime = DateUtils.getNowDateTime();
                    canvas.drawText(nowDateTime,  signatureBitmap.getWidth() - 170,  signatureBitmap.getHeight() - 8, paint);
                    JsonUtil.saveBitmap( signatureBitmap , "signName");
                    hasSignature = true;
                    submitSale();
                    popupWindow.dismiss();
                    return;
                }
                return;
            }
            UiHelper.showToast("您还没有签名!");
        }

        @Override
        public void onReset(DrawCustomerView drawCustomerView) {
            drawCustomerView.clear();
        }

        @Override
        public void onCancel(DrawCustomerView drawCustomerView) {
            // Skipping the signature still submits the sale, without setting hasSignature.
            submitSale();
        }
    };

    /**
     * 将单据及其明细、结算记录标记为已处理，
     * 并从表中 id 相同的行取 ckdh 与 ShortUrlKey。
     *
     * @param b 单据。
     * @param table 查找用的表。
     */
    public final void applyBillResult(Bill2 b, Table table) {
        // All details and settlement records are flagged whatever the lookup below finds.
        b.uploaded = true;
        for (SalesDetail2 it : b.details) {
            it.flagged = true;
        }
        for (SettlementRecord bi : b.settlements) {
            bi.settled = true;
        }
        // Rows are matched on the bill id as a string; only the first match is used, and no match
        // leaves ckdh and ShortUrlKey unset.
        List<Row> p = (ArrayList<Row>) table.findRows("id", (Object) b.id.toString());
        if (p.size() > 0) {
            Row r = p.get(0);
            b.warehouseOrderNo = r.getString(r.table.getFieldIndex("ckdh"));
            b.shortUrlKey = r.getString(r.table.getFieldIndex("ShortUrlKey"));
        }
    }

    public static void onDismiss(DialogInterface dialog) {
    }

    /**
     * Create a new instance of the sales total fragment.
     *
     * @return A new instance of SalesTotalFragment.
     */
    public static SalesTotalFragment newInstance() {
        return new SalesTotalFragment();
    }

    public final void refreshRemainder() {
        // Focus goes to discountInput first, then it is filled with the balancing cash. Example:
        // 500 - 0 - 200 - 30 = 270; zero blanks it. No settlement rebuild follows.
        this.discountInput.requestFocus();
        this.cashAmount2 = this.totalAmount.subtract(this.deposit).subtract(this.cardAmount).subtract( this.coupon);
        if (cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
            this.discountInput.setText("");
        } else {
            this.discountInput.setText(cashAmount2.toPlainString());
        }
    }
    /**
     * Shows coupon; applySettlement makes it editable only when isCrossSaleAllowed.
     */
    public EditText amountInput;
    /**
     * Filled by clearAmountInputs and blanked by the XJKH branch; disabled together with
     * cashButton when getBulkLimit returns 2401.
     */
    public EditText cashInput;
    public TextView cashButton;

    /**
     * Rebuilds the per-brand payment rows from the sale groups and the active table,
     * then spreads the remaining balance over them according to the settlement type.
     */
    public void applySettlement(SettlementType settlementType) {
        // Rows, batch lists and cardRow are cleared first, so each call rebuilds from the cart
        // alone and repeated calls never add onto earlier sums.
        this.getPaymentTable().rows.clear();
        batchesById.clear();
        this.cardRow = null;
        // When getBulkLimit returns 2401 the input and its button are blanked and disabled before
        // the rebuild.
        if (UserSession.getBulkLimit() == 2401) {
            this.cashInput.setText("");
            this.cashInput.setEnabled(false);
            this.cashButton.setEnabled(false);
        }
        Row defaultBrand = null;
        // In isSyncWifiOnly mode no main brand is looked up: defaultBrand stays null and activeId
        // keeps its last value.
        if (!UserSession.isSyncWifiOnly) {
            defaultBrand = SalesQueries.getMainBrand();
            this.activeId = defaultBrand.getUuid(defaultBrand.table.getFieldIndex("id"));
        }
        // cash collects the prepaid cover, arrearage the sale amounts and currentAmount the
        // returns; all three start at zero.
        BigDecimal cash = BigDecimal.ZERO;
        int tableCount = this.saleGroups.getTableCount();
        BigDecimal arrearage = cash;
        BigDecimal currentAmount = arrearage;
        for (int i = 0; i < tableCount; ++i) {
            // Tables named Exchange add nothing to the payment rows.
            if (!this.saleGroups.getTable(i).name.equals("Exchange")) {
                for (Row row : this.saleGroups.getTable(i).rows) {
                    // A cart row is left out only when it has a PromotionId and its saleType is
                    // 1202.
                    if (row.getUuid(row.table.getFieldIndex("PromotionId")).compareTo(GuidHelper.emptyGuid()) == 0
                            || row.getInt(row.table.getFieldIndex("saleType")) != 1202) {
                        // Amounts are grouped by the payment brand that SalesQueries maps the
                        // product brand to, not by the product brand itself.
                        UUID brandId = SalesQueries.getPaymentBrandId(row.getUuid(row.table.getFieldIndex("BrandId")));
                        UUID tenantId = UserSession.currentAccountId;
                        BigDecimal prepaidBalance = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(brandId, SalesQueries.getRootCustomerId(this.order.id)), 2);
                        String brandName = SalesQueries.getBrandName(brandId);
                        // ConsignmentType 3 is skipped; type 2 still opens a brand row but adds
                        // zero; type 4 counts as a return (THJE, currentAmount) and every other
                        // type as a sale (FHJE, arrearage).
                        int type = row.getInt(row.table.getFieldIndex("ConsignmentType"));
                        if (type != 3) {
                            Row item = this.findItemById(this.getPaymentTable(), brandId);
                            BigDecimal delta = row.getDecimal(row.table.getFieldIndex("Amount"), 2);
                            if (type == 2) {
                                delta = BigDecimal.ZERO;
                            }
                            // The first cart row of a brand creates its payment row with the
                            // prepaid balance rounded to two places, zero used and paid amounts,
                            // sfzhpp marking the main brand, and loads the brand's receivable
                            // history into batchesById.
                            if (item == null) {
                                item = this.getPaymentTable().newRow();
                                item.values[item.table.getFieldIndex("PPMC")] = brandName;
                                item.setDecimal("PPYE", prepaidBalance);
                                item.setInt("SYPPYE", 0);
                                if (type == 4) {
                                    item.values[item.table.getFieldIndex("THJE")] = delta.setScale(2, RoundingMode.HALF_UP).toPlainString();
                                } else {
                                    item.values[item.table.getFieldIndex("FHJE")] = delta.setScale(2, RoundingMode.HALF_UP).toPlainString();
                                }
                                item.setInt("JE", 0);
                                item.setInt("YHJE", 0);
                                item.setInt("YSJE", 0);
                                item.setUuid("PPID", brandId);
                                item.setInt("DJLX", type);
                                item.setInt("RowId", 0);
                                item.setBoolean("sfzhpp", this.activeId.equals(brandId));
                                item.values[item.table.getFieldIndex("xyfhje")] = "0.00";
                                if (this.activeId.equals(brandId)) {
                                    this.cardRow = item;
                                }
                                this.getPaymentTable().addRow(item);
                                Table receivables = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(this.order.id), brandId);
                                this.batchesById.put(brandId, receivables);
                            } else if (type == 4) {
                                item.values[item.table.getFieldIndex("THJE")] = ValueHelper.addFieldDecimal(item.table, "thje", item, -1, delta)
                                        .setScale(2, RoundingMode.HALF_UP).toPlainString();
                            } else {
                                item.values[item.table.getFieldIndex("FHJE")] = ValueHelper.addFieldDecimal(item.table, "fhje", item, -1, delta)
                                        .setScale(2, RoundingMode.HALF_UP).toPlainString();
                            }
                            if (type == 4) {
                                currentAmount = currentAmount.add(delta);
                            } else {
                                arrearage = arrearage.add(delta);
                            }
                        }
                    }
                }
            }
        }
        // Second pass: each activeTable row adds its Amount to the brand's xyfhje and to amount; a
        // brand seen only here gets a row with fhje 0.00 and fhpp set.
        Iterator<Row> iterator = this.activeTable.rows.iterator();
        BigDecimal amount = cash;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            UUID brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
            UUID tenantId = UserSession.currentAccountId;
            BigDecimal prepaidBalance = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(brandId, SalesQueries.getRootCustomerId(this.order.id)), 2);
            String brandName = row.getString(row.table.getFieldIndex("brandName"));
            Row item = this.findItemById(this.getPaymentTable(), brandId);
            BigDecimal delta = row.getDecimal(row.table.getFieldIndex("Amount"), 2);
            if (item == null) {
                item = this.getPaymentTable().newRow();
                item.values[item.table.getFieldIndex("PPMC")] = brandName;
                item.setDecimal("PPYE", prepaidBalance);
                item.setInt("SYPPYE", 0);
                item.values[item.table.getFieldIndex("xyfhje")] = delta.setScale(2, RoundingMode.HALF_UP).toPlainString();
                item.values[item.table.getFieldIndex("fhje")] = "0.00";
                item.setInt("JE", 0);
                item.setInt("YHJE", 0);
                item.setInt("YSJE", 0);
                item.setUuid("PPID", brandId);
                item.values[item.table.getFieldIndex("DJLX")] = "0";
                item.setInt("RowId", 0);
                item.setBoolean("sfzhpp", this.activeId.equals(brandId));
                // fhpp marks rows that exist only because of activeTable; distributeAmounts
                // removes such rows and buildBrandViews treats them as linked.
                item.setBoolean("fhpp", true);
                if (this.activeId.equals(brandId)) {
                    this.cardRow = item;
                }

                this.getPaymentTable().addRow(item);
                Table receivables = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(this.order.id), brandId);
                this.batchesById.put(brandId, receivables);
            } else {
                item.values[item.table.getFieldIndex("xyfhje")] = ValueHelper.addFieldDecimal(item.table, "xyfhje", item, -1, delta)
                        .setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
            amount = amount.add(delta);
        }
        // Sum of the prepaid balance that could cover each row's open amount
        for (Row row : this.getPaymentTable().rows) {
            // Example: fhje 500, thje 50 and xyfhje 100 leave 350 open; a prepaid balance of 200
            // adds 200 to cash, one of 400 adds 350. Rows with nothing open add nothing.
            BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
            BigDecimal thje = row.getDecimal(row.table.getFieldIndex("thje"), -1);
            BigDecimal xyfhje = row.getDecimal(row.table.getFieldIndex("xyfhje"), -1);
            BigDecimal ppye = row.getDecimal(row.table.getFieldIndex("PPYE"), -1);
            BigDecimal open = fhje.subtract(thje).subtract(xyfhje);
            if (open.compareTo(BigDecimal.ZERO) > 0) {
                cash = open.compareTo(ppye) >= 0 ? cash.add(ppye) : cash.add(open);
            }
        }
        // net is sales less returns less the activeTable amount. Example: 800 - 50 - 100 = 650; it
        // is kept in cashAmount and written to cardRow's je.
        BigDecimal net = arrearage.subtract(currentAmount).subtract(amount);
        this.cashAmount = net;
        if (!UserSession.isSyncWifiOnly) {
            // When no cart row belongs to the main brand, an empty main-brand row is added with
            // DJLX 1, RowId one past the row count, sfzhpp set and its receivable history loaded.
            if (this.cardRow == null) {
                UUID activeId = this.activeId;
                UUID tenantId = UserSession.currentAccountId;
                BigDecimal prepaidBalance = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(activeId, SalesQueries.getRootCustomerId(this.order.id)), 2);
                String brandName = defaultBrand.getString(defaultBrand.table.getFieldIndex("ppmc"));
                this.cardRow = this.getPaymentTable().newRow();
                this.cardRow.values[this.cardRow.table.getFieldIndex("PPMC")] = brandName;
                this.cardRow.setDecimal("PPYE", prepaidBalance);
                this.cardRow.setInt("SYPPYE", 0);
                this.cardRow.setInt("FHJE", 0);
                this.cardRow.setInt("THJE", 0);
                this.cardRow.setInt("JE", 0);
                this.cardRow.setInt("YHJE", 0);
                this.cardRow.setInt("YSJE", 0);
                this.cardRow.setUuid("PPID", this.activeId);
                this.cardRow.setInt("DJLX", 1);
                this.cardRow.setInt("RowId", this.getPaymentTable().getRowCount() + 1);
                this.cardRow.values[this.cardRow.table.getFieldIndex("sfzhpp")] = "1";
                this.cardRow.values[this.cardRow.table.getFieldIndex("xyfhje")] = "0.00";
                this.getPaymentTable().addRow(this.cardRow);
                Table receivables = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(this.order.id), this.activeId);
                this.batchesById.put(this.activeId, receivables);
            } else {
                // Move the card row to the end of the table
                this.getPaymentTable().rows.remove(this.cardRow);
                // buildBrandViews follows row order, so the main brand's view always comes last.
                this.getPaymentTable().addRow(this.cardRow);
            }
            // One-time cut: in HHSKKH with isInventoryVisible the prepaid cover comes off
            // cashAmount2, never below zero, and changeApplied is cleared so later rebuilds from
            // the input checks do not cut again. Example: cashAmount2 650 and cover 200 give
            // 450.00; a cover of 700 gives 0 and blanks the input.
            if (settlementType == SettlementType.HHSKKH && UserSession.isInventoryVisible && this.changeApplied
                    && this.cashAmount2.compareTo(BigDecimal.ZERO) > 0 && cash.compareTo(BigDecimal.ZERO) > 0) {
                this.cashAmount2 = this.cashAmount2.compareTo(cash) >= 0
                        ? this.cashAmount2.subtract(cash).setScale(2, RoundingMode.HALF_UP)
                        : BigDecimal.ZERO;
                this.discountInput.clearFocus();
                if (this.cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
                    this.discountInput.setText("");
                } else {
                    this.discountInput.setText(this.cashAmount2.toPlainString());
                }

                this.changeApplied = false;
            }
            // The main-brand row carries the header amounts: je the net, yhje the coupon, ssje the
            // cash, SwipeAmount the card amount, with a zero fee and fhpp off.
            this.cardRow.values[this.cardRow.table.getFieldIndex("je")] = net.setScale(2, RoundingMode.HALF_UP).toPlainString();
            this.cardRow.values[this.cardRow.table.getFieldIndex("yhje")] = this.coupon.setScale(2, RoundingMode.HALF_UP).toPlainString();
            this.cardRow.values[this.cardRow.table.getFieldIndex("ssje")] = this.cashAmount2.setScale(2, RoundingMode.HALF_UP).toPlainString();
            this.cardRow.setDecimal("SwipeFee", BigDecimal.ZERO);
            this.cardRow.values[this.cardRow.table.getFieldIndex("SwipeAmount")] = this.cardAmount.toPlainString();
            this.cardRow.setBoolean("fhpp", false);
        }

        // balance is what prepaid use and receivables must still cover. Example: net 650 less cash
        // 450, coupon 0 and card 0 leaves 200.
        BigDecimal balance = net.subtract(this.cashAmount2).subtract(this.coupon).subtract(this.cardAmount);
        // Fractional part of the balance below the rounding unit, handed out as discount
        BigDecimal remainder = BigDecimal.ZERO;
        // Runs only with a customer level, isSyncWifiOnly and isCrossSaleAllowed. Example with
        // roundingUnit 1: a balance of 123.45 leaves 0.45 to hand out as discount.
        if (UserSession.customerLevel != -1 && UserSession.isSyncWifiOnly && UserSession.isCrossSaleAllowed) {
            remainder = NumberUtils.scaleDecimal(BigDecimal.valueOf(balance.multiply(this.roundingUnit).doubleValue() % 1.0D / this.roundingUnit.doubleValue()), 2);
        }

        Table table = this.getPaymentTable();
        // The remainder is handed out as yhje to rows whose open amount has the same sign, each
        // taking at most its own fraction and at most what is left. Example with unit 1, remainder
        // 0.45 and open amounts 100.30 and 50.15: the rows get 0.30 and 0.15 and nothing is left.
        if (remainder.compareTo(BigDecimal.ZERO) != 0 && UserSession.isSyncWifiOnly) {
            for (Row row : table.rows) {
                BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                BigDecimal thje = row.getDecimal(row.table.getFieldIndex("thje"), -1);
                BigDecimal xyfhje = row.getDecimal(row.table.getFieldIndex("xyfhje"), -1);
                BigDecimal dclje = fhje.subtract(thje).subtract(xyfhje);
                if (!(dclje.multiply(remainder).doubleValue() <= 0.0D)) {
                    BigDecimal rowRemainder = BigDecimal.ZERO;
                    if (UserSession.customerLevel != -1 && UserSession.isSyncWifiOnly) {
                        rowRemainder = NumberUtils.scaleDecimal(BigDecimal.valueOf(dclje.multiply(this.roundingUnit).doubleValue() % 1.0D / this.roundingUnit.doubleValue()), 2);
                    }

                    if (rowRemainder.abs().compareTo(remainder.abs()) >= 0) {
                        rowRemainder = remainder;
                    }
                    // When the share is not smaller than the open amount, the whole open amount
                    // becomes the discount.
                    if (rowRemainder.abs().compareTo(dclje.abs()) < 0) {
                        dclje = rowRemainder;
                    }
                    row.values[row.table.getFieldIndex("yhje")] = dclje.toPlainString();
                    remainder = remainder.subtract(dclje);
                }
            }
            // Whatever is still left is pushed onto the rows from last to first: each row's yhje
            // grows by the remainder up to the row amount from subtractFieldDecimal, and the rest
            // is carried to the row before it.
            if (remainder.compareTo(BigDecimal.ZERO) != 0) {
                for (int y = table.getRowCount() - 1; y >= 0; --y) {
                    Row row = table.getRow(y);
                    BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                    BigDecimal dclje = ValueHelper.subtractFieldDecimal(row.table, "thje", row, -1, fhje);
                    if (!(dclje.multiply(remainder).doubleValue() <= 0.0D)) {
                        BigDecimal total = ValueHelper.sumDecimalWithField(row.table, "yhje", row, -1, remainder);
                        if (dclje.abs().compareTo(total.abs()) > 0) {
                            dclje = total;
                        }
                        row.values[row.table.getFieldIndex("yhje")] = dclje.toPlainString();
                        remainder = total.subtract(dclje);
                    }
                }
            }
        }

        // YSKKH and HHSKKH go to the prepaid branch at the end, YinSKKH to the receivable branch,
        // XJKH outside isSyncWifiOnly to the cash reset, and every other case, XJKH in that mode
        // included, writes each row's open amount less discount as ssje.
        if (settlementType != SettlementType.YSKKH && settlementType != SettlementType.HHSKKH) {
            if (settlementType != SettlementType.YinSKKH) {
                if (settlementType == SettlementType.XJKH && !UserSession.isSyncWifiOnly) {
                    // XJKH: prepaid use and receivables are zeroed on every row; rows other than
                    // the main one get their open amount in dclje.
                    for (Row row : this.getPaymentTable().rows) {
                        row.setString("syppye", "0.00");
                        row.setString("ysje", "0.00");
                        if (row.getBoolean("sfzhpp")) {
                            continue;
                        }
                        BigDecimal fhje = row.getDecimal("fhje");
                        BigDecimal xyfhje = row.getDecimal("xyfhje");
                        row.setString("dclje",
                                fhje.subtract(row.getDecimal("thje")).subtract(xyfhje).setScale(2, RoundingMode.HALF_UP)
                                        .toPlainString());
                    }

                    this.cardRow.setString("syppye", "0.00");
                    this.cardRow.setString("ysje", "0.00");
                    // Order matters: the cash share is computed with the old card and coupon
                    // before coupon takes creditAmount and the card amount drops to zero. Example:
                    // total 300, card 50, coupon 10 and creditAmount 0.40 give cash 240, coupon
                    // 0.40, card 0.
                    this.cashAmount2 = this.totalAmount.subtract(this.deposit).subtract(this.cardAmount).subtract(this.coupon);
                    this.coupon = this.creditAmount;
                    this.cardAmount = BigDecimal.ZERO;
                    this.discountInput.clearFocus();
                    this.amountInput.clearFocus();
                    this.cashInput.clearFocus();
                    if (this.cashAmount2.compareTo(BigDecimal.ZERO) != 0) {
                        ValueHelper.setEditScaled(this.cashAmount2, 2, 4, this.discountInput);
                    } else {
                        this.discountInput.setText("");
                    }

                    if (this.coupon.compareTo(BigDecimal.ZERO) != 0) {
                        ValueHelper.setEditScaled(this.coupon, 2, 4, this.amountInput);
                    } else {
                        this.amountInput.setText("");
                    }

                    this.cashInput.setText("");
                    if (UserSession.getBulkLimit() == 2401) {
                        this.cashInput.setText("");
                    }

                    this.amountView.setText("");
                } else {
                    // Every row is paid in cash: ssje is the open amount less its discount, and
                    // balance loses both.
                    for (Row row : this.getPaymentTable().rows) {
                        row.setString("syppye", "0.00");
                        row.setString("ysje", "0.00");
                        BigDecimal fhje = row.getDecimal("fhje");
                        BigDecimal xyfhje = row.getDecimal("xyfhje");
                        BigDecimal dclje = fhje.subtract(row.getDecimal("thje")).subtract(xyfhje)
                                .setScale(2, RoundingMode.HALF_UP);
                        BigDecimal yhje = row.getDecimal("yhje");
                        BigDecimal ssje = dclje.subtract(yhje);
                        row.setString("ssje", ssje.toPlainString());
                        balance = balance.subtract(ssje).subtract(yhje).setScale(2, RoundingMode.HALF_UP);
                    }
                }
            } else {
                // YinSKKH: outside isSyncWifiOnly the main row is skipped here and takes whatever
                // balance is left at the end.
                for (Row row : this.getPaymentTable().rows) {
                    row.values[row.table.getFieldIndex("syppye")] = "0.00";
                    row.values[row.table.getFieldIndex("ysje")] = "0.00";
                    if (row.getBoolean("sfzhpp") && !UserSession.isSyncWifiOnly) {
                        continue;
                    }
                    BigDecimal fhje = row.getDecimal("fhje");
                    BigDecimal xyfhje = row.getDecimal("xyfhje");
                    BigDecimal currentThje = row.getDecimal("thje");
                    BigDecimal dclje = fhje.subtract(currentThje).subtract(xyfhje).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal yhje = row.getDecimal("yhje");
                    BigDecimal receivable = dclje.subtract(yhje);
                    // Cap the row at the remaining balance, same sign
                    if ((receivable.compareTo(balance) > 0 && balance.doubleValue() >= 0.0D
                            || receivable.negate().compareTo(balance.negate()) > 0 && balance.doubleValue() <= 0.0D)
                            && !UserSession.isSyncWifiOnly) {
                        // Example: open 350, yhje 0 and a remaining balance of 200 give the row
                        // 200 and leave 0, so every later row gets 0.
                        receivable = balance;
                    }

                    // A pushed open outside isSyncWifiOnly books nothing as receivable.
                    if (UserSession.isOpenedByPush && !UserSession.isSyncWifiOnly) {
                        receivable = BigDecimal.ZERO;
                    }

                    // A negative amount on a row that did not come from activeTable and whose
                    // brand is not in payment is split: in isSyncWifiOnly mode with fhje at least
                    // thje it goes to ssje; otherwise ysje takes fhje less thje and ssje the
                    // negated xyfhje.
                    if (receivable.compareTo(BigDecimal.ZERO) < 0 && !row.getBoolean("FHPP")
                            && this.getPayment().findRow("BrandId", row.getString("PPID")) == null) {
                        BigDecimal shipped = fhje.subtract(currentThje);
                        if (shipped.compareTo(BigDecimal.ZERO) >= 0 && UserSession.isSyncWifiOnly) {
                            row.setString("ysje", "0.00");
                            row.setString("ssje", receivable.toPlainString());
                        } else {
                            row.setDecimal("ysje", shipped);
                            row.setDecimal("ssje", xyfhje.negate());
                        }
                    } else {
                        // All other rows book the amount as receivable with no cash.
                        row.setString("ysje", receivable.toPlainString());
                        row.setString("ssje", "0.00");
                    }

                    // balance drops by what the row booked plus its discount.
                    balance = balance.subtract(receivable).subtract(yhje).setScale(2, RoundingMode.HALF_UP);
                }

                // Outside isSyncWifiOnly the main row's receivable is whatever balance is left.
                if (!UserSession.isSyncWifiOnly) {
                    if (this.cardRow != null) {
                        this.cardRow.setString("syppye", "0.00");
                        this.cardRow.setString("ysje", balance.toPlainString());
                    }
                }
            }
        } else {
            // Prepaid branch: rows other than the main one (outside isSyncWifiOnly) take prepaid
            // first, then receivable or cash.
            for (Row row : this.getPaymentTable().rows) {
                row.values[row.table.getFieldIndex("syppye")] = "0.00";
                row.values[row.table.getFieldIndex("ysje")] = "0.00";
                if (row.getBoolean("sfzhpp") && !UserSession.isSyncWifiOnly) {
                    continue;
                }
                BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                BigDecimal xyfhje = row.getDecimal(row.table.getFieldIndex("xyfhje"), -1);
                BigDecimal thje = row.getDecimal(row.table.getFieldIndex("thje"), -1);
                BigDecimal prepaid = row.getDecimal(row.table.getFieldIndex("ppye"), -1);
                UUID currentBrandId = row.getUuid(row.table.getFieldIndex("ppid"));
                BigDecimal dclje = fhje.subtract(thje).subtract(xyfhje).setScale(2, RoundingMode.HALF_UP);
                BigDecimal yhje = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
                BigDecimal receivable = dclje.subtract(yhje);
                // Cap the row at the remaining balance, same sign
                if ((receivable.compareTo(balance) > 0 && balance.doubleValue() >= 0.0D
                        || receivable.negate().compareTo(balance.negate()) > 0 && balance.doubleValue() <= 0.0D)
                        && !UserSession.isSyncWifiOnly) {
                    receivable = balance;
                }

                BigDecimal ssje = BigDecimal.ZERO;
                // Prepaid is used only for a positive amount, a positive prepaid balance, and
                // YSKKH or HHSKKH with isInventoryVisible; it is capped at the amount. Example:
                // amount 300 against a prepaid balance of 200 uses 200.
                if (receivable.compareTo(ssje) > 0 && prepaid.compareTo(BigDecimal.ZERO) > 0
                        && (settlementType == SettlementType.HHSKKH && UserSession.isInventoryVisible || settlementType == SettlementType.YSKKH)) {
                    if (receivable.compareTo(prepaid) < 0) {
                        prepaid = receivable;
                    }

                    // With batches in use (isFirstLoad and isSyncing) the part the batches cannot
                    // hold is taken back. Example: 200 to use but batches holding 150 return 50,
                    // so 150 is used.
                    if (UserSession.isFirstLoad() && prepaid.compareTo(BigDecimal.ZERO) > 0 && UserSession.isSyncing) {
                        BigDecimal allocated = this.allocateAmount(currentBrandId, prepaid);
                        if (allocated.compareTo(BigDecimal.ZERO) > 0) {
                            prepaid = prepaid.subtract(allocated).setScale(2, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    prepaid = ssje;
                }

                BigDecimal ysje;
                // What prepaid does not cover becomes cash in isSyncWifiOnly mode and a receivable
                // otherwise, zero when opened by push. Example: 300 less 150 leaves 150.
                if (UserSession.isSyncWifiOnly) {
                    ssje = receivable.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                    ysje = BigDecimal.ZERO;
                } else {
                    ysje = receivable.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                    if (UserSession.isOpenedByPush) {
                        ysje = BigDecimal.ZERO;
                    }
                }

                row.setString("ssje", ssje.toPlainString());
                row.setString("syppye", prepaid.toPlainString());
                row.setString("ysje", ysje.toPlainString());
                // balance drops by the row's prepaid use, receivable, cash and discount.
                balance = balance.subtract(prepaid).subtract(ysje).subtract(ssje).subtract(yhje).setScale(2, RoundingMode.HALF_UP);
            }

            // The main row is settled last against the remaining balance, outside isSyncWifiOnly
            // only.
            if (!UserSession.isSyncWifiOnly) {
                BigDecimal cardPrepaid = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("ppye"), -1);
                BigDecimal fhjeForCard = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("fhje"), -1);
                BigDecimal xyfhjeForCard = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("xyfhje"), -1);
                BigDecimal thjeForCard = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("thje"), -1);
                // cardPPRemain is the main brand's own open amount, which caps its prepaid use.
                BigDecimal cardPPRemain = fhjeForCard.subtract(xyfhjeForCard).subtract(thjeForCard);
                this.cardRow.values[this.cardRow.table.getFieldIndex("syppye")] = "0.00";
                this.cardRow.values[this.cardRow.table.getFieldIndex("ysje")] = "0.00";
                // Example: balance 400, prepaid balance 250 and open 300 use 250 and leave 150
                // receivable; balance 200 with prepaid 500 and open 300 uses 200 and leaves 0.
                if (balance.compareTo(BigDecimal.ZERO) > 0 && cardPrepaid.compareTo(BigDecimal.ZERO) > 0 && cardPPRemain.compareTo(BigDecimal.ZERO) > 0
                        && (settlementType == SettlementType.HHSKKH && UserSession.isInventoryVisible || settlementType == SettlementType.YSKKH)) {
                    if (cardPrepaid.compareTo(cardPPRemain) > 0) {
                        cardPrepaid = cardPPRemain;
                    }
                    if (balance.compareTo(cardPrepaid) > 0) {
                        if (UserSession.isFirstLoad() && cardPrepaid.compareTo(BigDecimal.ZERO) > 0 && UserSession.isSyncing) {
                            BigDecimal allocated = this.allocateAmount(this.cardRow.getUuid("ppid"), cardPrepaid);
                            if (allocated.compareTo(BigDecimal.ZERO) > 0) {
                                cardPrepaid = cardPrepaid.subtract(allocated).setScale(2, RoundingMode.HALF_UP);
                            }
                        }

                        this.cardRow.setString("syppye", cardPrepaid.toPlainString());
                        BigDecimal rest = balance.subtract(cardPrepaid);
                        if (UserSession.isSyncWifiOnly) {
                            this.cardRow.setString("ssje", rest.toPlainString());
                            this.cardRow.setString("ysje", "0.00");
                        } else {
                            this.cardRow.setString("ysje", rest.toPlainString());
                        }
                    } else {
                        BigDecimal allocated;
                        BigDecimal used;
                        // Here the batch step needs only isSyncing; the part the batches cannot
                        // take stays in balance and becomes ysje.
                        if (balance.compareTo(BigDecimal.ZERO) > 0 && UserSession.isSyncing
                                && (allocated = this.allocateAmount(this.cardRow.getUuid("ppid"), balance)).compareTo(BigDecimal.ZERO) > 0) {
                            used = balance.subtract(allocated).setScale(2, RoundingMode.HALF_UP);
                        } else {
                            used = balance;
                        }

                        balance = balance.subtract(used);
                        this.cardRow.setString("syppye", used.toPlainString());
                        if (!UserSession.isSyncWifiOnly) {
                            this.cardRow.setString("ysje", balance.toPlainString());
                        } else {
                            this.cardRow.setString("ssje", balance.toPlainString());
                            this.cardRow.setString("ysje", "0.00");
                        }
                    }
                } else if (!UserSession.isSyncWifiOnly) {
                    // With no prepaid to use, the whole remaining balance is the main row's
                    // receivable.
                    this.cardRow.values[this.cardRow.table.getFieldIndex("ysje")] = balance.toPlainString();
                } else {
                    this.cardRow.setString("ssje", balance.toPlainString());
                    this.cardRow.setString("ysje", "0.00");
                }
            }
        }

        // The coupon input and its label are editable only when isCrossSaleAllowed.
        this.amountInput.setEnabled(UserSession.isCrossSaleAllowed);
        this.discountLabel.setEnabled(UserSession.isCrossSaleAllowed);
        // calcTotals must run before buildBrandViews, which reads the arrearsAmount it sets.
        this.calcTotals();
        this.buildBrandViews();
    }
    public TextView changeLabel;
    /**
     * Holds one allocation view per payment row, filled by buildBrandViews.
     */
    public LinearLayout cardListLayout;
    public BigDecimal refundTotal;
    /**
     * Sales total less the activeTable total, set by calcTotals and used by buildBrandViews for
     * each view's remaining balance.
     */
    public BigDecimal arrearsAmount;

    @Override
    public void onKeyLongPress(int keyCode, KeyEvent event) {
        // The scanner configuration may remap the raw key code before it is looked up.
        ScannerBase parser = CurrentApplication.config;
        if (parser != null) keyCode = parser.translateKey(keyCode, event);
        // Cases are ordinals of KeyCodeMap, so reordering that enum changes which key refreshes
        // and which opens the submit confirmation.
        int ordinal = KeyCodeMap.fromCode(keyCode).ordinal();
        switch (ordinal) {
            case 33:
                activity.refresh(false, null, true);
                break;
            case 37:
                showSubmitConfirm();
                break;
        }
    }

    public void onPaymentTypeSelected(int which) {
        // Re-arms the one-time prepaid cut in applySettlement for the new type.
        changeApplied = true;
        // calcRounding refreshes coupon before it is subtracted here.
        calcRounding();
        // cashAmount holds the net from the last rebuild. Example: 650 less a coupon of 0.40 gives
        // 649.60.
        BigDecimal billAmount = cashAmount.subtract(coupon).setScale(2, BigDecimal.ROUND_HALF_UP);
        discountInput.clearFocus();
        amountInput.clearFocus();
        cashInput.clearFocus();
        amountView.setText("");
        // Positions 0 and 1 prefill the cash with the whole bill and clear the card; 2 and 3 clear
        // both.
        switch (which) {
            case 0:
            case 1: {
                cashAmount2 = billAmount;
                cardAmount = BigDecimal.ZERO;
                cashInput.setText("");
                if (cashAmount2.compareTo(BigDecimal.ZERO) != 0) {
                    discountInput.setText(cashAmount2.toPlainString());
                } else {
                    discountInput.setText("");
                }
                break;
            }
            case 2:
            case 3: {
                cashAmount2 = BigDecimal.ZERO;
                cardAmount = BigDecimal.ZERO;
                cashInput.setText("");
                discountInput.setText("");
                break;
            }
        }
        if (coupon.compareTo(BigDecimal.ZERO) != 0) {
            amountInput.setText(coupon.toPlainString());
        } else {
            amountInput.setText("");
        }
        // In isSyncWifiOnly mode all three amounts are zeroed and their inputs blanked, whatever
        // the position.
        if (UserSession.isSyncWifiOnly) {
            cardAmount = cashAmount2 = coupon = BigDecimal.ZERO;
            discountInput.setText("");
            amountInput.setText("");
            cashInput.setText("");
        }
        // The position is added to HHSKKH's code, so the spinner order must match consecutive
        // SettlementType codes starting at HHSKKH; setPayMode then rebuilds the rows.
        setPayMode(SettlementType.fromCode(SettlementType.HHSKKH.code + which));
    }

    @Override
    public void reloadData() {
        activity.refresh(true, null, true);
    }

    
    public void goBack() {
        activity.goBack();
    }

    /**
     * Rebuilds one allocation view per brand row of the payment table.
     */
    public final void buildBrandViews() {
        // Old views are removed so each rebuild shows exactly one view per payment row.
        cardListLayout.removeAllViews();
        if (UserSession.isSyncWifiOnly) {
            // The listener is set through a static method of BalanceAllocationView and replaced on
            // every rebuild.
            BalanceAllocationView.setRefreshListenner(new BalanceAllocationView.RefreshListener() {
                @Override
                public void onAmountChanged(Row row, boolean checked) {
                    Table table = getPaymentTable();
                    table.getFieldIndex("swipeAmount");
                    BigDecimal swipeTotal = table.sumField("swipeAmount", -1);
                    if (UserSession.isSyncWifiOnly) {
                        amountView.setText("刷卡合计：" + swipeTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                    } else {
                        amountView.setVisibility(View.GONE);
                        amountView.setText("");
                    }
                }

                @Override
                public void onAmountSettled(Row row) {
                    // A settled row re-spreads its syppye over its brand's batches.
                    BigDecimal balance = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                    allocateAmount(row.getUuid(row.table.getFieldIndex("ppid")), balance);
                }

                @Override
                public void onItemUpdated(Row row, BalanceAllocationView view) {
                    // Reloads the brand's receivable history into batchesById and the view.
                    UUID brandId = row.getUuid(row.table.getFieldIndex("ppid"));
                    Table batches = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(order.id), brandId);
                    batchesById.remove(brandId);
                    batchesById.put(brandId, batches);
                    view.batchInfo = batches;
                }
            });
            for (Row row : getPaymentTable().rows) {
                UUID brandId = row.getUuid(row.table.getFieldIndex("PPID"));
                // linked is true for rows made only from activeTable (FHPP) and for brands that
                // appear in activeTable.
                boolean linked = row.getBoolean("FHPP") || activeTable.findRow("BrandId", brandId.toString()) != null;
                BalanceAllocationView view = BalanceAllocationView.create(activity, row,
                        SalesQueries.getRootCustomerId(order.id), linked);
                view.batchInfo = batchesById.get(row.getUuid(row.table.getFieldIndex("ppid")));
                cardListLayout.addView(view);
            }
        } else {
            // All batch views share orderListener.
            BatchAllocView.setRefreshListenner(orderListener);
            for (Row row : getPaymentTable().rows) {
                // Every view gets the same remaining balance, arrearsAmount less card and coupon.
                BigDecimal remaining = arrearsAmount.subtract(cardAmount).subtract(coupon);
                UUID brandId = row.getUuid(row.table.getFieldIndex("PPID"));
                // linked needs a negative ysje and a non-empty activeTable, plus one of: the brand
                // in activeTable, the main row with brandSwitchEnabled, or an FHPP row.
                boolean linked = (activeTable.findRow("BrandId", brandId.toString()) != null
                        || UserSession.brandSwitchEnabled && row.getBoolean("sfzhpp") || row.getBoolean("FHPP"))
                        && row.getDecimal(row.table.getFieldIndex("ysje"), -1).compareTo(BigDecimal.ZERO) < 0
                        && activeTable != null && activeTable.getRowCount() > 0;
                BatchAllocView view = BatchAllocView.create(activity, row, cardRow,
                        SalesQueries.getRootCustomerId(order.id), linked);
                view.batchList = batchesById.get(row.getUuid(row.table.getFieldIndex("ppid")));
                view.paymentMode = payMode2;
                view.remainingBalance = remaining;
                // The main-brand view is kept in dialogView for orderListener.
                if (row.getBoolean("sfzhpp")) {
                    dialogView = view;
                }
                cardListLayout.addView(view);
            }
        }
    }

    /**
     * Sums sales minus returns of the payment rows and shows the net amount.
     */
    public final void calcTotals() {
        BigDecimal salesTotal = BigDecimal.ZERO;
        totalAmount = salesTotal;
        // Every payment row counts; each adds fhje minus thje. For example, rows 500 - 20 and
        // 300 - 0 give 780.
        for (Row row : getPaymentTable().rows) {
            salesTotal = salesTotal.add(row.getDecimal(row.table.getFieldIndex("fhje"), -1)
                    .subtract(row.getDecimal(row.table.getFieldIndex("thje"), -1)));
        }
        // arrearsAmount is sales less the activeTable amounts. Example: 780 and 100 give 680, with
        // the hint 销780.00 - 返100.00.
        BigDecimal activeTotal = getActiveTotal();
        totalAmount = salesTotal;
        BigDecimal net = arrearsAmount = salesTotal.subtract(activeTotal);
        balanceText.setText(net.toPlainString());
        hintText.setText(String.format("销%.2f - 返%.2f", salesTotal, activeTotal));
    }

    public final BigDecimal getActiveTotal() {
        // Sums amount over activeTable, which must not be null.
        BigDecimal sum = BigDecimal.ZERO;
        for (Row row : activeTable.rows) {
            sum = sum.add(row.getDecimal(row.table.getFieldIndex("amount"), -1));
        }
        return sum;
    }

    public final Table getPaymentTable() {
        // The table is built once and then reused; applySettlement clears its rows but never its
        // fields. Defaults are set for the swipe, fee, flag, dclje and xyfhje columns.
        if (currentItem == null) {
            currentItem = new Table();
            this.currentItem.name = "PPTable";
            currentItem.addField("PPMC", ColumnType.String);
            currentItem.addField("PPYE", ColumnType.BigDecimal);
            currentItem.addField("SYPPYE", ColumnType.BigDecimal);
            currentItem.addField("FHJE", ColumnType.BigDecimal);
            currentItem.addField("SSJE", ColumnType.BigDecimal);
            currentItem.addField("YHJE", ColumnType.BigDecimal);
            currentItem.addField("YSJE", ColumnType.BigDecimal);
            currentItem.addField("THJE", ColumnType.BigDecimal);
            currentItem.addField("PPID", ColumnType.UUID);
            currentItem.addField("XSLX", ColumnType.Int);
            currentItem.addField("DJLX", ColumnType.Int);
            currentItem.addField("JE", ColumnType.BigDecimal);
            currentItem.addField("RowId", ColumnType.Int);
            currentItem.addField("ZWYS", ColumnType.Boolean);
            currentItem.addField("SwipeAmount", ColumnType.BigDecimal).setValue(0);//刷卡金额
            currentItem.addField("SwipeFee", ColumnType.BigDecimal).setValue(0);
            currentItem.addField("sfzhpp", ColumnType.Boolean).setValue(false);
            currentItem.addField("dclje", ColumnType.BigDecimal).setValue(0d);
            currentItem.addField("xyfhje", ColumnType.BigDecimal).setValue(0d);
            currentItem.addField("fhpp", ColumnType.Boolean).setValue(false);
        }
        return currentItem;
    }

    public void calcRounding() {
        // Returns without touching coupon when a positive total is fully covered by the deposit.
        if (totalAmount.compareTo(BigDecimal.ZERO) > 0 && deposit.compareTo(totalAmount) >= 0)
            return;
        // The three rounding fields are reset together, so without a customer level or cross-sale
        // the discount is zero.
        creditAmount = coupon = couponAmount = BigDecimal.ZERO;
        if (UserSession.customerLevel != -1 && UserSession.isCrossSaleAllowed) {
            // Example: total 123.45 with roundingUnit 1 gives 0.45; with roundingUnit 10, 1234.5
            // leaves 0.5 and the discount is 0.05.
            BigDecimal discountFactor = BigDecimal.valueOf(totalAmount.multiply(roundingUnit).doubleValue() % 1.0 / roundingUnit.doubleValue());
            creditAmount = coupon = couponAmount = NumberUtils.scaleDecimal(discountFactor, 2);
        }
    }

    /**
     * 提示跳转App
     */
    public void showPztAppDialog() {
        // The cancel text starts with the current countdown2, and uiHandler lowers it each second.
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "提示";
        builder.setMessage(com.ixrilor.fenxiao.R.string.pzt_upload_ok_load_pztapp_info);
        builder.setConfirmText(com.ixrilor.fenxiao.R.string.pzt_open_pztapp);
        builder.cancelText = "(" + countdown2 + "s)取消";
        builder.confirmListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean isFromKey) {
                // The app is launched only when the confirm callback gets true; the dialog is
                // closed either way.
                if (isFromKey) {
                    AppUtils.launchApp(activity.getResources().getString(com.ixrilor.fenxiao.R.string.pzt_app_package_name));
                }
                countdownDialog.dismiss();
                countdownDialog = null;
            }
        };
        builder.cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                countdownDialog = null;
            }
        };
        // confirmButton is taken from the built dialog so that uiHandler can relabel it.
        countdownDialog = builder.build();
        confirmButton = countdownDialog.button;
        // message 1 drives the cancel countdown once per second
        uiHandler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * With cashRadio2 and cardRadio it sets the receipt copies in completeSale: card 0, cashRadio2
     * one, this one two.
     */
    public RadioButton cashRadio;
    public RadioButton otherRadio;
    public LinearLayout cardPanel;
    public Spinner paymentSpinner;
    public UUID accountId;
    public UUID detailId;
    public UUID vanSaleBrandId;
    public UUID vanSaleBatchId;
    public UUID batchId2;
    /**
     * Passed unchanged to every bill builder in submitSale.
     */
    public int payMode;
    public String fieldKey;
    /**
     * When set and isPriceVisible, submitSale encodes it into the draft's qmzp; completeSale
     * stores it as Base64 with the receipt.
     */
    public Bitmap qrBitmap;

    /**
     * 提交销售单（分批次）
     */
    public void submitSale() {
        // No cart tables means the sale was already confirmed; like every guard below, it
        // dismisses progress and clears submitting.
        if (saleGroups.getTableCount() == 0) {
            UiUtils.showMessage(activity, "不能重复进行发货确认！");
            UiHelper.dismissProgress();
            submitting = false;
            return;
        }
        if (UserSession.currentAccountId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "公司对应错误，请核实！");
            UiHelper.dismissProgress();
            submitting = false;
            return;
        }
        if (UserSession.companyId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "仓库对应错误，请核实！");
            UiHelper.dismissProgress();
            submitting = false;
            return;
        }
        if (order.id.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "客户信息异常，请核实！");
            UiHelper.dismissProgress();
            submitting = false;
            return;
        }
        // With batches in use (isSyncing and isFirstRun) and goods in table 0 or 1, at least one
        // batch list must be loaded.
        if (batchesById.size() <= 0 && UserSession.isSyncing && UserSession.isFirstRun && (saleGroups.getTable(0).getRowCount() > 0 || saleGroups.getTable(1).getRowCount() > 0)) {
            UiUtils.showMessage(activity, "启用分批次使用预收款，没有指定使用的预收款批次。请点击批次重新加载后再试。");
            UiHelper.dismissProgress();
            submitting = false;
            return;
        }
        Table clxs = null;
        // distributeAmounts runs on clones of the payment table and activeTable, and the bills are
        // built from these clones.
        if (getPaymentTable() != null) {
            Table yse3 = this.getPaymentTable();
            clxs = yse3.clone();
        }
        Table yse2 = null;
        if (activeTable != null) {
            Table xjje2 = this.activeTable;
            yse2 = xjje2.clone();
        }

        this.distributeAmounts(clxs, yse2);

        final Table finalClxs = clxs;
        final Table finalXjje2 = yse2;

        // With batches in use, each row's syppye must equal the fpje sum of its brand's batches.
        // Example: syppye 200 against fpje 150 and 30 stops the submit and names the brand.
        for (Row yse5 : finalClxs.rows) {
            BigDecimal paye = yse5.getDecimal(yse5.table.getFieldIndex("syppye"), -1);
            if (batchesById.size() > 0 && UserSession.isSyncing && UserSession.isFirstRun) {
                UUID ppid2 = yse5.getUuid(yse5.table.getFieldIndex("ppid"));
                Table pzb2 = batchesById.get(ppid2);
                BigDecimal payye = BigDecimal.ZERO;
                for (Row yalpt7 : pzb2.rows) {
                    payye = payye.add(yalpt7.getDecimal(yalpt7.table.getFieldIndex("fpje"), -1));
                }
                if (paye.compareTo(payye) != 0) {
                    UiHelper.dismissProgress();
                    UiUtils.showMessage(activity, new StringBuilder("【").append(yse5.values[yse5.table.getFieldIndex("ppmc")]).append("】使用的客户余额，与批次余额不相等，请重新设置。").toString());
                    submitting = false;
                    return;
                }
            }
        }
        // The bills are built and saved on an io thread; the observer runs on the main thread.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) {
                SaleOrderService saleSrv = new SaleOrderService();
                //退货商品
                BigDecimal backTotal = BigDecimal.ZERO;
                // The bill builders get a shallow copy of the batch map and a clone of the
                // distributed payment table.
                HashMap<UUID, Table> pzb = (HashMap<UUID, Table>) batchesById.clone();
                Table yse = finalClxs.clone();
                if (UserSession.isPriceVisible()) {
                    if (qrBitmap != null) {
                        loadingDialog.qmzp = ImageUtil2.encode(d.t.JsonUtil.bitmapToBytes(qrBitmap));
                    }
                }
                loadingDialog.sftbpzt = hasCredit;
                loadingDialog.yhid = UserSession.userId;
                final String trim = remarkInput.getText().toString().trim();
                String beizhu = UiUtils.sanitizeFileName(trim);
                // 2401 is the pay method when no card method was chosen.
                int paytype = 2401;
                if (selectedCard != null) {
                    paytype = selectedCard.getInt(selectedCard.table.getFieldIndex("skskfsid"));
                }
                UiHelper.showProgress("正在保存数据......");
                // The draft's lists are emptied first so only this submit's bills are saved.
                loadingDialog.clearLists();
                if (finalXjje2 != null) {
                    // One ReceivableBill of type YBFYD per activeTable row, filled from the extras
                    // distributeAmounts put on the cloned row; each non-zero part (cash xjje,
                    // receivable, card skje) becomes a SalesRecord, and the card method is set
                    // only when skje is non-zero.
                    for (Row yalpt1 : finalXjje2.rows) {
                        //现金金额
                        BigDecimal xjje3 = (BigDecimal) yalpt1.getExtra("xjje");
                        BigDecimal zrje = (BigDecimal) yalpt1.getExtra(cardFieldKey);
                        UUID _new_guid_ = GuidHelper.generateGuidNow();

                        ReceivableBill item = new ReceivableBill();
                        item.recordId = _new_guid_;

                        item.type = PaymentType.YBFYD;
                        item.customerId = order.id;
                        // In isSyncWifiOnly mode the bill keeps the row's own brand; otherwise
                        // every bill goes to the main brand.
                        if (UserSession.isSyncWifiOnly) {
                            item.brandId = yalpt1.getUuid(yalpt1.table.getFieldIndex("brandid"));
                        } else {
                            item.brandId = activeId;
                        }
                        item.amount = yalpt1.getDecimal(yalpt1.table.getFieldIndex("amount"), -1);
                        item.shippedAmount = (BigDecimal) yalpt1.getExtra("xjje");
                        item.balanceAmount = yalpt1.getDecimal(yalpt1.table.getFieldIndex("amount"), -1);
                        BigDecimal skje = (BigDecimal) yalpt1.getExtra("skje");
                        if (skje.compareTo(BigDecimal.ZERO) != 0) {
                            item.payMethod = paytype;
                        }
                        item.receivedAmount = skje;
                        item.setNote(beizhu);
                        item.operator = UserSession.sessionKey;
                        item.operateDate = DateUtils.now();
                        item.salesmanId = UserSession.salesmanGuid;
                        item.mobileId = DeviceUtils.getDeviceId2();
                        item.warehouseId = UserSession.companyId;
                        item.printId = loadingDialog.id;
                        item.accountId = yalpt1.getUuid(yalpt1.table.getFieldIndex("zcpid"));
                        item.receivable = zrje;
                        item.deliveryPlanId = yalpt1.getUuid(yalpt1.table.getFieldIndex("fhjhid"));
                        item.discountAmount = (BigDecimal) yalpt1.getExtra(discountCode);
                        if (xjje3.compareTo(BigDecimal.ZERO) != 0) {
                            SalesRecord itemNew = buildRecord(item, yalpt1, xjje3, false);
                            item.items.add(itemNew);
                        }
                        if (zrje.compareTo(BigDecimal.ZERO) != 0) {
                            SalesRecord itemNew = buildRecord(item, yalpt1, zrje, true);
                            item.items.add(itemNew);
                        }
                        if (skje.compareTo(BigDecimal.ZERO) != 0) {
                            SalesRecord itemNew = buildRecord(item, yalpt1, skje, false);
                            item.items.add(itemNew);
                        }
                        loadingDialog.visitRecords.add(item);
                    }
                }
                // Card fee: swipe total times skfl, capped at skfde when skfde is not zero, stored
                // as a positive value on the chosen method row and on the on-screen cardRow.
                // Example: 1000 at 0.006 gives 6, capped to 5 by an skfde of 5.
                if (selectedCard != null) {
                    yse.getFieldIndex("swipeAmount");
                    BigDecimal paked4acc = yse.sumField("swipeAmount", -1);
                    BigDecimal sxf = paked4acc.multiply(selectedCard.getDecimal(selectedCard.table.getFieldIndex("skfl"), -1));
                    BigDecimal skfee = selectedCard.getDecimal(selectedCard.table.getFieldIndex("skfde"), -1);
                    if (sxf.compareTo(skfee) > 0 && skfee.compareTo(BigDecimal.ZERO) != 0) {
                        sxf = skfee;
                    }
                    selectedCard.values[selectedCard.table.getFieldIndex("swipeFee")] = sxf.abs().toPlainString();
                    if (cardRow != null) {
                        cardRow.values[cardRow.table.getFieldIndex("swipeFee")] = sxf.abs().toPlainString();
                    }
                }
                //销售商品
                BigDecimal price1 = BigDecimal.ZERO;
                // Points (price1) are counted only inside the date range, as the jf sum times the
                // customer discount.
                if (saleGroups.getTable(0).getRowCount() > 0) {
                    if (UserSession.isInDateRange()) {
                        price1 = saleGroups.getTable(0).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                    }
                    // Group code 303 tells resolveId which XS_CKZB rows to count before reusing
                    // the sale bill id.
                    UUID batchID = resolveId(cashBatchId, cashBrandId, 303, saleGroups.getTable(0));
                    Bill2 order = saleSrv.buildSaleBill(loadingDialog.customerId, OrderType.XS, UserSession.currentAccountId, UserSession.companyId, CardPayment.this.order.id, orderId, UserSession.userId,
                            UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(0), price1, beizhu, batchID, pzb, customerId,
                            payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                    loadingDialog.goodsLines.add(order);
                }
                //车销商品
                BigDecimal price2 = BigDecimal.ZERO;
                if (saleGroups.getTable(1).getRowCount() > 0) {
                    if (UserSession.isInDateRange()) {
                        price2 = saleGroups.getTable(1).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                    }
                    UUID batchID = resolveId(vanSaleBatchId, vanSaleBrandId, 317, saleGroups.getTable(1));
                    UUID targetWarehouse = UserSession.companyId;
                    // Van sales go to salesmanId as the warehouse when isDownloadBusy and a
                    // salesmanId is set; otherwise to companyId.
                    if (UserSession.isDownloadBusy && !UserSession.salesmanId.equals(GuidHelper.emptyGuid())) {
                        targetWarehouse = UserSession.salesmanId;
                    }
                    Bill2 order = saleSrv.buildSaleBill(loadingDialog.priceListId, OrderType.CLXS, UserSession.currentAccountId, targetWarehouse, CardPayment.this.order.id, orderId, UserSession.userId,
                            UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(1), price2, beizhu, batchID, pzb, customerId,
                            payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                    loadingDialog.otherLines.add(order);
                }
                //串货还货
                BigDecimal price4 = BigDecimal.ZERO;
                // Table 3 is read only when it is named Also.
                if (saleGroups.getTable(3).name.equals("Also")) {
                    if (saleGroups.getTable(3).getRowCount() > 0) {
                        UUID chid = resolveId(groupId, batchId2, 309, saleGroups.getTable(3));
                        if (UserSession.isInDateRange()) {
                            price4 = saleGroups.getTable(3).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                        }
                        Bill2 rh = saleSrv.buildSaleBill(loadingDialog.warehouseId, OrderType.ZDCXHH, UserSession.currentAccountId, UserSession.companyId, CardPayment.this.order.id, orderId, UserSession.userId,
                                UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(3), price4, beizhu, chid, pzb,
                                customerId, payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                        loadingDialog.exchangeLines.add(rh);
                    }
                }
                //兑换商品
                if (saleGroups.getTable(4).name.equals("Exchange")) {
                    // Exchange rows use createOrder, which takes no payment table and no batch
                    // map.
                    if (saleGroups.getTable(4).getRowCount() > 0) {
                        UUID chid = resolveId(backStockBatchId, couponId, 312, saleGroups.getTable(4));
                        UUID targetWarehouse = UserSession.companyId;
                        Bill2 dhdemo = saleSrv.createOrder(loadingDialog.salesmanId, UserSession.currentAccountId, targetWarehouse, CardPayment.this.order.id, orderId, UserSession.userId, UserSession.loginUserId,
                                UserSession.sessionKey, saleGroups.getTable(4), beizhu, chid, customerId, payMode, loadingDialog.id, false, false);
                        loadingDialog.giftLines.add(dhdemo);
                    }
                }
                //退货商品
                if (saleGroups.getTable(2).name.equals("BackStock")) {
                    if (saleGroups.getTable(2).getRowCount() > 0) {
                        UUID chid = resolveId(detailId, accountId, 304, saleGroups.getTable(2));
                        if (UserSession.isInDateRange()) {
                            backTotal = saleGroups.getTable(2).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                        }
                        UUID targetWarehouse = UserSession.companyId;
                        Bill2 th = saleSrv.buildSaleBill(loadingDialog.companyId, OrderType.TH, UserSession.currentAccountId, targetWarehouse, CardPayment.this.order.id, orderId, UserSession.userId,
                                UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(2), backTotal, beizhu, chid, pzb, customerId,
                                payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                        loadingDialog.returnLines.add(th);
                    }
                }
                // Draft points total: sales plus van sales plus Also less returns, zero outside
                // the date range. Example: 120 + 30 - 20 + 0 = 130.00.
                BigDecimal ysje = BigDecimal.ZERO;
                if (UserSession.isInDateRange()) {
                    ysje = price1.add(price2).subtract(backTotal).add(price4).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    ysje = BigDecimal.ZERO;
                }
                loadingDialog.totalAmount = ysje;
                //保存订单
                if (!DeviceUtils.isNetworkAvailable()) {
                    // Offline the draft is saved locally, delivery settlements through saveOrders,
                    // and completeSale still stores, prints and clears the cart; status 1 marks a
                    // local save.
                    if (pendingTables != null)
                        saleSrv.saveOrders(loadingDialog);
                    else
                    saleSrv.saveWithStockUpdate(loadingDialog);
                    completeSale(CardPayment.this, finalClxs, finalXjje2, loadingDialog);
                    e.onNext(1);
                    e.onComplete();
                    Log.d(logTag, "subscribe: 离线保存。");
                    return;
                }
                try {
                    Settings2 state = saleSrv.saveSaleOrder(loadingDialog);
                    // A negative code fails the submit with the server text; code 0 marks the
                    // bills as uploaded through prepareItems before the draft is saved with
                    // saveBill or saveActiveOrders.
                    if (state.code < 0) {
                        e.onError(new Throwable(state.name));
                        return;
                    }
                    if (state.code == 0) {
                        prepareItems(CardPayment.this, loadingDialog, state);
                    }
                    // A delivery's save also marks its orders delivered (reverseBill).
                    if (pendingTables != null)
                        saleSrv.saveActiveOrders(loadingDialog);
                    else
                    saleSrv.saveBill(loadingDialog);
                    // Status 2 marks an online save.
                    completeSale(CardPayment.this, finalClxs, finalXjje2, loadingDialog);
                    e.onNext(2);
                    e.onComplete();
                } catch (Exception ee) {
                    // Fall back to saving the sale locally
                    if (pendingTables != null)
                        saleSrv.saveOrders(loadingDialog);
                    else
                    saleSrv.saveWithStockUpdate(loadingDialog);
                    // The local fallback also runs completeSale and reports status 1.
                    completeSale(CardPayment.this, finalClxs, finalXjje2, loadingDialog);
                    e.onNext(1);
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
            @Override
            public void onError(Throwable e) {
                // Clearing submitting lets the user retry after a failed save.
                submitting = false;
                UiHelper.dismissProgress();
                UiHelper.showMessage(activity, e.getMessage());
            }

            @Override
            public void onComplete() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Two fragments are popped, the second with result 1, and the
                        // sale_finished broadcast follows after one second.
                        activity.popFragment(false, null, true);
                        activity.popFragment(true, "1", true);
                    }
                });
                sendBroadcastDelayed("action.ixrilor.sale_finished", null, 0x01, TimeUnit.SECONDS);
                UiHelper.dismissProgress();
            }

            @Override
            public void onSubscribe(Disposable d) {
                UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
            }

            @Override
            public void onNext(Integer status) {
            }
        });
    }
	public TextView receivedLabel;
	public BigDecimal rounding;

	/** 当点击发货收款按钮时，弹出确认框。通过了提交销售数据 */
	public void showSubmitConfirm() {
		// Taps in quick succession and taps during a running submit are ignored; submitting stays
		// set until a failure or cancel clears it.
		if (UiHelper.isShortInterval())
			return;
		// 防止发生多次提交……
		if (submitting)
			return;
		submitting = true;
		// 确认提交
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
		// With the upload enabled, the box starts checked only for a tax-free customer with a
		// business licence; checking it without a licence shows a toast and unchecks it.
		if (settings.getPztConfig().enabled) {
			if(!order.pztTaxFree)
				hasCredit=false;
			else if(!order.businessLicense.isEmpty())
				hasCredit=true;
			else
				hasCredit=false;
			builder.setCheckBox(
					getResources().getString(R.string.pzt_upload_info),
					hasCredit, new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							hasCredit = isChecked;
							if (isChecked) {
								if (order.businessLicense.isEmpty()) {
									UiUtils.showToastById(R.string.pzt_no_yyzz);
									// 没有营业执照 不打勾
									buttonView.setChecked(false);
									hasCredit = false;
								}

							}
						}
					});
		}
		/** 当不是刷卡时，则允许设置收现金 */
		if (!cardRadio.isChecked()) {
			// The extra check box keeps its last state across dialogs through hasCash.
			boolean checked = hasCash;
			builder.extraCheckListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					hasCash = isChecked;
				}
			};
			builder.extraChecked = checked;
		}
		builder.title = "询问";
		builder.setMessage(R.string.confirm_submit);
		builder.setContent(R.string.submit_over);
		builder.setNegativeButton(R.string.button_cancel);
		builder.autoHide = true;
		// Cancelling or declining the dialog clears submitting.
		builder.cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				submitting = false;
			}
		};
		builder.confirmListener = new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(boolean confirmed) {
				// Delivery settlements start a DeliveryTask with DeliveryCheckCallback at once;
				// other sales run BalanceCheckSubscriber after a one-second delay, subscribed on a
				// new thread, and hand the result to SubmitCallback on the main thread.
				if (confirmed) {
					// 配送结算：先在线检测配送的订单 (DeliveryCheckCallback 再检查信用额度并提交)
					if (pendingTables != null)
						new DeliveryTask().startDelivery(pendingTables, fromOutbound, new DeliveryCheckCallback(CardPayment.this), 0, TimeUnit.MILLISECONDS);
					else
					// 延时检查后在主线程处理提交
					Observable.create(new BalanceCheckSubscriber(CardPayment.this))
							.delay(1000L, TimeUnit.MILLISECONDS)
							.subscribeOn(Schedulers.newThread())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new SubmitCallback(CardPayment.this));
				} else
					submitting = false;
			}
		};
		builder.show();
	}

	/** 根据刷卡金额选择刷卡方式并完成收款，然后提交 */
	public void submitPayment() {
		BigDecimal cardTotal = BigDecimal.ZERO;
		// The card amount to collect is the SwipeAmount sum over all payment rows.
		for (Row row : getPaymentTable().rows) {
			cardTotal = ValueHelper.sumDecimalWithField(row.table,
					"SwipeAmount", row, -1, cardTotal);
		}
		Handler handler;
		Runnable runnable;
		//如果卡不为0 则执行刷卡
		if (cardTotal.compareTo(BigDecimal.ZERO) != 0) {
			// Example: total 500, deposit 0 and a card sum of 200 give a message naming 500 and
			// 200.
			final String message = String.format("本次交易总金额%1$s元，\n需要刷卡收款%2$s元。\n",
					totalAmount.subtract(deposit).toPlainString(),
					cardTotal.toPlainString());
			Table cardTable = adapter.dataTable;
			// Without card methods the user may download them; submitting is cleared and this
			// submit ends here.
			if (cardTable == null || cardTable.getRowCount() == 0) {
				CurrentApplication.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						ConfirmDialog.Builder builder = new ConfirmDialog.Builder(CardPayment.this.activity);
						builder.title = "提示信息";
						builder.message = "没有刷卡方式可供选择，是否重新数据下载？";
						builder.confirmText = "重新下载";
						builder.negativeText = "取消";
						builder.autoHide = false;
						builder.confirmListener = new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm(
									boolean confirmed) {
								if (confirmed) {
									downloadData();
								}
							}
						};
						builder.show();
					}
				});
				submitting = false;
				return;
			}
			// 选择刷卡方式
			Row selectedRow = UiHelper.showListChoice(activity,
					"选择刷卡方式（点击空白区域取消选择）", adapter);
			// Dismissing the choice cancels the submit.
			if (selectedRow == null) {
				submitting = false;
				return;
			}
			selectedCard = selectedRow;
			String imagePath = selectedRow.getString(selectedRow.table
					.getFieldIndex("ewmlj"));
			int paymentId = selectedRow.getInt(selectedRow.table
					.getFieldIndex("skskfsid"));
			cardLabel = selectedRow.getString(selectedRow.table
					.getFieldIndex("SKFSMC"));
			// A method with an image path of more than two characters and an id above 2403
			// collects by scanning: the dialog shows the picture and amount, and after success the
			// user confirms before the signature or submit.
			if (imagePath.length() > 2 && paymentId > 2403) {
				// 扫码收款
				final CodeScanDialog scanDialog = new CodeScanDialog();
				scanDialog.imagePath = imagePath;
				scanDialog.pictureId = selectedRow
						.getUuid(selectedRow.table.getFieldIndex("ID"));
				scanDialog.description = cardLabel;
				scanDialog.amount = cardTotal;
				scanDialog.listener = new ImagePreviewDialog.ResultListener() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							ConfirmDialog.Builder builder = new ConfirmDialog.Builder(
									CardPayment.this.activity);
							builder.title = "收款结算提示";
							builder.message = ValueHelper.appendTwoReturn(
									new StringBuilder(), message,
									"\n确认已经完成收款？");
							builder.autoHide = false;
							builder.confirmText = "确定";
							builder.negativeText = "取消";
							builder.confirmListener = new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm(boolean confirmed) {
									// 处理提交
									if (confirmed) {
										if(UserSession.isPriceVisible()){
											PrintSignPopup printSignPopup = new PrintSignPopup(CardPayment.this.activity);
											printSignPopup.listener = bluetoothListener;
											printSignPopup.show();
										}else{
												submitSale();
										}
									} else {
										UiHelper.dismissProgress();
										MainActivity currentActivity = CardPayment.this.activity;
										UiHelper.showToast("取消发货收款！");
										selectedCard = null;
										submitting = false;
									}
								}
							};
							builder.show();
							return;
						}
						MainActivity currentActivity = CardPayment.this.activity;
						UiHelper.showToast("取消发货收款！");
						selectedCard = null;
						submitting = false;
					}
				};
				scanDialog.setCancelable(true);
				scanDialog.show(
						CardPayment.this.activity.getSupportFragmentManager(),
						"imageF");
				return;
			}

			// A card amount with method 2401 is refused: the message says no card payment is used
			// yet a card amount exists.
			if (paymentId == 2401) {
				UiHelper.dismissProgress();
				UiHelper.showMessage(
						getActivity(),
						ValueHelper.concatStrings(message,
								"收款异常:不使用刷卡收款，但产生刷卡金额！请返回重新编辑。"), new Object[0]);
				submitting = false;
				return;
			}

			// Method 2403 asks whether to collect on the POS; other methods ask whether the card
			// payment is done.
			String confirmMessage = new StringBuilder().append(message)
					.append(paymentId != 2403 ? "确认已经完成刷卡收款？"
					: "确认使用银联商务POS进行收款？").toString();

			if (!UiUtils.showConfirmDialog(getActivity(), "收款结算提示", confirmMessage)) {
				UiHelper.dismissProgress();
				UiHelper.showToast("取消发货收款！");
				submitting = false;
				return;
			}

			if (paymentId == 2403) {
				// 银联商务POS收款
				UmsPaymentProvider paymentProvider = new UmsPaymentProvider(
						getActivity());
				// Provider and request are kept in AppConfig's cachedCustomer and cachedProduct.
				AppConfig.cachedCustomer = paymentProvider;
				paymentProvider.isReady();
				// When the POS plugin package is not installed, only a message is shown.
				if (!AppUtils.isPackageInstalled("com.chinaums.mposplugin")) {
					UiHelper.dismissProgress();
					UiHelper.showMessage(getActivity(),
							ValueHelper.concatStrings(confirmMessage, "收款异常:未安装插件，请重新登录安装插件。"),
							new Object[0]);
				} else {
					UiHelper.showProgress("正在发送刷卡请求...");
					AppConfig.cachedProduct = new PaymentRequest();
					// 账户信息格式：商户号*终端号
					String unionStr[] = UserSession.emptyText.split("\\*", -1);
					// The account text must split at '*' into at least two parts, both at least
					// eight characters long; otherwise the stored text is shown in an error
					// message.
					if (unionStr.length < 2) {
						UiHelper.dismissProgress();
						UiHelper.showMessage(getActivity(),
								ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：")
										.append(UserSession.emptyText).toString(), new Object[0]);
					} else if (unionStr[0].length() < 8) {
						UiHelper.dismissProgress();
						UiHelper.showMessage(getActivity(),
								ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：")
										.append(UserSession.emptyText).toString(), new Object[0]);
					} else {
						if (unionStr[1].length() >= 8) {
							// The amount is sent in fen, truncated by intValue. Example: 123.456
							// becomes 12345. The return keeps submitting set until the payment
							// callback runs.
							PaymentRequest request = AppConfig.cachedProduct;
							request.merchantId = unionStr[0];
							request.terminalId = unionStr[1];
							// 金额单位：分
							request.amount = cardTotal.multiply(BigDecimal.valueOf(100L)).intValue();
							PaymentProvider provider = AppConfig.cachedCustomer;
							provider.listener = callback;
							provider.startPayment(AppConfig.cachedProduct);
							return;
						}
						UiHelper.dismissProgress();
						UiHelper.showMessage(getActivity(),
								ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：")
										.append(UserSession.emptyText).toString(), new Object[0]);
					}
				}
				// Every POS path that did not start a payment ends here and clears submitting.
				submitting = false;
				return;
			}
			// Other card methods, and sales without a card amount, post the signature popup or
			// submitSale to the main handler.
			UiHelper.dismissProgress();
			handler = CurrentApplication.mainHandler;
			runnable = new Runnable() {
				@Override
				public void run() {
					if(UserSession.isPriceVisible()){
						PrintSignPopup printSignPopup = new PrintSignPopup(CardPayment.this.activity);
						printSignPopup.listener = bluetoothListener;
						printSignPopup.show();
					}else{
						submitSale();
					}
				}
			};
		}else{
			handler = CurrentApplication.mainHandler;
			runnable = new Runnable() {
				@Override
				public void run() {
					if(UserSession.isPriceVisible()){
						PrintSignPopup printSignPopup = new PrintSignPopup(CardPayment.this.activity);
						printSignPopup.listener = bluetoothListener;
						printSignPopup.show();
					}else{
						submitSale();
					}
				}
			};
		}
		handler.post(runnable);
	}
    public BigDecimal discount;

    public void printInBackground() {
        Table ppgTable2;
        Table ptTable2;
        // Needs non-empty company, warehouse and customer ids; nothing is previewed otherwise.
        if (UserSession.companyId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "公司对应错误，请核实！");
            return;
        }
        if (UserSession.warehouseId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "仓库对应错误，请核实！");
            return;
        }
        if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "客户信息异常，请核实！");
            return;
        }
        UiHelper.showLoading(activity, "打印预览", "正在创建预览界面(0%)...");
        itemIndex = 0;
        // The preview runs distributeAmounts on clones, as submitSale does.
        Table ppgTable = getPaymentTable();
        if (ppgTable != null) {
            ppgTable2 = getPaymentTable().clone();
        } else {
            ppgTable2 = null;
        }
        if (activeTable != null) {
            ptTable2 = activeTable.clone();
        } else {
            ptTable2 = null;
        }
        distributeAmounts(ppgTable2, ptTable2);
        BigDecimal creditSales = BigDecimal.ZERO;
        BigDecimal returned = BigDecimal.ZERO;
        BigDecimal exchangeTotal = BigDecimal.ZERO;
        BigDecimal alsoTotal = BigDecimal.ZERO;
        BigDecimal totalMinus = BigDecimal.ZERO;
        // Sales and van-sale points are counted when table 0 is named Consignment or table 1 named
        // Handle and that table has rows; both tables are then summed.
        if ((saleGroups.getTable(0).name.equals("Consignment") && saleGroups.getTable(0).getRowCount() > 0) || (saleGroups.getTable(1).name.equals("Handle") && saleGroups.getTable(1).getRowCount() > 0)) {
            if (UserSession.isInDateRange()) {
                creditSales = saleGroups.getTable(0).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
            }
            if (UserSession.isInDateRange()) {
                exchangeTotal = saleGroups.getTable(1).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
            }
        }
        // Any table named Also sets the Also points; a later one replaces an earlier one.
        for (int i = 0; i < saleGroups.getTableCount(); i++) {
            if (saleGroups.getTable(i).name.equals("Also") && saleGroups.getTable(i).getRowCount() > 0 && UserSession.isInDateRange()) {
                alsoTotal = saleGroups.getTable(i).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
            }
        }
        if (saleGroups.getTable(2).name.equals("BackStock") && saleGroups.getTable(2).getRowCount() > 0 && UserSession.isInDateRange()) {
            returned = saleGroups.getTable(2).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
        }
        if (UserSession.isInDateRange()) {
            // Points total: sales plus van sales plus Also less returns, inside the date range
            // only.
            totalMinus = creditSales.add(exchangeTotal).subtract(returned).add(alsoTotal);
        }
        StringBuilder sb = new StringBuilder();
        ReceiptFormatter format = new ReceiptFormatter(1);
        format.printBarcode = hasCredit;
        format.appendSalesReceipt(
                sb,
                saleGroups,
                ppgTable2,
                totalMinus,
                amountInput.getText().toString(),
                "(草稿)",
                AppConfig.getPrinterType(),
                order.id,
                "刷卡",
                null,
                ptTable2,
                (current, total) -> {
                    // Progress counts items across both passes. Example: 3 items done of 8 shows
                    // 37%.
                    itemIndex++;
                    double percent = 100.0 * itemIndex / total;
                    int p = (int) percent;
                    UiHelper.showProgress("正在创建预览界面(" + p + "%)...");
                });
        appendReceipt(sb, totalMinus, "(草稿)", (current, total) -> {
            itemIndex++;
            double percent = 100.0 * itemIndex / total;
            int p = (int) percent;
            UiHelper.showProgress("正在创建预览界面(" + p + "%)...");
        });
        UiHelper.dismissProgress();
        String receipt = sb.toString();
        String printDate = String.valueOf(DateUtils.getNowDateTime());
        String ss = new StringBuilder("打印时间：").append(printDate).append("\r\n").toString();
        // The print-count placeholder becomes a print-time line; confirming the preview prints one
        // copy.
        receipt = receipt.replace("{打印次数}", ss);
        final String receipt2 = receipt;
        UiHelper.showPreviewDialog(activity, receipt, new UiHelper.PrintCallback() {
            @Override
            public void onConfirm() {
                try {
                    UiHelper.showLoading(activity, "打印预览", "正在打印......");
                    PrintQueue.reset();
                    UiHelper.showPrintJob(activity, receipt2, AppConfig.getPrinterMac(), true, 1, false);
                    isCancelled = false;
                    UiHelper.dismissProgress();
                    UiHelper.showToast("打印完成");
                } catch (Exception e) {
                    isCancelled = false;
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。");
                    SalesQueries.writeLog("销售结账打印预览", e.toString(), true);
                }
            }

            @Override
            public void onCancel() {
                isCancelled = false;
                UiHelper.dismissProgress();
            }
        });
    }

    public void downloadData() {
        // Downloads are refused while unsynced data waits for upload.
        if (SalesQueries.hasUnsyncedData()) {
            UiHelper.showMessage(activity, "终端有待上传数据，请先到数据上传模块进行手动上传");
            return;
        }

        UiHelper.showLoading(activity, "数据下载", "正在下载刷卡数据，请稍候......");
        try {
            // Card rates are downloaded with the date 1900-01-01, the adapter reloaded, and
            // submitPayment run again with the new list.
            new ArchiveDownloader(activity).downloadCardRates("1900-01-01");

            Table template_table = SalesQueries.getPaymentMethods();
            adapter.setDataTable(template_table);
            adapter.notifyDataSetChanged();

            submitPayment();

        } catch (Exception e) {
            UiHelper.showMessage(activity, e.getMessage());
        } finally {
            // Progress is dismissed whether the download worked or not.
            UiHelper.dismissProgress();
        }
    }

    public final Row findItemById(Table table, UUID productId) {
        // Linear search on PPID; the first match is returned, null when none.
        for (Row row : table.rows) {
            if (productId.compareTo(row.getUuid(row.table.getFieldIndex("PPID"))) == 0) {
                return row;
            }
        }
        return null;
    }

    /**
     * Builds and stores the final receipt, optionally prints it, clears the current sale, and
     * uploads bills to 票证通 when hasCredit is set. The success toast is shown even if printing or the
     * upload failed.
     */
    public static void completeSale(CardPayment fragment, Table ppgTable, Table ptTable, SalesBillDraft cardDraft) {
        // Sync is started at the beginning and again after an upload.
        SyncManager.start();
        int printCount;
        StringBuilder sb = new StringBuilder();
        // barCode is the getNowCompact text plus a two-digit counter, pageMode modulo 100, with
        // pageMode advancing by one each sale.
        AppConfig.barCode = DateUtils.getNowCompact() + String.format("%02d", (AppConfig.pageMode++) % 100);
        int paySel = 1;
        ReceiptFormatter format = new ReceiptFormatter(paySel);
        format.printBarcode = fragment.hasCredit;
        format.appendSalesReceipt(
                sb,
                fragment.saleGroups,
                ppgTable,
                cardDraft.totalAmount,
                fragment.amountInput.getText().toString(),
                "",
                AppConfig.getPrinterType(),
                fragment.order.id,
                fragment.cardLabel,
                null,
                ptTable,
                null);
        // appendReceipt writes only into an empty builder, so it adds text only when
        // appendSalesReceipt left the builder empty.
        fragment.appendReceipt(sb, cardDraft.totalAmount, "", null);
        // 打印份数，0 表示不打印
        if (fragment.cardRadio.isChecked()) {
            printCount = 0;
        } else if (fragment.cashRadio2.isChecked()) {
            printCount = 1;
        } else {
            printCount = fragment.cashRadio.isChecked() ? 2 : 0;
        }
        if (!String.valueOf(printCount).equals(AppConfig.getPrintNum())) {
            AppConfig.setPrintNum(String.valueOf(printCount));
        }
        String receipt;
        try {

            String qrCode = d.t.JsonUtil.toBase64(fragment.qrBitmap);

            UUID customerId = fragment.order.id;
            Row customerRecord = SalesQueries.loadCustomerInfo(fragment.order.id).getRow(0);
            String customerName = customerRecord.getString(customerRecord.table.getFieldIndex("khmc"));
            boolean isCard = printCount > 0;
            // The receipt is stored with flag 2 when it will be printed and 1 otherwise, together
            // with the QR image and draft id.
            SalesQueries.insertDjnrRecord(customerId, customerName, sb.toString(), "销售单", isCard ? 2 : 1, qrCode, cardDraft.id);

            receipt = sb.toString();
            String printDate = new StringBuilder().append("打印时间：").append(DateUtils.getNowDateTime()).toString();
            String ss = new StringBuilder().append(printDate).append("  第1次打印").append("\r\n").toString();
            // The placeholder becomes the print time and 第1次打印.
            receipt = receipt.replace("{打印次数}", ss);
            if (isCard) {
                UiHelper.showProgress("正在打印......");
                PrintQueue.reset();
                String printerMac = AppConfig.getPrinterMac();
                boolean append = true;
                UiHelper.showPrintJob(fragment.activity, receipt, printerMac, append, printCount, fragment.hasSignature);
            }

        } catch (Exception ex) {
            SalesQueries.writeLog("打印失败！", ex.getMessage());
            fragment.activity.runOnUiThread(() -> UiHelper.showMessage(fragment.getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。"));
        }

        // The cart is emptied, the stock record cleared and the temporary rows for this customer
        // and the 车销出库 module deleted, whether printing worked or not.
        for (int i = 0; i < fragment.saleGroups.getTableCount(); i++) {
            fragment.saleGroups.getTable(i).rows.clear();
        }
        AppConfig.setStockRecord((SalesCartFragment) null);

        String sql = "delete from xs_ckcbtemp where khid = ? and djdymk = ? ";
        DbUtils.executeStatement(sql, new String[]{fragment.order.id.toString(), "车销出库"});

        // Upload: one submitter per bill of the goods, return, exchange and gift lists, keyed by
        // bill id; bills with no pending-review product are skipped.
        if (fragment.hasCredit) {
            HashMap<UUID, PztOrderSubmitter> uploadMap = new HashMap<UUID, PztOrderSubmitter>();
            if (cardDraft.goodsLines != null && cardDraft.goodsLines.size() > 0) {
                for (Bill2 order : cardDraft.goodsLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter submitter = fragment.buildPztOrder(list);
                    if (submitter != null) {
                        uploadMap.put(order.id, submitter);
                    }
                }
            }
            if (cardDraft.returnLines != null && cardDraft.returnLines.size() > 0) {
                for (Bill2 order : cardDraft.returnLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter cashBill = fragment.buildPztOrder(list);
                    if (cashBill != null) {
                        uploadMap.put(order.id, cashBill);
                    }
                }
            }
            if (cardDraft.exchangeLines != null && cardDraft.exchangeLines.size() > 0) {
                for (Bill2 order : cardDraft.exchangeLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter cashBill = fragment.buildPztOrder(list);
                    if (cashBill != null) {
                        uploadMap.put(order.id, cashBill);
                    }
                }
            }
            if (cardDraft.giftLines != null && cardDraft.giftLines.size() > 0) {
                for (Bill2 order : cardDraft.giftLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter submitter = fragment.buildPztOrder(list);
                    if (submitter != null) {
                        uploadMap.put(order.id, submitter);
                    }
                }
            }
            StringBuilder errorMessage = new StringBuilder();
            UiHelper.showProgress("正在同步到票证通......");
            boolean result = true;
            // A null reply or a negative code adds a line to the error text and marks the upload
            // failed; the other bills are still sent.
            for (UUID itemId : uploadMap.keySet()) {
                Settings2 json = uploadMap.get(itemId).submit(itemId);
                if (json != null) {
                    if (json.code >= 0) continue;
                    errorMessage.append(json.name).append("\n");
                } else {
                    errorMessage.append("同步失败！").append("\n");
                }
                result = false;
            }
            // On failure the errors are shown on the main thread; on success the launch dialog
            // appears when the app is installed, else a toast.
            if (!result) {
                String prompt = fragment.getString(com.ixrilor.fenxiao.R.string.pzt_upload_error);
                String uploadError = new StringBuilder().append(prompt).append("\n").append(errorMessage.toString()).toString();
                fragment.activity.runOnUiThread(() -> fragment.showUploadError(uploadError));
            } else {
                boolean blnInstall = AppUtils.isPackageInstalled(fragment.getResources().getString(com.ixrilor.fenxiao.R.string.pzt_app_package_name));
                if (blnInstall) {
                    fragment.activity.runOnUiThread(fragment::showPztAppDialog);
                } else {
                    UiHelper.showToastById(com.ixrilor.fenxiao.R.string.pzt_upload_ok);
                }
            }
            SyncManager.start();
        }
        UiHelper.showToast("提交成功！");
    }

    public static void prepareItems(CardPayment fragment, SalesBillDraft draft, Settings2 result) {
        // Every receivable bill is marked for sync and each of its records checked.
        for (ReceivableBill bill : draft.visitRecords) {
            bill.needsSync = true;
            Iterator<SalesRecord> iterator = bill.getItems().iterator();
            while (iterator.hasNext()) {
                iterator.next().checked = true;
            }
        }

        // Table 2 of the server result holds ckdh and ShortUrlKey per bill id.
        Table resultTable = result.source.getTable(2);

        // All five bill lists go through applyBillResult against that table.
        if (draft.goodsLines != null && draft.goodsLines.size() > 0) {
            for (Bill2 order2 : draft.goodsLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.returnLines != null && draft.returnLines.size() > 0) {
            for (Bill2 order2 : draft.returnLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.exchangeLines != null && draft.exchangeLines.size() > 0) {
            for (Bill2 order2 : draft.exchangeLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.giftLines != null && draft.giftLines.size() > 0) {
            for (Bill2 order2 : draft.giftLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.otherLines != null && draft.otherLines.size() > 0) {
            for (Bill2 order2 : draft.otherLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }
    }

    public final UUID resolveId(UUID oldId, UUID customerId, int groupId, Table table) {
        // An empty oldId, or one with no stored order, always gets a new id.
        if (!oldId.equals(GuidHelper.emptyGuid())) {
            // With no second id, a set oldId is kept as is.
            if (customerId.equals(GuidHelper.emptyGuid())) {
                return oldId;
            }
            if (SalesQueries.getOrder(oldId).getRowCount() > 0) {
                UUID printId = this.printId;
                List<UUID> idList = new ArrayList<>();
                //检查销售开单单据打印次数是否大于1
                Table orders = DbUtils.query("SELECT ID FROM XS_CKZB WHERE PRINTID = ? AND CKLXID = ?", new String[]{printId.toString(), String.valueOf(groupId)}).getTable(0);
                for (Row order : orders.rows) {
                    UUID id = order.getUuid(order.table.getFieldIndex("ID"));
                    idList.add(id);
                }
                // Rows count in pairs except for group 312. Example: 4 rows give 2, more than 1,
                // so a new id is issued and the table's rows marked isNew; 2 rows give 1 and oldId
                // is kept. For 312, 2 rows already give a new id.
                int printedCount = idList.size() / 2;
                if (groupId == 312) {
                    printedCount = idList.size();
                }
                if (printedCount > 1) {
                    oldId = GuidHelper.generateGuidNow();
                    for (Row row2 : table.rows) {
                        row2.setBoolean("isNew", true);
                    }
                }
                return oldId;
            }
        }
        return GuidHelper.generateGuidNow();
    }

    public final PztOrderSubmitter buildPztOrder(List<SalesDetail2> allItems) {
        PztOrderSubmitter submitter = new PztOrderSubmitter();
        for (SalesDetail2 saleItem : allItems) {
            ProductInfo productInfo = new ProductInfo(saleItem.productId);
            // Only products flagged pendingReview are listed.
            if (!productInfo.pendingReview) {
                continue;
            }
            PZTOrderDetail item = new PZTOrderDetail();
            // Only the first barcode before a comma is sent.
            item.setProcode(productInfo.barcode.split(",", -1)[0]);
            item.setProname(productInfo.productName);
            item.setProSpec(productInfo.spec);
            item.setValiddate(productInfo.packSize);
            item.setProUnit(productInfo.smallUnit);
            item.setProIpc(saleItem.printDate);
            // quantityType 2 sends the fixed quantityRate for every line; otherwise the sold
            // quantity, truncated to int.
            if (settings.getPztConfig().quantityType == 2) {
                item.setProCount(settings.getPztConfig().quantityRate);
            } else {
                item.setProCount(saleItem.quantity.intValue());
            }
            // priceType 2 sends priceAdjust; otherwise the line's unit price. The total is price
            // times count, for example 12.50 × 4 = 50.00.
            int d = settings.getPztConfig().priceType;
            if (d == 2) {
                item.setPrice(settings.getPztConfig().priceAdjust);
            } else {
                item.setPrice(saleItem.unitPrice);
            }
            item.setTotal(item.getPrice().multiply(new BigDecimal(new StringBuilder("").append(item.getProCount()).toString())));
            submitter.details.add(item);
        }
        // No listed product returns null, so the caller uploads nothing for that bill.
        if (submitter.details.size() > 0) {
            submitter.token = settings.getPztConfig().token;
            submitter.entityCode = order.businessLicense;
            return submitter;
        }
        return null;
    }

    // 写入品牌行附加数据时使用的键
    public String card_payment_field;
    public String cardPayMoney;
    public String discount_money;


    // 分柝金额
    public final void distributeAmounts(Table payments, Table items) {
        // Spreads the paid amounts over the activeTable rows as extras (xjje cash, skje card,
        // receivable, discount and the receivable flag) and rewrites or removes payment rows;
        // without items nothing happens.
        if (items == null)return;

        // Three schemes: isSyncWifiOnly works per payment row, while pushed opens and the normal
        // flow work from column totals.
        if (UserSession.isSyncWifiOnly) {
            Iterator<Row> pay_row = payments.rows.iterator();
            while (pay_row.hasNext()) {

                Row payrow = pay_row.next();

                BigDecimal xyfhje = payrow.getDecimal(payrow.table.getFieldIndex("xyfhje"), -1);

                if (xyfhje.compareTo(BigDecimal.ZERO) == 0) continue;  //xyfhje 为0时，直接跳过该行

                BigDecimal fhje = payrow.getDecimal(payrow.table.getFieldIndex("fhje"), -1);
                BigDecimal thje = payrow.getDecimal(payrow.table.getFieldIndex("thje"), -1);


                // 按品牌ID查找对应的品牌行
                Row brandRow = items.findRow("BrandId", payrow.getString(payrow.table.getFieldIndex("PPID")));
                // A payment row with no activeTable row of its brand stops the whole spread with a
                // tip, leaving earlier rows already changed.
                if (brandRow == null) {
                    UiUtils.showTip(context, "数据错误!", new Object[0]);return;
                }
                // A row made only from activeTable carries its own amounts: its cash, card,
                // receivable and discount go to the brand row unsigned and the payment row is
                // removed.
                if (fhje.compareTo(BigDecimal.ZERO)==0 && thje.compareTo(BigDecimal.ZERO)==0) {//fhje、thje 均为0

                    BigDecimal ysje = payrow.getDecimal(payrow.table.getFieldIndex("ysje"), -1);
                    BigDecimal ssje = payrow.getDecimal(payrow.table.getFieldIndex("ssje"), -1).abs();
                    brandRow.extras.put("xjje", ssje);
                    BigDecimal skje = payrow.getDecimal(payrow.table.getFieldIndex("SwipeAmount"), -1).abs();
                    brandRow.extras.put("skje", skje);
                    brandRow.extras.put(cardPayMoney, ysje.abs());
                    brandRow.extras.put(discount_money, payrow.getDecimal(payrow.table.getFieldIndex("yhje"), -1).abs());
                    brandRow.extras.put(card_payment_field, ysje.compareTo(BigDecimal.ZERO)!=0);

                    pay_row.remove(); //已处理则移除

                } else {
                    BigDecimal result = fhje.subtract(thje);
                    BigDecimal result2 = result.subtract(xyfhje);
                     // Enough sale is open to absorb xyfhje: all of it is cash and the row's ssje
                     // is cut by it. Example: fhje 500, thje 0 and xyfhje 200 give cash 200.
                     if (result2.compareTo(BigDecimal.ZERO) >= 0) {

                         payrow.setDecimal("ssje", ValueHelper.cellMinus(payrow.table, "ssje", payrow, -1, xyfhje));
                         brandRow.extras.put("xjje", xyfhje);
                         brandRow.extras.put("skje", BigDecimal.ZERO);
                         brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                         brandRow.extras.put(discount_money, BigDecimal.ZERO);
                         brandRow.extras.put(card_payment_field, false);


                    } else if (result.compareTo(BigDecimal.ZERO) >= 0) {
                        // Some sale is open but less than xyfhje: xyfhje less card, discount and
                        // receivable is cash, and the row keeps only fhje less thje as ssje.
                        // Example: fhje 100, xyfhje 150 and card 20 give cash 130 and ssje 100.
                        BigDecimal ysje = payrow.getDecimal(payrow.table.getFieldIndex("ysje"), -1);
                        BigDecimal skje   = payrow.getDecimal(payrow.table.getFieldIndex("SwipeAmount"), -1).abs();
                        BigDecimal discje = payrow.getDecimal(payrow.table.getFieldIndex("yhje"), -1).abs();
                         brandRow.extras.put("xjje", xyfhje.subtract(skje).subtract(discje).subtract(ysje.abs()));
                         brandRow.extras.put("skje", skje);
                         brandRow.extras.put(cardPayMoney, ysje.abs());
                         brandRow.extras.put(discount_money, discje);
                         brandRow.extras.put(card_payment_field, ysje.compareTo(BigDecimal.ZERO)!=0);

                        payrow.values[payrow.table.getFieldIndex("SwipeAmount")] = "0.00";
                        payrow.values[payrow.table.getFieldIndex("yhje")] = "0.00";
                        payrow.setDecimal("ssje",result);
                        payrow.values[payrow.table.getFieldIndex("ysje")] = "0.00";

                    } else {//后面两款金额需要调整
                        BigDecimal ysje    = BigDecimal.ZERO;
                        BigDecimal skje    = payrow.getDecimal(payrow.table.getFieldIndex("SwipeAmount"), -1);
                        BigDecimal disprice= payrow.getDecimal(payrow.table.getFieldIndex("yhje"), -1);
                        // Net return: the card amount covers xyfhje first, then the discount, then
                        // ssje, and what is left is owed as ysje. Example: xyfhje 50 with card -80
                        // leaves card -30 on the row and 50 as card on the brand.
                        if (skje.abs().compareTo(xyfhje) >= 0) {               //刷卡金额足够
                            ysje = ysje.add(xyfhje);
                            payrow.setDecimal("SwipeAmount", skje.subtract(xyfhje.negate()));
                             brandRow.extras.put("xjje", BigDecimal.ZERO);
                             brandRow.extras.put("skje", ysje);
                             brandRow.extras.put(cardPayMoney, BigDecimal.ZERO);
                             brandRow.extras.put(discount_money, BigDecimal.ZERO);
                             brandRow.extras.put(card_payment_field, false);
                        } else{//刷卡金额不足
                            payrow.values[payrow.table.getFieldIndex("SwipeAmount")] = "0.00";
                            BigDecimal rest = xyfhje.subtract(skje.abs());
                            if (disprice.abs().compareTo(rest) > 0) {
                                BigDecimal used = ysje.add(rest);
                                payrow.setDecimal("yhje", disprice.subtract(rest.negate()));
                                disprice = used;
                            } else {
                                payrow.setDecimal("yhje", BigDecimal.ZERO);
                            }
                            // Example: xyfhje 100, card -30, discount -10 and ssje -40 give cash
                            // 40, card 30, discount 10 and 20 owed, flagged as receivable; the
                            // four parts add up to 100.
                            BigDecimal cash = rest.subtract(disprice.abs());

                            BigDecimal ssje = payrow.getDecimal(payrow.table.getFieldIndex("ssje"), -1);
                            BigDecimal ysjeValue = payrow.getDecimal(payrow.table.getFieldIndex("ysje"), -1);
                            BigDecimal owed;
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

            return;
        }


        // Pushed opens: totals are taken over all payment rows, and the balance and discount texts
        // on screen are read as numbers.
        if (UserSession.isOpenedByPush) {
            BigDecimal balancePrice = ConvertUtils.toBigDecimalOrZero((Object) balanceText.getText().toString().trim());//余额
            BigDecimal discountPrice = ConvertUtils.toBigDecimalOrZero((Object) discountInput.getText().toString().trim());//折扣金额

            payments.getFieldIndex("SwipeAmount");
            BigDecimal skje = payments.sumField("SwipeAmount", -1) ;
            payments.getFieldIndex("SSJE");
            BigDecimal ssje = payments.sumField("SSJE", -1)        ;
            payments.getFieldIndex("YHJE");
            BigDecimal discje = payments.sumField("YHJE", -1)      ;
            payments.getFieldIndex("SYPPYE");
            BigDecimal xjje = payments.sumField("SYPPYE", -1)      ;

            // Total covered by the deposit: every activeTable row is paid in cash, FHPP rows are
            // removed, and the main row takes its ssje plus the deposit, written as ssje when a
            // card was used and otherwise filled from discount, then cash, the rest as YSJE.
            if (totalAmount.compareTo(deposit)>=0) {
                for (Row brandRow : items.rows) {
                    BigDecimal xjMoney = brandRow.getDecimal(brandRow.table.getFieldIndex("amount"), -1);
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
                    if (payMode2 == SettlementType.YinSKKH && cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
                        ssjeTemp = deposit;
                    } else {
                       ssjeTemp = payrow.getDecimal(payrow.table.getFieldIndex("ssje"), -1);
                       ssjeTemp = ssjeTemp.add(deposit);
                    }
                    if (skje.compareTo(BigDecimal.ZERO) > 0) {
                        payrow.setDecimal("ssje", ssjeTemp);
                    } else {
                        payrow.setDecimal("SwipeAmount", BigDecimal.ZERO);
                        if (ssjeTemp.compareTo(BigDecimal.ZERO) > 0){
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
                // Otherwise an uncovered remainder is booked as receivable only when the main row
                // has ZWYS set (jnj 2).
                Row row2 = payments.findRow("SFZHPP", "1");
                int jnj = row2 != null && row2.getBoolean("ZWYS") ? 2 : 1;
                if (totalAmount.compareTo(BigDecimal.ZERO) >=0) {//如果收款为正

                    // Positive total: the prepaid pool is syppye less the total; each activeTable
                    // row takes discount, then card, then the pool, then receivable, and the main
                    // rows end with ssje equal to the total.
                    xjje = xjje.add(totalAmount.negate());
                    for (Row brandRow : items.rows) {
                        BigDecimal money = brandRow.getDecimal(brandRow.table.getFieldIndex("amount"), -1);
                        BigDecimal addDisMoney = BigDecimal.ZERO;    //本品优惠后的金额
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
                        payrow.setDecimal("ssje", totalAmount);
                        payrow.values[payrow.table.getFieldIndex("SwipeAmount")] = "0.00";
                        payrow.values[payrow.table.getFieldIndex("yhje")] = "0.00";
                        payrow.setDecimal("ysje",BigDecimal.ZERO);
                    }
                } else {
                    //如果收款为负
                    BigDecimal freePledgePay = BigDecimal.ZERO;
                    // Negative total: each main row's ssje loses freePledgePay, chosen from the
                    // adjust fields when it has a receivable, else from the deposit, the balance
                    // text and the discount text.
                    for (Row row : payments.rows) {
                        if (row.getBoolean("fhpp")) continue;
                        if (!row.getBoolean("SFZHPP")) continue;
                        if (row.getDecimal(row.table.getFieldIndex("YSJE"), -1).compareTo(BigDecimal.ZERO)!=0){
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
                        BigDecimal disje = totalAmount.abs().subtract(rowSsje.abs()).subtract(xjje.abs());
                        if (discje.abs().compareTo(disje) >= 0) {
                            row.setDecimal("yhje", disje.negate());
                            row.setDecimal("SwipeAmount", BigDecimal.ZERO);
                            discje = discje.subtract(disje.negate());
                        } else {
                            row.setDecimal("yhje", discje);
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
                    // activeTable rows then take discount, card and the ssje pool in that order,
                    // with receivable only for ZWYS; FHPP payment rows of their brand are removed.
                    for (Row brandRow : items.rows) {
                        BigDecimal money = brandRow.getDecimal(brandRow.table.getFieldIndex("amount"), -1);
                        BigDecimal addDisMoney = BigDecimal.ZERO;
                        if (discje.abs().compareTo(money) >= 0) {
                            brandRow.extras.put(discount_money, money);
                            discje = discje.abs().subtract(money);
                        } else {
                            brandRow.extras.put(discount_money, discje.abs());
                            addDisMoney = money      .subtract(discje.abs()); //本品优惠后的金额
                            discje = BigDecimal.ZERO;
                        }
                        // payRow is null when no payment row carries this brandid; the fhpp
                        // removal at the end of this loop then does nothing.
                        Row payRow = payments.findRow("PPID", brandRow.getString(brandRow.table.getFieldIndex("brandid")));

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
                        if (payRow != null && payRow.getBoolean("fhpp"))
                            payments.rows.remove(payRow);
                    }
                }
            }
        }else{//对正常流程进行处理
            // Normal flow: column totals of the payment table are the pools spread below.
            BigDecimal balancePrice = ConvertUtils.toBigDecimalOrZero((Object) balanceText.getText().toString().trim());//余额
            payments.getFieldIndex("SwipeAmount");
            BigDecimal skje = payments.sumField("SwipeAmount", -1) ;
            payments.getFieldIndex("SSJE");
            BigDecimal ssje = payments.sumField("SSJE", -1)        ;
            payments.getFieldIndex("YHJE");
            BigDecimal discje = payments.sumField("YHJE", -1)      ;
            payments.getFieldIndex("SYPPYE");
            BigDecimal xjje = payments.sumField("SYPPYE", -1)      ;

            BigDecimal bankAmount = BigDecimal.ZERO;
            BigDecimal returnAmount = bankAmount;
            for (Iterator<Row> it = payments.rows.iterator(); it.hasNext(); ) {
                Row payrow = it.next();
                // xyfhje of rows with a negative receivable is added to that receivable; the other
                // rows sum it into bankAmount, which sizes the main row's cash.
                BigDecimal checkYsje = payrow.getDecimal(payrow.table.getFieldIndex("YSJE"), -1);
                BigDecimal bankFhAmount = payrow.getDecimal(payrow.table.getFieldIndex("xyfhje"), -1);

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
                    // Main-row cash: bankAmount in YinSKKH with no cash; ssje less bankAmount when
                    // card, discount and cash match the balance text; ssje plus deposit when ssje
                    // exceeds the deposit; else bankAmount.
                    if (payMode2 == SettlementType.YinSKKH && cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
                        rowSsje = bankAmount;
                    } else {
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
                    // The rest of the total after the row's cash and the prepaid used goes to
                    // discount first, then to card.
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
            // Each activeTable row takes discount up to its amount, then card, then the ssje pool;
            // a shortfall becomes receivable only when its brand row has ZWYS, and FHPP payment
            // rows are removed.
            for (Row brandRow : items.rows) {
                BigDecimal money = brandRow.getDecimal(brandRow.table.getFieldIndex("amount"), -1);
                if (discje.abs().compareTo(money) >= 0) {
                    brandRow.extras.put(discount_money, money);
                    discje = discje.abs().subtract(money);
                } else {
                    brandRow.extras.put(discount_money, discje.abs());
                    discje = BigDecimal.ZERO;
                }
                Row payRow = payments.findRow("PPID", brandRow.getString(brandRow.table.getFieldIndex("brandid")));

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
                if (payRow != null && payRow.getBoolean("fhpp"))
                    payments.rows.remove(payRow);
            }
        }

    }

    /**
     * Builds the printable delivery/return receipt into an empty builder.
     */
    @SuppressLint("DefaultLocale")
    public void appendReceipt(StringBuilder text, BigDecimal pointSum, String retailType, ProgressListener listener) {
        // Writes nothing when the builder already holds text.
        if (text.toString().length() == 0) {
            // total counts every cart row, brand balance and back-order row, the units reported to
            // the progress callback.
            final int count = saleGroups.getTable(0).getRowCount()
                    + saleGroups.getTable(1).getRowCount()
                    + saleGroups.getTable(2).getRowCount()
                    + saleGroups.getTable(3).getRowCount()
                    + saleGroups.getTable(4).getRowCount();

            Table stockData = SalesQueries.getBrandBalances(getOrder().getId()).getTable(0);
            int total = count + stockData.getRowCount();

            // remaining back orders are listed in mode 0, or in mode 1 when goods are handed back
            Table backOrder = null;
            // Back orders are listed in mode 0 always and in mode 1 only when goods are handed
            // back, that is when table 3 has rows.
            if (AppConfig.getRemainOrderMode() == 0 || (AppConfig.getRemainOrderMode() == 1 && saleGroups.getTable(3).getRowCount() > 0)) {
                backOrder = SalesQueries.findProductsByKeyword("", getOrder().getId());
                total += backOrder.getRowCount();
            }
            String template;
            // With company info loaded, lines also show production date and shelf life; otherwise
            // only name, quantity, price and amount.
            if (UserSession.isCompanyInfoLoaded()) {
                template = ValueHelper.withSeparator("", "=",
                        ValueHelper.builderOf("\r\n%1$s\r\n%2$s\r\n购货单位：%3$s 电话：%4$s\r\n日期：%5$s 单位：元\r\n{打印次数}"),
                        "\r\n商品名称，规格，生产日期*保质期(天)，数 量，单 价，金 额\r\n");

                text.append(String.format(
                        template,
                        UiHelper.centerTextDefault(AppConfig.getTicketHeader()),
                        UiHelper.centerText("发货/退货/还货单" + retailType),
                        AppConfig.getCustomerName(),
                        AppConfig.getCustomerPhone(),
                        DateUtils.getTodayString()
                ));
                int i = 1;
                if (saleGroups.getTable(0).getName().equals("Consignment") && saleGroups.getTable(0).getRowCount() > 0) {

                    ValueHelper.appendHeading("(销售产品信息)", "-", text, "\r\n");
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 0);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        // Quantities are shown in small units when configured, else as the stored
                        // XSQuantity text; prices are multiplied by the conversion rate when
                        // big-unit pricing is on.
                        if (AppConfig.isSmallUnitQuantity()) {
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        }
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        String scrq = DateUtils.formatDate(row.getDate("dyyscrq"));
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        // With stock display on, the product code from SalesQueries, or the row's
                        // barCode when that is empty, is put before the name.
                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        // Line numbers are padded to two digits, so 1 prints as 01 and 10 as 10;
                        // appendFormat returns the next number.
                        String index = i < 10 ? "0" : "";
                        index += i;
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                scrq,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
                i = 1;
                if (saleGroups.getTable(1).getRowCount() > 0) {
                    ValueHelper.appendHeadingTo("(处理销售产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 1);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        String scrq = DateUtils.formatDate(row.getDate("dyyscrq"));
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = i < 10 ? "0" : "";
                        index += i;
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                scrq,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                if (saleGroups.getTable(2).getName().equals("BackStock") && saleGroups.getTable(2).getRowCount() > 0) {

                    ValueHelper.appendHeadingTo("(退货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 2);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";

                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = i < 10 ? ValueHelper.withNumber("0", i) : ValueHelper.withNumber("", i);
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                DateUtils.formatDate(row.getDate("dyyscrq")),
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                if (saleGroups.getTable(3).getName().equals("Also") && saleGroups.getTable(3).getRowCount() > 0) {
                    ValueHelper.appendHeadingTo("(还货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 3);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        String bigUnit = row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = SalesQueries.formatQuantity(
                                    row.getInt("Quantity"),
                                    row.getInt("ProductConvertRate"), row.getInt("zjhsbl"),
                                    row.getString("productBigUnitName"), row.getString("zjldw"),
                                    row.getString("productSmallUnitName"));
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price.multiply(hsbl);
                        row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        UUID productId = row.getUuid("ProductId");
                        UUID brandId = row.getUuid("BrandId");
                        BigDecimal xsQuantity1 = BigDecimal.valueOf(SalesQueries.queryCustomerQuantity(getOrder().getId(),
                                productId, brandId, row.getInt("saleType")));

                        // During a preview (listener set) this handover is taken off the
                        // customer's stored quantity; the final print uses the stored quantity as
                        // is.
                        if (listener != null) {
                            xsQuantity1 = xsQuantity1.subtract(xsQuantity);
                        }

                        String remain = SalesQueries.formatQuantityTwoUnits(xsQuantity1.intValue(), hsbl.intValue(),
                                bigUnit, smallUnit);
                        String remainText;
                        // An empty remainder prints as zero in both units.
                        if (remain.equals(""))
                            remainText = ValueHelper.joinAll("还剩 0", bigUnit, "0", smallUnit);
                        else
                            remainText = ValueHelper.concat("还剩 ", remain);

                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        // Anything from -- on is cut off the name.
                        if (productModel.contains("--"))
                            productModel = productModel.split("--", -1)[0];

                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%6$s %1$s，%2$s*%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                DateUtils.formatDate(row.getDate("dyyscrq")),
                                qualityGuaranteePeriod,
                                ValueHelper.concat("还 ", quantity),
                                remainText,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                if (saleGroups.getTable(4).getName().equals("Exchange") && saleGroups.getTable(4).getRowCount() > 0) {
                    ValueHelper.appendHeadingTo("(换货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 4);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        String scrq = DateUtils.formatDate(row.getDate("ProduceDate"));
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                scrq,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
            } else {
                template = ValueHelper.withSeparator("", "=",
                        ValueHelper.builderOf("\r\n%1$s\r\n%2$s\r\n购货单位：%3$s 电话：%4$s\r\n日期：%5$s 单位：元\r\n{打印次数}"),
                        "\r\n商品名称，规格，数 量，单 价，金 额\r\n");

                text.append(String.format(
                        template,
                        UiHelper.centerTextDefault(AppConfig.getTicketHeader()),
                        UiHelper.centerText("发货/退货/还货单" + retailType),
                        AppConfig.getCustomerName(),
                        AppConfig.getCustomerPhone(),
                        DateUtils.getTodayString()
                ));
                int i = 1;
                if (saleGroups.getTable(0).getName().equals("Consignment") && saleGroups.getTable(0).getRowCount() > 0) {

                    ValueHelper.appendHeadingTo("(销售产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 0);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%5$s %1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
                i = 1;
                if (saleGroups.getTable(1).getRowCount() > 0) {
                    ValueHelper.appendHeading("(处理销售产品信息)", "-", text, "\r\n");
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 1);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%5$s %1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                if (saleGroups.getTable(2).getName().equals("BackStock") && saleGroups.getTable(2).getRowCount() > 0) {

                    ValueHelper.appendHeadingTo("(退货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 2);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount").setScale(2, RoundingMode.HALF_UP);
                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        // Return lines in this layout carry no number.
                        template = "%1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP).toString(),
                                amount
                        };
                        text.append(String.format(template, args));
                    }
                }

                i = 1;
                if (saleGroups.getTable(3).getName().equals("Also") && saleGroups.getTable(3).getRowCount() > 0) {
                    ValueHelper.appendHeadingTo("(还货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 3);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        String bigUnit = row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price.multiply(hsbl);
                        row.getDecimal("Amount");
                        UUID productId = row.getUuid("ProductId");
                        UUID brandId = row.getUuid("BrandId");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        BigDecimal xsQuantity1 = BigDecimal.valueOf(SalesQueries.queryCustomerQuantity(getOrder().getId(),
                                productId, brandId, row.getInt("saleType")));

                        if (listener != null) {
                            xsQuantity1 = xsQuantity1.subtract(xsQuantity);
                        }

                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = i < 10 ? ValueHelper.withNumber("0", i) : ValueHelper.withNumber("", i);
                        template = "%4$s %1$s，%2$s，%3$s\r\n";
                        Object[] args = {
                                productModel,
                                ValueHelper.concat("销售 ", quantity),
                                ValueHelper.builderOf("还剩").append(SalesQueries.formatQuantityTwoUnits(
                                        xsQuantity1.intValue(), hsbl.intValue(),
                                        bigUnit, smallUnit)).toString(),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                if (saleGroups.getTable(4).getName().equals("Exchange") && saleGroups.getTable(4).getRowCount() > 0) {
                    ValueHelper.appendHeadingTo("(换货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 4);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigPriceSales())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isDisplayStock()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%5$s %1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP).toString(),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
            }

            BigDecimal heji = BigDecimal.ZERO;
            // 合计 is sales of tables 0 and 1 less returns of table 2.
            BigDecimal xsHeji = saleGroups.getTable(0).sumField("Amount", 2).add(saleGroups.getTable(1).sumField("Amount", 2));
            BigDecimal thHeji = BigDecimal.ZERO;
            thHeji = saleGroups.getTable(2).sumField("Amount", 2);
            BigDecimal syye = getPaymentTable().sumField("SYPPYE", 2);
            BigDecimal thje = getPaymentTable().sumField("THJE", 2);
            BigDecimal ssje = getPaymentTable().sumField("SSJE", 2);
            BigDecimal yhje = getPaymentTable().sumField("YHJE", 2);
            BigDecimal swipeAmount = getPaymentTable().sumField("SwipeAmount", 2);
            // Receivable line: sales less thje, discount, prepaid used, cash and card. Example:
            // 800 - 50 - 0 - 200 - 400 - 100 = 50.
            BigDecimal ysje = xsHeji.subtract(thje).subtract(yhje).subtract(syye).subtract(ssje).subtract(swipeAmount);

            text.append(String.format(
                    ValueHelper.withSeparator("", "-", new StringBuilder(), "\r\n合计：%1$s，其中销售:%2$s，退货:%3$s\r\n"),
                    xsHeji.subtract(thHeji),
                    xsHeji, thHeji
            ));
            text.append(String.format("现金：%.2f", ssje));
            // Card is printed only when positive, discount only when not zero, and the balance
            // line when prepaid used or receivable is not zero.
            if (swipeAmount.compareTo(BigDecimal.ZERO) > 0)
                text.append(String.format("， 刷卡%1$s：%2$.2f", cardLabel, swipeAmount));
            if (yhje.compareTo(BigDecimal.ZERO) != 0)
                text.append(String.format("，优惠：%.2f", yhje));
            text.append("\r\n");
            if (ysje.compareTo(BigDecimal.ZERO) != 0 || syye.compareTo(BigDecimal.ZERO) != 0) {
                text.append(String.format(
                        "使用余额：%.2f，应收：%.2f\r\n",
                        syye,
                        ysje
                ));
            }
            // The customer balance is printed only when not zero.
            heji = SalesQueries.getCustomerBalance(getOrder().getId());
            if (heji.compareTo(BigDecimal.ZERO) != 0) {

                text.append(String.format(
                        "客户总余额:%.2f",
                        heji
                ));
            }
            if (stockData.getRowCount() > 0) {
                for (Row balance : stockData.getRows()) {
                    if (listener != null)
                        listener.onProgress(0, total);

                    BigDecimal jrye = balance.getDecimal("JRYE").setScale(2, RoundingMode.HALF_UP);
                    BigDecimal jrysk = balance.getDecimal("JRYSK").setScale(2, RoundingMode.HALF_UP);
                    BigDecimal jrysk2 = balance.getDecimal("JRYISK").setScale(2, RoundingMode.HALF_UP);
                    // Brands with a zero balance are skipped; showBalanceDetail adds their prepaid
                    // and receivable.
                    if (jrye.compareTo(BigDecimal.ZERO) == 0)
                        continue;

                    text.append(UserSession.showBalanceDetail
                            ? String.format(
                            "\r\n品牌：%1$s 余额:%2$s  预收款：%3$s  应收款：%4$s",
                            balance.getString("PPMC"),
                            jrye.toPlainString(),
                            jrysk.toPlainString(),
                            jrysk2.toPlainString()
                    )
                            : String.format(
                            "\r\n品牌：%1$s 余额:%2$s",
                            balance.getString("PPMC"),
                            jrye.toPlainString()
                    )
                    );

                }
            }
            heji = SalesQueries.getCustomerPoints(getOrder().getId());
            // Points appear only with a non-zero customer total inside the date range.
            if (heji.compareTo(BigDecimal.ZERO) != 0 && UserSession.isInDateRange()) {
                text.append(String.format(
                        "\r\n本笔积分:%1$s分  总积分:%2$s分",
                        pointSum.setScale(2, RoundingMode.HALF_UP),
                        heji.setScale(2, RoundingMode.HALF_UP)
                ));
            }
            String productName;
            String backOrderPrompt = "";
            String productInfo;
            if (backOrder != null && backOrder.getRowCount() > 0) {
                backOrderPrompt = ValueHelper.withSeparator("剩余订还货：", "-", new StringBuilder(), "\r\n");
                for (Row row2 : backOrder.getRows()) {
                    productName = row2.getString("ProductName") + " " + row2.getString("ProductModel");
                    heji = BigDecimal.ZERO;
                    BigDecimal backOrderRemain = row2.getDecimal("XSQuantity");
                    // In a preview the quantities handed back now in table 3, matched on ProductId
                    // and SaleType, come off the remaining back order; only positive remainders
                    // are listed.
                    if (listener != null && saleGroups.getTable(3)
                            .findRow("ProductId", row2.getString("ProductId")) != null) {
                        listener.onProgress(0, total);
                        backOrderRemain = backOrderRemain.subtract(saleGroups.getTable(3)
                                .sumWhere("Quantity", "ProductId",
                                        row2.getString("ProductId"),
                                        "SaleType",
                                        row2.getString("SaleType")
                                ));
                    }

                    if (backOrderRemain.compareTo(BigDecimal.ZERO) > 0) {
                        productInfo = SalesQueries.formatQuantity(
                                backOrderRemain.intValue(),
                                row2.getInt("ProductConvertRate"),
                                row2.getInt("zjhsbl"),
                                row2.getString("ProductBigUnitName"),
                                row2.getString("zjldw"),
                                row2.getString("ProductSmallUnitName")
                        );
                        // The quantity is right-aligned in the line width left after the name.
                        productInfo = UiHelper.alignRight(productInfo, UiHelper.getLineWidth() - UiHelper.getTextWidth(productName) - 1);
                        backOrderPrompt = ValueHelper.joinAll(backOrderPrompt, productName, productInfo, "\r\n");
                    }
                }
            }
            text.append("\r\n" + backOrderPrompt);
            // Footer with the salesman phone and code, UserSession.loginTime, the remark and the
            // ticket footer.
            text.append(String.format(
                    "\r\n联系电话：%1$s，送货人：%2$s \r\n车牌号：%3$s，验收人签字：\r\n备注：%4$s\r\n%5$s\r\n" + UiHelper.lineOf("", "="),
                    UserSession.getSalesmanPhone(),
                    UserSession.salesmanCode,
                    UserSession.loginTime,
                    remarkInput.getText(),
                    AppConfig.getTicketFooter()
            ));
        }
    }
    public Table payment;

    //endregion

    //region 基础
    //焦点变化
    public void onInputFocusChanged(View v, boolean hasFocus) {
        // Focus enters the activity's search mode; losing it leaves that mode and hides the soft
        // keyboard, with any error only printed.
        if (hasFocus) {
            activity.enterSearchMode();
        } else {
            activity.exitSearchMode();
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public final void setPayMode(SettlementType payMode) {
        this.payMode2 = payMode;
        // Ordinals 0 to 3 select the matching spinner position; other types leave the spinner
        // alone but still rebuild.
        switch (payMode.ordinal()) {
            case 0:
                paymentSpinner.setSelection(0);
                break;
            case 1:
                paymentSpinner.setSelection(1);
                break;
            case 2:
                paymentSpinner.setSelection(2);
                break;
            case 3:
                paymentSpinner.setSelection(3);
                break;
        }
        applySettlement(payMode);
    }


    public Thread commandThread;

    //延迟执行最近一次命令，期间再次调用会重新计时
    public void handleCommand() {
        // Only one worker exists at a time, and each call sets countdown back to 5 ticks of 100
        // ms, so a burst of calls leads to a single check once the calls stop.
        if (commandThread == null) {
            commandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each tick sleeps 100 ms; an interrupt is only printed and the loop goes on.
                    while (countdown-- > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                        }
                    }

                    // errorMessage carries the command name; a null value here throws
                    // NullPointerException from the string switch, and commandThread is then
                    // never cleared.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (errorMessage) {
                                case "command_yhje_changed":
                                    checkDiscountAmount();
                                    break;
                                case "command_skje_changed":
                                    checkSwipeAmount();
                                    break;
                                case "command_ssje_changed":
                                    checkCashAmount();
                                    break;
                            }
                            // Clearing commandThread lets the next call start a new worker.
                            commandThread = null;
                        }
                    });
                }
            });
            commandThread.start();
        }
        countdown = 5;
    }

    public Customer getOrder() {
        return order;
    }

    /**
     * Returns the table that the YinSKKH branch of applySettlement searches by BrandId.
     */
    public Table getPayment() {
        return payment;
    }

    /**
     * 将剩余金额填入输入框，为零时清空
     */
    public final void clearAmountInputs() {
        // Example: total 500, deposit 0, coupon 20 and cashAmount 300 leave 180 as cardAmount,
        // shown in cashInput; zero blanks it.
        cashInput.requestFocus();
        cardAmount = totalAmount.subtract(deposit).subtract(coupon).subtract(cashAmount);
        if (cardAmount.compareTo(BigDecimal.ZERO) == 0) {
            cashInput.setText("");
        } else {
            cashInput.setText(cardAmount.toPlainString());
        }
    }

    //endregion

}
