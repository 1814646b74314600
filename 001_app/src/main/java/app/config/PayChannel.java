/*
 * Registers each payment channel under its number in codeMap at construction; the number is kept
 * only as that map's key, readable through getCodeMap.
 */
package app.config;

import java.util.HashMap;

/**
 * 支付通道。
 */
public enum PayChannel {

    Quanminfu(1),
    Qianfang(2),
    Unknown(99);

    public static HashMap<Integer, PayChannel> codeMap;

    PayChannel(int code) {
        getCodeMap().put(code, this);
    }

    public static synchronized HashMap<Integer, PayChannel> getCodeMap() {
        if (codeMap == null)
            codeMap = new HashMap<Integer, PayChannel>();
        return codeMap;
    }
}
