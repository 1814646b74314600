package app.ui.list;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

/**
 * Background task of SaleRowEditor4: works out the stock text of the row's product for its
 * production date and posts it to the row's handler (postProductInfo).
 */
public final class ProductStockTask implements Runnable {
    /**
     * Everything the stock text needs is taken when the task is made, so run reports the product
     * and units as they were when the task was queued, even if the row changes meanwhile.
     */
    private final SaleRowEditor4 owner;
    private final UUID productId;
    private final Date produceDate;
    private final BigDecimal convertRate;
    private final String bigUnitName;
    private final String midUnitName;
    private final String smallUnitName;
    private final int midConvertRate;

    public ProductStockTask(SaleRowEditor4 owner, UUID productId, Date produceDate, BigDecimal convertRate,
                            String bigUnitName, String midUnitName, String smallUnitName, int midConvertRate) {
        this.owner = owner;
        this.productId = productId;
        this.produceDate = produceDate;
        this.convertRate = convertRate;
        this.bigUnitName = bigUnitName;
        this.midUnitName = midUnitName;
        this.smallUnitName = smallUnitName;
        this.midConvertRate = midConvertRate;
    }

    @Override
    public void run() {
        owner.postProductInfo(productId, produceDate, convertRate, bigUnitName, midUnitName, smallUnitName, midConvertRate);
    }
}
