/*
 * Shows one employee's detail card with pull-to-refresh statistics. onCreate installs the notifier
 * so that onViewChanged is registered, onCreateView supplies the layout, and onViewCreated
 * triggers onViewChanged. onViewChanged binds the text and image views and wires the title click
 * to reload. It takes the id from pendingData, fills the fields from the employee row, starts the
 * background detail load and shows a progress dialog. It then builds the custom refresh header.
 * setCustomerId does not store the id; it runs loadDetail on a background executor.
 */
package app.customer.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.ui.dialog.ProgressDialog2;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CompanyCustomerFragment extends CustomerDetailFragment implements HasViews, OnViewChangedListener {
	public View rootView;

	public final OnViewChangedNotifier eventHelper = new OnViewChangedNotifier();

	public CompanyCustomerFragment()
	{
		new HashMap<>();
	}

	/**
	 * Stores nothing: it only runs loadDetail for the given id on a background thread, and any
	 * exception goes to that thread's default uncaught-exception handler.
	 */
	@Override
	public void setCustomerId(final UUID customerId) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					CompanyCustomerFragment.this.loadDetail(customerId);
				} catch (Throwable e) {
					final Thread current = Thread.currentThread();
					final Thread.UncaughtExceptionHandler eventHandler = Thread.getDefaultUncaughtExceptionHandler();
					eventHandler.uncaughtException(current, e);
				}
			}
		});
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
		this.iconView = (ImageView) hasViews.internalFindViewById(R.id.image_customerlist_company_photo);
		this.nameView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_companyName);
		this.codeView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_job);
		this.levelView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_section);
		this.typeView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_phoneNumber);
		this.countView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_dayNumber);
		this.amountView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_monthNumber);
		this.totalView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_dayMoney);
		this.balanceView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_monthMoney);
		this.rateView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_dayRanking);
		this.scoreView = (TextView) hasViews.internalFindViewById(R.id.text_customerlist_company_monthRanking);
		this.swipeRefresh = (SuperSwipeRefreshLayout)hasViews.internalFindViewById(R.id.superRefresh_listCompany);

		View titleView = hasViews.internalFindViewById(R.id.textView_title_back);
		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A click during an active refresh first stops the spinner and hides the
					// header progress bar; the data is reloaded either way.
					if (swipeRefresh.refreshing) {
						swipeRefresh.setRefreshing(false);
						progressBar.setVisibility(View.GONE);
					}
					reloadData();
				}
			});
		}

		// Data passed to the fragment, when present, replaces customerId; it must be a UUID or the
		// cast throws ClassCastException.
		if(this.pendingData != null) {
			this.customerId = (UUID) pendingData;
		}

		// The empty GUID means that no employee is selected, so the lookup, the photo, the
		// background load and the dialog are all skipped.
		if(this.customerId.compareTo(GuidHelper.emptyGuid()) != 0) {
			Row employee = SalesQueries.findEmployee(this.customerId);
			// An id with no matching employee row leaves the views blank and starts no load.
			if(employee != null) {
				ValueHelper.setViewFromField(employee.table, "ygxm", employee, nameView);
				ValueHelper.setViewFromField(employee.table, "zwmc", employee, codeView);
				ValueHelper.setViewFromField(employee.table, "bmmc", employee, levelView);
				ValueHelper.setViewFromField(employee.table, "dh", employee, typeView);

				AppConfig.loadCustomerPhoto(activity, this.customerId, iconView);

				// The background detail load is started before the progress dialog is shown.
				this.setCustomerId(this.customerId);
				ProgressDialog2 dialog = new ProgressDialog2(this.getActivity());
				this.progressDialog = dialog;
				// Title and content are stored on the dialog for when it shows; they are pushed
				// into its text view directly only if the dialog is already visible.
				dialog.titleText = "员工数据";
				if (dialog.isShowing()) {
					dialog.textView.setText("员工数据");
				}
				ProgressDialog2 progressDialog = this.progressDialog;
				progressDialog.contentText = "正在加载请稍等......";
				if (progressDialog.isShowing()) {
					progressDialog.textView.setText("正在加载请稍等......");
				}
				this.progressDialog.show();
			}
		}
		// The header below is rebuilt on every view binding and starts in the pull state, with the
		// arrow shown and the progress bar hidden.
		this.swipeRefresh.setTargetScrollWithLayout(true);
		this.swipeRefresh.setHeaderViewBackgroundColor(Color.WHITE);
		View headerView = ValueHelper.inflateLayoutFor(this.swipeRefresh, R.layout.customer_list_company_head, null);
		this.progressBar = (ProgressBar)headerView.findViewById(R.id.pb_view);
		this.statusView = (TextView)headerView.findViewById(R.id.text_view);
		this.statusView.setText("下拉刷新");
		this.arrowView = (ImageView) headerView.findViewById(R.id.image_view);
		this.arrowView.setVisibility(View.VISIBLE);
		this.arrowView.setImageResource(R.drawable.down_arrow);
		this.progressBar.setVisibility(View.GONE);
		this.swipeRefresh.setHeaderView(headerView);
		// Pull-to-refresh callbacks go to ArrearsRefreshListener, which is given this fragment.
		this.swipeRefresh.setOnPullRefreshListener(new ArrearsRefreshListener(this));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Swaps in eventHelper so the registration on the next line is recorded there, and puts
		// the previous notifier back once the superclass onCreate has run.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.eventHelper);
		OnViewChangedNotifier.registerOnViewChangedListener(this);

		super.onCreate(savedInstanceState);

		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The layout is inflated only when the superclass returns no view.
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.rootView != null) {
			return this.rootView;
		}
		this.rootView = inflater.inflate(R.layout.fragment_customer_list_company, container, false);
		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing every bound view lets the widget tree be released once the view is destroyed.
		this.rootView = null;
		this.iconView = null;
		this.nameView = null;
		this.codeView = null;
		this.levelView = null;
		this.typeView = null;
		this.countView = null;
		this.amountView = null;
		this.totalView = null;
		this.balanceView = null;
		this.rateView = null;
		this.scoreView = null;
		this.swipeRefresh = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Triggers onViewChanged, which binds the views and loads the employee into them.
		this.eventHelper.notifyViewChanged(this);
	}
}
