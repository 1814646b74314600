/*
 * Numbers the connection states as WIFI 0, GPRS 1 and no network 2; fromCode returns the constant
 * for a number through the map the constructors fill, or null.
 */
package app.config;

import java.util.HashMap;

/**
 * 网络类型
 */
public enum NetworkType {

	WIFI(0),
	GPRS(1),
	NoNetwork(2);

    public int code;
    public static HashMap<Integer, NetworkType> codeMap;

    NetworkType(int code) {
        this.code = code;
        getCodeMap().put(code, this);
    }

    public static NetworkType fromCode(int code) {
        return getCodeMap().get(code);
    }

    public static synchronized HashMap<Integer, NetworkType> getCodeMap() {
        if (codeMap == null)
            codeMap = new HashMap<>();
        return codeMap;
    }
}
