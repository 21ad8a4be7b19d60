package prirefen.userpad;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

/**
 * Plays the key click and the chair's prompt sounds. The activity loads the prompt sounds into
 * mSoundPool under the keys it later passes to playSound.
 */
public class SoundManager {
	public SoundPool mSoundPool;
	public SparseArray<Integer> soundIdArray = new SparseArray<Integer>();
	/**
	 * Plays of the current buzzer sequence, counted by the activity's tick handler.
	 */
	public int soundPlayCount = 0;
	private AudioManager mAudioManager;
	private boolean soundEnable = true;
	private boolean beepEnable = true;
	private float volume = 1.0f;

	/**
	 * Called off the UI thread: makes the pool the prompt sounds are loaded into.
	 */
	public void init(Context context) {
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}
	public void setSoundEnable(boolean enable) {
		soundEnable = enable;
	}
	public void setBeepEnable(boolean enable) {
		beepEnable = enable;
	}
	public void playClick() {
		if(soundEnable && (mAudioManager != null))
			mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
	}
	public void playSound(int key) {
		Integer soundId = soundIdArray.get(key);
		if(beepEnable && (mSoundPool != null) && (soundId != null))
			mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
	}
	/**
	 * Takes the music stream's volume, which the volume keys change.
	 */
	public void setVolume(int streamVolume) {
		if(mAudioManager != null){
			int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volume = (max > 0) ? (float)streamVolume / max : 1.0f;
		}
	}
	public void release() {
		if(mSoundPool != null){
			mSoundPool.release();
			mSoundPool = null;
		}
	}
}
