package app.sales;

import java.util.UUID;

// One product category row of XS_CPLB: id, parent category (FLBID) and name (CPLBMC).
public class ProductCategory {
    public UUID id;
    /**
     * Holds the id of another row of the same table.
     */
    public UUID parentId;
    public String name;
}
