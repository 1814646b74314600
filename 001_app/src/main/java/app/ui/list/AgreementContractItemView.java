package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Generated subclass that inflates the contract item layout into itself and wires the photo list
 * and title fields.
 */
public final class AgreementContractItemView extends AgreementPhotoView implements a, b {
    public boolean inflated = false;
    public final c_2 viewBinder = new c_2();

    public AgreementContractItemView(Context context) {
        super(context);
        // The static c_2.b slot is swapped to this view's binder only for the c_2.a call, then
        // restored, so nested construction of other views keeps its own binder.
        c_2 c_2Var = c_2.b;
        c_2.b = viewBinder;
        c_2.a((b) this);
        c_2.b = c_2Var;
    }

    @Override // k.a.a.e.b
    public void a(a aVar) {
        this.photoList = (DelayBindRecyclerView) aVar.b(R.id.contract_item_recyclerview);
        this.titleText = (TextView) aVar.b(R.id.view_title_text);
    }

    @Override // k.a.a.e.a
    public <T extends View> T b(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // The flag makes inflation run once, since bind helpers call onFinishInflate directly and
        // the framework may call it again.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.agreement_operation_contract_item_layout, this);
            viewBinder.a((a) this);
        }
        super.onFinishInflate();
    }
}
