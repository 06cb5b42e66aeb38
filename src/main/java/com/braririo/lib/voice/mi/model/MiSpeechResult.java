package com.braririo.lib.voice.mi.model;

public class MiSpeechResult {
    public String requestId;        /* One String for each speech result. */
    public String sessionId;        /* One String for each speech flow, such as Weather. */
    public String query;
    public String domain;
    /**
     * Primitive, so it reads as 0 when the key is absent.
     */
    public int unknownDomainAction; /* "unknownDomainAction":20 */
    public String action;           /* "action":"SHOW" */
    public String answer;           /* "answer":""知更鸟"", */
    public String answerText;       /* "answerText":""知更鸟"", */
    public String response;
    public String content;          /* content json */

    public boolean openMic;
    public String intention;
    /**
     * Kept as a plain Object so any JSON shape under miInfo parses without a fixed model.
     */
    public Object miInfo;           /* miInfo json */

    // Parsed
    public String directive;
    public String toSpeak;          /* 要转语音的内容 */
    public String toDisplay;        /* 要显示的内容, toDisplay 如果为空，则显示 toSpeak */
}
