/*
 * Reminder list item that inflates list_item_txxx into itself once and binds two layout groups
 * from it through an androidannotations notifier. One group holds two date and content pairs, and
 * the other holds a single pair. The constructor registers the view with its own binder, and
 * onFinishInflate inflates the layout and fires that binder, which calls onViewChanged to fill the
 * fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


/**
 * 提醒信息列表项
 */
public final class RemindItemView extends LinearLayout implements HasViews, OnViewChangedListener {
    /**
     * These fields stay null until onViewChanged runs, and any id missing from the layout leaves
     * its field null.
     */
    public RelativeLayout terminalLayout;
    public TextView dateOneView;
    public TextView contentOneView;
    public TextView dateTwoView;
    public TextView contentTwoView;
    public RelativeLayout backstageLayout;
    public TextView dateView;
    public TextView contentView;
    /**
     * Keeps a repeated onFinishInflate from inflating a second copy of the layout.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public RemindItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Swaps this view's binder into the static current slot only long enough to register, then
        // restores the previous one so the registration cannot land in another view's binder.
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void onViewChanged(HasViews v) {
        this.terminalLayout = (RelativeLayout) v.internalFindViewById(R.id.relativeLayout_remind_terminal);
        this.dateOneView = (TextView) v.internalFindViewById(R.id.textView_remind_dateOne);
        this.contentOneView = (TextView) v.internalFindViewById(R.id.textView_remind_contentOne);
        this.dateTwoView = (TextView) v.internalFindViewById(R.id.textView_remind_dateTwo);
        this.contentTwoView = (TextView) v.internalFindViewById(R.id.textView_remind_contentTwo);
        this.backstageLayout = (RelativeLayout) v.internalFindViewById(R.id.relativeLayout_remind_backstage);
        this.dateView = (TextView) v.internalFindViewById(R.id.textView_remind_date);
        this.contentView = (TextView) v.internalFindViewById(R.id.textView_remind_content);
    }

    //endregion
    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_txxx, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

}
