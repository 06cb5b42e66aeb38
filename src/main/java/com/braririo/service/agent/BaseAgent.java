/*
 * Client-side agent that binds to a fixed service component, keeps its IKiwiService handle, sends
 * commands through it, and passes events that come back through a binder callback to a user
 * Callback. Construction binds with BIND_AUTO_CREATE and registers a package-change receiver.
 * onServiceConnected then registers mCallback, runs recovery if the previous connection dropped,
 * and sends a "service" handshake command. Events reach send2User, which stores the id from a
 * "service active id" event in mId. release later reports mId in an "idle" command before
 * unbinding. Subclasses supply handleServiceCrash and handleServiceRcovery and may override the
 * activity-result send2User.
 */
package com.braririo.service.agent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.braririo.service.IClientId;
import com.braririo.service.IKiwiService;
import com.braririo.service.sdk.Config;
import com.braririo.utils.HttpHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class BaseAgent {

	static final String TAG = "xxx_BaseAgent";
    
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every send method
     * checks it and drops the call when it is null.
     */
    IKiwiService mService = null;
    Context mCx = null;
    Callback mUserCallback = null;
    /**
     * True once bindService has succeeded. bind returns early while it is set, so a fresh bind
     * needs it cleared first, as PackageReceiver does.
     */
    boolean mIsBound = false;
    IClientId mClientId;
    /**
     * Set only by send2User from a "service active id <id>" event, and sent in release's idle
     * command.
     */
    public String mId = null;
    /**
     * Set on disconnect and cleared on the next connect, which is the only path that calls
     * handleServiceRcovery.
     */
    boolean mIsKiwiCrashed = false;
    BroadcastReceiver mInstallReceiver;
    
    public static final String PKG = "com.braririo.service";
    public static final String CLS = "com.braririo.service.KiwiService";
    
    /**
     * Binder object passed with every call to the service. Incoming events and activity results
     * are forwarded to send2User. Its own id field is separate from mId and changes only through
     * idSet.
     */
    private IKiwiAgentCallback mCallback = new IKiwiAgentCallback.Stub() {
        String id = null;

        @Override
        public void idSet(String newId)
                throws RemoteException {
            id = newId;
            Log.d(TAG, "id_set(" + id + ")");
        }

        @Override
        public String idGet()
                throws RemoteException {
            return id;
        }

        @Override
        public void receiveEvent(String[] cmd, byte[] data)
                throws RemoteException {
            Log.d(TAG, "proxy Svr cmd:" + Arrays.toString(cmd) + ", data=" + data);
            send2User(cmd, data);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
                throws RemoteException {
            // A cancelled activity delivers a null Intent.
            Log.d(TAG, "onActivityResult: requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data + ", result:" + (data == null ? null : data.getStringExtra("app_result")));
            send2User(requestCode, resultCode, data);
        }
    };

	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected: " + mCx.getPackageName() + ", mIsKiwiCrashed:" + mIsKiwiCrashed);
            mService = IKiwiService.Stub.asInterface(service);
			try {
                if (mService != null) {
                    // Unregistering first means a repeated connection, which runs this method
                    // again, does not depend on the old registration having been removed.
                    mService.unregisterCallback(mCallback, mClientId);
                }
				mService.registerCallback(mCallback, mClientId);
			} catch (Exception e) {
				Log.e(TAG, "registerCallback", e);
			}
            // Recovery runs only when a disconnect came before this connection, not on the first
            // connect.
            if (mIsKiwiCrashed)
            {
                mIsKiwiCrashed = false;
                handleServiceRcovery();
            }

			// The handshake uses priority 99. With DEV_AUTH, the command also carries the package
			// name and the upper-cased, colon-separated SHA-1 of the app's first signing
			// certificate from getKeyHash.
			if (Config.DEV_AUTH) {
                send2Svr(
                        new String[] {
                                "service", "sdk_auth",
                                "id", mClientId.getCallerId(),
                                "clientId", "appId",
                                mCx.getPackageName(),
                                getKeyHash("SHA1").toUpperCase()
                        }, 99);
			} else {
                send2Svr(
                        new String[] {
                                "service", "active",
                                "id", mClientId.getCallerId(),
                                mCx.getPackageName()
                        }, 99);
			}
		}

		// The crash flag is set before handleServiceCrash runs, and mService is cleared only
		// afterwards, so the handler still sees the old handle.
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected error!!!!!!!!!!!!!!!!!!!!!! wiki service crash !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            mIsKiwiCrashed = true;
            handleServiceCrash();
			mService = null;
		}
	};
	
	/**
	 * Both auth checks return this field unchanged.
	 */
	boolean mAuth = false;
	private HttpHelper mHttp;
	
	public interface Callback {
		public void handleEvent(String cmd[], byte[] data);
	}
    
    /**
     * Throws when Config.DEV_APP_AUTH is set, before anything is bound. Otherwise it binds to
     * PKG/CLS and starts the package receiver. No user Callback is set, so events are dropped
     * until setCallback is called.
     */
    public BaseAgent(Context context, IClientId clientId) {
		Log.d(TAG, "Config.DEV_AUTH:"+Config.DEV_AUTH);
		Log.d(TAG, "Config.DEV_APP_AUTH:"+Config.DEV_APP_AUTH);
		
        mCx=context;
        mClientId=clientId;
		
        if(Config.DEV_APP_AUTH) {
        	throw new RuntimeException("The version of SDK is Only for 3rd party developer!");
        }

        bind(PKG, CLS);

        pkgMonitor();
    }

	/**
	 * Same startup as the public constructor but with a caller-supplied callback and component,
	 * and without the DEV_APP_AUTH check.
	 */
	private BaseAgent(Context context, IClientId clientId, Callback callback, String pkg, String cls) {
        mCx=context;
        mUserCallback=callback;
        mClientId=clientId;
        bind(pkg, cls);

        pkgMonitor();
    }

    private BaseAgent(Context context, IClientId clientId, Callback callback) {
        mCx=context;
        mUserCallback=callback;
        mClientId=clientId;
        bind(PKG, CLS);

        pkgMonitor();
    }

	/**
	 * Always throws after storing the context and client, so it never binds or registers a
	 * receiver.
	 */
	public BaseAgent(Context context, IClientId clientId, String sdkclientid, String appid){
		Log.d(TAG, "Config.DEV_AUTH:"+Config.DEV_AUTH);
		Log.d(TAG, "Config.DEV_APP_AUTH:"+Config.DEV_APP_AUTH);
		Log.d(TAG, "!!! please not use the constructor !!!");
		mCx=context;
		mClientId=clientId;
		throw new RuntimeException("The version of SDK is Only for 3rd party developer!");
	}

	/**
	 * Ignores its arguments and returns mAuth.
	 */
	boolean checkAuth2(String sdkclientid, String appId, String pkg, String sha1){
		return mAuth;
	}	

	// Runs checkAuth2 on a worker thread and blocks until it has finished
	boolean _checkAuth2(final String sdkclientid, final String appId, final String pkg, final String sha1) {
		final Object lock=new Object();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					checkAuth2(sdkclientid, appId, pkg, sha1);
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					synchronized (lock) {
						lock.notify();
					}
				}
			}
		}).start();
		
		// The worker notifies in finally, so the wait ends even when checkAuth2 throws. An
		// interrupt is logged, and the method then returns mAuth without waiting further.
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return mAuth;
	}
	
    public Context getContext() {
    	return mCx;
    }

    public void setCallback(Callback cb) {
        mUserCallback=cb;
    }

    /**
     * Unregisters any previous receiver first, so calling this again leaves a single
     * PackageReceiver registered. The "package" data scheme is required for package broadcasts to
     * match the filter.
     */
    void pkgMonitor() {
        if (mInstallReceiver!=null) {
            mCx.unregisterReceiver(mInstallReceiver);
        }

        IntentFilter filter = new IntentFilter();
        //安装
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        //卸载
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        //替换
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mInstallReceiver=new PackageReceiver();
        mCx.registerReceiver(mInstallReceiver, filter);
    }

    //接收安装和卸载广播
    public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();   
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // For these broadcasts, the scheme-specific part of the package: URI is the
                // package name.
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                Log.d(TAG, "安装了 :" + packageName);   
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {   
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                Log.d(TAG, "卸载了 :" + packageName);   
            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                Log.d(TAG, "重新安裝了 :" + packageName);
				// Only a replacement of the service's own package triggers a rebind. mIsBound is
				// cleared first because bind returns at once while it is true.
				if (packageName.equals(PKG)) {
					Log.d(TAG, "重新bind Kiwi service");
					mIsBound = false;
                	bind(PKG, CLS);
				}
            } 
        } 
    }

    protected abstract void handleServiceCrash();

    protected abstract void handleServiceRcovery();

    /**
     * Returns true without binding again when already bound. The intent names the component
     * explicitly and carries the caller id under "caller". mIsBound stores bindService's result,
     * so a failed bind can be retried by calling again.
     */
    boolean bind(String pkg, String cls) {
        Log.d(TAG, "+bind:" + mIsBound);
        if(mIsBound) {
            return true;
        }
        Intent intent=new Intent();
        intent.setClassName(pkg, cls);
        intent.putExtra("caller", mClientId.getCallerId());
        mIsBound = mCx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mIsBound) {
            Log.d(TAG, "bindService: isBound=" + mIsBound + " " + pkg + "/" + cls);
        }
        Log.d(TAG, "-bind:" + mIsBound);
        return mIsBound;
    }
    
    /**
     * Unregisters the package receiver and tells the service and the user Callback that the agent
     * is idle. Only when bound does it unregister mCallback and unbind. The idle command goes out
     * before unbinding because send2Svr needs mService.
     */
    public void release() {
        Log.d(TAG, "+release:" + mIsBound);

        mCx.unregisterReceiver(mInstallReceiver);

        send2Svr(new String[]{"service", "idle", "id", mId}, 99);

        if (mUserCallback!=null) {
            mUserCallback.handleEvent(new String[]{"service", "idle"}, null);
        }

        if (!mIsBound) {
            return;
        }
        try {
            if (mService != null) {
                mService.unregisterCallback(mCallback, mClientId);
            }
        }catch (Exception e) {
            Log.e(TAG, "unregisterCallback", e);
        }
        mCx.unbindService(mConnection);
        mIsBound=false;

        Log.d(TAG, "-release:" + mIsBound);
    }

    public void send2Svr(String cmd[], int priority) {
        send2Svr(cmd, null, priority);
    }

    /**
     * Blocks on the two-way cmd2 call while holding this object's lock, so the other synchronized
     * sends wait for the reply. Returns null when not connected or on RemoteException.
     */
    public synchronized String send2SvrSync(String cmd[], int priority) {
        String outCmd = null;
        try {
            if (mService != null) {
                outCmd = mService.cmd2(cmd, null, mClientId, priority, mCallback);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cmd", e);
        }
        return outCmd;
    }

    /**
     * With no connected service, the command is logged and dropped, not queued.
     */
    public synchronized void send2Svr(String cmd[], byte[] data, int priority) {
    	try {
            if (mService != null) {
                Log.d(TAG, "send2Svr: " + Arrays.toString(cmd));
                mService.cmd(cmd, data, mClientId, priority, mCallback);
            } else {
            	Log.e(TAG, "error!, send2Svr mService=" + mService);
            }
		} catch (RemoteException e) {
			Log.e(TAG, "error!", e);
		}
	}
    
    public synchronized void send2Svr(Intent intent) {
        try {
			if (mService!=null) {
			    mService.startActivity(mClientId, intent);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "cmd", e);
		}
    }

    /**
     * Empty by default; subclasses override it to receive activity results forwarded from
     * mCallback.
     */
    protected void send2User(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Example: the event {"service","active","id","42"} sets mId to "42" before the user Callback
     * sees the event.
     */
    public synchronized void send2User(String cmd[], byte[] data){
        Log.d(TAG, "send2User:" + Arrays.toString(cmd) + ", data=" + data);
        if (cmd[0].equals("service") && cmd[1].equals("active") && cmd[2].equals("id")) {
            mId=cmd[3];
        }

    	if (mUserCallback!=null) {
			mUserCallback.handleEvent(cmd,data);
        }
	}
    
    /**
     * Hex-encodes the digest as lower-case two-digit bytes joined by colons, after & 0xff maps a
     * signed byte to 0–255. Example: bytes 0x0A and -1 give 10 → "a", padded to "0a", and 255 →
     * "ff", so the result is "0a:ff".
     */
    private static String doFingerprint(byte[] certificateBytes, String algorithm) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(certificateBytes);
        byte[] digest = md.digest();
        
        String toRet = "";
        for (int i = 0; i < digest.length; i++) {
            if (i != 0) toRet += ":";
            int b = digest[i] & 0xff;
            String hex = Integer.toHexString(b);
            if (hex.length() == 1) toRet += "0";
            toRet += hex;
        }
        
        return toRet;
    }
    
    /**
     * Fingerprints only the first signing certificate of this app's own package. Returns null when
     * reading the package info, the algorithm lookup or the digest fails.
     */
    private String getKeyHash(String hashStretagy) {
        String toRet=null;
        
        try {
        	PackageInfo info = mCx.getPackageManager().getPackageInfo(
                mCx.getPackageName(),
                PackageManager.GET_SIGNATURES);
        
	        String key = doFingerprint(info.signatures[0].toByteArray(), hashStretagy);
	        Log.e(TAG, hashStretagy + ": " + key);
	        toRet = key;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
        	Log.e("exception", e.toString());
        }
        
        return toRet;
    }
}
