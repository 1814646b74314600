/*
 * Binds a sales-total row that extends BatchAllocView: after the layout is inflated once,
 * onViewChanged fills the inherited fields and wires the batch button, the checkbox and two text
 * watchers. The checkbox writes its state to saleData under "zwys". Typing in the allocation or
 * receivable field records which field changed in pendingAction, then calls startPolling.
 * applyAllocation and applyReceivable run the inherited logic on the UI thread, and reloadBatch
 * runs it on a background thread, each through a private helper that calls super.
 */
package app.ui.list;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class SalesTotalItemView extends BatchAllocView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public SalesTotalItemView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        OnViewChangedNotifier c_2Var = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(c_2Var);
    }

    @Override // OnViewChangedListener
    public void onViewChanged(HasViews aVar) {
        this.balanceLabel = (TextView) aVar.internalFindViewById(R.id.lblYE);
        this.brandLabel = (TextView) aVar.internalFindViewById(R.id.labPPMC);
        this.allocateInput = (EditText) aVar.internalFindViewById(R.id.txtSYKHYE);
        this.titleLabel = (TextView) aVar.internalFindViewById(R.id.labYSJE);
        this.receivableInput = (EditText) aVar.internalFindViewById(R.id.txtYSK);
        this.refundCheck = (CheckBox) aVar.internalFindViewById(R.id.chkYSK);
        this.submitButton = (Button) aVar.internalFindViewById(R.id.btnXianshiPici);
        this.amountLabel = (TextView) aVar.internalFindViewById(R.id.txtJE);
        Button button = this.submitButton;
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    SalesTotalItemView.this.showBatchDialog();
                }
            });
        }
        CompoundButton checkBox = this.refundCheck;
        if (checkBox != null) {
            // Reads refundCheck directly rather than the listener's boolean; both hold the same
            // checked state when the change fires.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override // android.widget.CompoundButton.OnCheckedChangeListener
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    SalesTotalItemView.this.saleData.setValue("zwys", SalesTotalItemView.this.refundCheck.isChecked());
                }
            });
        }
        TextView textView = (TextView) aVar.internalFindViewById(R.id.txtSYKHYE);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public void afterTextChanged(Editable editable) {
                    // The focus test limits this to changes made while the field has focus, so
                    // text set by code while another view is focused does not start polling;
                    // saleData must also be present.
                    if (SalesTotalItemView.this.allocateInput.hasFocus() && SalesTotalItemView.this.saleData != null) {
                        // pendingAction is set before startPolling, so the action name is already
                        // in place when polling starts; "SYPPYE" marks the allocation field and
                        // "YSK" below marks the receivable field.
                        SalesTotalItemView.this.pendingAction = "SYPPYE";
                        SalesTotalItemView.this.startPolling();
                    }
                }

                @Override // android.text.TextWatcher
                public void beforeTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                }

                @Override // android.text.TextWatcher
                public void onTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                }
            });
        }
        TextView receivableText = (TextView) aVar.internalFindViewById(R.id.txtYSK);
        if (receivableText != null) {
            receivableText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public void afterTextChanged(Editable editable) {
                    if (SalesTotalItemView.this.receivableInput.hasFocus() && SalesTotalItemView.this.saleData != null) {
                        SalesTotalItemView.this.pendingAction = "YSK";
                        SalesTotalItemView.this.startPolling();
                    }
                }

                @Override // android.text.TextWatcher
                public void beforeTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                }

                @Override // android.text.TextWatcher
                public void onTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                }
            });
        }
    }

    @Override
    public void applyAllocation(final boolean z) {
        // Posts the inherited allocation update to the UI thread with no delay, so callers on any
        // thread can invoke it; the empty string is the task id.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // An anonymous Runnable cannot call super.applyAllocation itself, so it goes
                // through the private super$ helper.
                super$applyAllocation(z);
            }
        }, 0L);
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override
    public void reloadBatch() {
        // Runs the inherited reload off the UI thread through BackgroundExecutor, with an empty
        // id, no delay and an empty serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    super$reloadBatch();
                } catch (Throwable th) {
                    // Any Throwable is handed to the default uncaught-exception handler, so
                    // failures surface as they would on an ordinary thread instead of being lost
                    // inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void applyReceivable() {
        // Same UI-thread posting as applyAllocation, for the receivable update.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                super$applyReceivable();
            }
        }, 0L);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        if (!this.inflated) {
            // inflated is set before inflating, so repeated onFinishInflate calls neither inflate
            // twice nor add the watchers and listeners again.
            this.inflated = true;
            inflate(getContext(), R.layout.view_calculate_sales_total_list_item, this);
            viewBinder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    /**
     * These helpers exist only so inner classes can reach the BatchAllocView implementations;
     * calling the public overrides there would post the work again instead of running it.
     */
    private void super$applyReceivable() {
        super.applyReceivable();
    }

    private void super$applyAllocation(boolean p0) {
        super.applyAllocation(p0);
    }

    private void super$reloadBatch() {
        super.reloadBatch();
    }
}
