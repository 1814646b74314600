/*
 * Device-choice list row that inflates its layout into itself once and binds its text and icon
 * fields through the AndroidAnnotations view-changed notifier. The constructor registers the view
 * with its own binder. The first onFinishInflate then inflates the layout and fires that binder,
 * which calls onViewChanged to look up the children.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class DeviceChooseItemView extends SpinnerItemView2 implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public DeviceChooseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // replaceNotifier returns the notifier that was current, so the registration lands on this
        // view's binder and the previous one is restored afterwards.
        OnViewChangedNotifier saveBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saveBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // findViewById returns null for an id missing from the layout, which leaves the field
        // null.
        tvText = finder.internalFindViewById(R.id.tvListItem);
        ivIcon = finder.internalFindViewById(R.id.iv_phone);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag keeps inflation and binding to a single run, even when onFinishInflate
        // is called more than once.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.device_choose_list_item_simple, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
