// Stand-in for the ChinaUMS mPOS plugin's AIDL service (order, pay, query and sign requests to the
// payment app, each answered through an IUmsMposResultListener). The plugin app is not installed here,
// so Stub.asInterface gives the binder's own service object, or null when the binder holds none.
package com.chinaums.mpos.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IUmsMposService extends IInterface {
    void pay(Bundle request, IUmsMposResultListener listener) throws RemoteException;
    void query(Bundle request, IUmsMposResultListener listener) throws RemoteException;
    void sign(Bundle request, IUmsMposResultListener listener) throws RemoteException;
    void bookOrder(Bundle request, IUmsMposResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IUmsMposService {
        private static final String DESCRIPTOR = "com.chinaums.mpos.service.IUmsMposService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUmsMposService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IUmsMposService ? (IUmsMposService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
