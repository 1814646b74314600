package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Plan product row with big, medium and small quantity fields and a close button that asks for
 * confirmation before deleting.
 */
public final class PlanSubItemView extends ProductQuantityView implements a, b {

    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public PlanSubItemView(Context context) {
        super(context);
        // The static binder is swapped only for registration and then restored for other views.
        c_2 saveBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = saveBinder;
    }

    @Override
    public void a(a finder) {
        productNameView = finder.b(R.id.item_planItemItem_name_text);
        bigText = finder.b(R.id.item_planItemItem_big_text);
        bigHint = finder.b(R.id.item_planItemItem_big_hint);
        mediumText = finder.b(R.id.item_planItemItem_medium_text);
        mediumHint = finder.b(R.id.item_planItemItem_medium_hint);
        smallText = finder.b(R.id.item_planItemItem_small_text);
        smallHint = finder.b(R.id.item_planItemItem_small_hint);
        priceText = finder.b(R.id.item_planItemItem_price_text);
        View close = finder.b(R.id.item_planItemItem_close);
        if (close != null) {
            // The dialog text uses the product name at the moment of the click, and the user's
            // answer is passed straight to removeRecord.
            close.setOnClickListener((v) -> {
                ConfirmDialog dialog = new ConfirmDialog(host);
                dialog.confirmText = "删除";
                dialog.cancelText = "再想想";
                dialog.title = "询问?";
                dialog.message = String.format("您确定要删除【%s】?", productNameView.getText().toString());
                dialog.listener = confirmed -> removeRecord(confirmed);
                dialog.show();
            });
        }
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag stops the layout being inflated and bound twice.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_operation_plan_item_cp_item, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
