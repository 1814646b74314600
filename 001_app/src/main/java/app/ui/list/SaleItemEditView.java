/*
 * Edits one row in a list where the user enters a return amount against a return plan, which has
 * an agreed amount and a remaining amount. bindItem stores the row, shows its amount and either
 * calls load at once or leaves the row unloaded while the list scrolls. load shows the plan, taken
 * from a row extra or fetched on an io thread, and looks in a background thread for a
 * shopping-cart row with the same fhjhid. When it finds one, that row is taken out of the cart and
 * linked to this row, and a handler message refreshes the amount on the main thread. commitAmount
 * checks the typed amount against the remaining amount and writes it into the row and a linked
 * sale-table row. The inherited currentRow is set by load and also serves as the "not committing"
 * guard.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.ReturnPlan;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class SaleItemEditView extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {

    public EditText amountEdit;
    public TextView payTypeView;
    /**
     * The row given by bindItem; load copies it into the inherited currentRow, which commitAmount
     * and the handler use.
     */
    public Row currentRow6;
    /**
     * Set by showProtocol; commitAmount reads remainingAmount from it, so a plan must be shown
     * before an amount is committed.
     */
    public ReturnPlan returnPlan;
    public Button protocolButton;
    public EditText priceEdit;
    public TextView suggestionView;
    public TextView rowNumberView;
    /**
     * -1 until the first bindItem call.
     */
    public int rowIndex = -1;
    /**
     * Starts as a fresh id and is replaced in bindItem by the row's fhjhid.
     */
    public UUID saleId = GuidHelper.getGuid();
    /**
     * False until load runs; bindItem resets it to false while scrolling, and isLoaded reports it.
     */
    public boolean _loaded = false;

    /**
     * Bound to the main looper so the background cart search in load can hand its UI update back
     * to the main thread.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // sent by load() after the matching cart row was attached
                case 8:
                    // With focus cleared, commitAmount stops at its focus check, so the amount
                    // shown here is not written back if commitAmount runs afterwards.
                    if (amountEdit.hasFocus()) amountEdit.clearFocus();
                    SaleItemEditView.applyAmount(
                            SaleItemEditView.this,
                            currentRow.getDecimal(
                                    currentRow.table.getFieldIndex("amount"),
                                    -1
                            )
                    );

                    break;
                default:
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            feedback.exitSearchMode();
            feedback.enterSearchMode();
            v.requestFocus();
            return true;
        }
        return false;
    };

    /**
     * The context must be a MainActivity, or the cast throws. onFinishInflate is called by hand
     * because the view is built in code, and it must run before amountEdit and priceEdit are used.
     */
    public static SaleItemEditView create(Context context) {
        PreviewEditItemView2 result = new PreviewEditItemView2(context,null,R.attr.list_item_upload_data);
        result.onFinishInflate();
        MainActivity feedback = (MainActivity) context;
        feedback.attachInputField(result.amountEdit);
        result.feedback = feedback;
        result.amountEdit.setOnTouchListener(result.touchListener);
        result.priceEdit.setFilters(UiHelper.createLengthFilters());
        return result;
    }

    /**
     * The argument only decides between empty and formatted text: zero shows an empty field, and
     * any other value shows the amount stored in currentRow6, not the argument itself.
     */
    private void setAmountText(BigDecimal zero) {
        String str="";
            if(zero.compareTo(BigDecimal.ZERO)==0){
                str="";
            }else{
                 str=ValueHelper.formatScaledPlain(currentRow6, currentRow6.table.getFieldIndex("amount"), -1, 2, 4);
            }

        amountEdit.setText(str);
    }

    public SaleItemEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void applyAmount(SaleItemEditView view, BigDecimal amount) {
        view.setAmountText(amount);
    }

    @Override
    public void load() {
        // A plan cached in the "fhjh" extra is shown at once; otherwise it is fetched on an io
        // thread and the result is handled on the main thread.
        if (currentRow6.getExtra("fhjh") != null) {
            showProtocol((ReturnPlan) currentRow6.getExtra("fhjh"));
        } else {
            Observable.create(new ProductSubscriber2(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CacheSubscriber(this));
        }

        // Marked loaded right away, even while the plan fetch is still pending.
        _loaded = true;
        Row originalData = currentRow6;
        this.currentRow = originalData;
        // The cart search is skipped when the row is already linked through "editrow" or when
        // gwcShow is set. The single-thread executor runs searches one after another, off the main
        // thread.
        if (originalData.getExtra("editrow") == null && !gwcShow) {
            CurrentApplication.singleThreadExecutor.execute(() -> {
                Row findResult = null;
                for (Row demandRow : shoppingCartList) {
                    // The first cart row with the same fhjhid wins.
                    if (originalData.getUuid(originalData.table.getFieldIndex("fhjhid")).equals(
                            demandRow.getUuid(demandRow.table.getFieldIndex("fhjhid"))
                    )) {
                        findResult = demandRow;
                        break;
                    }
                }
                if (findResult != null) {
                    // The cart row is removed, its values and rowid are copied into the bound row,
                    // and it is recorded as "editrow" before message 8 is sent, so the handler
                    // sees the linked values.
                    removeFromCart(findResult);
                    SaleItemView2.copyProductFields(findResult, originalData);
                    originalData.setValue(originalData.table.getFieldIndex("rowid"), findResult.getValue(findResult.table.getFieldIndex("rowid")));
                    originalData.extras.put("editrow", findResult);
                    uiHandler.sendEmptyMessage(8);
                }
            });
        }
    }

    /**
     * Returns without changes when currentRow is null, when the field lacks focus, or when the
     * text does not parse. Empty text counts as zero.
     */
    public void commitAmount() {
        if (this.currentRow == null) return;
        if (!amountEdit.hasFocus()) return;
        BigDecimal temp=BigDecimal.ZERO;
        if (!TextUtils.isEmpty(amountEdit.getText().toString())) {
            try {
                temp=new BigDecimal(amountEdit.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
           }

        // For example, with 50.00 remaining, typing 60 restores the row's stored amount and shows
        // a warning. currentRow is nulled during the reset so that any commitAmount triggered by
        // that text change stops at its first check.
        if (temp.compareTo(returnPlan.remainingAmount)>0) {
            Row targetRow = this.currentRow;
            this.currentRow = null;
            setAmountText(targetRow.getDecimal(targetRow.table.getFieldIndex("amount"), -1));
            UiHelper.showToast("返还金额超出待返还得金额！");
            this.currentRow = targetRow;
            return;
        }
        BigDecimal value=BigDecimal.ZERO;
        if (!TextUtils.isEmpty(amountEdit.getText().toString())) {
            value=new BigDecimal(amountEdit.getText().toString());
        }
        // Stored as text rounded half up to two places, so 12.345 becomes "12.35".
        currentRow.values[currentRow.table.getFieldIndex("amount")] = value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

        Table standardTable = getSaleTable();
        if (standardTable != null) {
            // If a sale row is already linked, it receives the new values. When the amount is now
            // zero, the rowid becomes "0", the linked row is removed from the sale table and the
            // link is cleared.
            if (this.currentRow.getExtra("editrow") != null) {
                Row sourceRow = (Row) this.currentRow.getExtra("editrow");
                SaleItemView2.copyProductFields(this.currentRow, sourceRow);
                if (this.currentRow.getDecimal(currentRow.table.getFieldIndex("amount"), -1).compareTo(BigDecimal.ZERO) == 0) {
                    this.currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                    standardTable.rows.remove(sourceRow);
                    this.currentRow.extras.put("editrow", null);
                }
            } else if (gwcShow) {
                Row tableRow = standardTable.newRow();
                int result = ValueHelper.addAndStoreField(standardTable, "rowid", 1, tableRow, "rowid");
                this.currentRow.setInt("rowid", result);
                this.currentRow.extras.put("editrow", tableRow);
                SaleItemView2.copyProductFields(this.currentRow, tableRow);
            }else {
                // Here the new sale row is flagged with isNew = 1 and added to the table.
                Table targetTable = getSaleTable();
                if (targetTable != null) {
                    Row sourceRow = targetTable.newRow();
                    int result = ValueHelper.addAndStoreField(targetTable, "rowid", 1, sourceRow, "rowid");
                    this.currentRow.setInt("rowid", result);
                    this.currentRow.setInt("isNew", 1);
                    this.currentRow.extras.put("editrow", sourceRow);
                    SaleItemView2.copyProductFields(this.currentRow, sourceRow);
                    targetTable.addRow(sourceRow);
                }
            }
        }
        // Sent after every commit that passes the checks, including zero amounts.
        sendUpdateBroadcast();
    }

    /**
     * The plan is stored even when it is null, but then the suggestion text is left as it was. The
     * returned part is the agreed amount minus the remaining amount: 100 agreed and 30 remaining
     * gives 70.00.
     */
    public final void showProtocol(ReturnPlan plan) {
        this.returnPlan = plan;
        if (plan == null) return;
        String protocolText = ValueHelper.newBuilder("协议：").append(
                plan.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString();
        String remainingText = ValueHelper.newBuilder("剩余：").append(
                plan.remainingAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
        ).toString();
        String returnedText = ValueHelper.newBuilder("已返：").append(
                plan.amount.subtract(
                        plan.remainingAmount
                ).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
        ).toString();
        SpannableString spannableStr = new SpannableString(
                remainingText + " \n\r" + "= " + protocolText + " - " + returnedText);
        // Only the leading "remaining" segment is clickable and coloured.
        spannableStr.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Focus is requested first because commitAmount ignores the field unless
                        // it has focus. The remaining amount is then filled in, rounded to two
                        // places, with the cursor placed at the end.
                        amountEdit.requestFocus();
                        ValueHelper.setEditScaled(
                                returnPlan.remainingAmount,
                                2,
                                BigDecimal.ROUND_HALF_UP,
                                amountEdit
                        );
                        amountEdit.setSelection(amountEdit.getText().length());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                },
                0,
                remainingText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableStr.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.blue2)),
                0,
                remainingText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // A transparent highlight hides the press highlight on the span; LinkMovementMethod is
        // needed for the ClickableSpan to receive taps.
        suggestionView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        suggestionView.setText(spannableStr);
        suggestionView.setMovementMethod(LinkMovementMethod.getInstance());
        // The protocol button is shown only when gwcShow is set.
        if (gwcShow) {
            protocolButton.setVisibility(VISIBLE);
        } else {
            protocolButton.setVisibility(GONE);
        }
    }

    @Override
    public void bindItem(int rowIndex, Row itemData, boolean isScrolling) {
        this.rowIndex = rowIndex;
        currentRow6 = itemData;
        // The displayed row number comes from the row's position in its table, not from rowIndex;
        // the index is also kept in the "RowIndex" extra.
        itemData.extras.put("RowIndex", rowIndex);
        setRowNumber(currentRow6.table.indexOfRow(currentRow6));
        saleId = currentRow6.getUuid(currentRow6.table.getFieldIndex("fhjhid"));
        payTypeView.setText("现金");
        setAmountText(itemData.getDecimal(itemData.table.getFieldIndex("amount"), -1));
        // While the list scrolls, load is put off and the row reports itself as not loaded.
        if (!isScrolling) {
            load();
        } else {
            _loaded = false;
        }
    }

    @Override
    public boolean isLoaded() {
        return _loaded;
    }

    @Override
    public void init2(){
        // Every instance of this view uses order sale type 0.
        orderSaleType=0;
    }

    @Override
    public void setRowNumber(int value) {
        // Skipped when the layout has no row-number view.
        if (this.rowNumberView != null) {
            ValueHelper.setTextSum(value,1,rowNumberView);
        }
    }
}
