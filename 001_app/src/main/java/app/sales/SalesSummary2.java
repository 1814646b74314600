/*
 * Plain holder for a dated set of totals with company, owner and customer ids. Ids start as the
 * empty GUID, the date as DateUtils.defaultDate() and the three totals at zero.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class SalesSummary2 {
    public UUID id = GuidHelper.emptyGuid();
    public Date date = DateUtils.defaultDate();
    public UUID companyId = GuidHelper.emptyGuid();
    public UUID ownerId = GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public BigDecimal totalQty = BigDecimal.ZERO;
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public BigDecimal totalPoints = BigDecimal.ZERO;
}
