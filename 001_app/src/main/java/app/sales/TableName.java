/*
 * Enumerates two table names and keeps a static map from each name string to its constant, for
 * example "xs_ckzb_xsd" to XS_CKZB_XSD.
 */
package app.sales;

import java.util.HashMap;

public enum TableName
    {
        /**
         * 出货单
         */
        XS_CKZB_XSD("xs_ckzb_xsd"),

        /**
         * 信誉
         */
        XY_CLXY_CLXY("xy_clxy_clxy");

        public String tableName;
        public static HashMap<String, TableName> registry;

        TableName(String tableName)
        {
            this.tableName = tableName;
            // Enum constants are built before the enum's static fields are initialized, so the map
            // is created lazily here; giving registry an initializer would run after the constants
            // and replace the filled map.
            getRegistry().put(tableName, this);
        }

        public static synchronized HashMap<String, TableName> getRegistry()
        {
            if (registry == null)
            {
                registry = new HashMap<>();
            }
            return registry;
        }
}
