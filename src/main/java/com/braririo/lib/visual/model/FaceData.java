/*
 * Holds one detected face: its emotion, name, bounding rectangle and an active count.
 */
package com.braririo.lib.visual.model;

import android.graphics.Rect;

public class FaceData {

    public static final String UNKNOWN_NAME = "other";
    public String emotion = null;
    public String name = null;
    public Rect rect = null;
    public int activeCount = 0;
}
