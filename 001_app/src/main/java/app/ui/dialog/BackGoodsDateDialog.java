/*
 * Shows a return-goods dialog with three checkboxes and two load buttons, and wires its views
 * through the AndroidAnnotations notifier API. onCreate registers the dialog on its own notifier,
 * and onCreateView keeps the root view so internalFindViewById can search it. onViewCreated then
 * fires onViewChanged, which binds the boxes and buttons. The checkbox handlers from
 * BackGoodsDialog write codes into the host fragment's pending fields. Either button passes those
 * codes to the fragment's loadReturnRecords, then calls checkAndLoad, then closes the dialog.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.ixrilor.fenxiao.R;

import app.refund.ReturnOrderFragment;
import app.refund.ReturnOrderFragment.BackGoodsHostImpl;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BackGoodsDateDialog extends BackGoodsDialog implements HasViews, OnViewChangedListener {
	public View rootView;
	public final OnViewChangedNotifier delegate = new OnViewChangedNotifier();


	@Override
	public void onViewChanged(HasViews views) {
		this.returnBox = ((CheckBox) views.internalFindViewById(R.id.checkbox_contain_return));
		this.exchangeBox = ((CheckBox) views.internalFindViewById(R.id.checkbox_contain_exchange));
		this.stockBox = ((CheckBox) views.internalFindViewById(R.id.checkbox_contain_stock));
		View typeLoadButton = views.internalFindViewById(R.id.button_type_load);
		View notTypeLoadButton = views.internalFindViewById(R.id.button_not_type_load);
		View.OnClickListener typeLoadListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The host must already be a BackGoodsHostImpl that holds its fragment; the load
				// reads the three pending codes the checkboxes last wrote, and this button passes
				// true as the first argument.
				BackGoodsHostImpl localHost = (BackGoodsHostImpl) host;
				ReturnOrderFragment service = localHost.fragment;
				service.loadReturnRecords(true, service.pendingIndexA, service.pendingIndexB, service.pendingIndexC);

				localHost.fragment.checkAndLoad();

				dismiss();
			}
		};
		if (typeLoadButton != null) {
			typeLoadButton.setOnClickListener(typeLoadListener);
		}

		View.OnClickListener notTypeLoadListener = new View.OnClickListener() {
			public void onClick(View v) {
				BackGoodsHostImpl localHost = (BackGoodsHostImpl) host;
				ReturnOrderFragment service = localHost.fragment;
				// This button runs the same sequence as the other one but passes false as the
				// first argument to loadReturnRecords.
				service.loadReturnRecords(false, service.pendingIndexA, service.pendingIndexB, service.pendingIndexC);

				localHost.fragment.checkAndLoad();

				dismiss();
			}
		};
		if (notTypeLoadButton != null) {
			notTypeLoadButton.setOnClickListener(notTypeLoadListener);
		}

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The handlers are attached before the boxes are checked so that setChecked(true) below
		// reaches the fragment; CompoundButton calls the handler only when the state really
		// changes, so a box that is already checked leaves its pending field untouched.
		this.returnBox.setOnCheckedChangeListener(this::onReturnChecked);
		this.exchangeBox.setOnCheckedChangeListener(this::onExchangeChecked);
		this.stockBox.setOnCheckedChangeListener(this::onStockChecked);

		this.returnBox.setChecked(true);
		this.exchangeBox.setChecked(true);
		this.stockBox.setChecked(true);

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in this dialog's own notifier so that the registration lands on delegate, then
		// puts the previous notifier back once super.onCreate has run.
		OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(delegate);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previous);
	}


	public BackGoodsDateDialog() {
		new HashMap<String, Object>();
	}
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null until onCreateView has stored the root view, and again after onDestroyView
		// clears it.
		if (rootView == null) {
			return null;
		}
		return (T) rootView.findViewById(id);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Falls back to the dialog_back_goods_date layout when the base class supplies no view.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.dialog_back_goods_date, container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The root and checkbox references are dropped with the view; onViewChanged looks them up
		// again when a new view is created.
		rootView = null;

		this.returnBox = null;
		this.exchangeBox = null;
		this.stockBox = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		delegate.notifyViewChanged(this);
	}

}
