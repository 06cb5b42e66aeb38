/*
 * Queues steps, either motion plays or arbitrary runnables, and runs them in order on a two-thread
 * pool shared by every instance. play and then append to the queue and return this for chaining.
 * startAsync drains the queue on one pool thread, and startSync waits for that drain. Two
 * instances started together can run at once, and deinit shuts the shared pool for all of them.
 */
package com.braririo.service.agent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MotionOpt {
    static final String TAG = "xxx_MotionOpt";
    static ExecutorService gPool = Executors.newFixedThreadPool(2);

    // queued actions, run in order by startAsync()
    Queue<Runnable> mEventQueue = new ConcurrentLinkedQueue<>();
    // reference
    NuwaRobotAPI mAgent = NuwaRobotAPI.getInst();
    Context mCx;

    String mMotion;

    /**
     * mAgent is filled at field initialization, before this body runs, so a null instance fails
     * construction here.
     */
    public MotionOpt(Context cx) throws Exception {
        if(mAgent == null ){
            throw new Exception("Need to do KiwiAgent init first !!!");
        }
        mCx = cx;
    }

    public static void deinit(){
        gPool.shutdown();
    }

    public MotionOpt play(final String motion){
        if(!TextUtils.isEmpty(motion)){
            mEventQueue.add(new Runnable() {
                @Override
                public void run() {
                    mAgent.motionPlaySync(motion);
                }
            });
        }
        return this;
    }

    public MotionOpt then(Runnable r){
        if(r != null){
            mEventQueue.add(r);
        }
        return this;
    }

    public Future<MotionOpt> startAsync(){
        return gPool.submit(new Callable<MotionOpt>() {
            @Override
            public MotionOpt call() throws Exception {
                Runnable r;
                // poll removes each step as it runs, so the queue is empty after a full run and
                // can be refilled and started again. A step that throws stops the loop, leaves
                // later steps queued and fails the Future.
                while((r = mEventQueue.poll()) != null){
                    r.run();
                }
                return MotionOpt.this;
            }
        });
    }

    /**
     * Blocks the caller until the drain ends. false means a step threw or the wait failed.
     */
    public boolean startSync(){
        try {
            startAsync().get();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * After deinit the pool rejects new work, and here that rejection is logged instead of thrown.
     */
    public void AsyncRun(Runnable r){
        try {
            gPool.execute(r);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error!" + e.getMessage());

        }
    }

    public Future FuturnRun(Runnable r){
        return gPool.submit(r);
    }

    public Future FuturnRunWithValue(Runnable r){
        return gPool.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return "ok";
            }
        });
    }

    public Future<Boolean> map2(Runnable next){
        return gPool.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return true;
            }
        });
    }

}
