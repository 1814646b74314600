/*
 * Holds one sales document row with its amounts, dates, state flags and related ids. The
 * no-argument constructor gives every field a default, and the Cursor constructor calls it first
 * and then overwrites fields from the row by column position.
 */
package app.sales;

import android.database.Cursor;

import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class SalesRecord
{

    /**
     * Dates start at DateUtils.defaultDate(), money at zero, flags at false and ids at empty
     * guids.
     */
    public SalesRecord()
    {
        recordId = GuidHelper.emptyGuid();
        sourceId = GuidHelper.emptyGuid();
        signed = false;
        customerId = GuidHelper.emptyGuid();
        amount = BigDecimal.ZERO;
        createDate = DateUtils.defaultDate();
        salesmanId = GuidHelper.emptyGuid();
        remark = "";
        // Both fields share the immutable BigDecimal.ZERO, so reassigning one does not touch the
        // other.
        payAmount = remainAmount = BigDecimal.ZERO;
        dueDate = DateUtils.defaultDate();
        voided = false;
        warehouseId = GuidHelper.emptyGuid();
        targetId = GuidHelper.emptyGuid();
        endDate = DateUtils.defaultDate();
        checked = false;
        locked = false;
        authorId = GuidHelper.emptyGuid();
        approverId = GuidHelper.emptyGuid();
        trackingId = GuidHelper.emptyGuid();
    }

    // ID
    public UUID recordId;
    // 主表ID
    public UUID sourceId;
    // 是否签收
    public boolean signed;
    // 客户ID
    public UUID customerId;
    // 单据金额
    public BigDecimal amount;
    // 单据日期
    public Date createDate;
    // 销售人员ID
    public UUID salesmanId;
    // 备注
    public String remark;
    // 应收金额
    public BigDecimal payAmount;
    // 剩余收款
    public BigDecimal remainAmount;
    // 应收日期
    public Date dueDate;
    // 是否作废
    public boolean voided;
    // 仓库id
    public UUID warehouseId;
    // 送货车辆id
    public UUID targetId;
    // 送货完成日期
    public Date endDate;
    // 是否盘存
    public boolean checked;
    // 是否锁定
    public boolean locked;
    // 制单人ID
    public UUID authorId;
    // 审批人ID
    public UUID approverId;
    // 活动ID
    public UUID trackingId;
    /**
     * Column indexes are fixed, so the query feeding this cursor must select its columns in
     * exactly the order read here. Fields not read below, such as trackingId, keep the defaults
     * set by this().
     */
    public SalesRecord(Cursor cursor)
    {
        this();

        recordId = ConvertUtils.toUuid(cursor.getString(0));
        // sourceId is converted with ConvertUtils.parseUuid, while the other ids use toUuid.
        sourceId = ConvertUtils.parseUuid(cursor.getString(1));
        signed = ConvertUtils.toBoolean(cursor.getString(2));
        customerId = ConvertUtils.toUuid(cursor.getString(3));
        amount = ConvertUtils.toBigDecimalOrZero(cursor.getString(4));
        createDate = ConvertUtils.toDate(cursor.getString(5));
        salesmanId = ConvertUtils.toUuid(cursor.getString(6));
        // remark is taken as the raw string and is null for a null column.
        remark = cursor.getString(7);
        payAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(8));
        remainAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(9));
        dueDate = ConvertUtils.toDate(cursor.getString(10));
        voided = ConvertUtils.toBoolean(cursor.getString(12));
        warehouseId = ConvertUtils.toUuid(cursor.getString(13));
        targetId = ConvertUtils.toUuid(cursor.getString(14));
        endDate = ConvertUtils.toDate(cursor.getString(15));
        checked = ConvertUtils.toBoolean(cursor.getString(16));
        locked = ConvertUtils.toBoolean(cursor.getString(17));
        authorId = ConvertUtils.toUuid(cursor.getString(18));
        approverId = ConvertUtils.toUuid(cursor.getString(19));
    }
}
