/*
 * Builds a queue of robot steps (speech, questions, motions, touch and PIR waits, grammar builds,
 * wake-up and plain Runnables) through chained builder calls while the script is IDLE, then runs
 * them one at a time on a pool of four threads shared by all scripts. startAsync indexes the steps
 * by script id, snapshots the queue and polls it until it is empty, tracking the previous and
 * current step so the repeat methods can push steps back to the front. Steps that call a
 * synchronous robot API or wait on a latch hold the loop until they return. touchEnd, pirEnd and
 * cancel, called from other threads, let it move on. Both cancel and the end of the loop run the
 * doFinally cleanup and clear the robot callbacks.
 */
package com.braririo.service.agent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.service.script.GrammarScp;
import com.braririo.service.script.MotionScp;
import com.braririo.service.script.ScpRunnable;
import com.braririo.service.script.TouchScp;
import com.braririo.service.script.TtsScp;
import com.braririo.service.script.WakeupScp;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Script {
    /**
     * The builder methods queue steps only in IDLE. startAsync and startSync set START, the run
     * loop sets RUNNING on each pass, cancel sets CANCEL, and the end of the loop sets FINISH,
     * even after a cancel.
     */
    public enum State {
        IDLE,
        START,
        RUNNING,
        CANCEL,
        FINISH
    }

    /**
     * Type tags passed to the ScpRunnable subclasses; debug() prints them beside each queued step.
     */
    public enum SCPTYPE {
        SCP_TTS,
        SCP_ASK,
        SCP_GRAMMAR,
        SCP_WAKEUP,
        SCP_MOTION,
        SCP_TOUCH,
        SCP_PIR,
        SCP_MP4,
        SCP_MP3
    }

    public interface WakeUpCallback {
        void onWakeUp(String text);

        void onFail(int code, String message);
    }

    public interface TtsCallback {
        void onBeginOfSpeech();
        void onFail(String message);
        void onFinishOfSpeech();
    }

    public interface RecognizeCallback {
        void onResult(String result);
        void onFail(int code, String message);
    }

    public interface MotionCallback {
        void onPlay(String motion);
        void onStop(String motion);
        void onPause(String motion);
        void onFail(String motion);
        void onPlayBack(String motion);
        void onCamera(String motion);
        void onComplete(String motion);
    }

    public interface TouchCallback {
        void onTouch(int sensor, int state);
    }

    public interface PIRCallback {
        void onPIR(int state);
    }

    public interface GrammarBuildCallback {
        void onSuccess();
        void onFail(String key);
    }

    public interface CameraPoseCallback {
        void onCameraPose(float[] v);
    }

    public interface MixResultCallback {
        void onResult(VoiceEventListener.ResultType type, String text);
        void onFail(int code, String message);
    }

    Context mCx;
    NuwaRobotAPI mRobot;

    static final String TAG = "xxx_Script";
    State mStateOfScript;
    /**
     * A ConcurrentLinkedDeque lets cancel(), insert() and the repeat methods change the queue from
     * other threads while the run loop polls it.
     */
    Deque<Runnable> mEventQueue = new ConcurrentLinkedDeque<>();
    /**
     * These latches are created inside running pir() and touch() steps and released by pirEnd()
     * and touchEnd(). They stay null until such a step has run, and until then the End methods do
     * nothing.
     */
    CountDownLatch mPIRWait;
    CountDownLatch mTouchWait;

    String mMotion;
    Runnable mCleanUp;

    /**
     * Holds the worker thread's "name:id" once the run starts. It is passed to the robot's
     * wait-pool calls in gc() and cancel(), and is empty before any start.
     */
    String mNotifyKey = "";
    /**
     * Maps a step's node.scriptId to the step. buildTable fills it at start, repeat(int) reads it,
     * and cancel and the end of the run clear it.
     */
    HashMap<Integer, Runnable> mEventTable = new HashMap<>();

    /**
     * Set by the run loop; repeatBefore and repeatCurrent put these steps back at the head of the
     * queue.
     */
    Runnable mPreviousEvent, mCurrentEvent;
    /**
     * A copy of the queue in its original order, taken when the run starts; repeatByIndex indexes
     * into it.
     */
    Runnable[] mOriginalEventQueue;

    /**
     * Static, so all Script instances share these four threads; a fifth concurrent script waits
     * for a free thread.
     */
    static ExecutorService gPool = Executors.newFixedThreadPool(4);

    /**
     * Throws if NuwaRobotAPI.getInst() returns null, so the robot API must be initialised first.
     * It also recreates the shared pool if deinit() has cleared it.
     */
    public Script(Context cx) throws Exception {
        mCx = cx;
        mRobot = NuwaRobotAPI.getInst();
        if (mRobot == null)
            throw new Exception("Need to do NuwaRobotAPI init first !!!");

        if (gPool == null)
            gPool = Executors.newFixedThreadPool(4);

        mStateOfScript = State.IDLE;
    }

    /**
     * Shuts down the shared pool and nulls it; the next constructor call creates a new one.
     */
    public static void deinit() {
        if (gPool != null) {
            gPool.shutdown();
            gPool = null;
        }
    }

    /**
     * Registers an extra listener with the robot API and returns this so calls can be chained.
     */
    public Script exRobotListener(RobotEventListener listener) {
        mRobot.extraRobotEventListener(listener);
        return this;
    }

    public Script exVoiceListener(VoiceEventListener listener) {
        mRobot.extraVoiceEventListener(listener);
        return this;
    }

    /**
     * Logs the current step as entry 0 and the queued steps numbered from 1, in queue order.
     */
    public void debug() {
        int index = 0;
        Log.d(TAG, "============================================================");
        if (mCurrentEvent != null && mCurrentEvent instanceof ScpRunnable) {
            debug((ScpRunnable) mCurrentEvent);
        }

        for (Iterator<Runnable> iter = mEventQueue.iterator(); iter.hasNext(); ) {
            Runnable b = iter.next();
            index++;

            if (b instanceof ScpRunnable) {
                ScpRunnable cp = (ScpRunnable) b;
                if (cp instanceof TtsScp) {
                    TtsScp p = (TtsScp) cp;
                    Log.d(TAG, index + ". " + cp.type + ", txt:" + p._tts);
                } else if (cp instanceof MotionScp) {
                    MotionScp p = (MotionScp) cp;
                    Log.d(TAG, index + ". " + cp.type + ", motion:" + p._motion);
                } else if (cp instanceof TouchScp) {
                    Log.d(TAG, index + ". " + cp.type);
                } else if (cp instanceof WakeupScp) {
                    Log.d(TAG, index + ". " + cp.type);
                } else {
                    Log.d(TAG, index + ". " + cp);
                }
            } else {
                Log.d(TAG, index + ". " + b);
            }
        }
        Log.d(TAG, "============================================================");
    }

    /**
     * Prints only TTS, motion and touch steps; any other step type logs nothing.
     */
    public void debug(ScpRunnable cp) {
        if (cp instanceof TtsScp) {
            TtsScp p = (TtsScp) cp;
            Log.d(TAG, "0. " + cp.type + ", txt:" + p._tts);
        } else if (cp instanceof MotionScp) {
            MotionScp p = (MotionScp) cp;
            Log.d(TAG, "0. " + cp.type + ", motion:" + p._motion);
        } else if (cp instanceof TouchScp) {
            Log.d(TAG, "0. " + cp.type);
        }
    }

    public Script prepare() {
        return this;
    }

    /**
     * The cleanup runs at most once per stored value: cancel() and the end of the run loop each
     * run it and then null the field, so whichever path comes second finds null.
     */
    public Script doFinally(Runnable cleanup) {
        mCleanUp = cleanup;
        return this;
    }

    /**
     * Counting down releases the pir() step blocked in await(), and the run loop goes on to the
     * next step. countDown on a spent latch does nothing, so repeated calls do no harm.
     */
    public Script pirEnd() {
        if (mPIRWait != null) {
            mRobot.pirEnd();
            mPIRWait.countDown();
        }
        return this;
    }

    /**
     * Like the other builders that use isValidState, this returns null instead of this when the
     * script is not IDLE or cb is null, so a chained call after a rejected one throws
     * NullPointerException.
     */
    public Script pir(final PIRCallback cb) {
        if (!isValidState()) return null;
        if (cb == null) return null;

        mEventQueue.add(new Runnable() {
            @Override
            public void run() {
                // The latch is there before mRobot.pir is called, so a pirEnd from its callback
                // always finds it.
                mPIRWait = new CountDownLatch(1);
                mRobot.pir(cb);
                try {
                    mPIRWait.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "error! " + e.getMessage());
                }
            }
        });
        return this;
    }

    /**
     * Hands cb to the robot and returns at once, so the loop starts the next step without waiting
     * for a PIR event.
     */
    public Script pirOnce(final PIRCallback cb) {
        if (!isValidState()) return null;
        if (cb == null) return null;

        mEventQueue.add(new Runnable() {
            @Override
            public void run() {
                mRobot.pirOnce(cb);
            }
        });
        return this;
    }

    /**
     * Appends op's queued steps to the tail in their order; op must be IDLE. op's own queue is not
     * cleared, so both scripts hold the same Runnable objects. Returns null for a null or non-IDLE
     * op.
     */
    public Script chain(Script op) {
        if (op != null && op.mStateOfScript == State.IDLE) {
            Runnable[] left = op.mEventQueue.toArray(new Runnable[0]);
            for (Runnable r : left) {
                mEventQueue.add(r);
            }
        } else {
            Log.d(TAG, "chain: op is in wrong state:" + (op == null ? null : op.mStateOfScript));
            return null;
        }
        return this;
    }

    /**
     * Each step of op goes to the head one at a time, so they end up reversed ahead of the
     * existing steps. For example, with op holding A,B and this queue holding X: after A the queue
     * is A,X, and after B it is B,A,X.
     */
    public Script insert(Script op) {
        if (op != null && op.mStateOfScript == State.IDLE) {
            Runnable[] left = op.mEventQueue.toArray(new Runnable[0]);
            for (Runnable r : left) {
                insert(r);
            }
        } else {
            Log.d(TAG, "insert: op is in wrong state:" + (op == null ? null : op.mStateOfScript));
            return null;
        }
        return this;
    }

    /**
     * Works like pirEnd: it does something only after a touch() step has created its latch, and
     * the countDown releases that blocked step.
     */
    public Script touchEnd() {
        if (mTouchWait != null) {
            mRobot.touchEnd();
            mTouchWait.countDown();
        }
        return this;
    }

    /**
     * Ends touchAsync through requestSensor(SENSOR_NONE) and takes no latch.
     */
    public Script touchAsyncEnd() {
        mRobot.requestSensor(NuwaRobotAPI.SENSOR_NONE);
        return this;
    }

    /**
     * The step returns right after handing cb to the robot, so touches keep arriving while later
     * steps run; touchAsyncEnd stops them.
     */
    public Script touchAsync(final TouchCallback cb) {
        if (!isValidState()) return null;
        if (cb == null) return null;

        mEventQueue.add(new TouchScp(SCPTYPE.SCP_TOUCH, cb) {
            @Override
            public void run() {
                mRobot.touch(_cb);
            }
        });
        return this;
    }

    /**
     * Blocks the script thread until touchEnd() is called. As in pir(), the latch is made before
     * the robot is asked.
     */
    public Script touch(final TouchCallback cb) {
        if (!isValidState()) return null;
        if (cb == null) return null;

        mEventQueue.add(new TouchScp(SCPTYPE.SCP_TOUCH, cb) {
            @Override
            public void run() {
                mTouchWait = new CountDownLatch(1);
                mRobot.touch(_cb);
                try {
                    mTouchWait.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "error! " + e.getMessage());
                }
            }
        });
        return this;
    }

    /**
     * Hands cb to touchOnce and returns without blocking the loop.
     */
    public Script touchOnce(final TouchCallback cb) {
        if (!isValidState()) return null;
        if (cb == null) return null;

        mEventQueue.add(new TouchScp(SCPTYPE.SCP_TOUCH, cb) {
            @Override
            public void run() {
                mRobot.touchOnce(_cb);
            }
        });
        return this;
    }

    /**
     * Rejects an empty grammar name or grammar text with null; cb may be null. The step blocks in
     * buildGrammarSync until the robot reports the build.
     */
    public Script buildGrammar(final String grammarName, final String grammarString, final GrammarBuildCallback cb) {
        if (!isValidState()) return null;
        if (TextUtils.isEmpty(grammarName) || TextUtils.isEmpty(grammarString)) return null;

        mEventQueue.add(new GrammarScp(SCPTYPE.SCP_GRAMMAR, grammarName, grammarString, cb) {
            @Override
            public void run() {
                mRobot.buildGrammarSync(_grammarName, _grammarString, _cb);
            }
        });

        return this;
    }

    /**
     * The deque is walked to its end to find the tail step; returns null when the queue is empty.
     */
    public Runnable getLastScp() {
        Runnable last = null;
        for (Iterator<Runnable> iter = mEventQueue.iterator(); iter.hasNext(); ) {
            last = iter.next();
        }
        return last;
    }

    /**
     * Does not use isValidState. In IDLE the step is appended, while during RUNNING it goes to the
     * head and plays right after the current step. In START, CANCEL or FINISH nothing is queued,
     * yet this is still returned.
     */
    public Script play(final String motion) {
        if (TextUtils.isEmpty(motion)) return null;

        if (mStateOfScript == State.IDLE) {
            mEventQueue.add(new MotionScp(SCPTYPE.SCP_MOTION, motion) {
                @Override
                public void run() {
                    mRobot.motionPlaySync(_motion);
                }
            });
        } else if (mStateOfScript == State.RUNNING) {
            insert(new MotionScp(SCPTYPE.SCP_MOTION, motion) {
                @Override
                public void run() {
                    mRobot.motionPlaySync(_motion, null);
                }
            });
        }

        return this;
    }

    /**
     * Same placement rules as play(String), but a null cb is rejected, and cb is passed to
     * motionPlaySync in both branches.
     */
    public Script play(final String motion, final MotionCallback cb) {
        if (TextUtils.isEmpty(motion) || cb == null) return null;

        if (mStateOfScript == State.IDLE) {
            mEventQueue.add(new MotionScp(SCPTYPE.SCP_MOTION, motion, cb) {
                @Override
                public void run() {
                    mRobot.motionPlaySync(_motion, _cb);
                }
            });
        } else if (mStateOfScript == State.RUNNING) {
            insert(new MotionScp(SCPTYPE.SCP_MOTION, motion, cb) {
                @Override
                public void run() {
                    mRobot.motionPlaySync(_motion, _cb);
                }
            });
        }

        return this;
    }

    /**
     * A null r queues nothing, but this is still returned when the state is IDLE.
     */
    public Script then(Runnable r) {
        if (!isValidState()) return null;
        if (r != null) {
            mEventQueue.add(r);
        }
        return this;
    }

    public Script tts(String tts) {
        return tts(tts, null, null);
    }

    public Script tts(String tts, TtsCallback cb) {
        return tts(tts, cb, null);
    }

    /**
     * rb runs on the script thread just before speech starts. tts and cb are stored but only _ttsCb
     * is passed on, so how cb is adapted depends on TtsScp.
     */
    public Script tts(final String tts, final TtsCallback cb, final Runnable rb) {
        if (TextUtils.isEmpty(tts)) return null;

        if (mStateOfScript == State.IDLE) {
            mEventQueue.add(new TtsScp(SCPTYPE.SCP_TTS, tts, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.ttsPlaySync(_tts, _ttsCb);
                }
            });
        } else if (mStateOfScript == State.RUNNING) {
            insert(new TtsScp(SCPTYPE.SCP_TTS, tts, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.ttsPlaySync(_tts, _ttsCb);
                }
            });
        }
        return this;
    }

    public Script ttsAsync(String tts) {
        return ttsAsync(tts, null, null);
    }

    public Script ttsAsync(String tts, Runnable rb) {
        return ttsAsync(tts, null, rb);
    }

    public Script ttsAsync(String tts, TtsCallback cb) {
        return ttsAsync(tts, cb, null);
    }

    /**
     * Accepted only in IDLE. The step calls ttsPlayAsync, so the loop moves to the next step
     * without waiting for speech to end.
     */
    public Script ttsAsync(final String tts, final TtsCallback cb, final Runnable rb) {
        if (!isValidState()) return null;
        if (TextUtils.isEmpty(tts)) return null;

        mEventQueue.add(new TtsScp(SCPTYPE.SCP_TTS, tts, cb, rb) {
            @Override
            public void run() {
                if (_rb != null) _rb.run();
                mRobot.ttsPlayAsync(_tts, _ttsCb);
            }
        });

        return this;
    }

    public Script ask(String ask, RecognizeCallback cb) {
        return ask(ask, cb, null);
    }

    /**
     * The step runs rb and then calls askUser, which both speaks the prompt and takes the reply.
     * The reply reaches cb through the _recognizeCb field that TtsScp sets up.
     */
    public Script ask(final String ask, final RecognizeCallback cb, final Runnable rb) {
        if (TextUtils.isEmpty(ask) || cb == null) return null;

        if (mStateOfScript == State.IDLE) {
            mEventQueue.add(new TtsScp(SCPTYPE.SCP_ASK, ask, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.askUser(_tts, _recognizeCb);
                }
            });
        } else if (mStateOfScript == State.RUNNING) {
            insert(new TtsScp(SCPTYPE.SCP_ASK, ask, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.askUser(_tts, _recognizeCb);
                }
            });
        }

        return this;
    }

    public Script ask2(String ask, MixResultCallback cb) {
        return ask2(ask, cb, null);
    }

    /**
     * Same as ask(String, ...), but it routes through askUser2 and the MixResultCallback held in
     * _mixResultCb.
     */
    public Script ask2(final String ask, final MixResultCallback cb, final Runnable rb) {
        if (TextUtils.isEmpty(ask) || cb == null) return null;

        if (mStateOfScript == State.IDLE) {
            mEventQueue.add(new TtsScp(SCPTYPE.SCP_ASK, ask, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.askUser2(_tts, _mixResultCb);
                }
            });
        } else if (mStateOfScript == State.RUNNING) {
            insert(new TtsScp(SCPTYPE.SCP_ASK, ask, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.askUser2(_tts, _mixResultCb);
                }
            });
        }

        return this;
    }

    public Script ask(final MixResultCallback cb) {
        return ask(cb, null);
    }

    /**
     * Queues an ASK step with a null prompt, so askUser gets only the callback and speaks nothing
     * first.
     */
    public Script ask(final MixResultCallback cb, final Runnable rb) {
        if (cb == null) return null;

        if (mStateOfScript == State.IDLE) {
            mEventQueue.add(new TtsScp(SCPTYPE.SCP_ASK, null, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.askUser(_mixResultCb);
                }
            });
        } else if (mStateOfScript == State.RUNNING) {
            insert(new TtsScp(SCPTYPE.SCP_ASK, null, cb, rb) {
                @Override
                public void run() {
                    if (_rb != null) _rb.run();
                    mRobot.askUser(_mixResultCb);
                }
            });
        }

        return this;
    }

    // Puts b at the head of the event queue, in one step that the run loop's poll cannot split.
    void insert(Runnable b) {
        mEventQueue.addFirst(b);
    }

    public Script wakeup(WakeUpCallback cb) {
        return wakeup(cb, null);
    }

    /**
     * The step runs rb first and then blocks in askWakeUpSync until the robot answers through cb.
     */
    public Script wakeup(final WakeUpCallback cb, final Runnable rb) {
        if (!isValidState()) return null;
        if (cb == null) return null;

        mEventQueue.add(new WakeupScp(SCPTYPE.SCP_WAKEUP, cb, rb) {
            @Override
            public void run() {
                if (_rb != null) _rb.run();
                mRobot.askWakeUpSync(_cb);
            }
        });

        return this;
    }

    /**
     * Sets CANCEL and empties the queue, so the run loop stops polling once the step in progress
     * returns. It then clears callbacks, runs the cleanup once and signals the robot wait pools
     * under this script's key.
     */
    public void cancel() {
        Log.d(TAG, "cancel all left events !!!");
        Log.d(TAG, "cancel all left events !!!");
        Log.d(TAG, "cancel all left events !!!");
        mStateOfScript = State.CANCEL;
        mEventQueue.clear();
        mEventTable.clear();
        mRobot.clearAllCallback();

        if (mCleanUp != null) {
            Log.d(TAG, "do cleanup !!!");
            mCleanUp.run();
            mCleanUp = null;
        }

        mRobot.notifyWaitPools(mNotifyKey);
    }

    /**
     * Called before every step so the robot can drop wait pools it no longer uses under this
     * script's key.
     */
    void gc() {
        mRobot.cleanUnusedWaitPools(mNotifyKey);
    }

    /**
     * Only ScpRunnable steps with a non-null node are indexed. With a duplicate scriptId,
     * HashMap.put keeps the step that comes later in the queue.
     */
    void buildTable() {
        Log.d(TAG, "+buildTable");
        mEventTable.clear();
        for (Iterator<Runnable> iter = mEventQueue.iterator(); iter.hasNext(); ) {
            Runnable b = iter.next();
            if (b instanceof ScpRunnable) {
                ScpRunnable cp = (ScpRunnable) b;
                if (cp.node != null) {
                    Log.d(TAG, cp.node.scriptId + ":" + cp.toString());
                    mEventTable.put(cp.node.scriptId, cp);
                }
            }
        }
        Log.d(TAG, "-buildTable");
    }

    /**
     * Puts the step with that id at the head so it runs next. An unknown id, or any call after the
     * table has been cleared, does nothing.
     */
    public Script repeat(int scriptId) {
        Log.d(TAG, "repeat:" + scriptId);
        Runnable rb = mEventTable.get(scriptId);

        Log.d(TAG, ">>>>>> repeat:" + rb);
        if (rb != null) {
            insert(rb);
        }
        return this;
    }

    /**
     * Rebuilds the queue as the current step followed by the rest. For example, with C running and
     * X,Y queued, the queue becomes C,X,Y, so C runs again once it returns. Returns the current
     * step, or null before the first poll.
     */
    public Runnable repeatCurrent() {
        Log.d(TAG, "+repeatCurrent:" + mCurrentEvent);
        if (mCurrentEvent != null) {
            Runnable[] left = mEventQueue.toArray(new Runnable[0]);
            mEventQueue.clear();
            mEventQueue.add(mCurrentEvent);
            for (Runnable r : left) {
                mEventQueue.add(r);
            }
        }
        Log.d(TAG, "-repeatCurrent:" + mCurrentEvent + ", queue:" + mEventQueue.size());

        return mCurrentEvent;
    }

    /**
     * Works like repeatCurrent but puts the step that ran before the current one at the head; null
     * before the second step starts.
     */
    public Runnable repeatBefore() {
        Log.d(TAG, "+repeatBefore:" + mPreviousEvent);
        if (mPreviousEvent != null) {
            Runnable[] left = mEventQueue.toArray(new Runnable[0]);
            mEventQueue.clear();

            mEventQueue.add(mPreviousEvent);

            for (Runnable r : left) {
                mEventQueue.add(r);
            }
        }
        Log.d(TAG, "-repeatBefore:" + mPreviousEvent);
        return mPreviousEvent;
    }

    /**
     * idx must be below the snapshot's length. The snapshot is null before the run starts, and
     * then this does nothing.
     */
    public Script repeatByIndex(int idx) {
        if (mOriginalEventQueue != null && mOriginalEventQueue.length > idx) {
            insert(mOriginalEventQueue[idx]);
        }
        return this;
    }

    /**
     * Sets START on the caller's thread, then runs the whole script on a pool thread. The returned
     * Future yields this script when the loop ends, or the exception a step threw.
     */
    public Future<Script> startAsync() {
        mStateOfScript = State.START;
        return gPool.submit(new Callable<Script>() {
            @Override
            public Script call() throws Exception {
                Log.d("xxx_CDL", "\n+++ " + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
                mNotifyKey = Thread.currentThread().getName() + ":" + Thread.currentThread().getId();

                buildTable();

                // The snapshot is taken after buildTable and before the first poll, so
                // repeatByIndex sees every step in its queued order.
                mOriginalEventQueue = mEventQueue.toArray(new Runnable[0]);
                while (!mEventQueue.isEmpty()) {
                    gc();

                    mStateOfScript = State.RUNNING;

                    Log.d(TAG, "pre:" + mPreviousEvent + ", cur:" + mCurrentEvent);
                    // The step that has just finished becomes the previous one before the next
                    // step is polled.
                    if (mPreviousEvent != mCurrentEvent) {
                        mPreviousEvent = mCurrentEvent;
                        Log.d(TAG, "2pre:" + mPreviousEvent);
                    }

                    mCurrentEvent = mEventQueue.poll();
                    // A cancel() on another thread may have emptied the queue since the check.
                    if (mCurrentEvent == null) break;
                    Log.d(TAG, "+script run in " + mCurrentEvent);
                    mCurrentEvent.run();
                    Log.d(TAG, "-script run in " + mCurrentEvent);

                }

                // This runs only when the loop ends without an exception; after a cancel the field
                // is already null.
                if (mCleanUp != null) {
                    mCleanUp.run();
                    mCleanUp = null;
                }

                // FINISH is set after the cleanup. Clearing the table here means repeat(int) finds
                // nothing once the run is over.
                mStateOfScript = State.FINISH;
                mRobot.clearAllCallback();
                mEventTable.clear();
                Log.d("xxx_CDL", "--- " + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
                return Script.this;
            }
        });
    }

    /**
     * Blocks the caller until the run loop ends. It returns false if a step threw or the wait was
     * interrupted, and true otherwise.
     */
    public boolean startSync() {
        mStateOfScript = State.START;
        try {
            startAsync().get();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e + ", " + e.getMessage());
        }
        return false;
    }

    public State getState() {
        return mStateOfScript;
    }

    /**
     * True only in IDLE; any other state is logged and makes the builders reject the call.
     */
    private boolean isValidState() {
        if (mStateOfScript != State.IDLE) {
            Log.d(TAG, "isValidState: false");
            return false;
        }
        return true;
    }

    /**
     * Runs r on the shared pool. A submit failure, such as a NullPointerException after deinit()
     * or a rejection by the shut-down pool, is logged instead of thrown.
     */
    public void AsyncRun(Runnable r) {
        try {
            gPool.execute(r);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error!" + e.getMessage());
        }
    }

    /**
     * Submits r to the shared pool; the Future's get() returns null once r finishes.
     */
    public Future FuturnRun(Runnable r) {
        return gPool.submit(r);
    }

    public Future FuturnRunWithValue(Runnable r) {
        return gPool.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return "ok";
            }
        });
    }

    public Future<Boolean> map2(final Runnable next) {
        return gPool.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return true;
            }
        });
    }
}
