/*
 * Implements the binder contract for both ends: a client subclasses Stub so the robot service can
 * call it, and asInterface gives the other side either that same object, when it lives in the
 * caller's process, or a Proxy that parcels each call. Every call sends the interface token first
 * and then the arguments in declaration order, and onTransact reads them back in that same order,
 * so both sides must be changed together.
 */
package com.braririo.service.agent;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract the robot service uses to talk back to a client: its id, the events it pushes
 * and the results of activities it started for the client.
 */
public interface IKiwiAgentCallback extends IInterface
{
    public void idSet(String id) throws RemoteException;

    public String idGet() throws RemoteException;

    public void receiveEvent(String[] cmd, byte[] data) throws RemoteException;

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws RemoteException;

    public static abstract class Stub extends Binder implements IKiwiAgentCallback {
        /**
         * Written by each proxy call and checked by enforceInterface in onTransact, so a call
         * meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.braririo.service.agent.IKiwiAgentCallback";

        /**
         * Codes start at 1, the first code binder leaves to user calls; they select the method on
         * the receiving side, so both sides must use the same values.
         */
        static final int TRANSACTION_idSet = 1;
        static final int TRANSACTION_idGet = 2;
        static final int TRANSACTION_receiveEvent = 3;
        static final int TRANSACTION_onActivityResult = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IKiwiAgentCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the Stub itself when the binder belongs to this process,
            // so local calls skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IKiwiAgentCallback) {
                return (IKiwiAgentCallback)iin;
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
                // Answers binder's standard descriptor query, used to identify this interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_idSet: {
                    data.enforceInterface(DESCRIPTOR);
                    this.idSet(data.readString());
                    // writeNoException comes before any result because the proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_idGet: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.idGet();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_receiveEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _arg0 = data.createStringArray();
                    byte[] _arg1 = data.createByteArray();
                    this.receiveEvent(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onActivityResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // The intent is preceded by a presence flag: 1 means an Intent follows, 0
                    // means null with nothing after it, matching what the proxy's onActivityResult
                    // writes.
                    Intent _arg2 = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    this.onActivityResult(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder, which handles its own system codes and returns false for
            // the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IKiwiAgentCallback {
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
            public void idSet(String id) throws RemoteException {
                // Both parcels come from the pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(TRANSACTION_idSet, _data, _reply, 0);
                    // Rethrows, in this process, an exception the called side reported through the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String idGet() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_idGet, _data, _reply, 0);
                    _reply.readException();
                    // The string is read inside try, so finally recycles the reply only after it
                    // has been copied out.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void receiveEvent(String[] cmd, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(cmd);
                    _data.writeByteArray(data);
                    mRemote.transact(TRANSACTION_receiveEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestCode);
                    _data.writeInt(resultCode);
                    // For example, a null data writes only 0 after the two codes, so the reading
                    // side gets null without touching Intent.CREATOR.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onActivityResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
