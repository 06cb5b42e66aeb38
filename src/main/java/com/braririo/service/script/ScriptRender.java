/*
 * Builds a robot Script from a JSON node list and starts it. loadScriptFromAsset fills mNodes and
 * sorts it by scriptId. prepare then walks the nodes whose script_obj is "main" and appends a tts,
 * motion or touch step for each, tagging the new ScpRunnable with its Node. On an unexpected
 * touch, a touch callback looks up the node named by ifnot_goto, builds a separate script for it
 * with create_opt and inserts it into the script. play starts the prepared script asynchronously,
 * so the calls must come in the order load, prepare, play.
 */
package com.braririo.service.script;

import android.content.Context;
import android.util.Log;

import com.braririo.service.agent.NuwaRobotAPI;
import com.braririo.service.agent.Script;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScriptRender {
    static final String TAG = "xxx_ScriptRender";
    /**
     * Null until loadScriptFromAsset succeeds; while it is null, prepare builds an empty script.
     */
    Nodes mNodes;
    /**
     * Replaced on every prepare call; play and debug do nothing while it is null.
     */
    Script mScp;
    Context mCx;

    public ScriptRender(Context cx) {
        mCx = cx;
    }


    /**
     * Returns false and leaves mNodes null when the asset cannot be read or parsed. Sorting here
     * means prepare appends steps in scriptId order, whatever order the JSON file lists them in.
     */
    public boolean loadScriptFromAsset(String filepath) {

        mNodes = Nodes.loadFromJsonAsset(mCx, filepath);
        if (mNodes == null) return false;
        sortNode(mNodes.nodes);
        mNodes.debug();
        return true;
    }

    /**
     * Sorts in place by ascending scriptId, so ids 3, 1, 2 become 1, 2, 3; a null list is left
     * alone.
     */
    void sortNode(List<Node> nodes) {

        if (nodes != null) {

            Collections.sort(nodes, new Comparator<Node>() {
                @Override
                public int compare(Node l1, Node l2) {
                    return l1.scriptId.compareTo(l2.scriptId);
                }
            });
        }

    }

    /**
     * Linear scan that returns the first node with this id; for example, id 9 with only ids 1 to 5
     * present returns null. It needs mNodes to be loaded.
     */
    Node findNode(int id) {

        Node node = null;
        for (Node n : mNodes.nodes) {
            if (n.scriptId == id) {
                node = n;
                break;
            }
        }
        // node is null when no node has the id.
        Log.d(TAG, "findNode:" + id + " , node:" + (node == null ? null : node.scriptType + " ,obj:" + node.scriptObj));
        return node;
    }

    public Script prepare() {

        mScp = NuwaRobotAPI.buildScript();
        if (mNodes != null) {
            for (Node node : mNodes.nodes) {
                // Only "main" nodes become steps here; nodes with other script_obj values are
                // reached only through ifnot_goto branches via findNode. A script_type other than
                // the four checked below adds nothing.
                if (node.scriptObj.equals("main")) {
                    if (node.scriptType.equals("tts")) {
                        attach_tts(mScp, node);
                    } else if (node.scriptType.equals("motion")) {
                        attach_motion(mScp, node);
                    } else if (node.scriptType.equals("touch-head")) {
                        attach_touch_head(mScp, node);
                    } else if (node.scriptType.equals("touch-2hand")) {
                        attach_touch_2hand(mScp, node);
                    }
                }

            }
        }
        mScp.debug();
        return mScp;
    }

    public void play() {
        // A script whose state is FINISH is not restarted; call prepare again to build a new one.
        if (mScp != null && mScp.getState() != Script.State.FINISH) {
            mScp.startAsync();
        }
    }

    public void debug() {
        if (mScp != null) {
            Log.d(TAG, "===== " + mScp.getState() + " =====");
            mScp.debug();
        }

    }

    //-------------------------------------------------------------------
    Script create_opt(Node node) {
        // Builds a standalone script for a branch node; only "tts" and "motion" produce one, and
        // any other type returns null.
        Script scp = null;
        if (node.scriptType.equals("tts")) {
            scp = create_tts(node);
        } else if (node.scriptType.equals("motion")) {
            scp = create_motion(node);
        }
        return scp;
    }

    Script create_tts(Node node) {

        Script scp = NuwaRobotAPI.buildScript();
        String tts = "";
        // Each entry gets a leading comma, so ["Hi", "there"] becomes ",Hi,there"; an empty list
        // gives "".
        for (String s : node.list) {
            tts = tts + "," + s;
        }
        // create tts
        scp.tts(tts);
        // getLastScp is the step that tts just added; setting its node lets toString print
        // type:scriptId.
        ScpRunnable r = (ScpRunnable) scp.getLastScp();
        // update context
        r.node = node;
        return scp;
    }

    Script create_motion(Node node) {
        Script scp = NuwaRobotAPI.buildScript();
        scp.play(node.list.get(0));
        ScpRunnable r = (ScpRunnable) scp.getLastScp();
        r.node = node;
        return scp;
    }

    //-------------------------------------------------------------------

    Script attach_tts(Script scp, Node node) {

        // Same text joining as create_tts, but the step is appended to the given script instead of
        // a new one.
        String tts = "";
        for (String s : node.list) {
            tts = tts + "," + s;
        }
        // create tts
        scp.tts(tts);
        ScpRunnable r = (ScpRunnable) scp.getLastScp();
        // update context
        r.node = node;
        return scp;
    }

    Script attach_motion(Script scp, Node node) {

        // Only the first entry is used; the list must hold at least one entry.
        scp.play(node.list.get(0));
        ScpRunnable r1 = (ScpRunnable) scp.getLastScp();
        r1.node = node;
        return scp;
    }

    //-------------------------------------------------------------------
    Script attach_touch_head(Script scp, Node node) {

        scp.touch(new Script.TouchCallback() {
            @Override
            public void onTouch(int part, int action) {
                // Part 1 with action 1 ends the touch wait so the script moves on; part 1 with any
                // other action does nothing.
                if (part == 1 && action == 1) {
                    scp.touchEnd();
                } else {
                    // Branch example: ifnot_goto 7 pointing to a node whose next is 2 calls
                    // repeat(2), inserts node 7's script and ends the wait; a next of 0 or below
                    // uses repeatCurrent instead.
                    if (part != 1 && node.ifnotGoto > 0) {
                        Node ifnode = findNode(node.ifnotGoto);
                        Script opt = create_opt(ifnode);
                        if (ifnode.next > 0) {
                            scp.repeat(ifnode.next);
                        } else {
                            scp.repeatCurrent();
                        }
                        scp.insert(opt);
                        scp.debug();
                        scp.touchEnd();
                    }
                }
            }
        });
        // Read after touch so that the node is attached to the touch step just added.
        ScpRunnable r1 = (ScpRunnable) scp.getLastScp();
        r1.node = node;
        return scp;
    }

    Script attach_touch_right_hand(Script scp, Node node) {
        // This runs before touch is called, so the node is set on the step that was last before
        // the touch step.
        ScpRunnable r = (ScpRunnable) scp.getLastScp();
        r.node = node;
        scp.touch(new Script.TouchCallback() {
            @Override
            public void onTouch(int part, int action) {
                // Part 3 with action 1 ends the wait; part 1 events do nothing, and any other
                // event branches when ifnot_goto is positive.
                if (part == 3 && action == 1) {
                    scp.touchEnd();
                } else {
                    if (part != 1 && node.ifnotGoto > 0) {
                        Node ifnode = findNode(node.ifnotGoto);
                        Script opt = create_opt(ifnode);
                        if (ifnode.next > 0) {
                            scp.repeat(ifnode.next);
                        } else {
                            scp.repeatCurrent();
                        }
                        scp.insert(opt);
                        scp.debug();
                        scp.touchEnd();
                    }
                }
            }
        });
        return scp;
    }

    /**
     * Set and cleared by every attach_touch_2hand callback for part 3; it is an instance field, so
     * it is shared by all such nodes and kept across prepare calls.
     */
    boolean mTouchR = false;

    Script attach_touch_left_hand(Script scp, Node node) {
        ScpRunnable r = (ScpRunnable) scp.getLastScp();
        r.node = node;
        scp.touch(new Script.TouchCallback() {
            @Override
            public void onTouch(int part, int action) {
                // Same as attach_touch_right_hand, but part 4 with action 1 is the event that ends
                // the wait.
                if (part == 4 && action == 1) {
                    scp.touchEnd();
                } else {
                    if (part != 1 && node.ifnotGoto > 0) {
                        Node ifnode = findNode(node.ifnotGoto);
                        Script opt = create_opt(ifnode);
                        if (ifnode.next > 0) {
                            scp.repeat(ifnode.next);
                        } else {
                            scp.repeatCurrent();
                        }
                        scp.insert(opt);
                        scp.debug();
                        scp.touchEnd();
                    }
                }
            }
        });
        return scp;
    }

    /**
     * Part 4 counterpart of mTouchR, with the same sharing across nodes and prepare calls.
     */
    boolean mTouchL = false;

    Script attach_touch_2hand(Script scp, Node node) {
        scp.touch(new Script.TouchCallback() {
            @Override
            public void onTouch(int part, int action) {
                // The wait ends only when both flags are true. For example, part 3 action 1
                // followed by part 4 action 1 ends it on the second event, but part 3 action 0 in
                // between clears mTouchR, so part 3 must be touched again.
                if (part == 3 && action == 1) {
                    mTouchR = true;
                    if (mTouchR && mTouchL) {
                        scp.touchEnd();
                    }
                } else if (part == 3 && action == 0) {
                    mTouchR = false;
                    if (mTouchR && mTouchL) {
                        scp.touchEnd();
                    }
                } else if (part == 4 && action == 1) {
                    mTouchL = true;
                    if (mTouchR && mTouchL) {
                        scp.touchEnd();
                    }
                } else if (part == 4 && action == 0) {
                    mTouchL = false;
                    if (mTouchR && mTouchL) {
                        scp.touchEnd();
                    }
                } else if (node.ifnotGoto > 0) {
                    Node ifnode = findNode(node.ifnotGoto);
                    Script opt = create_opt(ifnode);
                    if (ifnode.next > 0) {
                        scp.repeat(ifnode.next);
                    } else {
                        scp.repeatCurrent();
                    }
                    scp.insert(opt);
                    scp.debug();
                    scp.touchEnd();
                }
            }
        });
        ScpRunnable r1 = (ScpRunnable) scp.getLastScp();
        r1.node = node;
        return scp;
    }
}
