package app.ui.list;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Row view for the list_item_ysk_pcjz_pcfp layout.
 */
public final class PaymentRowView extends SplitAmountItemView
        implements a, b {

    public final c_2 injector = new c_2();
    public boolean inflated = false;

    public PaymentRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c_2 old = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = old;
    }

    // Runs the inherited refresh on the UI thread.
    @Override
    public void refreshViews() {
        k.a.a.b.a("", () -> {
            super.refreshViews();
        }, 0L);
    }

    @Override
    public void a(a finder) {
        this.lblPch = ((TextView) finder.b(R.id.lblpch));
        this.txtYSK = ((EditText) finder.b(R.id.txtYSK));
        this.lblKYYE = ((TextView) finder.b(R.id.lblKYYE));
        this.lblZYE = ((TextView) finder.b(R.id.lblZYE));
        this.lblBZ = ((TextView) finder.b(R.id.lblBZ));
        // The same field bound above is looked up again here just to attach the watcher.
        TextView txtYSK = ((TextView) finder.b(R.id.txtYSK));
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
                    if (host.rowData != null && host.txtYSK.hasFocus() && host.calcThread == null) {
                        (host.calcThread = new Thread(new YskInputTask(host))).start();
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_ysk_pcjz_pcfp, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
