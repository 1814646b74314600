package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Device list row binding a label and phone icon, both of which stay null if the layout lacks the
 * id.
 */
public final class DeviceChooseItemView extends SpinnerItemView2 implements a, b {

    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public DeviceChooseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The binder is swapped into the static slot only for registration and the previous one is
        // put back.
        c_2 saveBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = saveBinder;
    }

    @Override
    public void a(a finder) {
        labelText = finder.b(R.id.tvListItem);
        phoneIcon = finder.b(R.id.iv_phone);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation and binding happen once per instance.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.device_choose_list_item_simple, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
