/*
 * Splits an order's payable amount across per-brand payment rows (prepaid used, cash, discount,
 * receivable, card), then confirms collection, submits and saves the order, prints a ticket and
 * opens the next page. Order lines in orderTable are grouped by payment brand into the static
 * table from getPayTable, and batchTablesById holds each brand's receivable batches, which
 * allocateToBatches fills. The pay-type spinner, the debounced amount inputs and the allocation
 * item views update the amount fields and rerun rebuildRows. confirmPayment checks batches and the
 * card method, and each confirmed path ends in submitOrder, which saves on an IO thread and prints
 * on the main thread.
 */
package app.order.calculate;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DrawCustomerView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.SelectableItemAdapter;
import app.config.AppConfig;
import app.config.ClickThrottle;
import app.config.DeliveryMode;
import app.config.SettlementType;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.net.Settings2;
import app.customer.ui.CodeScanDialog;
import app.checkout.en.SalesCartFragment;
import app.sales.order.DeliveryOrderFragment;
import app.payment.PaymentProvider;
import app.payment.PaymentRequest;
import app.payment.UmsPaymentProvider;
import app.sales.Customer;
import app.sales.SalesDetail;
import app.sales.SalesOrder;
import app.sales.SettlementRecord;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesOrderService;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.ui.dialog.PrintSignPopup;
import app.ui.dialog.ConfirmDialogBuilder;
import app.ui.dialog.ConfirmListener;
import app.ui.list.BalanceAllocationView;
import app.ui.list.BatchAllocView;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.ImageUtil2;
import app.util2.NumberUtils;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import io.reactivex.schedulers.Schedulers;
import app.util2.TicketHeadStore;

public class CheckoutFragment extends BaseFragment {
    /**
     * Created lazily by getPayTable and static, so one table is shared by every instance and
     * outlives the fragment; rebuildRows clears its rows on each pass, and a successful submit
     * clears them again after printing.
     */
    public static Table sharedPaymentTable;
    /**
     * Its dataTable holds the card payment methods offered in confirmPayment; a null or empty
     * table triggers the re-download prompt, and downloadDataAndReload swaps in a fresh table.
     */
    public SelectableItemAdapter paymentAdapter;
    public TextView titleView;
    /**
     * The checked index is read after submit as the number of copies to print and saved as the
     * print count setting; index 0 means the ticket is stored but not printed.
     */
    public RadioGroup printCopiesGroup;
    public RadioButton rbSKJE;
    public RadioButton rbContinental;
    public RadioButton rbWeixin;
    public TextView settleCustomerText;
    public TextView totalAmountView;
    public LinearLayout cardContainer;
    /**
     * Order remark: filtered before it goes into the built order, and printed unfiltered in the
     * ticket footer.
     */
    public EditText bzEdit;
    public TextView errorView;
    public EditText discountInput;
    public EditText cardInput;
    public EditText changeInput;
    public TextView hintView;
    public LinearLayout settleCustomerLayout;
    public Spinner payTypeSpinner;
    public TextView cardButton;
    public LinearLayout paymentLayout;
    public TextView discountButton;
    public BackButton backButton;
    public List<String> payTypeNames = new ArrayList<>();
    public TicketHeadStore ticketConfig = TicketHeadStore.getInstance();
    /** Ticket headers offered by the header picker, the chosen one and its index. */
    public List<String> pendingCodes = new ArrayList<>();
    public String tempText = "";
    public int unusedCounter = 0;
    /**
     * Order lines to settle; rebuildRows reads each row's BrandId and Amount, and the ticket reads
     * product, quantity and remark columns, so it must be set before the first rebuild. Its rows
     * are cleared after a successful print.
     */
    public Table orderTable = null;

    /**
     * Ticket totals filled in onNext from column sums of the pay table; the receivable total is
     * derived from the order total rather than summed.
     */
    public BigDecimal swipeAmountTotal = BigDecimal.ZERO;
    public BigDecimal ssjeTotal = BigDecimal.ZERO;
    public BigDecimal syppyeTotal = BigDecimal.ZERO;
    public BigDecimal yhjeTotal = BigDecimal.ZERO;
    public BigDecimal ysjeTotal = BigDecimal.ZERO;

    /**
     * Multiplier in every rounding formula: the part dropped is (amount × step) mod 1 ÷ step. With
     * step 1, 1234.56 drops 0.56; with step 10, 12345.6 mod 1 = 0.6, ÷ 10 = 0.06. It is a divisor,
     * so it must be non-zero whenever the rounding mode is not -1.
     */
    public BigDecimal roundingStep = BigDecimal.ZERO;
    /**
     * Sum of the order line amounts, set by rebuildRows; onPayTypeSelected prefills the cash field
     * from it minus the discount.
     */
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public String payMethodName = "";
    public Customer customer = null;
    public UUID sessionId = GuidHelper.generateGuidNow();
    public String orderNo = "";
    /**
     * Sum of FHJE minus THJE over pay rows whose DJLX is not 3, recomputed near the end of
     * rebuildRows. Code that runs before that point, such as computeRounding and the full-cash
     * branch, sees the value from the previous pass.
     */
    public BigDecimal payableTotal = BigDecimal.ZERO;
    /**
     * Pay row of the main brand when brands are not split; it is kept last so leftovers merge into
     * it. In split mode it stays null, which is why the amount handlers return early in that mode
     * before reading it.
     */
    public Row selfBrandRow = null;
    /**
     * Signature captured by signCallback, with the time drawn on it; submitOrder encodes it only
     * when prices are visible.
     */
    public Bitmap signBitmap = null;
    public boolean signed = false;
    public String signatureData = null;
    public int selectedIndex = 0;
    public SettlementType payType = SettlementType.HHSKKH;
    /**
     * Lets rebuildRows deduct the summed prepaid balances from the cash field once;
     * onPayTypeSelected sets it back to true and the first deduction clears it.
     */
    public boolean autoChange = true;
    /**
     * Guards submitOrder against a second call within the throttle's window.
     */
    public ClickThrottle submitThrottle = new ClickThrottle();
    /**
     * Payment brand id to that brand's receivable batch table, reloaded by rebuildRows.
     * allocateToBatches writes each batch's share into fpje, and confirmPayment requires those
     * shares to sum to the row's prepaid use.
     */
    public HashMap<UUID, Table> batchTablesById = new HashMap<>();

    /**
     * Parsed values of the cash, discount and card inputs; rebuildRows writes them onto the
     * main-brand row and subtracts them before allocating the rest.
     */
    public BigDecimal changeAmount = BigDecimal.ZERO;
    public BigDecimal discountAmount = BigDecimal.ZERO;
    public BigDecimal cardAmount = BigDecimal.ZERO;

    /**
     * Card payment method row picked in confirmPayment; when set, submitOrder computes a card fee
     * and passes the row into the built order. Cleared when the user cancels collection.
     */
    public Row selectedCard = null;
    /**
     * Set together with discountAmount by computeRounding; the full-cash branch of rebuildRows
     * uses it as the discount.
     */
    public BigDecimal roundedDiscount = BigDecimal.ZERO;// 优惠零头
    /**
     * Item view of the main-brand row, found while building the list and refreshed when that row's
     * data changes.
     */
    public BatchAllocView selectedItemView = null;
    /**
     * Reset to false on the abort, cancel and error paths of confirmPayment and in submitOrder's
     * onError.
     */
    public boolean submitting = false;

    /**
     * Debounce worker for recalculate; non-null while a countdown is running.
     */
    public Thread refreshThread = null;
    /**
     * Latest amount-change command; the worker reads it only after the countdown ends, so commands
     * set earlier in the same wait are dropped.
     */
    public String pendingCommand = "";
    public int refreshCountdown = 0;

    public static CalculateOrderFragment newInstance() {
        return new CalculateOrderFragment();
    }

    /**
     * Pushes the delivery page onto the activity's stack; called on the UI thread from onComplete.
     */
    public void showFragment(DeliveryOrderFragment s1) {
        activity.pushFragment(s1, false);
    }

    /**
     * Rebuilds the pay table from orderTable for settlement type st and redraws the item list.
     * Rows are grouped by payment brand, then the amount not covered by cash, discount and card is
     * spread row by row as prepaid use, receivable or cash according to st and the session flags,
     * with any rounding remainder carried from row to row. The amount input handlers and
     * setPayType all end here, so the fields must hold the intended amounts before calling it.
     */
    public void rebuildRows(SettlementType st) {
        // Each pass starts from nothing: rows are dropped and batch tables reloaded, so earlier
        // fpje batch allocations are discarded.
        getPayTable().rows.clear();
        batchTablesById.clear();

        Row userInfoRow = null;
        selfBrandRow = null;
        // 不使用刷卡时禁用刷卡金额
        if (UserSession.skskfs == 2401) {
            cardInput.setText("");
            cardInput.setEnabled(false);
            cardButton.setEnabled(false);
        }

        // A fresh random id matches no product brand, so in split mode no row is flagged as the
        // main brand and selfBrandRow stays null.
        UUID selfBrandId = GuidHelper.newGuid();
        if (!UserSession.brandSplitMode) {
            // Without brand split the main brand's id becomes the self brand, so its row can be
            // flagged and used as the merge target.
            userInfoRow = SalesQueries.getMainBrand();
            selfBrandId = userInfoRow.getUuid(userInfoRow.table.getFieldIndex("id"));
        }

        // 按商品品牌分组生成，一个品牌对应一个支付方式
        BigDecimal startAmount = BigDecimal.ZERO;
        // startAmount is zero, so the line total and the summed prepaid balances both start at
        // zero; deductableTotal gains each brand's balance only when that brand's row is first
        // created.
        BigDecimal totalNoTax = startAmount;
        BigDecimal deductableTotal = totalNoTax;
        for (Row orderRow : orderTable.rows) {
            // Several product brands can map to one payment brand and so share one pay row.
            UUID productBrandId = SalesQueries.getPaymentBrandId(orderRow.getUuid(orderRow.table.getFieldIndex("BrandId")));
            UUID selectedBrand = UserSession.selectedBrandId;
            BigDecimal currentBrandBalance = NumberUtils.round(SalesQueries.getPrepaidBalance(productBrandId,
                    SalesQueries.resolveCustomerId(AppConfig.getCustomerId())), 2);

            String productBrandName = SalesQueries.getBrandName(productBrandId);

            Row selectedPaymentRow = null;
            // Linear search for a pay row already created for this payment brand; compareTo of
            // zero means equal ids.
            for (Row paymentRow : getPayTable().rows) {
                if (productBrandId.compareTo(paymentRow.getUuid(paymentRow.table.getFieldIndex("PPID"))) == 0) {
                    selectedPaymentRow = paymentRow;
                    break;
                }
            }
            BigDecimal requestAmount = orderRow.getDecimal(orderRow.table.getFieldIndex("Amount"), 2);

            // The first line of a brand creates its row with FHJE taken from this line's amount,
            // zero amounts elsewhere, DJLX 0 and RowId 0, and loads the brand's batch history
            // once.
            if (selectedPaymentRow == null) {
                selectedPaymentRow = getPayTable().newRow();
                deductableTotal = deductableTotal.add(currentBrandBalance);
                selectedPaymentRow.values[selectedPaymentRow.table.getFieldIndex("PPMC")] = productBrandName;
                selectedPaymentRow.setValue("PPYE", currentBrandBalance);
                selectedPaymentRow.setInt("SYPPYE", 0);

                String ptVal = requestAmount.setScale(2, RoundingMode.HALF_UP).toPlainString();
                selectedPaymentRow.values[selectedPaymentRow.table.getFieldIndex("FHJE")] = ptVal;

                selectedPaymentRow.setInt("JE", 0);
                selectedPaymentRow.setInt("YHJE", 0);
                selectedPaymentRow.setInt("YSJE", 0);
                selectedPaymentRow.setValue("PPID", productBrandId);
                selectedPaymentRow.setInt("DJLX", 0);
                selectedPaymentRow.setInt("RowId", 0);
                // Flags the main-brand row; later loops skip it or pick it out by this flag.
                selectedPaymentRow.setValue("sfzhpp", selfBrandId.equals(productBrandId));
                if (selfBrandId.equals(productBrandId)) {
                    selfBrandRow = selectedPaymentRow;
                }

                getPayTable().addRow(selectedPaymentRow);

                Table currentBatchTable = SalesQueries.getReceivableHistory(
                        SalesQueries.resolveCustomerId(AppConfig.getCustomerId()), productBrandId);
                batchTablesById.put(productBrandId, currentBatchTable);
            } else {
                String ptVal = ValueHelper.addColumnValue(selectedPaymentRow.table, "fhje", selectedPaymentRow, -1,
                        requestAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();

                selectedPaymentRow.values[selectedPaymentRow.table.getFieldIndex("FHJE")] = ptVal;
            }
            // Summed over every line regardless of brand.
            totalNoTax = totalNoTax.add(requestAmount);
        }
        // With startAmount zero, payable is the plain line total.
        BigDecimal payable = totalNoTax.subtract(startAmount);
        totalAmount = payable;

        // Without brand split there must be a main-brand row even when no line belongs to that
        // brand.
        if (!UserSession.brandSplitMode) {
            // No line matched the main brand: a merge-only row is added with zero FHJE, THJE and
            // JE, DJLX 1 and RowId one past the order line count, and its own batch history is
            // loaded.
            if (selfBrandRow == null) {
                UUID selectedBrand = UserSession.selectedBrandId;
                BigDecimal currentBrandBalance = NumberUtils.round(SalesQueries.getPrepaidBalance(selfBrandId,
                        SalesQueries.resolveCustomerId(AppConfig.getCustomerId())), 2);
                String sfName = userInfoRow.getString(userInfoRow.table.getFieldIndex("ppmc"));

                Row brandSelfPayment = getPayTable().newRow();
                selfBrandRow = brandSelfPayment;

                brandSelfPayment.values[brandSelfPayment.table.getFieldIndex("PPMC")] = sfName;
                selfBrandRow.setValue("PPYE", currentBrandBalance);
                selfBrandRow.setInt("SYPPYE", 0);
                selfBrandRow.setInt("FHJE", 0);
                selfBrandRow.setInt("THJE", 0);
                selfBrandRow.setInt("JE", 0);
                selfBrandRow.setInt("YHJE", 0);
                selfBrandRow.setInt("YSJE", 0);
                selfBrandRow.setValue("PPID", selfBrandId);
                selfBrandRow.setInt("DJLX", 1);
                selfBrandRow.setInt("RowId", orderTable.getRowCount() + 1);
                selfBrandRow.values[selfBrandRow.table.getFieldIndex("sfzhpp")] = "1";

                getPayTable().addRow(selfBrandRow);

                Table mixedBatchTable = SalesQueries.getReceivableHistory(
                        SalesQueries.resolveCustomerId(AppConfig.getCustomerId()), selfBrandId);
                batchTablesById.put(selfBrandId, mixedBatchTable);
            } else {
                // 放置到最后用于合并计算
                getPayTable().rows.remove(selfBrandRow);
                getPayTable().addRow(selfBrandRow);
            }

            // 现金收款时，可能需要使用预收款
            if (st == SettlementType.HHSKKH && UserSession.usePrepaidInCash && autoChange) {
                // Runs once per pay-type choice (autoChange) and only with a positive cash entry.
                // Cash is reduced by the summed prepaid balances: cash 500 with balances of 120
                // becomes 380, while balances of 600 bring it to 0 and blank the field.
                if (changeAmount.compareTo(BigDecimal.ZERO) > 0) {
                    if (changeAmount.compareTo(deductableTotal) > 0) {
                        changeAmount = changeAmount.subtract(deductableTotal).setScale(2, RoundingMode.HALF_UP);
                    } else {
                        changeAmount = BigDecimal.ZERO;
                    }
                    changeInput.clearFocus();
                    if (changeAmount.compareTo(BigDecimal.ZERO) == 0) {
                        changeInput.setText("");
                    } else {
                        changeInput.setText(changeAmount.toPlainString());
                    }

                    autoChange = false;
                }
            }

            // The main-brand row carries the whole payable as JE plus the entered discount, cash
            // and card amounts, with a zero card fee; submitOrder sets the fee later.
            String valueInplementation = payable.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            selfBrandRow.values[selfBrandRow.table.getFieldIndex("je")] = valueInplementation;

            valueInplementation = discountAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            selfBrandRow.values[selfBrandRow.table.getFieldIndex("yhje")] = valueInplementation;

            valueInplementation = changeAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ssje")] = valueInplementation;
            selfBrandRow.setValue("SwipeFee", BigDecimal.ZERO);

            valueInplementation = cardAmount.toPlainString();
            selfBrandRow.values[selfBrandRow.table.getFieldIndex("SwipeAmount")] = valueInplementation;
        }

        // Part left for prepaid, receivable or split cash. For example payable 1000, cash 300,
        // discount 0.50 and card 200 leave 499.50.
        BigDecimal amountToAllocate = payable.subtract(changeAmount).subtract(discountAmount).subtract(cardAmount);

        // 计算收款金额零头
        BigDecimal roundingLeft = BigDecimal.ZERO;
        // Only in split mode with discounts allowed; the amount's fraction below the rounding step
        // becomes a discount shared out across rows. With step 1, 1234.56 gives 0.56.
        if (UserSession.roundingMode != -1 && UserSession.brandSplitMode && UserSession.allowDiscount) {
            roundingLeft = NumberUtils.round(BigDecimal.valueOf(
                    amountToAllocate.multiply(roundingStep).doubleValue() % 1.0 / roundingStep.doubleValue()), 2);
        }

        // Prepaid and cash-with-prepaid settlement: each non-main row takes its net amount minus
        // its rounding share, uses its brand's prepaid balance where allowed, and leaves the rest
        // as cash in split mode or receivable otherwise.
        if (st == SettlementType.YSKKH || st == SettlementType.HHSKKH) {
            for (Row paymentRow : getPayTable().rows) {
                // Zeroed first so rows skipped below still end with no prepaid use and no
                // receivable.
                paymentRow.values[paymentRow.table.getFieldIndex("syppye")] = "0.00";
                paymentRow.values[paymentRow.table.getFieldIndex("ysje")] = "0.00";

                // 如果是自己品牌不收款
                if (paymentRow.getBoolean("sfzhpp") && !UserSession.brandSplitMode) {
                    continue;
                }

                BigDecimal currentPayable = paymentRow.getDecimal(paymentRow.table.getFieldIndex("fhje"), -1);
                BigDecimal returnAmount = paymentRow.getDecimal(paymentRow.table.getFieldIndex("thje"), -1);
                BigDecimal ppye = paymentRow.getDecimal(paymentRow.table.getFieldIndex("ppye"), -1);
                UUID ppid = paymentRow.getUuid(paymentRow.table.getFieldIndex("ppid"));

                // Row amount net of returns, rounded to 2 places.
                BigDecimal currentAmount = currentPayable.subtract(returnAmount).setScale(2, RoundingMode.HALF_UP);
                BigDecimal currentRounded = BigDecimal.ZERO;
                if (UserSession.roundingMode != -1 && UserSession.brandSplitMode) {
                    currentRounded = NumberUtils.round(BigDecimal.valueOf(
                            currentAmount.multiply(roundingStep).doubleValue() % 1.0 / roundingStep.doubleValue()), 2);
                }

                // Shares out roundingLeft: if this row's own fraction fits inside it, the row
                // keeps its fraction and the rest carries on; otherwise the row keeps all of it
                // and nothing carries. With 0.80 left and a row fraction of 0.30, the row takes
                // 0.30 and 0.50 carries; a next row fraction of 0.70 is above 0.50, so that row
                // takes 0.50 and nothing carries. A zero roundingLeft carries nothing.
                BigDecimal nextRounding;
                if (currentRounded.compareTo(roundingLeft) <= 0 && roundingLeft.compareTo(BigDecimal.ZERO) != 0) {
                    nextRounding = roundingLeft.subtract(currentRounded);
                    roundingLeft = currentRounded;
                } else {
                    nextRounding = BigDecimal.ZERO;
                }

                BigDecimal rowAmount = currentAmount.subtract(roundingLeft);
                // Without split a row never takes more than is still unallocated: FHJE 600 with
                // 499.50 left gives 499.50. Absolute values are compared, so negative amounts are
                // capped too.
                if (rowAmount.abs().compareTo(amountToAllocate.abs()) > 0 && !UserSession.brandSplitMode) {
                    rowAmount = amountToAllocate;
                }

                BigDecimal ssje = BigDecimal.ZERO;
                BigDecimal syppye = ppye;
                // Prepaid is used only for a positive row amount and a positive balance, in
                // prepaid settlement or in cash settlement when the session allows prepaid in
                // cash. It is capped at the row amount, so a balance of 120 on 499.50 uses 120 and
                // a balance of 800 uses 499.50.
                if (rowAmount.compareTo(BigDecimal.ZERO) > 0 && (ppye.compareTo(BigDecimal.ZERO) > 0
                        && (st == SettlementType.HHSKKH && UserSession.usePrepaidInCash || st == SettlementType.YSKKH))) {
                    // 使用本品牌预收款，余额有限制，不能大于余额
                    if (rowAmount.compareTo(syppye) < 0) {
                        syppye = rowAmount;
                    }

                    // 分批次使用预收款时，按批次依次分配
                    if (UserSession.batchPrepaid && syppye.compareTo(BigDecimal.ZERO) > 0 && UserSession.batchEnabled) {
                        // Batches may cover less than the balance: prepaid 120 over batches of 50
                        // and 40 leaves 30 unallocated, so prepaid use drops to 90.
                        BigDecimal left = allocateToBatches(ppid, syppye);
                        if (left.compareTo(BigDecimal.ZERO) > 0) {
                            syppye = syppye.subtract(left).setScale(2, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    syppye = BigDecimal.ZERO;
                }

                BigDecimal ysje;
                // What prepaid does not cover is cash in split mode and receivable otherwise;
                // noReceivable forces the receivable to zero.
                if (UserSession.brandSplitMode) {
                    ssje = rowAmount.subtract(syppye).setScale(2, RoundingMode.HALF_UP);
                    ysje = BigDecimal.ZERO;
                } else {
                    ysje = rowAmount.subtract(syppye).setScale(2, RoundingMode.HALF_UP);
                    if (UserSession.noReceivable) {
                        ysje = BigDecimal.ZERO;
                    }
                }

                String valStr;
                valStr = ssje.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("ssje")] = valStr;

                valStr = syppye.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("syppye")] = valStr;

                valStr = ysje.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("ysje")] = valStr;

                valStr = roundingLeft.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("yhje")] = valStr;

                // 未用完的零头合并到后面的付款行
                amountToAllocate = amountToAllocate.subtract(syppye).subtract(ysje).subtract(ssje)
                    .subtract(roundingLeft).setScale(2, RoundingMode.HALF_UP);
                // Everything the row took, rounding included, was subtracted just above; the
                // carried rounding now becomes the next row's share to hand out.
                roundingLeft = nextRounding;
            }

            // 最后合并自己的账户
            if (!UserSession.brandSplitMode) {
                // The main-brand row gets whatever the other rows left, less rounding still
                // unassigned, as prepaid use up to its balance and receivable for the rest.
                BigDecimal myBalance = selfBrandRow.getDecimal(selfBrandRow.table.getFieldIndex("ppye"), -1);

                selfBrandRow.values[selfBrandRow.table.getFieldIndex("syppye")] = "0.00";
                selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = "0.00";

                BigDecimal myCurrentSaleBalance = amountToAllocate.subtract(roundingLeft);

                // 有剩余的收款金额需要安排，并且品牌有余额
                String val;

                if (myCurrentSaleBalance.compareTo(BigDecimal.ZERO) > 0 && myBalance.compareTo(BigDecimal.ZERO) > 0 &&
                        (st == SettlementType.HHSKKH && UserSession.usePrepaidInCash || st == SettlementType.YSKKH)) {
                    // Remainder above the balance: the balance, trimmed to what batches can cover,
                    // is used and the rest is receivable. A remainder of 379.50 with a balance of
                    // 200 gives 200 prepaid and 179.50 receivable.
                    if (myCurrentSaleBalance.compareTo(myBalance) > 0) {
                        // 不够了摊到预收款部分，先扣掉批次余额
                        if (UserSession.batchPrepaid && myBalance.compareTo(BigDecimal.ZERO) > 0 && UserSession.batchEnabled) {
                            BigDecimal left = allocateToBatches(selfBrandRow.getUuid(selfBrandRow.table.getFieldIndex("ppid")), myBalance);
                            if (left.compareTo(BigDecimal.ZERO) > 0) {
                                myBalance = myBalance.subtract(left).setScale(2, RoundingMode.HALF_UP);
                            }
                        }

                        val = myBalance.toPlainString();
                        selfBrandRow.values[selfBrandRow.table.getFieldIndex("syppye")] = val;

                        // 剩余部分为现金或者优惠
                        myCurrentSaleBalance = myCurrentSaleBalance.subtract(myBalance);
                        if (UserSession.brandSplitMode) {
                            val = roundingLeft.toPlainString();
                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("yhje")] = val;

                            val = myCurrentSaleBalance.toPlainString();
                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ssje")] = val;

                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = "0.00";
                        } else {
                            val = myCurrentSaleBalance.toPlainString();
                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = val;
                        }
                    } else {
                        // Remainder within the balance: with batches enabled only what they can
                        // cover is prepaid and the rest is receivable. A remainder of 150 with
                        // batches covering 120 gives 120 and 30; without batches all 150 is
                        // prepaid.
                        BigDecimal cashAmount;

                        if (myCurrentSaleBalance.compareTo(BigDecimal.ZERO) > 0 && UserSession.batchEnabled) {
                            BigDecimal left = allocateToBatches(selfBrandRow.getUuid(selfBrandRow.table.getFieldIndex("ppid")), myCurrentSaleBalance);
                            if (left.compareTo(BigDecimal.ZERO) > 0) {
                                cashAmount = myCurrentSaleBalance.subtract(left).setScale(2, RoundingMode.HALF_UP);
                            } else {
                                cashAmount = myCurrentSaleBalance;
                            }
                        } else {
                            cashAmount = myCurrentSaleBalance;
                        }

                        BigDecimal cashLeft = myCurrentSaleBalance.subtract(cashAmount);
                        BigDecimal syppye = cashAmount;

                        val = syppye.toPlainString();
                        selfBrandRow.values[selfBrandRow.table.getFieldIndex("syppye")] = val;

                        // 剩余部分为现金或者优惠
                        if (UserSession.brandSplitMode) {
                            val = roundingLeft.toPlainString();
                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("yhje")] = val;

                            val = cashLeft.toPlainString();
                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ssje")] = val;

                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = "0.00";
                        } else {
                            val = cashLeft.toPlainString();
                            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = val;
                        }
                    }
                } else {
                    // No usable prepaid: the whole remainder is receivable on the main-brand row.
                    if (UserSession.brandSplitMode) {
                        val = roundingLeft.toPlainString();
                        selfBrandRow.values[selfBrandRow.table.getFieldIndex("yhje")] = val;

                        val = myCurrentSaleBalance.toPlainString();
                        selfBrandRow.values[selfBrandRow.table.getFieldIndex("ssje")] = val;

                        selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = "0.00";
                    } else {
                        val = myCurrentSaleBalance.toPlainString();
                        selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = val;
                    }
                }
                // The main-brand row absorbed the rest, so nothing stays unallocated.
                amountToAllocate = BigDecimal.ZERO;
            }
        } else if (st == SettlementType.YinSKKH) {
            // Receivable-only settlement: each non-main row's net amount minus its rounding share
            // becomes receivable, capped without split at what is still unallocated, and the
            // main-brand row receives the leftover as receivable.
            for (Row paymentRow : getPayTable().rows) {
                paymentRow.values[paymentRow.table.getFieldIndex("syppye")] = "0.00";
                paymentRow.values[paymentRow.table.getFieldIndex("ysje")] = "0.00";

                // 如果是自己品牌不收款
                if (paymentRow.getBoolean("sfzhpp") && !UserSession.brandSplitMode) {
                    continue;
                }

                BigDecimal currentPayable = paymentRow.getDecimal(paymentRow.table.getFieldIndex("fhje"), -1);

                BigDecimal currentAmount = ValueHelper.subtractColumnValue(paymentRow.table, "thje", paymentRow,
                    -1, currentPayable).setScale(2, RoundingMode.HALF_UP);
                BigDecimal currentRounded = BigDecimal.ZERO;
                if (UserSession.roundingMode != -1 && UserSession.brandSplitMode) {
                    currentRounded = NumberUtils.round(BigDecimal.valueOf(
                            currentAmount.multiply(roundingStep).doubleValue() % 1.0 / roundingStep.doubleValue()), 2);
                }

                BigDecimal nextRounding;
                // Same rounding share-out as above; here a zero roundingLeft with a zero row
                // fraction takes the second branch and still carries zero.
                if (currentRounded.compareTo(roundingLeft) > 0) {
                    nextRounding = BigDecimal.ZERO;
                } else {
                    nextRounding = roundingLeft.subtract(currentRounded);
                    roundingLeft = currentRounded;
                }

                BigDecimal ysje = currentAmount.subtract(roundingLeft);

                String valStr;
                // Only an upward cap here: a row amount above the remainder is cut to it.
                if (ysje.compareTo(amountToAllocate) > 0 && !UserSession.brandSplitMode) {
                    ysje = amountToAllocate;
                }

                if (UserSession.noReceivable && !UserSession.brandSplitMode) {
                    ysje = BigDecimal.ZERO;
                }

                valStr = ysje.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("ysje")] = valStr;

                valStr = roundingLeft.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("yhje")] = valStr;

                amountToAllocate = amountToAllocate.subtract(ysje).subtract(roundingLeft).setScale(2,
                    RoundingMode.HALF_UP);
                roundingLeft = nextRounding;
            }
            if (!UserSession.brandSplitMode) {
                BigDecimal balance = amountToAllocate.subtract(roundingLeft);
                selfBrandRow.values[selfBrandRow.table.getFieldIndex("syppye")] = "0.00";
                selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = balance.toPlainString();
                amountToAllocate = BigDecimal.ZERO;
            }

        } else if (st == SettlementType.XJKH && !UserSession.brandSplitMode) {
            // Full-cash settlement without split: rows only record FHJE minus THJE as dclje, and
            // the main-brand row takes the whole payable less rounding as cash with no card
            // amount. payableTotal 1234.56 with 0.56 rounding gives cash 1234.00.
            for (Row paymentRow : getPayTable().rows) {
                paymentRow.values[paymentRow.table.getFieldIndex("syppye")] = "0.00";
                paymentRow.values[paymentRow.table.getFieldIndex("ysje")] = "0.00";

                // 如果是自己品牌不收款
                if (paymentRow.getBoolean("sfzhpp")) {
                    continue;
                }

                BigDecimal currentPayable = paymentRow.getDecimal(paymentRow.table.getFieldIndex("fhje"), -1);

                String valStr = ValueHelper.subtractColumnValue(paymentRow.table, "thje", paymentRow,
                    -1, currentPayable).setScale(2, RoundingMode.HALF_UP).toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("dclje")] = valStr;
            }
            selfBrandRow.values[selfBrandRow.table.getFieldIndex("syppye")] = "0.00";
            selfBrandRow.values[selfBrandRow.table.getFieldIndex("ysje")] = "0.00";

            // 这个模式下不允许用预收款，也不能使用分批次
            BigDecimal newChange = changeAmount = payableTotal.subtract(roundedDiscount);
            discountAmount = roundedDiscount;
            cardAmount = BigDecimal.ZERO;

            selfBrandRow.setValue("ssje", newChange);
            selfBrandRow.setValue("yhje", discountAmount);
            selfBrandRow.setInt("SwipeAmount", 0);
            selfBrandRow.setInt("SwipeFee", 0);

            // Inputs are refreshed to match, shown blank instead of zero, and any error text is
            // cleared.
            changeInput.clearFocus();
            discountInput.clearFocus();
            cardInput.clearFocus();

            if (changeAmount.compareTo(BigDecimal.ZERO) != 0) {
                ValueHelper.setScaledText(changeAmount, 2, 4, changeInput);
            } else {
                changeInput.setText("");
            }
            if (discountAmount.compareTo(BigDecimal.ZERO) != 0) {
                ValueHelper.setScaledText(discountAmount, 2, 4, discountInput);
            } else {
                discountInput.setText("");
            }
            cardInput.setText("");

            errorView.setText("");
        } else {
            // Any other type, full cash in split mode included: every row, the main brand too,
            // gets its net amount minus its rounding share as cash, capped at the remainder in the
            // remainder's direction. A remainder of -50 caps a row of -80 to -50; a remainder of
            // 300 caps a row of 450 to 300.
            for (Row paymentRow : getPayTable().rows) {
                paymentRow.values[paymentRow.table.getFieldIndex("syppye")] = "0.00";
                paymentRow.values[paymentRow.table.getFieldIndex("ysje")] = "0.00";

                BigDecimal currentPayable = paymentRow.getDecimal(paymentRow.table.getFieldIndex("fhje"), -1);

                BigDecimal currentAmount = ValueHelper.subtractColumnValue(paymentRow.table, "thje", paymentRow,
                    -1, currentPayable).setScale(2, RoundingMode.HALF_UP);
                BigDecimal currentRounded = BigDecimal.ZERO;
                if (UserSession.roundingMode != -1 && UserSession.brandSplitMode) {
                    currentRounded = NumberUtils.round(BigDecimal.valueOf(
                            currentAmount.multiply(roundingStep).doubleValue() % 1.0 / roundingStep.doubleValue()), 2);
                }

                BigDecimal nextRounding;
                if (currentRounded.compareTo(roundingLeft) > 0) {
                    nextRounding = BigDecimal.ZERO;
                } else {
                    nextRounding = roundingLeft.subtract(currentRounded);
                    roundingLeft = currentRounded;
                }

                BigDecimal ssje = currentAmount.subtract(roundingLeft);
                if (ssje.compareTo(amountToAllocate) > 0 && amountToAllocate.doubleValue() >= 0.0
                        || ssje.negate().compareTo(amountToAllocate.negate()) > 0 && amountToAllocate.doubleValue() <= 0.0) {
                    ssje = amountToAllocate;
                }

                String valStr;

                valStr = ssje.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("ssje")] = valStr;

                valStr = roundingLeft.toPlainString();
                paymentRow.values[paymentRow.table.getFieldIndex("yhje")] = valStr;

                amountToAllocate = amountToAllocate.subtract(ssje).subtract(roundingLeft).setScale(2,
                    RoundingMode.HALF_UP);
                roundingLeft = nextRounding;
            }
        }

        // Discount entry follows the session's allowDiscount flag on every rebuild.
        this.discountInput.setEnabled(UserSession.allowDiscount ? true : false);
        this.discountButton.setEnabled(UserSession.allowDiscount ? true : false);

        payableTotal = BigDecimal.ZERO;
        // Rows whose DJLX is 3 are left out of the payable total.
        for (Row paymentRow : (ArrayList<Row>) getPayTable().excludeRows("DJLX", "3")) {
            BigDecimal currentPayable = paymentRow.getDecimal(paymentRow.table.getFieldIndex("fhje"), -1);
            payableTotal = payableTotal.add(
                ValueHelper.subtractColumnValue(paymentRow.table, "thje", paymentRow, -1, currentPayable));
        }

        totalAmountView.setText(String.format("%1$s", payableTotal.toPlainString()));

        // 付款总金额为负时不允许刷卡
        if (payableTotal.compareTo(BigDecimal.ZERO) < 0) {
            cardInput.setEnabled(false);
        }

        // Item views are rebuilt each pass. Split mode gets one BalanceAllocationView per row with
        // its batch table; otherwise each BatchAllocView also gets the main-brand row, the pay
        // type and a cap of payable less card and discount.
        cardContainer.removeAllViews();
        if (UserSession.brandSplitMode) {
            BalanceAllocationView.setRefreshListenner(new PaymentItemCallback(this));

            for (Row paymentRow : getPayTable().rows) {
                BalanceAllocationView paymentItemView = BalanceAllocationView.create(activity, paymentRow,
                        SalesQueries.resolveCustomerId(AppConfig.getCustomerId()), false);

                paymentItemView.batchInfo = (Table) ValueHelper.lookupByColumn(paymentRow.table, "ppid", paymentRow, batchTablesById);
                cardContainer.addView(paymentItemView);
            }
        } else {
            BatchAllocView.setRefreshListenner(itemCallback);

            for (Row paymentRow : getPayTable().rows) {
                BigDecimal pf = payableTotal.subtract(cardAmount).subtract(discountAmount);

                BatchAllocView paymentItemView = BatchAllocView.create(activity, paymentRow, selfBrandRow,
                    SalesQueries.resolveCustomerId(AppConfig.getCustomerId()), false);

                paymentItemView.batchList = (Table) ValueHelper.lookupByColumn(paymentRow.table, "ppid", paymentRow, batchTablesById);
                paymentItemView.paymentMode = payType;
                paymentItemView.maxAmount = pf;

                // Kept so itemCallback.onDataChanged can refresh the main-brand view.
                if (paymentRow.getBoolean("sfzhpp")) {
                    selectedItemView = paymentItemView;
                }

                cardContainer.addView(paymentItemView);
            }
        }
    }

    /**
     * Handles a pay-type spinner choice: rounding is recomputed from the last payableTotal, the
     * inputs are prefilled for the chosen index, and the index is mapped to a SettlementType
     * before rebuilding. Indexes 0 and 1 prefill cash with total minus discount (1234.56 − 0.56 =
     * 1234.00); 2 and 3 clear cash and card. Split mode then blanks all three inputs.
     */
    public void onPayTypeSelected(int index) {
        autoChange = true;
        computeRounding();

        BigDecimal between = totalAmount.subtract(discountAmount).setScale(2, RoundingMode.HALF_UP);

        changeInput.clearFocus();
        discountInput.clearFocus();
        cardInput.clearFocus();

        errorView.setText("");
        switch (index) {
            case 0:
            case 1:
                changeAmount = between;
                cardAmount = BigDecimal.ZERO;

                cardInput.setText("");
                if (between.compareTo(BigDecimal.ZERO) != 0) {
                    changeInput.setText(between.toPlainString());
                } else {
                    changeInput.setText("");
                }
                break;
            case 2:
            case 3:
                cardAmount = changeAmount = BigDecimal.ZERO;

                cardInput.setText("");
                changeInput.setText("");
                break;
        }

        if (discountAmount.compareTo(BigDecimal.ZERO) != 0) {
            discountInput.setText(discountAmount.toPlainString());
        } else {
            discountInput.setText("");
        }

        if (UserSession.brandSplitMode) {
            changeAmount = BigDecimal.ZERO;
            discountAmount = BigDecimal.ZERO;
            cardAmount = BigDecimal.ZERO;

            changeInput.setText("");
            discountInput.setText("");
            cardInput.setText("");
        }

        // Index i maps to the type whose code is HHSKKH.code + i.
        SettlementType st = SettlementType.fromCode(index + SettlementType.HHSKKH.code);
        setPayType(st);
    }

    @Override
    public void hideKeyboard() {
        activity.hideKeyboard();
    }

    /**
     * Creates the shared pay table on first use; only the last five fields are given defaults
     * here.
     */
    public final Table getPayTable() {
        if (sharedPaymentTable == null) {

            sharedPaymentTable = new Table();
            sharedPaymentTable.name = "PPTable";

            sharedPaymentTable.addField("PPMC", ColumnType.String);
            sharedPaymentTable.addField("PPYE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("SYPPYE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("FHJE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("SSJE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("YHJE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("YSJE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("THJE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("PPID", ColumnType.UUID);
            sharedPaymentTable.addField("XSLX", ColumnType.Int);
            sharedPaymentTable.addField("DJLX", ColumnType.Int);
            sharedPaymentTable.addField("JE", ColumnType.BigDecimal);
            sharedPaymentTable.addField("RowId", ColumnType.Int);
            sharedPaymentTable.addField("ZWYS", ColumnType.Boolean);
            sharedPaymentTable.addField("SwipeAmount", ColumnType.BigDecimal).setValue(0);
            sharedPaymentTable.addField("SwipeFee", ColumnType.BigDecimal).setValue(0);
            sharedPaymentTable.addField("sfzhpp", ColumnType.Boolean).setValue(false);
            sharedPaymentTable.addField("xyfhje", ColumnType.BigDecimal).setValue(Double.valueOf(0.0));
            sharedPaymentTable.addField("dclje", ColumnType.BigDecimal).setValue(Double.valueOf(0.0));
        }
        return sharedPaymentTable;
    }

    /**
     * Sets both the discount and roundedDiscount to the part of payableTotal below the rounding
     * step, or to zero when rounding is off or discounts are not allowed. Step 1 on 1234.56 gives
     * 0.56.
     */
    public final void computeRounding() {
        // 取零头
        roundedDiscount = discountAmount = BigDecimal.ZERO;
        if (UserSession.roundingMode != -1 && UserSession.allowDiscount) {
            roundedDiscount = discountAmount = NumberUtils.round(BigDecimal.valueOf(
                    payableTotal.multiply(roundingStep).doubleValue() % 1.0 / roundingStep.doubleValue()), 2);
        }
    }

    /**
     * Final checks before submit. With batch prepaid on, each row's prepaid use must equal the sum
     * of its batches' fpje. A positive card total leads to a method choice and then, by method, a
     * scan dialog, a card provider or a plain confirmation; without card amount one confirm dialog
     * is shown. Confirmed paths go to the signature popup when prices are visible, else straight
     * to submitOrder.
     */
    public void confirmPayment() {
        BigDecimal totalSwipe = BigDecimal.ZERO;

        // 启用分批次时，必须先加载批次
        if (batchTablesById.size() <= 0 && UserSession.batchEnabled && UserSession.batchPrepaid) {
            UiHelper.showMessage(activity, "启用分批次使用预收款，没有指定使用的预收款批次。请点击批次重新加载后再试。", new Object[0]);
            submitting = false;
            return;
        }

        for (Row paymentRow : getPayTable().rows) {
            // Card amounts are summed over all rows for the collection message and the provider
            // amount.
            totalSwipe = ValueHelper.sumColumnValue(paymentRow.table, "SwipeAmount", paymentRow, -1, totalSwipe);
            BigDecimal sypye = paymentRow.getDecimal(paymentRow.table.getFieldIndex("syppye"), -1);

            // 分批次时，核对批次分配金额与使用的预收款
            if (batchTablesById.size() > 0 && UserSession.batchEnabled && UserSession.batchPrepaid) {
                UUID ppid = paymentRow.getUuid(paymentRow.table.getFieldIndex("ppid"));
                Table batchTable = batchTablesById.get(ppid);

                BigDecimal currentFpje = BigDecimal.ZERO;
                for (Row batchRow : batchTable.rows) {
                    currentFpje = ValueHelper.sumColumnValue(batchRow.table, "fpje", batchRow, -1, currentFpje);
                }

                // For example prepaid use of 120 against batch shares of 50 + 40 = 90 stops the
                // submit with the brand name in the message.
                if (sypye.compareTo(currentFpje) != 0) {
                    StringBuilder builder = ValueHelper.newBuilder("【");
                    UiHelper.showMessage(activity, ValueHelper.appendColumn(paymentRow.table, "ppmc", paymentRow, builder,
                            "】使用的客户余额，与批次余额不相等，请重新设置。"), new Object[0]);
                    submitting = false;
                    return;
                }
            }
        }

        if (totalSwipe.compareTo(BigDecimal.ZERO) > 0) {
            String msg = String.format(
                "本次交易总金额%1$s元，\n需要刷卡收款%2$s元。\n", payableTotal.toPlainString(), totalSwipe.toPlainString());

            Table paymentMethods = paymentAdapter.dataTable;

            // No card method to choose: a re-download is offered on the main thread, and
            // downloadDataAndReload reruns this method afterwards.
            if (paymentMethods == null || paymentMethods.getRowCount() == 0) {
                CurrentApplication.mainHandler.post(() -> {
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
                    builder.title = "提示信息";
                    builder.message = "没有刷卡方式可供选择，是否重新数据下载？";
                    builder.positiveText = "重新下载";
                    builder.negativeText = "取消";
                    builder.cancelable = false;
                    builder.listener = (isConfirmed) -> {
                        if (isConfirmed) {
                            downloadDataAndReload();
                        }
                    };
                    builder.show();
                });
                submitting = false;
                return;
            }

            // A null result, from tapping outside the list, cancels.
            Row paymentItemInfo = UiHelper.chooseRow(activity, "选择刷卡方式（点击空白区域取消选择）", paymentAdapter);
            if (paymentItemInfo == null) {
                submitting = false;
                return;
            }

            selectedCard = paymentItemInfo;
            String qrCodePath = paymentItemInfo.getString(paymentItemInfo.table.getFieldIndex("ewmlj"));
            int skskfsid = paymentItemInfo.getInt(paymentItemInfo.table.getFieldIndex("skskfsid"));
            payMethodName = paymentItemInfo.getString(paymentItemInfo.table.getFieldIndex("SKFSMC"));
            // A method with an image path longer than two characters and an id above 2403 is paid
            // by scanning: the dialog shows the image and amount, and on confirm a second dialog
            // asks whether payment was received before signing or submitting.
            if (qrCodePath.length() > 2 && skskfsid > 2403) {
                CodeScanDialog dialog = new CodeScanDialog();
                dialog.imagePath = qrCodePath;
                dialog.pictureId = paymentItemInfo.getUuid(paymentItemInfo.table.getFieldIndex("ID"));
                dialog.description = payMethodName;
                dialog.amount = totalSwipe;
                dialog.listener = isConfirmed -> {
                    if (isConfirmed) {
                        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
                        builder.title = "收款结算提示";
                        builder.message = ValueHelper.concat(msg, "\n确认已经完成收款？");
                        builder.positiveText = "确定";
                        builder.negativeText = "取消";
                        builder.cancelable = false;
                        builder.listener = (confirmed) -> {
                            if (confirmed) {
                                if (UserSession.isPriceVisible()) {
                                    PrintSignPopup dialog2 = new PrintSignPopup(activity);

                                    dialog2.listener = signCallback;
                                    dialog2.show();
                                } else {
                                    submitOrder();
                                }
                            } else {
                                UiHelper.dismissProgress();
                                getActivity();
                                UiHelper.showToast("取消发货收款！");
                                selectedCard = null;
                                submitting = false;
                            }
                        };
                        builder.show();
                        return;
                    }
                    getActivity();
                    UiHelper.showToast("取消发货收款！");
                    selectedCard = null;
                    submitting = false;
                };
                dialog.setCancelable(true);
                dialog.show(getActivity().getSupportFragmentManager(), "");
                return;
            }

            // 2401：不使用刷卡
            if (skskfsid == 2401) {
                UiHelper.dismissProgress();
                UiHelper.showMessage(getActivity(), ValueHelper.concat(msg, "收款异常:不使用刷卡收款，但产生刷卡金额！请返回重新编辑。"), new Object[0]);
                submitting = false;
            } else {
                String tmp1 = msg;

                // 2403：银联商务POS刷卡
                tmp1 += skskfsid != 2403 ? "确认已经完成刷卡收款？" : "确认使用银联商务POS进行收款？";
                boolean b = UiHelper.confirm(getActivity(), "收款结算提示", tmp1);
                if (b) {
                    UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");

                    // Card provider path: the provider is stored in AppConfig.cachedCustomer and
                    // the request in AppConfig.cachedProduct, the plugin package must be
                    // installed, and the result comes back through payCallback.
                    if (skskfsid == 2403) {
                        (AppConfig.cachedCustomer = new UmsPaymentProvider(getActivity())).isReady();
                        if (!AppUtils.isPackageInstalled("com.chinaums.mposplugin")) {
                            UiHelper.dismissProgress();
                            UiHelper.showMessage(getActivity(), ValueHelper.concat(tmp1, "收款异常:未安装插件，请重新登录安装插件。"), new Object[0]);
                            submitting = false;
                            return;
                        }

                        UiHelper.showProgress("正在发送刷卡请求...");
                        AppConfig.cachedProduct = new PaymentRequest();

                        // 账户信息格式：商户号*终端号
                        String[] accounts = UserSession.posAccount.split("\\*", -1);
                        // The -1 split limit keeps trailing empty parts, so an account ending in *
                        // yields an empty terminal part that fails the length check; both parts
                        // need at least 8 characters.
                        if (accounts.length < 2) {
                            UiHelper.dismissProgress();
                            UiHelper.showMessage(getActivity(), ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString(), new Object[0]);
                            submitting = false;
                            return;
                        } else if (accounts[0].length() < 8) {
                            UiHelper.dismissProgress();
                            UiHelper.showMessage(getActivity(), ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString(), new Object[0]);
                            submitting = false;
                            return;
                        } else if (accounts[1].length() < 8) {
                            UiHelper.dismissProgress();
                            UiHelper.showMessage(getActivity(), ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString(), new Object[0]);
                            submitting = false;
                            return;
                        }

                        AppConfig.cachedProduct.merchantId = accounts[0];
                        AppConfig.cachedProduct.terminalId = accounts[1];
                        // Sent in cents: 123.45 becomes 12345, and intValue drops any fraction
                        // below a cent.
                        AppConfig.cachedProduct.amount = totalSwipe.multiply(BigDecimal.valueOf(100L)).intValue();

                        AppConfig.cachedCustomer.listener = payCallback;
                        AppConfig.cachedCustomer.startPayment(AppConfig.cachedProduct);
                    } else {
                        // Other card methods: after confirmation, signing or submit is posted to
                        // the main thread.
                        CurrentApplication.mainHandler.post(() -> {
                            if (UserSession.isPriceVisible()) {
                                PrintSignPopup dialog2 = new PrintSignPopup(activity);

                                dialog2.listener = signCallback;
                                dialog2.show();
                            } else {
                                submitOrder();
                            }
                        });
                    }
                } else {
                    UiHelper.dismissProgress();
                    getActivity();
                    UiHelper.toast("取消订还货收款！");
                    submitting = false;
                }
            }
        } else {
            // No card amount: one confirm dialog; backing out or choosing cancel resets
            // submitting.
            CurrentApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
                    builder.title = "询问";
                    builder.message = "确认提交吗？";
                    builder.positiveText = "提交";
                    builder.negativeText = "取消";
                    builder.cancelable = true;

                    builder.cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            submitting = false;
                        }
                    };

                    builder.listener = new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirm) {
                            if (confirm) {
                                if (UserSession.isPriceVisible()) {
                                    PrintSignPopup dialog2 = new PrintSignPopup(activity);

                                    dialog2.listener = signCallback;
                                    dialog2.show();
                                } else {
                                    submitOrder();
                                }
                            } else {
                                submitting = false;
                            }
                        }
                    };
                    builder.show();
                }
            });
        }
    }

    /**
     * Re-downloads card rate data from a fixed early start date, reloads the card methods into the
     * adapter and reruns confirmPayment. It refuses while unsynced data exists; a failure shows
     * its message, and the progress dialog is closed either way.
     */
    public void downloadDataAndReload() {
        if (SalesQueries.hasUnsyncedData()) {
            UiHelper.showMessage(activity, "终端有待上传数据，请先到数据上传模块进行手动上传", new Object[0]);
            return;
        }

        UiHelper.showLoading(activity, "数据下载", "正在下载刷卡数据，请稍候......");
        try {
            ArchiveDownloader downloader = new ArchiveDownloader(activity);
            downloader.downloadCardRates("1900-01-01");

            Table swipeMethods = SalesQueries.getPaymentMethods();
            paymentAdapter.setDataTable(swipeMethods);
            paymentAdapter.notifyDataSetChanged();

            confirmPayment();
        } catch (Exception ex) {
            UiHelper.showMessage(activity, ex.getMessage(), new Object[0]);
        } finally {
            UiHelper.dismissProgress();
        }
    }

    /**
     * Saves the order: computes the card fee, encodes the signature, then builds, submits and
     * stores the order on an IO thread inside a database transaction. onNext prints the ticket and
     * clears the working tables on the main thread, onComplete offers the next page, and onError
     * shows the message and allows another submit.
     */
    public void submitOrder() {
        if (submitThrottle.isDoubleClick()) {
            UiHelper.toast("您提交的过快了！");
            return;
        }

        if (selectedCard != null) {
            Table paymentTable = getPayTable();

            paymentTable.getFieldIndex("swipeAmount");
            BigDecimal swipeAmount = paymentTable.sumField("swipeAmount", -1);
            // The fee is the total card amount times the method's rate, capped at skfde unless
            // that is zero: 1000 × 0.006 = 6 with a cap of 5 gives 5. It is written to the chosen
            // method row and to the main-brand row.
            BigDecimal fee = swipeAmount.multiply(selectedCard.getDecimal(selectedCard.table.getFieldIndex("skfl"), -1));
            BigDecimal maxFee = selectedCard.getDecimal(selectedCard.table.getFieldIndex("skfde"), -1);

            if (fee.compareTo(maxFee) > 0 && maxFee.compareTo(BigDecimal.ZERO) != 0) {
                fee = maxFee;
            }

            selectedCard.values[selectedCard.table.getFieldIndex("swipeFee")] = fee.toPlainString();
            if (selfBrandRow != null) {
                selfBrandRow.values[selfBrandRow.table.getFieldIndex("swipeFee")] = fee.toPlainString();
            }
        }

        String msg = UiHelper.filterText(bzEdit.getText().toString().trim());

        Bitmap bitmap;
        String signature;
        // The signature is sent only when prices are visible and one was drawn; otherwise it is an
        // empty string.
        if (UserSession.isPriceVisible() && (bitmap = signBitmap) != null) {
            signature = ImageUtil2.toBase64(d.t.JsonUtil.bitmapToBytes(bitmap));
        } else {
            signature = "";
        }

        Observable.create(new ObservableOnSubscribe<SalesOrder>() {
            @Override
            public void subscribe(ObservableEmitter<SalesOrder> e) throws Exception {
                SalesOrderService service = new SalesOrderService();
                // The order is built from a clone of the pay table and a HashMap clone of the
                // batch map, which is shallow, so the batch tables themselves are shared with this
                // fragment.
                SalesOrder xs = service.buildReversal(sessionId,
                    AppConfig.getCustomerId(),
                    UserSession.salesmanGuid,
                    0,
                    GuidHelper.emptyGuid(),
                    orderTable,
                    msg,
                    getPayTable().clone(),
                    (HashMap) batchTablesById.clone(),
                    selectedCard,
                    SalesQueries.resolveCustomerId(AppConfig.getCustomerId()));
                // Code 0 means the server accepted the order: settlement records are marked
                // settled, the order and its details deleted, the server's hhbh number kept as the
                // note, and the order archived when the session is paused. Any other code saves
                // the order and, when prices are visible, the signature image. Both run in one
                // transaction that is rolled back on failure, which reaches onError with the
                // message only.
                Settings2 response = service.submitOrder(signature, xs);

                try {
                    DbUtils.beginTransaction2();

                    if (response.code == 0) {
                        JsonObject resultJson = new Gson().fromJson(response.remark, JsonObject.class);

                        // 没有发生错误结算记录状态改为已经结算
                        for (SettlementRecord head : xs.warehouseItems) {
                            head.settled = true;
                        }

                        for (SalesDetail item : xs.detailItems) {
                            item.deleted = true;
                        }
                        xs.deleted = true;
                        xs.note = resultJson.get("hhbh").getAsString();
                        service.saveOrder(xs);

                        if (UserSession.isPaused) {
                            service.archiveOrder(xs);
                        }
                    } else {
                        service.saveOrder(xs);

                        if (UserSession.isPriceVisible() && signBitmap != null) {
                            SalesQueries.saveSignatureImage(sessionId, signBitmap, false);
                        }
                    }

                    DbUtils.commitTransaction();

                    // Emitted only after commit; sync starts after onComplete has been emitted.
                    e.onNext(xs);
                    e.onComplete();
                    SyncManager.start();
                } catch (Exception ex) {
                    DbUtils.rollbackTransaction();

                    Throwable tm = new Throwable(ex.getMessage());
                    e.onError(tm);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {

            // Builds and prints the ticket. The finished broadcast is sent after one second; a
            // failure inside shows a reprint hint instead of reaching onError.
            @Override
            public void onNext(Object value) {
                SalesOrder xs = (SalesOrder) value;

                sendBroadcastDelayed("action.ixrilor.dinghuo.finished", null, 1, TimeUnit.SECONDS);
                CheckoutFragment fragment = CheckoutFragment.this;
                try {
                    StringBuilder builder = new StringBuilder();
                    Table templates = SalesQueries.loadPrintModel(1);

                    // 打印模板中未关闭“打印次数”时输出打印次数
                    int showPrintCount = 1;
                    if (templates.getRowCount() > 0) {
                        Row template = templates.getRow(0);
                        Table fields = null;
                        boolean parsed = true;
                        try {
                            // The template config is wrapped as {"table": ...} so ResultSet can
                            // parse it. A parse failure just keeps the defaults.
                            fields = new ResultSet("{\"table\":" + template.getString(template.table.getFieldIndex("mbpz")) + "}").getTable(0);
                        } catch (Exception ex) {
                            parsed = false;
                        }
                        if (parsed) {
                            template.getBoolean("sfgsh");
                            Row barcodeField = fields.findRow("name", "条码");
                            if (barcodeField != null) {
                                barcodeField.getInt(barcodeField.table.getFieldIndex("type"));
                            }
                            Row titleField = fields.findRow("name", "标题信息");
                            if (titleField != null) {
                                titleField.getString(titleField.table.getFieldIndex("type"));
                            }
                            // The print count line appears unless the template has this field with
                            // a type other than 1; an unparsable or missing template keeps it on.
                            Row printCountField = fields.findRow("name", "打印次数");
                            showPrintCount = printCountField != null
                                    && printCountField.getInt(printCountField.table.getFieldIndex("type")) != 1 ? 0 : 1;
                            Row addressField = fields.findRow("name", "客户地址");
                            if (addressField != null) {
                                addressField.getInt(addressField.table.getFieldIndex("type"));
                            }
                            Row productionDateField = fields.findRow("name", "产期");
                            if (productionDateField != null) {
                                productionDateField.getInt(productionDateField.table.getFieldIndex("type"));
                            }
                            Row retailPriceField = fields.findRow("name", "建议零售价");
                            if (retailPriceField != null) {
                                retailPriceField.getInt(retailPriceField.table.getFieldIndex("type"));
                            }
                            Row shelfLifeField = fields.findRow("name", "保质期");
                            if (shelfLifeField != null) {
                                shelfLifeField.getInt(shelfLifeField.table.getFieldIndex("type"));
                            }
                            Row remainingField = fields.findRow("name", "订货剩余量");
                            if (remainingField == null) {
                                remainingField = fields.findRow("name", "订还货剩余量");
                            }
                            if (remainingField != null) {
                                remainingField.getInt(remainingField.table.getFieldIndex("type"));
                            }
                            Row originField = fields.findRow("name", "产地");
                            if (originField != null) {
                                originField.getInt(originField.table.getFieldIndex("type"));
                            }
                            Row balanceField = fields.findRow("name", "客户余额");
                            if (balanceField != null) {
                                balanceField.getInt(balanceField.table.getFieldIndex("type"));
                            }
                            Row balanceDetailField = fields.findRow("name", "客户余额明细");
                            if (balanceDetailField != null) {
                                balanceDetailField.getInt(balanceDetailField.table.getFieldIndex("type"));
                            }
                            Row customerRemainingField = fields.findRow("name", "客户订货剩余量");
                            if (customerRemainingField == null) {
                                customerRemainingField = fields.findRow("name", "客户订还货剩余量");
                            }
                            if (customerRemainingField != null) {
                                customerRemainingField.getInt(customerRemainingField.table.getFieldIndex("type"));
                            }
                            Row modelField = fields.findRow("name", "规格型号");
                            if (modelField != null) {
                                modelField.getInt(modelField.table.getFieldIndex("type"));
                            }
                            Row pointsField = fields.findRow("name", "客户积分");
                            if (pointsField != null) {
                                pointsField.getInt(pointsField.table.getFieldIndex("type"));
                            }
                            Row giftValueField = fields.findRow("name", "打印赠品价值");
                            if (giftValueField != null) {
                                giftValueField.getInt(giftValueField.table.getFieldIndex("type"));
                            }
                        }
                    }

                    // Header of ticket header, title, customer name and phone, date, and the
                    // server order number when present.
                    builder.append(String.format(new StringBuilder()
                            .append("%1$s\r\n%2$s\r\n购货单位：%3$s 电话：%4$s\r\n日期：%5$s 单位：元")
                            .append(xs.note != null && xs.note.length() > 0 ? "\r\n单号：" + xs.note : "")
                            .append("\r\n").toString(), UiHelper.center(AppConfig.getTicketHeader()), UiHelper.center("订还货单"),
                            AppConfig.getCustomerName(), AppConfig.getCustomerPhone(), DateUtils.now()));
                    if (showPrintCount != 0) {
                        builder.append("{打印次数}");
                    }
                    builder.append(UiHelper.centerTextWith("", "="));
                    builder.append("\r\n");
                    builder.append("商品名称，规格，数 量，金 额");
                    builder.append("\r\n");
                    builder.append(UiHelper.line("", "-") + "\r\n");
                    double total = 0.0;
                    int rowCount = fragment.orderTable.getRowCount();
                    int lineNo = 1;
                    for (int i = 0; i < rowCount; i++) {
                        Row item = fragment.orderTable.getRow(i);
                        String quantity;
                        // Quantity is whole small units with the unit name, or the display
                        // quantity with its | separators removed.
                        if (AppConfig.isSmallUnitQuantity()) {
                            quantity = new StringBuilder().append(item.getInt(item.table.getFieldIndex("Quantity")))
                                    .append(item.getString(item.table.getFieldIndex("ProductSmallUnitName"))).toString();
                        } else {
                            quantity = item.getString(item.table.getFieldIndex("XSQuantity")).replaceAll("\\|", "");
                        }
                        double amount = item.getDouble(item.table.getFieldIndex("Amount"), -1);
                        String productName = item.getString(item.table.getFieldIndex("ProductName"));
                        int saleType = item.getInt(item.table.getFieldIndex("SALETYPE"));
                        String saleTypeName;
                        // Sale types above 1200 get their system remark as a bracketed prefix.
                        if (saleType > 1200) {
                            saleTypeName = SalesQueries.getSystemRemark(saleType);
                        } else {
                            saleTypeName = "";
                        }
                        if (!saleTypeName.equals("")) {
                            productName = "(" + saleTypeName + ")" + productName;
                        }
                        total += amount;
                        // With stock display on, the product code, or the formatted barcode when
                        // there is none, is prefixed.
                        if (AppConfig.isDisplayStock()) {
                            String code = SalesQueries.getProductCode(item.getUuid(item.table.getFieldIndex("ProductId")), AppConfig.getCustomerId());
                            if (!code.isEmpty()) {
                                productName = code + "," + productName;
                            } else {
                                productName = UiHelper.formatBarcode(item.getString(item.table.getFieldIndex("barCode"))) + "," + productName;
                            }
                        }
                        StringBuilder numberBuilder = new StringBuilder();
                        // Line numbers are padded to two digits: 1 prints as 01, 10 as 10.
                        numberBuilder.append(lineNo < 10 ? "0" : "");
                        String lineText = numberBuilder.append(lineNo).toString();
                        builder.append(String.format("%4$s %1$s，%2$s，%3$s\r\n",
                                productName + "," + item.getString(item.table.getFieldIndex("ProductModel")), quantity,
                                NumberUtils.round(amount, 2), lineText));
                        String itemRemark = item.getString(item.table.getFieldIndex("bz"));
                        if (!itemRemark.trim().isEmpty()) {
                            builder.append("备注：");
                            builder.append(itemRemark);
                            builder.append("\r\n");
                        }
                        lineNo++;
                    }
                    // Printed totals come from the pay table, except receivable, which is derived
                    // as order total minus cash, discount, prepaid and card: 1000 − 300 − 0.50 −
                    // 200 − 200 = 299.50.
                    fragment.syppyeTotal = fragment.getPayTable().sumField("SYPPYE", 2);
                    fragment.swipeAmountTotal = fragment.getPayTable().sumField("SwipeAmount", 2);
                    fragment.ssjeTotal = fragment.getPayTable().sumField("SSJE", 2);
                    fragment.yhjeTotal = fragment.getPayTable().sumField("YHJE", 2);
                    fragment.ysjeTotal = NumberUtils.round(total, 2).subtract(fragment.ssjeTotal).subtract(fragment.yhjeTotal)
                            .subtract(fragment.syppyeTotal).subtract(fragment.swipeAmountTotal);
                    builder.append(UiHelper.centerTextWith("", "-"));
                    builder.append("\r\n");
                    builder.append(String.format("合计：%1$s", NumberUtils.round(total, 2)));
                    if (fragment.payMethodName.equals("")) {
                        fragment.payMethodName = "刷卡";
                    }
                    builder.append(String.format("\r\n使用预收：%1$s，" + fragment.payMethodName
                            + "金额：%2$s\r\n实收金额：%3$s，优惠金额：%4$s\r\n应收金额：%5$s",
                            fragment.syppyeTotal.setScale(2, BigDecimal.ROUND_HALF_UP), fragment.swipeAmountTotal.setScale(2, BigDecimal.ROUND_HALF_UP),
                            fragment.ssjeTotal.setScale(2, BigDecimal.ROUND_HALF_UP), fragment.yhjeTotal.setScale(2, BigDecimal.ROUND_HALF_UP),
                            fragment.ysjeTotal.setScale(2, BigDecimal.ROUND_HALF_UP)));
                    builder.append(String.format("\r\n联系电话：%1$s，送货人：%2$s \r\n车牌号：%3$s，验收人签字：\r\n备注：%4$s\r\n%5$s\r\n"
                            + UiHelper.centerTextWith("", "="), UserSession.getSalesmanPhone(), UserSession.delivererName,
                            UserSession.loginTime, fragment.bzEdit.getText(), AppConfig.getTicketFooter()));
                    String signPath = d.t.JsonUtil.toBase64(fragment.signBitmap);
                    // Copies is the checked index and is saved as the print count setting when
                    // changed. The stored record keeps the {打印次数} placeholder and is flagged 2
                    // when printed, 1 otherwise; only the printed text gets the time and
                    // first-print line.
                    int copies = d.t.JsonUtil.getCheckedIndex(fragment.printCopiesGroup);
                    if (!String.valueOf(copies).equals(AppConfig.getPrintNum())) {
                        AppConfig.setPrintNum(String.valueOf(copies));
                    }
                    SalesQueries.insertDjnrRecord(AppConfig.getCustomerId(), AppConfig.getCustomerName(), builder.toString(),
                            "订还货单", copies > 0 ? 2 : 1, signPath, xs.recordId);
                    String printText = builder.toString()
                            .replace("{打印次数}", "打印时间：" + DateUtils.now() + "  第1次打印\r\n");
                    if (copies > 0) {
                        PrintQueue.reset();
                        UiHelper.updateProgress("正在打印...");
                        UiHelper.print(fragment.activity, printText, AppConfig.getPrinterMac(), true, copies, fragment.signed);
                    }
                    // Working data is cleared only after the print step succeeds; the temp rows
                    // for this customer are deleted again below even when printing threw.
                    fragment.orderTable.rows.clear();
                    fragment.getPayTable().rows.clear();
                    AppConfig.setOrderRecord((ProductSelectionFragment) null);
                    DbUtils.execute("delete from XS_HHDDCBTemp where khid = ? ", new String[]{fragment.customer.id.toString()});
                } catch (Exception ex) {
                    UiHelper.toast("打印失败！可从单据补打进行补充打印。");
                }
                DbUtils.execute("delete from XS_HHDDCBTemp where khid = ? ", new String[]{CheckoutFragment.this.customer.id.toString()});
            }

            // Shows the failure and allows another submit; the transaction was already rolled
            // back.
            @Override
            public void onError(Throwable e1) {
                UiHelper.dismissProgress();
                UiHelper.showMessage((MainActivity) UiHelper.currentActivity, e1.getMessage(), new Object[0]);
                submitting = false;
            }

            // Runs after onNext. On yes, the two current pages are popped and either the delivery
            // page (PaoDan mode) or the sales cart page opens with a new id in its pending data;
            // on no, the pages are only popped.
            @Override
            public void onComplete() {
                UiHelper.dismissProgress();

                if (UiHelper.confirm(activity, "询问", "订还货单保存完毕，是否进行还货？\r\n")) {
                    if (UserSession.deliveryMode == DeliveryMode.PaoDan) {
                        UiHelper.showProgress(activity, "单据申报", "页面加载中,请稍候...");
                        DeliveryOrderFragment f = DeliveryOrderFragment.newInstance();

                        f.salesOrder = Customer.findById(AppConfig.getCustomerId());
                        f.pendingData = ValueHelper.newBuilder("3|2|")
                            .append(GuidHelper.newGuid().toString()).append("||")
                            .toString();

                        toggleLoading();
                        activity.runOnUiThread(() -> showFragment(f));
                        UiHelper.dismissProgress();
                    } else {
                        UiHelper.currentActivity = activity;
                        UiHelper.showProgress("销售出库", "页面加载中,请稍候...", 0, 1, null);
                        toggleLoading();
                        activity.runOnUiThread(() -> openOrderPage());
                    }
                    UiHelper.dismissProgress();
                } else {
                    toggleLoading();
                    UiHelper.dismissProgress();
                }
            }

            // Progress is shown as soon as the subscription starts, before the IO work runs.
            @Override
            public void onSubscribe(Disposable d) {
                UiHelper.showProgress(activity, "订还货提交", "保存订还货信息...");
            }
        });
    }

    /**
     * Handles a debounced card amount edit, non-split only. A card amount above payable less
     * discount is refused and reverted to the main-brand row's SwipeAmount: payable 1000, discount
     * 0.50 and card 1200 revert. Otherwise cash becomes payable less card and discount and the
     * rows are rebuilt.
     */
    public void onCardAmountChanged() {
        if (UserSession.brandSplitMode) {
            return;
        }
        cardAmount = ValueHelper.parseDecimal(this.cardInput);
        BigDecimal swipeAmount = selfBrandRow.getDecimal(selfBrandRow.table.getFieldIndex("SwipeAmount"), -1);

        if (cardAmount.compareTo(payableTotal.subtract(discountAmount)) > 0) {
            ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
            builder.title = "警告";
            builder.positiveText = "确定";
            builder.message = "输入的刷卡金额超过了发货金额。";

            builder.listener = (isConfirmed) -> this.cardInput.requestFocus();

            builder.show();
            discountInput.requestFocus();

            if (swipeAmount.compareTo(BigDecimal.ZERO) != 0) {
                ValueHelper.setScaledText(swipeAmount, 2, RoundingMode.HALF_UP, cardInput);
            } else {
                cardInput.setText("");
            }
            cardAmount = swipeAmount;
            return;
        }

        if ((changeAmount = payableTotal.subtract(cardAmount).subtract(discountAmount)).compareTo(BigDecimal.ZERO) != 0) {
            ValueHelper.setScaledText(changeAmount, 2, RoundingMode.HALF_UP, this.changeInput);
        } else {
            changeInput.setText("");
        }

        SettlementType st = payType;
        // Full cash is rebuilt as cash-with-prepaid so the edited amounts are not overwritten by
        // the full-cash branch.
        rebuildRows(st == SettlementType.XJKH ? SettlementType.HHSKKH : st);
    }

    /**
     * Cash edit: refused when cash, card and discount together exceed the payable in absolute
     * value, reverting to the main-brand row's ssje; otherwise the rows are rebuilt without
     * touching the other inputs.
     */
    public void onChangeAmountChanged() {
        if (UserSession.brandSplitMode) {
            return;
        }
        changeAmount = ValueHelper.parseDecimal(this.changeInput);
        BigDecimal ssje = selfBrandRow.getDecimal(selfBrandRow.table.getFieldIndex("ssje"), -1);

        if (changeAmount.add(cardAmount).add(discountAmount).abs().compareTo(payableTotal.abs()) > 0) {
            ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
            builder.title = "警告";
            builder.positiveText = "确定";
            builder.message = "输入的金额超过了发货金额。";

            builder.listener = (isConfirmed) -> this.changeInput.requestFocus();

            builder.show();
            if (ssje.compareTo(BigDecimal.ZERO) != 0) {
                changeInput.setText(ssje.setScale(2, RoundingMode.HALF_UP).toPlainString());
            } else {
                changeInput.setText("");
            }

            changeAmount = ssje;
            return;
        }

        SettlementType st = payType;
        rebuildRows(st == SettlementType.XJKH ? SettlementType.HHSKKH : st);
    }

    /**
     * Discount edit: a positive discount above payable less card is refused and reverted to the
     * main-brand row's yhje; otherwise cash is recomputed as payable less card and discount before
     * rebuilding.
     */
    public void onDiscountAmountChanged() {
        if (UserSession.brandSplitMode) {
            return;
        }
        discountAmount = ValueHelper.parseDecimal(this.discountInput);
        BigDecimal yhje = selfBrandRow.getDecimal(selfBrandRow.table.getFieldIndex("yhje"), -1);

        if (discountAmount.compareTo(payableTotal.subtract(cardAmount)) > 0 && discountAmount.compareTo(BigDecimal.ZERO) > 0) {
            ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
            builder.title = "警告";
            builder.positiveText = "确定";
            builder.message = "输入的优惠金额超过了现金金额。";

            builder.listener = (isConfirmed) -> this.discountInput.requestFocus();

            builder.show();
            cardInput.requestFocus();

            if (yhje.compareTo(BigDecimal.ZERO) != 0) {
                ValueHelper.setScaledText(yhje, 2, RoundingMode.HALF_UP, discountInput);
            } else {
                discountInput.setText("");
            }
            discountAmount = yhje;
            return;
        }

        if ((changeAmount = payableTotal.subtract(cardAmount).subtract(discountAmount)).compareTo(BigDecimal.ZERO) != 0) {
            ValueHelper.setScaledText(changeAmount, 2, RoundingMode.HALF_UP, this.changeInput);
        } else {
            changeInput.setText("");
        }

        SettlementType st = payType;
        rebuildRows(st == SettlementType.XJKH ? SettlementType.HHSKKH : st);
    }

    // 按批次顺序分配金额，返回未能分配的部分
    public BigDecimal allocateToBatches(UUID ppid, BigDecimal toAllocate) {
        // Batches are filled in table order from each one's syje; once the amount is used up,
        // later batches get 0.00. 120 over batches of 50, 40 and 100 sets 50, 40 and 30 and
        // returns 0; over 50 and 40 only it returns 30. The brand must have a batch table loaded;
        // an empty one returns the amount unchanged and writes nothing.
        Table batchTable = batchTablesById.get(ppid);

        if (batchTable.getRowCount() > 0) {
            for (Row batchRow : batchTable.rows) {
                if (toAllocate.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal allocableAmount = batchRow.getDecimal(batchRow.table.getFieldIndex("syje"), -1);

                    if (allocableAmount.compareTo(toAllocate) >= 0) {
                        String val = toAllocate.toPlainString();
                        batchRow.values[batchRow.table.getFieldIndex("fpje")] = val;
                        toAllocate = BigDecimal.ZERO;
                    } else {
                        toAllocate = toAllocate.subtract(allocableAmount);
                        String val = allocableAmount.toPlainString();
                        batchRow.values[batchRow.table.getFieldIndex("fpje")] = val;
                    }
                } else {
                    batchRow.values[batchRow.table.getFieldIndex("fpje")] = "0.00";
                }
            }
        }
        return toAllocate;
    }

    public static void onDialogDismissed(DialogInterface dialog) {

    }

    /**
     * Stores the type, moves the spinner to the matching entry for ordinals 0 to 3, and rebuilds
     * the rows.
     */
    public final void setPayType(SettlementType st) {
        payType = st;
        switch (st.ordinal()) {
            case 0:
                payTypeSpinner.setSelection(0);
                break;
            case 1:
                payTypeSpinner.setSelection(1);
                break;
            case 2:
                payTypeSpinner.setSelection(2);
                break;
            case 3:
                payTypeSpinner.setSelection(3);
                break;
        }
        rebuildRows(st);
    }

    /**
     * Pops the two top fragments on the UI thread, the second tagged "1".
     */
    public final void toggleLoading() {
        activity.runOnUiThread(() -> {
            activity.popFragment(true, null, true);
            activity.popFragment(true, "1", true);
        });
    }

    // 输入停止约 0.5 秒后再处理金额变化
    public void recalculate() {
        // Only one worker thread runs. Each new call resets the countdown to 5, so the command
        // runs about 0.5 s after the last keystroke. Only the latest pendingCommand runs, and it
        // runs on the UI thread.
        if (refreshThread == null) {
            (refreshThread = new Thread(() -> {
                // Each tick sleeps 100 ms, so five ticks make about 0.5 s; new calls push the
                // count back up.
                while (this.refreshCountdown-- > 0) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String command = this.pendingCommand;
                CurrentApplication.mainHandler.post(() -> {
                switch (command) {
                    case "command_skje_changed":
                        onCardAmountChanged();
                        break;
                    case "command_ssje_changed":
                        onChangeAmountChanged();
                        break;
                    case "command_yhje_changed":
                        onDiscountAmountChanged();
                        break;
                }
                });
                // Cleared after posting, so the next call starts a new worker.
                refreshThread = null;
            })).start();
        }
        this.refreshCountdown = 5;
    }

    /**
     * Opens the sales cart page with pending data of a new id between fixed separators.
     */
    public void openOrderPage() {
        BaseFragment f = SalesCartFragment.newInstance();

        f.pendingData = ValueHelper.newBuilder("1|2|")
            .append(GuidHelper.newGuid().toString()).append("||")
            .toString();
        activity.pushFragment(f, false);
    }

    /**
     * Result of the card provider: amounts are in cents, so 12345 shows as 123.45. Success goes on
     * to signing or submit.
     */
    public PaymentProvider.PaymentListener payCallback = new PaymentProvider.PaymentListener() {
        @Override
        public void onFailure(PaymentRequest request) {
            UiHelper.showMessage(getActivity(), "很遗憾，支付失败！支付金额为：" + request.amount / 100.0 + "元", new Object[0]);
            UiHelper.dismissProgress();
        }

        @Override
        public void onSuccess(PaymentRequest request) {
            UiHelper.toast("恭喜，支付成功！支付金额为：" + request.amount / 100.0 + "元");
            UiHelper.dismissProgress();

            if (UserSession.isPriceVisible()) {
                PrintSignPopup dialog2 = new PrintSignPopup(activity);

                dialog2.listener = signCallback;
                dialog2.show();
            } else {
                submitOrder();
            }
        }
    };

    /**
     * Callbacks from the non-split item views that keep batch allocations and the cash input in
     * step with the rows.
     */
    public BatchAllocView.RefreshListener itemCallback = new BatchAllocView.RefreshListener() {
        // Reallocates the main brand's prepaid use over its batches, and for another brand's row
        // that row's own prepaid use too.
        @Override
        public void onDataLoaded(Row row) {
            if (row.getBoolean("sfzhpp")) {
                UUID ppid = selfBrandRow.getUuid(selfBrandRow.table.getFieldIndex("ppid"));
                allocateToBatches(ppid, selfBrandRow.getDecimal(selfBrandRow.table.getFieldIndex("syppye"), -1));
            } else {
                UUID ppid = selfBrandRow.getUuid(selfBrandRow.table.getFieldIndex("ppid"));
                allocateToBatches(ppid, selfBrandRow.getDecimal(selfBrandRow.table.getFieldIndex("syppye"), -1));

                BigDecimal rowSypye = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                allocateToBatches(row.getUuid(row.table.getFieldIndex("ppid")), rowSypye);
            }
        }

        // Reallocates only the main brand's prepaid use over its batches.
        @Override
        public void onRefresh() {
            UUID ppid = selfBrandRow.getUuid(selfBrandRow.table.getFieldIndex("ppid"));
            allocateToBatches(ppid, selfBrandRow.getDecimal(selfBrandRow.table.getFieldIndex("syppye"), -1));
        }

        // Reloads the brand's batch history, keyed by the root customer id, and hands the new
        // table to both the map and the view.
        @Override
        public void onAllocated(Row paymentRow, BatchAllocView itemView) {
            UUID posBatchProductId = paymentRow.getUuid(paymentRow.table.getFieldIndex("ppid"));
            Table posBatchTable = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()), posBatchProductId);
            batchTablesById.remove(posBatchProductId);
            batchTablesById.put(posBatchProductId, posBatchTable);
            itemView.batchList = posBatchTable;
        }

        // Only main-brand changes refresh its view later.
        @Override
        public void onDataChanged(Row paymentRow, boolean isSelfBrand) {
            if (isSelfBrand) {
                selectedItemView.refreshLater();
            }
        }

        // Takes the view's cash amount into the input without rebuilding the rows.
        @Override
        public void onAmountChanged(BigDecimal ssje) {
            changeAmount = ssje;
            changeInput.setText(ssje.toPlainString());
        }
    };

    /**
     * Signature popup handling: reset clears the canvas, cancel submits without a new signature,
     * and confirm needs a drawing.
     */
    public PrintSignPopup.PrintSignListener signCallback = new PrintSignPopup.PrintSignListener() {
        @Override
        public void onReset(DrawCustomerView canvasView) {
            canvasView.clear();
        }

        // Submits without a new signature; any earlier signBitmap is still used.
        @Override
        public void onCancel(DrawCustomerView canvasView) {
            submitOrder();
        }

        @Override
        public void onConfirm(DrawCustomerView canvasView, PopupWindow win) {
            if (canvasView.hasDrawn) {
                Bitmap bitmap = canvasView.getChartBitmap();

                if (bitmap == null) {
                    return;
                }

                // The scaleBitmap result, given 550 and 80, is stamped with the current time 170
                // px from the right edge and 8 px above the bottom, saved, then submitted before
                // the popup closes. A null bitmap leaves the popup open.
                signBitmap = d.t.JsonUtil.scaleBitmap(bitmap, 550.0, 80.0);
                Canvas canvas = new Canvas(signBitmap);
                Paint paint = new Paint();

                paint.setTextSize(18.0F);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(DateUtils.getNowDateTime(), signBitmap.getWidth() - 170, signBitmap.getHeight() - 8, paint);
                d.t.JsonUtil.saveBitmap(signBitmap, "signName");

                signed = true;
                submitOrder();
                win.dismiss();
            } else {
                UiHelper.showToast("您还没有签名!");
            }
        }
    };
}
