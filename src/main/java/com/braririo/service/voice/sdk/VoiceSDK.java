/*
 * Connects the client to the voice service by binding to it, then registers a per-instance random
 * id and a callback binder so the service can address this client. Connection state moves through
 * mIsConnecting and mIsConnected: register binds, onServiceConnected completes or rolls back,
 * onServiceDisconnected falls back to connecting, and unregister clears both. Incoming callbacks
 * reach mCallback, which hands them to a VoiceClientReceiver under the instance lock, and the
 * public setters fill that receiver. Lifecycle methods, connection callbacks and setters all lock
 * this object, so none of them overlap.
 */
package com.braririo.service.voice.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.braririo.lib.voice.interfaces.VoiceDebug;
import com.braririo.service.voice.common.IVoiceCallback;
import com.braririo.service.voice.common.IVoiceInterface;
import com.braririo.service.voice.common.VoiceConstant;
import com.braririo.service.voice.sdk.callback.VoiceConnectCallBack;
import com.braririo.service.voice.sdk.callback.VoiceListenCallBack;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;
import com.braririo.service.voice.sdk.callback.VoiceTextCallBack;

import java.util.Arrays;
import java.util.UUID;

public class VoiceSDK extends VoiceClientSender {
    private static final String TAG = "VoiceSDK";

    private Context mContext;

    /**
     * At most one of these flags is true; both false means idle, and only then may register bind.
     */
    private boolean mIsConnecting;
    private boolean mIsConnected;
    private VoiceConnectCallBack mConnectCallback;
    private VoiceClientReceiver mVoiceClientReceiver;

    public VoiceSDK(Context context) {
        super();

        mIsConnecting = false;
        mIsConnected = false;
        mConnectCallback = null;
        mContext = context;
        mUUIDString = UUID.randomUUID().toString();
        mVoiceClientReceiver = new VoiceClientReceiver();
    }

    /**
     * The callback is stored even when the call is rejected, replacing any earlier one that later
     * connection events would have reached.
     */
    public synchronized void register(VoiceConnectCallBack callback) {
        mConnectCallback = callback;
        if (mIsConnecting || mIsConnected) {
            VoiceDebug.logE(TAG, "register failed, SDK is connecting/connected");
        } else {
            Intent intent = new Intent();
            // An explicit package and class name make the bind target exactly that service
            // component.
            intent.setClassName(VoiceConstant.SERVICE_PACKAGENAME, VoiceConstant.SERVICE_CLASSNAME);

            // A refused bind (no service installed) leaves the SDK free for a later register.
            mIsConnecting = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mIsConnected = false;
        }
    }

    /**
     * Undoes a completed connection, a pending one, or one the service dropped while still bound.
     */
    public synchronized void unregister() {
        // Both flags false means nothing is bound, and unbinding an unbound connection would
        // throw, so only a log is written.
        if (!mIsConnected && !mIsConnecting) {
            VoiceDebug.logE(TAG, "unregister failed, SDK is not connected");
        } else {
            try {
                // Tells the service to forget this id before the binding goes away; the handle is
                // still null if the service never connected.
                if (mIVoiceInterface != null) mIVoiceInterface.unregister(mUUIDString);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mConnectCallback = null;
            // Cleared so that VoiceClientSender calls return false from now on.
            mIVoiceInterface = null;
            mContext.unbindService(mServiceConnection);

            mIsConnecting = false;
            mIsConnected = false;
        }
    }

    public synchronized void setListenCallBack(VoiceListenCallBack callBack) {
        mVoiceClientReceiver.setListenCallBack(callBack);
    }

    public synchronized void setTextCallBack(VoiceTextCallBack callBack) {
        mVoiceClientReceiver.setTextCallBack(callBack);
    }

    public synchronized void setSpeakCallBack(VoiceSpeakCallBack callBack) {
        mVoiceClientReceiver.setSpeakCallBack(callBack);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            synchronized (VoiceSDK.this) {
                VoiceDebug.logD(TAG, "onServiceConnected");
                // Wraps the binder in a proxy, or returns the local object when the service runs
                // in this process.
                mIVoiceInterface = IVoiceInterface.Stub.asInterface(iBinder);

                boolean isOk = false;
                try {
                    // Passes mCallback, not mVoiceClientReceiver, so every notification goes
                    // through the locked forwarder below.
                    isOk = mIVoiceInterface.register(mUUIDString, mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (isOk) {
                    mIsConnecting = false;
                    mIsConnected = true;
                    if (mConnectCallback != null) {
                        mConnectCallback.onConnected();
                    }
                } else {
                    // A refused registration unbinds and draws a new id, so the next register
                    // starts over with a different id.
                    mContext.unbindService(mServiceConnection);
                    mUUIDString = UUID.randomUUID().toString();

                    mIsConnecting = false;
                    mIsConnected = false;
                    if (mConnectCallback != null) {
                        mConnectCallback.onDisconnected();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (VoiceSDK.this) {
                VoiceDebug.logD(TAG, "onServiceDisconnected");

                // The binding is kept, so the system may reconnect and call onServiceConnected
                // again: until then the SDK counts as connecting.
                mIsConnecting = true;
                mIsConnected = false;
                if (mConnectCallback != null) {
                    mConnectCallback.onDisconnected();
                }
            }
        }
    };

    /**
     * Forwarding under the instance lock keeps a callback setter from swapping the receiver's
     * target mid-dispatch; the service does not wait on this lock, because the interface is
     * one-way.
     */
    private IVoiceCallback.Stub mCallback = new IVoiceCallback.Stub() {
        @Override
        public void onCallback(int type, String key, String[] value) throws RemoteException {
            synchronized (VoiceSDK.this) {
                VoiceDebug.logD(TAG, "onCallback = " + type + ", " + key + ", " + Arrays.toString(value));
                mVoiceClientReceiver.onCallback(type, key, value);
            }
        }
    };
}
