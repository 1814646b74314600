package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Contract image item. Its two image fields are filled from list_item_customer_promotion_wqjc
 * after inflation.
 */
public final class ContractMediaView extends UploadFileItemView implements a, b {

    public boolean inited = false;
    public final c_2 injector = new c_2();
    {
        // register this view as listener while its own notifier is the current one
        c_2 top = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = top;
    }
    @Override
    public void a(a vf) {
        imageView = (ImageView) vf.b(R.id.item_contract_image);
        videoImageView = (ImageView) vf.b(R.id.item_contract_video_image);
    }

    @Override
    public <T extends View> T b(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // The guard prevents a second inflation when onFinishInflate is called again. The
        // superclass hook still runs each time.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_customer_promotion_wqjc, this);
            this.injector.a((a) this);
        }
        super.onFinishInflate();
    }

    public ContractMediaView(Context context) {
        super(context);
    }

}
