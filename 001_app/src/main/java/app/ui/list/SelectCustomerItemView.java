/*
 * Customer list item that inflates its own layout once and fills its inherited view fields through
 * an AndroidAnnotations view-change notifier. The constructor registers the item as a listener on
 * its own binder; onFinishInflate inflates list_item_select_customer on the first call and then
 * notifies the binder, which calls onViewChanged to look up each child view by id.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectCustomerItemView extends CustomerItemView
        implements HasViews, OnViewChangedListener {
    public boolean initialized = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SelectCustomerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 临时切换当前通知器，把本视图注册为视图绑定回调
        OnViewChangedNotifier oldBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(oldBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.nameView = finder.internalFindViewById(R.id.tvName);
        this.addressView = finder.internalFindViewById(R.id.txtXXDZ);
        this.distanceView = finder.internalFindViewById(R.id.tvDistance);
        this.countView = finder.internalFindViewById(R.id.txtLineNo);
        this.visitView = finder.internalFindViewById(R.id.txtBF);
        this.flagView = finder.internalFindViewById(R.id.iv_pzt_flag);
        this.avatarView = finder.internalFindViewById(R.id.imageView_customer_photo);
        this.vipView = finder.internalFindViewById(R.id.iv_weixin_bind);
        this.titleView = finder.internalFindViewById(R.id.tv_customer_contacts);
        this.subtitleView = finder.internalFindViewById(R.id.tv_phone);
        this.typeView = finder.internalFindViewById(R.id.tv_customer_sales_history_money_label);
        this.extraView = finder.internalFindViewById(R.id.tv_customer_sales_history_money);
        this.tagView = finder.internalFindViewById(R.id.tv_customer_sales_history_info);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
    @Override
    public void onFinishInflate() {
        // The flag prevents a second call from inflating the layout again and adding duplicate
        // children.
        if (!initialized) {
            this.initialized = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_select_customer, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
