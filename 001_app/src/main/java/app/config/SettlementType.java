/*
 * Numbers settlement methods 401 to 404 and maps a stored number back to its constant through
 * fromCode, which returns null for other numbers. codeMap has no initialiser, so the entries the
 * constructors add survive static initialisation.
 */
package app.config;

import java.util.HashMap;

/// <summary> 结算方式 </summary>
public enum SettlementType {

    HHSKKH(401),
    XJKH(402),
    YSKKH(403),
    YinSKKH(404);

    public int code;
    public static HashMap<Integer, SettlementType> codeMap;

    SettlementType(int code) {
        this.code = code;
        getCodeMap().put(code, this);
    }

    public static SettlementType fromCode(int code) {
        return getCodeMap().get(code);
    }

    public static synchronized HashMap<Integer, SettlementType> getCodeMap() {
        if (codeMap == null)
            codeMap = new HashMap<>();
        return codeMap;
    }
}
