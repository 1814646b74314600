/*
 * Runs on its own thread, waits for the payment service and then places one order. It starts
 * initialisation on the first pass and polls every 100 ms. Once the service is there, it calls
 * bookOrder with a callback that carries the flow on inside UmsPaymentProvider.
 */
package app.payment;

import android.os.Bundle;

import app.util2.UiHelper;

public class PaymentStarter implements Runnable {
    public final UmsPaymentProvider provider;
    public final Bundle bundle;

    public PaymentStarter(UmsPaymentProvider provider, Bundle data) {
        this.provider = provider;
        this.bundle = data;
    }

    @Override
    public void run() {
        // 等待支付服务初始化完成，每次间隔100ms
        int count = 0;
        while (count <= 100) {
            try {
                // On the first null pass, count becomes 1 and the code initialises the service and
                // shows a toast, with no sleep. Passes 2 to 100 sleep 100 ms each, so 99 sleeps,
                // about 9.9 s. The pass that raises count to 101 reports failure.
                if (UmsService.getInstance().service == null) {
                    count++;
                    if (count == 1) {
                        UmsService.getInstance().init(provider.activity.getApplicationContext());// 必须先初始化
                        UiHelper.showToast("支付服务正在初始化，请稍候……");
                        continue;
                    } else if (count > 100) {
                        UiHelper.showToast("支付服务未初始化，请重新进行支付。");
                        if (provider.listener != null) {
                            provider.listener.onFailure(provider.request);
                        }
                        break;
                    } else {
                        Thread.sleep(100);
                        continue;
                    }
                } else {
                    // 下单，结果在回调中返回
                    UmsService.getInstance().service.bookOrder(bundle, provider.new OrderResultCallback());
                }

            } catch (Exception e) {
                // An exception stops the loop, and the listener is told the payment failed.
                e.printStackTrace();
                if (provider.listener != null) {
                    provider.listener.onFailure(provider.request);
                }
            }
            // Reached after bookOrder or after the failure report, so the order is placed at most
            // once.
            break;
        }
    }
}
