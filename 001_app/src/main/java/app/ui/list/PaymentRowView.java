/*
 * Row view built on SplitAmountItemView that inflates list_item_ysk_pcjz_pcfp into itself once,
 * binds five views and watches the amount input. Construction registers the row with its own
 * notifier. The first onFinishInflate fires that notifier, so onViewChanged binds the fields and
 * attaches the watcher. From then on, edits to the amount can start a ClearTargetRunnable on a
 * separate thread, under the conditions checked in afterTextChanged.
 */
package app.ui.list;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


/**
 * Row view for the list_item_ysk_pcjz_pcfp layout.
 */
public final class PaymentRowView extends SplitAmountItemView
        implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public boolean inflated = false;

    public PaymentRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    // Runs the inherited amount check on the UI thread.
    @Override
    public void confirmAmount() {
        // The inherited check is not called directly; it is queued through UiThreadExecutor with
        // an empty task id and zero delay.
        UiThreadExecutor.runTask("", () -> {
            super.confirmAmount();
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.dateText = ((TextView) finder.internalFindViewById(R.id.lblpch));
        this.amountInput = ((EditText) finder.internalFindViewById(R.id.txtYSK));
        this.remainText = ((TextView) finder.internalFindViewById(R.id.lblKYYE));
        this.allocatedText = ((TextView) finder.internalFindViewById(R.id.lblZYE));
        this.usedText = ((TextView) finder.internalFindViewById(R.id.lblBZ));
        // This lookup and amountInput both resolve R.id.txtYSK, so the watcher sits on the same
        // EditText whose focus is tested below.
        TextView txtYSK = ((TextView) finder.internalFindViewById(R.id.txtYSK));
        if (txtYSK != null) {
            txtYSK.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    SplitAmountItemView host = PaymentRowView.this;
                    // A thread starts only when the row has an item and the input has focus, so
                    // text set by code into an unfocused field does not start one. It also needs
                    // worker to be unset, so further keystrokes start no new thread while worker
                    // is still set.
                    if (host.item != null && host.amountInput.hasFocus() && host.worker == null) {
                        (host.worker = new Thread(new ClearTargetRunnable(host))).start();
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_ysk_pcjz_pcfp, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
