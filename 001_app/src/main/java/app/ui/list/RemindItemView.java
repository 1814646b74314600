package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * 提醒信息列表项
 */
public final class RemindItemView extends LinearLayout implements a, b {
    public RelativeLayout terminalLayout;
    public TextView dateOneView;
    public TextView contentOneView;
    public TextView dateTwoView;
    public TextView contentTwoView;
    public RelativeLayout backstageLayout;
    public TextView dateView;
    public TextView contentView;
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    /**
     * Temporarily sets the static binder slot to this view's binder for registration, then
     * restores it. Other views under construction keep their own binders.
     */
    public RemindItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c_2 previousBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = previousBinder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void a(a v) {
        this.terminalLayout = (RelativeLayout) v.b(R.id.relativeLayout_remind_terminal);
        this.dateOneView = (TextView) v.b(R.id.textView_remind_dateOne);
        this.contentOneView = (TextView) v.b(R.id.textView_remind_contentOne);
        this.dateTwoView = (TextView) v.b(R.id.textView_remind_dateTwo);
        this.contentTwoView = (TextView) v.b(R.id.textView_remind_contentTwo);
        this.backstageLayout = (RelativeLayout) v.b(R.id.relativeLayout_remind_backstage);
        this.dateView = (TextView) v.b(R.id.textView_remind_date);
        this.contentView = (TextView) v.b(R.id.textView_remind_content);
    }

    //endregion
    @Override
    public void onFinishInflate() {
        // Inflates list_item_txxx once per view and binds afterwards, because the fields come from
        // the inflated children.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_txxx, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }

}
