// Stand-in for Tencent TRTC's listener (see README): the callbacks the stand-in TRTCCloud reports.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
    public void onError(int errCode, String errMsg, Bundle extraInfo) {}

    /** result: the time taken to enter in ms, or a negative error code. */
    public void onEnterRoom(long result) {}

    public void onExitRoom(int reason) {}

    public void onRemoteUserEnterRoom(String userId) {}

    public void onRemoteUserLeaveRoom(String userId, int reason) {}

    public void onUserVideoAvailable(String userId, boolean available) {}

    public void onUserAudioAvailable(String userId, boolean available) {}

    public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {}
}
