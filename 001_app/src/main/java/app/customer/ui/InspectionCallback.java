package app.customer.ui;

import android.text.TextUtils;

import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;

import g.a.b;
import g.a.f_2;
import g.a.h.a.a;

public class InspectionCallback implements f_2 {
    public final AgreementCheckFragment owner;

    public InspectionCallback(AgreementCheckFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(g.a.i.b d) {

    }

    @Override
    public void b(Object value) {
        Table inspections = (Table) value;
        if (inspections != null && inspections.rows.size() >= 1) {
            Row inspection = inspections.getRow(0);

            String inspectDate = DateUtils.format2(inspection.getDate(inspection.table.getFieldIndex("jcrq")), "yyyy-MM-dd HH:mm");
            owner.dateText.setText(inspectDate);

            String remark;
            if (!TextUtils.isEmpty(inspection.getString(inspection.table.getFieldIndex("yhbz")))) {
                remark = String.format("备注：%s", inspection.getString(inspection.table.getFieldIndex("yhbz")));
                owner.countText.setText(remark);
            } else {
                remark = "备注：无";
                owner.countText.setText(remark);
            }
            if (inspection.getBoolean("sfyc")) {
                owner.statusText.setText("检查异常");
                owner.statusText.setTextColor(owner.pageSize);

            } else {
                owner.statusText.setText("检查正常");
                owner.statusText.setTextColor(owner.pageIndex);
            }

            String cpName = inspection.getString(inspection.table.getFieldIndex("CZR"));
            owner.titleText.setText(String.format("(检查人：%s)", cpName));

            b.a(emitter -> owner.loadImageFiles(inspection, emitter))
                    .b(g.a.n.a.c) //子线程中获取数据
                    .a(a.a()) //主线程中处理数据
                    .a(new DataObserver(owner));
        } else {
            String inspectDate = DateUtils.format2(DateUtils.now(), "yyyy-MM-dd HH:mm");
            owner.dateText.setText(inspectDate);
            owner.statusText.setTextColor(owner.totalPages);
            owner.statusText.setText("未检查");
        }
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {

    }
}
