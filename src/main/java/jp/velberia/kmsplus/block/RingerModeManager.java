/*
 * Temporarily changes the device ringer mode and later puts back the mode that was active before,
 * using one saved value guarded by this object's lock.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.media.AudioManager;

public class RingerModeManager {
	public static RingerModeManager instance;
	// -2 means no ringer mode has been saved
	private int savedRingerMode = -2;
	
	public static RingerModeManager getInstance() {
		if (null == instance) {
			instance = new RingerModeManager();
		}
		return instance;
	}

	public void restoreRingerMode(Context context) {
		synchronized (this) {
			
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (null == audioManager) {
				return;
			}
			
			if (-2 != savedRingerMode) {
				audioManager.setRingerMode(savedRingerMode);
			}
			// Cleared after each restore, so a second restore with nothing saved leaves the ringer
			// alone.
			savedRingerMode = -2;
		}
	}

	public void saveAndSetRingerMode(Context context, int mode) {
		synchronized (this) {
			
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (null == audioManager) {
				return;
			}
		
			// A second call before restore overwrites the saved mode with the mode the first call
			// set.
			savedRingerMode = audioManager.getRingerMode();
			audioManager.setRingerMode(mode);
		}
	}
	
	
}
