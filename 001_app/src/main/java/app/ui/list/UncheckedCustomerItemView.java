/*
 * A customer list row that inflates list_item_unchek_custoner_list into itself and binds seven
 * inherited text fields from it. The constructor registers the view on its own viewNotifier.
 * onFinishInflate inflates the layout once and fires that notifier, so onViewChanged fills the
 * fields only after the layout exists.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class UncheckedCustomerItemView extends CustomerRowView2 implements HasViews, OnViewChangedListener {
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

     public UncheckedCustomerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 临时替换当前通知器，注册本视图的视图变化监听
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Putting the previous notifier back keeps this registration on the view's own
        // viewNotifier and leaves the surrounding notifier unchanged.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        // Each field is looked up by its layout id, and an id missing from the layout leaves that
        // field null.
        selectBox = (TextView) views.internalFindViewById(R.id.lblHH);
        customerName = (TextView) views.internalFindViewById(R.id.lblKHMC);
        contactName = (TextView) views.internalFindViewById(R.id.lblSPKH);
        statusText = (TextView) views.internalFindViewById(R.id.lblLXR);
        phoneText = (TextView) views.internalFindViewById(R.id.lblDH);
        customerCode = (TextView) views.internalFindViewById(R.id.lblKHBH);
        addressText = (TextView) views.internalFindViewById(R.id.lblXXDZ);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs only on the first call, so the row's children are never added twice.
        // Notifying after inflating lets onViewChanged find all seven views.
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_unchek_custoner_list, this);
            viewNotifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
