/*
 * Base activity that shows the screens of a background Controller service and carries out the
 * ScreenView requests that service makes, posting several of them to ActivityMessageHandler rather
 * than running them in place. onCreate picks the theme and either reuses a service an earlier
 * instance bound or starts the service. onResume posts ResumeRunnable, which binds.
 * onServiceConnected keeps the binding only in state APP_STARTING and then shows the top screen,
 * and onDestroy unbinds only from APP_STARTED. The service, screen controller and theme are
 * static, so every instance and subclass shares them.
 */
package ru.calbeto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ru.calbeto.app.controller.ButtonState;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Прикладная оболочка обслуживания событий приложения и воспроизведения пользовательского интерфейса
 */
public abstract class AppActivity extends Activity implements DialogInterface.OnCancelListener, ServiceConnection, ScreenView {

	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected;
	 * ResumeRunnable and ConfirmClickListener read it directly. Most methods here use it without a
	 * null check, so they need a connected service.
	 */
	protected static Controller service;

	/**
	 * Created once by createController and then reused by later instances, each of which only
	 * repoints its callback to itself; controllerLock guards both steps.
	 */
	private static ScreenCommandHandler controller;

	/**
	 * Theme resource kept for the process. 0 means none has been chosen yet, and onCreate then
	 * derives one from the stored preference.
	 */
	private static int currentTheme;

	/**
	 * Коды команд меню
	 */
	protected int exitItemId = 559;
	private int logItemId = 555;
	private int commentsItemId = 556;
	private int dayThemeItemId = 557;
	private int nightThemeItemId = 558;

	/**
	 * ResumeRunnable sets APP_STARTING before binding. onServiceConnected accepts the binding only
	 * in that state and moves to APP_STARTED, the one state in which onDestroy unbinds.
	 */
	AppState state = AppState.APP_STOPPED;	
	/**
	 * Created by onCreateDialog(1) the first time showDialog(1) runs. The handler changes its
	 * text, and onCancel recognises it by reference.
	 */
	ProgressDialog progressDialog;

	private static Object controllerLock = new Object();
	private Bundle savedState;
	private Intent serviceIntent;

	private Handler handler = new Handler();
	private ScreenState screen;

	AppActivity activeActivity;
	/**
	 * Attempts shown in the progress text. At 0 the next attempt shows the dialog; hiding or
	 * cancelling it sets the count back to 0.
	 */
	int connectAttempts = 0;

	private Handler messageHandler = new ActivityMessageHandler(this);

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
		boolean ok = false;
		try {
			ok = super.bindService(intent, connection, mode);
		} catch (Exception e) {
			Logger.logErrorMessage("###############################################################################");
		}
		return ok;
	}

	@Override
	public final void showMessage(int errorCode) {
		// The subclass's getErrorMessage text becomes the service label, after a fixed first line.
		service.setLabel("Подключение не удалось:\n" + getErrorMessage(errorCode));
	}

	@Override
	public final void showConnecting(String address) {
		BuildFlags.isEnabled();
		Message message = messageHandler.obtainMessage();
		message.arg1 = 0;
		message.getData().putString("addr", address);
		messageHandler.sendMessage(message);
	}

	/**
	 * Выполнение действия в потоке интерфейса
	 */
	@Override
	public final void runAction(Action action) {
		if (action != null) {
			Message message = messageHandler.obtainMessage();
			message.obj = action;
			messageHandler.sendMessage(message);
		}
	}

	@Override
	public final void clear() {
		BuildFlags.isEnabled();
		Message message = messageHandler.obtainMessage();
		message.arg1 = 1;
		messageHandler.sendMessage(message);
	}

	@Override
	public final void notifyChanged() {
		runAction(new ContentChangedCallback(this));
	}

	@Override
	public final void update() {
		BuildFlags.isEnabled();
		Message message = messageHandler.obtainMessage();
		message.arg1 = 5;
		messageHandler.sendMessage(message);
	}
	// ---------------------------------------------------------------

	@Override
	public final void reset() {
		service.scrollToEnd();
		finish();
	}

	public final void openActivity(Class activityClass) {
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}

	@Override
	public final void hideConnecting() {
		BuildFlags.isEnabled();
		Message message = messageHandler.obtainMessage();
		message.arg1 = 2;
		messageHandler.sendMessage(message);
	}

	@Override
	public final void showScreen() {
		BuildFlags.isEnabled();
		showScreen(service.getTopPresentation());
	}

	@Override
	public final void selectTheme(int flag) {
		// -1 picks the day theme and any other flag picks night; for example, 0 or 1 both give
		// night.
		applyTheme(flag == -1 ? R.style.AppTheme_Day : R.style.AppTheme_Night);
	}

	@Override
	public final void applyTheme(int level) {
		// Unlike changeTheme, this leaves the application's theme as it is. The restarted activity
		// applies the static value in onCreate, before super.onCreate.
		currentTheme = level;
		finish();
		startActivity(new Intent(this, getClass()));
	}
	
	// ---------------------------------------------------------------

	protected static void onAppReady() {
	}

	protected abstract Class getServiceClass();

	protected abstract ScreenCommandHandler createController();

	protected abstract String getErrorMessage(int errorCode);

	/**
	 * The bundle is not read: the top screen comes from the service, and nothing happens until the
	 * service is known.
	 */
	private synchronized void restoreState(Bundle state) {
		if (service != null) {
			showScreen(service.getTopPresentation());
		}
	}

	private void showScreen(ScreenState model) {
		try {
			// A null model, or the model already shown (the same reference), is skipped, so
			// repeated calls don't rebuild the screen. Otherwise the controller shows it and a
			// content-changed action is posted.
			if (model != null && screen != model) {
				screen = model;
				getController().showCommand(model);
				notifyChanged();
			}
		} catch (Exception e) {
			CameraHelper.showErrorToast(getAppTag(), "Ошибка при показе представления", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// service.dismissGpsAlert runs after this result whatever resultCode was.
			case 65281:
				if (resultCode == Activity.RESULT_CANCELED) {
					// A canceled settings screen still counts: when location is allowed and the
					// provider list setting is readable, the GPS is checked again.
					if (service.isLocationPermitted()) {
						BuildFlags.isEnabled();
						String gpsStatus = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
						if (gpsStatus != null) {
							Log.v(getAppTag(), "Пользователь разрешил работу с GPS: " + gpsStatus);
							service.checkGps();
						}
					} else {
						BuildFlags.isEnabled();
					}
				}
				service.dismissGpsAlert();
				break;
			// The enabled flag is always set; the photo counts as taken unless the result was canceled.
			case 65282:
				service.setEnabledFlag(true);
				if (resultCode == Activity.RESULT_CANCELED) {
					service.onCameraResult(false);
				} else {
					service.onCameraResult(true);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(getAppTag(), "onBackPressed Called");
		// Back is turned into a jump to the home screen, so this activity stays in its task
		// instead of finishing.
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only cancelling the progress dialog matters here. An open service is asked to finish,
		// and the counter returns to 0 so the next attempt shows the dialog again.
		if (dialog == progressDialog) {
			if (service.isOpen()) {
				service.finish();
			}
			connectAttempts = 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate. With no static theme the stored value
		// decides: "-1" gives day, the default "-2" or any other number gives night, and text that
		// is not a number also gives night.
		if (currentTheme != 0) {
			setTheme(currentTheme);
		} else {
			int theme;
			try {
				int themeRes = Integer.valueOf(BaseApplication.getInstance().getPreferences().getString(85, "-2"));
				theme = themeRes == -1 ? R.style.AppTheme_Day : R.style.AppTheme_Night;
			} catch (NumberFormatException e) {
				theme = R.style.AppTheme_Night;
			}
			setTheme(theme);
			BaseApplication.getInstance().setTheme(theme);		
		}
		super.onCreate(savedInstanceState);
		activeActivity = this;
		// A service bound by an earlier instance is reused at once. Otherwise the service is
		// started with startFromActivity, and the bundle waits in savedState until
		// onServiceConnected.
		if (service != null) {
			service.setServiceClient(this);
			restoreState(savedInstanceState);
		} else {
			savedState = savedInstanceState;
			serviceIntent = new Intent(this, getServiceClass());
			serviceIntent.putExtra("startFromActivity", true);
			startService(serviceIntent);
			setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		}
	}

	/**
	 * Создание диалоговых окон
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case (1):
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Подключаемся");
				progressDialog.setOnCancelListener(this);
				return progressDialog;
			case (3):
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Reads the values the handler's case 8 packed into args, so args must not be null
				// for dialog 3. The dialog can't be cancelled, so only its two buttons close it,
				// and both are given the query id.
				final int queryId = args.getInt("id_query");
				builder.setMessage(args.getString("msg")).setTitle(args.getString("caption")).setCancelable(false).setPositiveButton(ResourceStore.getString((short) 190), new ConfirmClickListener(this, queryId)).setNegativeButton(ResourceStore.getString((short) 191), new DeclineClickListener(this, queryId));

				return builder.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Создание меню
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, ResourceStore.getString((short) 139)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		BuildFlags.isEnabled();
		// Debug log to log.txt: onOptionsItemSelected flips Logger.enabled from the check mark.
		menu.add(0, logItemId, 0, "Вести лог").setCheckable(true).setChecked(Logger.enabled);
		menu.add(0, dayThemeItemId, 0, "Дневная тема").setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, nightThemeItemId, 0, "Ночная тема").setIcon(android.R.drawable.ic_menu_view);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (service != null) {
			service.scrollToEnd();
		}
		// The instance whose binding was accepted releases it.
		if (state == AppState.APP_STARTED) {
			unbindService(this);
		}
		super.onDestroy();
	}

	/**
	 * Обработка сигнала нажатия кнопки
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.d(getAppTag(), "onKeyDown Called");
				// Back is always consumed here and never reaches super.onKeyDown. A selectable
				// model is removed from the service and, when a stack exists, popped from it. On the
				// empty root screen (layout 777) the exit question is asked.
				ScreenStack stack = service.getState();
				if (stack != null) {
					ScreenState model = service.getTopPresentation();
					if (model != null && model.isSelectable()) {
						service.removeModel(model);
						stack.pop(model);
					} else if (model != null && model.getType() == 777) {
						service.askExit();
					}
					// Only in this branch is the presentation refreshed after every back press,
					// even when nothing was removed.
					service.updatePresentation();
				} else {
					ScreenState model = service.getTopPresentation();
					if (model != null && model.isSelectable()) {
						service.removeModel(model);
					} else if (model != null && model.getType() == 777) {
						service.askExit();
					}
				}
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			return handled;
		} catch (Exception e) {
			CameraHelper.showErrorToast(getAppTag(), "Ошибка события по кнопке: " + keyCode, e);
		}
		// Reached only when an exception was toasted; back is then reported as unhandled.
		return false;
	}

	/**
	 * Выбор опции меню
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == 0) {
			service.askExit();
			handled = true;
		} else if (item.getItemId() == logItemId) {
			// The new state is the opposite of the current check mark, so an unchecked item turns
			// logging on and becomes checked.
			Logger.enabled = !item.isChecked();
			item.setChecked(Logger.enabled);
			handled = true;
		} else if (item.getItemId() == exitItemId) {
			BaseApplication.getInstance().getService().setEnabledFlag(false);
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setIntent);
			handled = true;
		} else if (item.getItemId() == commentsItemId) {
			// A negative request code means the started activity sends no result back to
			// onActivityResult.
			startActivityForResult(new Intent(this, ActivityImageWithComments.class), -1);
			handled = true;
		} else if (item.getItemId() == dayThemeItemId) {
			service.applyTheme(R.style.AppTheme_Day);
			handled = false;
		} else if (item.getItemId() == nightThemeItemId) {
			service.applyTheme(R.style.AppTheme_Night);
			handled = false;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		Intent pauseIntent = new Intent(this, getServiceClass());
		pauseIntent.putExtra("activityOnPause", true);
		startService(pauseIntent);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();     
		// Posting defers binding and the resume command to ResumeRunnable until after onResume
		// returns.
		handler.post(new ResumeRunnable(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder s) {
		// The cast to LocalBinder requires a service in the same process. The service is published
		// to this class and to the application before the state check, so a binding given back
		// because the state was not APP_STARTING still leaves them set.
		service = ((LocalBinder) s).getService();
		BaseApplication.getInstance().setService(service);
		service.setServiceClient(this);
		synchronized (state) {
			if (state != AppState.APP_STARTING) {
				unbindService(this);
				return;
			}
		}
		state = AppState.APP_STARTED;
		restoreState(savedState);
		service.setServiceClient(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// With the reference null, the next ResumeRunnable binds again.
		service = null;
		Toast.makeText(this, "Сервис неожиданно отключился", Toast.LENGTH_SHORT).show();
	}

	// ---------------------------------------------------------------

	/**
	 * Getters/Setters
	 */
	public static void setCurrentTheme(int currentTheme) {
		AppActivity.currentTheme = currentTheme;
	}

	/**
	 * Общий обработчик команд экрана
	 */
	private ScreenCommandHandler getController() {
		synchronized (controllerLock) {
			if (controller == null) {
				controller = createController();
			} else {
				controller.setCallback(this);
			}
		}
		return controller;
	}

	@Override
	public void changeTheme(int level) {
		// Same restart as applyTheme, but the theme is also recorded in the application so that
		// getThemeId returns it.
		currentTheme = level;
		BaseApplication.getInstance().setTheme(currentTheme);
		finish();
		startActivity(new Intent(this, getClass()));
	}

	protected String getAppTag() {
		return BaseApplication.appName;
	}

	@Override
	public final void showDialog(int id, String title, String message) {
		// The question goes to the service as a selectable button model, not as an Android dialog,
		// so a back press removes it as onKeyDown does.
		ButtonState model = new ButtonState(title, message, ResourceStore.getString((short) 190), null, ResourceStore.getString((short) 191), null);
		model.setOnPrimaryClickListener(new OnClickEnableListener(this, model, 500));
		model.setOnSecondaryClickListener(new OnClickDisableListener(this, model, 500));
		model.setSelectable(true);
		service.addModel(model);
	}
}
