/*
 * Holds an id, a code and a sort order for one configuration entry. A new instance has an
 * empty-GUID id, an empty code and order 0.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.util.UUID;

// 配置项
public class ConfigItem {
    public UUID id;//ID
    public String code;
    public int sortOrder;

    public ConfigItem() {
        id = GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        code = "";
        DateUtils.defaultDate();
        DateUtils.defaultDate();
        sortOrder = 0;
    }
}
