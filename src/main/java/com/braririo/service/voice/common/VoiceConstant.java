/*
 * Shared codes for request and callback types and for priorities, plus the package and component
 * name of the voice service that the SDK binds to.
 */
package com.braririo.service.voice.common;

public class VoiceConstant {
    public final static int TYPE_GENERAL = 0;
    public final static int TYPE_LISTEN = 1;
    public final static int TYPE_TEXT = 2;
    public final static int TYPE_SPEAK = 3;

    public final static int PRIORITY_HIGH = 3;
    public final static int PRIORITY_MIDDLE = 2;
    public final static int PRIORITY_LOW = 1;

    public final static String SERVICE_PACKAGENAME = "com.braririo.service.voice";
    public final static String SERVICE_CLASSNAME = SERVICE_PACKAGENAME + ".service.VoiceService";
}
