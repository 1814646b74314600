/*
 * Shows a require-goods dialog with four checkboxes and two load buttons, and wires its views
 * through the AndroidAnnotations notifier API. onCreate registers the dialog on its own notifier,
 * and onCreateView keeps the root view for internalFindViewById. onViewCreated fires
 * onViewChanged, which binds the views. The checkbox handlers from RequireGoodsDialog store type
 * codes on the host's CarOrderFragment. Either button fills the current tab's table through
 * SalesQueries.fillSalesDetailRows using those codes, the host's selected date and the fragment's
 * current uuid, then refreshes sales and closes the dialog.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.ixrilor.fenxiao.R;

import app.cargo.ui.CarOrderFragment;
import app.cargo.ui.CarOrderFragment.RequireGoodsHostImpl;
import app.data.Table;
import app.sales.query.SalesQueries;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RequireGoodsDateDialog extends RequireGoodsDialog implements HasViews, OnViewChangedListener {
	public View rootView;
	public final OnViewChangedNotifier delegate = new OnViewChangedNotifier();


	@Override
	public void onViewChanged(HasViews views) {
		this.saleBox = ((CheckBox) views.internalFindViewById(R.id.checkbox_contain_sale));
		this.backBox = ((CheckBox) views.internalFindViewById(R.id.checkbox_contain_back));
		this.exchangeBox = ((CheckBox) views.internalFindViewById(R.id.checkbox_contain_exchange));
		this.stockBox = ((CheckBox) views.internalFindViewById(R.id.checkbox_contain_stock));
		View typeLoadButton = views.internalFindViewById(R.id.button_type_load);
		View notTypeLoadButton = views.internalFindViewById(R.id.button_not_type_load);
		View.OnClickListener typeLoadListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The host must be a RequireGoodsHostImpl whose fragment has orderData and
				// currentTab set; the table for the current tab is the one that gets filled.
				RequireGoodsHostImpl localHost = (RequireGoodsHostImpl) host;
				CarOrderFragment service = localHost.fragment;

				Table data = service.orderData.getTable(localHost.fragment.currentTab);

				RequireGoodsHostImpl innerHost = (RequireGoodsHostImpl) host;
				// This button passes true as the first argument; refreshSales runs only after the
				// rows are filled, and it uses the same selected date.
				SalesQueries.fillSalesDetailRows(true, data, innerHost.fragment.saleType, innerHost.fragment.backType,
						innerHost.fragment.exchangeType, innerHost.fragment.stockType, innerHost.selectedDate, innerHost.fragment.currentUuid);
				CarOrderFragment.refreshSales(innerHost.fragment, innerHost.selectedDate);
				dismiss();
			}
		};
		if (typeLoadButton != null) {
			typeLoadButton.setOnClickListener(typeLoadListener);
		}

		View.OnClickListener notTypeLoadListener = new View.OnClickListener() {
			public void onClick(View v) {
				RequireGoodsHostImpl localHost = (RequireGoodsHostImpl) host;
				CarOrderFragment service = localHost.fragment;

				Table data = service.orderData.getTable(localHost.fragment.currentTab);

				RequireGoodsHostImpl innerHost = (RequireGoodsHostImpl) host;
				// This button runs the same fill-then-refresh sequence as the other one but passes
				// false as the first argument.
				SalesQueries.fillSalesDetailRows(false, data, innerHost.fragment.saleType, innerHost.fragment.backType,
						innerHost.fragment.exchangeType, innerHost.fragment.stockType, innerHost.selectedDate, innerHost.fragment.currentUuid);
				CarOrderFragment.refreshSales(innerHost.fragment, innerHost.selectedDate);
				dismiss();
			}
		};
		if (notTypeLoadButton != null) {
			notTypeLoadButton.setOnClickListener(notTypeLoadListener);
		}

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The handlers are attached before the boxes are checked so that setChecked(true) below
		// writes the codes to the fragment; a box whose state does not change calls no handler and
		// leaves its field as it was.
		this.saleBox.setOnCheckedChangeListener(this::onSaleChecked);
		this.backBox.setOnCheckedChangeListener(this::onBackChecked);
		this.stockBox.setOnCheckedChangeListener(this::onStockChecked);
		this.exchangeBox.setOnCheckedChangeListener(this::onExchangeChecked);

		this.saleBox.setChecked(true);
		this.backBox.setChecked(true);
		this.exchangeBox.setChecked(true);
		this.stockBox.setChecked(true);

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in this dialog's own notifier so that registerOnViewChangedListener lands on
		// delegate, then puts the previous notifier back after super.onCreate.
		OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(delegate);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previous);
	}


	public RequireGoodsDateDialog() {
		new HashMap<String, Object>();
	}
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView stores the root view and after onDestroyView clears it.
		if (rootView == null) {
			return null;
		}
		return (T) rootView.findViewById(id);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Falls back to the dialog_require_goods_date layout when the base class supplies no view.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.dialog_require_goods_date, container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The root and the four checkbox references are dropped with the view; onViewChanged binds
		// them again for a new view.
		rootView = null;

		this.saleBox = null;
		this.backBox = null;
		this.exchangeBox = null;
		this.stockBox = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		delegate.notifyViewChanged(this);
	}

}
