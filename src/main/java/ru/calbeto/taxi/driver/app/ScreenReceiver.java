/*
 * Broadcast receiver that turns three screen broadcasts into log lines through Logger.info,
 * reading screen off, screen on and screen unlocked. Any other action is ignored without a log
 * line.
 */
package ru.calbeto.taxi.driver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.calbeto.support.Logger;

/**
 * Registered by MaximaTaxiDriverActivity for screen off, screen on and unlock (USER_PRESENT).
 * Neither the activity nor the service keeps a screen state, so each event is only written to the
 * app log (and to log.txt while file logging is on).
 */
final class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the checks, because equals is called on the constants.
        // Such an intent is ignored without an exception.
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Logger.info("Экран выключен");
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Logger.info("Экран включен");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Logger.info("Экран разблокирован");
        }
    }
}
