package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Folder row. Only the name label is bound from list_item_folder.
 */
public final class FolderItemView extends FileItemView implements a, b {

    public boolean inited = false;
    public final c_2 injector = new c_2();
    {
        // register this view as listener while its own notifier is the current one
        c_2 top = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = top;
    }
    @Override
    public void a(a vf) {
        nameText = (TextView)vf.b(R.id.lblName);
    }

    @Override
    public <T extends View> T b(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // Inflate and bind just once. Repeated onFinishInflate calls only reach the superclass.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_folder, this);
            this.injector.a((a) this);
        }
        super.onFinishInflate();
    }

    public FolderItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
