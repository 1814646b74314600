package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

 public final class AssetCategoryTwoView extends PromotionItemView9
        implements a, b
    {

        public AssetCategoryTwoView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            c_2 previousBinder = c_2.b;
            c_2.b = this.injector;
            c_2.a((b) this);
            c_2.b = previousBinder;
        }

        @Override
        public void a(a finder)
        {
            this.nameText = (TextView)finder.b(R.id.asset_categoryTwo_productName);
            this.countText = (TextView)finder.b(R.id.asset_categoryTwo_productNumber);
            this.tipText = (TextView)finder.b(R.id.asset_categoryTwo_tip);
        }

        @Override
        public <T extends View> T b(int id) {
            return (T) this.findViewById(id);
        }

        @Override
        public void onFinishInflate()
        {
            if (!this.inflated) {
                this.inflated = true;
                inflate(this.getContext(), R.layout.list_item_asset_category_two, this);
                this.injector.a((a) this);
            }
            super.onFinishInflate();
        }

        public boolean inflated = false;
        public final c_2 injector = new c_2();
    }
