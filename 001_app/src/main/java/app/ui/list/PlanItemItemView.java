/*
 * Inflates the plan item layout into a SalesLineItemView and binds the product name, the big,
 * medium and small quantity edits with their labels, the price edit with its unit label, and the
 * amount edit. The constructor registers the view on its own notifier. The first onFinishInflate
 * inflates and fires it, so onViewChanged runs once with the children present. onViewChanged also
 * hooks the close button to a delete confirmation.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.dialog.ConfirmDialog;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlanItemItemView extends SalesLineItemView
        implements HasViews, OnViewChangedListener {

    public boolean initialized = false;

    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();


    /**
     * The notifier swap makes registerOnViewChangedListener add this view to viewBinder rather
     * than to whichever notifier was active. The old notifier is restored afterwards.
     */
    public PlanItemItemView(Context context) {
        super(context);

        OnViewChangedNotifier $viewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier($viewBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.productNameView =
                (TextView) finder.internalFindViewById(R.id.item_planItemItem_name_text);
        this.dslEdit =
                (EditText) finder.internalFindViewById(R.id.item_planItemItem_big_text);
        this.dslLabel =
                (TextView) finder.internalFindViewById(R.id.item_planItemItem_big_hint);
        this.zslEdit =
                (EditText) finder.internalFindViewById(R.id.item_planItemItem_medium_text);
        this.zslLabel =
                (TextView) finder.internalFindViewById(R.id.item_planItemItem_medium_hint);
        this.xslEdit =
                (EditText) finder.internalFindViewById(R.id.item_planItemItem_small_text);
        this.xslLabel =
                (TextView) finder.internalFindViewById(R.id.item_planItemItem_small_hint);
        this.priceEdit =
                (EditText) finder.internalFindViewById(R.id.item_planItemItem_price_text);
        this.unitLabel =
                (TextView) finder.internalFindViewById(R.id.item_planItemItem_price_hint);
        this.amountEdit =
                (EditTextDelayOnChanged) finder.internalFindViewById(R.id.item_planItemItem_amount_text);

        // The close view is looked up without a cast and used only if the layout contains it, so a
        // layout without a close button still binds.
        View viewSO = finder.internalFindViewById(R.id.item_planItemItem_close);
        if (viewSO != null) {
            viewSO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesLineItemView itemView = PlanItemItemView.this;
                    ConfirmDialog dialog;
                    if (itemView != null) {
                        // The dialog is built on the inherited host. It names the product from
                        // productNameView and offers "删除" to delete or "再想想" to keep.
                        dialog = new app.ui.dialog.ConfirmDialog(itemView.host);
                        dialog.confirmText = "删除";
                        dialog.cancelText = "再想想";
                        dialog.titleText = "询问?";
                        dialog.messageText = String.format("您确定要删除【%s】?", itemView.productNameView.getText().toString());
                        dialog.listener = confirmed ->
                        {
                            // The dialog's answer is passed unchanged to removeSelectedRow, which
                            // receives false as well as true.
                            itemView.removeSelectedRow(confirmed);
                        };

                        dialog.show();
                    } else throw null;
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The initialized flag keeps the layout from being inflated twice if onFinishInflate is
        // called again.
        if (!this.initialized) {
            this.initialized = true;
            RelativeLayout.inflate(getContext(), R.layout.list_item_agreement_operation_plan_item_item_item, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
