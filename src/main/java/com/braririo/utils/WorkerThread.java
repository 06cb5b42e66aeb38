/*
 * Runs a Looper-driven message loop on its own thread and exposes a Handler that queues work onto
 * it. run() prepares the Looper, creates the Handler, sets FLAG_RUNNING and calls
 * onBeforeThreadStart under the object lock. exit() takes the same lock, so it either stops the
 * thread before any handler exists or queues MSG_EXIT to a loop that is already running.
 * Subclasses override handleMessage for their own codes and must pass unknown codes to this
 * version so MSG_EXIT still ends the loop. The send, post and remove helpers do nothing and return
 * false when no handler exists, either before start or after exit.
 */
package com.braririo.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class WorkerThread extends Thread {
    protected String TAG = "xxx_???";

    /**
     * Reserved what code: a subclass message using the same value would end the thread.
     */
    private final static int MSG_EXIT = -1;

    /**
     * Volatile so that callers on other threads see the handler as soon as run() creates it, and
     * see null once the loop has quit.
     */
    private volatile Handler m_Handler;
    /**
     * Bit set of the FLAG_ values below. For example, 1 | 2 = 3 means the loop is running and an
     * exit has been requested.
     */
    private volatile int m_Flags;

    private final static int FLAG_RUNNING = (1);
    private final static int FLAG_EXITING = (2);
    private final static int FLAG_EXITED = (4);

    public WorkerThread(String name) {
        super(name);
        TAG = name;
    }

    /**
     * Only the first call acts. If the thread has not started yet, only FLAG_EXITING is set, and
     * run() then returns before creating a Looper.
     */
    public synchronized final void exit() {
        if ((m_Flags & (FLAG_EXITING | FLAG_EXITED)) == 0) {
            // Set exiting flag
            m_Flags |= FLAG_EXITING;

            // If were running, send a quit message
            if ((m_Flags & FLAG_RUNNING) != 0)
                m_Handler.sendEmptyMessage(MSG_EXIT);
        }
    }

    public final Handler getHandler() {
        return m_Handler;
    }

    /**
     * Runs on the worker thread. onExitThread is called before quit() so the hook still runs
     * inside the live loop. Clearing the handler makes later sends return false.
     */
    protected void handleMessage(Message msg) {
        if (msg.what == MSG_EXIT) {
            Log.d(TAG, "send exit signal to worker thread *******************");
            onExitThread();
            Looper.myLooper().quit();
            m_Handler = null;
        }
    }

    /**
     * Copies the field to a local first, so a concurrent exit that nulls it cannot cause a null
     * dereference between the check and the call.
     */
    public final boolean hasMessages(int what) {
        Handler handler = m_Handler;
        if (handler != null)
            return handler.hasMessages(what);
        else
            return false;
    }

    public final boolean isExiting() {
        return (m_Flags & FLAG_EXITING) != 0;
    }

    public final boolean isRunning() {
        return (m_Flags & FLAG_RUNNING) != 0;
    }

    protected void onBeforeThreadStart() {
    }

    protected void onExitThread() {
    }

    public final void removeMessages(int what) {
        Handler handler = m_Handler;
        if (handler != null)
            handler.removeMessages(what);
    }

    public final void removeCallbacks(Runnable r) {
        Handler handler = m_Handler;
        if (handler != null)
            handler.removeCallbacks(r);
    }

    /**
     * Final, so subclasses hook in through onBeforeThreadStart, handleMessage and onExitThread
     * instead of replacing the loop.
     */
    public final void run() {
        Log.d(TAG, "Thread start+++++++++++++++++++++++++++++++++++++++*****");
        try {
            synchronized (this) {
                // If asked to exit before we even started, just bail out
                if ((m_Flags & FLAG_EXITING) != 0)
                    return;

                // Create the handler
                Looper.prepare();
                // A Handler built without an explicit Looper binds to the one just prepared on
                // this thread, so every message it gets is handled here.
                m_Handler = new Handler() {
                    public void handleMessage(Message msg) {
                        WorkerThread.this.handleMessage(msg);
                    }
                };

                // Set running flag
                m_Flags |= FLAG_RUNNING;

                // Notify thread started
                onBeforeThreadStart();
            }

            // Run the message pump
            Looper.loop();
        } catch (Throwable ex) {
            // Crash!
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!! error! Unhandled exception in thread", ex);
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!! error! Unhandled exception in thread", ex);
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!! error! Unhandled exception in thread", ex);
            ex.printStackTrace();
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!! error! Unhandled exception in thread", ex);
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!! error! Unhandled exception in thread", ex);
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!! error! Unhandled exception in thread", ex);
        } finally {
            // Clear flags
            m_Flags &= ~(FLAG_RUNNING | FLAG_EXITING);
            // FLAG_EXITED is set even after a crash, so a later exit() does nothing and
            // isRunning() reports false.
            m_Flags |= FLAG_EXITED;
        }
        Log.d(TAG, "Thread end---------------------------------------*****");
    }

    /**
     * These overloads fill the unused arguments with 0 or null, no delay and not unique, then
     * defer to the six-argument version.
     */
    public boolean sendMessage(int what) {
        return sendMessage(what, 0, 0, null, 0, false);
    }

    public boolean sendMessage(int what, long delayMillis) {
        return sendMessage(what, 0, 0, null, delayMillis, false);
    }

    public boolean sendMessage(int what, long delayMillis, boolean isUnique) {
        return sendMessage(what, 0, 0, null, delayMillis, isUnique);
    }

    public boolean sendMessage(int what, int arg1, int arg2, Object obj) {
        return sendMessage(what, arg1, arg2, obj, 0, false);
    }

    public boolean sendMessage(int what, int arg1, int arg2, Object obj, long delayMillis) {
        return sendMessage(what, arg1, arg2, obj, delayMillis, false);
    }

    public boolean sendMessage(int what, int arg1, int arg2, Object obj, boolean isUnique) {
        return sendMessage(what, arg1, arg2, obj, 0, isUnique);
    }

    /**
     * Returns false and logs when the thread has not started its loop or has already exited.
     */
    public boolean post(final Runnable r) {
        if (m_Handler == null) {
            Log.d(TAG, "error! post m_Handler:" + m_Handler);
        }

        if (m_Handler != null)
            return m_Handler.post(r);
        else
            return false;
    }

    public boolean post(final Runnable r, long delayMillis) {
        if (m_Handler == null) {
            Log.d(TAG, "error! post m_Handler:" + m_Handler);
        }

        if (m_Handler != null)
            return m_Handler.postDelayed(r, delayMillis);
        else
            return false;
    }

    public final boolean sendMessage(int what, int arg1, int arg2, Object obj, long delayMillis, boolean isUnique) {

        Handler handler = m_Handler;

        if (m_Handler == null) {
            Log.e(TAG, "error! post m_Handler:" + m_Handler);
        }

        // Send message
        if (handler != null) {
            Message msg = handler.obtainMessage(what, arg1, arg2, obj);

            // Pending messages with the same code are cleared before the new one is queued. For
            // example, three rapid sendMessage(5, 0, true) calls leave one message queued.
            if (isUnique) {
                handler.removeMessages(what);
            }

            // A delay of zero or less queues the message at once instead of scheduling it.
            if (delayMillis <= 0)
                return handler.sendMessage(msg);
            else
                return handler.sendMessageDelayed(msg, delayMillis);
        }
        return false;
    }
}
