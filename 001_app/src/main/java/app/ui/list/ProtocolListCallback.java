/*
 * Receives a Table from an RxJava stream and loads it into the arrears list of the given
 * CustomerArrearsView. It replaces the adapter's data and items, reattaches the adapter, and
 * installs a click handler that reports the tapped row's ID to the view's listener.
 */
package app.ui.list;

import app.data.Row;
import app.data.Table;
import app.adapter.FormBinder;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ProtocolListCallback implements Observer{
	
	public final CustomerArrearsView customerArrears;

	public ProtocolListCallback(CustomerArrearsView customerArrearsView) {
		customerArrears = customerArrearsView;
	}
	
	@Override
	public void onSubscribe(Disposable d) {
		// Changes the text of a progress dialog already open (showProgress opens none).
		UiHelper.showProgress("正在更新陈列协议数据...");	
	}

	@Override
	public void onNext(Object t) {
		// The raw Observer gives an Object, so anything other than a Table here fails the cast.
		Table table = (Table)t;
		FormBinder fillData = customerArrears.arrearsAdapter;
		fillData.dataSource = customerArrears.customer;
		fillData.data = table;
		
		fillData.setItems(table.rows);
		customerArrears.arrearsList.setAdapter(customerArrears.arrearsAdapter);
		// The handler looks up the row in the adapter's data when the click happens, so a later
		// onNext that swaps the table is picked up on the next click.
		customerArrears.arrearsAdapter.itemClickListener = (item) -> {
			Row row = customerArrears.arrearsAdapter.data.getRow(item.getPosition());
			customerArrears.listener.onCustomerSelected(row.getUuid(row.table.getFieldIndex("ID")));
		};
	}

	@Override
	public void onError(Throwable e) {
		
	}

	@Override
	public void onComplete() {
		
	}
	
}
