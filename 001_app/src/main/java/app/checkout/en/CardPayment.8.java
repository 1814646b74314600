package app.checkout.en;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import com.ixrilor.android.control.DrawCustomerView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.BaseFragment;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.adapter.SelectableItemAdapter;
import app.config.SettlementType;
import app.config.UserSession;
import app.payment.PaymentProvider;
import app.payment.PaymentRequest;
import app.sales.Customer;
import app.sales.CompanyProfile;
import app.sales.ReceivableBill;
import app.sales.SalesBill;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.SalesRecord;
import app.sales.SettlementRecord;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.PrintSignPopup;
import app.ui.list.BatchAllocView;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import d.t.b0;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CardPayment extends BaseFragment {

    public Button confirmButton;
    public EditText discountInput;
    public LinearLayout bottomLayout;
    public RadioButton cashRadio2;
    public RadioButton cardRadio;
    public TextView amountView;
    public SelectableItemAdapter adapter;
    public ResultSet saleGroups = null;
    public BigDecimal roundingUnit = BigDecimal.ZERO;
    public Customer order = null;
    public List<UUID> selectedIds = null;
    public BigDecimal cashAmount = BigDecimal.ZERO;
    public UUID printId = GuidHelper.emptyGuid();
    public int selectedPosition = 0;

    public String cardPayCode = "SFZWYSK";
    public String cardFieldKey = "YSK";
    public String discountCode = "YHJE";
    public boolean changeApplied = true;

    // —— Signature / image ——
    public boolean hasSignature = false;
    public Bitmap signatureBitmap = null;
    public String cardNo = null;
    public int printCopies = 0;
    public Row cardRow = null;

    /** Checkout type. Values: see {@link SettlementType}. */
    public SettlementType payMode2 = SettlementType.HHSKKH;

    public BigDecimal deposit = BigDecimal.ZERO;
    public List<String> couponCodes = new ArrayList<>();
    public PrintQueue printQueue = PrintQueue.getInstance();
    public Table activeTable = null;

    public UUID activeId = GuidHelper.emptyGuid();

    // —— Countdown / dialogs ——
    public int countdown2 = 5;

    public SalesBillDraft billDraft = null;

    // Counts down on message 1 once a second; closes the dialog when it reaches zero.
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The count is decremented before the check, so starting from 5 the button shows
                // 4s down to 1s and the dialog closes on the fifth tick.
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
                // Each tick schedules the next one; the chain stops only when the count reaches
                // zero.
                uiHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };
    public BigDecimal cashAmount2 = BigDecimal.ZERO;
    public HashMap<UUID, Table> batchesById = new HashMap<>();

    // —— Amounts ——
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public BigDecimal adjustBase = BigDecimal.ZERO;
    public BigDecimal adjustCap = BigDecimal.ZERO;
    public BigDecimal extraAmount = BigDecimal.ZERO;
    public BigDecimal paidAmount = BigDecimal.ZERO;
    public BigDecimal coupon = BigDecimal.ZERO;

    public Row selectedCard = null;
    public BigDecimal cardAmount = BigDecimal.ZERO;
    public BigDecimal creditAmount = BigDecimal.ZERO;
    public Table currentItem = null;
    public int itemIndex = 0;
    public BatchAllocView dialogView = null;
    public boolean submitting = false;
    public boolean hasCash = false;
    public boolean hasCredit = false;
    public CompanyProfile settings = null;
    public BatchAllocView.RefreshListener orderListener = new BatchAllocView.RefreshListener() {
        @Override
        public void onDataChanged(Row row, boolean zzxf) {
            if (zzxf) {
                dialogView.refreshLater();
            }
        }

        @Override
        public void onRefresh() {
            // Re-spreads the card row's remaining "syppye" over its batch rows so their "fpje"
            // values match the current balance.
            allocateAmount(cardRow.getUuid(cardRow.table.getFieldIndex("ppid")), cardRow.getDecimal(cardRow.table.getFieldIndex("syppye"), -1));
        }

        @Override
        public void onAllocated(Row row, BatchAllocView dialogView) {
            UUID sbatchid = row.getUuid(row.table.getFieldIndex("ppid"));
            Table ppcLogs =SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(order.id), sbatchid);
            // The list is replaced with a fresh history query so the dialog shows current
            // remaining amounts after an allocation.
            batchesById.remove(sbatchid);
            batchesById.put(sbatchid, ppcLogs);
            dialogView.batchList= ppcLogs;//加一下,实时更新批次列表.
         }

        @Override
        public void onAmountChanged(BigDecimal amount) {
            cashAmount2 = amount;
            discountInput.setText(amount.toPlainString());
        }

        @Override
        public void onDataLoaded(Row row) {
            // Both branches first re-spread the card row; when "sfzhpp" is false, the loaded row's
            // own "syppye" is then spread over its own batch rows as well.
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
        Table batchList = batchesById.get(pid);
        // A missing id is not checked here: batchesById must already hold a Table for pid, or the
        // lookup result is dereferenced as null.
        if (batchList.getRowCount() <= 0) {
            return amount;
        }
        // Rows are filled greedily in table order; the first rows take as much as their "syje"
        // allows. Example: amount 150 over rows with syje 100, 80, 50 gives fpje 100, 50, 0.00 and
        // returns 0.
        for (Row row : batchList.rows) {
            // Every row is written on each pass, so rows beyond the point where the money runs out
            // are reset to "0.00" rather than keeping an earlier share.
            if (amount.compareTo(BigDecimal.ZERO) > 0) {//剩余金额可以使用
                BigDecimal rowAmount = row.getDecimal(row.table.getFieldIndex("syje"), -1);
                if (rowAmount.compareTo(amount) >= 0) {
                    String fpje = amount.toPlainString();
                    row.values[row.table.getFieldIndex("fpje")] = fpje;
                    amount = BigDecimal.ZERO;
                } else {
                    // When the row holds less than what remains, it takes its whole "syje" and the
                    // rest carries on to the next row.
                    amount = amount.subtract(rowAmount);
                    String fpje = rowAmount.toPlainString();
                    row.values[row.table.getFieldIndex("fpje")] = fpje;
                }
            } else {//如果没钱了,则分配都是0
                row.values[row.table.getFieldIndex("fpje")] = "0.00";
            }
        }
        // A positive result means the rows together hold less than the amount; the caller gets the
        // unallocated part back.
        return amount;
    }

    public boolean isCancelled = false;
    public Thread worker = null;
    /**
     * Log tag.
     */
    public final String logTag = CardPayment.class.getSimpleName();
    public ConfirmDialog countdownDialog;
    public String cardLabel = "";
    public UUID backStockBatchId = GuidHelper.emptyGuid();
    public UUID cashBrandId = GuidHelper.emptyGuid();
    public UUID cashBatchId = GuidHelper.emptyGuid();
    public UUID couponId = GuidHelper.emptyGuid();
    public UUID batchId = GuidHelper.emptyGuid();
    public UUID groupId = GuidHelper.emptyGuid();
    public UUID brandId = GuidHelper.emptyGuid();
    public UUID storeId = GuidHelper.emptyGuid();
    public UUID warehouseId = GuidHelper.emptyGuid();
    public UUID salesmanId = GuidHelper.emptyGuid();
    public UUID orderId = GuidHelper.emptyGuid();
    public UUID receiptId = GuidHelper.emptyGuid();
    public String errorMessage = "";

    public int countdown = 0;

    /**
     * 构建收款记录
     * @param bill 来源单据
     * @param payment 取 zcpid / fhjhid 的行
     * @param amount 金额
     * @param isCard 为 true 时另生成一个新的 id
     */
    public final SalesRecord buildRecord(ReceivableBill bill, Row payment, BigDecimal amount, boolean isCard) {
        // Remaining amount starts equal to the full amount; the record gets a fresh id on each
        // call.
        SalesRecord record = new SalesRecord();
        record.recordId = GuidHelper.generateGuidNow();
        record.sourceId = bill.recordId;
        record.amount = amount;
        record.createDate = DateUtils.now();
        record.salesmanId = GuidHelper.emptyGuid();
        record.remainAmount = amount;
        record.customerId = payment.getUuid(payment.table.getFieldIndex("zcpid"));
        record.approverId = payment.getUuid(payment.table.getFieldIndex("fhjhid"));
        // Card records are locked and get their own author id; other records leave the author id
        // unset.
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
            FragmentActivity activity = CardPayment.this.getActivity();
            // req.amount is in fen, so dividing by 100 shows yuan; 1250 displays as 12.5.
            double yuan = req.amount;
            UiHelper.showMessage(activity, new StringBuilder("很遗憾，支付失败！支付金额为：").append(yuan / 100.0).append("元").toString(), new Object[0]);
            UiHelper.dismissProgress();
        }

        @Override
        public void onSuccess(PaymentRequest req) {
            double yuan = req.amount;
            UiHelper.showToast(new StringBuilder("恭喜，支付成功！支付金额为：").append(yuan / 100.0).append("元").toString());
            // Only when prices are visible is the customer asked to sign first; otherwise the sale
            // is submitted straight away.
            if (UserSession.isPriceVisible()){
                PrintSignPopup signPopup = new PrintSignPopup(activity);
                signPopup.listener = signListener;
                signPopup.show();
            }else {
                submitSale();
            }
        }
    };

    public PrintSignPopup.PrintSignListener signListener = new PrintSignPopup.PrintSignListener() {
        @Override
        public void onConfirm(DrawCustomerView drawCustomerView, PopupWindow popupWindow) {
            if (drawCustomerView.hasDrawn) {
                Bitmap signBitmap = drawCustomerView.getChartBitmap();
                if (signBitmap != null) {
                    // The signature is scaled to 550 by 80 and stamped with the current time near
                    // its lower-right corner before it is stored.
                    signatureBitmap = b0.a(signBitmap, 550.0d, 80.0d);
                    Canvas canvas = new Canvas(signatureBitmap);
                    Paint paint = new Paint();
                    paint.setTextSize(18.0f);
                    paint.setStyle(Paint.Style.FILL);
                    String nowDateTime = DateUtils.getNowDateTime();
                    canvas.drawText(nowDateTime,  signatureBitmap.getWidth() - 170,  signatureBitmap.getHeight() - 8, paint);
                    b0.a( signatureBitmap , "signName");
                    // The flag is set before submitSale so the submission can see that a signature
                    // image exists.
                    hasSignature = true;
                    submitSale();
                    popupWindow.dismiss();
                    return;
                }
                // A drawn signature that yields no bitmap leaves the popup open and submits
                // nothing.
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
            // Cancelling the signature still submits the sale, just without a signature image.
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
    public final void mapOrderBatch(SalesBill b, Table table) {
        // The bill, all its details and all its settlements are marked every time, whether or not
        // a matching row is found.
        b.locked = true;
        for (SalesDetail2 it : b.details) {
            it.targeted = true;
        }
        for (SettlementRecord bi : b.settlements) {
            bi.marketred = true;
        }
        // Rows are matched on the bill id as text, and only the first match supplies ckdh and
        // ShortUrlKey; with no match those fields stay unchanged.
        List<Row> p = (ArrayList<Row>) table.findRows("id", (Object) b.recordId.toString());
        if (p.size() > 0) {
            Row r = p.get(0);
            b.debtName = r.getString(r.table.getFieldIndex("ckdh"));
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
        SalesTotalFragment fragment = new SalesTotalFragment();
        return fragment;
    }

    public final void refreshRemainder() {
        // Focus moves to the input before its text is replaced so the user can edit the new
        // remainder directly.
        this.discountInput.requestFocus();
        // Remainder = total − deposit − card − coupon. Example: 200 − 50 − 100 − 20 leaves 30 to
        // pay in the input.
        this.cashAmount2 = this.totalAmount.subtract(this.deposit).subtract(this.cardAmount).subtract( this.coupon);
        // compareTo is used so that 0.00 also counts as zero; a zero remainder shows an empty
        // field instead of "0".
        if (cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
            this.discountInput.setText("");
        } else {
            this.discountInput.setText(cashAmount2.toPlainString());
        }
    }

}
