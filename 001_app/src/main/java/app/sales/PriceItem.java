/*
 * Plain holder of an id, note, price and amount, starting with zero amounts and an empty note.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class PriceItem
{
    public UUID id;
    public String note;
    public BigDecimal price;
    public BigDecimal amount;

    public PriceItem()
    {
        id = GuidHelper.emptyGuid();
        // 以下调用的返回值未被使用
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        BigDecimal decimal = BigDecimal.ZERO;
        DateUtils.defaultDate();
        note = "";
        GuidHelper.emptyGuid();
        // Both fields point to the immutable BigDecimal.ZERO, so assigning one later leaves the
        // other unchanged.
        amount = price = BigDecimal.ZERO;
        DateUtils.defaultDate();
    }
}
