package com.braririo.lib.action.act.group;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;

import java.util.List;
import java.util.Vector;

/**
 * Runs its children at the same time. ActionPlayer starts the children and ends the spawn when
 * one (ONE_DONE) or all (ALL_DONE) of them are done.
 */
public class SpawnAction extends Action {
    public enum CompleteType { ONE_DONE, ALL_DONE }

    private final Vector<Action> mChildren = new Vector<>();
    /**
     * ALL_DONE is used unless setCompleteType is given a non-null type.
     */
    private CompleteType mCompleteType = CompleteType.ALL_DONE;

    public SpawnAction(Action... actions) {
        setActions(actions);
    }

    public SpawnAction(List<Action> actions) {
        // A null list leaves the spawn with no children.
        if (actions != null) setActions(actions.toArray(new Action[0]));
    }

    public SpawnAction setActions(Action... actions) {
        mChildren.clear();
        if (actions != null) {
            for (Action a : actions) {
                // Null entries are dropped, so the children never include null.
                if (a != null) mChildren.add(a);
            }
        }
        return this;
    }

    public SpawnAction setCompleteType(CompleteType type) {
        if (type != null) mCompleteType = type;
        return this;
    }

    public CompleteType getCompleteType() {
        return mCompleteType;
    }

    /** A fresh copy of the children for one run, each marked as a child of this spawn. */
    public SpawnData genSpawnData() {
        // This is a copy, so the player can remove finished children from one run while mChildren
        // stays whole for the next run.
        Vector<Action> children = new Vector<>(mChildren);
        // The parent id ties each child back to this spawn, whose id the player uses as a map key.
        for (Action a : children) a.setParentId(getId());
        return new SpawnData(this, children, mCompleteType);
    }

    @Override
    public boolean start(Handler handler, Bundle bundle) {
        // The player ends a spawn through its listener, not onComplete, so a spawn run before
        // still counts as processing: reset it first.
        if (isProcessing()) super.stop();
        return super.start(handler, bundle);
    }

    public static class SpawnData {
        private final SpawnAction mAction;
        private final Vector<Action> mChildren;
        private final CompleteType mCompleteType;

        SpawnData(SpawnAction action, Vector<Action> children, CompleteType type) {
            mAction = action;
            mChildren = children;
            mCompleteType = type;
        }

        public SpawnAction getAction() {
            return mAction;
        }

        /** The live list; the player replaces or removes children as they finish. */
        public Vector<Action> getChildren() {
            return mChildren;
        }

        public CompleteType getCompleteType() {
            return mCompleteType;
        }

        /**
         * A snapshot array, so looping over it is unaffected when children are removed from the
         * live list.
         */
        public Action[] genChildrenArray() {
            return mChildren.toArray(new Action[0]);
        }
    }
}
