/*
 * Holds the key under which a cancel notification is sent.
 */
package com.braririo.service.voice.common;

public class VoiceCommandTable {
    public final static String ON_CANCEL = "onCancel";
}
