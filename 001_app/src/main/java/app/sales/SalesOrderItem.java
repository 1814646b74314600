package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class SalesOrderItem {
    public UUID id = GuidHelper.emptyGuid();
    public UUID productId = GuidHelper.emptyGuid();
    public UUID unitId = GuidHelper.emptyGuid();
    public Date createdDate = DateUtils.defaultDate();
    public BigDecimal quantity = BigDecimal.ZERO;
    public BigDecimal totalAmount	= BigDecimal.ZERO;
    public BigDecimal price = BigDecimal.ZERO;
    public BigDecimal discount = BigDecimal.ZERO;
    public BigDecimal tax = BigDecimal.ZERO;
    public int status = 0;
    public UUID warehouseId = GuidHelper.emptyGuid();
    public Date deliveryDate = DateUtils.defaultDate();
    public String remark = "";
    public boolean completed = false;
}
