/*
 * Handles the actions a customer info dialog offers for one customer row: going to or locating the
 * customer's address, editing the archive, dialing a phone number and opening the detail card.
 * Each handler works through the owning visit path fragment's activity. It either starts an intent
 * or pushes a new fragment, passing that fragment's arguments in a Message's Bundle set as
 * pendingData. Editing and the detail card are allowed only while AppConfig.getCustomerId() equals
 * the empty GUID. Otherwise a toast or snackbar asks the user to leave the store first.
 */
package app.customer.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import app.config.AppConfig;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.location.LocationInfo;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.CustomerInfoDialog2;
import app.util2.AppUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.amap.api.navi.model.NaviLatLng;
import com.ixrilor.fenxiao.activity.NaviActivity;

import java.util.UUID;
import java.util.regex.Pattern;

public class CustomerArchiveActions implements CustomerInfoDialog2.CustomerInfoListener {
    public final Row row;
    public final UUID customerGuid;
    public final VisitPathFragment visitPathFragment;

    @Override
    public void onAddressClick(boolean z) {
        ConfirmDialog.ConfirmListener confirmListener;
        ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder;
        // z picks the flow: true offers navigation to the stored coordinates, false offers to
        // record a location for the customer through LocateFragment.
        if (z) {
            confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this.visitPathFragment.activity);
            confirmDialogBuilder.title = "导航";
            confirmDialogBuilder.message = "您确定要进行导航吗？";
            confirmDialogBuilder.confirmText = "确定";
            confirmDialogBuilder.cancelText = "取消";
            Row row = this.row;
            confirmListener = t -> {
                if (t) {
                    Table table = row.table;
                    // Both coordinates are read with -1 as the fallback argument, and the values
                    // go to either route target unchanged.
                    double d = row.getDouble(table.getFieldIndex("AliLat"), -1);
                    double d2 = row.getDouble(table.getFieldIndex("AliLng"), -1);
                    // When the external map app is installed, its route URI is opened with the
                    // start left blank and the customer as destination, named by the KHMC field;
                    // the method returns so the in-app route is skipped.
                    if (AppUtils.isPackageInstalled("com.autonavi.minimap")) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amapuri://route/plan/?sid=&slat=&slon=&sname=我的位置&did=&dlat=" + d + "&dlon=" + d2 + "&dname=" + row.getString(table.getFieldIndex("KHMC")) + "&dev=0&t=0"));

                        this.visitPathFragment.startActivity(intent);
                        return;
                    }
                    // Otherwise the in-app NaviActivity is used. The start point stays at 0,0 when
                    // AppConfig.cachedSettingsB holds no location.
                    double d3 = 0.0d;
                    double d4 = 0.0d;
                    LocationInfo locationInfo = AppConfig.cachedSettingsB;

                    if (locationInfo != null) {
                        d3 = locationInfo.latitude;
                        d4 = locationInfo.longitude;
                    }
                    Intent intent = new Intent(this.visitPathFragment.activity, NaviActivity.class);
                    intent.putExtra("start", new NaviLatLng(d3, d4));
                    intent.putExtra("end", new NaviLatLng(d, d2));
                    this.visitPathFragment.activity.startActivity(intent);
                }
            };
        } else {
            confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this.visitPathFragment.activity);
            confirmDialogBuilder.title = "定位";
            confirmDialogBuilder.message = "您确定要进行定位吗？";
            confirmDialogBuilder.confirmText = "确定";
            confirmDialogBuilder.cancelText = "取消";
            UUID customerGuid = this.customerGuid;
            confirmListener = t -> {
                if (t) {
                    // The customer id travels in a Bundle inside a Message with what = 1. It is
                    // set as pendingData before the push so the fragment has it once shown.
                    BaseFragment fragment = LocateFragment.createFor(this.visitPathFragment);
                    Bundle bundle = new Bundle();
                    bundle.putString("customerId", customerGuid.toString());
                    Message message = new Message();
                    message.setData(bundle);
                    message.what = 1;
                    fragment.pendingData = (message);
                    this.visitPathFragment.activity.pushFragment(fragment, false);
                }
            };
        }
        // Both branches end here: the chosen listener runs only after the user answers the dialog,
        // and it acts only on confirm.
        confirmDialogBuilder.listener = confirmListener;
        confirmDialogBuilder.show();
    }

    @Override
    public void onModifyFilesClick() {
        // compareTo == 0 against the empty GUID is the gate: only then may the archive be edited,
        // otherwise the toast below is shown.
        if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {

            BaseFragment fragment = CustomerEditFragment.newInstance();
            Bundle bundle = new Bundle();

            bundle.putString("customerID", this.customerGuid.toString());
            // Unlike the locate flow, this uses Message.obtain and what = 2, and the Bundle key is
            // spelled customerID.
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = 2;

            fragment.pendingData = message;
            this.visitPathFragment.activity.pushFragment(fragment, false);
            return;
        }
        UiHelper.showToast("请先离店再修改客户档案");
    }

    @Override
    public void onPhoneClick(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Strips dashes and parentheses, so "(010)123-45" becomes "01012345"; spaces or a plus
            // sign stay and then fail the digits-only check below.
            String replaceAll = str.replaceAll("\\-", "").replaceAll("\\(", "").replaceAll("\\)", "");
            if (Pattern.compile("\\d*").matcher(replaceAll).matches()) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("tel:" + replaceAll));
                this.visitPathFragment.getActivity().startActivity(intent);
                return;
            }

            this.visitPathFragment.getActivity();
            UiHelper.showToast("号码错误:" + (str.equals("") ? "无号码" : str));
        }
    }

    @Override
    public void onDetailInformationClick() {
        // Same empty-GUID gate as editing, checked here with equals; while a visit is active, a
        // snackbar is shown instead of the card.
        if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
            UiHelper.showSnackbar(this.visitPathFragment.activity.coordinatorLayout, "无法查看客户档案卡，请先点击正在拜访的客户名称，离店后再操作！", 0);
            return;
        }
        // Hides the soft keyboard from whichever view holds focus before the new fragment covers
        // it.
        if (this.visitPathFragment.activity.getCurrentFocus() != null) {
            UiHelper.hideKeyboardView(this.visitPathFragment.activity.getCurrentFocus());
        }
        Row row = this.row;
        // Publishes the row and its table through AppConfig globals before the detail fragment is
        // created and pushed.
        AppConfig.customerList = row.table;
        AppConfig.currentCustomer = row;

        HomeFragment2 newInstance = HomeFragment2.newInstance(this.visitPathFragment.activity);
        // visitEnabled and editEnabled are both cleared on this instance before it is pushed.
        newInstance.visitEnabled = false;
        newInstance.editEnabled = false;
        this.visitPathFragment.activity.pushFragment(newInstance, false);
    }

    public CustomerArchiveActions(VisitPathFragment visitPathFragment, Row row, UUID uuid) {
        this.visitPathFragment = visitPathFragment;
        this.row = row;
        this.customerGuid = uuid;
    }
}
