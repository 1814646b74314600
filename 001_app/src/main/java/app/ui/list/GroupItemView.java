package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class GroupItemView extends UploadDataItemView6 implements a, b {
    public boolean inflated = false;
    public final c_2 viewState = new c_2();

    public GroupItemView(Context context, AttributeSet p_attrs, int p_styleRecId) {
        super(context, p_attrs, p_styleRecId);
        // Register this view with its own notifier, then restore the previous one.
        c_2 __finder = c_2.b;
        c_2.b = viewState;
        c_2.a((b) this);
        c_2.b = __finder;
    }

    @Override
    public void a(a finder) {
        this.nameView = finder.b(R.id.lblPPMC);

        this.amountView = finder.b(R.id.lblYSK);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_khye_group, this);
            viewState.a((a) this);
        }
        super.onFinishInflate();
    }
}
