/*
 * Dispatches incoming server packets by type to the order, photo inspection, alarm and message
 * handlers, and passes unknown types to the base worker. It also runs the update download. A
 * type-75 packet shows a confirm dialog whose buttons call startUpdate or cancelUpdate. A type-78
 * header must come before the parts: it sets the file name, the part count and one empty slot per
 * part. Each type-79 packet fills one slot and restarts a 60-second watchdog. When every slot is
 * filled, the parts are joined, saved under external storage and opened with the package
 * installer. The timer field is only read and replaced under timerLock.
 */
package ru.calbeto.taxi.driver.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import mms.MmsQueue;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.controller.ButtonState;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.PacketWorker;
import ru.calbeto.connection.SocketConnection;
import ru.calbeto.connection.packet.ItemList;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.ResultPacket;
import ru.calbeto.file.FileUtils;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.alerts.SignalManager;
import ru.calbeto.taxi.driver.app.PhotoInspectionManager;
import ru.calbeto.taxi.driver.app.StandardMessageRequest;
import ru.calbeto.taxi.driver.app.states.IdleState;
import ru.calbeto.taxi.driver.app.states.MenuState;
import ru.calbeto.taxi.driver.app.states.OrderState;
import ru.calbeto.taxi.driver.app.order.OrderController;
import ru.calbeto.taxi.driver.app.order.OrderJournal;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import ru.calbeto.taxi.driver.packet.ByteResultMessage;
import ru.calbeto.taxi.driver.packet.FlagPacket;
import ru.calbeto.taxi.driver.packet.ItemsPacket;
import ru.calbeto.taxi.driver.packet.NoticePacket;
import ru.calbeto.taxi.driver.packet.OrderChangeMessage;
import ru.calbeto.taxi.driver.packet.PhotoInspectionMessage;
import ru.calbeto.taxi.driver.packet.PositionPacket;
import ru.calbeto.taxi.driver.packet.ResponseCodeMessage;
import ru.calbeto.taxi.driver.packet.ServiceDataMessage;
import ru.calbeto.taxi.driver.packet.UpdateFilePacket;
import ru.calbeto.taxi.driver.packet.UpdatePartPacket;

public final class UpdateController extends PacketWorker {
	/**
	 * Counts distinct filled slots. Each type-78 header resets it, and it is compared with
	 * totalParts to detect completion.
	 */
	private int receivedParts = 0;

	private String fileName;
	private int totalParts;
	/**
	 * Holds one byte[] per part index and is pre-sized with null slots, so parts can arrive in any
	 * order. It stays null until the first type-78 header.
	 */
	private Vector parts;
	/**
	 * The update dialog currently shown; it is kept so it can be removed on a repeated prompt, on
	 * start or on cancel.
	 */
	private ButtonState confirmDialog;

	public UpdateController(Controller controller, SocketConnection connection, String name) {
		super(controller, connection, name);
		this.timerLock = new Object();
	}

	private Timer timer;
	private Object timerLock ;

	/**
	 * Resolves both paths canonically, so ".." steps and links are followed, then requires the
	 * target to lie below the storage root followed by a separator. For example, with root /sdcard
	 * it accepts "a.apk" but rejects "../x.apk" and anything resolving to /sdcard2/x.apk. An
	 * IOException from resolving goes to the caller.
	 */
	private static boolean isInsideExternalStorage(String name) throws IOException {
		File base = Environment.getExternalStorageDirectory();
		String basePath = base.getCanonicalPath();
		String targetPath = new File(base + File.separator + name).getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}


	/**
	 * Several checks run before a part is stored: the name must lie under external storage, the
	 * buffer must exist from the header, the part count must match the header and the index must
	 * be below it. Any failure, including a negative index that Vector.set rejects, lands in the
	 * catch, is shown on the label, and stores nothing.
	 */
	private void receiveUpdatePart(int idPart, int totalParts, byte[] part) {
		try {
			int offset;
			if (TextFormat.isNullOrEmpty(this.fileName)) {
				throw new Exception("Не указано имя файла-обновления");
			} else if (!isInsideExternalStorage(this.fileName)) {
				throw new Exception("Недопустимое имя файла-обновления");
			} else if (this.parts == null) {
            throw new Exception("Не создан буфер для хранения файла-обновления");
			} else if (totalParts != this.totalParts) {
            throw new Exception("totalParts != totalUpdateFileDataParts");
			} else if (idPart >= this.totalParts) {
				throw new Exception("idPart >= totalParts");
			} else {
				// A part sent again replaces its copy and is not counted twice.
				if (this.parts.set(idPart, part) == null) {
					this.receivedParts++;
				}
				// Completion is checked after every store. With 3 parts, the third distinct index
				// triggers the join even if an earlier index came twice.
				if (this.receivedParts == this.totalParts) {
					// Stops the pending watchdog so it cannot report a timeout after the download
					// has finished.
					synchronized(this.timerLock) {
						if (this.timer != null) {
							this.timer.cancel();
						}
					}

					// All parts received: join them into one file and hand it to the package installer
					Iterator iterator = this.parts.iterator();

					// The first pass sums the chunk lengths to size the output; parts of 4, 4 and
					// 2 bytes give 10.
					for(offset = 0; iterator.hasNext(); offset += ((byte[])iterator.next()).length) {
					}

					byte[] data = new byte[offset];
					offset = 0;
					Iterator chunks = this.parts.iterator();

					byte[] chunk;
					// The second pass copies each chunk at the running offset, so those same parts
					// land at 0, 4 and 8.
					for(int position = 0; chunks.hasNext(); offset = position += chunk.length) {
						chunk = (byte[])chunks.next();
						System.arraycopy(chunk, 0, data, offset, chunk.length);
					}

					FileUtils.saveToExternal("", this.fileName, data);
					BuildFlags.isEnabled();
					Intent intent = new Intent("android.intent.action.VIEW");
					// The URI points to the same validated name that was just written, relative to
					// the external storage root.
					Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + this.fileName));
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					intent.setFlags(268435456);
					BaseApplication.getInstance().getApplicationContext().startActivity(intent);
					owner.reset();
				} else {
					// Restart the watchdog that reports a stalled download
					synchronized(this.timerLock) {
						if (this.timer != null) {
							this.timer.cancel();
						}

						// A new timer is created each time because a cancelled Timer cannot
						// schedule again. The timeout therefore fires only after 60 seconds pass
						// with no new part.
						this.timer = new Timer("TimerUpdateMonitor");
						this.timer.schedule(new UpdateTimeoutTask(this, this.timer), 60000L);
					}
				}

			}
		} catch (Exception exception) {
			// The exception message names the check that failed, so the label shows which rule was
			// broken.
			owner.setLabel("Ошибка при загрузке обновления: " + exception.getMessage());
			CameraHelper.logError("Ошибка при загрузке обновления", exception);
		}
	}



	@Override
	protected final void onStateChanged(Controller controller, int confirmCode, int operation, int extraCode) {
		String message = "Пришло подтверждение операции: " + operation + " confirmCode=" + confirmCode + " extraCode=" + extraCode;
		Logger.init();
		if (2 == operation) {
			Logger.init();
			PhotoInspectionManager.getInstance().onChunkConfirmed(controller, confirmCode, extraCode);
		} else if (3 == operation) {
			Logger.init();
			MmsQueue.getInstance().onPartSent(controller, confirmCode, extraCode);
		}
		Logger.init();
		super.onStateChanged(controller, confirmCode, operation, extraCode);
	}

	@Override
	protected final void processMessage(Packet packet) {
		int type = packet.getType();
		switch(type) {
			case 13:
				OrderController.getInstance().onOrderChanged(this.owner, (OrderChangeMessage)packet);
				break;
			case 25: {
				boolean flag = ((FlagPacket)packet).flag;

				try {
					// Each alarm packet gets a new thread, so vibration and notification do not
					// hold up packet processing. Errors while starting the thread are logged.
					Thread thread = new Thread(new AlarmVibrator(this, flag));
					thread.start();
					break;
				} catch (Exception exception) {
					Logger.logError("Ошибка в процессе подтверждения сигнала \"Тревога\"", exception);
					break;
				}
			}
			case 28: {
				PhotoInspectionMessage info = (PhotoInspectionMessage)packet;
				this.owner.startInspection(info.items, info.timestamp, info.routeId, info.cityId, info.speedLimit, info.waitLimit, info.capacity, info.version, info.labels);
				break;
			}
			case 30: {
				ServiceDataMessage serviceData = (ServiceDataMessage)packet;
				PhotoInspectionManager.getInstance().handleStatus(this.owner, serviceData.stage, serviceData.count, serviceData.address, serviceData.note);
				break;
			}
			case 51:
				OrderController.getInstance().onArrivalTime(this.owner, this.owner.getState(), packet.sessionId);
				break;
			case 62: {
				ItemsPacket itemsPacket = (ItemsPacket)packet;
				StandardMessageRequest.publishList(itemsPacket.getItems());
				break;
			}
			case 70:
				OrderJournal.getInstance().applyStage(((ByteResultMessage)packet).getResult());
				break;
			case 73: {
				ResponseCodeMessage response = (ResponseCodeMessage)packet;
				OrderController.getInstance().onDriverMessage(this.owner, response.getCommand(), response.getOrderId());
				break;
			}
			case 75:
				// Any earlier prompt is removed first, so the owner holds only one update dialog
				// at a time. Its buttons call startUpdate and cancelUpdate on this controller.
				if (this.confirmDialog != null) {
					this.owner.removeModel(this.confirmDialog);
				}

				this.confirmDialog = new ButtonState(ResourceStore.getString((short)161), ResourceStore.getString((short)162), ResourceStore.getString((short)190), new UpdateStartListener(this), ResourceStore.getString((short)191), new UpdateCancelListener(this));
				this.owner.addModel(this.confirmDialog);
				break;
			case 78: {
				// A new header replaces the name, count and buffer and zeroes the counter, which
				// discards any parts of an earlier download.
				this.fileName = ((UpdateFilePacket)packet).fileName;
				this.totalParts = ((UpdateFilePacket)packet).partCount;
				this.parts = new Vector();
				// setSize fills the vector with nulls; receiveUpdatePart relies on these to tell
				// new parts from repeats.
				this.parts.setSize(this.totalParts);
				this.receivedParts = 0;
				break;
			}
			case 79: {
				UpdatePartPacket part = (UpdatePartPacket)packet;
				this.receiveUpdatePart(part.partIndex, part.partCount, part.payload);
				break;
			}
			case 80: {
				NoticePacket notice = (NoticePacket)packet;
				OrderController.getInstance().showMessage(this.owner, notice.command, notice.messageCode, notice.text);
				break;
			}
			default:
				super.processMessage(packet);
				break;
		}

	}

	@Override
	protected final void onServerNotice(ItemList itemList) {
		super.onServerNotice(itemList);
		// A flags value of 1 triggers the alarm signal after the base handling.
		if (itemList.getFlags() == 1) {
			((SignalManager)BaseApplication.getInstance().getSignalManager()).trigger(this.owner);
		}

	}

	@Override
	protected final void onAuthorized() {
		super.onAuthorized();
		// Runs after the base authorization handling, so the journal is sent only once that
		// handling has completed.
		OrderJournal.getInstance().sendAsync();
	}

	@Override
	protected final ScreenStack createIdleStack() {
		return new IdleState(this.owner);
	}

	/**
	 * Both actions remove the dialog first. startUpdate then hands over to the owner, while
	 * cancelUpdate resets it.
	 */
	final void startUpdate() {
		this.owner.removeModel(this.confirmDialog);
		this.owner.startUpdate();
	}

	final void cancelUpdate() {
		this.owner.removeModel(this.confirmDialog);
		this.owner.reset();
	}

	@Override
	protected final void handleResponse(ResultPacket result) {
		// Code 1 opens the menu, and code 6 opens the order screen, reading the result as a
		// PositionPacket. Other codes go to the base handler and return early, so no signal is
		// played for them.
		switch(result.getCode()) {
			case 1:
				this.owner.setState(new MenuState(this.owner));
				break;
			case 6:
				this.owner.setState(new OrderState(this.owner, (PositionPacket)result));
				break;
			default:
				super.handleResponse(result);
				return;
		}

		// Flags 1 triggers the alarm signal; any other value is passed to playSound as is.
		if (result.getFlags() == 1) {
			((SignalManager)BaseApplication.getInstance().getSignalManager()).trigger(this.owner);
		} else {
			BaseApplication.getInstance().getSignalManager().playSound(this.owner, result.getFlags());
		}
	}
}
