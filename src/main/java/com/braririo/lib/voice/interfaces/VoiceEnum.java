/*
 * Groups the enums used by the callbacks: VoiceType names the three modules, and each module has
 * its own result-type enum and state enum.
 */
package com.braririo.lib.voice.interfaces;

/**
 * Voice related enums.
 */
public class VoiceEnum {
    public enum VoiceType {LISTEN, SPEAK, TEXT}

    public enum ListenType {NONE, IVW, ASR, NLP, OTHER}

    public enum ListenState {IDLE, PROCESSING, LISTENING, CONNECTING}


    public enum SpeakType {NONE, NORMAL, OTHER}

    public enum SpeakState {IDLE, PROCESSING, SPEAKING, PAUSE}


    public enum TextType {NONE, NLP, OTHER}

    public enum TextState {IDLE, CONNECTING}
}
