/*
 * Listens once for one spoken command from a fixed set and picks the next action from what was
 * heard. On start or resume, onStart builds a grammar whose slots are the action-map keys,
 * optionally adds universal and button commands that are not already keys, and hands the grammar
 * to the voice manager. When the grammar reports success while the action is running and not
 * paused, wake-up-to-command listening begins. The understood text is matched against the map
 * first, then the universal set, then the button set. A miss or an error makes the default action
 * next.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.BtnCmdManager;
import com.braririo.lib.action.manager.SoundEffectPlayer;
import com.braririo.lib.action.manager.UnivCmdManager;
import com.braririo.service.agent.IFlyJsonParser;
import com.braririo.service.agent.SimpleBnfData;
import com.braririo.utils.Debug;

import java.util.Map;
import java.util.Set;

public class OneShotVoiceAction extends VoiceAction {
    private static final String TAG = "OneShotVoiceAction";
    /**
     * Keys are the phrases put into the grammar and matched against recognized text, and values
     * are the actions to run next; onStart returns false unless this map has at least one entry.
     */
    protected Map<String, Action> mActionMap;
    /**
     * Becomes next on grammar errors, recognition errors and unmatched text, and stays next from
     * onStart until a match replaces it; may be null.
     */
    protected Action mDefaultAction = null;
    protected boolean mIsEnableUniversalInput = false;
    protected boolean mIsEnableButtonInput = false;

    public OneShotVoiceAction(Map<String, Action> map, Action defAct) {
        setMap(map);
        setDefault(defAct);
    }

    public OneShotVoiceAction setMap(Map<String, Action> map) {
        mActionMap = map;
        return this;
    }

    public OneShotVoiceAction setDefault(Action defAct) {
        mDefaultAction = defAct;
        return this;
    }

    /**
     * Read both when the grammar is built and when results are matched, so changing it while
     * listening affects matching but not a grammar already created.
     */
    public OneShotVoiceAction enableUniversalInput(boolean enable){
        mIsEnableUniversalInput = enable;
        return this;
    }

    public OneShotVoiceAction enableButtonlInput(boolean enable){
        mIsEnableButtonInput = enable;
        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle args) {
        // The base start registers this action as a voice listener; if the base start refuses, no
        // grammar is built.
        if (!super.start(handler, args)) {
            return false;
        }

        Debug.logD(TAG, "start()");
        return onStart();
    }

    /**
     * Shared by start and resume, so a resumed action rebuilds the grammar from the current map
     * and flags.
     */
    private boolean onStart(){
        // fails if mActionMap is null or empty
        if (mActionMap == null || mActionMap.size() == 0) {
            return false;
        }

        // The default is set as next first, so it stays in place until a recognized command
        // replaces it.
        setNext(mDefaultAction);
        SimpleBnfData bnfData = new SimpleBnfData("test");
        Set<String> activeCmdSet = mActionMap.keySet();
        for (String cmd : activeCmdSet) {
            bnfData.addSlot(cmd);
        }

        if (mIsEnableUniversalInput) {
            Set<String> univCmdSet = UnivCmdManager.getInstance().getCmdSet();
            if(univCmdSet != null){
                for (String cmd : univCmdSet) {
                    // Phrases that are already map keys are skipped; e.g. map {yes, no} plus
                    // universal {no, stop} adds only stop as an extra slot.
                    if (!activeCmdSet.contains(cmd)) {
                        bnfData.addSlot(cmd);
                    }
                }
            }
        }

        if(mIsEnableButtonInput){
            Set<String> btnCmdSet = BtnCmdManager.getInstance().getCmdSet();
            if(btnCmdSet != null){
                for (String cmd : btnCmdSet) {
                    if (!activeCmdSet.contains(cmd)) {
                        bnfData.addSlot(cmd);
                    }
                }
            }
        }

        // Called after the last slot is added and before the data is passed to createGrammar.
        bnfData.updateBody();
        createGrammar(bnfData);

        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }

        mNuwaVoiceManager.stopListen();
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }

        mNuwaVoiceManager.stopListen();
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }

        return onStart();
    }

    @Override
    public void onGrammarState(boolean isError, String info) {
        Debug.logD(TAG, "onGrammarState.isError = " + isError);

        // Grammar failure ends the action through onError, which also unregisters the listener,
        // with the default as next.
        if (isError) {
            playErrorEffect();
            setNext(mDefaultAction);
            onError(null);
        } else {
            // only wake up when grammar is ok.
            if(isProcessing() && !isPause()) {
                // The state check keeps a grammar that finishes after a pause or stop from
                // starting to listen.
                ApiManager.getInstance().getNuwaRobotAPI().startWakeUpToCommand();
            }
        }
    }

    @Override
    public void onWakeup(boolean isError, String score, float beam) {
        Debug.logD(TAG, "onWakeup.isError = " + isError);
        // Only the error path uses this bundle; a successful wake-up does nothing in this method.
        Bundle result = new Bundle();
        result.putString("score", score);

        if (isError) {
            playErrorEffect();
            // stop
            mNuwaVoiceManager.stopListen();
            onError(result);
        }
    }

    @Override
    public void onMixUnderstandComplete(boolean isError, ResultType resultType, String jsonResult) {
        Debug.logD(TAG, "onMixUnderstandComplete().isError = " + isError + ", type = " + resultType);
        Debug.logD(TAG, "onMixUnderstandComplete().json = " + jsonResult);
        Bundle result = new Bundle();
        result.putString("json", jsonResult);

        if (!isError) {
            String text = null;
            // Only LOCAL_COMMAND results are parsed; any other result type leaves text null, so
            // the default becomes next and onComplete still fires.
            switch(resultType){
                case LOCAL_COMMAND:
                    text = IFlyJsonParser.parseSingleIatResult(jsonResult);
            }

            boolean isFound = false;
            Action nextAction = null;
            if(text != null) {
                Debug.getInstance().showToast(text);
                result.putString("text", text);

                // Priority is the map, then universal commands, then button commands, each of the
                // last two only when enabled; e.g. text stop found in both the map and the
                // universal set runs the map's action.
                if (mActionMap.containsKey(text)) {
                    isFound = true;
                    nextAction = mActionMap.get(text);
                }else if(!isFound && mIsEnableUniversalInput && UnivCmdManager.getInstance().containsCmd(text)){
                    isFound = true;
                    nextAction = UnivCmdManager.getInstance().getAction(text);
                }else if(!isFound && mIsEnableButtonInput && BtnCmdManager.getInstance().containsCmd(text)){
                    isFound = true;
                    nextAction = BtnCmdManager.getInstance().getAction(text);
                }
            }

            if(nextAction != null) {
                Debug.logD(TAG, "nextAction = " + nextAction);
                setNext(nextAction);
            }else{
                Debug.logD(TAG, "nextAction =  mDefaultAction");
                setNext(mDefaultAction);
            }
            // Completion is reported even when nothing matched, with the default as next and the
            // text, if any, in the result.
            onComplete(result);
        } else {
            setNext(mDefaultAction);
            onError(result);
        }
    }

    /**
     * Plays the listen-error sound; it is protected, so subclasses can override it.
     */
    protected void playErrorEffect(){
        SoundEffectPlayer.getInstance().playSound(SoundEffectPlayer.Sound.LISTEN_ERROR);
    }
}
