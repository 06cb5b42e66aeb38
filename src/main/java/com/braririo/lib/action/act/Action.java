package com.braririo.lib.action.act;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base of every action that ActionPlayer runs. An action is started with the player's worker
 * handler and the bundle its predecessor finished with, reports exactly once through
 * onComplete/onError, and names the action that runs after it (setNext).
 */
public abstract class Action {
    /**
     * Shared by every action on every thread, so each new action gets its own id without a lock.
     */
    private static final AtomicInteger sIdCounter = new AtomicInteger(0);

    /** Unique and never negative: spawn ids are map keys, and a negative parent id means none. */
    private final int mActionId = sIdCounter.getAndIncrement();
    /**
     * -1 means the action has no parent. SpawnAction sets this field on its children.
     */
    private volatile int mParentId = -1;
    /** The player's worker handler; set by start and kept after stop, as subclasses use it then. */
    protected Handler mHandler;
    protected Action mNextAction;
    /**
     * Volatile so that isProcessing and isPause, which read without the lock, see the latest
     * state.
     */
    private volatile boolean mIsProcessing = false;
    private volatile boolean mIsPause = false;
    /**
     * Read once into a local in onComplete and onError, so a setListener call in between cannot
     * swap it after the null check.
     */
    private volatile OnActionListener mOnActionListener;

    public interface OnActionListener {
        void onComplete(Action action, Bundle bundle);

        void onError(Action action, Bundle bundle);
    }

    public Action() {
    }

    public void setListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    public int getId() {
        return mActionId;
    }

    public int getParentId() {
        return mParentId;
    }

    public void setParentId(int parentId) {
        mParentId = parentId;
    }

    public boolean hasNext() {
        return mNextAction != null;
    }

    public Action getNext() {
        return mNextAction;
    }

    /**
     * Returns next, not this, so that chained calls link a whole line: a.setNext(b).setNext(c)
     * runs a, then b, then c.
     */
    public Action setNext(Action next) {
        mNextAction = next;
        return next;
    }

    /**
     * A behavior is linked by its head action, and null clears the link. The behavior itself is
     * returned so that chaining continues from it.
     */
    public Behavior setNext(Behavior next) {
        mNextAction = next == null ? null : next.getHead();
        return next;
    }

    public boolean isProcessing() {
        return mIsProcessing;
    }

    public boolean isPause() {
        return mIsPause;
    }

    /**
     * Subclasses call this first and do nothing when it returns false, which it does while a run
     * is still going.
     */
    public synchronized boolean start(Handler handler, Bundle bundle) {
        if (mIsProcessing) return false;
        mHandler = handler;
        mIsProcessing = true;
        mIsPause = false;
        return true;
    }

    /** False when the action is not running (never started, or already finished). */
    public synchronized boolean stop() {
        if (!mIsProcessing) return false;
        // After a stop, a late onComplete or onError of this run is dropped, because finish finds
        // the action idle.
        mIsProcessing = false;
        mIsPause = false;
        return true;
    }

    public synchronized boolean pause() {
        if (!mIsProcessing || mIsPause) return false;
        mIsPause = true;
        return true;
    }

    public synchronized boolean resume() {
        if (!mIsProcessing || !mIsPause) return false;
        mIsPause = false;
        return true;
    }

    /** Reports completion once; later reports of the same run are dropped. */
    protected void onComplete(Bundle bundle) {
        if (!finish()) return;
        // The listener is called outside the lock, so it may start the next action or start this
        // one again.
        OnActionListener listener = mOnActionListener;
        if (listener != null) listener.onComplete(this, bundle);
    }

    /** Reports an error once; the player still goes on to getNext(). */
    protected void onError(Bundle bundle) {
        if (!finish()) return;
        OnActionListener listener = mOnActionListener;
        if (listener != null) listener.onError(this, bundle);
    }

    private synchronized boolean finish() {
        if (!mIsProcessing) return false;
        mIsProcessing = false;
        mIsPause = false;
        return true;
    }

    public String actionToJson() {
        // Example: id 7 with no next action gives
        // {"id":"7","type":"FunctionAction","input":{},"next":""}.
        return formatInfoToJson(String.valueOf(getId()), getClass().getSimpleName(), "",
                mNextAction == null ? "" : String.valueOf(mNextAction.getId()));
    }

    /** inputDataJson is the inside of a JSON object, without its braces. */
    protected String formatInfoToJson(String id, String type, String inputDataJson, String nextId) {
        // The values are joined in without escaping, so they must not contain quotes or
        // backslashes.
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"input\":{" + inputDataJson
                + "},\"next\":\"" + nextId + "\"}";
    }

    public ArrayList<Action> getAllNextActions() {
        ArrayList<Action> list = new ArrayList<>();
        // The list always has one entry, and that entry is null when no next action is set.
        list.add(mNextAction);
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + mActionId;
    }
}
