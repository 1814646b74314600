/*
 * Mutable record of three ids, a start and end date, three BigDecimal figures, a remark and two
 * flags. Every field starts non-null, at an empty GUID, the default date, zero, empty text or
 * false.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class SalesSummary {
    public UUID id = GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public UUID salesmanId = GuidHelper.emptyGuid();
    public Date startDate = DateUtils.defaultDate();
    public Date endDate = DateUtils.defaultDate();
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public BigDecimal totalTax = BigDecimal.ZERO;
    public BigDecimal balance	 = BigDecimal.ZERO;
    public String remark = "";
    public boolean posted = false;
    public boolean closed = false;

}
