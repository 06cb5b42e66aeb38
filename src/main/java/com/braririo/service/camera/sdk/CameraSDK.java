/*
 * Client wrapper that binds to the camera service, registers a binder callback under a random
 * per-instance UUID, and relays the service's outputs and picture results to one
 * CameraSDKCallback. register only starts an asynchronous bind. The connection, the callback
 * registration with the current module mask and the onConnected report all happen later, in work
 * posted to the main thread. mIsConnecting and mIsConnected together track idle, connecting and
 * connected, so a repeated register is ignored until unregister. setRequestModules, setReloadModel
 * and takePicture act only when connected, while user_cmd only checks that a binder is held.
 */
package com.braririo.service.camera.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braririo.service.camera.common.Constants;
import com.braririo.service.camera.common.CsDebug;
import com.braririo.service.camera.common.ICamService;
import com.braririo.service.camera.common.ICamServiceCB;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CameraSDK {

    private static final String TAG = "CameraSDK";

    private Context mContext = null;
    private ICamService mICamService = null;

    /**
     * Both false means idle. Connecting covers a pending bind and a service that dropped while
     * still bound. The shown code never sets both flags to true.
     */
    private boolean mIsConnecting = false;
    private boolean mIsConnected = false;

    /**
     * Created once in the constructor and used to identify this client in registerCallback,
     * unregisterCallback and setRequestModules.
     */
    private String mUUIDString = null;
    private Gson mGson;

    private CameraSDKCallback mCameraSDKCallback = null;
    /**
     * A bitmask of Constants module flags, e.g. FACE_DETECTION | FACE_RECOGNITION = 3. It is sent
     * at connect time and again by setRequestModules.
     */
    private int mRequestModules = 0;
    /**
     * Connection and ICamServiceCB events are posted here, so the state fields and the client
     * callback are only touched on the main looper.
     */
    private Handler mMainHandler;

    private ServiceConnection mServiceConnection=new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service)
        {
            mMainHandler.post(new Runnable(){
                @Override
                public void run() {
                    CsDebug.logD(TAG, "onServiceConnected++");

                    CsDebug.logD(TAG, "onServiceConnected.id = "+mUUIDString);

                    mICamService = ICamService.Stub.asInterface(service);

                    try {
                        // Uses the mask as it stands at connect time, so a setRequestModules call
                        // made while still connecting takes effect here.
                        mICamService.registerCallback(mUUIDString, mRequestModules, mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // The state flips to connected and onConnected(true) fires whatever
                    // registerCallback did; a RemoteException is only printed.
                    mIsConnecting = false;
                    mIsConnected = true;
                    if(mCameraSDKCallback != null){
                        mCameraSDKCallback.onConnected(true);
                    }
                    CsDebug.logD(TAG, "onServiceConnected--");
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mMainHandler.post(new Runnable(){
                @Override
                public void run() {
                    CsDebug.logD(TAG, "onServiceDisconnected++");

                    CsDebug.logD(TAG, "onServiceDisconnected.id = "+mUUIDString);

                    // The service died or was killed. The binding stays in place, so the system
                    // may reconnect and invoke onServiceConnected again: until then it is connecting.
                    mICamService = null;
                    mIsConnecting = true;
                    mIsConnected = false;
                    if(mCameraSDKCallback != null){
                        mCameraSDKCallback.onConnected(false);
                    }
                    CsDebug.logD(TAG, "onServiceDisconnected--");
                }
            });

        }
    };

    private ICamServiceCB.Stub mCallback = new ICamServiceCB.Stub() {
        @Override
        public void onOutput(final String outputString) throws RemoteException {
            mMainHandler.post(new Runnable(){
                @Override
                public void run() {
                    // TypeToken keeps the generic type, so Gson builds OutputData values keyed by
                    // Integer instead of a raw map, turning a JSON key such as "1" into 1.
                    Type type = new TypeToken<Map<Integer, OutputData>>() {}.getType();
                    Map<Integer, OutputData> buffer = mGson.fromJson(outputString, type);
                    if(mCameraSDKCallback != null)
                        mCameraSDKCallback.onOutput(buffer);
                }
            });
        }

        @Override
        public void onPictureTaken(final String imagePath) throws RemoteException {
            mMainHandler.post(new Runnable(){
                @Override
                public void run() {
                    if(mCameraSDKCallback != null)
                        mCameraSDKCallback.onPictureTaken(imagePath);
                }
            });

        }
    };

    /**
     * Keeps the context for binding and unbinding. The Handler uses the main looper whichever
     * thread builds the SDK.
     */
    public CameraSDK(Context appcontext){
        CsDebug.logD(TAG, "CameraSDK");
        mContext = appcontext;

        mUUIDString = UUID.randomUUID().toString();

        mGson = new Gson();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns before any connection exists; readiness arrives later through onConnected(true).
     * While connecting or connected it returns at once, so the first callback and mask stay until
     * unregister.
     */
    public synchronized void register(CameraSDKCallback cameraSDKCallback, int requestModules) {

        CsDebug.logD(TAG, "register++");

        CsDebug.logD(TAG, "register.id = "+mUUIDString);


        if (mIsConnecting || mIsConnected) {
            return;
        }

        mICamService = null;
        mIsConnecting = true;
        mIsConnected = false;
        mCameraSDKCallback = cameraSDKCallback;
        mRequestModules = requestModules;
        Intent intent=new Intent();

        intent.setClassName(Constants.SERVICE_PACKAGENAME,Constants.SERVICE_CLASSNAME);
        // BIND_AUTO_CREATE makes the system start the service if it is not already running.
        mContext.bindService(intent,mServiceConnection,Context.BIND_AUTO_CREATE);

        CsDebug.logD(TAG, "register--");
    }

    /**
     * Clears the state before unbinding, so register can bind again afterwards. onConnected is not
     * called on this path.
     */
    public synchronized void unregister() {

        CsDebug.logD(TAG, "unregister++");

        CsDebug.logD(TAG, "unregister.id = " + mUUIDString);

        // A completed connection is torn down, and so is a pending bind or one the service dropped
        // while still bound.
        if (!mIsConnected && !mIsConnecting) {
            return;
        }

        try {
            // The binder is null while a bind is pending or after the service dropped; then only
            // the local unbind happens.
            if (mICamService != null) mICamService.unregisterCallback(mUUIDString);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mICamService = null;
        mIsConnecting = false;
        mIsConnected = false;

        mContext.unbindService(mServiceConnection);

        CsDebug.logD(TAG, "unregister--");
    }

    /**
     * Behaves like the two-argument register; packageName is only written to the log.
     */
    public synchronized void register(CameraSDKCallback cameraSDKCallback, int requestModules, String packageName) {

        CsDebug.logD(TAG, "register++");

        CsDebug.logD(TAG, "packageName="+packageName+",register.id = "+mUUIDString);

        if (mIsConnecting || mIsConnected) {
            return;
        }

        mICamService = null;
        mIsConnecting = true;
        mIsConnected = false;
        mCameraSDKCallback = cameraSDKCallback;
        mRequestModules = requestModules;
        Intent intent=new Intent();

        intent.setClassName(Constants.SERVICE_PACKAGENAME,Constants.SERVICE_CLASSNAME);
        mContext.bindService(intent, mServiceConnection,Context.BIND_AUTO_CREATE);

        CsDebug.logD(TAG, "register--");
    }

    /**
     * Behaves like unregister(); packageName is only written to the log.
     */
    public synchronized void unregister(String packageName) {

        CsDebug.logD(TAG, "unregister++");

        CsDebug.logD(TAG, "packageName="+packageName+",unregister.id = "+mUUIDString);

        if (!mIsConnected && !mIsConnecting) {
            return;
        }

        try {
            if (mICamService != null) mICamService.unregisterCallback(mUUIDString);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mICamService = null;
        mIsConnecting = false;
        mIsConnected = false;

        mContext.unbindService(mServiceConnection);

        CsDebug.logD(TAG, "unregister--");
    }

    /**
     * The mask is stored even when this returns false, so the next onServiceConnected registers
     * with it. Returns true only if the remote call went through.
     */
    public boolean setRequestModules(int requestModules) {

        CsDebug.logD(TAG, "setRequestModules++");

        CsDebug.logD(TAG, "setRequestModules.id = "+mUUIDString);

        mRequestModules = requestModules;
        if (!mIsConnected || mICamService == null) {
            return false;
        }
        boolean isOk = false;
        try {
            mICamService.setRequestModules(mUUIDString, mRequestModules);
            isOk = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        CsDebug.logD(TAG, "setRequestModules--");
        return isOk;
    }

    /**
     * Passes model_id to the service's reloadModels. Returns false when not connected or when the
     * remote call throws.
     */
    public boolean setReloadModel(int model_id) {
        CsDebug.logD(TAG, "setReloadModel++");

        CsDebug.logD(TAG, "setReloadModel.id = "+mUUIDString);

        if (!mIsConnected || mICamService == null) {
            return false;
        }
        try {
            mICamService.reloadModels(model_id);
            CsDebug.logD(TAG, "setReloadModel--");
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        CsDebug.logD(TAG, "setReloadModel--");
        return false;
    }


    /**
     * kv alternates String keys and values, e.g. {"cmd", "userlist"} becomes {"cmd":"userlist"}.
     * Returns the service's reply, or null.
     */
    public String user_cmd(Object[] kv)
    {
        return user_cmd(kv,null);
    }

    private String user_cmd(Object[] kv, byte[] data) {
        try {
            JSONObject obj = new JSONObject();
            // Steps two at a time. An odd-length array makes kv[i + 1] throw, and a non-String key
            // fails the cast; both are caught and give null.
            for (int i = 0; i < kv.length; i += 2) {
                obj.put((String) kv[i], kv[i + 1]);
            }
            return user_cmd(obj, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String user_cmd(JSONObject obj, byte[] data) {
        String data_res = null;
        try {
            // Checks only for a held binder, not mIsConnected. Returns null when there is none or
            // when the call throws.
            if(mICamService!=null){
                data_res = mICamService.cmd(obj.toString(),data);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return data_res;
    }
    /**
     * The result comes back asynchronously: the service later calls onPictureTaken with the image
     * path.
     */
    public void takePicture() {

        CsDebug.logD(TAG, "takePicture++");

        CsDebug.logD(TAG, "takePicture.id = "+mUUIDString);

        if (!mIsConnected || mICamService == null) {
            return;
        }
        try {
            mICamService.takePicture();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        CsDebug.logD(TAG, "takePicture--");
    }

    /**
     * Every method is called on the main thread. onConnected(false) comes only from a service
     * disconnect, never from unregister.
     */
    public interface CameraSDKCallback {
        void onConnected(boolean isSuccess);
        void onOutput(Map<Integer, OutputData> buffer);
        void onPictureTaken(String imgPath);
    }

}
