/*
 * Builds a totals panel. It inflates its layout into itself once, binds thirteen views to fields
 * of BalanceAllocationView and wires their listeners. Edits to four amount inputs count only while
 * that input has focus and dataStore is set. Each such edit records a code in brandCode; three
 * inputs then call startSync, while the delivered-cash input runs a PollTask thread driven by the
 * state counter. The change callbacks post their superclass calls to the UI thread, and reloadData
 * runs its superclass call on a background executor.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


/**
 * 单据合计
 *
 */
public final class SalesTotalView extends BalanceAllocationView
        implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier that binds the views from this instance's inflated layout; it is
     * swapped into the shared static slot the current notifier only while the constructor registers.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    /**
     * Set on the first onFinishInflate so that later calls neither inflate the layout again nor
     * rebind the views.
     */
    public boolean inflated = false;

    public SalesTotalView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        // The swap must come before registerOnViewChangedListener so the registration lands on this view's injector, and
        // the restore must follow so other views keep the notifier that was active before.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Reached through injector.notifyViewChanged from onFinishInflate, with this view as finder.
     * Any id absent from the layout leaves its field null, which is why each listener below is
     * attached only after a null check.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        balanceText = finder.internalFindViewById(R.id.lblYE);
        brandNameText = finder.internalFindViewById(R.id.labPPMC);
        usedAmountInput = finder.internalFindViewById(R.id.txtSYKHYE);
        cashAmountInput = finder.internalFindViewById(R.id.txtSKJE);
        deliveredCashInput = finder.internalFindViewById(R.id.txtSSJE);
        creditInput = finder.internalFindViewById(R.id.txtYHJE);
        arrearsInput = finder.internalFindViewById(R.id.txtYSK);
        autoCheckBox = finder.internalFindViewById(R.id.chkYSK);
        allocateButton = finder.internalFindViewById(R.id.btnXianshiPici);
        amountText = finder.internalFindViewById(R.id.txtJE);
        cashClearButton = finder.internalFindViewById(R.id.tvSKJE);
        creditClearButton = finder.internalFindViewById(R.id.tvYHJE);
        useButton = finder.internalFindViewById(R.id.tvSYKHYE);

        if (allocateButton != null) {
            allocateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // allocateBatch runs on the UI thread, straight from the click.
                    SalesTotalView.this.allocateBatch();
                }
            });
        }

        if (autoCheckBox != null) {
            autoCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Stores the box's state under "zwys" in dataStore on every change;
                    // isChecked() here gives the same value as the checked argument.
                    SalesTotalView.this.dataStore
                            .setBoolean("zwys", SalesTotalView.this.autoCheckBox.isChecked());
                }
            });
        }

        // Looks up txtSYKHYE again, which is the same view bound to usedAmountInput above, so the
        // watcher and its focus test apply to one field.
        TextView used = (TextView) finder.internalFindViewById(R.id.txtSYKHYE);
        if (used != null) {
            used.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The focus test means only edits in the focused field start a sync; setText
                    // on this field while it lacks focus is ignored.
                    if (SalesTotalView.this.usedAmountInput.hasFocus()) {
                        if (SalesTotalView.this.dataStore != null) {
                            // brandCode records which input was edited last: "SYPPYE" here, and
                            // "SKJE", "SSJE" and "YHJE" in the other watchers, each written just
                            // before its sync starts.
                            SalesTotalView.this.brandCode = "SYPPYE";
                            SalesTotalView.this.startSync();
                        }
                    }
                }
            });
        }

        TextView cash = (TextView) finder.internalFindViewById(R.id.txtSKJE);
        if (cash != null) {
            cash.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same focus and dataStore rules as the used-amount watcher, for the cash
                    // input.
                    if (SalesTotalView.this.cashAmountInput.hasFocus()) {
                        if (SalesTotalView.this.dataStore != null) {
                            SalesTotalView.this.brandCode = "SKJE";
                            SalesTotalView.this.startSync();
                        }
                    }
                }
            });
        }

        TextView deliveredCash = (TextView) finder.internalFindViewById(R.id.txtSSJE);
        if (deliveredCash != null) {
            deliveredCash.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This watcher takes a different path from the other three: it never calls
                    // startSync and uses only the worker thread and the state counter below.
                    if (SalesTotalView.this.deliveredCashInput.hasFocus()) {
                        if (SalesTotalView.this.dataStore != null) {
                            SalesTotalView.this.brandCode = "SSJE";
                            // start the worker thread once; every edit sets the counter back to 10
                            if (SalesTotalView.this.workerThread == null) {
                                // Only the first qualifying edit creates the thread; workerThread
                                // is never cleared in this class, so at most one PollTask thread
                                // is started per view.
                                SalesTotalView.this.workerThread = new Thread(new PollTask(SalesTotalView.this));
                                SalesTotalView.this.workerThread.start();
                            }
                            SalesTotalView.this.state = 10;
                        }
                    }
                }
            });
        }

        TextView credit = (TextView) finder.internalFindViewById(R.id.txtYHJE);
        if (credit != null) {
            credit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same focus and dataStore rules as the used-amount watcher, for the credit
                    // input.
                    if (SalesTotalView.this.creditInput.hasFocus()) {
                        if (SalesTotalView.this.dataStore != null) {
                            SalesTotalView.this.brandCode = "YHJE";
                            SalesTotalView.this.startSync();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onUsedAmountChanged(final boolean param1) {
        // Posts the superclass handler to the UI thread with no delay, so it may be called from a
        // background thread. param1 is final so that the Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalView.super.onUsedAmountChanged(param1);
            }
        }, 0);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type must match the view with that id.
        return (T) this.findViewById(id);
    }

    @Override
    public void reloadData() {
        // super.reloadData runs on a BackgroundExecutor thread, so this call returns before the
        // reload finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SalesTotalView.super.reloadData();
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught exception handler, so it is
                    // reported there rather than ending inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onCashChanged() {
        // Same UI-thread posting as onUsedAmountChanged, for the cash handler.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalView.super.onCashChanged();
            }
        }, 0);
    }

    @Override
    public void onDeliveredCashChanged() {
        // Same UI-thread posting, for the delivered-cash handler.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalView.super.onDeliveredCashChanged();
            }
        }, 0);
    }

    @Override
    public void onCreditChanged() {
        // Same UI-thread posting, for the credit handler.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalView.super.onCreditChanged();
            }
        }, 0);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.view_calculate_sales_total_fppsxj_list_item, this);
            // Fires onViewChanged on this view, which registered with injector in the constructor.
            // It runs after inflate so the ids are present when the views are bound.
            injector.notifyViewChanged((HasViews) this);
        }
        // Runs on every call and after binding, so the superclass sees the bound fields.
        super.onFinishInflate();
    }
}
