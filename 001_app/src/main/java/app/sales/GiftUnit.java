/*
 * Small value holder for a gift flag, unit name and quantity.
 */
package app.sales;

public class GiftUnit
{
    public boolean hasGift;
    /**
     * 单位
     */
    public String unitName;
    /**
     * 数量
     */
    public int quantity;

    public GiftUnit()
    {
        hasGift = false;
        unitName = "";
        quantity = 0;
    }

    public String toString()
    {
        // Defaults print as {zp:false, unitName:, sl:0}.
        return String.format("{zp:%s, unitName:%s, sl:%s}", this.hasGift, this.unitName, this.quantity);
    }
}
