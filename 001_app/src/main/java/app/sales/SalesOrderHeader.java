/*
 * Plain holder for a sales order header and its SalesSummary lines. Ids start as the empty GUID,
 * dates as DateUtils.defaultDate(), strings as empty and both flags as false.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SalesOrderHeader {
    public UUID id = GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public UUID companyId = GuidHelper.emptyGuid();
    public UUID salesmanId = GuidHelper.emptyGuid();
    public Date createTime = DateUtils.defaultDate();
    public Date updateTime = DateUtils.defaultDate(); // shrq (review date)
    public String address = "";
    public String memo = "";
    public String contact = ""; // qrr (confirmed by)
    public String mobile = "";
    public boolean isUploaded = false;
    public boolean isDeleted = false; // isExamine

    public UUID sourceId = GuidHelper.emptyGuid(); // shrid (reviewer)
    public int status = 2602; // djly (document source)
    /**
     * The list is created per instance, so no two headers share it.
     */
    public List<SalesSummary> lines = new ArrayList<>();
}
