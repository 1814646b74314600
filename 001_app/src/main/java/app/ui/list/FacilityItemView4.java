package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

// 设施项
public final class FacilityItemView4 extends FixedAssetSection implements a, b {

    /**
     * Guards against inflating the layout twice when onFinishInflate runs more than once.
     */
    public boolean injected = false;
    public final c_2 bus = new c_2();

    public FacilityItemView4(Context context){
        super(context);
        // 临时切换为本实例的通知器, 注册后恢复
        c_2 ori = c_2.b;
        c_2.b = this.bus;
        c_2.a((b) this);
        c_2.b = ori;
    }

    @Override
    public void a(a finder) {
        // Binds the section's views after inflation; the select button is optional in the layout.
        recyclerView = (DelayBindRecyclerView)finder.b(R.id.item_facility_recyclerview);
        titleView = (TextView)finder.b(R.id.view_title_text);
        hintView = (TextView)finder.b(R.id.view_title_sub_text);
        selectButton = (TextView)finder.b(R.id.view_title_btn);
        if(selectButton!=null){
            selectButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    selectFacility();
                }
            });
        }
    }

    @Override
    public <T extends View> T b(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and view binding run once; the superclass still runs on every call.
        if (!injected) {
            injected = true;
            // 在此引用填充设施段的布局文件
            LinearLayout.inflate(this.getContext(), R.layout.agreement_operation_facility_item_layout, this);
            bus.a((a)this);
        }
        super.onFinishInflate();
    }
}
