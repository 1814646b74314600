// Stand-in for the ChinaUMS mPOS plugin's AIDL result callback (the payment app answers through it).
// Its Stub is what the app extends.
package com.chinaums.mpos.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IUmsMposResultListener extends IInterface {
    void umsServiceResult(Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements IUmsMposResultListener {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
