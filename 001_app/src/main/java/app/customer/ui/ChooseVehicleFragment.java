/*
 * Lets the user pick a delivery vehicle and a salesman from two pull-to-refresh lists, then
 * confirm the pair in a dialog. View binding follows a fixed order: onCreate registers this
 * fragment with its own notifier, onCreateView stores the root view, and onViewCreated fires the
 * notifier, which runs onViewChanged. onViewChanged finds views through internalFindViewById,
 * restores earlier selections from the session or from saved preferences, and queues the list
 * loads on the application's single-thread executor. The selection fields, the adapters and the
 * load methods are inherited from VehicleDispatchPage.
 */
package app.customer.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.SalesmanAdapter;
import app.adapter.VehicleAdapter;
import app.config.UserSession;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.PrefsUtils;
import app.util2.UiHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class ChooseVehicleFragment extends VehicleDispatchPage implements HasViews, OnViewChangedListener {
  /**
   * Receives this fragment's registration in onCreate and is fired in onViewCreated; firing it
   * runs onViewChanged.
   */
  public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  /**
   * Set in onCreateView and cleared in onDestroyView; view lookups return null while it is null.
   */
  public View rootView;

  @Override
  public void onViewChanged(HasViews finder) {
    // Nothing checks these six views for null, and the refresh layouts and list views are used
    // straight away below, so their ids must exist in the inflated layout.
    vehicleNumberView = (TextView) finder.internalFindViewById(R.id.tv_vehicle);
    salesmanNameView = (TextView) finder.internalFindViewById(R.id.tv_salesman);
    vehicleRefreshLayout = (SuperSwipeRefreshLayout) finder.internalFindViewById(R.id.ssr_vehicle);
    vehicleListView = (ListView) finder.internalFindViewById(R.id.lv_vehicle);
    salesmanRefreshLayout = (SuperSwipeRefreshLayout) finder.internalFindViewById(R.id.ssr_salesman);
    salesmanListView = (ListView) finder.internalFindViewById(R.id.lv_salesman);
    View localView;
    if ((localView = finder.internalFindViewById(R.id.btn_submit)) != null) {
      localView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View paramAnonymousView) {
          // Submitting is blocked only when there is neither a selected list item nor a restored
          // vehicle id; either one is enough to go on.
          if ((selectedVehicleItem == null) && (TextUtils.isEmpty(selectedVehicleId)))
          {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            builder.titleText = "配送车辆";
            builder.contentText = "您还没有选择车辆！";
            builder.submitText = "确定";
            builder.show();
            return;
          }
          // The confirm dialog shows the chosen vehicle and salesman names; its cancel button only
          // dismisses it, and its confirm button passes the dialog to onConfirm.
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
          View localView = activity.getLayoutInflater().inflate(R.layout.vehicle_choose_confirm_dialog_layout, null);
          TextView vehicleText = (TextView) localView.findViewById(R.id.tv_vehicle);
          TextView salesmanText = (TextView) localView.findViewById(R.id.tv_salesman);
          Button cancelButton = (Button) localView.findViewById(R.id.btn_cancel);
          Button confirmButton = (Button) localView.findViewById(R.id.btn_confirm);
          dialogBuilder.setView(localView);
          final AlertDialog localAlertDialog = dialogBuilder.create();
          localAlertDialog.show();
          vehicleText.setText(selectedVehicleName);
          salesmanText.setText(selectedSalesmanName);
          cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymous2View) {
              VehicleDispatchPage.dismissDialog(localAlertDialog, paramAnonymous2View);
            }
          });
          confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymous2View) {
              onConfirm(localAlertDialog, paramAnonymous2View);
            }
          });
        }
      });
    }
    if ((localView = finder.internalFindViewById(R.id.textView_title_back)) != null) {
      localView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View paramAnonymousView) {
          goBack();
        }
      });
    }
    title = "选择配送车辆";
    vehicleRefreshLayout.setTargetScrollWithLayout(false);
    // -65536 is 0xFFFF0000, opaque red as an ARGB colour int.
    vehicleRefreshLayout.setDefaultCircleProgressColor(-65536);
    // Each list gets its own pull-to-refresh listener, a load-more footer and a push-to-load-more
    // listener, each built with this fragment.
    vehicleRefreshLayout.setOnPullRefreshListener(new CustomerRefreshListener(this));
    vehicleRefreshLayout.setFooterView(ValueHelper.inflateLayoutFor(vehicleRefreshLayout, R.layout.system_information_load_more, null));
    vehicleRefreshLayout.setOnPushLoadMoreListener(new RefreshOwnerListener(this));
    salesmanRefreshLayout.setTargetScrollWithLayout(false);
    salesmanRefreshLayout.setDefaultCircleProgressColor(-65536);
    salesmanRefreshLayout.setOnPullRefreshListener(new CustomerListRefreshListener(this));
    salesmanRefreshLayout.setFooterView(ValueHelper.inflateLayoutFor(salesmanRefreshLayout, R.layout.system_information_load_more, null));
    salesmanRefreshLayout.setOnPushLoadMoreListener(new LoadMoreListener(this));
    vehicleListView.setOnItemClickListener(this::onVehicleSelected);
    salesmanListView.setOnItemClickListener(this::onSalesmanSelected);
    // Session values fall back to the saved preferences when they are empty
    selectedVehicleId = UserSession.loginUserId.toString();
    if (selectedVehicleId.equals(GuidHelper.emptyGuid().toString())) {
      selectedVehicleId = PrefsUtils.getString2("vehicleId", "");
    }
    selectedVehicleName = UserSession.loginTime;
    // The literal text "null" counts as an empty name.
    if ((TextUtils.isEmpty(selectedVehicleName)) || (selectedVehicleName.equals("null"))) {
      selectedVehicleName = PrefsUtils.getString2("vehicleName", "");
    }
    // The ck_ ids default to the empty GUID string, so an unset preference still converts to a
    // UUID.
    zcckId = ConvertUtils.toUuid(PrefsUtils.getString2("ck_zcckId", GuidHelper.emptyGuid().toString()));
    clckId = ConvertUtils.toUuid(PrefsUtils.getString2("ck_clckId", GuidHelper.emptyGuid().toString()));
    thckId = ConvertUtils.toUuid(PrefsUtils.getString2("ck_thckId", GuidHelper.emptyGuid().toString()));
    qyxnk = PrefsUtils.getBoolean2("ck_qyxnk", false);
    yxfkc = PrefsUtils.getBoolean2("ck_yxfkc", false);
    vehicleAdapter = new VehicleAdapter(activity);
    vehicleListView.setAdapter(vehicleAdapter);
    vehicleNumberView.setText(selectedVehicleName);
    selectedSalesmanId = UserSession.lastOrderId.toString();
    selectedSalesmanName = UserSession.appVersion;
    // Both values come from preferences when either one is missing, so the id and the name always
    // come from the same source.
    if ((selectedSalesmanId.equals(GuidHelper.emptyGuid().toString())) || (TextUtils.isEmpty(selectedSalesmanName)))
    {
      selectedSalesmanId = PrefsUtils.getString2("salesmanId", "");
      selectedSalesmanName = PrefsUtils.getString2("salesmanName", "");
    }
    salesmanNameView.setText(selectedSalesmanName);
    salesmanAdapter = new SalesmanAdapter(activity);
    salesmanListView.setAdapter(salesmanAdapter);
    // A known vehicle id loads its page directly; otherwise a loading indicator is shown and the
    // page is fetched. Because the tasks share the single-thread executor, the vehicle task runs
    // before the salesman task.
    if ((!TextUtils.isEmpty(selectedVehicleId)) && (!selectedVehicleId.equals(GuidHelper.emptyGuid().toString()))) {
      CurrentApplication.singleThreadExecutor.execute(this::loadVehiclePage);
    } else {
      UiHelper.showLoading(activity, "配送车辆", "正在加载选择配送车辆的数据......");
      CurrentApplication.singleThreadExecutor.execute(this::fetchVehiclePage);
    }
    if ((!TextUtils.isEmpty(selectedSalesmanId)) && (!selectedSalesmanId.equals(GuidHelper.emptyGuid().toString()))) {
      CurrentApplication.singleThreadExecutor.execute(this::loadSalesmanPage);
    } else {
      CurrentApplication.singleThreadExecutor.execute(this::fetchSalesmanPage);
    }
  }

  // Registers this fragment with its own notifier while the base class is created
  @Override
  public void onCreate(Bundle paramBundle)
  {
    // Any listener registered while injector is the current notifier goes to injector; the
    // previous notifier is restored after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public ChooseVehicleFragment() {
    new HashMap<>();
  }

  /**
   * Returns null before onCreateView and after onDestroyView, when rootView is null.
   */
  @Override
  public <T extends View> T internalFindViewById(int paramInt) {
    if (rootView != null) {
      return (T) rootView.findViewById(paramInt);
    }
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View view = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    // Inflates this fragment's own layout when the base class supplies no view; attachToRoot is
    // false because the fragment manager adds the returned view.
    if (view == null) {
      view = paramLayoutInflater.inflate(R.layout.fragment_choose_vehicle_layout, paramViewGroup, false);
    }
    rootView = view;
    return rootView;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Dropping these references stops the fragment from holding on to the destroyed hierarchy;
    // onViewChanged binds them again when a new view is created.
    rootView = null;
    vehicleNumberView = null;
    salesmanNameView = null;
    vehicleRefreshLayout = null;
    vehicleListView = null;
    salesmanRefreshLayout = null;
    salesmanListView = null;
  }

  @Override
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    // Must come after rootView is set, because onViewChanged looks up every view through it.
    injector.notifyViewChanged(this);
  }
}
