/*
 * Main driver activity. It gives the AppActivity base its app tag, service class, error texts and
 * the DriverMainScreen controller, listens for screen and unlock broadcasts while alive, and picks
 * a day or night theme from preferences. Pressing volume up and volume down in either order within
 * two seconds toggles the service's alarm, as do the alarm menu items; both need
 * isCodeAllowed(21). The key-tracking fields are static, so the pending combo and its five-second
 * lockout are shared by every instance of this activity.
 */
package ru.calbeto.taxi.driver.app;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.ScreenCommandHandler;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public class MaximaTaxiDriverActivity extends AppActivity {
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Key code of the first half of a pending volume combo (24 or 25), or 0 after a reset.
     */
    private static int lastKeyCode = 0;
    /**
     * Time in ms when that first key was seen; the other key must follow within 2000 ms.
     */
    private static long lastKeyTime = 0;
    /**
     * True while one volume key has been seen and the opposite one is awaited.
     */
    private static boolean volumeComboPending = false;
    /**
     * Time of the last completed combo; for 5000 ms after it every key event passes straight
     * through.
     */
    private static long lastVolumeComboTime = 0;

    @Override // ru.calbeto.app.AppActivity
    protected final String getAppTag() {
        return TaxiDriverApplication.appName;
    }

    @Override // ru.calbeto.app.AppActivity
    protected final Class getServiceClass() {
        return TaxiDriverService.class;
    }

    @Override // ru.calbeto.app.AppActivity
    protected final String getErrorMessage(int code) {
        // Codes 1 and 2 each get their own resource string, 3 and 4 share one, and any other code,
        // including 0 or a negative, gets resource 183.
        return code != 1 ? code != 2 ? (code == 3 || code == 4) ? ResourceStore.getString((short) 181) : ResourceStore.getString((short) 183) : ResourceStore.getString((short) 180) : ResourceStore.getString((short) 179);
    }

    @Override // android.app.Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TaxiDriverApplication.appName, "onKeyDown Called: " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override // android.app.Activity
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Lockout after a combo: nothing is tracked for five seconds, so repeating the keys cannot
        // toggle the alarm again at once.
        if (System.currentTimeMillis() - lastVolumeComboTime < 5000) {
            return super.dispatchKeyEvent(event);
        }
        // 24 and 25 are KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN. Both down and up events arrive
        // here, so releasing the first key leaves the pending state as it is, because only the
        // opposite key completes the combo.
        if (keyCode == 24) {
            if (!volumeComboPending) {
                volumeComboPending = true;
                lastKeyCode = keyCode;
                lastKeyTime = System.currentTimeMillis();
            } else if (lastKeyCode == 25) {
                // Example: volume down at t=0 and volume up at t=1500 ms toggles the alarm; at
                // t=2500 ms the up key instead becomes the first half of a new combo.
                if (System.currentTimeMillis() - lastKeyTime < 2000) {
                    volumeComboPending = false;
                    lastKeyCode = 0;
                    lastVolumeComboTime = System.currentTimeMillis();
                    // The combo state is cleared and the lockout started even when code 21 is not
                    // allowed.
                    if (TaxiDriverApplication.getInstance().isCodeAllowed(21)) {
                        ((TaxiDriverService) this.service).setAlarmOn(!((TaxiDriverService) this.service).isAlarmOn());
                    }
                } else {
                    volumeComboPending = true;
                    lastKeyCode = keyCode;
                    lastKeyTime = System.currentTimeMillis();
                }
            }
        } else if (keyCode == 25) {
            if (!volumeComboPending) {
                volumeComboPending = true;
                lastKeyCode = keyCode;
                lastKeyTime = System.currentTimeMillis();
            } else if (lastKeyCode == 24) {
                // Same as the volume-up branch with the two keys' roles swapped.
                if (System.currentTimeMillis() - lastKeyTime < 2000) {
                    volumeComboPending = false;
                    lastKeyCode = 0;
                    lastVolumeComboTime = System.currentTimeMillis();
                    if (TaxiDriverApplication.getInstance().isCodeAllowed(21)) {
                        ((TaxiDriverService) this.service).setAlarmOn(!((TaxiDriverService) this.service).isAlarmOn());
                    }
                } else {
                    volumeComboPending = true;
                    lastKeyCode = keyCode;
                    lastKeyTime = System.currentTimeMillis();
                }
            }
        } else {
            // Any other key breaks a pending combo.
            volumeComboPending = false;
            lastKeyCode = 0;
        }
        // Volume events are always passed on to the default handling too.
        return super.dispatchKeyEvent(event);
    }

    @Override // android.app.Activity
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override // ru.calbeto.app.AppActivity
    protected final ScreenCommandHandler createController() {
        return new DriverMainScreen(this.service, this);
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // Unlock, screen-off and screen-on broadcasts go to ScreenReceiver; a failure here is
            // only logged, so the activity still starts.
            IntentFilter intentFilter = new IntentFilter("android.intent.action.USER_PRESENT");
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            this.screenReceiver = new ScreenReceiver();
            registerReceiver(this.screenReceiver, intentFilter);
        } catch (Exception e) {
            CameraHelper.logWarning("Ошибка при регистрации фильтра", e);
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        Controller controller = this.service;
        ScreenStack adapter = controller != null ? controller.getState() : null;
        // Alarm and minimise items appear only when the service is a TaxiDriverService and its
        // state kind is neither 0 nor 2; Settings is added in every case.
        if (controller != null && (controller instanceof TaxiDriverService) && adapter != null && adapter.getKind() != 0 && adapter.getKind() != 2) {
            if (TaxiDriverApplication.getInstance().isCodeAllowed(21)) {
                // The item offered is the opposite of the current isAlarmOn() state.
                if (!((TaxiDriverService) this.service).isAlarmOn()) {
                    menu.add(0, 1001, 0, "Тревога");
                } else {
                    menu.add(0, 1002, 0, "Отбой тревоги");
                }
            }
            if (TaxiDriverApplication.getInstance().isCodeAllowed(155)) {
                // Selection of exitItemId is left to super.onOptionsItemSelected.
                menu.add(0, this.exitItemId, 0, "Свернуть");
            }
        }
        // The phone's settings: themes, and from there the network and sounds screens.
        menu.add(0, 1003, 0, "Настройки");
        return super.onCreateOptionsMenu(menu);
    }

    @Override // ru.calbeto.app.AppActivity
    public void changeTheme(int page) {
        int resourceID = R.style.AppTheme_Day;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.getString(getString(R.string.sound_path_key), "");
        // Page -1 reads the theme number from preference 85, defaulting to -2 when absent or not
        // numeric; any value but -1 picks night, so "-2" gives night and "-1" gives day.
        if (page == -1) {
            BuildFlags.isEnabled();
            int themeValue = -2;
            try {
                themeValue = Integer.valueOf(BaseApplication.getInstance().getPreferences().getString(85, "-2")).intValue();
            } catch (NumberFormatException e) {
            }
            if (themeValue != -1) {
                resourceID = R.style.AppTheme_Night;
            }
        } else if (page == -2) {
            BuildFlags.isEnabled();
            String nightmodeString = sp.getString(getString(R.string.option_key__theme_night), "");
            if (TextFormat.isNullOrEmpty(nightmodeString)) {
                return;
            }
            int nightThemeValue = Integer.parseInt(nightmodeString);
            if (nightThemeValue != -1) {
                resourceID = R.style.AppTheme_Night;
            }
        } else {
            // Any other page passes 0 as the theme resource to the base.
            resourceID = 0;
        }
        super.changeTheme(resourceID);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught and logged here.
            unregisterReceiver(this.screenReceiver);
        } catch (Exception e) {
            CameraHelper.logWarning("Ошибка при разрегистрации фильтра", e);
        }
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // 1001 and 1002 set the alarm to a fixed state rather than toggling it, matching the label
        // chosen in onCreateOptionsMenu; these items exist only when the service is a
        // TaxiDriverService.
        if (item.getItemId() == 1001) {
            ((TaxiDriverService) this.service).setAlarmOn(true);
            return true;
        }
        if (item.getItemId() == 1002) {
            ((TaxiDriverService) this.service).setAlarmOn(false);
            return true;
        }
        if (item.getItemId() == 1003) {
            openActivity(OptionsActivity.class);
            return true;
        }
        // Other ids, including exitItemId, go to AppActivity.
        return super.onOptionsItemSelected(item);
    }
}
