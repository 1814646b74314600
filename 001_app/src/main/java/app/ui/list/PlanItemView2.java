package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Plan row holding a date and a nested RecyclerView, inflated once on the first onFinishInflate.
 */
public final class PlanItemView2 extends YearMonthReportView implements a, b {

    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public PlanItemView2(Context context) {
        super(context);
        // The static binder slot is borrowed only for registration and then restored.
        c_2 saveBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = saveBinder;
    }

    @Override
    public void a(a finder) {
        dateText = finder.b(R.id.item_planItem_date_text);
        itemRecyclerView = finder.b(R.id.item_planItem_recyclerview);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding run once even if onFinishInflate is called again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_detail_fhjh_item_item, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
