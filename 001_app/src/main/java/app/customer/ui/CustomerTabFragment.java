/*
 * Hosts a list of tab fragments and keeps the one at currentTab shown in a frame through the child
 * fragment manager. Shake, key and message events are forwarded to that tab. Around that it runs a
 * search field whose keywords go into a history table, a route picker that stores its choice in
 * AppConfig and broadcasts the change, and a badge driven by today's summary total. openCustomer
 * reopens a visit already in progress or pushes a new HomeFragment2 for the customer matched by
 * name. Most forwarding methods index tabFragments by currentTab with no bounds check, so the list
 * must be filled first.
 */
package app.customer.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DrawableClickRadioButton;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import d.t.JsonUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import androidx.fragment.app.FragmentTransaction;
import io.reactivex.Observable;

import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.data.Row;
import app.data.Table;
import app.config.AppConfig;
import app.config.OrderState;
import app.util2.GuidHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.UiHelper;
import app.sales.SearchHistory;
import app.ui.list.HotKeyView;
import app.main.MainActivity;
import app.checkout.on.DeliveryOrderFragment;
import app.adapter.ListDataAdapter;
import app.guide.GuideTrainVideoFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CustomerTabFragment extends BaseFragment {
	public RadioGroup tabGroup;
	public DrawableClickRadioButton routeButton;
	public RadioButton badgeTabButton;
	public RadioButton dealTabButton;
	public TextView badgeView;
	public TextView titleView;
	public TextView infoView;
	public EditTextDelayOnChanged searchEdit;
	public ImageView clearIcon;
	public HotKeyView searchHelper;
	public ConstraintLayout searchPanel;
	public ImageView searchIcon;
	/**
	 * Index into tabFragments of the shown tab: 0 for the route tab, 1 for the deal tab.
	 */
	public int currentTab;
	public List<Fragment> tabFragments;
	public String customerName;
	/**
	 * The tab fragment shown last; switchFragment hides it before showing another.
	 */
	public Fragment currentFragment;

	public CustomerTabFragment() {
		currentTab = 0;
		tabFragments = new ArrayList<>();
		customerName = "";
		handler = new MainHandler(this);
		currentFragment = null;
	}

	/**
	 * Holds its owner through a weak reference, so a queued message neither keeps a discarded
	 * fragment alive nor acts on one.
	 */
	public static class MainHandler extends Handler {
		public WeakReference<CustomerTabFragment> owner = null;

		@Override
		public void handleMessage(Message msg) {
			if (owner == null) {
				return;
			}
			CustomerTabFragment fragment = owner.get();
			if (fragment == null) {
				return;
			}

			super.handleMessage(msg);
			switch (msg.what) {
				// Message 1 opens the search field and fills it with msg.obj, so that obj must be
				// non-null.
				case 1:
					fragment.showSearchField();
					fragment.searchEdit.setText(msg.obj.toString());
					break;
				default:
					break;
			}
		}

		public MainHandler(CustomerTabFragment fragment) {
			this.owner = new WeakReference<>(fragment);
		}
	}

	public MainHandler handler;

	/**
	 * If a HomeFragment2 handler is set and the customer id is not the empty GUID, that existing
	 * fragment is pushed again. Otherwise the customer is resolved by name and a new HomeFragment2
	 * is pushed with visiting false.
	 */
	public void openCustomer(Intent intent) {
		HomeFragment2 homeFragment = AppConfig.jeHandler;
		Row customer = AppConfig.currentCustomer;
		// Diagnostic text; the result is not used.
		ValueHelper.newBuilder("code4864,uc=").append(homeFragment == null ? "null" : (Object) Boolean.valueOf(homeFragment.visiting)).append(",datarow=")
				.append(customer != null ? customer.getString(customer.table.getFieldIndex("khmc")) : "null").append(",tcname=").append(customerName).append(",tvtitle=")
				.append((Object) titleView.getText()).append(",tvinfo=").append((Object) infoView.getText())
				.append(",glocustomerid=").append(AppConfig.getCustomerId().toString()).toString();
		if (homeFragment != null && !AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
			SalesQueries.noOp();
			activity.pushFragment(homeFragment, false);
			if (intent != null) {
				Integer jumpFlag = intent.getIntExtra("JumpFlag", 0);
				// After the delay, the JumpFlag is rebroadcast on the camera action;
				// CustomerInfoFragment's cameraReceiver uses it to pick a tab.
				Observable.just(jumpFlag).delay(200L, TimeUnit.MICROSECONDS).subscribe(new Observer() {
					@Override
					public void onNext(Object value) {
						Integer flag = (Integer) value;
						Bundle bundle = new Bundle();
						bundle.putInt("JumpFlag", flag);
						CustomerTabFragment.this.sendBroadcastAction("action.ixrilor.instore.camera", bundle);
					}

					@Override
					public void onComplete() {}

					@Override
					public void onSubscribe(Disposable disposable) {}

					@Override
					public void onError(Throwable error) {}
				});
			}
			return;
		}
		// The list is searched only when there is no current row or its name differs from
		// customerName.
		if (customer == null || !customer.getString(customer.table.getFieldIndex("KHMC")).equals(customerName)) {
			String info = infoView.getText().toString();
			if (customerName.isEmpty()) {
				// With no stored name, the text after the first separator character in infoView is
				// used. If the separator is absent, indexOf gives -1 and substring(0) keeps the
				// whole text.
				customerName = info.substring(info.indexOf("\uff1a") + 1);
			}
			Table customers = AppConfig.customerList;
			if (customers == null) {
				SalesQueries.noOp();
				return;
			}
			SalesQueries.noOp();
			Iterator<Row> iterator = customers.rows.iterator();
			Row row;
			// Takes the first row whose name equals customerName. If none matches, the method
			// returns without pushing anything.
			do {
				if (!iterator.hasNext()) {
					SalesQueries.noOp();
					return;
				}
				row = iterator.next();
			} while (!row.getString(row.table.getFieldIndex("KHMC")).equals(customerName));
			AppConfig.currentCustomer = row;
		} else {
			SalesQueries.noOp();
		}
		HomeFragment2 fragment = HomeFragment2.newInstance(activity);
		fragment.reloadOnVisit = false;
		fragment.visiting = false;
		activity.pushFragment(fragment, false);
	}

	/**
	 * On gaining focus it leaves search mode and shows the panel only when the field is blank. On
	 * losing focus a non-blank keyword is recorded, and then the panel is hidden.
	 */
	public void onSearchFocusChange(View view, boolean hasFocus) {
		if (this.searchEdit != null) {
			if (hasFocus) {
				this.activity.exitSearchMode();
				if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
					this.showSearchPanel();
				}
			} else {
				int num = ValueHelper.editTrimmedLength(searchEdit);
				if (num > 0) {
					// 2, 判断是否已存在
					SearchHistory history = ValueHelper.createCounter(searchEdit, "khcx_bf");
					// With no existing entry, a new history row of type khcx_bf is inserted with
					// the keyword, a time and a use count of 1. An existing entry has its count
					// raised by 1.
					if (history == null) {
						UUID uuid = ValueHelper.currentUuid();
						String keyword = ValueHelper.trimmedChangedText(searchEdit);
						ContentValues values = new ContentValues();
						ValueHelper.putIdAndType(uuid, values, "id", "lx", "khcx_bf");
						ValueHelper.putValuesWithTime(values, "gjz", keyword, "gxsj");
						values.put("sypl", "1");
						DbUtils.insert("xs_searchHistory", values);
					} else {
						ValueHelper.setCounterSum(history.useCount, 1, history);
					}
				}
				this.hideSearchPanel();
			}
		}

	}

	@Override
	public void onPreLoad() {
		RadioGroup tabGroup;
		Boolean firstSetupDefault = true;
		// A pending request resets the shown fragment and re-checks the button for currentTab: the
		// route button for 0, the deal button for any other value.
		if ((tabGroup = this.tabGroup) != null && pendingData != null) {
			currentFragment = null;
			pendingData = null;
			RadioButton tabButton = currentTab == 0 ? routeButton : dealTabButton;
			tabButton.setChecked(true);
		}
		SharedPreferencesHelper prefs = CurrentApplication.getPrefs();
		// The preference defaults to true, so the guide is pushed on the first call; storing false
		// means it appears only once.
		boolean state = prefs.getSharedPreferences().getBoolean("isFirstSteup", firstSetupDefault);
		if (state) {
			GuideTrainVideoFragment fragment = new GuideTrainVideoFragment();
			activity.pushFragment(fragment, false);
			SharedPreferencesHelper updatePrefs = CurrentApplication.getPrefs();
			updatePrefs.getSharedPreferences().edit().putBoolean("isFirstSteup", false).apply();
		}
	}

	@Override
	public void onShake() {
		BaseFragment fragment = (BaseFragment) this.tabFragments.get(this.currentTab);
		fragment.onShake();
	}

	public final void updateBadge() {
		// Today's PH summary for the current customer. The badge shows only when the first row's
		// hj is above 0. A null or empty result hides it.
		Table summary = SalesQueries.querySalesmanSummary(OrderState.PH, DateUtils.getToday(), DateUtils.getToday(), "", AppConfig.getCustomerId());
		if (summary != null && summary.getRowCount() > 0) {
			Row row = summary.getRow(0);
			if (row.getInt(row.table.getFieldIndex("hj")) > 0) {
				this.badgeView.setVisibility(View.VISIBLE);
				return;
			}
		}
		this.badgeView.setVisibility(View.GONE);
	}

	public final void switchFragment() {
		FragmentManager manager = this.getChildFragmentManager();

		FragmentTransaction transaction = manager.beginTransaction();
		List<Fragment> added = manager.getFragments();
		Fragment fragment = this.tabFragments.get(this.currentTab);
		// An already added tab is shown, and the previous one is hidden unless it is the same
		// fragment. A new tab is added with a tag built from its index, e.g. "fragment1" for tab
		// 1, and the previous fragment is hidden.
		if (Objects.nonNull(added) && (added.contains(fragment))) {
			if (Objects.nonNull(this.currentFragment) && fragment != this.currentFragment) {
				transaction.hide(this.currentFragment);
			}

			transaction.show(fragment);
		} else {
			transaction.add(R.id.framelayout_customer_main, fragment, ValueHelper.newBuilder("fragment").append(this.currentTab).toString());
			if (Objects.nonNull(this.currentFragment)) {
				transaction.hide(this.currentFragment);
			}
		}

		// Recorded before commit, so the next switch hides this fragment.
		this.currentFragment = fragment;
		transaction.commit();
	}

	public final void showSearchPanel() {
		this.searchHelper.loadHotKeys();
		this.searchPanel.setVisibility(View.VISIBLE);
	}

	public final void chooseRoute() {
		UUID uuid = AppConfig.getRouteId();
		String routeName = SalesQueries.getSeriesName(uuid);
		// A missing route id or a blank name falls back to a weekday label and resets the stored
		// route to the empty GUID.
		if (uuid.equals(GuidHelper.emptyGuid()) || routeName.isEmpty()) {
			String dayName = DateUtils.getWeekDay(DateUtils.getNowDateTime());
			this.routeButton.setText(String.format("%s线路", dayName));
			uuid = GuidHelper.emptyGuid();
			AppConfig.setRouteId(uuid);
		} else {
			this.routeButton.setText(routeName);
		}

		ArrayAdapter<Row> adapter = new ListDataAdapter(this.getContext());
		if (adapter.getCount() <= 0) {
			UiHelper.showMessageRes(this.activity, R.string.no_route_message);
		} else {
			// A route is stored and broadcast only when a row is chosen. A null choice leaves the
			// earlier button text in place.
			Row route = UiHelper.showListChoice(this.getActivity(), "选择线路", adapter);
			if (route != null) {
				AppConfig.setRouteId(route.getUuid(route.table.getFieldIndex("id")));
				String routeTitle = route.getString(route.table.getFieldIndex("xlmc"));
				this.routeButton.setText(routeTitle);
				this.sendBroadcastAction("action.ixrilor.lineRouteChanged", null);
			}
		}

	}

	/**
	 * Returns a CustomerMainFragment with the activity set directly on it.
	 */
	public static CustomerMainFragment newInstance(MainActivity activity) {
		CustomerMainFragment fragment = new CustomerMainFragment();
		fragment.activity = activity;
		return fragment;
	}

	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		// The only forwarding method that checks currentTab against the list size.
		if (this.tabFragments.size() > this.currentTab) {
			BaseFragment fragment = (BaseFragment) this.tabFragments.get(this.currentTab);
			fragment.onKeyDown(keyCode, event);
		}
	}

	public void onTabChecked(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_route:
			this.currentTab = 0;
			break;
		case R.id.rbDealOrder:
			this.currentTab = 1;
			break;
		// The delivery button opens a separate screen and re-checks the current tab, so currentTab
		// does not change.
		case R.id.rb_main_PS:
			DeliveryOrderFragment deliveryFragment = DeliveryOrderFragment.newInstance(this.activity);
			this.activity.pushFragment(deliveryFragment, false);
			JsonUtil.checkRadio(tabGroup, this.currentTab);
			break;
		}

		// Runs for every id, including the delivery case, where it re-shows the same tab.
		this.switchFragment();
	}

	@Override
	public void onKeyUp(int keyCode, KeyEvent event) {
		BaseFragment fragment = (BaseFragment) this.tabFragments.get(this.currentTab);
		fragment.onKeyUp(keyCode, event);
	}

	@Override
	public void onKeyLongPress(int keyCode, KeyEvent event) {
		BaseFragment fragment = (BaseFragment) this.tabFragments.get(this.currentTab);
		fragment.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onMessage(String message) {
		BaseFragment fragment = (BaseFragment) this.tabFragments.get(this.currentTab);
		fragment.onMessage(message);
	}

	public final void hideSearchPanel() {
		this.searchPanel.setVisibility(View.GONE);
	}

	public void alignTabIndicator() {
		RadioButton badgeTabButton;
		if ((badgeTabButton = this.badgeTabButton) == null) {
			return;
		}

		// Places the badge at the tab's right edge, less its own width and 2 px. For example,
		// right 300 and width 20 give a left margin of 278. The cast requires RelativeLayout
		// parameters.
		int right = badgeTabButton.getRight();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.badgeView.getLayoutParams();
		params.setMargins(right - this.badgeView.getWidth() - 2, 2, 2, 0);
		this.badgeView.setLayoutParams(params);
	}

	public final void showSearchField() {
		// Swaps the search icon for the clear icon and opens the soft keyboard on the focused
		// field.
		this.searchEdit.setVisibility(View.VISIBLE);
		this.searchEdit.requestFocus();
		this.searchIcon.setVisibility(View.GONE);
		this.clearIcon.setVisibility(View.VISIBLE);
		this.showSoftKeyboard(this.searchEdit);
	}
}
