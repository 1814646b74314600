package app.model;

import java.util.HashMap;

/**
 * Names of the bill types (CKLXID codes) that the bill detail screens title themselves with.
 * An unknown code gives "".
 */
public class BillTypeNames {
    public static final HashMap<Integer, String> names = new HashMap<>();

    static {
        names.put(303, "销售");
        names.put(304, "退货");
        names.put(308, "要货");
        names.put(309, "还货");
        names.put(310, "退货申请");
        names.put(316, "换货");
        names.put(317, "处理销售");
    }

    public static String getName(int type) {
        String name = names.get(type);
        return name == null ? "" : name;
    }
}
