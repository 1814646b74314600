/*
 * Binds an agreement detail item into the view fields declared by AgreementDetailView2. The
 * constructor registers this view as the listener of its own binder. onFinishInflate then inflates
 * the item layout into the view and fires binder, which calls onViewChanged to look up each child
 * by id and store it in a field. All those fields are set before super.onFinishInflate runs.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;


// 协议信息视图2。
public final class AgreementInfoView
    extends AgreementDetailView2
    implements HasViews, OnViewChangedListener
{
    /**
     * Guards against inflating the layout a second time if onFinishInflate is called again; it is
     * set before the inflate call.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public AgreementInfoView(Context context) {
        super(context);
        // 临时替换当前通知器以注册本视图，然后恢复原通知器。
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen only on the first call; any later call goes straight to
        // super.
        if (!this.inflated) {
            this.inflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.agreement_detail_xy_info_item_layout, this);
            // Fires onViewChanged through the listener registered in the constructor, so fields
            // are assigned only once the inflated children exist.
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews caller) {
        // Each lookup yields null if the inflated layout has no such id, and the cast passes that
        // null through to the field.
        this.titleView = (TextView) caller.internalFindViewById(R.id.info_name_text);
        this.subtitleView = (TextView) caller.internalFindViewById(R.id.info_number_text);
        this.dateRangeView = (TextView) caller.internalFindViewById(R.id.info_time_text);
        this.priceView = (TextView) caller.internalFindViewById(R.id.info_price_text);
        this.countView = (TextView) caller.internalFindViewById(R.id.info_num_text);
        this.dateView = (TextView) caller.internalFindViewById(R.id.info_remark_text);
        this.statusTextView = (TextView) caller.internalFindViewById(R.id.info_fh_remark_text);
        this.rateView = (TextView) caller.internalFindViewById(R.id.info_xt_remark_text);
        this.imagesList = (DelayBindRecyclerView) caller.internalFindViewById(R.id.info_constract_recyclerview);
        this.remarkView = (TextView) caller.internalFindViewById(R.id.info_product_text);
        this.headerLabel = (TextView) caller.internalFindViewById(R.id.view_title_text);
        this.amountView = (TextView) caller.internalFindViewById(R.id.info_cash_text);
        this.profitView = (TextView) caller.internalFindViewById(R.id.info_cjsj_text);
        this.typeView = (TextView) caller.internalFindViewById(R.id.info_ywy_text);
        this.noteView = (TextView) caller.internalFindViewById(R.id.info_shr_text);
        this.reviewStatusView = (TextView) caller.internalFindViewById(R.id.info_sfsh_text);
    }

    @SuppressWarnings({"all"})
    @Override
    public <T extends View> T internalFindViewById(int i) {
        // Unchecked cast to whatever type the caller assigns to; an id of the wrong view type
        // fails with ClassCastException at the caller, not here.
        return (T) findViewById(i);
    }
}
