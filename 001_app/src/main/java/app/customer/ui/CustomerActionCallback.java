/*
 * Handles the actions offered by the customer info dialog for one customer row, on behalf of a
 * StaffListFragment: route navigation or locating the customer, opening the archive card, opening
 * the edit screen, and dialing. Each handler either calls a static helper of StaffListFragment or
 * pushes a fragment onto the owner's activity, and reads shared state from AppConfig.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Message;

import com.amap.api.navi.model.NaviLatLng;

import app.config.AppConfig;
import app.data.Row;
import app.dialog.BaseFragment;
import app.ui.dialog.CustomerInfoDialog2;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.UUID;

public class CustomerActionCallback
  implements CustomerInfoDialog2.CustomerInfoListener
{
  public final Row customerRow;

  public final UUID customerId;

  public final String routeTitle;

  public final StaffListFragment owner;

  public CustomerActionCallback(StaffListFragment ownerFragment, Row customer, String title, UUID customerUuid)
  {
    owner = ownerFragment;
    customerRow = customer;
    routeTitle = title;
    customerId = customerUuid;
  }

  @Override
  public void onAddressClick(boolean isAddressSelected)
  {
    if (isAddressSelected) {
      // Routes from the cached location, or from 0,0 when nothing is cached, to the row's AliLat
      // and AliLng.
      StaffListFragment.navigateTo(owner, (AppConfig.cachedSettingsA != null) ? new NaviLatLng(AppConfig.cachedSettingsA.latitude, AppConfig.cachedSettingsA.longitude) : new NaviLatLng(0.0D, 0.0D), new NaviLatLng(customerRow.getDouble(customerRow.table.getFieldIndex("AliLat"), -1), customerRow.getDouble(customerRow.table.getFieldIndex("AliLng"), -1)), routeTitle);
      return;
    }
    // Without a selected address, the customer is located by id instead.
    StaffListFragment.locateCustomer(owner, customerId);
  }

  @Override
  public void onDetailInformationClick()
  {
    // The archive card is only available when no customer is being visited
    if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
      UiHelper.showSnackbar(owner.activity.coordinatorLayout, "无法查看客户档案卡，请先点击正在拜访的客户名称，离店后再操作！", 0);
      return;
    }
    if (owner.activity.getCurrentFocus() != null) {
      UiHelper.hideKeyboard(owner.activity.getCurrentFocus());
    }
    // The row and its table are published through AppConfig before the archive fragment is pushed
    // with editing and visiting turned off.
    AppConfig.customerList = customerRow.table;
    AppConfig.currentCustomer = customerRow;
    HomeFragment2 archiveFragment = HomeFragment2.newInstance(owner.activity);
    archiveFragment.editEnabled = false;
    archiveFragment.visitEnabled = false;
    owner.activity.pushFragment(archiveFragment, false);
  }

  @Override
  public void onModifyFilesClick()
  {
    Row currentUser = StaffListFragment.getUserRight();
    // A null rights row skips this check; only an explicit false in Field4 blocks editing.
    if (currentUser != null && !currentUser.getBoolean("Field4")) {
      UiHelper.showNoPermission("您没有编辑客户资料的权限", owner.activity);
      return;
    }
    // Editing is allowed under the same no-visit condition that guards the archive card.
    if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {
      BaseFragment editFragment = CustomerEditFragment.newInstance();
      Bundle bundle = new Bundle();
      bundle.putString("customerID", customerId.toString());
      Message message = Message.obtain();
      message.setData(bundle);
      // The edit fragment gets the customer id as a "customerID" string inside a Message with what
      // set to 2, stored in pendingData.
      message.what = 2;
      editFragment.pendingData = message;
      owner.activity.pushFragment(editFragment, false);
    } else {
      UiHelper.showToast("请先离店再修改客户档案");
    }
  }

  @Override
  public void onPhoneClick(String phoneNumber) {
    StaffListFragment.callPhone(owner, phoneNumber);
  }
}
