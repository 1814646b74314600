/*
 * Plain data holder for a settlement record, with public fields and no behavior. Every field
 * starts at a non-null default, such as the empty GUID, zero, an empty string or
 * DateUtils.defaultDate(), so code reading an unset instance sees these values instead of null.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class Settlement {

    public UUID recordId = GuidHelper.emptyGuid();
    public UUID companyId = GuidHelper.emptyGuid();
    public String companyName = "";
    public UUID accountId = GuidHelper.emptyGuid();
    public UUID orderId = GuidHelper.emptyGuid();
    public UUID sourceId = GuidHelper.emptyGuid();
    public String remark = "";

    public int status = 0;
    /**
     * The BigDecimal amounts start at ZERO, so arithmetic on them works before any value is
     * assigned.
     */
    public BigDecimal amountDue = BigDecimal.ZERO;
    public BigDecimal amountPaid = BigDecimal.ZERO;
    public BigDecimal balance = BigDecimal.ZERO;
    public UUID customerId = GuidHelper.emptyGuid();
    public int paymentMethod = 0;
    public int period = 0;
    public int version = 0;
    /**
     * All four date fields start at DateUtils.defaultDate(), so a stored date equal to it cannot
     * be told apart from one never assigned.
     */
    public Date createdDate = DateUtils.defaultDate();
    public int sortOrder = 0;
    public UUID itemId = GuidHelper.emptyGuid();
    public BigDecimal discount = BigDecimal.ZERO;
    public UUID agentId = GuidHelper.emptyGuid();
    public UUID areaId = GuidHelper.emptyGuid();
    public String title = "";
    public Date dueDate = DateUtils.defaultDate();
    public int count = 0;
    public BigDecimal tax = BigDecimal.ZERO;
    public int flag = 0;
    public UUID parentId = GuidHelper.emptyGuid();
    public int level = 0;
    public BigDecimal unitPrice = BigDecimal.ZERO;
    public BigDecimal totalPrice = BigDecimal.ZERO;
    public BigDecimal netPrice = BigDecimal.ZERO;
    public String code = "";
    public String contact = "";
    public String address = "";
    public BigDecimal quantity = BigDecimal.ZERO;
    public UUID productId = GuidHelper.emptyGuid();
    public Date startDate = DateUtils.defaultDate();
    public int type = 0;
    public String note = "";
    public Date endDate = DateUtils.defaultDate();
}
