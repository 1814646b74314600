package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Item view for an agreement query row. The view fields are found once the layout has been
 * inflated.
 */
public final class AgreementQueryItemView extends AgreementItemView implements a, b {

    public boolean inflated = false;
    public final c_2 eventBus;

    public AgreementQueryItemView(Context context) {
        super(context);

        // c_2.b is swapped to this view's own bus only while registering, then restored. The swap
        // keeps this registration out of any other view's bus.
        eventBus = new c_2();
        c_2 previousBus = c_2.b;
        c_2.b = eventBus;
        c_2.a((b) this);
        c_2.b = previousBus;
    }

    @Override
    public void a(a finder) {
        this.nameView = ((TextView) finder.b(R.id.item_agreementQuery_title));
        this.dateView = ((TextView) finder.b(R.id.item_agreementQuery_start));
        this.codeView = ((TextView) finder.b(R.id.item_agreementQuery_number));
        this.salesmanView = ((TextView) finder.b(R.id.item_agreementQuery_name));
        this.amountView = ((TextView) finder.b(R.id.item_agreementQuery_ze));
        this.balanceView = ((TextView) finder.b(R.id.item_agreementQuery_yfh));
        this.statusView = ((TextView) finder.b(R.id.item_agreementQuery_status));
        this.remarkView = ((TextView) finder.b(R.id.item_agreementQuery_remark));
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    /**
     * The inflated flag makes repeat calls skip inflating and finding views again. The super call
     * still runs on every call.
     */
    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_query, this);
            this.eventBus.a((a) this);
        }
        super.onFinishInflate();
    }
}
