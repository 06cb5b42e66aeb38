/*
 * Lets the camera service push recognition output strings and saved picture paths to a client: the
 * client's Stub receives them, and the service holds a Proxy obtained through asInterface. Each
 * call carries a single string after the interface token.
 */
package com.braririo.service.camera.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract the camera service uses to push recognition output and taken pictures to a
 * client.
 */
public interface ICamServiceCB extends IInterface
{
    public void onOutput(String outputString) throws RemoteException;

    public void onPictureTaken(String imagePath) throws RemoteException;

    public static abstract class Stub extends Binder implements ICamServiceCB {
        private static final String DESCRIPTOR = "com.braririo.service.camera.common.ICamServiceCB";

        /**
         * The proxy that sends and the stub that dispatches must use the same codes.
         */
        static final int TRANSACTION_onOutput = 1;
        static final int TRANSACTION_onPictureTaken = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICamServiceCB asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the local Stub when service and client share a process, so the call becomes
            // a direct method call and does not run one-way.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICamServiceCB) {
                return (ICamServiceCB)iin;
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
                case TRANSACTION_onOutput: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply: the proxy passes no reply parcel and does not
                    // wait, so an exception thrown in onOutput is not delivered to the service.
                    this.onOutput(data.readString());
                    return true;
                }
                case TRANSACTION_onPictureTaken: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPictureTaken(data.readString());
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICamServiceCB {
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
            public void onOutput(String outputString) throws RemoteException {
                send(TRANSACTION_onOutput, outputString);
            }

            @Override
            public void onPictureTaken(String imagePath) throws RemoteException {
                send(TRANSACTION_onPictureTaken, imagePath);
            }

            // Both calls are one-way: the service does not wait for the client.
            private void send(int code, String value) throws RemoteException {
                // Only the data parcel is obtained, as a one-way transact takes no reply; finally
                // returns it to the pool whether or not transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(value);
                    mRemote.transact(code, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
