package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

// One line of a customer stocktake (XS_KHPDCB); the column each field holds is noted beside it.
public class SalesOrderItem {
    public UUID id = GuidHelper.emptyGuid(); // ID
    public UUID productId = GuidHelper.emptyGuid(); // CPID
    public UUID unitId = GuidHelper.emptyGuid(); // ZBID (header id)
    public Date createdDate = DateUtils.defaultDate(); // SCRQ
    public BigDecimal quantity = BigDecimal.ZERO; // SL
    /**
     * Sent as given. Nothing here checks that it equals quantity times price.
     */
    public BigDecimal totalAmount	= BigDecimal.ZERO; // JE
    public BigDecimal price = BigDecimal.ZERO; // DJ
    public BigDecimal discount = BigDecimal.ZERO; // ZTSL
    public BigDecimal tax = BigDecimal.ZERO; // CLMSL
    public int status = 0; // PDLX
    public UUID warehouseId = GuidHelper.emptyGuid(); // CZRID
    public Date deliveryDate = DateUtils.defaultDate(); // CZRQ
    public String remark = ""; // BZ
    public boolean completed = false; // SFSC
}
