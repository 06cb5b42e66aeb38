/*
 * Registers one receiver for the close-system-dialogs broadcast between start and stop and turns
 * its reason extra into onHomePressed or onHomeLongPressed calls; any other reason, or no
 * listener, is ignored.
 */
package com.braririo.lib.action.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Home key monitor: the system closes its dialogs with reason "homekey" when Home is pressed and
 * "recentapps" when it is held.
 */
public class HomeWatcher {
    private static final String REASON = "reason";
    private static final String REASON_HOME = "homekey";
    private static final String REASON_RECENT = "recentapps";
    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener mListener;
    /**
     * Guards stop as well as start, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean mRegistered = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is read on each broadcast, so it may be set or replaced before or after
            // start.
            if (mListener == null) return;
            String reason = intent.getStringExtra(REASON);
            if (REASON_HOME.equals(reason)) {
                mListener.onHomePressed();
            } else if (REASON_RECENT.equals(reason)) {
                mListener.onHomeLongPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void start() {
        if (!mRegistered) {
            mContext.registerReceiver(mReceiver, mFilter);
            mRegistered = true;
        }
    }

    public void stop() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }
}
