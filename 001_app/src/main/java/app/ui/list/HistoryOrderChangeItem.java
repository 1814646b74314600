package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Row view for one entry in the order-change history. It only binds the five text fields.
 */
public final class HistoryOrderChangeItem extends BaseHistoryOrderChangeItem implements a, b {

    public boolean alreadyInflated = false;
    public final c_2 notifier = new c_2();

    /**
     * The guard makes repeated onFinishInflate calls inflate and bind only once.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_history_order_change_details, this);
            notifier.a((a) this);
        }
        super.onFinishInflate();
    }

    /**
     * The static field is restored after registration, so other views keep the notifier they had
     * before.
     */
    public HistoryOrderChangeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // register with this view's own notifier, then restore the previous one
        c_2 previousNotifier = c_2.b;
        c_2.b = notifier;
        c_2.a((b) this);
        c_2.b = previousNotifier;
    }
    @Override
    public <T extends View> T b(int i) {
        return (T) findViewById(i);
    }

    /**
     * Plain field binding. A missing id leaves its field null.
     */
    @Override
    public void a(a view) {
        tvOrderNo = ((TextView) view.b(R.id.textView_history_order_change_number));
        tvDate = ((TextView) view.b(R.id.textView_history_oder_change_date));
        tvReturnGoods = ((TextView) view.b(R.id.textView_history_order_change_backGoods));
        tvRemark = ((TextView) view.b(R.id.textView_history_order_change_remark));
        tvState = ((TextView) view.b(R.id.textView_history_order_change_tip));
    }
}
