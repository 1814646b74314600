/*
 * Holds the state for splitting each record's amount against a running remaining balance and
 * writes each split back into the rows. scheduleRecalculate debounces edits. Each call cancels the
 * pending Timer and starts a new one, so recalculate runs once, on that Timer's background thread,
 * 500 ms after the last call. recalculate starts from debitTotal and creditTotal, walks recordList
 * in order, fills each row's xj and sk fields, and passes the final running totals to the static
 * listener.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.data.Row;
import app.data.Table;
import app.adapter.ActivityItemAdapter;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 金额自动汇总
 */

public class AmountSummaryView extends LinearLayout {
    public interface AmountChangeListener {
        void onAmountsChanged(BigDecimal debit, BigDecimal credit);
    }

    /**
     * Static, so every instance's recalculate reports to whichever listener was set last; while it
     * is null the results are dropped.
     */
    public static AmountChangeListener refreshListener = null;
    public ActivityItemAdapter formModel;
    public Activity hostActivity;
    /**
     * debitTotal and creditTotal are only the starting values recalculate copies; the shown code
     * never writes them.
     */
    public BigDecimal initialAmount = BigDecimal.ZERO, debitTotal = BigDecimal.ZERO, creditTotal = BigDecimal.ZERO;
    /**
     * Rows walked by recalculate; each needs JE and sfsr values and xj and sk columns to write
     * into.
     */
    public Table recordList;
    public EditText beginAmountInput;//期初金额输入框
    public EditText endAmountInput; //期末金额输入框
    public ImageView refreshIcon;
    public ListView itemList;
    public TextView titleView;
    public static void recalculateNow(AmountSummaryView view) {
        view.recalculate();
    }

    /**
     * 启动计算定时器
     */
    public final void scheduleRecalculate() {
        // 取消之前的定时器
        if (this.debounceTimer != null) {
            // Cancelling drops the pending calculation, and a cancelled Timer accepts no new
            // tasks, which is why a fresh Timer is created below.
            this.debounceTimer.cancel();
        }

        // 创建新的定时器
        this.debounceTimer = new Timer();
        this.debounceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 在定时器线程中执行计算
                recalculateNow(AmountSummaryView.this);
            }
        }, 500); // 500ms 延迟
    }
    //***********动态计算*******
    public Timer debounceTimer = null;
    public final void recalculate() {
        // Works on local copies, so debitTotal and creditTotal stay unchanged and the listener
        // receives the computed running values.
        BigDecimal curdebitTotal = debitTotal, curcreditTotal = creditTotal;
        BigDecimal price, amount;
        for (Row r : recordList.rows) {
            amount = r.getDecimal(r.table.getFieldIndex("JE"), -1);
            price = BigDecimal.ZERO;
            // Rows with sfsr false are negated, so the negative branch below handles them.
            if (!r.getBoolean("sfsr"))
                amount = amount.negate();
            // 下一行可用的剩余额度
            BigDecimal nextCredit;
            // Non-negative amounts draw on the remaining balance first. Example with
            // curcreditTotal 100 and curdebitTotal 500: JE 150 gives price 50 and amount 100, the
            // balance drops to 0 and curdebitTotal to 450, so xj is 50.00 and sk is 100.00. JE 40
            // instead gives xj 0.00, sk 40.00 and a balance of 60. An amount equal to the balance
            // takes the first branch with price 0.
            if (amount.compareTo(BigDecimal.ZERO) >= 0) {
                if (amount.compareTo(curcreditTotal) >= 0) {
                    // 超出剩余额度的部分记入 xj，剩余额度记入 sk
                    price = amount.subtract(curcreditTotal);
                    amount = curcreditTotal;
                    nextCredit = BigDecimal.ZERO;
                    curdebitTotal = curdebitTotal.subtract(price);
                } else {
                    nextCredit = curcreditTotal.subtract(amount);
                }

            } else {
                // A negative amount leaves the balance as it is, raises curdebitTotal by its size
                // and goes entirely to xj. For example, -30 gives xj 30.00 and sk 0.00.
                curdebitTotal = curdebitTotal.subtract(amount);
                nextCredit = curcreditTotal;
                price = amount;
                amount = BigDecimal.ZERO;
            }
            // Both parts are stored unsigned and rounded half-up to two decimals, so 12.345
            // becomes 12.35.
            price = price.abs();
            amount = amount.abs();

            price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
            amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            r.values[r.table.getFieldIndex("xj")] = price.toPlainString();
            r.values[r.table.getFieldIndex("sk")] = amount.toPlainString();
            // The balance moves on only after this row is written, so each row sees what the rows
            // above it left.
            curcreditTotal = nextCredit;
        }

        if (refreshListener != null)
            refreshListener.onAmountsChanged(curdebitTotal, curcreditTotal);
    }

    public static void setRefreshInterface(AmountChangeListener listener) {
        if (refreshListener == null || refreshListener != listener)
            refreshListener = listener;
    }

    /**
     * Sets the list's height to the sum of every item's height plus the dividers between items.
     * Three 40 px items with 2 px dividers give 124 px. Items are measured without size
     * constraints.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public AmountSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
