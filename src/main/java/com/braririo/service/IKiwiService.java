/*
 * Defines a Binder IPC contract of five calls and the marshalling for both ends of it. asInterface
 * gives callers the local Stub implementation when the binder lives in the same process, and
 * otherwise a Proxy that writes arguments into a Parcel and transacts with the remote binder. On
 * the receiving side, onTransact reads each argument back in exactly the order the Proxy wrote it,
 * then dispatches to the abstract methods a concrete Stub subclass implements. cmd and
 * startActivity are one-way. registerCallback, unregisterCallback and cmd2 wait for a reply that
 * starts with an exception header and then holds the result. A nullable parcelable travels behind
 * an int flag: 1 followed by the object, or 0 alone.
 */
package com.braririo.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.braririo.service.agent.IKiwiAgentCallback;

public interface IKiwiService extends IInterface {

    /**
     * Server-side base that a concrete service extends by implementing the five interface methods.
     * onTransact turns incoming parcels into calls to those methods.
     */
    public static abstract class Stub extends Binder implements IKiwiService
    {

        /**
         * Written first into every request and checked with enforceInterface on receipt, so a
         * parcel built for another interface is rejected. It is also the key under which
         * attachInterface registers the local object.
         */
        private static final String DESCRIPTOR = "com.braririo.service.IKiwiService";
        /**
         * Transaction codes are part of the wire contract: the service answers these numbers.
         */
        static final int TRANSACTION_cmd = 1;
        /**
         * The numbers are not in declaration order: startActivity is 2 and registerCallback is 3.
         * Both Proxy and onTransact use these constants, so changing one value changes what both
         * ends send and expect.
         */
        static final int TRANSACTION_registerCallback = 3;
        static final int TRANSACTION_startActivity = 2;
        static final int TRANSACTION_unregisterCallback = 4;
        static final int TRANSACTION_cmd2 = 5;

        /**
         * Client-side implementation for a remote service. Each method packs its arguments into a
         * pooled Parcel, transacts on mRemote, and recycles the parcels in finally so they go back
         * to the pool even when transact throws.
         */
        private static class Proxy
            implements IKiwiService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Sent one-way (FLAG_ONEWAY): there is no reply parcel, the caller does not wait, and
             * exceptions from the service never come back here.
             */
            public void cmd(String tv[], byte data[], IClientId client, int priority, IKiwiAgentCallback cb)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                try
                {
                    // Stays null when cb is null, and writeStrongBinder then writes a null binder
                    // in the callback's slot.
                    android.os.IBinder binder=null;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // Write order here is token, string array, byte array, client flag and body,
                    // priority, then callback binder. The TRANSACTION_cmd case reads in the same
                    // order, so reordering one side makes the receiver read the wrong types.
                    parcel.writeStringArray(tv);
                    parcel.writeByteArray(data);
                    // Presence flag: onTransact reads this int and calls IClientId.CREATOR only
                    // when it is non-zero.
                    if(client != null)
                    {
                        parcel.writeInt(1);
                        client.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(priority);

                    if( cb != null)
                        binder=cb.asBinder();

                    parcel.writeStrongBinder(binder);
                    mRemote.transact(TRANSACTION_cmd, parcel, null, FLAG_ONEWAY);
                }
                finally
                {
                    parcel.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void startActivity(IClientId client, Intent intent)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if(client != null)
                    {
                        parcel.writeInt(1);
                        client.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }
                    // The Intent uses the same 1/0 presence flag as the client, so a null Intent
                    // reaches the service as null.
                    if(intent != null)
                    {
                        parcel.writeInt(1);
                        intent.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }
                    // Like cmd, this is one-way with a null reply parcel, so the caller gets no
                    // result or exception from the service's startActivity.
                    mRemote.transact(TRANSACTION_startActivity, parcel, null, FLAG_ONEWAY);
                }
                finally
                {
                    parcel.recycle();
                }
            }

            /**
             * The remote binder passed to asInterface. Every transact goes through it, and
             * asBinder returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            /**
             * Synchronous call: transact blocks until the service's onTransact returns.
             * readException rethrows an exception the service reported, and the reply int maps 1
             * to true and 0 to false.
             */
            public boolean registerCallback(IKiwiAgentCallback cb, IClientId id)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result;
                int value;

                try
                {
                    android.os.IBinder binder=null;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if(cb != null)
                        binder=cb.asBinder();

                    parcel.writeStrongBinder(binder);

                    if(id != null)
                    {
                        parcel.writeInt(1);
                        id.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_registerCallback, parcel, reply, 0);
                    reply.readException();
                    value = reply.readInt();
                    // A non-zero reply returns true from inside try, and finally still recycles
                    // both parcels first. A reply of 0 falls out of the try and returns false
                    // below.
                    if(value != 0) {
                        result = true;
                        return result;
                    }
                }
                finally
                {
                    reply.recycle();
                    parcel.recycle();
                }
                result = false;
                return result;
            }


            /**
             * Writes the same layout as registerCallback (token, callback binder, then client flag
             * and body) and differs only in the transaction code.
             */
            public boolean unregisterCallback(IKiwiAgentCallback cb, IClientId id)
                throws RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result;
                int value;

                try
                {
                    android.os.IBinder binder=null;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if(cb != null)
                        binder=cb.asBinder();

                    parcel.writeStrongBinder(binder);
                    if(id != null)
                    {
                        parcel.writeInt(1);
                        id.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_unregisterCallback, parcel, reply, 0);
                    reply.readException();
                    value = reply.readInt();
                    if(value != 0) {
                        result = true;
                        return result;
                    }
                }
                finally
                {
                    reply.recycle();
                    parcel.recycle();
                }
                result = false;
                return result;
            }


            /**
             * Same argument layout as cmd, but sent as a two-way call. The caller blocks until the
             * service returns a String, which can be null because writeString and readString carry
             * null.
             */
            @Override
            public String cmd2(String tv[], byte data[], IClientId client, int priority, IKiwiAgentCallback cb) throws RemoteException {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    android.os.IBinder binder=null;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStringArray(tv);
                    parcel.writeByteArray(data);
                    if(client != null)
                    {
                        parcel.writeInt(1);
                        client.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(priority);

                    if( cb != null)
                        binder=cb.asBinder();

                    parcel.writeStrongBinder(binder);
                    mRemote.transact(TRANSACTION_cmd2, parcel, reply, 0);
                    // The reply begins with the exception header, so it must be consumed before
                    // the result string.
                    reply.readException();
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }


        /**
         * attachInterface records this object under DESCRIPTOR, which lets asInterface in the same
         * process find it through queryLocalInterface and skip parceling.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When queryLocalInterface finds a local IKiwiService, it
         * returns that object, and calls then run directly on the caller's thread. Otherwise it
         * wraps the binder in a new Proxy.
         */
        public static IKiwiService asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin != null && (iin instanceof IKiwiService))
                return (IKiwiService)iin;
            else
                return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

		/**
		 * Each case verifies the interface token first, then reads arguments in the Proxy's write
		 * order. One-way cases return without touching reply. Two-way cases write the no-exception
		 * header and then the result. Unlisted codes fall through to Binder.onTransact.
		 */
		public boolean onTransact(int code, android.os.Parcel parcel,
				android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch(code) {
		    // Answers the framework's descriptor query with DESCRIPTOR and does no token check.
		    case INTERFACE_TRANSACTION:
		        reply.writeString(DESCRIPTOR);
		        return true;
		    case TRANSACTION_cmd:	
		        {
		        	byte data[];
		        	int priority;
		        	IClientId client; 
		        	IKiwiAgentCallback cb;
		        	
                    parcel.enforceInterface(DESCRIPTOR);
                    String tv[] = parcel.createStringArray();
                    data = parcel.createByteArray();
                    if(parcel.readInt() != 0)
                    {
                        client = IClientId.CREATOR.createFromParcel(parcel);
                    } else {
                        client = null;
                    }
                    priority = parcel.readInt();
                    // The callback binder comes last because the Proxy writes it after priority.
                    cb = IKiwiAgentCallback.Stub.asInterface(parcel.readStrongBinder());
                    cmd(tv, data, client, priority, cb);
                    return true;
                }
                case TRANSACTION_startActivity: {
                	
                	IClientId client;
                	Intent intent;
                    parcel.enforceInterface(DESCRIPTOR);
                    if(parcel.readInt() != 0)
                    {
                        client = IClientId.CREATOR.createFromParcel(parcel);
                    } else {
                        client = null;
                    }
                    // The second flag belongs to the Intent. It is read only after the client body
                    // has been fully consumed.
                    if(parcel.readInt() != 0)
                    {
                        intent = Intent.CREATOR.createFromParcel(parcel);
                    } else {
                        intent = null;
                    }
                    startActivity(client, intent);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                	
                	boolean result; 
                	IKiwiAgentCallback cb;
            		IClientId client;
            		
                    parcel.enforceInterface(DESCRIPTOR);
                    cb = IKiwiAgentCallback.Stub.asInterface(parcel.readStrongBinder());
                    if(parcel.readInt() !=0) {
                        client = IClientId.CREATOR.createFromParcel(parcel);
                    } else {
                        client = null;
                    }
                    result = registerCallback(cb, client);
                    reply.writeNoException();
                    // Booleans travel as an int, true as 1 and false as 0, which matches the
                    // Proxy's value != 0 test.
                    reply.writeInt( result ? 1 : 0);
                    return true;
            	}
                
                
                case TRANSACTION_unregisterCallback: {
                	
                	IClientId client;
                	IKiwiAgentCallback cb;
            		boolean result;
            		
                    parcel.enforceInterface(DESCRIPTOR);
                    cb = IKiwiAgentCallback.Stub.asInterface(parcel.readStrongBinder());
                    if(parcel.readInt() != 0) {
                        client = IClientId.CREATOR.createFromParcel(parcel);
                    } else {
                        client = null;
                    }
                    result = unregisterCallback(cb, client);
                    reply.writeNoException();
                    reply.writeInt( result ? 1 : 0);
                    return true;
                }
                
                case TRANSACTION_cmd2: {
                    String tv[];
                    byte data[];
                    int priority;
                	IClientId client; 
                	IKiwiAgentCallback cb;
                	String result;
                	
                    parcel.enforceInterface(DESCRIPTOR);
                    tv = parcel.createStringArray();
                    data = parcel.createByteArray();
                    if(parcel.readInt() != 0)
                    {
                        client = IClientId.CREATOR.createFromParcel(parcel);
                    } else {
                        client = null;
                    }
                    priority = parcel.readInt();
                    cb = IKiwiAgentCallback.Stub.asInterface(parcel.readStrongBinder());
                    result = cmd2(tv, data, client, priority, cb);
                    reply.writeNoException();
                    // A null result is written as a null string, and the Proxy's readString
                    // returns it as null.
                    reply.writeString(result);
                    return true;
                }
			}
			return super.onTransact(code, parcel, reply, flags);
		}



    }

	/**
	 * One-way command made of a string array and optional bytes, tagged with the client and a
	 * priority. It carries cb as a binder the service side can call into.
	 */
	void cmd(String tv[], byte data[], IClientId client, int priority, IKiwiAgentCallback cb)
	throws RemoteException;

	void startActivity(IClientId client, Intent intent)
	throws RemoteException;
	
	/**
	 * Returns the service's boolean answer; BaseAgent calls it without reading the result.
	 */
	boolean registerCallback(IKiwiAgentCallback cb, IClientId id)
	throws RemoteException;
	
	boolean unregisterCallback(IKiwiAgentCallback cb, IClientId id)
	throws RemoteException;
	
	/**
	 * Two-way form of cmd that returns the service's String reply.
	 */
	String cmd2(String tv[], byte data[], IClientId client, int priority, IKiwiAgentCallback cb)
	throws RemoteException;
}
