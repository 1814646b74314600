/*
 * Builds a list item that inflates its layout and binds four text views and a
 * DelayBindRecyclerView into fields inherited from InspectionItemView. The constructor registers
 * the view with its own notifier and resolves two display colors. onFinishInflate then inflates
 * the layout once and fires that notifier, which runs onViewChanged to do the binding.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;


public final class AgreementDetailView extends InspectionItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier inflater = new OnViewChangedNotifier();

    public AgreementDetailView(Context context) {
        super(context);
        OnViewChangedNotifier oldBus = OnViewChangedNotifier.replaceNotifier(inflater);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // The normal and abnormal colors are resolved once in the constructor, before the current notifier is
        // restored. Later binding reuses them without looking up the resources again.
        this.normalColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.ddzt_green);
        this.qidColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.red);
        OnViewChangedNotifier.replaceNotifier(oldBus);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each id is looked up in the layout that onFinishInflate added to this view.
        this.recr = (TextView) viewFinder.internalFindViewById(R.id.tv_date);
        this.reha = (TextView) viewFinder.internalFindViewById(R.id.tv_jc_yhbz);
        this.cztext = (TextView) viewFinder.internalFindViewById(R.id.tv_jc_sfyc);
        this.bzText = (TextView) viewFinder.internalFindViewById(R.id.tv_ywy);
        this.archiveSummary = (DelayBindRecyclerView) viewFinder.internalFindViewById(R.id.dbrl_gdzcjczp);
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated twice. The notify comes after the inflate
        // so that onViewChanged can find the views.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.agreement_detail_xy_gdzcjc_item_sub_item_layout, this);
            this.inflater.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
