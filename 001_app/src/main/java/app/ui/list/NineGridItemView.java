package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class NineGridItemView extends GridItemView
        implements a, b  {
    public boolean initialized = false;
    public final c_2 binder = new c_2();

    public NineGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 临时替换当前通知器,注册本视图后再还原
        c_2 __binder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = __binder;
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(this.getContext(), R.layout.list_item_nine_grid_new, this);
            binder.a((a)this);
        }
        super.onFinishInflate();
    }

    @Override
    public void a(a source) {
        titleView = ((TextView) source.b(R.id.tvListItem));
        iconView = ((ImageView) source.b(R.id.ivListItem));
        colorBar = ((LinearLayout) source.b(R.id.framelayout));
        subtitleView = ((SingleLineZoomTextView) source.b(R.id.tvInfo));
        arrowView = ((ImageView) source.b(R.id.igRed));
        View llSearch = source.b(R.id.llSearch);
        //SetOnClickListeners
        if(colorBar != null){
            colorBar.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    item.dispatchClick(item, 0);
                }
            });
        }
        if(llSearch != null){
            llSearch.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    item.dispatchClick(item, 1);
                }
            });
        }
    }
}
