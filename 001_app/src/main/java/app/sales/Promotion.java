package app.sales;

import java.util.UUID;

// A promotion header (XS_CXZB): id, name (CXMC) and type (LX).
public class Promotion {
    public UUID id;
    public String name;
    /**
     * Raw LX code, stored as read and not interpreted here.
     */
    public int type;
}
