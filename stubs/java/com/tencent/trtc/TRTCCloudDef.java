// Stand-in for Tencent TRTC's parameter classes and constants (see README): only what the app sets.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_APP_SCENE_AUDIOCALL = 2;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_ROTATION_0 = 0;

    /**
     * The SDK's TRTCParams also has fields such as role and strRoomId.
     */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
    }

    public static class TRTCRenderParams {
        public int fillMode;
        public int rotation;
        public int mirrorType;
    }

    public static class TRTCNetworkQosParam {
        public int preference;
    }

    public static class TRTCVideoEncParam {
        public boolean enableAdjustRes;
    }
}
