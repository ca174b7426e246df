/*
 * Connects the driver terminal to its server and turns user commands, alarms, photo results and
 * GPS fixes into packets. The base ConnectionService calls the overrides here for the parser,
 * connection, packet worker, login requests built from saved preferences, notification icons and
 * the idle root screen. checkItem is the command path: each code is offered in turn to the base
 * class, the order controller, the photo inspection, the special commands and local screens, and
 * what is left goes to the server as a byte packet. Alarm state, the rotating server list in
 * preferences and a GPS send interval that grows while the position stands still are kept here.
 */
package ru.calbeto.taxi.driver.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.ConnectionService;
import ru.calbeto.app.IntProvider;
import ru.calbeto.app.TerminalMonitor;
import ru.calbeto.app.controller.AppViewController;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ItemSource;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.connection.PacketWorker;
import ru.calbeto.connection.SocketConnection;
import ru.calbeto.connection.packet.ByteValuePacket;
import ru.calbeto.connection.packet.GeoPoint;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketParser;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.connection.packet.StringListPacket;
import ru.calbeto.connection.packet.TypedIntPacket;
import ru.calbeto.file.FileUtils;
import ru.calbeto.location.GeoUtils;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.order.OrderController;
import ru.calbeto.taxi.driver.app.order.OrderJournal;
import ru.calbeto.taxi.driver.app.states.IdleState;
import ru.calbeto.taxi.driver.app.states.OrderState;
import ru.calbeto.taxi.driver.update.UpdateAwareConnection;
import ru.calbeto.taxi.driver.update.UpdateController;
import ru.calbeto.taxi.driver.packet.ClientInfoPacket;
import ru.calbeto.taxi.driver.packet.LoginPacket;
import ru.calbeto.taxi.driver.packet.PacketFactory;
import ru.calbeto.taxi.driver.packet.ParamsMessage;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public class TaxiDriverService extends ConnectionService {
	
	/**
	 * Read from the default shared preferences in onCreate; it is null before that, so the request
	 * and address methods rely on onCreate having run first.
	 */
	private SharedPreferences preferences;
	/**
	 * Time in ms of the last GPS send attempt. sendIntervalMs is the grown send interval, and 0
	 * means only pollInterval applies.
	 */
	private long lastSendTime; 
	/**
	 * Last position seen or sent; a pair of zeros means no position yet, which turns off interval
	 * growth and lets the next fix be stored as the first.
	 */
	private double lastLatitude;
	private double lastLongitude;
	private int sendIntervalMs;

	@Override
	public Class getType() {
		return MaximaTaxiDriverActivity.class;
	}

	@Override
	protected final String getChannelName() {
		return "Водительский терминал";
	}

	@Override
	protected final String getLogTag() {
		return TaxiDriverApplication.appName;
	}

	@Override
	protected final String getNotificationText() {
		return "Водительский терминал остановлен";
	}

	@Override
	protected final PacketParser createPacketHandler() {

		return new PacketFactory();
	}

	@Override
	protected final int iconFor(final int status) {

		int result;

		// Status 1 and 2 get their own notification icons; any other status gets the default icon.
		switch (status) {
		case 1:
			result = R.drawable.maxima64_yellow;
			break;
		case 2:
			result = R.drawable.maxima64_red;
			break;

		default:
			result = R.drawable.maxima64;
			break;
		}
		return result;
	}

	@Override
	protected final TerminalMonitor createMonitorTask() {
		return new DayNightTask(this, TaxiDriverApplication.appName, 15000);
	}

	@Override
	protected final String getTitle() {
		return "Maxima Taxi";
	}

	@Override
	protected final Packet createRequest() throws ProtocolException {

		// A missing login or password is sent as an empty string. The request also carries the
		// current order state, order id and status from OrderController.
		return new ClientInfoPacket(preferences.getString(
				getString(R.string.option_key__login), ""), preferences
				.getString(getString(R.string.option_key__password), ""), 0,
				OrderController.getInstance().getOrderState(), OrderController.getInstance().getOrderId(),
				OrderController.getInstance().status);

	}

	@Override
	protected final Packet createFallbackRequest() throws ProtocolException {

		// The fallback is a plain login that carries OrderJournal instead of the order fields.
		return new LoginPacket(preferences.getString(
				getString(R.string.option_key__login), ""), preferences
				.getString(getString(R.string.option_key__password), ""), 0,
				OrderJournal.getInstance());

	}

	@Override
	protected final void onConnected() {
		super.onConnected();
		// The journal starts sending only after the base class has handled the connection.
		OrderJournal.getInstance().sendAsync();

	}

	@Override
	protected final ScreenStack createRootStack() {
		return new IdleState(this);
	}

	/**
	 * Returns null when the address key is missing or empty, otherwise the comma-separated parts
	 * in order, so "a,b" gives [a, b]; String.split keeps inner empty parts and drops trailing
	 * ones.
	 */
	private Vector readServerAddresses() {
		Vector vc = null;

		if (preferences.contains(getString(R.string.option_key__server_addr))) {
			String addr = preferences.getString(
					getString(R.string.option_key__server_addr), "");
			if (!TextFormat.isNullOrEmpty(addr)) {
				vc = new Vector();
				String af[] = addr.split(",");
				for (String s : af) {
					vc.add(s);
				}
			}
		}
		return vc;
	}

	/**
	 * Rotates the saved server list and returns the new head, so each call moves on to the next
	 * address: "a,b,c" is saved back as "b,c,a" and "b" is returned, a single "a" stays "a", and
	 * no saved addresses give null.
	 */
	@Override
	public final String getText() {

		 String address = null;

		 Logger.debug("Изменяем порядок серверов в списке");

		 Vector addrList=readServerAddresses();
		 
		 if(addrList!=null && addrList.size()>0){
			 address = (String) addrList.firstElement();
			 
			 // Перемещаем первый адрес в конец списка.
				addrList.removeElementAt(0);
				addrList.add(address);
				
				String text="";
				
				for(String s:(Vector<String>)addrList){
					// A comma is added only once text is non-empty, so the rebuilt list has no
					// leading separator.
					text+=((TextFormat.isNullOrEmpty(text)?"":",")+s);
				}

				final SharedPreferences.Editor editor = preferences.edit();
			final String option = getString(R.string.option_key__server_addr);
			editor.putString(option, text);
			// The rotated order is stored before returning, so the next readServerAddresses starts
			// from it.
			editor.commit();

				address=(String)addrList.elementAt(0);
		 

		}
		return address;
	}
	
	/**
	 * Reads the head of the saved list without rotating it; null when no addresses are saved.
	 */
	@Override
	public final String getServerAddress() {
		String address=null;
		Vector addrList=readServerAddresses();
		 
		 if(addrList!=null && addrList.size()>0){
			 address=(String)addrList.elementAt(0);
		 }
		return address;
	}

	@Override
	protected final void setConnecting(boolean value) {

		// When connecting starts and notifyState is 1, the alarm state is sent again as a type 21
		// packet with 1 or 0, before the base class handles the change.
		if (value) {
			// Повторно сообщаем серверу состояние тревоги
			if (notifyState == 1) {
				int code = alarmOn ? 1 : 0;
				sendPacket(new TypedIntPacket((byte) 21, code));

			}
		}
		super.setConnecting(value);

	}

	@Override
	protected final void onRequestPrepared(Packet request) {
		// The journal is reset and then saved, so the stored copy is the reset one; the order
		// refresh timer starts before the base class takes the request.
		OrderJournal.getInstance().reset();

		OrderJournal.getInstance().save();
		OrderController.getInstance().startRefreshTimer();
		super.onRequestPrepared(request);
	}

	/**
	 * Toggled by setAlarmOn and command 21, and resent by setConnecting.
	 */
	private boolean alarmOn;

	private int pendingCount=0;
	
	// Признак включенной тревоги
	public final boolean isAlarmOn() {
		return alarmOn;
	}

	// Включение или отключение тревоги с оповещением сервера
	public final void setAlarmOn(boolean value) {
		alarmOn = value;

		showNotification(1);

		Packet pk;
		if (alarmOn) {
			pk = new TypedIntPacket((byte) 21, 1);
			Vector vc=new Vector();
			// Coordinates are attached only when GpsTracker fills vc, with latitude at index 0 and
			// longitude at 1 as Doubles; without a position the alarm packet goes without them.
			if(GpsTracker.getPosition(vc)){
				pk.latitude=(Double)vc.elementAt(0);
				pk.longitude=(Double)vc.elementAt(1);
				GpsTracker.logEvent("Отправляем координаты по сигналу Тревога: "+pk.latitude+", "+pk.longitude);
			}
			
		} else {
			// Turning the alarm off sends 0 and never adds coordinates.
			pk = new TypedIntPacket((byte) 21, 0);
		}
		
		sendPacket(pk);
	}

	/**
	 * Only a current state of kind 6 reaches OrderController. Otherwise the result is false. An
	 * exception is shown as a toast and also gives false.
	 */
	private final boolean tryHandleCommand(int command) {

		boolean result = false;

		try {
			if (currentState == null || currentState.getKind() != 6) {
				return result;
			}
			result = OrderController.getInstance().handleAction(this, command,
					currentState);
		} catch (Exception e) {
			CameraHelper
					.showErrorToast(
							TaxiDriverApplication.appName,
							TextFormat.formatTemplate(
									ResourceStore.getString((short) 299),
									String.valueOf(command)),
							e);
		}
		 return result;
	}
	
	/**
	 * Returns true when the command is consumed. 253 opens dialog 500, whose answer arrives in
	 * onDialogAnswer. 250 shows the server's text (parameter 10) only when parameter 9 came true and that
	 * text is non-empty; otherwise it goes to the server like any other command. 21 is
	 * consumed even when the code is not allowed. A screen's button hands its code cut to a byte,
	 * so 253 and 250 are compared masked.
	 */
	private boolean handleSpecialCommand(int command){
		boolean handled=true;
		
		
		if((command & 0xff)==253){
			getServiceClient().showDialog(500, ResourceStore.getString((short) 199),
					ResourceStore.getString((short) 200));
		}else if((command & 0xff)==250 && ((TaxiDriverApplication)TaxiDriverApplication.getInstance()).isAlertsEnabled()
				&& !TextFormat.isNullOrEmpty(((TaxiDriverApplication)TaxiDriverApplication.getInstance()).getDriverName())){
			setLabel(((TaxiDriverApplication)TaxiDriverApplication.getInstance()).getDriverName());
		}else if(command==1 && currentState!=null && currentState.getKind()!=2){
			if(isOnline()){
				sendPacketWaiting(new ByteValuePacket(Integer.valueOf(command)
						.byteValue(),0));
			}else{
				currentState=null;
				clearActivity();
			}
		}else if(command==21){
			if(TaxiDriverApplication.getInstance().isCodeAllowed(21))
				setAlarmOn(!alarmOn);
		}else{
			handled=false;
		}
		
		return handled;
		
	}

	/**
	 * Always returns true, so every code counts as consumed; code 0 stops right after the base
	 * checkItem, and the order controller and an active inspection get the code before the special
	 * and local handlers.
	 */
	@Override
	public final boolean checkItem(AppViewController screen, int code) {

		
		
		boolean result=super.checkItem(screen, code);
		if(result || code==0)	return true;
		
		 // Обработка дополнительных команд
		 if(tryHandleCommand(code)) return true;
		
		
		ScreenStack stack=screen.getStack();
		
		if (PhotoInspectionManager.getInstance().active) {
			boolean handled = false;
			// During an inspection only code 156 is stopped here. Other codes continue below. A
			// screen's button hands its code cut to a byte, so 156 is compared masked.
			if (PhotoInspectionManager.getInstance().active
					&& (code & 0xff) == 156) {
				openCamera();
				handled = true;
			}

			if (handled) {
				return true;
			}

		}

		if(screen!=null && stack!=null){
			stack.getKind();
		}

		if(!handleSpecialCommand(code)){
			if (code == 7) {
				// Получаем текущее состояние
				ScreenState state=this.getTopPresentation();

				// A selectable top state gets onAction(7) and is then removed; a non-selectable
				// one stays and the method ends.
				if(state!=null){
					if(state.isSelectable()){
						state.onAction(code);
					}else{
						return true;
					}
				}
				removeModel(state);
			} else if (BinaryUtils.isSeparatorChar(code)
					&& (screen instanceof ItemSource)) {
				ItemSource as = (ItemSource)screen;
				// Если это не корневой объект и список не зафиксирован - выходим из
				// вызывающего экрана
				if (screen.getState() != this.getState().getRoot() && !as.isExpanded()) {
					removeModel(screen.getState());
				}

				// Kind 6 stacks send the selection without waiting for a reply, other stacks wait;
				// the code is sent as its low byte.
				boolean isAction = screen.getStack().getKind() == 6;

				// Передаем на сервер список элементов
				List list = as.getSelectedKeys();
				// A missing selection is sent as an empty list.
				if(list==null) list=new Vector();

				if (isAction) {
					sendPacket(new StringListPacket(as.getModelId(), (Vector) list, Integer.valueOf(code).byteValue()));
				} else {
					sendPacketWaiting(new StringListPacket(as.getModelId(), (Vector) list,Integer.valueOf(code).byteValue()));
				}

			} else if (code == 35) {
				this.getState().push(this.getPresentationItem(35));
			} else if (code == 36) {
				this.getState().push(this.getPresentationItem(36));
			} else if (code == 37) {
				getState().push(getPresentationItem(37));
			} else if ((code & 0xff) == 156) {
				// Camera and photo editor codes are compared by low byte, so 412 also opens the
				// camera (412 & 0xff = 156).
				openCamera();
				
			} else if ((code & 0xff) == 157) {
				openPhotoEditor();
			} else {

				if(screen!=null && stack!=null){
					stack.getKind();
				}

				if(!handleSpecialCommand(code)){
					// Любая другая команда отсылается на сервер
					byte b=Integer.valueOf(code).byteValue();
					int count=0;
					if (currentState instanceof IntProvider) {
						count = ((IntProvider)currentState).getCount();
					}else if(screen instanceof IntProvider){
						count=((IntProvider)screen).getCount();
					}
					sendPacketWaiting(new ByteValuePacket(b, count));
				}else{
					sendMessage("Данная СПЕЦ.команда не поддерживается: "+code);
					setLabel("Данная СПЕЦ.команда не поддерживается: "+code);
				}
			}
		}
		
		return true;
	}

	@Override
	public final void onDialogAnswer(int tag, int value) {
		// Dialog 500 is the one opened for command 253; only answer 1 sends a byte packet of -3,
		// which is 253 cut to a byte, and other answers send nothing.
		if (tag == 500) {
			if (value == 1) {
				sendPacketWaiting(new ByteValuePacket((byte) -3, 0));
			}
		} else {
			super.onDialogAnswer(tag, value);
		}
	}

	@Override
	public final void startInspection(Vector photos, long requestId,
			int orderId, int timeoutMinutes, int mode,
			int extra, int inspectionType, int inspectionCode,
			Hashtable params) {

		// Inspection state lives in PhotoInspectionManager, whose active flag checkItem and
		// onCameraResult read.
		PhotoInspectionManager.getInstance().startInspection(this, photos,
				requestId, orderId, timeoutMinutes, mode,
				extra, inspectionType, inspectionCode, params);

	}

	@Override
	public final void onPositionChanged(double latitude, double longitude, double speed, long time, int status) {
		super.onPositionChanged(latitude, longitude, speed, time, status);
		long currentTimeMillis = System.currentTimeMillis();
		TaxiDriverApplication application = (TaxiDriverApplication) BaseApplication.getInstance();
		// Without a positive pollInterval nothing is sent and the fix is only remembered, so
		// polling enabled later compares against it.
		if (application.pollInterval > 0) {
			GpsTracker.logEvent("Требуется отправка GPS-данных на сервер");
			Double speedValue = speed;
			if (currentTimeMillis - lastSendTime > application.pollInterval) {
				// Once pollInterval has passed since the last send, a zero current or last pair
				// stores the current pair as the last one, seeding the comparison.
				if (!GeoUtils.isZeroCoordinate(latitude, longitude) && !GeoUtils.isZeroCoordinate(lastLatitude, lastLongitude)) {
					GeoUtils.isSamePosition(latitude, longitude, lastLatitude, lastLongitude);
				} else {
					lastLatitude = latitude;
					lastLongitude = longitude;
				}
			}
			// Позиция изменилась - сбрасываем увеличенный интервал отправки
			if (!GeoUtils.isZeroCoordinate(lastLatitude, lastLongitude)
					&& sendIntervalMs > ((TaxiDriverApplication) BaseApplication.getInstance()).pollInterval
					&& currentTimeMillis - lastSendTime > application.pollInterval
					&& !GeoUtils.isSamePosition(latitude, longitude, lastLatitude, lastLongitude)) {
				// Only a grown interval is reset, and only after pollInterval has passed and with
				// a known last position.
				sendIntervalMs = 0;
			}
			// With pollInterval 10000 and a car standing still, the first send already finds the
			// seeded position equal, so sendIntervalMs becomes 12000, then 14400, then 17280; each
			// wait uses the larger of the two.
			if (currentTimeMillis - lastSendTime > Math.max(application.pollInterval, sendIntervalMs)) {
				// lastSendTime advances even when the fix is all zeros and nothing is sent, so the
				// next attempt waits a full interval again.
				lastSendTime = currentTimeMillis;
				if (!GeoUtils.isZeroCoordinate(latitude, longitude)) {
					try {
						GpsTracker.logEvent("Отправляем GPS данные на сервер");
						GeoPoint packet = new GeoPoint(latitude, longitude, speedValue);
						packet.locationStatus = status;
						sendPacket(packet);
						if (!GeoUtils.isZeroCoordinate(lastLatitude, lastLongitude)) {
							// Пока позиция не меняется, интервал отправки растет
							if (GeoUtils.isSamePosition(latitude, longitude, lastLatitude, lastLongitude)) {
								if (sendIntervalMs == 0) {
									// Growth is 20% per send, truncated to int, starting from
									// pollInterval.
									sendIntervalMs = Double.valueOf(application.pollInterval * 1.2).intValue();
								} else {
									sendIntervalMs = Double.valueOf(sendIntervalMs * 1.2).intValue();
								}
							} else {
								sendIntervalMs = 0;
							}
						}
						// The last pair changes only after a send that threw nothing; on failure
						// the error is logged and the previous pair kept.
						lastLatitude = latitude;
						lastLongitude = longitude;
					} catch (Exception e) {
						CameraHelper.logError("Ошибка при отправке GPS данных на сервер", e);
					}
				}
			}
		} else {
			lastLatitude = latitude;
			lastLongitude = longitude;
		}
	}

	@Override
	protected final void switchState(ScreenStack oldScreen,
			ScreenStack newScreen) {
		super.switchState(oldScreen, newScreen);

		// Only leaving order states for a non-order state resets OrderController. Moving between
		// order states keeps it.
		if (!(newScreen instanceof OrderState)
				&& oldScreen instanceof OrderState) {
			OrderController.getInstance().reset();
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	protected final synchronized SocketConnection createConnectionImpl() {
		// Built once and reused on later calls; synchronized keeps two callers from each building
		// a connection.
		if (connectionImpl == null) {
			connectionImpl = new UpdateAwareConnection(this,
					new PacketFactory(), TaxiDriverApplication.appName);
		}

		return connectionImpl;
	}

	@Override
	protected final PacketWorker createPacketWorker(
			SocketConnection connectionImpl) {
		return new UpdateController(this, connectionImpl,
				TaxiDriverApplication.appName);
	}
	
	@Override
	protected final ScreenState getPresentationItem(int command) {

		ScreenState res = null;
		// Codes 35 and 36 give null, 37 a StandardMessageRequest, and every other code the base
		// class result.
		switch (command) {
		case 35:
		case 36:
			break;
		case 37:
			res = new StandardMessageRequest(this);
			break;
		default:
			res = super.getPresentationItem(command);
			break;
		}

		return res;
	}
	
	@Override
	public final void onConnectionConfirmed(Packet packet) {
		
		super.onConnectionConfirmed(packet);
		
		// The confirming packet is cast to ParamsMessage; its text becomes the driver alias before
		// checkGps runs.
		ParamsMessage pm=(ParamsMessage)packet;
		((TaxiDriverApplication)TaxiDriverApplication.getInstance()).driverAlias=pm.text;
		
		checkGps();
		
	}	
	
	@Override
	public final void onCameraResult(boolean taken){
		boolean handled=false;
		// While an inspection is active the result is consumed here, even when no photo was taken
		// or the storage path is missing; the base class sees it only otherwise.
		if(PhotoInspectionManager.getInstance().active){
			
			 PhotoInspectionManager manager = PhotoInspectionManager.getInstance();
			 if(manager.active){
				if (taken) {
					// Проверяем наличие файла снимка

					File file;
					String dir = FileUtils.storagePath;
					file = new File(dir);
					// Only the existence of FileUtils.storagePath is checked, not of a particular
					// photo file.
					boolean exists = file.exists();

					if (exists) {

						// Показываем экран подготовки фото к отправке

						manager.idleScreen = new ItemListScreen(
								"Фотоосмотр",
								"Подготовка фото для отправки...", null,
								null);

						manager.showScreen(this, manager.idleScreen);

						// Определяем индекс текущего снимка
						int index = manager.photoIndex;
						// Подготовка и отправка снимка выполняются в отдельном потоке
						PhotoSaveTask r = new PhotoSaveTask(manager, index, this);
						// The photo at manager.photoIndex is prepared and sent by PhotoSaveTask on
						// its own thread, so this callback returns while the preparation screen is
						// shown.
						Thread thread = new Thread(r);
						thread.start();

					}
				}
				
				handled=true;
			 }
		}
		if(handled){
			return;
		}
			super.onCameraResult(taken);
		
	}
	
}
