/*
 * Shows a customer's balances either as an expandable grouped list or as a flat list. onCreate
 * creates both adapters before the superclass runs and installs the notifier. onCreateView
 * supplies the layout, and onViewCreated triggers onViewChanged. That method binds the lists and
 * wires the title click to reloadData. When pendingData holds a customer id, it loads the balances
 * and shows whichever list matches the session flags.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.ixrilor.fenxiao.R;

import app.adapter.ProductCellAdapter;
import app.adapter.SaleExpandableAdapter;
import app.config.UserSession;
import app.data.Table;
import app.sales.query.SalesRepository;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PaymentDetailFragment extends ProductListFragment implements HasViews, OnViewChangedListener {
	public View rootView;

	public final OnViewChangedNotifier eventHelper = new OnViewChangedNotifier();

	public PaymentDetailFragment()
	{
		new HashMap<>();
	}

	@Override
	public <T extends View> T internalFindViewById(final int resourceId) {
		if (this.rootView == null) {
			return null;
		}
		return (T)this.rootView.findViewById(resourceId);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		this.expandableList = (ExpandableListView) hasViews.internalFindViewById(R.id.expandableListView_paymentDetail);
		this.listView = (ListView) hasViews.internalFindViewById(R.id.listView_paymentDetail);
		this.scrollView = (ScrollView) hasViews.internalFindViewById(R.id.llEmpty);

		View view = hasViews.internalFindViewById(R.id.textView_title_back);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					reloadData();
				}
			});
		}

		if (this.pendingData != null) {
			final UUID customerId = (UUID) this.pendingData;
			// Both lists share one empty view, so the scroll view appears whenever the list has no
			// rows, including when the load returns null or nothing and no adapter is set.
			this.listView.setEmptyView(this.scrollView);
			this.expandableList.setEmptyView(this.scrollView);
			// With the user's ZDHC setting (isFirstRun) the prepayments (JRYSK) are listed, grouped
			// while syncing; otherwise the brands' balances (JRYE) as a flat list.
			if(UserSession.isSyncing && UserSession.isFirstRun) {
				// Both flags are set here, so the grouped form is requested and every group is
				// expanded, one per row of the result, so that nothing starts collapsed.
				Table balances = SalesRepository.getBrandBalances(customerId, true);
				if(balances != null && balances.getRowCount() > 0) {
					this.listView.setVisibility(View.GONE);
					this.expandableList.setVisibility(View.VISIBLE);
					this.dataPresenter.dataSet = balances;
					this.expandableList.setAdapter(this.dataPresenter);
					for (int i = 0; i < this.dataPresenter.dataSet.getRowCount(); i++) {
						this.expandableList.expandGroup(i);
					}
				}
			} else {
				// isFirstRun is passed through as it is, so a first run without syncing requests
				// with true but still shows the rows as a flat list.
				Table balances = SalesRepository.getBrandBalances(customerId, UserSession.isFirstRun);
				if(balances != null && balances.getRowCount() > 0) {
					this.listView.setVisibility(View.VISIBLE);
					this.expandableList.setVisibility(View.GONE);
					// Clearing before addAll drops rows left over from an earlier binding.
					this.productController.clear();
					this.productController.addAll(balances.rows);
					this.listView.setAdapter(this.productController);
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.eventHelper);
		OnViewChangedNotifier.registerOnViewChangedListener(this);

		// The adapters are created here, before any view exists, because onViewChanged uses them
		// without checking for null.
		this.dataPresenter = new SaleExpandableAdapter(this.getActivity(), this);
		this.productController = new ProductCellAdapter(this.getActivity(), this);
		super.onCreate(savedInstanceState);

		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.rootView != null) {
			return this.rootView;
		}
		this.rootView = inflater.inflate(R.layout.fragment_payment_detail, container, false);
		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.rootView = null;
		// Clearing the list and scroll view references lets them be released along with the
		// destroyed view.
		this.expandableList = null;
		this.listView = null;
		this.scrollView = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Triggers onViewChanged, which binds the lists and loads the balances.
		this.eventHelper.notifyViewChanged(this);
	}
}
