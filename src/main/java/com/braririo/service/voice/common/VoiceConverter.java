/*
 * Turns a numeric string received over the callback channel back into a voice enum constant by
 * using it as an index into that enum's values() array. Every converter follows the same steps: it
 * rejects text that isNumber doesn't match, parses the rest, and returns null when the index is
 * past the last constant.
 */
package com.braririo.service.voice.common;

import com.braririo.lib.voice.interfaces.VoiceEnum.ListenState;
import com.braririo.lib.voice.interfaces.VoiceEnum.ListenType;
import com.braririo.lib.voice.interfaces.VoiceEnum.SpeakState;
import com.braririo.lib.voice.interfaces.VoiceEnum.SpeakType;
import com.braririo.lib.voice.interfaces.VoiceEnum.TextState;
import com.braririo.lib.voice.interfaces.VoiceEnum.TextType;
import com.braririo.lib.voice.interfaces.VoiceEnum.VoiceType;

public class VoiceConverter {
    /**
     * The ordinal must match the sender's numbering, as VoiceClientSender.setParam sends
     * voiceType.ordinal() as text.
     */
    public static VoiceType stringToVoiceType(String string) {
        if (!isNumber(string)) {
            return null;
        }
        int i = Integer.parseInt(string);
        // Only the upper bound is checked because the pattern admits no minus sign; for an enum of
        // three constants, "2" yields values()[2] and "3" yields null.
        if (i < VoiceType.values().length) {
            return VoiceType.values()[i];
        }
        return null;
    }

    public static ListenType stringToListenType(String string) {
        if (!isNumber(string)) {
            return null;
        }
        int i = Integer.parseInt(string);
        if (i < ListenType.values().length) {
            return ListenType.values()[i];
        }
        return null;
    }

    public static TextType stringToTextType(String string) {
        if (!isNumber(string)) {
            return null;
        }
        int i = Integer.parseInt(string);
        if (i < TextType.values().length) {
            return TextType.values()[i];
        }
        return null;
    }

    public static SpeakType stringToSpeakType(String string) {
        if (!isNumber(string)) {
            return null;
        }
        int i = Integer.parseInt(string);
        if (i < SpeakType.values().length) {
            return SpeakType.values()[i];
        }
        return null;
    }

    public static ListenState stringToListenState(String string) {
        if (!isNumber(string)) {
            return null;
        }
        int i = Integer.parseInt(string);
        if (i < ListenState.values().length) {
            return ListenState.values()[i];
        }
        return null;
    }

    public static TextState stringToTextState(String string) {
        if (!isNumber(string)) {
            return null;
        }
        int i = Integer.parseInt(string);
        if (i < TextState.values().length) {
            return TextState.values()[i];
        }
        return null;
    }

    public static SpeakState stringToSpeakState(String string) {
        if (!isNumber(string)) {
            return null;
        }
        int i = Integer.parseInt(string);
        if (i < SpeakState.values().length) {
            return SpeakState.values()[i];
        }
        return null;
    }

    /**
     * Matches one or more digits across the whole string, optionally followed by a dot and more
     * digits; "-1" and " 1" both fail, so each converter returns null for them.
     */
    private static boolean isNumber(String string) {
        if (string.matches("\\d+(?:\\.\\d+)?")) {
            return true;
        }
        return false;
    }
}
