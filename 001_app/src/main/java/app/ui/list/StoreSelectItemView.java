/*
 * Row view built on SelectProductItemView4 whose only bound view is the name label from
 * list_item_dialog_select_store. Construction registers the row with its own notifier. The first
 * onFinishInflate inflates the layout and fires that notifier, so onViewChanged sets nameText
 * before the parent's onFinishInflate runs.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class StoreSelectItemView extends SelectProductItemView4
        implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public boolean inflated = false;

    public StoreSelectItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // injector is already initialized here, since field initializers run once super returns.
        // The previous current notifier is restored right after registering.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.nameText = ((TextView) finder.internalFindViewById(R.id.tv_ckmc));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_dialog_select_store, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
