// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.model.RuntimeRemoteException (a RemoteException
// rethrown unchecked).
package com.amap.api.maps2d.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(RemoteException cause) {
        super(cause);
    }
}
