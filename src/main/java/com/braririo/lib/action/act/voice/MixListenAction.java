/*
 * Works like CommandListenAction but listens in mixed understanding mode, and when no command
 * matches it asks an UnderstandReaction for the next action from the raw result JSON. Grammar
 * building, start and resume are inherited.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.UnderstandReaction;
import com.braririo.lib.action.manager.BtnCmdManager;
import com.braririo.lib.action.manager.UnivCmdManager;
import com.braririo.lib.voice.mi.MiJsonParser;
import com.braririo.lib.voice.mi.model.MiSpeechResult;
import com.braririo.service.agent.IFlyJsonParser;
import com.braririo.utils.Debug;

import java.util.Map;

public class MixListenAction extends CommandListenAction {
    protected static final String TAG = "MixListenAction";

    /**
     * Optional; when null, unmatched results go to the default action.
     */
    protected UnderstandReaction mUnderstandReaction;

    public MixListenAction(Map<String, Action> map, UnderstandReaction understandReaction, Action defaultAction) {
        super(map, defaultAction);
        mUnderstandReaction = understandReaction;
    }

    public MixListenAction(String[] keys, Action[] nextActions, UnderstandReaction understandReaction, Action defaultAction) {
        super(keys, nextActions, defaultAction);
        mUnderstandReaction = understandReaction;
    }

    public MixListenAction setUnderstandReaction(UnderstandReaction understandReaction) {
        mUnderstandReaction = understandReaction;
        return this;
    }

    @Override
    protected void startListen() {
        // Uses mixed understanding instead of local commands; the grammar built by the inherited
        // onStart is still created first.
        startMixUnderstand();
    }

    @Override
    public void onMixUnderstandComplete(boolean isError, ResultType type, String result) {
        Debug.logD(TAG, "onMixUnderstandComplete().isError = " + isError + ", type = " + type);
        Debug.logD(TAG, "onMixUnderstandComplete().json = " + result);

        Bundle bundle = new Bundle();
        bundle.putString("json", result);
        if (!isError) {
            String str = null;
            switch (type) {
                case LOCAL_COMMAND:
                    str = IFlyJsonParser.parseIatResult(result);
                    break;
                case UNDERSTAND:
                    MiSpeechResult nlp = MiJsonParser.getNlpResult(result);
                    if (nlp != null) {
                        str = new String(nlp.query);
                        str = str.replace("，", "");
                        str = str.replace("。", "");
                    }
                    break;
            }
            boolean isNextCustom = false;
            Action nextAction = null;
            if (str != null) {
                Debug.getInstance().showToast("listen: " + str);
                bundle.putString("text", str);
                if (mActionMap != null && mActionMap.containsKey(str)) {
                    isNextCustom = true;
                    nextAction = mActionMap.get(str);
                } else if (!isNextCustom && mIsEnableUniversalInput && UnivCmdManager.getInstance().containsCmd(str)) {
                    isNextCustom = true;
                    nextAction = UnivCmdManager.getInstance().getAction(str);
                } else if (!isNextCustom && mIsEnableButtonInput && BtnCmdManager.getInstance().containsCmd(str)) {
                    isNextCustom = true;
                    nextAction = BtnCmdManager.getInstance().getAction(str);
                }
            }

            // Fall back to the understanding reaction when no command matched
            if (nextAction == null && result != null && mUnderstandReaction != null) {
                // Gets the whole JSON, not the parsed text, and is also reached when parsing gave
                // no text. A map key mapped to null lands here too, unlike the parent where it
                // ends at the default. Order: own map, universal, button, reaction, default.
                nextAction = mUnderstandReaction.getReaction(result);
            }

            if (nextAction != null) {
                Debug.logD(TAG, "nextAction = " + nextAction);
                setNext(nextAction);
            } else {
                Debug.logD(TAG, "nextAction =  mDefaultAction");
                setNext(mDefaultAction);
            }
            onComplete(bundle);
        } else {
            // On error the reaction is not consulted.
            setNext(mDefaultAction);
            onError(bundle);
        }
    }
}
