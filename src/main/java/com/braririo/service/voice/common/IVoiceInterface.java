/*
 * Defines the voice service's binder contract together with the code that carries each call across
 * processes. On the service side, Stub unpacks each incoming transaction by its code and calls the
 * implementation's register, unregister or function. On the client side, Proxy packs the same
 * arguments in the same order and reads the result back. asInterface returns a binder from the
 * same process as it is and wraps any other binder in a Proxy. Both ends must agree on DESCRIPTOR,
 * the three codes and the order of the fields, or a call is refused or reads the wrong values.
 */
package com.braririo.service.voice.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the voice service: a client registers its callback under its id, then asks
 * for engine functions by method name with positional string parameters.
 */
public interface IVoiceInterface extends IInterface
{
    public boolean register(String id, IVoiceCallback callback) throws RemoteException;

    public void unregister(String id) throws RemoteException;

    /**
     * type and priority cross as plain ints, and the service receives them unchanged; a null
     * params array arrives as null on the service side.
     */
    public boolean function(String id, int type, int priority, String methodName, String[] params) throws RemoteException;

    public static abstract class Stub extends Binder implements IVoiceInterface {
        /**
         * Every Proxy call writes this string as the interface token, and every Stub case checks
         * it with enforceInterface, so both ends must carry the same string.
         */
        private static final String DESCRIPTOR = "com.braririo.service.voice.common.IVoiceInterface";

        /**
         * Stub and Proxy must use the same number for each method, because onTransact chooses its
         * branch only by this code.
         */
        static final int TRANSACTION_register = 1;
        static final int TRANSACTION_unregister = 2;
        static final int TRANSACTION_function = 3;

        /**
         * attachInterface makes queryLocalInterface on this binder return this object, which lets
         * asInterface skip marshalling inside the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IVoiceInterface asInterface(IBinder obj) {
            // A null binder gives a null interface, not a Proxy wrapping null.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVoiceInterface) {
                return (IVoiceInterface)iin;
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
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The callback arrives as a binder; asInterface turns a null binder into a
                    // null callback and wraps a remote binder in a proxy.
                    IVoiceCallback _arg1 = IVoiceCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.register(_arg0, _arg1);
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregister(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_function: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    String[] _arg4 = data.createStringArray();
                    boolean _result = this.function(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled above, such as an unknown code, go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVoiceInterface {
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
            public boolean register(String id, IVoiceCallback callback) throws RemoteException {
                // Both Parcels come from a pool and go back to it in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make the call synchronous: the calling thread blocks until the
                    // service has written its reply.
                    mRemote.transact(TRANSACTION_register, _data, _reply, 0);
                    // readException rethrows an exception the service side put into the reply, so
                    // the result int is read only after a normal return.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregister(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(TRANSACTION_unregister, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean function(String id, int type, int priority, String methodName, String[] params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeInt(type);
                    _data.writeInt(priority);
                    _data.writeString(methodName);
                    // These fields are written in the order onTransact reads them: id, type,
                    // priority, methodName, params.
                    _data.writeStringArray(params);
                    mRemote.transact(TRANSACTION_function, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
