/*
 * Product row of an agreement plan that binds the inherited product name, the big, middle and
 * small quantity fields with their unit labels, and the amount field. Its close view asks for
 * confirmation before removing the record. The constructor registers the view with its own
 * notifier. The first onFinishInflate inflates the layout and fires that notifier, which runs
 * onViewChanged.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;


public final class PlanSubItemView extends ProductQuantityView implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public PlanSubItemView(Context context) {
        super(context);
        OnViewChangedNotifier saveBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saveBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        productNameView = finder.internalFindViewById(R.id.item_planItemItem_name_text);
        bigQuantityEdit = finder.internalFindViewById(R.id.item_planItemItem_big_text);
        bigUnitLabel = finder.internalFindViewById(R.id.item_planItemItem_big_hint);
        middleQuantityEdit = finder.internalFindViewById(R.id.item_planItemItem_medium_text);
        middleUnitLabel = finder.internalFindViewById(R.id.item_planItemItem_medium_hint);
        smallQuantityEdit = finder.internalFindViewById(R.id.item_planItemItem_small_text);
        smallUnitLabel = finder.internalFindViewById(R.id.item_planItemItem_small_hint);
        amountEdit = finder.internalFindViewById(R.id.item_planItemItem_price_text);
        // close is kept as a local rather than a field because only its click listener needs it.
        View close = finder.internalFindViewById(R.id.item_planItemItem_close);
        if (close != null) {
            // The dialog is built against the inherited host and names the product shown in
            // productNameView at the moment of the click.
            close.setOnClickListener((v) -> {
                ConfirmDialog dialog = new ConfirmDialog(host);
                dialog.confirmText = "删除";
                dialog.cancelText = "再想想";
                dialog.title = "询问?";
                dialog.message = String.format("您确定要删除【%s】?", productNameView.getText().toString());
                // The answer goes straight to removeRecord, so it is called on confirm and on
                // cancel alike and receives the flag for both.
                dialog.listener = confirmed -> removeRecord(confirmed);
                dialog.show();
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen once; later calls only reach the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_operation_plan_item_cp_item, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
