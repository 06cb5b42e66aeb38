/*
 * Button that binds itself to a spoken command through BtnCmdManager, so that recognizing the
 * command clicks it. The command comes from the voiceCommand XML attribute, from setVoiceCommand,
 * or else from the button text when the view is attached to a window. Attaching registers the
 * command with mClickAction and detaching removes it. mAddedVoiceCommand records what the manager
 * currently holds, so each registration can be undone.
 */
package com.braririo.lib.action.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.BtnCmdManager;
import com.braririo.service.sdk.R;
import com.braririo.utils.Debug;

public class CommandButton extends Button {
    private static final String TAG = "CommandButton";

    /**
     * Wanted command, kept across detach so a later attach registers it again.
     */
    private String mVoiceCommand = null;
    private String mAddedVoiceCommand = null; // command added to BtnCmdManager

    /**
     * Registered with the manager; it clicks the button and completes at once, or returns false
     * without clicking if the base start refuses.
     */
    private Action mClickAction = new Action() {
        @Override
        public boolean start(Handler handler, Bundle bundle) {
            if (!super.start(handler, bundle)) return false;

            performClick();
            onComplete(null);
            return true;
        }
    };

    public CommandButton(Context context) {
        super(context);
        init(context, null);
    }

    public CommandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CommandButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * TypedArray is recycled in finally even if reading the attribute throws.
     */
    private void init(Context context, AttributeSet attrs){
        if(attrs != null){
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.CommandButton, 0, 0);
            try {
                mVoiceCommand = a.getString(R.styleable.CommandButton_voiceCommand);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Always drops the old registration first, so repeated calls never leave two entries. Passing
     * null only unregisters and returns false. mVoiceCommand keeps cmd even when the manager
     * rejects it.
     */
    public boolean setVoiceCommand(String cmd){
        if(mAddedVoiceCommand != null){ // remove the previously added command first
            BtnCmdManager.getInstance().removeCommand(mAddedVoiceCommand);
            mAddedVoiceCommand = null;
        }

        mVoiceCommand = cmd;

        if(mVoiceCommand != null) {
            boolean isOk = BtnCmdManager.getInstance().addCommand(mVoiceCommand, mClickAction);
            if(isOk) {
                mAddedVoiceCommand = new String(mVoiceCommand);
            }else{
                mAddedVoiceCommand = null;
            }
            Debug.logD(TAG, "addCommand:" +mVoiceCommand + ",isOk = " + isOk);
        }
        return (mAddedVoiceCommand != null);
    }

    public String getVoiceCommand(){
        return mVoiceCommand;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Debug.logD(TAG, "onAttachedToWindow");

        if(mVoiceCommand == null){
            // For example, a button showing "Play" registers the command "Play".
            mVoiceCommand = "" + getText(); // use text on the button by default
        }

        setVoiceCommand(mVoiceCommand);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Debug.logD(TAG, "onDetachedFromWindow");

        if(mAddedVoiceCommand != null){
            boolean isOk = BtnCmdManager.getInstance().removeCommand(mAddedVoiceCommand);
            Debug.logD(TAG, "removeCommand:" +mAddedVoiceCommand + ",isOk = " + isOk);
        }

        // Cleared so a later setVoiceCommand does not try to remove it a second time.
        mAddedVoiceCommand = null;
    }
}
