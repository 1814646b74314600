// Stand-in for AMap 3D map SDK's com.amap.api.maps.AMapException.
package com.amap.api.maps;

public class AMapException extends Exception {
    public static final String ERROR_ILLEGAL_VALUE = "非法参数";

    public AMapException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
