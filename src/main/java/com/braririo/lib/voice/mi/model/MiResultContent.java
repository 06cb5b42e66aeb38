package com.braririo.lib.voice.mi.model;

public class MiResultContent {
    /**
     * 要转语音的内容
     */
    public String toSpeak;          /* 要转语音的内容 */
    public String toDisplay;        /* 要显示的内容, toDisplay 如果为空，则显示 toSpeak */
}
