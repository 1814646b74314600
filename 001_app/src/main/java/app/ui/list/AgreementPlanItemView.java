package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class AgreementPlanItemView extends ReturnPlanView2 implements a, b {

    public AgreementPlanItemView(Context context){
        super(context);
        // register this view with the binder while it is the current notifier
        c_2 previous = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = previous;
    }

    public boolean inflated = false;
    @Override
    public void onFinishInflate() {
        // The flag prevents a second inflate adding duplicate children.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.agreement_operation_plan_item_layout, this);
            // The views bound here, including the optional title button, exist only after inflate.
            binder.a((a) this);
        }

        super.onFinishInflate();
    }

    public final c_2 binder = new c_2();

    @Override
    public void a(a finder) {

        recyclerView = (DelayBindRecyclerView) finder.b(R.id.plan_item_recyclerview);
        titleView = (TextView) finder.b(R.id.view_title_text);
        titleButton = (TextView) finder.b(R.id.view_title_btn);

    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

}
