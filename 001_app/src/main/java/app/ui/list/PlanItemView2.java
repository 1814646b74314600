/*
 * Year-month plan list row that inflates its layout into itself once and binds a title text and a
 * nested RecyclerView from it. Registration with its own notifier happens in the constructor. The
 * first onFinishInflate inflates the layout and fires the notifier, which calls onViewChanged.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class PlanItemView2 extends YearMonthReportView implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public PlanItemView2(Context context) {
        super(context);
        // The static current notifier is switched to this view's binder only for registration and
        // then put back.
        OnViewChangedNotifier saveBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saveBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // tvTitle takes the date text view and rvList the nested list, and either stays null if
        // the layout lacks that id.
        tvTitle = finder.internalFindViewById(R.id.item_planItem_date_text);
        rvList = finder.internalFindViewById(R.id.item_planItem_recyclerview);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag limits inflation and binding to the first call.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_detail_fhjh_item_item, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
