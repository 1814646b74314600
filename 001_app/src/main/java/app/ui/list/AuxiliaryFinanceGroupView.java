/*
 * Keeps two amount fields in step so that, whenever a typed value is accepted, the two add up to
 * initialAmount, and lets the user fold the item list away. The constructor registers this view on
 * its own notifier. onFinishInflate inflates the layout once and fires that notifier, which calls
 * onViewChanged to look up the child views and attach the click and text listeners. Each text
 * watcher rejects an amount whose absolute value exceeds that of initialAmount. Otherwise it
 * stores the amount, writes the remainder into the other field and asks the base class to
 * recalculate.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.adapter.ActivityItemAdapter;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;


public final class AuxiliaryFinanceGroupView extends AmountSummaryView
        implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and the views are bound only once, even if
     * the method is called again.
     */
    public boolean inflated;
    public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public AuxiliaryFinanceGroupView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        this.inflated = false;
        // Makes this view's notifier the current one just long enough to register this view as its
        // listener, then puts the previous notifier back so other views built at the same time are
        // not attached to it.
        OnViewChangedNotifier binder = OnViewChangedNotifier.replaceNotifier(this.notifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        Context context2 = this.getContext();
        this.formModel = new ActivityItemAdapter(context2, null);
        OnViewChangedNotifier.replaceNotifier(binder);
    }

    @Override
    public void onViewChanged(HasViews view) {
        // Each lookup returns null when the id is missing from the inflated layout, which is why
        // the listener setup below checks for null first.
        this.titleView = (TextView) view.internalFindViewById(R.id.tv_amount);
        this.beginAmountInput = (EditText) view.internalFindViewById(R.id.et_xj);
        this.endAmountInput = (EditText) view.internalFindViewById(R.id.et_sk);
        this.itemList = (ListView) view.internalFindViewById(R.id.gridList);
        this.refreshIcon = (ImageView) view.internalFindViewById(R.id.iv_expand);
        if (this.refreshIcon != null) {
            ImageView img = this.refreshIcon;
            // Toggles the list: when it is visible it becomes gone and the icon shows the up
            // drawable; in any other state it becomes visible and the icon shows the down
            // drawable.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AuxiliaryFinanceGroupView group = AuxiliaryFinanceGroupView.this;
                    if (group.itemList.getVisibility() == View.VISIBLE) {
                        group.itemList.setVisibility(View.GONE);
                        group.refreshIcon.setImageDrawable(group.getResources().getDrawable(R.drawable.up));
                        return;
                    }
                    group.itemList.setVisibility(View.VISIBLE);
                    group.refreshIcon.setImageDrawable(group.getResources().getDrawable(R.drawable.down));
                }
            });
        }
        TextView textView = (TextView) view.internalFindViewById(R.id.et_xj);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    AmountSummaryView summary = AuxiliaryFinanceGroupView.this;
                    // Acts only while this field has focus, so the setText done by the other
                    // field's watcher does not bounce back here and start a loop. Example:
                    // initialAmount 100 and a typed 30 give debitTotal 30 and creditTotal 70, and
                    // the other field shows 70.00.
                    if (summary.beginAmountInput.hasFocus()) {
                        BigDecimal debitTotal = ValueHelper.parseTrimmedDecimal(summary.beginAmountInput);
                        // The check compares absolute values, so with initialAmount 100 both 120
                        // and -120 are rejected while -80 passes.
                        if (debitTotal.abs().compareTo(summary.initialAmount.abs()) > 0) {
                            ConfirmDialog.Builder confirm = new ConfirmDialog.Builder(summary.hostActivity);
                            confirm.title = "警告";
                            confirm.confirmText = "确定";
                            confirm.message = "输入的现金金额超过了总金额。";
                            confirm.listener = new FocusRequestCallback(summary);
                            confirm.show();
                            // Focus moves away before this field is rewritten, so the rewrite
                            // fails the hasFocus test above and is not checked again. The value
                            // handed to setEditScaled is the last accepted debitTotal, because a
                            // rejected value is never stored.
                            summary.endAmountInput.requestFocus();
                            EditText amount = summary.beginAmountInput;
                            ValueHelper.setEditScaled(summary.debitTotal, 2, 4, amount);
                            return;
                        }
                        summary.debitTotal = debitTotal;
                        BigDecimal sub = summary.initialAmount.subtract(debitTotal);
                        summary.creditTotal = sub;
                        // The remainder is shown rounded half up to two places, while creditTotal
                        // keeps the full precision of the subtraction.
                        summary.endAmountInput.setText(sub.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                        summary.scheduleRecalculate();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            });
        }
        TextView textView2 = (TextView) view.internalFindViewById(R.id.et_sk);
        if (textView2 != null) {
            textView2.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    AmountSummaryView summary = AuxiliaryFinanceGroupView.this;
                    // Mirror of the first watcher, with the roles of the two fields and of
                    // debitTotal and creditTotal swapped. The focus check again keeps the first
                    // field's programmatic update from triggering this code.
                    if (summary.endAmountInput.hasFocus()) {
                        BigDecimal creditTotal = ValueHelper.parseTrimmedDecimal(summary.endAmountInput);
                        if (creditTotal.abs().compareTo(summary.initialAmount.abs()) > 0) {
                            ConfirmDialog.Builder confirm = new ConfirmDialog.Builder(summary.hostActivity);
                            confirm.title = "警告";
                            confirm.confirmText = "确定";
                            confirm.message = "输入的刷卡金额超过了总金额。";
                            confirm.listener = new FocusRequestListener(summary);
                            confirm.show();
                            // Here focus moves to the first field before this field receives the
                            // last accepted creditTotal, for the same reason as in the first
                            // watcher.
                            summary.beginAmountInput.requestFocus();
                            EditText amount = summary.endAmountInput;
                            ValueHelper.setEditScaled(summary.creditTotal, 2, 4, amount);
                            return;
                        }
                        summary.creditTotal = creditTotal;
                        BigDecimal sub = summary.initialAmount.subtract(creditTotal);
                        summary.debitTotal = sub;
                        summary.beginAmountInput.setText(sub.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                        summary.scheduleRecalculate();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int n) {
        return this.findViewById(n);
    }

    @Override
    public void onFinishInflate() {
        // Layout inflation and view binding happen here rather than in the constructor; the flag
        // keeps a second call from inflating the layout twice.
        if (!this.inflated) {
            this.inflated = true;
            inflate(this.getContext(), R.layout.view_order_auxiliary_finance_group, this);
            // Runs onViewChanged on this view, now that its children exist.
            this.notifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
