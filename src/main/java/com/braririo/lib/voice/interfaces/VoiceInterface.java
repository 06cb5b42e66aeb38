package com.braririo.lib.voice.interfaces;

public interface VoiceInterface {

	/**
	 * Module chooses the engine family; id names the engine registered through the matching add
	 * method.
	 */
	boolean setParam(VoiceEnum.VoiceType module, String id, String key, String value);

	/**
	 * The id given here is the engineName later passed to startListen and stopListen.
	 */
	boolean addListenEngine(String id, String listenEngine);

	/**
	 * @param engineName ID of any registered listenEngine
	 * @param params     JSONObject of listening requests
	 */
	boolean startListen(String engineName, String params);

	boolean stopListen(String engineName);


	/**
	 * The id given here is the engineName later passed to the speak control calls.
	 */
	boolean addSpeakEngine(String id, String speakEngine);

	/**
	 * @param engineName ID of any registered speakEngine
	 * @param params     JSONObject of speaking requests
	 */
	boolean startSpeak(String engineName, String params);

	boolean pauseSpeak(String engineName);

	boolean resumeSpeak(String engineName);

	boolean stopSpeak(String engineName);


	/**
	 * Text engines are registered and addressed by id like the listen and speak engines.
	 */
	boolean addTextEngine(String id, String textEngine);

	/**
	 * Params is a JSON string, as with startListen and startSpeak.
	 */
	boolean startText(String engineName, String params);

	boolean stopText(String engineName);
}
