/*
 * Holds a caller id, an int priority and a string array, and carries them through Android parcels:
 * writeToParcel writes id, priority and array in that order, and CREATOR's Parcel constructor
 * reads them back in the same order. The one-argument constructor sets only the id, leaving
 * priority 0 and the two-entry default array.
 */
package com.braririo.service;

import android.os.Parcel;
import android.os.Parcelable;

public final class IClientId implements Parcelable {
    private String mCallerId;
    private int mPriority;
    /**
     * Starts with two entries; a parcel carries the array at whatever length it has.
     */
    private String[] lang = { "tw", "en" };

    public IClientId(String callerId) {
        mCallerId = callerId;
    }

    public IClientId(Parcel in) {
        mCallerId = in.readString();
        mPriority = in.readInt();
        // Takes the array as sent, whatever its length (or null).
        lang = in.createStringArray();
    }

    public String getCallerId() {
        return mCallerId;
    }

    public void setCallerId(String callerId) {
        mCallerId = callerId;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public String[] getLang() {
        return lang;
    }

    public void setLang(String[] lang) {
        this.lang = lang;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor; swapping the string and int
        // calls would misread every field after them.
        dest.writeString(mCallerId);
        dest.writeInt(mPriority);
        dest.writeStringArray(lang);
    }

    public static final Parcelable.Creator<IClientId> CREATOR = new Parcelable.Creator<IClientId>() {
        @Override
        public IClientId createFromParcel(Parcel in) {
            return new IClientId(in);
        }

        @Override
        public IClientId[] newArray(int size) {
            return new IClientId[size];
        }
    };
}
