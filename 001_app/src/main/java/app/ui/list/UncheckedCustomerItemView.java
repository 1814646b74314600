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

public final class UncheckedCustomerItemView extends UncheckedCustomerBase implements a, b {
    public boolean alreadyInflated = false;
    public final c_2 viewNotifier = new c_2();

     public UncheckedCustomerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 临时替换当前通知器，注册本视图的视图变化监听
        c_2 previousNotifier = c_2.b;
        c_2.b = this.viewNotifier;
        c_2.a((b) this);
        c_2.b = previousNotifier;
    }

    @Override
    public void a(a views) {
        codeText = (TextView) views.b(R.id.lblHH);
        customerNameText = (TextView) views.b(R.id.lblKHMC);
        shopCustomerText = (TextView) views.b(R.id.lblSPKH);
        contactText = (TextView) views.b(R.id.lblLXR);
        phoneText = (TextView) views.b(R.id.lblDH);
        customerCodeText = (TextView) views.b(R.id.lblKHBH);
        addressText = (TextView) views.b(R.id.lblXXDZ);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_unchek_custoner_list, this);
            viewNotifier.a((a) this);
        }
        super.onFinishInflate();
    }
}
