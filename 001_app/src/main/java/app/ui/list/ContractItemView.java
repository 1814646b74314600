package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * A photo thumbnail in the contract item list. The fields it fills and the notifyDelete handling
 * are in PhotoThumbItem.
 */
public final class ContractItemView extends PhotoThumbItem implements a, b {
    public boolean inflated = false;
    public final c_2 viewInjector = new c_2();

    public ContractItemView(Context context) {
        super(context);
        // c_2.b is swapped for this view's injector only around the c_2.a call, then restored for
        // other views.
        c_2 boundBus = c_2.b;
        c_2.b = viewInjector;
        c_2.a((b) this);
        c_2.b = boundBus;
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding run once, however often onFinishInflate is called.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_operation_contract_item, this);
            viewInjector.a((a) this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void a(a finder) {
        switchView = finder.b(R.id.item_contractItem_image);
        extensionBadge = finder.b(R.id.item_contractItem_video_image);
        // The view with the delete-image id is stored as thumbView and gets the delete
        // confirmation. A missing view means no delete action.
        thumbView = (ImageView) finder.b(R.id.item_contractItem_delete_image);
        if (thumbView != null) {
            thumbView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoThumbItem photoThumbItem = ContractItemView.this;

                    ConfirmDialog dialog = new ConfirmDialog(photoThumbItem.uploader);
                    dialog.positiveText = "删除";
                    dialog.negativeText = "再想想";
                    dialog.titleText = "询问?";
                    dialog.messageText = "您确定要删除这张图片?";
                    // The dialog's answer is passed straight to notifyDelete, whichever button was
                    // pressed.
                    dialog.callback = value -> photoThumbItem.notifyDelete(value);
                    dialog.show();
                }
            });
        }
    }
}
