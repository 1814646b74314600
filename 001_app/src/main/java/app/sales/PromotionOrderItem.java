package app.sales;

import java.math.BigDecimal;
import java.util.UUID;

// One line of a promotion (XS_CXCB): promotion (CXZBID), product (CPID), quantity (SL),
// unit price (DJ) and whether it is the gift line.
public class PromotionOrderItem {
    public UUID promotionId;
    public UUID productId;
    public BigDecimal quantity;
    public BigDecimal unitPrice;
    /**
     * Marks the gift line of the promotion; the other lines have false.
     */
    public boolean gift;
}
