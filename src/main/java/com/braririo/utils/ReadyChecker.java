/*
 * Holds a tagged ready flag and reports each change to one optional listener. The setters return
 * this, so calls can be chained after construction.
 */
package com.braririo.utils;

public class ReadyChecker {
    private boolean mIsReady = false;
    private String mTag = "";
    private OnReadyCheckListener mOnReadyCheckListener = null;

    public interface OnReadyCheckListener {
        void onReadyCheck(ReadyChecker readyChecker, boolean isReady);
    }

    public ReadyChecker(String tagString) {
        mTag = tagString;
    }

    public ReadyChecker setListener(OnReadyCheckListener listener) {
        mOnReadyCheckListener = listener;
        return this;
    }

    public ReadyChecker setTag(String tag) {
        mTag = tag;
        return this;
    }

    public String getTag() {
        return mTag;
    }

    public boolean getIsReady() {
        return mIsReady;
    }

    /**
     * The listener fires on every call, even when the value is unchanged. It receives the checker
     * itself, so one listener can tell several checkers apart by tag.
     */
    public void setIsReady(boolean isReady) {
        mIsReady = isReady;
        if (mOnReadyCheckListener != null) {
            mOnReadyCheckListener.onReadyCheck(this, mIsReady);
        }
    }
}
