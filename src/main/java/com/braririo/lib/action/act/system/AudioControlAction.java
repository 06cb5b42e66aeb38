/*
 * Applies one fixed change to the music stream's volume or mute state each time callFunction runs.
 * The change is picked by the mode given at construction, and each volume change asks the system
 * to show its volume UI.
 */
package com.braririo.lib.action.act.system;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.braririo.lib.action.act.other.FunctionAction;
import com.braririo.utils.Debug;

public class AudioControlAction extends FunctionAction{
	private static final String TAG = "UnivCmdManager";
	public enum Mode {
		VOLUME_UP,	//upper the volume
		VOLUME_DOWN,	//turn down the volume
		VOLUME_MAX,			//set volume to max
		VOLUME_MIN,			//set volume to min
		SET_VOLUME,			//set volume
		MUTE,
		NONE
	}
	private Mode mMode = Mode.NONE;
	private AudioManager mAudioManager;
	/**
	 * Read once in the constructor and used to clamp SET_VOLUME.
	 */
	private int mMaxVolume = 0;
	/**
	 * Target level for SET_VOLUME. For MUTE, any positive value mutes and zero or less unmutes.
	 */
	private int mValue = 0;
	
	public AudioControlAction(Context context, Mode mode, int value){
		mAudioManager  = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mMode = mode;
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mValue = value;
	}
	
	@Override
	public void callFunction() {
		Debug.logD(TAG, "mMode = " + mMode);
		switch (mMode) {
			case VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
			case VOLUME_MAX:
				int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				Log.d(TAG, "callFunction Audio Max: "+maxVolume);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
				break;	
			case VOLUME_MIN:
				// The minimum used here is level 1, not 0.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_SHOW_UI);
				break;
			case SET_VOLUME:
				int tempValue = mValue;
				// Clamps into the range 0 to max. With a max of 15, a value of 20 becomes 15 and
				// -3 becomes 0.
				if(tempValue < 0){
					tempValue = 0;
				}
				if(tempValue > mMaxVolume){
					tempValue = mMaxVolume;
				}
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempValue, AudioManager.FLAG_SHOW_UI);
				break;
			case MUTE:
				if(mValue > 0){
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				}else{
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				}
				break;
			// NONE changes nothing.
			default:
				break;
		}
	}
}
