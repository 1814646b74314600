/*
 * Plain data holder for one grid cell's text, resource ids, amount and display flags, with an
 * optional click listener that dispatchClick calls only when one is set.
 */
package app.location;

import java.math.BigDecimal;

/**
 * 九宫格项
 */
public class GridItem
{
    public int iconRes;
    public int colorRes;
    public String title;
    public String subtitle;
    public String key;

    public String altText = "";
    public BigDecimal amount = BigDecimal.ZERO;
    public boolean showIcon = false;
    public int badgeCount = 0;
    public OnItemClickListener clickListener;

    public interface OnItemClickListener
    {
        void onClick2(GridItem item2, int index);
    }

    public void dispatchClick(GridItem item2, int index)
    {
        if (clickListener != null)
            clickListener.onClick2(item2, index);
    }

    public GridItem(int iconRes, int colorRes, String title, String subtitle, String key)
    {
        // These empty-string defaults are overwritten just below by the arguments, so passing null
        // leaves the field null.
        this.title = "";
        this.subtitle = "";
        this.key = "";
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.title = title;
        this.subtitle = subtitle;
        this.key = key;
    }
}
