package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class ImageItemView2 extends ImageItemView
        implements a, b {
    public boolean initialized = false;
    public final c_2 binder = new c_2();


    public ImageItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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

            inflate(this.getContext(), R.layout.list_item_gdzc_image, this);
            binder.a((a)this);
        }

        super.onFinishInflate();
    }

    @Override
    public void a(a source) {
        thumbnail = (ImageView) source.b(R.id.iv_image);
        playIcon = (ImageView) source.b(R.id.iv_video_image);
    }
}
