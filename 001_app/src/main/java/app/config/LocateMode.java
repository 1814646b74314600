/*
 * Numbers the location modes 1 to 4 so they can be stored and looked up again; fromCode reads the
 * map each constructor fills and returns null for any other number.
 */
package app.config;

import java.util.HashMap;

/**
 * 定位方式
 */
public enum LocateMode {
    /**
     * 高精度
     */
    GaojingduDingwei(1),
    /**
     * 低精度
     */
    DiJingduDingwei(2),
    /**
     * 不定位
     */
    BuDingwei(3),
    /**
     * GPS
     */
    GPS(4);

    public int code;
    /**
     * Must stay without an initialiser, which would run after the constructors and discard the map
     * they filled.
     */
    public static HashMap<Integer, LocateMode> codeMap;

    LocateMode(int code) {
        this.code = code;
        getCodeMap().put(code, this);
    }

    public static LocateMode fromCode(int code) {
        return getCodeMap().get(code);
    }

    public static synchronized HashMap<Integer, LocateMode> getCodeMap() {
        if (codeMap == null)
            codeMap = new HashMap<Integer, LocateMode>();
        return codeMap;
    }
}
