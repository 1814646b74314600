/*
 * Plain data holder for one settlement record with amounts, ids, dates and text fields. It has no
 * behaviour beyond its constructor, which gives every field a starting value.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class Settlement2 {
    public UUID recordId;
    public UUID parentId;
    public UUID companyId;
    public BigDecimal paidAmount;
    public UUID subjectId;
    public Date createdDate;
    public String remark;
    public BigDecimal discount;
    public String payNo;
    public BigDecimal taxAmount;
    public String bankName;
    public BigDecimal balance;
    public String voucherNo;
    public BigDecimal deposit;
    public String ownerName;
    public Date dueDate;
    public BigDecimal totalAmount;
    public boolean settled;

    /**
     * Sets each UUID field to GuidHelper.emptyGuid(), each amount to zero, each string to empty,
     * both dates to DateUtils.defaultDate() and settled to false. Callers comparing ids against
     * emptyGuid() can therefore tell which ids were never assigned.
     */
    public Settlement2() {
        this.recordId = GuidHelper.emptyGuid();
        this.parentId = GuidHelper.emptyGuid();
        this.companyId = GuidHelper.emptyGuid();
        this.subjectId = GuidHelper.emptyGuid();
        this.createdDate = DateUtils.defaultDate();
        this.paidAmount = BigDecimal.ZERO;
        this.remark = "";
        this.discount = BigDecimal.ZERO;
        this.payNo = "";
        this.taxAmount = BigDecimal.ZERO;
        this.bankName = "";
        this.balance = BigDecimal.ZERO;
        this.voucherNo = "";
        this.deposit = BigDecimal.ZERO;
        this.ownerName = "";
        this.dueDate = DateUtils.defaultDate();
        this.totalAmount = BigDecimal.ZERO;
        this.settled = false;
    }
}
