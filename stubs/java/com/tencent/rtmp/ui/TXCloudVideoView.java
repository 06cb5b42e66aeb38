// Stand-in for Tencent TRTC's video view (the real SDK cannot run here: see README). It is a plain
// FrameLayout; the stand-in TRTCCloud only records which stream it shows.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * No video is ever drawn into it, unlike the real view.
 */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
