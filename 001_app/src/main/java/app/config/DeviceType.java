/*
 * Numbers each handset type; fromCode maps a stored number back through the map the constructors
 * fill, returning null for numbers not listed.
 */
package app.config;

import java.util.HashMap;

public enum DeviceType {
    AndroidPhone(1),
    Idata95(2),
    S300(3),
    S200(4),
    H900(5),
    ZhiKeTong(6),
    XiaoBang(7),//小帮手
    Urovo(8),//优博讯
    Unknown(99);

    public int code;

    /**
     * Left without an initialiser because the constants are built before later static initialisers
     * run; an initialiser here would replace the map they filled.
     */
    public static HashMap<Integer, DeviceType> codeMap;

    DeviceType(int code) {
        this.code = code;
        getCodeMap().put(code, this);
    }

    public static DeviceType fromCode(int code) {
        return getCodeMap().get(code);
    }

    public static synchronized HashMap<Integer, DeviceType> getCodeMap() {
        if (codeMap == null)
            codeMap = new HashMap<>();
        return codeMap;
    }
}
