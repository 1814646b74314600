/*
 * Reads a settings JSON object once, in the constructor, matching top-level keys in lower case and
 * ignoring the rest. Plain values set enabled and depositId, while nested objects fill fwConfig
 * and, through parseStockPolicy, policy. Fields whose key is absent keep their defaults, so policy
 * and fwConfig may stay null. @SneakyThrows lets a malformed string escape as an unchecked
 * JSONException.
 */
package app.sales;

import app.util2.ConvertUtils;
import app.util2.GuidHelper;

import java.util.Iterator;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class StockPolicyParser {
    public static class StockPolicy {
        public int type = 0;//CGRKtype\Thhtype
        public String value = "";//CGRKvalue\Thhvalue
    }

    /**
     * Set only from the thhmrscrq object; null when that key is absent.
     */
    public StockPolicy policy = null;

    public static class FwConfig {
        public int fw = 0;

    }

    /**
     * Null unless ywyqdfw is present, so check it before reading fw.
     */
    public FwConfig fwConfig = null;

    public UUID depositId = GuidHelper.emptyGuid();// 客户押金的物料
    public boolean enabled = false;//标示是否启用



    @SneakyThrows
    public StockPolicyParser(String settings)
    {
        JSONObject jbRoot = new JSONObject(settings);
        Iterator<String> keys = jbRoot.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            switch (key.toLowerCase())
            {
                case "zdyhdjkc":
                {
                    // Passes the raw JSON value, of whatever type it is, to
                    // ConvertUtils.toBoolean.
                    enabled = ConvertUtils.toBoolean(jbRoot.get(key));
                    break;
                }
                case "sfbllpdlfs":
                {
                    ConvertUtils.toBoolean(jbRoot.get(key));
                    break;
                }
                case "cgrkmrscrq":
                {
                    JSONObject jbCgrk = jbRoot.getJSONObject(key);
                    parseStockPolicy(jbCgrk);
                    break;
                }
                case "thhmrscrq":
                {
                    JSONObject jbThhk = jbRoot.getJSONObject(key);
                    policy = parseStockPolicy(jbThhk);
                    break;
                }
                // 订单属性：目前只取押金物料
                case "subject_set":
                {
                    JSONObject jbSubjects = jbRoot.getJSONObject(key);
                    Iterator<String> subKeys = jbSubjects.keys();
                    while (subKeys.hasNext())
                    {
                        String subKey = subKeys.next();
                        switch (subKey.toLowerCase())
                        {
                            // Only deposit is read from subject_set; its value is turned into text
                            // and then into a UUID.
                            case "deposit":
                                depositId = ConvertUtils.toUuid(jbSubjects.get(subKey
                                ).toString());
                                break;
                        }
                    }
                    break;
                }
                case "ywyqdfw":
                {
                    JSONObject jbFw = jbRoot.getJSONObject(key);
                    fwConfig = new FwConfig();
                    // get throws when a key is missing, so the ywyqdfw object must carry both fw
                    // and qtsfsx or construction fails.
                    fwConfig.fw = ConvertUtils.toInt(jbFw.get("fw").toString());
                    ConvertUtils.toBoolean((Object) jbFw.get("qtsfsx").toString());
                }
            }
        }

    }

    /**
     * Both prefixes feed the same two fields and are matched in lower case, so {"ThhType": 2,
     * "ThhValue": "x"} gives type 2 and value "x". If both prefixes appear, whichever key comes
     * later wins, and absent keys leave 0 and an empty string.
     */
    @SneakyThrows
    public final StockPolicy parseStockPolicy(JSONObject jbRoot) {
        StockPolicy policy = new StockPolicy();
        Iterator<String> subKeys = jbRoot.keys();
        while (subKeys.hasNext()) {
            String subKey = subKeys.next();
            switch (subKey.toLowerCase()) {
                case "cgrktype":
                case "thhtype":
                {
                    policy.type = ConvertUtils.toInt(jbRoot.get(subKey));
                    break;
                }
                case "cgrkvalue":
                case "thhvalue":
                {
                    policy.value = jbRoot.get(subKey).toString();
                }
            }
        }
        return policy;
    }
}
