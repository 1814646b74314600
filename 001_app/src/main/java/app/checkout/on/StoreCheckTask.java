/*
 * Opens a camera page for the current customer. run creates a CameraFragment on the HomeFragment,
 * attaches the customer and a record builder, and adds the fragment to the SalesFragment's child
 * fragment manager. It then shows a toast, wraps the fragment as a page whose Message carries the
 * JDPZ code and the session's customer id and name, and opens that page.
 */
package app.checkout.on;

import android.os.Bundle;
import android.os.Message;


import app.sales.client.checkout.CameraFragment;
import app.sales.client.checkout.HomeFragment;
import app.sales.client.checkout.PageFactory;
import app.config.AppConfig;
import app.sales.client.config.MessageType;
import app.sales.client.config.Session;
import app.sales.client.record.RecordFactory;
import app.sales.common.base.BasePage;
import app.util2.UiHelper;
import androidx.fragment.app.FragmentManager;

public class StoreCheckTask implements Runnable {

    public final SalesFragment salesFragment;
    public final HomeFragment homeFragment;

    @Override
    public void run() {
        homeFragment.cameraFragment = CameraFragment.create(salesFragment.activity);
        homeFragment.cameraFragment.visitData = salesFragment.customer;
        try {
            homeFragment.cameraFragment.recordBuilder = RecordFactory.create(AppConfig.recordSetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = salesFragment.getChildFragmentManager();
        a transaction=new a(fragmentManager);
        transaction.a(homeFragment.cameraFragment,"ucJDPZ");
        transaction.a(homeFragment.cameraFragment);
        transaction.a();
        // 在这里将〈进店拍照〉界面进行补调
        UiHelper.showToast("进店没有拍照！需要拍摄进店照片。");
        BasePage request = PageFactory.wrap(homeFragment.cameraFragment);
        Message message=new Message();
        message.what=MessageType.JDPZ.code;
        Bundle bundle=new Bundle();
        // Customer id and name come from Session, not from the salesFragment.customer set on the
        // camera fragment above; getCustomerId must be non-null for toString to succeed.
        bundle.putString("customerId", Session.getCustomerId().toString());
        bundle.putString("customerName", Session.getCustomerName());
        message.setData(bundle);
        request.payload=message;

        salesFragment.activity.openPage(request, false);
    }

    public StoreCheckTask(SalesFragment salesFragment, HomeFragment homeFragment) {
        this.salesFragment = salesFragment;
        this.homeFragment = homeFragment;
    }
}
