/*
 * A message list row for system information. onFinishInflate inflates list_item_system_information
 * once and fires the row's own notifier. onViewChanged then stores the row number, list name,
 * content and read-tag views in fields inherited from MessageItemView. Those fields stay null
 * until onFinishInflate has run.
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


public final class SystemInfoItemView extends MessageItemView implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier binder;
    public boolean inflated = false;

    /**
     * The binder registration temporarily swaps the static current notifier and restores it afterwards. Keep
     * the save, set, register and restore order.
     */
    public SystemInfoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.binder = new OnViewChangedNotifier();
        OnViewChangedNotifier p = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(p);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // An id missing from the layout leaves its field null; the assignments do not check for
        // it.
        this.indexText = (TextView) viewFinder.internalFindViewById(R.id.textView_rowNumber);
        this.typeNameText = (TextView) viewFinder.internalFindViewById(R.id.textView_listName);
        this.contentText = (TextView)viewFinder.internalFindViewById(R.id.textView_listContent);
        this.readFlag = (LinearLayout) viewFinder.internalFindViewById(R.id.linearLayout_read_tag);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public void onFinishInflate() {
        // The flag makes inflation and binding happen only on the first call.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_system_information, this);
            this.binder.notifyViewChanged((HasViews) this);
        }
        // super.onFinishInflate runs on every call, after the children exist.
        super.onFinishInflate();
    }
}
