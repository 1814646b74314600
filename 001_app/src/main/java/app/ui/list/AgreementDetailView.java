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
 * Detail row for one inspection entry, with date, remark, status, inspector and images.
 */
public final class AgreementDetailView extends InspectionItemView implements a, b {
    public boolean inflated = false;
    public final c_2 inflater = new c_2();

    public AgreementDetailView(Context context) {
        super(context);
        c_2 oldBus = c_2.b;
        c_2.b = inflater;
        c_2.a((b) this);
        // The normal and abnormal colors are resolved once in the constructor, before c_2.b is
        // restored. Later binding reuses them without looking up the resources again.
        this.normalColor = d.g.e.a.a(getContext(), R.color.ddzt_green);
        this.abnormalColor = d.g.e.a.a(getContext(), R.color.red);
        c_2.b = oldBus;
    }

    @Override
    public void a(a viewFinder) {
        this.dateText = (TextView) viewFinder.b(R.id.tv_date);
        this.remarkText = (TextView) viewFinder.b(R.id.tv_jc_yhbz);
        this.checkStatusText = (TextView) viewFinder.b(R.id.tv_jc_sfyc);
        this.inspectorText = (TextView) viewFinder.b(R.id.tv_ywy);
        this.imageRecycler = (DelayBindRecyclerView) viewFinder.b(R.id.dbrl_gdzcjczp);
    }

    @Override // k.a.a.e.a
    public <T extends View> T b(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.agreement_detail_xy_gdzcjc_item_sub_item_layout, this);
            this.inflater.a((a) this);
        }
        super.onFinishInflate();
    }
}
