/*
 * Builds the business home grid and reacts to new-order broadcasts. onCreate installs this
 * fragment's view-change notifier around the superclass onCreate and registers a receiver for the
 * "action_new_order" broadcast. onCreateView inflates the layout when the superclass supplies
 * none, and onViewCreated then fires onViewChanged, which binds the grid and the refresh layout
 * and fills the adapter from three resource arrays. Each broadcast schedules a NewOrderAction two
 * seconds later. loadStatistics runs the inherited version on a background executor, and
 * refreshItems runs the inherited version on the UI thread.
 */
package app.customer.ui;

import io.reactivex.Observable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.dialog.ItemAdapter;
import app.location.GridItem;
import app.util.bind.ValueHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BusinessFragment extends HomeGridFragment implements HasViews, OnViewChangedListener {
	public View rootView;

	/**
	 * Collects the view-change listeners registered during onCreate; onViewCreated notifies them
	 * with this fragment so they can look up its views.
	 */
	public final OnViewChangedNotifier eventHelper = new OnViewChangedNotifier();

	/**
	 * Starts with no actions; onCreate adds the new-order action before the receiver is registered
	 * with this filter.
	 */
	public final IntentFilter intentFilter = ValueHelper.newEmptyIntentFilter();
	public final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// run the new-order action after a two-second delay
			Observable.timer(2L, TimeUnit.SECONDS).subscribe(new NewOrderAction(BusinessFragment.this));
		}
	};

	/**
	 * Looks views up under the inflated root, so it returns null before onCreateView and after
	 * onDestroyView, when rootView is null.
	 */
	@Override
	public <T extends View> T internalFindViewById(final int resourceId) {
		if (this.rootView == null) {
			return null;
		}
		return (T)this.rootView.findViewById(resourceId);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		this.gridView = (GridView)hasViews.internalFindViewById(R.id.gv_business);
		this.refreshLayout = (SuperSwipeRefreshLayout)hasViews.internalFindViewById(R.id.swipeRefreshLayout);
		this.refreshLayout.setTargetScrollWithLayout(false);
		this.refreshLayout.setOnPullRefreshListener(new SwipeRefreshHandler(this));

		this.items = new ArrayList<GridItem>();
		this.adapter = new ItemAdapter(this.getActivity());
		// The title count sets the loop length. Icons and grid colors wrap around with modulo, so
		// with 10 titles and 4 icons item 5 gets icon 1. Subtitles and menu codes are read at the
		// same position as the title.
		final String[] menuTitles = this.getResources().getStringArray(R.array.business_grid_text);
		final TypedArray menuIcons = this.getResources().obtainTypedArray(R.array.business_grid_icon);
		final String[] menuSubtitles = this.getResources().getStringArray(R.array.business_grid_subtext);
		for (int i = 0, count = menuTitles.length; i < count; ++i) {
			final String subtitle = menuSubtitles[i];
			final int drawable = menuIcons.getResourceId(i % menuIcons.length(), 0);
			final GridItem item = new GridItem(
					drawable,
					this.gridColors[i % this.gridColors.length],
					menuTitles[i],
					subtitle,
					this.menuCodes[i]
			);
			// The fragment itself handles clicks on every grid cell.
			item.clickListener = this;
			this.items.add(item);
		}
		this.adapter.addAll(this.items);
		this.gridView.setAdapter(this.adapter);
		// Recycled only after every icon id has been read in the loop.
		menuIcons.recycle();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Swaps in this fragment's notifier so the registration on the next line lands in
		// eventHelper; the previous notifier is restored at the end of onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.eventHelper);
		OnViewChangedNotifier.registerOnViewChangedListener(this);

		this.intentFilter.addAction("action_new_order");
		super.onCreate(savedInstanceState);

		// Registered against the activity here and unregistered in onDestroy, so the receiver
		// spans the fragment's whole lifetime rather than the life of its view.
		this.getActivity().registerReceiver(this.orderReceiver, intentFilter);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void loadStatistics() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					// Exceptions from the inherited work are handed to the default
					// uncaught-exception handler on the background thread instead of propagating
					// to the caller.
					BusinessFragment.super.loadStatistics();
				} catch (Throwable e) {
					final Thread current = Thread.currentThread();
					final Thread.UncaughtExceptionHandler eventHandler = Thread.getDefaultUncaughtExceptionHandler();
					eventHandler.uncaughtException(current, e);
				}
			}
		});
	}

	@Override
	public void refreshItems() {
		// Posts the inherited refresh to the main thread with no delay, so it can be requested
		// from any thread.
		UiThreadExecutor.runTask("", new Runnable() {
		@Override
		public void run() {
				BusinessFragment.super.refreshItems();
			}
	}, 0L);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A view returned by the superclass takes precedence; this fragment's own layout is
		// inflated only when that call returns null.
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.rootView != null) {
			return this.rootView;
		}
		this.rootView = inflater.inflate(R.layout.fragment_customer_business_main, container, false);
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		this.getActivity().unregisterReceiver(this.orderReceiver);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the view references means the fragment holds no widgets after its view is torn
		// down, and internalFindViewById returns null until the next onCreateView.
		this.rootView = null;
		this.gridView = null;
		this.refreshLayout = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Triggers onViewChanged, which binds the widgets from the root that was just created.
		this.eventHelper.notifyViewChanged(this);
	}
}
