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

/**
 * List row for a system message. It shows the index, the type name, the content and a read marker.
 */
public final class SystemInfoItemView extends MessageItemView implements a, b {
    public final c_2 binder;
    public boolean inflated = false;

    /**
     * The binder registration temporarily swaps the static c_2.b and restores it afterwards. Keep
     * the save, set, register and restore order.
     */
    public SystemInfoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.binder = new c_2();
        c_2 p = c_2.b;
        c_2.b = this.binder;
        c_2.a((b) this);
        c_2.b = p;
    }

    @Override
    public void a(a viewFinder) {
        this.indexText = (TextView) viewFinder.b(R.id.textView_rowNumber);
        this.typeNameText = (TextView) viewFinder.b(R.id.textView_listName);
        this.contentText = (TextView)viewFinder.b(R.id.textView_listContent);
        this.readFlag = (LinearLayout) viewFinder.b(R.id.linearLayout_read_tag);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    /**
     * Inflates the layout only once, and then binds the views that were just added.
     */
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_system_information, this);
            this.binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
