/*
 * Implements the camera service's binder contract for both ends: the service subclasses Stub,
 * while a client gets a Proxy from asInterface unless the service object is in its own process.
 * The Proxy builds each call through begin, which obtains a parcel and writes the interface token,
 * and finishes it through call, which sends it, checks for a remote exception and recycles both
 * parcels. Argument order on the proxy side must match the reads in onTransact.
 */
package com.braririo.service.camera.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the camera service: a client registers its callback under its id with the
 * recognition modules it wants (a bit mask), and may change them, reload models, send a command
 * or ask for a picture.
 */
public interface ICamService extends IInterface
{
    public void registerCallback(String id, int modules, ICamServiceCB callback) throws RemoteException;

    public void unregisterCallback(String id) throws RemoteException;

    public void setRequestModules(String id, int modules) throws RemoteException;

    public void reloadModels(int modelId) throws RemoteException;

    public String cmd(String json, byte[] data) throws RemoteException;

    public void takePicture() throws RemoteException;

    public static abstract class Stub extends Binder implements ICamService {
        private static final String DESCRIPTOR = "com.braririo.service.camera.common.ICamService";

        /**
         * Codes must be identical in the client and service builds, as they select the method on
         * the receiving side.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_setRequestModules = 3;
        static final int TRANSACTION_reloadModels = 4;
        static final int TRANSACTION_cmd = 5;
        static final int TRANSACTION_takePicture = 6;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICamService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process is returned as the Stub itself, with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICamService) {
                return (ICamService)iin;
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
                // Reads id, modules and the callback binder in the order the proxy writes them.
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // The callback crosses as a binder and becomes a usable ICamServiceCB here; a
                    // null binder gives a null callback.
                    ICamServiceCB _arg2 = ICamServiceCB.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRequestModules: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Java evaluates arguments left to right, so the id is read before the modules
                    // int, as they were written.
                    this.setRequestModules(_arg0, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reloadModels: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reloadModels(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cmd: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The result string is written after writeNoException, which is what lets call
                    // find data left in the reply.
                    String _result = this.cmd(_arg0, data.createByteArray());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_takePicture: {
                    data.enforceInterface(DESCRIPTOR);
                    this.takePicture();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICamService {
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
            public void registerCallback(String id, int modules, ICamServiceCB callback) throws RemoteException {
                // begin obtains the parcel and writes the token; call takes ownership and recycles
                // it, so the caller must not use _data afterwards.
                Parcel _data = begin();
                _data.writeString(id);
                _data.writeInt(modules);
                // A null callback is sent as a null binder rather than failing here.
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, _data);
            }

            @Override
            public void unregisterCallback(String id) throws RemoteException {
                Parcel _data = begin();
                _data.writeString(id);
                call(TRANSACTION_unregisterCallback, _data);
            }

            @Override
            public void setRequestModules(String id, int modules) throws RemoteException {
                Parcel _data = begin();
                _data.writeString(id);
                _data.writeInt(modules);
                call(TRANSACTION_setRequestModules, _data);
            }

            @Override
            public void reloadModels(int modelId) throws RemoteException {
                Parcel _data = begin();
                _data.writeInt(modelId);
                call(TRANSACTION_reloadModels, _data);
            }

            @Override
            public String cmd(String json, byte[] data) throws RemoteException {
                Parcel _data = begin();
                _data.writeString(json);
                _data.writeByteArray(data);
                // Only cmd has a result; the void calls go through the same helper and ignore its
                // null.
                return call(TRANSACTION_cmd, _data);
            }

            @Override
            public void takePicture() throws RemoteException {
                call(TRANSACTION_takePicture, begin());
            }

            private Parcel begin() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            // Sends the call, waits for the reply and returns its string, if the call has one.
            private String call(int code, Parcel _data) throws RemoteException {
                // The reply parcel lives only inside this call; the returned string is copied out
                // before finally recycles it.
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // Worked case: after takePicture the service writes only the no-exception
                    // header, readException consumes it, dataAvail is 0 and null is returned;
                    // after cmd a string follows the header, so dataAvail is above 0 and it is
                    // read. A null string written by the service still takes space in the reply,
                    // so it reads back as null.
                    return _reply.dataAvail() > 0 ? _reply.readString() : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
