/*
 * Shows one customer's screen: it binds the layout's views, wires their clicks, and on the first
 * view creation builds six child tab fragments from the row in AppConfig.currentCustomer. Binding
 * runs through the notifier: onCreate registers this fragment as listener, onViewCreated calls
 * notifyViewChanged, and that calls onViewChanged, which finds views in rootView through
 * internalFindViewById. onCreate also registers five broadcast receivers with the host activity,
 * and onDestroy unregisters them. Their actions enter visit mode, pick a tab, pop this fragment or
 * refresh agreements. onDestroyView nulls the view fields, so each new view is bound afresh while
 * the child fragments are kept.
 */
package app.customer.ui;

import android.widget.LinearLayout;
import android.widget.Button;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;
import app.data.Row;
import app.data.Table;
import app.sales.Bill;
import app.sales.SalesmanFile;
import app.sales.query.SalesQueries;
import app.inventory.stocktake.RedFlushOrderFragment;
import app.customer.archive.CustomerVisitFragment;
import app.config.AppConfig;
import app.config.BillType;
import app.config.UserSession;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.Objects;

/**
 * Gets its tab machinery (tabGroup, fragments, currentTab, switchFragment, visiting) from
 * HomeFragment2 and fills it in onViewChanged.
 */
public final class CustomerInfoFragment extends HomeFragment2
		implements HasViews, OnViewChangedListener {
    public Button prevButton;
    public Button nextButton;
    public LinearLayout contentLayout;
    public LinearLayout pdLayout;
    public LinearLayout addAgreementLayout;
    /**
     * Set once the child fragments and tracker are built. onDestroyView does not reset it, so a
     * recreated view reuses the same child fragments.
     */
    public boolean viewsInitialized;

    /**
     * The notifier that onCreate makes current while it registers this fragment, and that
     * onViewCreated fires.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	@Override
	public void onViewChanged(HasViews views) {
		this.contentLayout = views.internalFindViewById(R.id.ll_NBF_DAK);
		this.prevButton = views.internalFindViewById(R.id.btnPrevious);
		this.nextButton = views.internalFindViewById(R.id.btnNext);
		this.pdLayout = views.internalFindViewById(R.id.ll_BF_PD);
		this.tabGroup = views.internalFindViewById(R.id.rgTab);
		this.backButton = views.internalFindViewById(R.id.textView_title_back);
		this.addAgreementLayout = views.internalFindViewById(R.id.add_agreement_Layout);
		this.dealOrderRadio = views.internalFindViewById(R.id.rbDealOrder);
		// The inherited extraPanel, titleView and subtitleView fields point at the same view
		// objects as the agreement layout and the two navigation buttons.
		this.extraPanel = this.addAgreementLayout;
		this.titleView = this.prevButton;
		this.subtitleView = this.nextButton;
		View pdButton = views.internalFindViewById(R.id.btn_BF_PD);
		View addAgreementButton = views.internalFindViewById(R.id.add_agreement_btn);
		if (this.backButton != null) {
			this.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomerInfoFragment.this.reloadData();
				}
			});
		}

		if (this.prevButton != null) {
			this.prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomerInfoFragment fragment = CustomerInfoFragment.this;
					// The previous row is compared by reference. A null row, or the row that is
					// already current, leaves the customer unchanged and shows a toast instead.
					Row previous = AppConfig.getPrevCustomer();
					if (previous != null && previous != AppConfig.currentCustomer) {
						AppConfig.currentCustomer = previous;
						fragment.visitFragment.setCustomerRow2(previous);
						fragment.visitFragment.reloadCustomer();
					} else {
						UiHelper.toast(fragment.activity, "已是第一家", 0);
					}
					// Both labels are refreshed after either branch, so they follow whatever
					// AppConfig now reports.
					fragment.prevButton.setText(AppConfig.getPrevCustomerLabel());
					fragment.nextButton.setText(AppConfig.getNextCustomerLabel());
				}
			});
		}

		if (this.nextButton != null) {
			this.nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomerInfoFragment.this.refreshCurrentStore();
				}
			});
		}

		if (pdButton != null) {
			pdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomerInfoFragment.this.redFlushFragment.openStocktakeEntry();
				}
			});
		}

		if (addAgreementButton != null) {
			addAgreementButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomerInfoFragment fragment = CustomerInfoFragment.this;
					// When canEditField2 is false, a warning is shown and no editor is opened.
					if (!AgreementEditFragment.canEditField2()) {
						UiHelper.showWarning(fragment.getResources().getString(R.string.msg_clxy_not_add));
					} else {
						AgreementEditFragment editor = new AgreementCreateFragment();
						// The new agreement is an empty bill tied to the tracker's customer id and
						// the session's salesman, and it opens with mode 0.
						editor.agreementModel = Bill.createEmptyBill(fragment.tracker.id, UserSession.salesmanGuid, UserSession.userId, UserSession.salesmanCode);
						editor.customer = fragment.tracker;
						editor.mode = 0;
						fragment.activity.pushFragment(editor, false);
					}
				}
			});
		}

		// The new views are bound on every view creation, so a recreated tab group gets its
		// listener too.
		this.backButton.title.setText("返回");
		this.prevButton.setText(AppConfig.getPrevCustomerLabel());
		this.nextButton.setText(AppConfig.getNextCustomerLabel());
		this.tabGroup.setOnCheckedChangeListener(this::onTabChecked);
		// Runs once per fragment instance. It copies the current customer's fields into tracker,
		// passing -1 as the second argument to getDecimal for the two coordinates.
		if (!this.viewsInitialized) {
			Row customer = AppConfig.currentCustomer;
			this.tracker.id = customer.getUuid(customer.table.getFieldIndex("id"));
			this.tracker.name = customer.getString(customer.table.getFieldIndex("khmc"));
			this.tracker.code = customer.getString(customer.table.getFieldIndex("dh"));
			this.tracker.contact = customer.getString(customer.table.getFieldIndex("lxr"));
			this.tracker.address = customer.getString(customer.table.getFieldIndex("xxdz"));
			this.tracker.customerNo = customer.getString(customer.table.getFieldIndex("khbh"));
			this.tracker.aliLat = customer.getDecimal(customer.table.getFieldIndex("AliLat"), -1);
			this.tracker.aliLng = customer.getDecimal(customer.table.getFieldIndex("AliLng"), -1);
			// The visit tab gets the same current-customer row, so its navigation through the
			// previous button stays in step with AppConfig.
			this.visitFragment = CustomerVisitFragment.newInstance(this.activity);
			this.visitFragment.setCustomerRow2(AppConfig.currentCustomer);
			this.cameraFragment = VisitCameraFragment.newInstance(this.activity);
			this.cameraFragment.visitData = this.tracker;

			// If loading fails, the stack trace is printed and recordBuilder keeps its earlier
			// value, so setup still completes.
			try {
				this.cameraFragment.recordBuilder = SalesmanFile.load(UserSession.salesmanGuid);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The agreement tab keeps its own copy of the same customer fields, filled from the
			// same row as tracker.
			this.contractFragment = AgreementFragment.newInstance(this.activity);
			Row current = AppConfig.currentCustomer;
			this.contractFragment.customerInfo.id = current.getUuid(current.table.getFieldIndex("id"));
			this.contractFragment.customerInfo.name = current.getString(current.table.getFieldIndex("khmc"));
			this.contractFragment.customerInfo.code = current.getString(current.table.getFieldIndex("dh"));
			this.contractFragment.customerInfo.contact = current.getString(current.table.getFieldIndex("lxr"));
			this.contractFragment.customerInfo.address = current.getString(current.table.getFieldIndex("xxdz"));
			this.contractFragment.customerInfo.customerNo = current.getString(current.table.getFieldIndex("khbh"));
			this.contractFragment.customerInfo.aliLat = current.getDecimal(current.table.getFieldIndex("AliLat"), -1);
			this.contractFragment.customerInfo.aliLng = current.getDecimal(current.table.getFieldIndex("AliLng"), -1);
			this.redFlushFragment = RedFlushOrderFragment.newFragment(this.activity, false);
			this.homeGridFragment = HomeGridFragment.newInstance(this.activity);
			CustomerOutFragment outFragment = OutStoreActivity.newInstance(this.activity);
			// The order of adds sets the tab indexes: visit 0, camera 1, agreement 2, red-flush 3,
			// home grid 4, out-store 5. inStoreReceiver casts index 4 to HomeGridFragment, so that
			// position must not move.
			this.fragments.add(this.visitFragment);
			this.fragments.add(this.cameraFragment);
			this.fragments.add(this.contractFragment);
			this.fragments.add(this.redFlushFragment);
			this.fragments.add(this.homeGridFragment);
			this.fragments.add(outFragment);
			// If a visit began before the first view existed, the visit tab is flagged dirty and
			// given reloadOnVisit.
			if (this.visiting) {
				this.visitFragment.checkedFlag = this.reloadOnVisit;
				this.visitFragment.dirty = true;
			}

			this.viewsInitialized = true;
		}

		// Every new view opens on the visit tab. A re-added fragment has a new child manager that
		// holds none of the tabs yet, so no earlier tab is hidden in it.
		this.currentTab = 0;
		this.currentFragment = null;
		this.switchFragment();
	}

	/**
	 * Built in the constructor. Their actions are added in onCreate before registration.
	 */
	public final IntentFilter inStoreFilter;
	public final BroadcastReceiver inStoreReceiver;
	public final IntentFilter xyjcFilter;
	public final BroadcastReceiver xyjcReceiver;
	public final IntentFilter outStoreFilter;
	public final BroadcastReceiver outStoreReceiver;
	public final IntentFilter cameraFilter;
	public final BroadcastReceiver cameraReceiver;
	public final IntentFilter agreementFilter;
	public final BroadcastReceiver agreementReceiver;

	public View rootView;


	public CustomerInfoFragment() {
		this.inStoreFilter = ValueHelper.newEmptyIntentFilter();
		this.inStoreReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CustomerInfoFragment fragment = CustomerInfoFragment.this;
				// Broadcasts that arrive while no view is bound (tabGroup null) are ignored.
				if (fragment.tabGroup != null) {
					fragment.visiting = true;
					fragment.tabGroup.setVisibility(View.VISIBLE);
					fragment.contentLayout.setVisibility(View.GONE);
					fragment.backButton.title.setText("正在拜访");
					fragment.backButton.setSubtitle(AppConfig.getCustomerName());
					fragment.backButton.setSelected(true);
					// Hands this fragment to AppConfig; CustomerTabFragment.openCustomer later
					// reads AppConfig.jeHandler to reopen a visit.
					AppConfig.setJeHandler(fragment);
					HomeGridFragment homeGridFragment = (HomeGridFragment) fragment.fragments.get(4);
					// Statistics reload only when the home grid tab is attached.
					if (homeGridFragment.isAdded()) {
						homeGridFragment.loadStatistics();
					}

					// For approved users with no JDPZ attachment in this session, the camera
					// fragment is pushed. Its pending Message carries the JDPZ code in what, plus
					// the customer id and name.
					if (UserSession.isApproved) {
						Table attachments = SalesQueries.findAttachment(AppConfig.uuidSession, BillType.JDPZ);
						if (attachments.getRowCount() <= 0) {
							UiHelper.showToast("进店没有拍照！需要拍摄进店照片。");
							BaseFragment cameraFragment = CameraFragment2.createWithParent(fragment.cameraFragment);
							Message message = new Message();
							message.what = BillType.JDPZ.code;
							Bundle data = new Bundle();
							data.putString("customerId", AppConfig.getCustomerId().toString());
							data.putString("customerName", AppConfig.getCustomerName());
							message.setData(data);
							cameraFragment.pendingData = message;
							fragment.activity.pushFragment(cameraFragment, false);
						}
					}
				}

			}
		};
		this.xyjcFilter = new IntentFilter();
		this.xyjcReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Gives the tab group and position 2 to JsonUtil.checkRadio, the same call the
				// camera receiver makes with its JumpFlag.
				JsonUtil.checkRadio(CustomerInfoFragment.this.tabGroup, 2);
			}
		};
		this.outStoreFilter = new IntentFilter();
		this.outStoreReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CustomerInfoFragment.this.activity.popFragment(false, null, true);
			}
		};
		this.cameraFilter = new IntentFilter();
		this.cameraReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				HomeFragment2 fragment = CustomerInfoFragment.this;
				// A missing JumpFlag extra yields 0.
				int jumpFlag = intent.getIntExtra("JumpFlag", 0);
				JsonUtil.checkRadio(fragment.tabGroup, jumpFlag);
			}
		};
		this.agreementFilter = new IntentFilter();
		this.agreementReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				HomeFragment2 fragment = CustomerInfoFragment.this;
				// pendingLoad is set before the agreement list is refreshed and loadFirstTab runs.
				fragment.pendingLoad = true;
				fragment.contractFragment.refreshList();
				fragment.loadFirstTab();
			}
		};
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, which is why onViewChanged
		// checks each view for null.
		return Objects.isNull(this.rootView) ? null : this.rootView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view from the superclass takes priority. Only when it gives none is the layout
		// inflated, with attachToRoot false so the container attaches it.
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (Objects.isNull(this.rootView)) {
			this.rootView = inflater.inflate(R.layout.fragment_customer_info_main, container, false);
		}

		return this.rootView;
	}

	@Override
	public void onDestroy() {
		// Each receiver registered in onCreate is unregistered here, before super.onDestroy.
		this.getActivity().unregisterReceiver(this.inStoreReceiver);
		this.getActivity().unregisterReceiver(this.xyjcReceiver);
		this.getActivity().unregisterReceiver(this.outStoreReceiver);
		this.getActivity().unregisterReceiver(this.cameraReceiver);
		this.getActivity().unregisterReceiver(this.agreementReceiver);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With tabGroup null, inStoreReceiver becomes a no-op until the next view is bound.
		this.rootView = null;
		this.contentLayout = null;
		this.prevButton = null;
		this.nextButton = null;
		this.tabGroup = null;
		this.backButton = null;
		this.addAgreementLayout = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This triggers onViewChanged for the fresh view.
		this.injector.notifyViewChanged((HasViews) this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Make this fragment's notifier current while it registers, then restore the previous one.
		OnViewChangedNotifier notifier = this.injector;
		// replaceNotifier returns the notifier that was current, and the last line of this method
		// restores it.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Actions must be on the filters before registration, which happens after super.onCreate.
		this.inStoreFilter.addAction("action.ixrilor.inStore");
		this.xyjcFilter.addAction("action.ixrilor.xyjc");
		this.outStoreFilter.addAction("action.ixrilor.outStore");
		this.cameraFilter.addAction("action.ixrilor.instore.camera");
		this.agreementFilter.addAction("action.ixrilor.addagreement");
		super.onCreate(savedInstanceState);
		this.getActivity().registerReceiver(this.inStoreReceiver, this.inStoreFilter);
		this.getActivity().registerReceiver(this.xyjcReceiver, this.xyjcFilter);
		this.getActivity().registerReceiver(this.outStoreReceiver, this.outStoreFilter);
		this.getActivity().registerReceiver(this.cameraReceiver, this.cameraFilter);
		this.getActivity().registerReceiver(this.agreementReceiver, this.agreementFilter);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}
}
