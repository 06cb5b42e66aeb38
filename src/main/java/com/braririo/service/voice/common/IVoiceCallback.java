/*
 * Defines a Binder contract with one callback carrying an int type, a string key and a string
 * array, so a service in another process can notify the client. Proxy, used when the binder is
 * remote, packs the three values after an interface token and sends them one-way. Stub's
 * onTransact unpacks them in the same order and calls the implementation's onCallback. asInterface
 * returns the local object when the binder lives in this process, and otherwise wraps the binder
 * in a Proxy.
 */
package com.braririo.service.voice.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVoiceCallback extends IInterface
{
    public void onCallback(int type, String key, String[] value) throws RemoteException;

    public static abstract class Stub extends Binder implements IVoiceCallback {
        private static final String DESCRIPTOR = "com.braririo.service.voice.common.IVoiceCallback";

        /**
         * Transaction code shared by Proxy.transact and Stub.onTransact; both sides must agree on
         * it.
         */
        static final int TRANSACTION_onCallback = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IVoiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVoiceCallback) {
                return (IVoiceCallback)iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCallback: {
                    // Rejects parcels whose token differs from the one Proxy writes with
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String[] _arg2;
                    // Reads must follow Proxy's write order exactly (int, string, string array),
                    // since a Parcel carries no field names.
                    _arg2 = data.createStringArray();
                    this.onCallback(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVoiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onCallback(int type, String key, String[] value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(key);
                    _data.writeStringArray(value);
                    // FLAG_ONEWAY makes transact return without waiting, so no reply parcel is
                    // passed and the Stub writes none.
                    mRemote.transact(TRANSACTION_onCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
