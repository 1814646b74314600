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

public final class DhxxGroupView extends RemarkItemView implements a, b {
    public boolean alreadyInflated = false;
    public final c_2 viewNotifier = new c_2();

    public DhxxGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 临时替换当前通知器，注册本视图的视图变化监听
        c_2 previousNotifier = c_2.b;
        c_2.b = viewNotifier;
        c_2.a((b) this);
        c_2.b = previousNotifier;
    }

    @Override
    public void a(a views) {
        productNameText = (TextView) views.b(R.id.lblCPMC);
        remarkText = (TextView) views.b(R.id.lblBZ);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_dhxx_group, this);
            viewNotifier.a((a) this);
        }
        super.onFinishInflate();
    }
}
