/*
 * Plays chains of actions one run at a time and keeps all of its bookkeeping on the main looper.
 * Public calls and every action's completion or error callback are posted to mMainHandler, while
 * the actions themselves are started with a handler on a private worker thread. A run begins by
 * queuing a head action in mStartActionMap. processStartActionQueue starts queued actions,
 * expanding each SpawnAction into child branches tracked in mSpawnMap. When an action finishes,
 * onActionDoneFunc queues its successor or updates its spawn, and the run ends, with listeners
 * told onComplete, once nothing is current or queued; init must come before start, stop, pause or
 * resume.
 */
package com.braririo.lib.action;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.Behavior;
import com.braririo.lib.action.act.group.SpawnAction;
import com.braririo.utils.Debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

public class ActionPlayer {
	private final static String TAG = "ActionPlayer";
	
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance and
     * can skip the lock once it exists.
     */
    private volatile static ActionPlayer sInstance = null;
	
	private volatile boolean mIsInit = false;
	
	private HandlerThread mWorkerThread;
	private Handler mMainHandler;
	private Handler mWorkerHandler;
	
	/**
	 * Set by start and cleared by stop, release or when the last current and queued action
	 * finishes; while true, further start calls are rejected.
	 */
	protected volatile boolean mIsProcessing = false;
	/**
	 * While true, newly queued actions are not started but parked in mStartBundleMap until resume.
	 */
	protected volatile boolean mIsPause = false; 

	private Vector<Action> mCurActionVector = new Vector<>();						// Vector<CurAction>, (Vector<SpawnAction>, Action)
	private Map<Integer, SpawnAction.SpawnData> mSpawnMap = new HashMap<>();		// Map<SpawnActionID, SpawnData>
	/**
	 * Bundles of actions that were queued while paused and so never started; resume starts them
	 * with these bundles and then clears the map.
	 */
	private Map<Action, Bundle> mStartBundleMap = new HashMap<>();
	/**
	 * Guarded by its own monitor because listeners may be registered or removed from any thread.
	 */
	private HashSet<OnActionUpdateListener> mListenerSet = new HashSet<>();			
	
	/**
	 * Actions waiting to be started, each with the bundle it gets; keyed by action, so queuing the
	 * same action twice keeps one entry with the later bundle, and HashMap gives no start order
	 * among them.
	 */
	private Map<Action, Bundle> mStartActionMap = new HashMap<>();			// Map<Action, Bundle>

	private ActionPlayer() { }
	
	/** Get the singleton instance of the ActionPlayer */
    public static ActionPlayer getInstance() {
        if (sInstance == null) {
            synchronized (ActionPlayer.class) {
                if (sInstance == null) {
                	sInstance = new ActionPlayer();
                }
            }
        }
        return sInstance;
    }
	
	/** Initialize the playback system
	 * @return ActionPlayer singleton */
	public ActionPlayer init() {
		// Only the first call after construction or release builds the handlers and thread;
		// repeated calls just return this.
		if (!mIsInit) {
			mIsInit = true;
			mMainHandler = new Handler(Looper.getMainLooper());
			mWorkerThread = new HandlerThread("ActionPlayer.mWorkerThread");
			mWorkerThread.start();
			// Actions are started on this handler, so their work runs on the worker thread rather
			// than the main looper.
			mWorkerHandler = new Handler(mWorkerThread.getLooper());
			mStartActionMap.clear();
		}
		return this;
	}
	
	/** Release all resources of the ActionPlayer */
	public void release() {
		if (mIsInit) {		
			mIsInit = false;
			stopAllCurActions();
			// A run cut short by the release must not block the next init's runs.
			mIsProcessing = false;
			mIsPause = false;
			// Quitting discards messages still queued on the worker looper; a later init builds a
			// new thread.
			mWorkerThread.quit();
			mMainHandler.removeCallbacksAndMessages(null);
			mListenerSet.clear();
			mStartActionMap.clear();
		}
	}
	
	/** Check if the playback system is initialized
	 * @return true if the system is initialized */
	public boolean isInit() {
		return mIsInit; 
	}
	
	/** Add a listener to get notified when an action updates
	 * @param listener: the listener to be added
	 * @return true if the listener is added successfully */
	public boolean registerListener(ActionPlayer.OnActionUpdateListener listener) {
		synchronized(mListenerSet) {
			return mListenerSet.add(listener);
		}
	}
	
	/** Remove a listener to stop notification
	 * @param listener: the listener to be removed
	 * @return true if the listener is removed successfully */
	public boolean unregisterListener(ActionPlayer.OnActionUpdateListener listener) {
		synchronized(mListenerSet) {
			return mListenerSet.remove(listener);
		}
	}	
	
	/** Check if it's processing actions
	 * @return true if it's processing actions */
	public boolean isProcessing() {
		return mIsProcessing;
	}
	
	/** Check if it's in pause state
	 * @return true when in pause state */
	public boolean isPause() {
		return mIsPause;
	}
	
	/** Start the playback a single action
	 * @param action: action to play
	 * @return true if the action is accepted */
	public boolean start(final Action action) {
		if (action == null) {
			Debug.logD(TAG, "start(Action) failed: action is null");
			return false;
		}		
		else {
			// Posting serializes the start with completion callbacks on the main looper; returning
			// true only means the action was non-null, since the run may still be rejected inside
			// if one is already processing.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Debug.logD(TAG, "start(Action)++");
					Debug.logD(TAG, "start(Action).action = " + action);
					
					if (mIsProcessing) {
						Debug.logE(TAG, "start(Action) failed: mIsProcessing = " + mIsProcessing);
						Debug.logD(TAG, "start(Action)--");
						return;
					}
				
					mIsProcessing = true;
					mIsPause = false;
					// Drops bundles parked by an earlier run, so a later resume starts only this
					// run's actions.
					mStartBundleMap.clear();
					addToStartActionMap(action, null);
					processStartActionQueue();
					Debug.logD(TAG, "start(Action)--");
				}
			});
			return true;
		}	
	} 
	
	public boolean start(final Behavior behavior) {
		// Only the head is queued; onActionDoneFunc then queues each finished action's getNext()
		// in turn.
		if (behavior == null || behavior.getHead() == null) {
			Debug.logD(TAG, "start(Behavior) failed: behavior is null");
			return false;
		}
		else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Debug.logD(TAG, "start(Behavior)++");
					Debug.logD(TAG, "start(Behavior).behavior = " + behavior);
					if (mIsProcessing) {
						Debug.logE(TAG, "start(Behavior) failed: mIsProcessing = " + mIsProcessing);
						Debug.logD(TAG, "start(Behavior)--");
						return;
					}
					
					mIsProcessing = true;
					mIsPause = false;
					mStartBundleMap.clear();
					addToStartActionMap(behavior.getHead(), null);
					processStartActionQueue();
					Debug.logD(TAG, "start(Behavior)--");
				}
			});
			return true;
		}
	}
	
	public boolean stop() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Debug.logD(TAG, "stop()++");
				if (!mIsProcessing) {
					Debug.logE(TAG, "stop() failed: mIsProcessing = " + mIsProcessing);
					Debug.logD(TAG, "stop()--");
					return;
				}
					
				Debug.logD(TAG, "stop() successful, mCurActionVector.size() = " + mCurActionVector.size());
				stopAllCurActions();
				mIsProcessing = false;
				mIsPause = false;
				mStartBundleMap.clear();
				if (mMainHandler != null) {
					// Removing by token drops completion callbacks that actions had already
					// posted, so they are not handled after the stop.
					mMainHandler.removeCallbacksAndMessages(mActionDoneMessageToken);
				}
				Debug.logD(TAG, "stop()--");
			}
		});		
		return true;
	}
	
	public boolean pause() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Action action;

				Debug.logD(TAG, "pause()++");
				if (!mIsProcessing || mIsPause) {
					Debug.logE(TAG, "pause() failed");
					Debug.logD(TAG, "pause()--");
					return;
				}
				
				// Only actions already current are paused; anything queued afterwards is parked by
				// processStartActionQueue because mIsPause is now true.
				for (int i=0; i<mCurActionVector.size(); i++) {
					action = mCurActionVector.get(i);
					if (action != null) {
						action.pause();
					}
				}
				
				mIsProcessing = true;
				mIsPause = true;
				Debug.logD(TAG, "pause()--");
			}
		});
		return true;
	}
	
	public boolean resume() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Action action;
				
				Debug.logD(TAG, "resume()++");
				if (!mIsProcessing || !mIsPause) {
					Debug.logD(TAG, "resume() failed");
					Debug.logD(TAG, "resume()--");
					return;
				}
					
				for (int i=0; i<mCurActionVector.size(); i++) {
					action = mCurActionVector.get(i);
					if (action == null) {
						continue;
					}
					
					// Actions parked during the pause are current but were never started, so they
					// take the else branch and start with their parked bundle.
					if (action.isPause()) {
						action.resume();
					}
					else {
						action.start(mWorkerHandler, mStartBundleMap.get(action));
					}					
				}
				mStartBundleMap.clear();
				
				mIsProcessing = true;
				mIsPause = false;
				Debug.logD(TAG, "resume()--");
			}
		});
		return true;
	} 
	
	private boolean addToStartActionMap(Action action, Bundle bundle) {
		Debug.logD(TAG, "addToStartActionMap()");
		Debug.logD(TAG, "addToStartActionMap().action = " + action);
		if (action == null) {
			Debug.logD(TAG, "addToStartActionMap() failed");
			return false;
		}
		
		// Refusing when no run is active keeps a late completion, handled after stop, from queuing
		// anything new.
		if (!mIsProcessing) {
			Debug.logD(TAG, "addToStartActionMap failed: mIsProcessing = " + mIsProcessing);
			return false;
		}
		mStartActionMap.put(action, bundle);	
		return true;
	}
	
	private boolean removeFromStartActionMap(Action action) {
		Debug.logD(TAG, "removeFromStartActionMap()");
		Debug.logD(TAG, "removeFromStartActionMap().action = " + action);
		if (action == null) {
			Debug.logD(TAG, "removeFromStartActionMap() failed");
			return false;
		}
		mStartActionMap.remove(action);
		return true;
	}
	
	/**
	 * Drains mStartActionMap in rounds: each round snapshots and clears the map, then starts its
	 * actions, while nested spawns and other additions land in the emptied map for the recursive
	 * call. For example, a spawn A with children B and spawn C: round one starts A and B and
	 * queues C, round two expands C, round three finds the map empty.
	 */
	private void processStartActionQueue() {
		Debug.logD(TAG, "processStartActionQueueFunc()++");
		if (!mIsProcessing) {
			Debug.logD(TAG, "processStartActionQueueFunc failed: mIsProcessing = " + mIsProcessing);
			Debug.logD(TAG, "processStartActionQueueFunc()--");
			return;
		}
		
		if (!mStartActionMap.isEmpty()) {
			// Copied first because addToStartActionMap puts into mStartActionMap inside the loop;
			// iterating the map itself would throw ConcurrentModificationException.
			Map<Action, Bundle> actionBundleMap = new HashMap<>(mStartActionMap);
			mStartActionMap.clear();
			for (Action action : actionBundleMap.keySet()) {
				Bundle bundle = actionBundleMap.get(action);
				if (action instanceof SpawnAction) {
					SpawnAction sa = (SpawnAction) action;
					SpawnAction.SpawnData spawnData = sa.genSpawnData();
					// onActionDoneFunc finds this data again by a finished child's getParentId().
					mSpawnMap.put(sa.getId(), spawnData);
					Action[] aArray = spawnData.genChildrenArray();
					// A spawn with no children is treated as finished at once: it completes through
					// the listener like any action, so its successor or its parent spawn goes on.
					if (aArray != null && aArray.length > 0) {
						// The spawn itself stays current until its own completion is handled,
						// which keeps the run from ending while its children are in flight.
						mCurActionVector.add(action);
						action.setListener(mOnActionListener);
						if (mIsPause) {
							mStartBundleMap.put(action, bundle);
						}
						else {
							action.start(mWorkerHandler, bundle);
						}
						
						for (Action a : aArray) {
							if (a instanceof SpawnAction) {
								addToStartActionMap(a, bundle);
							}
							else {
								mCurActionVector.add(a);
								a.setListener(mOnActionListener);
								if (mIsPause) {
									mStartBundleMap.put(a, bundle);
								}
								else {
									a.start(mWorkerHandler, bundle);
								}
							}
							// Listeners hear onNext once per child, spawn children included, with
							// the spawn as the previous action.
							onNext(action, a, bundle);
						}
					}
					else {
						mCurActionVector.add(action);
						// Calling the listener posts the completion, so it is handled after this
						// drain rather than inside it.
						mOnActionListener.onComplete(action, bundle);
					}
				}
				else {
					mCurActionVector.add(action);
					action.setListener(mOnActionListener);
					if (mIsPause) {
						mStartBundleMap.put(action, bundle);
					}
					else {
						action.start(mWorkerHandler, bundle);
					}
				}
			}
			Debug.logD(TAG, "processStartActionQueueFunc()--");
			processStartActionQueue();
		}
		else {
			Debug.logD(TAG, "processStartActionQueueFunc().mStartActionMap.isEmpty()");
			Debug.logD(TAG, "processStartActionQueueFunc()--");
		}
	}
	
	private void stopAllCurActions() {
		Action action;
		// Actions only queued in mStartActionMap are dropped by the clear below without being
		// stopped.
		for (int i=0; i<mCurActionVector.size(); i++) {
			action = mCurActionVector.get(i);
			if (action != null) {
				action.stop();
			}
		}
		
		mCurActionVector.clear();
		mStartActionMap.clear();
		mSpawnMap.clear();
	}
	
	/**
	 * Runs on the main looper for each posted completion or error. A negative parent id marks an
	 * action outside any spawn. An error does not end the chain: listeners get onError and the
	 * successor is still queued.
	 */
	private void onActionDoneFunc(Action callAction, Bundle bundle, boolean isError) {
		SpawnAction doneSpawnAction = null;
		Debug.logD(TAG, "onActionDoneFunc()++");
		Debug.logD(TAG, "onActionDoneFunc.mCallAction=" + callAction.toString());
		Debug.logD(TAG, "onActionDoneFunc.mNextAction=" + callAction.getNext());
		if (!mIsProcessing) {
			Debug.logD(TAG, "onActionDoneFunc failed: mIsProcessing = " + mIsProcessing);
			Debug.logD(TAG, "onActionDoneFunc()--");
			return;
		}
		
		mCurActionVector.remove(callAction);
		if (callAction.getParentId() < 0) {
			Debug.logD(TAG, "onActionDoneFunc.normal Action");
			// normal case
			if (callAction.hasNext()) {
				if (isError) {
					onError(callAction, callAction.getNext(), bundle);
				}
				addToStartActionMap(callAction.getNext(), bundle);
				onNext(callAction, callAction.getNext(), bundle);
			}
		}
		else {
			// spawn case
			Debug.logD(TAG, "onActionDoneFunc.spawn Action");
			Debug.logD(TAG, "onActionDoneFunc.mSpawnMap.size=" + mSpawnMap.size());
			SpawnAction.SpawnData spawnData = mSpawnMap.get(callAction.getParentId());
			if (spawnData != null) {
				Debug.logD(TAG, "onActionDoneFunc.spawnData.id=" + spawnData.getAction().getId());
				if (callAction.hasNext()) {
					Action nextAction = callAction.getNext();
					// The successor takes the finished child's slot and parent id, so the spawn
					// keeps counting one live branch for that slot.
					nextAction.setParentId(callAction.getParentId());
					Vector<Action> cVector = spawnData.getChildren();
					int index = cVector.indexOf(callAction);
					if (index < 0) {
						for (Action a : cVector) {
							Debug.logE(TAG, "onActionDoneFunc.cVector = " + a);
						}
						Debug.logE(TAG, "onActionDoneFunc.mCallAction = " + callAction);
					}
					cVector.set(index, nextAction);	
					if (isError) {
						onError(callAction, nextAction, bundle);
					}
					addToStartActionMap(nextAction, bundle);
					onNext(callAction, nextAction, bundle);
				}
				else {
					Vector<Action> cVector = spawnData.getChildren();
					SpawnAction parentAct = spawnData.getAction();
					switch (spawnData.getCompleteType()) {
					// The first branch that runs out without a successor ends the spawn: its other
					// branches are stopped and the spawn itself completes.
					case ONE_DONE:
						Debug.logD(TAG, "onActionDoneFunc.ONE_DONE");
						cVector.remove(callAction);
						stopSpawnAction(parentAct, false);
						// The spawn's successor takes the spawn's own parent id, so it is handled
						// at the same level: inside the outer spawn, or as a plain action when the
						// id is negative.
						if (parentAct.hasNext()) {
							int parentId = parentAct.getParentId();
							Action nextAct = parentAct.getNext();
							nextAct.setParentId(parentId);
						}		
						doneSpawnAction = parentAct;				
						mSpawnMap.remove(callAction.getParentId());
						break;
					case ALL_DONE:
						Debug.logD(TAG, "onActionDoneFunc.ALL_DONE");
						Debug.logD(TAG, "onActionDoneFunc.ALL_DONE.cVector.size() = " + cVector.size());
						for (Action a : cVector) {
							Debug.logD(TAG, "onActionDoneFunc.ALL_DONE: " + a);
						}						
						// Branches leave cVector as they finish without successors, and the spawn
						// completes on the last one. For example, with three branches the first
						// two finishes shrink the vector to 1, and the third completes the spawn.
						if (cVector.size() <= 1) {
							cVector.remove(callAction);
							if (parentAct.hasNext()) {
								int parentId = parentAct.getParentId();
								Action nextAct = parentAct.getNext();
								nextAct.setParentId(parentId);
							}		
							doneSpawnAction = parentAct;	 
							mSpawnMap.remove(callAction.getParentId());
						}
						else {
							cVector.remove(callAction);
						}
						break;
					}
				}
			}
			else {
				Debug.logD(TAG, "onActionDoneFunc.spawnData == null");
			}
		}
		
		Debug.logD(TAG, "onActionDoneFunc.mCurActionVector.size() = " + mCurActionVector.size());
		Debug.logD(TAG, "onActionDoneFunc.mIsProcessing = " + mIsProcessing);
		Debug.logD(TAG, "onActionDoneFunc.mStartActionMap.size() = " + mStartActionMap.size());
		// A spawn marked done is still in mCurActionVector here, so the run cannot end before the
		// spawn's own completion is processed.
		if (mCurActionVector.isEmpty() && mIsProcessing && mStartActionMap.isEmpty()) {
			mIsProcessing = false;
			mIsPause = false;
			onComplete(callAction, bundle);
		}
		Debug.logD(TAG, "onActionDoneFunc()--");
		if (doneSpawnAction != null) {
			// Routed through the listener so the spawn's completion is posted and handled like any
			// action's: it leaves the vector and its successor or outer spawn advances.
			mOnActionListener.onComplete(doneSpawnAction, bundle);
		}
		// Starts whatever this completion queued.
		processStartActionQueue();
	}
	
	/**
	 * Stops a spawn and, recursively, each branch it holds, taking them out of the current vector
	 * and the start queue. removeSelf is false for the top spawn so it stays current until its own
	 * completion is handled.
	 */
	private void stopSpawnAction(SpawnAction spawnAction, boolean removeSelf) {
		if (removeSelf) {
			mCurActionVector.remove(spawnAction);
		}		
		spawnAction.stop();
		SpawnAction.SpawnData spawnData = mSpawnMap.remove(spawnAction.getId());
		if (spawnData != null) {
			Vector<Action> cVector = spawnData.getChildren();
			for (Action action : cVector) {
				if (action instanceof SpawnAction) {
					stopSpawnAction((SpawnAction)action, true);
				}
				else {
					action.stop();
					mCurActionVector.remove(action);
					removeFromStartActionMap(action);
				}				
			}
		}
	}
	
	private Object[] collectListener() {		
		// Copies the set under its lock so callbacks run without it and may register or unregister
		// listeners; returns null when there are none.
		synchronized(mListenerSet) {
			Object[] listeners = null;
			if (mListenerSet.size() > 0) {
				listeners = mListenerSet.toArray();
			}				
			return listeners;
		}		
	}
	
    private void onNext(Action last, Action next, Bundle lastBundle) {
    	Debug.logD(TAG, "onNext(): " + last + ", " + next);
    	Object[] list = collectListener();
		OnActionUpdateListener aul;
		
		if (list != null) {
    		for (int i=0; i<list.length; i++) {
    			aul = (OnActionUpdateListener)list[i];
       			aul.onNext(last, next, lastBundle);
    		}    		
    	}
    }	
    
    private void onComplete(Action last, Bundle lastBundle) {
    	Debug.logD(TAG, "onComplete(): " + last);
    	Object[] list = collectListener();
		OnActionUpdateListener aul;

		if (list != null) {
    		for (int i=0; i<list.length; i++) {
    			aul = (OnActionUpdateListener)list[i];
       			aul.onComplete(last, lastBundle);
    		}    		
    	}    	
    }	
    
    private void onError(Action last, Action next, Bundle errorBundle) {
    	Debug.logD(TAG, "onError(): " + last);
    	Object[] list = collectListener();
		OnActionUpdateListener aul;

		if (list != null) {
    		for (int i=0; i<list.length; i++) {
    			aul = (OnActionUpdateListener)list[i];
       			aul.onError(last, next, errorBundle);
    		}    		
    	}    	
    }
    
    public Vector<Action> getCurActionVector() {
    	// The copy holds both running actions and those still queued to start.
    	Vector<Action> v = new Vector<>(mCurActionVector);
		v.addAll(mStartActionMap.keySet());
    	return v;
    }
	
    // callback object
	public interface OnActionUpdateListener {
		/**
		 * All three are invoked on the main looper, from the posted start and completion
		 * runnables.
		 */
		public void onNext(Action last, Action next, Bundle lastBundle);
		public void onComplete(Action last, Bundle lastBundle);
		public void onError(Action last, Action next, Bundle errorBundle);
	}
	
	/**
	 * Tags every posted completion so stop() can remove all still pending ones in one call.
	 */
	private Object mActionDoneMessageToken = new Object();
	private Action.OnActionListener mOnActionListener = new Action.OnActionListener() {
		@Override
		public void onComplete(final Action callAction, final Bundle bundle) {
			Debug.logD(TAG, "mOnActionListener.onComplete: " + callAction);
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
					onActionDoneFunc(callAction, bundle, false);
				}			
			};
			// Actions may report from the worker thread; posting moves handling onto the main
			// looper, one completion at a time in posting order. postAtTime with the current
			// uptime runs as soon as post would, but carries the token.
			mMainHandler.postAtTime(r, mActionDoneMessageToken, SystemClock.uptimeMillis()); 
		} 

		@Override
		public void onError(final Action callAction, final Bundle bundle) {
			Debug.logD(TAG, "mOnActionListener.onError: " + callAction);
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
					onActionDoneFunc(callAction, bundle, true);
				}			
			};			
			// Same path as a completion, with the error flag set so listeners also get onError.
			mMainHandler.postAtTime(r, mActionDoneMessageToken, SystemClock.uptimeMillis());
		}
	};   	
}
