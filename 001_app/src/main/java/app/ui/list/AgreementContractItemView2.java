package app.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.b;
import k.a.a.e.c_2;

public final class AgreementContractItemView2 extends FileItemView2 implements k.a.a.e.a, b {
    public boolean alreadyInflated = false;
    public final c_2 viewNotifier = new c_2();

    public AgreementContractItemView2(Context context) {
        super(context);
        // 临时替换当前通知器，注册本视图的视图变化监听
        c_2 previousNotifier = c_2.b;
        c_2.b = viewNotifier;
        c_2.a((b) this);
        c_2.b = previousNotifier;
    }

    @Override
    public void a(k.a.a.e.a views) {
        imageView = (ImageView) views.b(R.id.item_contractItem_image);
        fileTypeIcon = (ImageView) views.b(R.id.item_contractItem_video_image);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            ViewGroup.inflate(getContext(), R.layout.list_item_agreement_operation_contract_item, this);
            viewNotifier.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }
}
