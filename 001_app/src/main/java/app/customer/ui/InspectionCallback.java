/*
 * Receives a Table of inspection records and fills the owner fragment's views from the first row:
 * the formatted date, the remark or "备注：无", a status text coloured by sfyc, and the inspector
 * name. It then loads that row's image files on a new thread and hands the results to DataObserver
 * on the main thread. A null or empty table shows the current time and "未检查" instead. Errors and
 * completion change nothing.
 */
package app.customer.ui;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.text.TextUtils;

import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class InspectionCallback implements Observer {
    public final AgreementCheckFragment owner;

    public InspectionCallback(AgreementCheckFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object value) {
        Table inspections = (Table) value;
        if (inspections != null && inspections.rows.size() >= 1) {
            Row inspection = inspections.getRow(0);

            // jcrq is formatted down to the minute, as "yyyy-MM-dd HH:mm".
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
            // Status colours are the owner's int fields used as colour values: pageSize when sfyc
            // is true, pageIndex when false, totalPages when there is no row.
            if (inspection.getBoolean("sfyc")) {
                owner.statusText.setText("检查异常");
                owner.statusText.setTextColor(owner.pageSize);

            } else {
                owner.statusText.setText("检查正常");
                owner.statusText.setTextColor(owner.pageIndex);
            }

            String cpName = inspection.getString(inspection.table.getFieldIndex("CZR"));
            owner.titleText.setText(String.format("(检查人：%s)", cpName));

            // loadImageFiles gets the row and the emitter, so it decides what DataObserver
            // receives.
            Observable.create(emitter -> owner.loadImageFiles(inspection, emitter))
                    .subscribeOn(Schedulers.newThread()) //子线程中获取数据
                    .observeOn(AndroidSchedulers.mainThread()) //主线程中处理数据
                    .subscribe(new DataObserver(owner));
        } else {
            String inspectDate = DateUtils.format2(DateUtils.now(), "yyyy-MM-dd HH:mm");
            owner.dateText.setText(inspectDate);
            owner.statusText.setTextColor(owner.totalPages);
            owner.statusText.setText("未检查");
        }
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
