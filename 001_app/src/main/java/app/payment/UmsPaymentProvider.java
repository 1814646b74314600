/*
 * Drives a card payment through the UMS mPOS service as a chain of remote calls, each started by
 * the previous call's callback. startPayment stores the request, and requestOrder hands the order
 * bundle to a PaymentStarter thread. Its OrderResultCallback saves the order ID in the UmsService
 * singleton and calls requestPay. A pay call that does not succeed leads to a status query, and a
 * paid order whose print status is not success leads to a signature request. The request field
 * must be set before the chain starts, since each step reads it.
 */
package app.payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import com.chinaums.mpos.service.IUmsMposResultListener;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.PayChannel;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 第三方支付。
 */
public class UmsPaymentProvider extends PaymentProvider {

    /**
     * Handles the pay result. A successful payment whose printing failed goes on to request a
     * signature, and the signature callback reports the success.
     */
    public class PayResultCallback extends IUmsMposResultListener.Stub {
        /**
         * resultStatus tells whether the call went through, and payStatus tells whether the
         * payment went through. A call that did not succeed is not yet treated as a failure: the
         * order is queried to learn its real state.
         */
        @Override
        public void umsServiceResult(Bundle bundle) {
            bundleToString(bundle);
            String payResultStatus = bundle.getString("resultStatus");
            String payResultInfo = bundle.getString("resultInfo");
            if ("success".equals(payResultStatus)) {
                String payStatus = bundle.getString("payStatus");
                String printStatus = bundle.getString("printStatus");
                // If the call succeeds but payStatus is not success, the listener is told the payment
                // failed.
                if ("success".equals(payStatus)) {
                    // amount is in fen, so 1234 is shown as 12.34.
                    UiHelper.showToast(ValueHelper.newBuilder("支付成功。支付金额为：").append(UmsPaymentProvider.this.request.amount / 100.0).append("元").toString());
                    // With a successful print result the listener hears success at once; otherwise
                    // success is reported later by the signature step.
                    if (UmsPaymentProvider.this.listener != null && "success".equals(printStatus)) {
                        UmsPaymentProvider.this.listener.onSuccess(UmsPaymentProvider.this.request);
                    }
                    if (!"success".equals(printStatus)) {
                        UmsPaymentProvider.this.requestSignOrder();
                    }
                } else if (UmsPaymentProvider.this.listener != null) {
                    UmsPaymentProvider.this.listener.onFailure(UmsPaymentProvider.this.request);
                }
            } else {
                UmsPaymentProvider.this.requestQueryOrder();
            }
        }
    }

    public class OrderResultCallback extends IUmsMposResultListener.Stub {
        @Override
        public void umsServiceResult(Bundle bundle) {
            bundleToString(bundle);
            String orderResultStatus = bundle.getString("resultStatus");
            if ("success".equals(orderResultStatus)) {
                // The order ID is kept on the singleton because requestPay, requestQueryOrder and
                // requestSignOrder each read it from there.
                String orderId = bundle.getString("orderId");
                UmsService.getInstance().orderId = orderId;
                UmsPaymentProvider.this.requestPay();
                return;
            }
            // Any resultStatus other than success fails the payment at once; no order ID is
            // stored, so no later step runs.
            UiHelper.showToast(ValueHelper.newBuilder("下单失败，无法进行支付。错误信息：").append(bundle.getString("resultInfo")).toString());
            if (UmsPaymentProvider.this.listener != null) {
                UmsPaymentProvider.this.listener.onFailure(UmsPaymentProvider.this.request);
            }
        }
    }

    public class QueryResultCallback extends IUmsMposResultListener.Stub {
        @Override
        public void umsServiceResult(Bundle bundle) {
            bundleToString(bundle);
            String payQueryResultStatus = bundle.getString("resultStatus");
            if ("success".equals(payQueryResultStatus)) {

                String orderId = bundle.getString("orderId");
                String orderTime = bundle.getString("orderTime");
                String orderState = bundle.getString("orderState");
                // orderAmt comes back in fen as a string, so "2550" becomes 25.5 here.
                double orderAmt = ConvertUtils.toInt(bundle.getString("orderAmt")) / 100.0;

                String sCondition = "";
                // Maps orderState 0 to 5 to a status text; any other value leaves the text empty.
                if (orderState != null && orderState.equals("0")) {
                    sCondition = UmsPaymentProvider.this.activity.getResources().getString(R.string.pay_new_order);
                } else if (orderState != null && orderState.equals("1")) {
                    sCondition = UmsPaymentProvider.this.activity.getResources().getString(R.string.pay_success);
                    // State 1 ends here with onSuccess when a listener is set. Every other state,
                    // and state 1 without a listener, shows the details in a dialog and reports
                    // failure.
                    if (UmsPaymentProvider.this.listener != null) {
                        UmsPaymentProvider.this.listener.onSuccess(UmsPaymentProvider.this.request);
                        return;
                    }
                } else if (orderState != null && orderState.equals("2")) {
                    sCondition = UmsPaymentProvider.this.activity.getResources().getString(R.string.pay_fail);
                } else if (orderState != null && orderState.equals("3")) {
                    sCondition = UmsPaymentProvider.this.activity.getResources().getString(R.string.pay_paying);
                } else if (orderState != null && orderState.equals("4")) {
                    sCondition = UmsPaymentProvider.this.activity.getResources().getString(R.string.pay_cancel);
                } else if (orderState != null && orderState.equals("5")) {
                    sCondition = UmsPaymentProvider.this.activity.getResources().getString(R.string.pay_canceling);
                }
                // %1$s to %4$s are filled in order with the order ID, the time, the amount in yuan
                // and the status text.
                String message = String.format("订单编号:%1$s\n交易时间:%2$s\n交易金额:%3$s 元\n交易状态:%4$s\n可以记录信息，通过网站查询流水进一步校对。",
                        orderId, orderTime, String.valueOf(orderAmt), sCondition);
                UiHelper.showConfirmDialog(UmsPaymentProvider.this.activity, "支付异常", ValueHelper.newBuilder("支付查询结果：\n").append(message).toString());
                if (UmsPaymentProvider.this.listener != null) {
                    UmsPaymentProvider.this.listener.onFailure(UmsPaymentProvider.this.request);
                }
            } else {
                UiHelper.showToast(ValueHelper.newBuilder("支付查询失败。错误信息：").append(bundle.getString("resultInfo")).toString());
                if (UmsPaymentProvider.this.listener != null) {
                    UmsPaymentProvider.this.listener.onFailure(UmsPaymentProvider.this.request);
                }
            }
        }
    }

    public class SignResultCallback extends IUmsMposResultListener.Stub {
        @Override
        public void umsServiceResult(Bundle bundle) {
            bundleToString(bundle);
            String signResultStatus = bundle.getString("resultStatus");
            // The signature step runs only after payStatus was success, so both branches report
            // success and differ only in the toast.
            String sAmount = ValueHelper.newBuilder("支付金额为：").append(UmsPaymentProvider.this.request.amount / 100.0).append("元").toString();
            String message;
            if ("success".equals(signResultStatus)) {
                message = ValueHelper.concatStrings("签名成功。", sAmount);
            } else {
                String signResultInfo = bundle.getString("resultInfo");
                message = ValueHelper.concatFour("支付成功，签名失败。", sAmount, "错误信息：", signResultInfo);
            }

            UiHelper.showToast(message);
            if (UmsPaymentProvider.this.listener != null) {
                UmsPaymentProvider.this.listener.onSuccess(UmsPaymentProvider.this.request);
            }
        }
    }

    public UmsPaymentProvider(Activity context) {
        super(context);
        PayChannel payChannel = PayChannel.Quanminfu;
    }

    /**
     * Renders each entry as key:value; in key-set order, so resultStatus success gives
     * "resultStatus:success;". An empty bundle gives an empty string.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder buffer = new StringBuilder("");
        for (String key : bundle.keySet()) {
            String value = String.valueOf(bundle.get(key));
            buffer.append(key).append(":").append(value).append(";");

        }
        return buffer.toString();
    }

    private void requestOrder() {

        // merOrderId is the current time to the millisecond in yyyyMMddHHmmssSSS form, 17 digits.
        SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Calendar cal = Calendar.getInstance();
        String currTime = DATEFORMAT.format(cal.getTime());

        Bundle data = new Bundle();
        data.putString("billsMID", request.merchantId);
        data.putString("billsTID", request.terminalId);
        data.putBoolean("isProd", true);
        data.putString("merOrderId", currTime);
        data.putString("merOrderDesc", "");
        // The amount is sent as its fen count in decimal text.
        data.putString("amount", String.valueOf(request.amount));

        // The wait for the service happens on a new thread, so startPayment returns before the
        // order is placed.
        new Thread(new PaymentStarter(this, data)).start();
    }

    /**
     * Uses the order ID saved by OrderResultCallback, so it only runs after a successful
     * bookOrder.
     */
    private void requestPay() {
        Bundle data = new Bundle();
        data.putString("billsMID", request.merchantId);
        data.putString("billsTID", request.terminalId);
        data.putBoolean("isProd", true);
        data.putString("orderId", UmsService.getInstance().orderId);
        data.putString("salesSlipType", "1");
        data.putString("payType", "boxpay");
        try {
            // If the service has gone away, it is re-initialised and the listener is told the
            // payment failed.
            if (UmsService.getInstance().service == null) {
                UmsService.getInstance().init(activity.getApplicationContext());// 必须先进行初始化
                if (listener != null) {
                    listener.onFailure(request);
                }
                return;
            }
            UmsService.getInstance().service.pay(data, new PayResultCallback());
        } catch (RemoteException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure(request);
            }
        }
    }

    /**
     * Asks for the state of the order whose pay call did not succeed; QueryResultCallback then
     * decides success or failure from orderState.
     */
    private void requestQueryOrder() {
        Bundle data = new Bundle();
        data.putString("billsMID", request.merchantId);
        data.putString("billsTID", request.terminalId);
        data.putBoolean("isProd", true);
        data.putString("orderId", UmsService.getInstance().orderId);
        try {
            // Same situation: the query is skipped while the service is re-initialising, and the
            // listener is told the payment failed.
            if (UmsService.getInstance().service == null) {
                UmsService.getInstance().init(activity.getApplicationContext());// 必须先进行初始化
                if (listener != null) {
                    listener.onFailure(request);
                }
                return;
            }

            UmsService.getInstance().service.query(data, new QueryResultCallback());
        } catch (RemoteException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure(request);
            }
        }

    }

    /**
     * Requests a signature for an order already paid, using the same salesSlipType value as
     * requestPay.
     */
    private void requestSignOrder() {
        Bundle data = new Bundle();
        data.putString("billsMID", request.merchantId);
        data.putString("billsTID", request.terminalId);
        data.putBoolean("isProd", true);
        data.putString("orderId", UmsService.instance.orderId);
        data.putString("salesSlipType", "1");
        try {
            // Same situation: the signature request is skipped while the service is
            // re-initialising, and the listener is told of the payment, which already succeeded.
            if (UmsService.getInstance().service == null) {
                UmsService.getInstance().init(activity.getApplicationContext());// 必须先进行初始化
                if (listener != null) {
                    listener.onSuccess(request);
                }
                return;
            }
            UmsService.getInstance().service.sign(data, new SignResultCallback());
        } catch (RemoteException e) {
            // A failed signature call still reports success, since payStatus was already success.
            e.printStackTrace();
            if (listener != null) {
                listener.onSuccess(request);
            }
        }
    }

    @Override
    public boolean isReady() {
        // Whatever checkUpdate does for the com.chinaums.mposplugin package, this method returns
        // true.
        UiHelper.checkUpdate(activity,true, "com.chinaums.mposplugin", AppConfig.uuidFixed);
        return true;
    }

    @Override
    public void startPayment(PaymentRequest request) {
        // The request must be stored before requestOrder, which reads its merchant ID, terminal ID
        // and amount.
        this.request = request;
        requestOrder();
    }
}
