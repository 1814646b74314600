package app.checkout.en;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.sales.Customer;
import app.dialog.BaseFragment;
import app.config.SettlementType;
import app.data.Table;

import java.math.BigDecimal;
import java.util.UUID;

public class CardPayment extends BaseFragment {
    //region 声明
    public TextView amountView;
    public TextView hintText;

    public Spinner paymentSpinner;

    public EditText cashInput;

    public TextView changeLabel;

    public UUID orderId;
    public UUID customerId;
    public BigDecimal deposit, cashAmount, totalAmount, cardAmount, coupon;
    public Customer order;
    public Table payment;

    public SettlementType payMode;

    //endregion

    //region 基础
    //焦点变化
    public void onInputFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.onEditFocusGained();
        } else {
            activity.onEditFocusLost();
            // Getting the keyboard service can fail if the fragment is detached, so errors are
            // only logged.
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
        this.payMode = payMode;
        // Maps the enum position to the spinner row, so the spinner order must follow the
        // SettlementType order; ordinals above 3 leave the selection unchanged.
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
    public String errorMessage;
    public int countdown;

    //延迟执行最近一次命令，期间再次调用会重新计时
    public void startCommandThread() {
        if (commandThread == null) {
            commandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (countdown-- > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                        }
                    }

                    // errorMessage carries the command name; a null value here throws
                    // NullPointerException from the string switch, and the thread then never
                    // clears commandThread.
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
                    // Clearing the reference lets the next call start a fresh worker.
                    commandThread = null;
                }
            });
            commandThread.start();
        }
        countdown = 5;
    }

    public Customer getOrder() {
        return order;
    }

    public Table getPayment() {
        return payment;
    }

    /**
     * 将剩余金额填入输入框，为零时清空
     */
    public final void clearAmountInputs() {
        cashInput.requestFocus();
        // Remainder after deposit, coupon and cash, e.g. 100 - 10 - 5 - 30 = 55; all four fields
        // must be non-null.
        cardAmount = totalAmount.subtract(deposit).subtract(coupon).subtract(cashAmount);
        // compareTo is used so that 0.00 also counts as zero, which equals() would not.
        if (cardAmount.compareTo(BigDecimal.ZERO) == 0) {
            cashInput.setText("");
        } else {
            cashInput.setText(cardAmount.toPlainString());
        }
    }

    //endregion
}
