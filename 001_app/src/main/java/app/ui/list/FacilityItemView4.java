/*
 * Builds the facility section of an agreement screen. The constructor hooks this view to its
 * private notifier, and onFinishInflate inflates the facility item layout once and notifies.
 * onViewChanged stores the recycler view and the title, hint and button text views in inherited
 * fields and wires the button to selectFacility. selectFacility opens an OrderListFragment seeded
 * with getClxy() on the host.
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

import app.customer.ui.OrderListFragment;


// 设施项
public final class FacilityItemView4 extends FixedAssetSection implements HasViews, OnViewChangedListener {

    public boolean injected = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    public FacilityItemView4(Context context){
        super(context);
        // 临时切换为本实例的通知器, 注册后恢复
        OnViewChangedNotifier ori = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(ori);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        recyclerView = (DelayBindRecyclerView)finder.internalFindViewById(R.id.item_facility_recyclerview);
        titleView = (TextView)finder.internalFindViewById(R.id.view_title_text);
        hintView = (TextView)finder.internalFindViewById(R.id.view_title_sub_text);
        selectButton = (TextView)finder.internalFindViewById(R.id.view_title_btn);
        // findViewById gives null when the inflated layout has no child with that id, so the click
        // listener is only attached when the button exists.
        if(selectButton!=null){
            selectButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    selectFacility();
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!injected) {
            injected = true;
            // 在此引用填充设施段的布局文件
            LinearLayout.inflate(this.getContext(), R.layout.agreement_operation_facility_item_layout, this);
            bus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    /**
     * Opens the fixed-asset picker on this agreement. The picker edits the agreement's asset
     * tables and hands the chosen rows back to the previous screen (message XZGDZC, "bean").
     */
    public void selectFacility() {
        OrderListFragment fragment = OrderListFragment.newInstance();
        // The fragment receives getClxy() as its pageCache before it is pushed onto host, and this
        // method keeps no reference to it afterwards.
        fragment.pageCache = getClxy();
        host.pushFragment(fragment, false);
    }
}
