/*
 * Holds one account's balance entry for a single document. A new record has empty-GUID ids, zero
 * balance and amount, and is not settleable.
 */
package app.sales;

import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class AmountRecord2 {
    public UUID accountId; // 客户ID或供应商ID
    public UUID documentId; //单据ID
    public BigDecimal balance; // 余额
    public BigDecimal amount; //单据金额
    public boolean enabled; //是否可结算

    public AmountRecord2() {
        GuidHelper.emptyGuid();
        accountId = GuidHelper.emptyGuid();
        documentId = GuidHelper.emptyGuid();
        balance = amount = BigDecimal.ZERO;
        enabled = false;
        GuidHelper.emptyGuid();
    }
}
