/*
 * Holds the fully qualified class-name strings that identify voice engines, one constant per
 * engine. Callers pass one of them to the voice SDK to pick an engine, as SpeakVoiceAction does
 * with SINO_TTS for speech output.
 */
package com.braririo.lib.action.manager;

public class EngineName {
    public static final String SINO_TTS = "com.braririo.lib.voice.sino.engine.SinoTtsEngine";
    public static final String IFY_ASR = "com.braririo.lib.voice.ifly.engine.IFlyAsrEngine";
    public static final String IFY_IVW = "com.braririo.lib.voice.ifly.engine.IFlyIvwEngine";
    public static final String IFY_MIX = "com.braririo.lib.voice.ifly.engine.IFlyMixEngine";
    public static final String IFY_LOCAL_ASR = "com.braririo.lib.voice.ifly.engine.IFlyLocalAsrEngine";
    public static final String CYBERON_IVW = "com.braririo.lib.voice.cyberon.engine.CyberonIvwEngine";
    public static final String MI_TTS = "com.braririo.lib.voice.mi.engine.MiTtsEngine";
    public static final String MI_ASR = "com.braririo.lib.voice.mi.engine.MiAsrEngine";
    public static final String MI_NLP = "com.braririo.lib.voice.mi.engine.MiNlpEngine";
    public static final String MI_MIX = "com.braririo.lib.voice.mi.engine.MiMixEngine";
}
