package ru.calbeto.support.misc;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.CameraHelper;

final class SoundTask implements Runnable, MediaPlayer.OnCompletionListener {
	private SoundManager manager;
	private final int soundId;

	SoundTask(SoundManager manager, int soundId) {
		this.manager = manager;
		this.soundId = soundId;
	}

	/**
	 * A resource entry takes precedence over a file entry for the same id, and an id with neither
	 * does nothing. Only an IOException is logged; any other exception ends the thread. The player
	 * is released when the sound ends or cannot be prepared.
	 */
	@Override
	public final void run() {
		MediaPlayer player = null;
		try {
			if (manager.resourceIds.indexOfKey(soundId) >= 0) {
				player = MediaPlayer.create(BaseApplication
						.getInstance().getApplicationContext(),
						manager.resourceIds.get(soundId));
				player.setOnCompletionListener(this);
				player.start();
			} else if (manager.filePaths.indexOfKey(soundId) >= 0) {
				Uri fileUri = Uri.parse((String) manager.filePaths
						.get(soundId));
				player = new MediaPlayer();
				player.setOnCompletionListener(this);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(BaseApplication.getInstance()
						.getApplicationContext(), fileUri);
				player.prepare();
				player.start();
			}
		} catch (IOException e) {
			player.release();
			CameraHelper.logWarning("Ошибка при проигрывании звука: "
					+ soundId, e);
		}
	}

	@Override
	public final void onCompletion(MediaPlayer player) {
		player.release();
	}
}
