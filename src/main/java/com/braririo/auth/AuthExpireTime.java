/*
 * Holds an authorization expiry as Unix seconds plus a verified flag, and renders both as readable
 * text; the public constructor leaves the defaults in place, since only private members change the
 * expiry.
 */
package com.braririo.auth;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuthExpireTime {

    // expiry timestamp in seconds
    private long utc = 999;
    private boolean AUTH_VERIFIED = false;

    public AuthExpireTime(){
    }

    private AuthExpireTime(long i){
        utc = i;
    }

    public long getExpireTime() {
        return utc;
    }

    private void setExpireTime(long i) {
        Log.d("xxx", "setExpireTime: "+i);
        utc = i;
    }

    public boolean isAuthVerified() {
        return AUTH_VERIFIED;
    }

    @Override
    public String toString() {
        // Date takes milliseconds, so the stored seconds are scaled by 1000; the default 999
        // becomes 999000 ms.
        Date date = new Date(utc*1000);
        // Formats to minute precision in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);

        return "AuthExpireTime: " + sdf.format(date) +", auth:"+ AUTH_VERIFIED;
    }
}
