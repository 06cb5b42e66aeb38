/*
 * Holds the error codes and the power and network states that BasicMiboActivity's status hooks
 * compare against; an error code above the NONE value counts as an error.
 */
package com.braririo.lib.action;

/**
 * Status constants of Mibo.
 */
public class MiboStatus {
    public static final int ERROR_NONE =                0x00;
    public static final int ERROR_FALL =                0x01;
    public static final int ERROR_HANG =                0x02;

    public static final int FATAL_ERROR_NONE =          0x00;

    public enum Power {
        NORMAL,
        LOW_POWER,
    }

    public enum Network {
        CONNECTED,
        DISCONNECTED,
    }

}
