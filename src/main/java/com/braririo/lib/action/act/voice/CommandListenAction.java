/*
 * Turns a spoken phrase into the choice of the next action. On start and on resume it builds a
 * grammar whose slots are the keys of its own phrase-to-action map plus, when enabled, the command
 * sets of UnivCmdManager and BtnCmdManager, and hands it to the voice manager. A grammar reply
 * without error leads, through the base class's start hint, to local command listening. A result's
 * parsed text is looked up in the own map, then the universal commands, then the button commands;
 * the match becomes the next action, and the default is used otherwise and on every error, always
 * set before onComplete or onError runs.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.BtnCmdManager;
import com.braririo.lib.action.manager.UnivCmdManager;
import com.braririo.lib.voice.mi.MiJsonParser;
import com.braririo.lib.voice.mi.model.MiSpeechResult;
import com.braririo.service.agent.IFlyJsonParser;
import com.braririo.service.agent.SimpleBnfData;
import com.braririo.utils.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommandListenAction extends ListenAction {
    protected static final String TAG = "CommandListenAction";

    /**
     * Next action when nothing matches and on any error; may be null, in which case
     * getAllNextActions still lists a null entry first.
     */
    protected Action mDefaultAction = null;
    /**
     * Exact phrase to next action; keys become grammar slots in onStart. UNDERSTAND results have
     * the full-width comma and full stop removed before lookup, so a key containing those marks
     * never matches such a result.
     */
    protected Map<String, Action> mActionMap;

    /**
     * Both flags are read when the grammar is built and again when a result is matched, so
     * changing one affects matching at once but the grammar only at the next onStart.
     */
    protected boolean mIsEnableUniversalInput = true;
    protected boolean mIsEnableButtonInput = true;

    /**
     * The map is kept by reference, so later changes to the caller's map reach the next grammar
     * and lookups; the default action stays null.
     */
    public CommandListenAction(Map<String, Action> map) {
        mActionMap = map;
    }

    public CommandListenAction(Map<String, Action> map, Action defaultAction) {
        mActionMap = map;
        setDefault(defaultAction);
    }

    public CommandListenAction(String[] keys, Action[] nextActions, Action defaultAction) {
        setMap(keys, nextActions);
        setDefault(defaultAction);
    }

    public CommandListenAction setMap(Map<String, Action> map) {
        mActionMap = map;
        return this;
    }

    /**
     * Pairs keys and actions by index up to the shorter array: 3 keys and 2 actions give 2 entries
     * and drop the third key. A repeated key keeps the later action, and a null array throws
     * NullPointerException.
     */
    public CommandListenAction setMap(String[] keys, Action[] nextActions) {
        mActionMap = new HashMap<String, Action>();
        int len = keys.length < nextActions.length ? keys.length : nextActions.length;
        for (int i = 0; i < len; ++i) {
            mActionMap.put(keys[i], nextActions[i]);
        }
        return this;
    }

    public Map<String, Action> getActionMap() {
        return mActionMap;
    }

    public CommandListenAction setDefault(Action act) {
        mDefaultAction = act;
        return this;
    }

    public Action getDefaultAction(){
        return mDefaultAction;
    }

    public CommandListenAction enableUniversalInput(boolean isEnable) {
        mIsEnableUniversalInput = isEnable;
        return this;
    }

    public CommandListenAction enableButtonlInput(boolean isEnable) {
        mIsEnableButtonInput = isEnable;
        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle extra) {
        if (!super.start(handler, extra))
            return false;
        // The grammar is requested only after the base start has registered the voice callback
        // that delivers the grammar-state reply.
        onStart();
        return true;
    }

    protected void onStart() {
        // Presets the default as next, because the base onSpeechState can complete the action when
        // speech ends without any result, and that path sets no next action itself.
        setNext(mDefaultAction);

        SimpleBnfData bnfData = new SimpleBnfData("test");

        // Holds the map keys so that manager commands already present are skipped; a command in
        // both manager sets is still passed to addSlot twice, since only map keys are checked.
        Set<String> keySet = new HashSet<>();
        if (mActionMap != null && !mActionMap.isEmpty()) {
            keySet.addAll(mActionMap.keySet());
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                bnfData.addSlot(iterator.next());
            }
        }

        if (mIsEnableUniversalInput) {
            Set<String> cmdSet = UnivCmdManager.getInstance().getCmdSet();
            if (cmdSet != null) {
                for (String cmd : cmdSet) {
                    if (!keySet.contains(cmd)) {
                        bnfData.addSlot(cmd);
                    }
                }
            }
        }
        if (mIsEnableButtonInput) {
            Set<String> cmdSet = BtnCmdManager.getInstance().getCmdSet();
            if (cmdSet != null) {
                for (String cmd : cmdSet) {
                    if (!keySet.contains(cmd)) {
                        bnfData.addSlot(cmd);
                    }
                }
            }
        }

        // Runs after the last addSlot and before createGrammar, so the slot list must be complete
        // at this point.
        bnfData.updateBody();

        // The reply arrives in onGrammarState.
        createGrammar(bnfData);
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            Debug.logD(TAG, "stop() = false");
            return false;
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause())
            return false;
        return true;
    }

    @Override
    public boolean resume() {
        // Pause stopped listening and the base resume stops it again, so onStart rebuilds the
        // grammar, which leads to listening again, and resets the next action to the default.
        if (!super.resume())
            return false;
        onStart();
        return true;
    }

    @Override
    protected void startListen(){
        // Reached from the base start hint once the grammar was built without error.
        startLocalCommand();
    }

    @Override
    public void onGrammarState(boolean isError, String sid) {
        Debug.logD(TAG, "onGrammarState.isError = " + isError);
        Debug.logD(TAG, "onGrammarState.info = " + sid);
        // On success the start sound and delay run before listening; on failure the base callback
        // has already played the error sound, and onError(null) unregisters the callback.
        if (!isError) {
            initReadyStartListen();
        } else {
            setNext(mDefaultAction);
            onError(null);
        }
    }

    @Override
    public void onMixUnderstandComplete(boolean isError, ResultType type, String result) {
        Debug.logD(TAG, "onMixUnderstandComplete().isError = " + isError + ", type = " + type);
        Debug.logD(TAG, "onMixUnderstandComplete().json = " + result);

        // The bundle always carries the raw JSON and, when parsing gives text, also "text". Result
        // types other than the two handled leave the text null and so lead to the default.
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
                Debug.getInstance().showToast(str);
                bundle.putString("text", str);
                // Precedence comes from the if/else chain: a map key beats a universal command of
                // the same text, which beats a button command. A key mapped to null still stops
                // the search and ends at the default. Example: map {"go": A}, LOCAL_COMMAND parses
                // to "go", next is A; an UNDERSTAND query "go，" becomes "go" and also gives A.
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

            if (nextAction != null) {
                Debug.logD(TAG, "nextAction = " + nextAction);
                setNext(nextAction);
            } else {
                Debug.logD(TAG, "nextAction =  mDefaultAction");
                setNext(mDefaultAction);
            }
            onComplete(bundle);
        } else {
            setNext(mDefaultAction);
            onError(bundle);
        }
    }

    @Override
    protected void onComplete(Bundle extra) {
        Debug.logD(TAG, "onComplete()");
        super.onComplete(extra);
    }

    @Override
    protected void onError(Bundle extra) {
        super.onError(extra);
    }

    @Override
    public String actionToJson() {
        String actionId = String.valueOf(getId());
        String actionType = getClass().getSimpleName();

        // Every map value must be non-null here, since getId is called on each.
        HashMap<String, String> actionMap = new HashMap<>();
        if (mActionMap != null) {
            for (String key : mActionMap.keySet()) {
                Action mapAction = mActionMap.get(key);
                actionMap.put(key, String.valueOf(mapAction.getId()));
            }
        }
        String mapJson = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            // If serialization fails, mapJson stays empty and the map part is written with no
            // value.
            mapJson = mapper.writeValueAsString(actionMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        String inputJson = "";
        String defaultActionId = "";
        if (mDefaultAction != null) {
            defaultActionId = String.valueOf(mDefaultAction.getId());
        }
        // Example: map {"go": action with id 7} and default id 3 give
        // "map":{"go":"7"},"defaultAction":"3".
        inputJson = "\"map\":" + mapJson + ",\"defaultAction\":\"" + defaultActionId + "\"";

        // Left empty; the possible next actions are given through the map and defaultAction
        // instead.
        String nextId = "";

        return formatInfoToJson(actionId, actionType, inputJson, nextId);
    }

    @Override
    public ArrayList<Action> getAllNextActions() {
        // Default first, then map values in map iteration order, with no removal of duplicates;
        // actions from the command managers are not included.
        ArrayList<Action> nextActions = new ArrayList<>();
        nextActions.add(mDefaultAction);
        if (mActionMap != null) {
            for (Action nextAction : mActionMap.values()) {
                nextActions.add(nextAction);
            }
        }
        return nextActions;
    }
}
