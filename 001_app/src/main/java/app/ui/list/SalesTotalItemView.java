package app.ui.list;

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

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Generated subclass for a sales total row; it binds the inputs, attaches listeners, and routes
 * some base actions through k.a.a helpers.
 */
public final class SalesTotalItemView extends BatchAllocView implements a, b {
    public boolean inflated = false;
    public final c_2 viewBinder = new c_2();

    public SalesTotalItemView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        c_2 c_2Var = c_2.b;
        c_2.b = viewBinder;
        c_2.a((b) this);
        c_2.b = c_2Var;
    }

    @Override // k.a.a.e.b
    public void a(a aVar) {
        this.balanceLabel = (TextView) aVar.b(R.id.lblYE);
        this.brandLabel = (TextView) aVar.b(R.id.labPPMC);
        this.allocateInput = (EditText) aVar.b(R.id.txtSYKHYE);
        this.titleLabel = (TextView) aVar.b(R.id.labYSJE);
        this.receivableInput = (EditText) aVar.b(R.id.txtYSK);
        this.refundCheck = (CheckBox) aVar.b(R.id.chkYSK);
        this.submitButton = (Button) aVar.b(R.id.btnXianshiPici);
        this.amountLabel = (TextView) aVar.b(R.id.txtJE);
        Button button = this.submitButton;
        if (button != null) {
            // Listeners are attached only when the layout supplied the view, so a layout without
            // the button still binds.
            button.setOnClickListener(new OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    SalesTotalItemView.this.showBatchDialog();
                }
            });
        }
        CompoundButton checkBox = this.refundCheck;
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override // android.widget.CompoundButton.OnCheckedChangeListener
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    // The stored "zwys" flag follows the checkbox on every change, whether from
                    // the user or code.
                    SalesTotalItemView.this.saleData.setValue("zwys", SalesTotalItemView.this.refundCheck.isChecked());
                }
            });
        }
        TextView textView = (TextView) aVar.b(R.id.txtSYKHYE);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public void afterTextChanged(Editable editable) {
                    // Only edits made while the field has focus start polling, so programmatic
                    // setText while binding does not trigger a recalculation; saleData must be
                    // present.
                    if (SalesTotalItemView.this.allocateInput.hasFocus() && SalesTotalItemView.this.saleData != null) {
                        // The action tag tells the polling step which field changed: "SYPPYE" for
                        // the allocation input, "YSK" for the receivable input.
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
        TextView textView2 = (TextView) aVar.b(R.id.txtYSK);
        if (textView2 != null) {
            textView2.addTextChangedListener(new TextWatcher() {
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
        // The base applyAllocation runs inside a Runnable handed to k.a.a.b.a with a zero delay
        // rather than inline.
        k.a.a.b.a("", new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                super$applyAllocation(z);
            }
        }, 0L);
    }

    @Override // k.a.a.e.a
    public <T extends View> T b(int i) {
        return findViewById(i);
    }

    @Override
    public void reloadBatch() {
        // The base reloadBatch runs through k.a.a.a; any Throwable is passed to the default
        // uncaught handler instead of being swallowed.
        k.a.a.a.a(new k.a.a.a.b("", 0L, "") {
            @Override // k.a.a.a.b
            public void a() {
                try {
                    super$reloadBatch();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void applyReceivable() {
        // Same routing as applyAllocation: the base call is wrapped in a Runnable with a zero
        // delay.
        k.a.a.b.a("", new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                super$applyReceivable();
            }
        }, 0L);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // One-time inflation guard; the binder runs after the layout exists so findViewById can
        // resolve the ids.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_calculate_sales_total_list_item, this);
            viewBinder.a((a) this);
        }
        super.onFinishInflate();
    }

    /**
     * Private bridges let the anonymous Runnable and task call the superclass implementations
     * instead of these overrides.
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
