package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class SelectProductCategoryItemView
extends CategoryItemRow
implements a, b {

    public SelectProductCategoryItemView(Context context) {
        super(context);
        // 临时替换当前通知器，注册本视图后恢复
        c_2 previousNotifier = c_2.b;
        // Field initialisers have already run at this point, so viewInjector is set. The static
        // notifier is swapped so registration goes to this view's injector, and the previous one
        // is then put back.
        c_2.b = viewInjector;
        c_2.a((b) this);
        c_2.b = previousNotifier;
    }

    public final c_2 viewInjector = new c_2();
    public boolean inflated = false;

    @Override
    public <T extends View> T b(int viewId) {
        // Unchecked cast; the caller's expected type must match the view with that id.
        return (T) this.findViewById(viewId);
    }

    @Override
    public void a(a viewFinder) {
        nameView = viewFinder.b(R.id.textProductName);
        countView = viewFinder.b(R.id.textProductNumber);
        tipView = viewFinder.b(R.id.tv_tip);
        clickView = viewFinder.b(R.id.tv_Expandable);
    }

    @Override
    public void onFinishInflate() {

        // The flag stops a second inflation, because bind calls this method directly and it may
        // also be called again.
        if(!this.inflated){
            this.inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_select_product_category_kcpd, this);
            viewInjector.a((a) this);
        }
        super.onFinishInflate();
    }
}
