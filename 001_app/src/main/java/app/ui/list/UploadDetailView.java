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

public final class UploadDetailView extends CustomerAmountItemView implements a, b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public UploadDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The shared static binder is swapped in only while this view registers, and then the
        // previous one is restored. This keeps the static pointer unchanged for other views.
        final c_2 oldInstance = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = oldInstance;
    }

    @Override
    public void a(a finder) {
        this.nameText = (TextView) finder.b(R.id.lblName);
        this.amountText = (TextView) finder.b(R.id.lblUploadNum);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    /**
     * The inflated flag ensures the layout is added and bound only once, because bind methods also
     * call onFinishInflate directly.
     */
    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_upload_detail, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
