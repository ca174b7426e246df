/*
 * Plays numbered sounds through SoundManager and adds an "extended" signal of vibration and screen
 * flashing. trigger starts signal 1, and plays sound 1 when setting 142 is on, but ignores any
 * call made under 5 s after the previous call. The overridden hooks silence or block keys 5 and 6.
 * startSignal hands the work to a VibrationRunnable thread. All state is static, so every instance
 * shares it.
 */
package ru.calbeto.taxi.driver.alerts;

import java.util.Timer;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.SoundManager;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.states.OrderState;

public final class SignalManager extends SoundManager {
	
	private static boolean firstSignalEnabled, secondSignalEnabled;

	/**
	 * Stored on every trigger call, suppressed or not; the starting 0 lets the first call through.
	 */
	private static long lastTriggerTime = 0;

	private static Timer timer = new Timer("Таймер для \"расширенной\" сигнализации");

	public static void setSignalFlags(boolean firstSignal, boolean secondSignal) {
		firstSignalEnabled = firstSignal;
		secondSignalEnabled = secondSignal;
	}

	/**
	 * Signal numbers 1 to 20 map to R.raw entries; any other number, including 0, gives 0.
	 */
	public static int getSoundResource(int signal) {
		int result = 0;

		switch (signal) {
		case 1:
			result = R.raw.alarm;
			break;
		case 2:
			result = R.raw.away;
			break;
		case 3:
			result = R.raw.bell;
			break;
		case 4:
			result = R.raw.bugle;
			break;
		case 5:
			result = R.raw.chime;
			break;
		case 6:
			result = R.raw.crow;
			break;
		case 7:
			result = R.raw.cuckooclock;
			break;
		case 8:
			result = R.raw.drum;
			break;
		case 9:
			result = R.raw.elves;
			break;
		case 10:
			result = R.raw.growth;
			break;
		case 11:
			result = R.raw.shurik;
			break;
		case 12:
			result = R.raw.snow;
			break;
		case 13:
			result = R.raw.spring;
			break;
		case 14:
			result = R.raw.typewriter;
			break;
		case 15:
			result = R.raw.fall;
			break;
		case 16:
			result = R.raw.gong_small;
			break;
		case 17:
			result = R.raw.accord;
			break;
		case 18:
			result = R.raw.sunrise;
			break;
		case 19:
			result = R.raw.signal;
			break;
		case 20:
			result = R.raw.up;
			break;
		}
		return result;
	}
	
	public static Timer getTimer() {
		return timer;
	}

	public final void trigger(Controller controller) {
		// Math.abs also catches a clock set back. Suppressed calls still store the time, so a
		// stream of calls under 5 s apart acts only once: calls at 0, 3 and 6 s act only at 0.
		if (Math.abs(System.currentTimeMillis() - lastTriggerTime) < 5000) {
			lastTriggerTime = System.currentTimeMillis();
			return;
		}
		lastTriggerTime = System.currentTimeMillis();
		if (BaseApplication.getInstance().getPreferences().getBoolean(142)) {
			playSound(controller, 1);
		}
		startSignal(1);
	}

	@Override
	protected final boolean isSilent(int key) {
		AppSettings settings = BaseApplication.getInstance().getPreferences();
	    // Silent if the base says so, if key 5 or 6 has its flag set, or if setting 134 or the
	    // per-key setting key + 141 is off; both settings default to on. Key 1 reads 142, and key
	    // 5 reads 146.
	    return super.isSilent(key) ||
	    	(
	    		(key == 5 && firstSignalEnabled) || (key == 6 && secondSignalEnabled)
	    	) ||
	    	(
	    		!settings.getBooleanWithDefault(134, true) ||
	    				!settings.getBooleanWithDefault(key + 142 - 1, true)
	    	);
	}

	@Override
	protected final boolean isPlayBlocked(ScreenStack stack, int key) {
		return super.isPlayBlocked(stack, key) || ((key == 5 || key == 6) && stack != null && (stack instanceof OrderState));
	}

	@Override
	protected final void onSoundStarted(int key) {
		// The extended signal starts only for key 5 or 6 whose flag is off.
		if ((key == 5 && !firstSignalEnabled) || (key == 6 && !secondSignalEnabled)) {
			startSignal(key);
		}
		super.onSoundStarted(key);
	}
	
	/**
	 * Stops screen flashing: running SignalThreads end at their next step. The next SignalTask
	 * switches flashing back on.
	 */
	@Override
	public final void clearSignals() {
		SignalTask.started = false;
	}

	public final void startSignal(int signal) {
		try {
			// Errors, including those from getService, are logged, not thrown.
			if (BaseApplication.getInstance().getService().isReady()) {
				(new Thread(new VibrationRunnable(this, signal))).start();
			}
		} catch (Exception e) {
			Logger.logError("Ошибка в процессе запуска \"расширенной\" сигнализации", e);
		}
	}
	
}
