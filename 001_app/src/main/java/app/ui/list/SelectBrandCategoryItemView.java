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
 * 品牌列表项
 */
public final class SelectBrandCategoryItemView extends PromotionRowView implements a, b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    /**
     * Swaps the shared static binder slot so that registration targets this instance's binder,
     * then restores it. Leaving it set would redirect other views' registrations.
     */
    public SelectBrandCategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c_2 previousBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = previousBinder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void a(a v) {
        this.nameText = (TextView) v.b(R.id.textView_brandName);
        this.quantityText = (TextView) v.b(R.id.tv_debt_amount);
        this.quantityLayout = (LinearLayout) v.b(R.id.ll_debt);
        this.receivedText = (TextView) v.b(R.id.tv_debt_charge);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        // The inflated flag keeps the layout from being added twice. Binding must come after
        // inflate, because findViewById searches the new children.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_brand_category, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }

}
