/*
 * Holds an in-progress sales bill. It has header ids, separate Bill2 lists for goods, return,
 * gift, exchange, other and discount lines, a list of ReceivableBill visit records, a total and an
 * upload flag. The constructor gives each header id its own new GUID and creates all seven lists,
 * so clearLists can be called at once.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SalesBillDraft {
    public UUID id;
    public UUID customerId;
    public UUID companyId;
    public UUID salesmanId;
    public UUID warehouseId;
    public UUID priceListId;
    public String remark;

    public List<Bill2> goodsLines;
    public List<Bill2> returnLines;
    public List<Bill2> giftLines;
    public List<Bill2> exchangeLines;
    public List<Bill2> otherLines;
    public List<ReceivableBill> visitRecords;
    public boolean uploaded;
    public UUID orderUuid;
    public BigDecimal totalAmount;
    public List<Bill2> discountLines;
    // Sent with save_sale_order: signature picture (Base64), the PZT sync flag and the user.
    public String qmzp = "";
    public boolean sftbpzt = false;
    public UUID yhid = GuidHelper.emptyGuid();

    /**
     * Empties the seven lists in place, so any other holder of the same list objects sees them
     * emptied too. Ids, totals, flags and slotIds are left as they are.
     */
    public void clearLists() {
        goodsLines.clear();
        returnLines.clear();
        giftLines.clear();
        exchangeLines.clear();
        otherLines.clear();
        visitRecords.clear();
        discountLines.clear();
    }

    public SalesBillDraft() {
        // Each header id gets a separate new GUID, so a fresh draft never has the empty GUID in
        // these six fields.
        this.id = GuidHelper.generateGuidNow();
        this.customerId = GuidHelper.generateGuidNow();
        this.companyId = GuidHelper.generateGuidNow();
        this.salesmanId = GuidHelper.generateGuidNow();
        this.warehouseId = GuidHelper.generateGuidNow();
        this.priceListId = GuidHelper.generateGuidNow();
        this.remark = "";

        this.goodsLines = new ArrayList<>();
        this.returnLines = new ArrayList<>();
        this.giftLines = new ArrayList<>();
        this.exchangeLines = new ArrayList<>();
        this.otherLines = new ArrayList<>();
        this.visitRecords = new ArrayList<>();
        this.uploaded = false;
        // Unlike the header ids, orderUuid starts as the empty GUID.
        this.orderUuid = GuidHelper.emptyGuid();
        this.totalAmount = BigDecimal.ZERO;
        this.discountLines = new ArrayList<>();
        // The field is declared after the constructor, which Java allows. It has no initializer,
        // so nothing replaces this array after construction.
        this.slotIds = new UUID[4];
        this.slotIds[0] = GuidHelper.generateGuidNow();
        // Each later slot calls DateUtils.now() again before adding 1, 2 or 3 seconds, so the
        // offsets start from slightly different base times.
        this.slotIds[1] = GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now(), 1));
        this.slotIds[2] = GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now(), 2));
        this.slotIds[3] = GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now(), 3));
    }

    /* four ids: one made now, the others made for one, two and three seconds later */
    public UUID[] slotIds;
}
