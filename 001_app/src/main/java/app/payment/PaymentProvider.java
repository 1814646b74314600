/*
 * Sets out the payment contract. A provider keeps the activity, the current request and a
 * listener, reports readiness through isReady, and starts with startPayment. It reports the result
 * through the listener's onSuccess or onFailure.
 */
package app.payment;

import android.app.Activity;

import app.config.PayChannel;

/**
 * 支付接口。每个接口的具体实现依赖于具体付款通道和支付平台。
 */
public abstract class PaymentProvider {

    public interface PaymentListener {

        void onSuccess(PaymentRequest request);

        void onFailure(PaymentRequest request);
    }

    public Activity activity;
    public PaymentRequest request;
    public PaymentListener listener;

    @SuppressWarnings("WeakerAccess")
    public PaymentProvider(Activity activity) {
        PayChannel payChannel = PayChannel.getCodeMap().get(0);
        this.activity = activity;
    }

    //检查有效性
    public abstract boolean isReady();

    //开始支付
    public abstract void startPayment(PaymentRequest request);
}
