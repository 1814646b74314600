package app.checkout.en;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.dialog.BaseFragment;
import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.scanner.KeyCodeMap;
import app.scanner.ScannerBase;
import app.util2.AppUtils;
import app.util2.NumberUtils;
import app.sales.Customer;
import app.sales.query.BrandQueries;
import app.ui.dialog.ConfirmDialog;
import app.config.SettlementType;
import app.config.UserSession;
import app.ui.list.BalanceAllocationView;
import app.ui.list.BatchAllocView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class CardPayment extends BaseFragment {

    public RadioButton cashRadio2;
    public RadioButton cardRadio;
    public EditText discountInput;
    public EditText cashInput;
    public TextView changeLabel;
    public EditText amountInput;
    public TextView hintText;
    public TextView balanceText;
    public TextView amountView;
    public TextView cashButton;
    public Button confirmButton;
    public LinearLayout cardListLayout;
    public LinearLayout bottomLayout;
    public SettlementType payMode2;
    public BigDecimal deposit;
    public BigDecimal cashAmount;
    public BigDecimal cashAmount2;
    public BigDecimal refundTotal;
    public BigDecimal cardAmount;
    public BigDecimal arrearsAmount;
    public BigDecimal totalAmount;
    public BigDecimal coupon;
    public BigDecimal creditAmount;
    public UUID activeId;
    public boolean changeApplied;
    public BigDecimal roundingUnit;
    public Customer order;
    public Handler uiHandler;
    public ConfirmDialog countdownDialog;
    public int countdown2;
    public Row cardRow;
    public Table activeTable;

    public BatchAllocView dialogView;
    public Table currentItem;
    public HashMap<UUID, Table> batchesById;
    public BatchAllocView.RefreshListener orderListener;

    @Override
    public void onKeyLongPress(int keyCode, KeyEvent event) {
        ScannerBase parser = CurrentApplication.config;
        // Translates scanner-specific codes first so that KeyCodeMap sees a standard key code.
        if (parser != null) keyCode = parser.translateKey(keyCode, event);
        // The branches depend on the enum ordinal, so reordering KeyCodeMap changes which long
        // press does what.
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

    /**
     * Maps a payment choice of 0 to 3 onto the settlement type whose code is HHSKKH.code plus
     * which, after resetting every amount field to match that choice.
     */
    public void resetByMode(int which) {
        changeApplied = true;
        // Runs first so coupon holds the current fraction before the bill amount is taken from
        // cashAmount.
        calcRounding();
        // Scale 2 with rounding mode 4 (HALF_UP), so 10.005 becomes 10.01.
        BigDecimal billAmount = cashAmount.subtract(coupon).setScale(2, 4);
        discountInput.clearFocus();
        amountInput.clearFocus();
        cashInput.clearFocus();
        amountView.setText("");
        switch (which) {
            case 0:
            // Choices 0 and 1 prefill the whole bill as the first amount and leave the other
            // amount empty; a zero bill shows an empty field instead of "0".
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
            // Choices 2 and 3 start with nothing prefilled.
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
        // In this session mode every amount, coupon included, is cleared regardless of the choice,
        // overriding what was set above.
        if (UserSession.isSyncWifiOnly) {
            cardAmount = cashAmount2 = coupon = BigDecimal.ZERO;
            discountInput.setText("");
            amountInput.setText("");
            cashInput.setText("");
        }
        setPayMode(SettlementType.fromCode(SettlementType.HHSKKH.code + which));
    }

    @Override
    public void reloadData() {
        activity.refresh(true, null, true);
    }

    @Override
    public void onBack() {
        activity.goBack();
    }

    /**
     * Rebuilds one allocation view per brand row of the payment table.
     */
    public final void buildBrandViews() {
        cardListLayout.removeAllViews();
        if (UserSession.isSyncWifiOnly) {
            BalanceAllocationView.setRefreshListenner(new BalanceAllocationView.RefreshListener() {
                @Override
                public void onSwipeChanged(Row row, boolean checked) {
                    Table table = getPaymentTable();
                    table.getFieldIndex("swipeAmount");
                    // The result of indexOf is ignored; the total is summed over the whole payment
                    // table, not only the changed row.
                    BigDecimal swipeTotal = table.sumField("swipeAmount", -1);
                    if (UserSession.isSyncWifiOnly) {
                        amountView.setText("刷卡合计：" + swipeTotal.setScale(2, 4).toPlainString());
                    } else {
                        amountView.setVisibility(8);
                        amountView.setText("");
                    }
                }

                @Override
                public void onBalanceChanged(Row row) {
                    BigDecimal balance = row.getDecimal(row.table.getFieldIndex("syppye"), -1);
                    applyBrandBalance(row.getUUID(row.table.getFieldIndex("ppid")), balance);
                }

                @Override
                public void onLoadBatches(Row row, BalanceAllocationView view) {
                    UUID brandId = row.getUUID(row.table.getFieldIndex("ppid"));
                    Table batches = BrandQueries.getBrandBatches(BrandQueries.loadBrandBalances(order.id), brandId);
                    // Replaces the cached batches for this brand so a later rebuild hands the
                    // fresh table to the new view.
                    batchesById.remove(brandId);
                    batchesById.put(brandId, batches);
                    view.batches = batches;
                }
            });
            for (Row row : getPaymentTable().rows) {
                UUID brandId = row.getUUID(row.table.getFieldIndex("PPID"));
                // In this mode a brand is linked when its row is flagged FHPP or the brand appears
                // in activeTable.
                boolean linked = row.getBoolean("FHPP") || activeTable.findRow("BrandId", brandId.toString()) != null;
                BalanceAllocationView view = BalanceAllocationView.create(activity, row,
                        BrandQueries.loadBrandBalances(order.id), linked);
                view.batches = batchesById.get(row.getUUID(row.table.getFieldIndex("ppid")));
                cardListLayout.addView(view);
            }
        } else {
            BatchAllocView.setRefreshListenner(orderListener);
            for (Row row : getPaymentTable().rows) {
                // Uses the same values for every row, so each view receives the same remaining
                // amount.
                BigDecimal remaining = arrearsAmount.subtract(cardAmount).subtract(coupon);
                UUID brandId = row.getUUID(row.table.getFieldIndex("PPID"));
                // Linked requires the brand to be matched or flagged, and also a negative ysje and
                // a non-empty activeTable.
                boolean linked = (activeTable.findRow("BrandId", brandId.toString()) != null
                        || UserSession.brandSwitchEnabled && row.getBoolean("sfzhpp") || row.getBoolean("FHPP"))
                        && row.getDecimal(row.table.getFieldIndex("ysje"), -1).compareTo(BigDecimal.ZERO) < 0
                        && activeTable != null && activeTable.getRowCount() > 0;
                BatchAllocView view = BatchAllocView.create(activity, row, cardRow,
                        BrandQueries.loadBrandBalances(order.id), linked);
                view.batches = batchesById.get(row.getUUID(row.table.getFieldIndex("ppid")));
                view.payMode = payMode2;
                view.remainingAmount = remaining;
                // When several rows carry sfzhpp, the last one built is kept.
                if (row.getBoolean("sfzhpp")) {
                    dialogView = view;
                }
                cardListLayout.addView(view);
            }
        }
    }

    /**
     * Sums sales minus returns of the type-3 rows and shows the net amount.
     */
    public final void calcTotals() {
        // totalAmount is zeroed before the loop, so it reads as zero until the sum is stored.
        BigDecimal salesTotal = BigDecimal.ZERO;
        totalAmount = salesTotal;
        // Only rows with DJLX 3 count; each adds fhje minus thje. For example, rows 500 - 20 and
        // 300 - 0 give 780.
        for (Row row : (ArrayList<Row>) (ArrayList) getPaymentTable().findRows("DJLX", "3")) {
            salesTotal = salesTotal.add(row.getDecimal(row.table.getFieldIndex("fhje"), -1)
                    .subtract(row.getDecimal(row.table.getFieldIndex("thje"), -1)));
        }
        BigDecimal activeTotal = getActiveTotal();
        totalAmount = salesTotal;
        // arrearsAmount is the net of sales minus activeTable amounts, e.g. 780 - 80 = 700.
        // buildBrandViews and the remaining amount read this value.
        BigDecimal net = arrearsAmount = salesTotal.subtract(activeTotal);
        balanceText.setText(net.toPlainString());
        hintText.setText(String.format("销%.2f - 返%.2f", salesTotal, activeTotal));
    }

    /**
     * Returns zero for an empty activeTable.
     */
    public final BigDecimal getActiveTotal() {
        BigDecimal sum = BigDecimal.ZERO;
        for (Row row : activeTable.rows) {
            sum = sum.add(row.getDecimal(row.table.getFieldIndex("amount"), -1));
        }
        return sum;
    }

    public final Table getPaymentTable() {
        // The table is created once and then reused, so rows added later stay in place until
        // currentItem is set back to null.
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

    /**
     * Leaves coupon and creditAmount unchanged when the total is positive and the deposit covers
     * it; otherwise both are reset to zero and only recomputed when the customer level is set and
     * cross sale is allowed.
     */
    public void calcRounding() {
        if (totalAmount.compareTo(BigDecimal.ZERO) > 0 && deposit.compareTo(totalAmount) >= 0)
            return;
        creditAmount = coupon = BigDecimal.ZERO;
        if (UserSession.customerLevel != -1 && UserSession.isCrossSaleAllowed) {
            // Takes the fractional part of total times roundingUnit, then divides by roundingUnit.
            // With total 123.45 and unit 10: 1234.5 % 1 = 0.5, and 0.5 / 10 = 0.05. This is
            // computed in double, so the result is rounded to 2 places below.
            BigDecimal discountFactor = BigDecimal.valueOf(totalAmount.multiply(roundingUnit).doubleValue() % 1.0 / roundingUnit.doubleValue());
            creditAmount = coupon = NumberUtils.scaleDecimal(discountFactor, 2);
        }
    }

    /**
     * 提示跳转App
     */
    public void showPztAppDialog() {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "提示";
        builder.setMessage(com.ixrilor.fenxiao.R.string.pzt_upload_ok_load_pztapp_info);
        builder.setConfirmText(com.ixrilor.fenxiao.R.string.pzt_open_pztapp);
        builder.cancelText = "(" + countdown2 + "s)取消";
        builder.confirmListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean isFromKey) {
                // The app opens only when the confirm comes from a key; in either case the dialog
                // closes.
                if (isFromKey) {
                    AppUtils.launchApp(activity.getResources().getString(com.ixrilor.fenxiao.R.string.pzt_app_package_name));
                }
                countdownDialog.dismiss();
                // Clearing the field marks the countdown dialog as gone for any code that checks
                // it.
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
        countdownDialog = builder.build();
        // From here on, confirmButton refers to the dialog's button, not the fragment's.
        confirmButton = countdownDialog.button;
        // message 1 drives the cancel countdown once per second
        uiHandler.sendEmptyMessageDelayed(1, 1000);
    }
}
