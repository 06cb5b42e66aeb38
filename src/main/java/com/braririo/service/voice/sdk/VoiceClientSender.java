/*
 * Implements the client side of VoiceInterface by turning each call into one generic remote call
 * on IVoiceInterface.function. Each public method only chooses a type code, a priority and the
 * string arguments. dispatchFunction then adds the client id and the name of the public method,
 * read from the call stack, and the service tells operations apart by that name. Calls return
 * false while no remote interface is set or when the remote call throws.
 */
package com.braririo.service.voice.sdk;

import android.os.RemoteException;

import com.braririo.lib.voice.interfaces.VoiceDebug;
import com.braririo.lib.voice.interfaces.VoiceEnum;
import com.braririo.lib.voice.interfaces.VoiceInterface;
import com.braririo.service.voice.common.IVoiceInterface;
import com.braririo.service.voice.common.VoiceConstant;

public class VoiceClientSender implements VoiceInterface {
    private static final String TAG = "VoiceClientSender";

    /**
     * Client id sent with every call; it stays null here and is assigned by a subclass.
     */
    protected String mUUIDString;
    /**
     * Remote service handle; dispatchFunction refuses to send while it is null.
     */
    protected IVoiceInterface mIVoiceInterface;

    public VoiceClientSender() {
        mUUIDString = null;
        mIVoiceInterface = null;
    }

    @Override // VoiceInterface
    public boolean setParam(VoiceEnum.VoiceType voiceType, String engineName, String key, String value) {
        // The enum travels as its ordinal in text, e.g. ordinal 2 becomes "2", which
        // VoiceConverter.stringToVoiceType maps back to the same constant.
        return dispatchFunction(VoiceConstant.TYPE_GENERAL, VoiceConstant.PRIORITY_MIDDLE, ""+voiceType.ordinal(), engineName, key, value);
    }

    @Override // VoiceInterface
    public boolean addListenEngine(String fullClassName, String param) {
        // Engine registration uses middle priority, start calls use high priority, and stop, pause
        // and resume calls use low priority.
        return dispatchFunction(VoiceConstant.TYPE_LISTEN, VoiceConstant.PRIORITY_MIDDLE, fullClassName, param);
    }

    @Override // VoiceInterface
    public boolean startListen(String engineName, String value) {
        return dispatchFunction(VoiceConstant.TYPE_LISTEN, VoiceConstant.PRIORITY_HIGH, engineName, value);
    }

    @Override // VoiceInterface
    public boolean stopListen(String value) {
        return dispatchFunction(VoiceConstant.TYPE_LISTEN, VoiceConstant.PRIORITY_LOW, value);
    }

    @Override // VoiceInterface
    public boolean addTextEngine(String fullClassName, String param) {
        return dispatchFunction(VoiceConstant.TYPE_TEXT, VoiceConstant.PRIORITY_MIDDLE, fullClassName, param);
    }

    @Override // VoiceInterface
    public boolean startText(String engineName, String value) {
        return dispatchFunction(VoiceConstant.TYPE_TEXT, VoiceConstant.PRIORITY_HIGH, engineName, value);
    }

    @Override // VoiceInterface
    public boolean stopText(String value) {
        return dispatchFunction(VoiceConstant.TYPE_TEXT, VoiceConstant.PRIORITY_LOW, value);
    }

    @Override // VoiceInterface
    public boolean addSpeakEngine(String fullClassName, String param) {
        return dispatchFunction(VoiceConstant.TYPE_SPEAK, VoiceConstant.PRIORITY_MIDDLE, fullClassName, param);
    }

    @Override // VoiceInterface
    public boolean startSpeak(String engineName, String value) {
        return dispatchFunction(VoiceConstant.TYPE_SPEAK, VoiceConstant.PRIORITY_HIGH, engineName, value);
    }

    @Override // VoiceInterface
    public boolean stopSpeak(String value) {
        return dispatchFunction(VoiceConstant.TYPE_SPEAK, VoiceConstant.PRIORITY_LOW, value);
    }

    @Override // VoiceInterface
    public boolean pauseSpeak(String value) {
        // Sends the same arguments as stopSpeak and resumeSpeak; only the method name taken from
        // the stack sets them apart.
        return dispatchFunction(VoiceConstant.TYPE_SPEAK, VoiceConstant.PRIORITY_LOW, value);
    }

    @Override // VoiceInterface
    public boolean resumeSpeak(String value) {
        return dispatchFunction(VoiceConstant.TYPE_SPEAK, VoiceConstant.PRIORITY_LOW, value);
    }

    private boolean dispatchFunction(int type, int priority, String... params) {
        VoiceDebug.logD(TAG, "dispatchFunction");
        // One read of the field, which an unregister on another thread may clear meanwhile.
        IVoiceInterface voiceInterface = mIVoiceInterface;
        if (voiceInterface == null) {
            VoiceDebug.logE(TAG, "dispatchFunction.mIVoiceInterface == " + voiceInterface);
            return false;
        }
        // Stack index 0 is getMethodName, 1 is dispatchFunction and 2 is its caller, e.g.
        // "startListen"; calling dispatchFunction through any other helper, or renaming a public
        // method, changes the name sent.
        String methodName = getMethodName(2); // name of the public method that called dispatchFunction
        if (methodName == null) {
            VoiceDebug.logE(TAG, "dispatchFunction.methodName = " + methodName);
            return false;
        } else {
            VoiceDebug.logD(TAG, "dispatchFunction.methodName = " + methodName);
        }

        boolean isOK = false;
        try {
            // A RemoteException is printed and leaves isOK false, so callers get the same result
            // as a refusal by the service.
            isOK = voiceInterface.function(mUUIDString, type, priority, methodName, params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        VoiceDebug.logD(TAG, "dispatchFunction." + methodName + ".isOK = " + isOK);
        return isOK;
    }

    private String getMethodName(int depth) {
        // A fresh Throwable captures the current stack; a depth past its end yields null, which
        // dispatchFunction treats as failure.
        StackTraceElement[] stes = new Throwable().getStackTrace();
        if (depth < stes.length) {
            return stes[depth].getMethodName();
        }
        return null;
    }
}
