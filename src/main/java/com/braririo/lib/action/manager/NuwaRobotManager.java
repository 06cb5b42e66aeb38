/*
 * Keeps one process-wide manager that borrows ApiManager's NuwaRobotAPI, so ApiManager must be
 * initialised before init is called. init plugs a dynamic-proxy relay into the API's event slot
 * once; listeners then join or leave a set guarded by its own lock. The motion methods copy the
 * API field into a local before use, so after release nulls it they do nothing or return false or
 * 0f. release also drops the singleton, so the next getInstance builds a new, uninitialised
 * manager.
 */
package com.braririo.lib.action.manager;

import android.content.Context;

import com.braririo.lib.action.ApiManager;
import com.braririo.service.agent.NuwaRobotAPI;
import com.braririo.service.agent.RobotEventListener;
import com.braririo.utils.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;

/**
 * The motion and robot-event manager over NuwaRobotAPI. NuwaRobotAPI has one robot-event slot:
 * this manager fills it with a relay that hands every event to each registered listener (the
 * running actions, ApiManager, MiboActivity, VoiceWakeUpDetector).
 */
public class NuwaRobotManager {
    private static final String TAG = "NuwaRobotManager";
    private static volatile NuwaRobotManager sInstance = null;
    private volatile boolean mIsInit = false;
    private volatile NuwaRobotAPI mNuwaRobotAPI;
    /**
     * A set, so registering the same listener twice keeps one entry and it gets each event once;
     * every access holds this set's monitor.
     */
    private final HashSet<RobotEventListener> mListenerSet = new HashSet<>();

    /** Forwards each RobotEventListener call to a snapshot of the listeners: a listener may unregister itself while handling it. */
    private final RobotEventListener mRelay = (RobotEventListener) Proxy.newProxyInstance(
            RobotEventListener.class.getClassLoader(), new Class<?>[]{RobotEventListener.class},
            (proxy, method, args) -> {
                // equals, hashCode and toString on the relay are answered here instead of being
                // sent to the listeners; for hashCode a null return would make the proxy throw.
                if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                RobotEventListener[] listeners;
                synchronized (mListenerSet) {
                    // The copy is taken under the lock but the listeners run outside it, so a
                    // listener may register or unregister during dispatch without deadlocking or
                    // disturbing this loop.
                    listeners = mListenerSet.toArray(new RobotEventListener[0]);
                }
                for (RobotEventListener l : listeners) {
                    try {
                        method.invoke(l, args);
                    } catch (InvocationTargetException e) {
                        Debug.logE(TAG, method.getName() + " failed in " + l, e.getCause());
                    }
                }
                return null;
            });

    private NuwaRobotManager() {
    }

    public static NuwaRobotManager getInstance() {
        // Double-checked creation: sInstance is volatile, so a thread that sees it non-null also
        // sees a fully built manager.
        if (sInstance == null) {
            synchronized (NuwaRobotManager.class) {
                if (sInstance == null) sInstance = new NuwaRobotManager();
            }
        }
        return sInstance;
    }

    public NuwaRobotManager init(Context context) {
        // Returns null rather than this, so a caller chaining getInstance().init(context) must
        // check the result.
        if (!ApiManager.getInstance().isInit()) {
            Debug.logE(TAG, "You need to init ApiManager first.", new Throwable());
            return null;
        }
        if (!mIsInit) {
            mNuwaRobotAPI = ApiManager.getInstance().getNuwaRobotAPI();
            mNuwaRobotAPI.registerRobotEventListener(mRelay);
            mIsInit = true;
        }
        return this;
    }

    public void release() {
        // Takes the class lock used by getInstance, so a release cannot interleave with the
        // creation of a new instance.
        synchronized (NuwaRobotManager.class) {
            synchronized (mListenerSet) {
                mListenerSet.clear();
            }
            mNuwaRobotAPI = null;
            mIsInit = false;
            sInstance = null;
        }
    }

    public boolean registerListener(RobotEventListener listener) {
        if (listener == null) return false;
        synchronized (mListenerSet) {
            return mListenerSet.add(listener);
        }
    }

    public boolean unregisterListener(RobotEventListener listener) {
        synchronized (mListenerSet) {
            return mListenerSet.remove(listener);
        }
    }

    public void motionPlay(String name, boolean autoFadeIn) {
        NuwaRobotAPI api = mNuwaRobotAPI;
        if (api != null) api.motionPlay(name, autoFadeIn);
    }

    public void motionPlay(String name, boolean autoFadeIn, String path) {
        NuwaRobotAPI api = mNuwaRobotAPI;
        if (api != null) api.motionPlay(name, autoFadeIn, path);
    }

    public void motionStop(boolean autoFadeOut) {
        NuwaRobotAPI api = mNuwaRobotAPI;
        if (api != null) api.motionStop(autoFadeOut);
    }

    public boolean motionSeek(float second) {
        NuwaRobotAPI api = mNuwaRobotAPI;
        return api != null && api.motionSeek(second);
    }

    public boolean motionPause() {
        NuwaRobotAPI api = mNuwaRobotAPI;
        return api != null && api.motionPause();
    }

    public boolean motionResume() {
        NuwaRobotAPI api = mNuwaRobotAPI;
        return api != null && api.motionResume();
    }

    public float motionCurrentPosition() {
        NuwaRobotAPI api = mNuwaRobotAPI;
        return api == null ? 0f : api.motionCurrentPosition();
    }

    public float motionTotalDuration() {
        NuwaRobotAPI api = mNuwaRobotAPI;
        return api == null ? 0f : api.motionTotalDuration();
    }

    /**
     * Proxy hands only equals, hashCode and toString from Object to the handler, so the default
     * branch serves toString. Equality is identity: relay.equals(relay) is true, and equals with
     * any other object, a listener included, is false.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return TAG + "$Relay";
        }
    }
}
