/*
 * A list row where the user enters a charge amount against a batch's available balance. The
 * constructor swaps in its own OnViewChangedNotifier just long enough to register itself, then
 * restores the previous one. onFinishInflate inflates the layout once and fires that notifier,
 * which calls onViewChanged to fill the inherited view fields and attach listeners. Tapping the
 * balance copies the full balance into the input. Typing is checked against the balance: an
 * accepted amount is written into the row's ssje column, shrinks the shown balance and is reported
 * to the listener, while a rejected one raises a dialog and the previous amount is restored.
 */
package app.ui.list;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChargeRowView extends AccountStatementRow implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and views are bound only once, even if it
     * is called both by hand and by the framework.
     */
    public boolean inflated;

    public final OnViewChangedNotifier presenter;

    public ChargeRowView(Context context, AttributeSet attr, int defStyleRes) {
        super(context, attr, defStyleRes);
        inflated = false;
        presenter = new OnViewChangedNotifier();
        // Registration goes to whichever notifier is current. Swapping in presenter and then
        // restoring the returned one ties this listener only to this view.
        final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(presenter);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onViewChanged(final HasViews v) {
        this.indexText = (TextView) v.internalFindViewById(R.id.tv_row_num);
        this.dateText = (TextView) v.internalFindViewById(R.id.tv_produce_date);
        this.amountText = (TextView) v.internalFindViewById(R.id.tv_debt);
        this.balanceText = (TextView) v.internalFindViewById(R.id.tv_remain);
        this.amountInput = (EditText) v.internalFindViewById(R.id.et_charge);
        this.remarkText = (TextView) v.internalFindViewById(R.id.tv_remark);
        this.ownerText = (TextView) v.internalFindViewById(R.id.txtYWYXM);

        // internalFindViewById returns null when the layout lacks an id, so each listener is
        // attached only if its view exists.
        if (balanceText != null) {
            balanceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    // Focus is requested first because the text watcher ignores changes unless
                    // amountInput has focus. The setText below then runs the same validation and
                    // updates ssje, the balance text and the listener.
                    amountInput.requestFocus();

                    BigDecimal balance = rowData.getDecimal(
                            rowData.table.getFieldIndex("ye"), -1); // 批次的余额(可用余额)
                    // Skipped when the amount already equals the balance, for example both 200, so
                    // the watcher is not re-run for an unchanged value.
                    if (currentAmount.compareTo(balance) != 0) {
                        amountInput.setText(balance.stripTrailingZeros().toPlainString());
                    }
                    // Selects the whole text so the next keystroke replaces it.
                    amountInput.setSelection(0, amountInput.getText().length());
                }
            });
        }

        // Same et_charge view as amountInput, looked up again to attach the watcher.
        TextView chargeView = (TextView) v.internalFindViewById(R.id.et_charge);
        if (chargeView != null) {
            chargeView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only user edits in a focused field are validated. Text set while the field
                    // is unfocused passes through untouched.
                    if (amountInput.hasFocus()) {
                        BigDecimal newValue = ValueHelper.parseEditDecimal(amountInput);
                        // An amount is accepted when its magnitude does not exceed the balance and
                        // the two do not have opposite signs. With a balance of -50, -30 passes
                        // while 30 and -60 fail, and 0 always passes.
                        BigDecimal balance = rowData.getDecimal(rowData.table.getFieldIndex("ye"), -1);
                        // 输入的金额 <= 批次的余额(可用余额)，且符号相同
                        if (newValue.abs().compareTo(balance.abs()) <= 0
                                && newValue.multiply(balance).compareTo(BigDecimal.ZERO) >= 0) {
                            currentAmount = newValue; // 输入的金额
                            // Stored as plain text in the row's ssje column, so the row itself
                            // carries the entered amount.
                            rowData.values[rowData.table.getFieldIndex("ssje")] = newValue.toPlainString();
                            // 可用余额 - 输入的金额
                            balanceText.setText(formatAmount(balance.subtract(currentAmount)));
                            // The listener is optional; without one the change stays local to the
                            // row.
                            if (listener != null) {
                                listener.onAmountChanged(currentAmount);
                            }
                        } else {
                            // Not cancelable, so the user must press the positive button, which
                            // goes to onAmountWarningConfirmed.
                            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(inputHost);
                            builder.title = "注意";
                            builder.message = "输入的金额大于当前批次剩余金额，请重新输入";
                            builder.positiveText = "确定";
                            builder.cancelable = false;
                            builder.positiveListener = dialog -> onAmountWarningConfirmed(dialog);
                            builder.show();
                            // Restores the last accepted amount. Because the field is still
                            // focused, this re-enters the watcher and the restored value is
                            // validated again.
                            amountInput.setText(formatAmount(currentAmount));
                        }
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Delegates to findViewById, with the generic return type doing the cast.
        return findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_yisk_detail, this);
            // Notifying after inflate ensures the lookups in onViewChanged find the children.
            // super runs afterwards on every call.
            presenter.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
