/*
 * Carries the merchant ID, terminal ID and amount sent with each payment order.
 */
package app.payment;

/**
 * 支付请求参数。
 */
public class PaymentRequest {

    @SuppressWarnings("WeakerAccess")
    public String merchantId;      // billsMID
    @SuppressWarnings("WeakerAccess")
    public String terminalId;      // billsTID

    public int amount;     // 交易金额，单位为分
}
