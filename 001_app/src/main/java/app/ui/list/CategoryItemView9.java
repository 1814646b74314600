package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class CategoryItemView9 extends CategoryItemView8 implements a, b {
    /**
     * Set on first onFinishInflate so the layout is inflated and bound only once.
     */
    public boolean inflated = false;
    public final c_2 bus = new c_2();

    public CategoryItemView9(Context context){
        super(context);
        // Registers on this instance's own bus by briefly swapping the shared static one, then
        // restoring it.
        c_2 ori = c_2.b;
        c_2.b = this.bus;
        c_2.a((b) this);
        c_2.b = ori;
    }

    @Override
    public void a(a holder) {
        categoryName = (TextView)holder.b(R.id.item_category_name);
        countView = (TextView)holder.b(R.id.item_category_number);
        tipView = (TextView)holder.b(R.id.item_category_tip);
        clickTarget = (TextView)holder.b(R.id.item_category_arrow);
    }

    @Override
    public <T extends View> T b(int holder) {
        return this.findViewById(holder);
    }

    /**
     * Inflates the category layout and binds its views on the first call only, then always defers
     * to the superclass.
     */
    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.list_item_asset_category, this);
            this.bus.a((a)this);
        }
        super.onFinishInflate();
    }
}
