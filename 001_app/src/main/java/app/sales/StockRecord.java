/*
 * Plain data holder for one stock line: product, brand, customer and warehouse ids, quantity,
 * price, unit, status and a set of money fields, plus a creation time and a sort number.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class StockRecord
{
    // ID
    public UUID recordId;
    // 商品ID
    public UUID productId;
    // 品牌ID
    public UUID brandId;
    // 客户ID
    public UUID customerId;
    // 仓库id
    public UUID warehouseId;
    // 商品数量
    public int quantity;
    // 商品价格
    public BigDecimal price;
    // 单位ID
    public UUID unitId;
    // 备注
    public String remark;
    // 状态
    public int status;
    // 成本金额
    public BigDecimal costAmount;
    // 销售金额
    public BigDecimal saleAmount;
    // 税金
    public BigDecimal taxAmount;
    // 优惠金额
    public BigDecimal discountAmount;
    // 利润
    public BigDecimal profit;
    // 应付
    public BigDecimal payable;
    // 实付
    public BigDecimal paid;
    // 创建时间
    public Date createTime;
    // SortNo
    public int sortNo;

    /**
     * Every field is assigned here: ids to GuidHelper.emptyGuid(), money to BigDecimal.ZERO, ints
     * to 0, remark to an empty string and createTime to DateUtils.defaultDate(), so a new record
     * can be filled field by field.
     */
    public StockRecord()
    {
        recordId = GuidHelper.emptyGuid();
        productId = GuidHelper.emptyGuid();
        brandId = GuidHelper.emptyGuid();
        customerId = GuidHelper.emptyGuid();
        warehouseId = GuidHelper.emptyGuid();
        quantity = 0;
        price = BigDecimal.ZERO;
        unitId = GuidHelper.emptyGuid();
        remark = "";
        status = 0;
        costAmount = BigDecimal.ZERO;
        saleAmount = BigDecimal.ZERO;
        taxAmount = BigDecimal.ZERO;
        discountAmount = BigDecimal.ZERO;
        profit = BigDecimal.ZERO;
        payable = BigDecimal.ZERO;
        paid = BigDecimal.ZERO;
        createTime = DateUtils.defaultDate();
        sortNo = 0;
    }
}
