package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SalesOrder2 {

    public UUID id = GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public UUID operatorId = GuidHelper.emptyGuid();
    public UUID salesmanId = GuidHelper.emptyGuid();
    public UUID warehouseId = GuidHelper.emptyGuid();
    public Date orderDate = DateUtils.defaultDate();
    public String remark = "";
    public boolean completed = false;
    public UUID creatorId = GuidHelper.emptyGuid();
    public List<SalesOrderItem> items = new ArrayList<>();

}
