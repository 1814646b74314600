package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Generated subclass that inflates the agreement select row into itself and wires its title view.
 */
public final class AgreementSelectItemView extends InfoItemView implements a, b {
    public boolean inflated = false;
    public final c_2 viewBinder = new c_2();

    public AgreementSelectItemView(Context context) {
        super(context);
        // The previous c_2.b value is saved and restored so the swap only covers registering this
        // view.
        c_2 c_2Var = c_2.b;
        c_2.b = viewBinder;
        c_2.a((b) this);
        c_2.b = c_2Var;
    }

    @Override // k.a.a.e.b
    public void a(a aVar) {
        this.titleView = (TextView) aVar.b(R.id.item_agreementSelect_text);
    }

    @Override // k.a.a.e.a
    public <T extends View> T b(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // Guarded so a second onFinishInflate call never inflates the layout twice.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_select_ask, this);
            viewBinder.a((a) this);
        }
        super.onFinishInflate();
    }
}
