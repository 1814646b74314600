package app.checkout.on;

import android.os.Bundle;
import android.os.Message;

import app.config.AppConfig;
import app.config.BillType;
import app.customer.ui.CameraFragment2;
import app.customer.ui.HomeFragment2;
import app.dialog.BaseFragment;
import app.util2.UiHelper;

/**
 * Runs on the UI thread when a delivery sale starts a store visit that still needs its in-store
 * photo (JDPZ): opens the camera for that photo, as the store page does on arrival.
 */
public class JdpzInitRunnable implements Runnable {
    public final SalesFragment owner;
    public final HomeFragment2 storePage;

    public JdpzInitRunnable(SalesFragment owner, HomeFragment2 storePage) {
        this.owner = owner;
        this.storePage = storePage;
    }

    @Override
    public void run() {
        UiHelper.showToast("进店没有拍照！需要拍摄进店照片。");
        BaseFragment cameraFragment = CameraFragment2.createWithParent(storePage.cameraFragment);
        Message message = new Message();
        message.what = BillType.JDPZ.code;
        Bundle data = new Bundle();
        data.putString("customerId", AppConfig.getCustomerId().toString());
        data.putString("customerName", AppConfig.getCustomerName());
        message.setData(data);
        cameraFragment.pendingData = message;
        owner.activity.pushFragment(cameraFragment, false);
    }
}
