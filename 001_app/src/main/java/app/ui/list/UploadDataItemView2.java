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

//list_item_upload_data布局
//动态加载XML布局并绑定控件
public final class UploadDataItemView2 extends UploadDetailItem implements a, b {
    public boolean inflated = false;
    public final c_2 bus = new c_2();

    /**
     * c_2.b is swapped to this view's bus for the registration call, then restored.
     */
    public UploadDataItemView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c_2 original = c_2.b;
        c_2.b = bus;
        c_2.a((b) this);
        c_2.b = original;

    }

    @Override
    public void onFinishInflate() {
        // The inflated flag stops the layout from being inflated twice when onFinishInflate is
        // called directly after construction.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_upload_data, this);
            bus.a((a) this);
        }
        super.onFinishInflate();

    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void a(a root) {
        nameText = (TextView) root.b(R.id.lblName);
        uploadNumText = (TextView) root.b(R.id.lblUploadNum);
    }
}
