/*
 * Turns panel broadcasts into listener calls: the constructor builds a filter for three panel
 * actions, start() and stop() register and unregister one receiver on the given context, and the
 * receiver forwards an open to onPullDown and a close to onPullUp.
 */
package com.braririo.lib.action.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Top panel monitor.
 */
public class PanelWatcher {
    private static final String TAG = "HomeWatcher";
    public static final String ACTION_ON_CLOSED = "PANEL_BAR.ACTION_ON_CLOSED";
    public static final String ACTION_ON_OPENING = "PANEL_BAR.ACTION_ON_OPENING";
    public static final String ACTION_ON_OPEN = "PANEL_BAR.ACTION_ON_OPEN";
    private Context mContext;
    private IntentFilter mFilter;
    private OnPanelListener mListener;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener set, every broadcast is dropped; a listener set later gets only
            // broadcasts that arrive after it.
            if (mListener == null) {
                return;
            }

            String action = intent.getAction();

            if (action.equals(ACTION_ON_OPEN)) {
                mListener.onPullDown();
            }

            // The OPENING action passes the filter but matches neither check, so it triggers no
            // call.
            if(action.equals(ACTION_ON_CLOSED)){
                mListener.onPullUp();
            }
        }
    };

    /**
     * Creates a watcher for panel broadcasts on the given context.
     *
     * @param context
     */
    public PanelWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter();

        mFilter.addAction(ACTION_ON_CLOSED);
        mFilter.addAction(ACTION_ON_OPENING);
        mFilter.addAction(ACTION_ON_OPEN);
    }

    public void setOnPanelListener(OnPanelListener listener) {
        mListener = listener;
    }

    public void start() {
        mContext.registerReceiver(mBroadcastReceiver, mFilter);
    }

    public void stop() {
        // Android throws IllegalArgumentException if the receiver is not registered, so call stop
        // only after a matching start.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    public interface OnPanelListener {
        public void onPullDown();
        public void onPullUp();
    }
}
