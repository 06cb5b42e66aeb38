/*
 * Holds int priority constants from 1 to 99; instances hold no state, and SERVICE_ON and
 * SERVICE_SHUTDOWN both equal 99.
 */
package com.braririo.service;

public class EventPriority {
    public EventPriority() {}

    public static final int SERVICE_ON_PRIORITY = 99;//high priority
    public static final int GENERIC_PRIORITY = 1; //normal priority
    public static final int AUDIO_GENRIC_PRIORITY = 2;
    public static final int SENSOR_GENRIC_PRIORITY = 3;
    public static final int UPDATE_GENRIC_PRIORITY = 4;
    public static final int EMOTION_CLIENT_PRIORITY = 5;
    public static final int SERVICE_SHUTDOWN_PRIORITY = 99;//high priority

}
