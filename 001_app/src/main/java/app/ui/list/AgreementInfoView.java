package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

// 协议信息视图2。
public final class AgreementInfoView
    extends AgreementDetailView2
    implements a, b
{
    /**
     * Set once the layout has been inflated, which guards against a second inflate-and-bind.
     */
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public AgreementInfoView(Context context) {
        super(context);
        // 临时替换当前通知器以注册本视图，然后恢复原通知器。
        c_2 previousNotifier = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = previousNotifier;
    }

    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            // The child views are bound right after inflating and before super.onFinishInflate, so
            // the superclass sees the fields already filled.
            LinearLayout.inflate(this.getContext(), R.layout.agreement_detail_xy_info_item_layout, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void a(a caller) {
        this.titleView = (TextView) caller.b(R.id.info_name_text);
        this.subtitleView = (TextView) caller.b(R.id.info_number_text);
        this.dateRangeView = (TextView) caller.b(R.id.info_time_text);
        this.amountView = (TextView) caller.b(R.id.info_price_text);
        this.numView = (TextView) caller.b(R.id.info_num_text);
        this.remarkView = (TextView) caller.b(R.id.info_remark_text);
        this.fhRemarkView = (TextView) caller.b(R.id.info_fh_remark_text);
        this.xtRemarkView = (TextView) caller.b(R.id.info_xt_remark_text);
        this.contractRecyclerView = (DelayBindRecyclerView) caller.b(R.id.info_constract_recyclerview);
        this.productView = (TextView) caller.b(R.id.info_product_text);
        this.viewTitleView = (TextView) caller.b(R.id.view_title_text);
        this.cashView = (TextView) caller.b(R.id.info_cash_text);
        this.cjsjView = (TextView) caller.b(R.id.info_cjsj_text);
        this.ywyView = (TextView) caller.b(R.id.info_ywy_text);
        this.shrView = (TextView) caller.b(R.id.info_shr_text);
        this.sfshView = (TextView) caller.b(R.id.info_sfsh_text);
    }

    @SuppressWarnings({"all"})
    @Override
    public <T extends View> T b(int i) {
        return (T) findViewById(i);
    }
}
