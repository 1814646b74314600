/*
 * Represents one detail line of a sales order, loaded from the local xs_hhddcbhis table by id;
 * SalesOrder.toJson serializes its fields into the hhddcbs array.
 */
package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * HHDDCBS
 */
public class SalesDetail
{
    // ID
    public UUID recordId;
    // 主表ID
    public UUID mainId;
    // 品牌ID
    public UUID brandId;
    // 商品ID
    public UUID productId;
    // 商品数量
    public int quantity;
    // 商品金额
    public BigDecimal amount;
    // 删除标志
    public boolean deleted;
    // 集团ID
    public UUID groupId;
    // 备注
    public String remark;
    // 是否作废
    public boolean voided;
    // 销售类型
    public int saleType;
    // TZSL    调整后数量
    public BigDecimal adjustQty;
    // TZJE    调整后金额
    public BigDecimal adjustAmount;
    // SYSL    剩余数量
    public int remainQty;
    // SYJE    剩余金额
    public BigDecimal remainAmount;

    /**
     * Ids default to empty guids and money fields to zero; quantity, saleType and remainQty rely
     * on the int default of 0, and remark is left null until loaded.
     */
    public SalesDetail()
    {
        recordId = GuidHelper.emptyGuid();
        mainId = GuidHelper.emptyGuid();
        brandId = GuidHelper.emptyGuid();
        productId = GuidHelper.emptyGuid();
        amount = BigDecimal.ZERO;
        groupId = GuidHelper.emptyGuid();
        adjustQty = BigDecimal.ZERO;
        adjustAmount = BigDecimal.ZERO;
        remainAmount = BigDecimal.ZERO;
        deleted = false;
    }

    /**
     * Returns null when no row has the id; otherwise reads the first row. Columns 0 to 12 are read
     * by position, so the select list order must not change, while the last column is read by its
     * name SYJE through ValueHelper.
     */
    public static SalesDetail findById(UUID id)
    {
        String sql = "select id, hhzbid, ppid, cpid, sl, je,  gsid, bz, sfzf, xslx, tzsl, tzje, sysl, SYJE from xs_hhddcbhis where id = ?";
        Cursor cursor = DbUtils.rawQueryWithArgs(sql,new String[]{id.toString()});
        SalesDetail details = null;
        if (cursor.moveToNext()) {
            details = new SalesDetail();
            details.recordId = ConvertUtils.toUuid(cursor.getString(0));
            details.mainId = ConvertUtils.toUuid(cursor.getString(1));
            details.brandId = ConvertUtils.toUuid(cursor.getString(2));
            details.productId = ConvertUtils.toUuid(cursor.getString(3));
            // Column mapping follows the select list: sl to quantity, je to amount, gsid to
            // groupId, bz to remark, sfzf to voided and xslx to saleType.
            details.quantity = ConvertUtils.toInt(cursor.getString(4));
            details.amount = ConvertUtils.toBigDecimalOrZero(cursor.getString(5));
            details.groupId = ConvertUtils.toUuid(cursor.getString(6));
            details.remark = cursor.getString(7);
            details.voided = ConvertUtils.toBoolean(cursor.getString(8));
            details.saleType = ConvertUtils.toInt(cursor.getString(9));
            details.adjustQty = ConvertUtils.toBigDecimalOrZero(cursor.getString(10));
            details.adjustAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(11));
            details.remainQty = ConvertUtils.toInt(cursor.getString(12));
            details.remainAmount = ValueHelper.readCursorDecimal(cursor, "SYJE");
        }
        // The cursor is closed on both paths before returning.
        cursor.close();
        return details;
    }
}
