/*
 * Plays short sounds by id, each id mapped either to a raw resource or to a file path. initialize
 * must run before loadResource or loadFile, which do nothing otherwise, and refresh releases the
 * pool and returns to the uninitialized state. playSound drops muted, silent and blocked ids,
 * throttles repeats within 5 seconds, and plays each accepted sound on a new thread through
 * SoundTask, which reads resourceIds and filePaths. The pool ids kept in soundIds are only loaded
 * and cleared here.
 */
package ru.calbeto.support.misc;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.Hashtable;

import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.Refreshable;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.data.Controller;
import ru.calbeto.file.FileUtils;
import ru.calbeto.support.Logger;

public class SoundManager implements Refreshable {
	/**
	 * These four are static, so every instance shares one pool and context, while initialized
	 * belongs to each instance.
	 */
	private static SoundPool soundPool;
	private static Context context;
	private static AudioManager audioManager;
	private static SparseIntArray soundIds;
	private boolean initialized;
	private Object playLock;
	/**
	 * Maps a sound id to the time in milliseconds it was last requested; it is created on the
	 * first playSound, under playLock.
	 */
	private Hashtable lastPlayTimes;

	private boolean muted;
	/**
	 * Guards the pool, soundIds, the two id maps and initialized in the load, initialize and
	 * refresh methods.
	 */
	private Object poolLock;

	/**
	 * Read by SoundTask on its own thread; each load call removes the id from the other map, so an
	 * id sits in at most one of them.
	 */
	protected SparseIntArray resourceIds;
	protected SparseArray filePaths;

	public SoundManager() {
		playLock = new Object();
		muted = false;
		poolLock = new Object();
		
		resourceIds = new SparseIntArray();
		filePaths = new SparseArray();
	}

	public final void mute() {
		muted = true;
	}

	public final void loadResource(int id, int resourceId) {
		synchronized (poolLock) {
			// Calls made before initialize, or after refresh, are ignored without logging.
			if (initialized) {
				if (soundIds.indexOfKey(id) >= 0) {
					if (BuildFlags.isEnabled())
						;
					soundIds.removeAt(soundIds.indexOfKey(id));
				}
				soundIds.put(id, soundPool.load(context, resourceId, 1));

				if (filePaths.indexOfKey(id) >= 0) {
					filePaths.remove(id);
				}

				if (resourceIds.indexOfKey(id) >= 0) {
					resourceIds.removeAt(resourceIds.indexOfKey(id));
				}
				resourceIds.put(id, resourceId);
			}
		}
	}

	public final void loadFile(int id, String path, String fileName) {
		synchronized (poolLock) {
			if (initialized) {
				if (FileUtils.fileExists(path, fileName)) {

					String fullPath;
					// Joins with exactly one separator: "/snd/" and "a.ogg" give "/snd/a.ogg", and
					// "/snd" gives the same.
					if (path != null && path.endsWith(File.separator)) {
						fullPath = path + fileName;
					} else {
						fullPath = path + File.separator + fileName;
					}

					if (soundIds.indexOfKey(id) >= 0) {
						if (BuildFlags.isEnabled())
							;
						soundIds.removeAt(soundIds.indexOfKey(id));
					}
					soundIds.put(id, soundPool.load(fullPath, 1));

					if (filePaths.indexOfKey(id) >= 0) {
						filePaths.remove(id);
					}

					if (resourceIds.indexOfKey(id) >= 0) {
						resourceIds.removeAt(resourceIds.indexOfKey(id));
					}
					filePaths.put(id, fullPath);
				} else {
					// A missing file leaves any earlier mapping for the id in place.
					Logger.info("Файл отсутствует на диске (id=" + id
							+ " файл: " + path + ")");
				}
			}
		}
	}

	public final void initialize(Context context) {
		synchronized (poolLock) {
			if (!initialized) {
				SoundManager.context = context;
				// A pool of one simultaneous stream on the music stream type.
				soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
				soundIds = new SparseIntArray();
				audioManager = (AudioManager) SoundManager.context
						.getSystemService(Context.AUDIO_SERVICE);
				initialized = true;
			}
		}
	}

	public final void playSound(Controller service, int id) {
		playSound(service, id, true);
	}

	public final void playSound(Controller service, int id, boolean checkTime) {
		playSound(service, id, checkTime, false);
	}

	public final void playSound(Controller service, int id, boolean checkTime,
			boolean force) {
		// force skips only isPlayBlocked; muted and silent ids are still dropped.
		if (muted || isSilent(id)) {
			return;
		}

		ScreenStack activity = service.getState();

		if (!force && isPlayBlocked(activity, id)) {
			return;
		}

		synchronized (playLock) {
			if (lastPlayTimes == null) {
				lastPlayTimes = new Hashtable();
			}

			Long lastPlayTime = null;
			if (lastPlayTimes.get(id) != null) {
				lastPlayTime = (Long) lastPlayTimes.get(id);
			}

			// A suppressed request still moves the timestamp: with id 3 played at 0 ms, a call at
			// 3000 ms is skipped and stored, so a call at 7000 ms is skipped too (4000 < 5000).
			if (checkTime && lastPlayTime != null
					&& (System.currentTimeMillis() - lastPlayTime) < 5000) {
				lastPlayTimes.put(id, System.currentTimeMillis());

			} else {
				// Each accepted play starts a new thread, and onSoundStarted runs right after the
				// start, not when the sound is heard.
				new Thread(new SoundTask(this, id)).start();
				lastPlayTimes.put(id, System.currentTimeMillis());
				onSoundStarted(id);
			}
		}
	}

	/**
	 * Id 0 means no sound; subclasses may override this to add others.
	 */
	protected boolean isSilent(int soundId) {
		return soundId == 0;
	}

	/**
	 * Hook for subclasses; the base class never blocks a sound.
	 */
	protected boolean isPlayBlocked(ScreenStack activity, int id) {
		return false;
	}

	public final void unmute() {
		muted = false;
	}

	protected void onSoundStarted(int id) {
	}

	/**
	 * Stops the signals still running after their sound. Plain sounds leave nothing running, so
	 * only subclasses that add such signals have something to stop.
	 */
	public void clearSignals() {
	}

	@Override
	public final void refresh() {
		synchronized (poolLock) {
			if (initialized) {
				// resourceIds and filePaths survive, and playSound does not check initialized, so
				// SoundTask can still play mapped ids after refresh.
				soundPool.release();
				soundPool = null;
				soundIds.clear();
				audioManager.unloadSoundEffects();
				audioManager = null;
				initialized = false;
			}
		}
	}
}
