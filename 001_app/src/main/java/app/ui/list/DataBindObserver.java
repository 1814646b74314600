/*
 * Receives a Table from an RxJava stream. When the table has at least one row, it loads that table
 * into the owner's overdue adapter and list, and routes item clicks to the owner's listener.
 */
package app.ui.list;

import app.data.Table;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/*
 *  数据刷新观察者
 */
public class DataBindObserver implements Observer {

    public final CustomerArrearsView owner;

    public DataBindObserver(CustomerArrearsView owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showProgress("正在更新固定资产数据...");
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onNext(Object o) {
        Table t = (Table) o;
        // A null or empty table leaves the list as it was. The click handler looks up the row in
        // adapter.data by adapter position at click time, so it follows the data that is current
        // then.
        if (t != null && t.getRowCount() >= 1){
            owner.overdueAdapter.data = t;
            owner.overdueAdapter.setItems(t.rows);
            owner.overdueList.setAdapter(owner.overdueAdapter);
            owner.overdueAdapter.itemClickListener = viewHolder -> {
                // 完成选择
                owner.listener.onRecordSelected(owner.overdueAdapter.data.getRow(viewHolder.getAdapterPosition()));
            };
        }

    }
}
