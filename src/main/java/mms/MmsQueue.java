/*
 * Splits the images and comments of a free MMS into part files on external storage and sends them
 * one part at a time over the app's connection. enqueueMessage writes each JPEG in chunks of at
 * most 150 KiB, plus a part for each comment, and appends an entry to a "#"-separated queue kept
 * as the string preference 203. sendQueued sends the part that the head entry points to and sets
 * the sending flag. onPartSent clears the flag, advances the entry or removes it when its last
 * part is done, updates a progress notification and starts a thread for the next part.
 * retryCurrent rewinds the head entry to its first part.
 */
package mms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.ConnectionListener;
import ru.calbeto.connection.packet.ChunkedPayload;
import ru.calbeto.file.FileUtils;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.R;

/**
 * There is a single instance, made by getInstance, which registers itself for connection results
 * when built.
 */
public final class MmsQueue implements ConnectionListener {

	/**
	 * Path of the cache folder, set once by getCacheDir; an empty value means it is not yet set.
	 */
	private static String cacheDir = "";

	private static MmsQueue instance;
	/**
	 * Guards each read-modify-write of the queue string in preference 203.
	 */
	private static Object queueLock = new Object();
	/**
	 * Guards the one-time setting of cacheDir.
	 */
	private static Object cacheLock = new Object();

	/**
	 * Last message id handed out, loaded from and saved to preference 202.
	 */
	private int sequence = 0;

	/**
	 * Set once a part has gone to sendPacket and cleared by onPartSent or retryCurrent; while it
	 * is set, sendQueued sends nothing.
	 */
	private boolean sending = false;

	private List pending = new ArrayList();
	private NotificationManager notificationManager;

	private MmsQueue() {
		super();
		sequence = BaseApplication.getInstance().getPreferences().getIntWithDefault(202, 0);
		BaseApplication.getInstance().getService().addConnectionListener(this);
		// The notification service is taken from the service client, which must be an Activity
		// here or the cast throws.
		notificationManager = ((NotificationManager) ((Activity)BaseApplication.getInstance().getService().getServiceClient())
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Synchronized, so two threads calling first cannot build two queues and register two
	 * listeners.
	 */
	public synchronized static MmsQueue getInstance() {
		if (instance == null)
			instance = new MmsQueue();

		return instance;
	}

	/**
	 * Имя файла части MMS в кэше: номер сообщения, тип части (0 - изображение,
	 * 1 - комментарий), число изображений, номер изображения, число частей,
	 * номер части, порядковый номер файла.
	 */
	private static String buildPartName(int messageId, int type,
			int imageCount, int imageIndex, int partitionCount,
			int partitionIndex, int sequence) {
		// Example: message 7, an image part (type 0), 2 images, image index 1, 3 parts, part 0 and
		// file sequence 4 give "7_0_2_1_3_0_4.bin"; sendQueued reads the fields back by position.
		return String.format("%d_%d_%d_%d_%d_%d_%d.bin", messageId, type,
				imageCount, imageIndex, partitionCount, partitionIndex, sequence);
	}

	/**
	 * Queue entry "id;nextPart;files", e.g. "7;0;a.bin,b.bin"; names from buildPartName hold no
	 * ';', '#' or ',' that would break the splits.
	 */
	private static String buildEntry(int messageId, int partition,
			String filelist) {
		return String.format("%d;%d;%s", messageId, partition, filelist);
	}

	/**
	 * Rebuilds the queue, keeping every other entry in its order: dropping 7 from
	 * "3;1;x#7;0;y#9;0;z" gives "3;1;x#9;0;z". It then clears that message's notification.
	 */
	private void dropMessage(int messageId) {
		synchronized (queueLock) {
			String value = BaseApplication.getInstance().getPreferences()
					.getString(203, "");
			String result = "";

			if (!TextUtils.isEmpty(value)) {
				String[] messages = TextUtils.split(value, "#");
				for (int i = 0; i < messages.length; i += 1) {
					String[] message = TextUtils.split(messages[i], ";");
					if (messageId != Integer.parseInt(message[0])) {
						if (TextUtils.isEmpty(result)) {
							result = messages[i];
						} else {
							result += "#" + messages[i];
						}
					}
				}
			}

			BaseApplication.getInstance().getPreferences().setString(203, result);
			cancelNotification(messageId);
		}
	}

	/**
	 * Builds <external storage>/fleetapp/mms, one level at a time, and throws if there is no
	 * storage or a folder can't be made. Once it succeeds, it returns the stored path without
	 * checking that the folder still exists.
	 */
	private static String getCacheDir() throws Exception {
		synchronized (cacheLock) {
			if (TextUtils.isEmpty(cacheDir)) {
				File sd = Environment.getExternalStorageDirectory();
				if (sd != null) {
					File dir = new File(sd.getAbsolutePath() + "/fleetapp");
					if (!dir.exists()) {
						if (!dir.mkdir()) {
							throw new Exception(
									"Не могу создать папку для MMS: "
											+ dir.getAbsolutePath());
						}
					}
					dir = new File(dir.getAbsolutePath() + "/mms");
					if (!dir.exists()) {
						if (!dir.mkdir()) {
							throw new Exception(
									"Не могу создать папку для MMS: "
											+ dir.getAbsolutePath());
						}
					}
					cacheDir = dir.getAbsolutePath();
				} else {
					throw new Exception("Отсутствует доступ к карте памяти");
				}
			}
		}
		return cacheDir;
	}

	private void cancelNotification(int id) {
		notificationManager.cancel(id);
		pending.remove(Integer.valueOf(id));
	}

	/**
	 * Ids count on from the value read under preference 202 at construction, and each one is
	 * saved back there so that a restart goes on from it.
	 */
	private synchronized int nextId() {
		int id = sequence + 1;
		sequence++;
		BaseApplication.getInstance().getPreferences().setInt(202, sequence);
		return id;
	}

	/**
	 * Each send runs sendQueued on a new thread, so callers such as onPartSent return without
	 * waiting for it.
	 */
	private void startSending(Controller owner) {
		MmsSendTask task = new MmsSendTask(this, owner);
		new Thread(task).start();
	}

	/**
	 * Sets the next-part field of the head entry back to 0 and keeps the other entries, so
	 * "7;2;a,b,c#9;0;d" becomes "7;0;a,b,c#9;0;d". It then starts a send; an empty queue is left
	 * as it is.
	 */
	private void retryCurrent(Controller owner) {
		sending = false;

		synchronized (queueLock) {
			String value = BaseApplication.getInstance().getPreferences()
					.getString(203, "");
			if (!TextUtils.isEmpty(value)) {
				String current = TextUtils.split(value, "#")[0];

				String[] message = TextUtils.split(current, ";");
				int messageId = Integer.parseInt(message[0]);
				String partitions = message[2];

				// Текущее сообщение отправляется заново с первой части
				String avalibeRecords = null;
				// An entry always starts with digits, so a "#" is never at index 0 and "> 0" means
				// at least two entries.
				int sharedIndex = value.indexOf("#");
				if (sharedIndex > 0) {
					avalibeRecords = value.substring(sharedIndex + 1);
					value = String.format("%s#%s", buildEntry(messageId,
							0, partitions), avalibeRecords);
				} else {
					value = buildEntry(messageId, 0, partitions);
				}

				BaseApplication.getInstance().getPreferences()
						.setString(203, value);
				startSending(owner);
			}
		}
	}

	/**
	 * Only the first non-empty entry is looked at, since every branch returns. An empty file list,
	 * an unreadable file or a part index past the end drops that entry and starts another send for
	 * the next one. An exception is logged, and both the flag and the entry stay as they were.
	 */
	protected final void sendQueued(Controller owner) {
		if (!sending) {
			String avalibleRecords = BaseApplication.getInstance()
					.getPreferences().getString(203, "");
			if (!TextUtils.isEmpty(avalibleRecords)) {
				String[] messages = TextUtils.split(avalibleRecords, "#");
				for (int index = 0; index < messages.length; index += 1) {
					String current = messages[index];
					if (!TextUtils.isEmpty(current)) {
						String[] currentRecord = TextUtils.split(current, ";");
						int messageId = Integer.parseInt(currentRecord[0]);
						int nextPartition = Integer.parseInt(currentRecord[1]);
						String partitions = currentRecord[2];

						String[] partitionsArray = TextUtils.split(partitions,
								",");
						if (TextUtils.isEmpty(partitions)) {
							dropMessage(messageId);
							startSending(owner);
							return;
						}

						if (partitionsArray != null
								&& partitionsArray.length > nextPartition) {
							String partitionName = partitionsArray[nextPartition];

							try {
								String prefix = getCacheDir();
								byte[] data = FileUtils.readFile(prefix,
										partitionName);

								if (data == null) {
									dropMessage(messageId);
									startSending(owner);
									return;
								}

								// Strips ".bin" and splits on "_": "7_0_2_1_3_0_4" gives type 0, 2
								// images, image 1, 3 parts, part 0 and sequence 4. The message id
								// comes from the entry, not from field 0.
								partitionName = partitionName.substring(0,
										partitionName.indexOf("."));

								String[] nameParts = TextUtils.split(
										partitionName, "_");

								int imageCount = Integer.parseInt(nameParts[2]);
								int imageIndex = Integer
										.parseInt(nameParts[3]);

								int partitionCount = Integer.parseInt(nameParts[4]);
								int partitionIndex = Integer.parseInt(nameParts[5]);
								byte recordType = Byte.parseByte(nameParts[1]);
								int fileSequence = Integer.parseInt(nameParts[6]);

								ChunkedPayload record = new ChunkedPayload(
										messageId, imageCount, imageIndex,
										partitionCount, partitionIndex, recordType,
										fileSequence, data);

								owner.sendPacket(record);
								// Set only after sendPacket returns, so a throwing send leaves the
								// queue free to try again.
								sending = true;
								return;
							} catch (Exception e) {
								CameraHelper
										.logWarning(
												"Не удалось отправить часть MMS: "
														+ partitionName, e);
								return;
							}
						} else {
							dropMessage(messageId);
							startSending(owner);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the index of the part just sent; the matching entry is found by id.
	 */
	public final synchronized void onPartSent(Controller owner, int messageId,
			int partition) {
		// queueLock keeps this read-modify-write of preference 203 from racing enqueueMessage. The
		// method lock waits out an enqueueMessage between its first part file and its entry.
		sending = false;

		synchronized (queueLock) {
			String value = BaseApplication.getInstance().getPreferences()
					.getString(203, "");
			if (!TextUtils.isEmpty(value)) {
				String[] messages = TextUtils.split(value, "#");
				String currentMessage;
				for (int index = 0; index < messages.length; index += 1) {
					currentMessage = messages[index];
					String[] record = TextUtils.split(currentMessage, ";");

					int currentId = Integer.parseInt(record[0]);
					if (currentId == messageId) {
						String partitions = record[2];

						String[] partitionsArray = TextUtils.split(partitions,
								",");
						// The last part is done when its index is one less than the file count:
						// with 3 files, partition 2.
						if (partitionsArray.length == partition + 1) {
							String availableRecords = null;

							cancelNotification(currentId);

							// No queued entry needs the cached files any more, and no new message
							// is between its files and its entry, so the whole folder is emptied,
							// removed and made again.
							if (messages.length == 1) {
								BaseApplication.getInstance().getPreferences()
										.setString(203, "");

								try {
									String path = getCacheDir();
									File cache = new File(path);
									if (cache.exists()) {
										File[] cacheFiles = cache.listFiles();
										for (File cacheFile : cacheFiles) {
											cacheFile.delete();
										}
										cache.delete();
									}

									// getCacheDir returns its stored path without making the
									// folder again, so the folder is made here.
									cache = new File(getCacheDir());
									if (!cache.exists()) {
										if (!cache.mkdir()) {
											throw new Exception(
													"Не могу создать папку для MMS: "
															+ cache.getAbsolutePath());
										}
									}
								} catch (Exception e) {
									CameraHelper
											.logWarning(
													"Не удалось почистить кэш файлов с данными MMS",
													e);
								}

								// Returns without starting a send because the queue is now empty.
								return;
							}

							// Cuts off everything up to the first "#", which removes the head
							// entry and keeps the later ones.
							availableRecords = value.substring(value
									.indexOf("#") + 1);
							BaseApplication.getInstance().getPreferences()
									.setString(203, availableRecords);

							break;
						}

						int cutIndex = partitionsArray[0].indexOf(".");
						String[] nameParts = TextUtils.split(
								partitionsArray[0].substring(0, cutIndex), "_");

						int totalMessages = partitionsArray.length;
						// Progress is parts done over files listed: partition 1 of 4 files gives
						// 2*100/4 = 50%.
						int percent = (partition + 1) * 100 / totalMessages;

						String noticeText = "отправлено " + percent + "%";
						String noticeTitle = "Бесплатная MMS";
						Notification notice = new Notification(
								R.drawable.cmd_free_mms, "Отправка бесплатной MMS",
								System.currentTimeMillis());

						// Tapping the notification opens the service's type class with the
						// startFromActivity extra.
						Intent intent = new Intent(
								(Activity) BaseApplication.getInstance()
										.getService().getServiceClient(), BaseApplication
										.getInstance().getService()
										.getType());
						intent.putExtra("startFromActivity", true);
						PendingIntent activity = PendingIntent.getActivity(
								(Activity) BaseApplication.getInstance()
										.getService().getServiceClient(), 0, intent, 0);

						notice.setLatestEventInfo(
								(Activity) BaseApplication.getInstance()
										.getService().getServiceClient(), noticeTitle,
								noticeText, activity);
						// The message id is the notification id, so each update replaces the last
						// one and cancelNotification can clear it.
						notificationManager.notify(currentId, notice);

						// Replaces the first entry with this message's entry advanced by one:
						// after part 1, "7;1;a,b,c#9;0;d" becomes "7;2;a,b,c#9;0;d".
						int sharedIndex = value.indexOf("#");
						String messagesString = null;
						if (sharedIndex > 0) {
							messagesString = value.substring(sharedIndex + 1);
							value = String.format("%s#%s", buildEntry(
									messageId, partition + 1, partitions),
									messagesString);
						} else {
							value = buildEntry(messageId, partition + 1,
									partitions);
						}

						BaseApplication.getInstance().getPreferences()
								.setString(203, value);

						break;
					}
				}
			}

			// Reached after an advance, after a finished head entry is removed with others left,
			// or when no entry has the id.
			startSending(owner);
		}
	}

	/**
	 * Synchronized with onPartSent, so the cache folder is not emptied between this message's
	 * part files and its entry in the queue.
	 */
	public final synchronized void enqueueMessage(Controller owner, ArrayList images) {
		try {
			// 150 KiB, or 153600 bytes, per part file.
			int maxFileSize = 150 * 1024;
			int id = nextId();

			int messageCount = images.size();
			// This local counter, not the field, numbers every file of this message in turn,
			// across all images.
			int sequence = 0;
			StringBuffer fileList = new StringBuffer();
			Map data;
			byte[] image;
			String comment;
			Bitmap currentBitmap;
			for (int index = 0; index < messageCount; index += 1) {
				data = (Map) images.get(index);

				currentBitmap = (Bitmap) data.get("image");
				comment = (String) data.get("comment");

				image = null;
				if (currentBitmap != null) {
					try {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// If compression throws, image stays null, so only the comment part, if
						// any, is written for this entry.
						currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								stream);
						image = stream.toByteArray();
						stream.close();
					} catch (IOException e) {
						CameraHelper
								.logWarning("Ошибка при подкотовке MMS", e);
					}
				}

				int partitionCount = 0;
				int partitionIndex = 0;
				if (image != null) {
					// A rounded-up chunk count: 400000 bytes gives 2 with remainder 92800, so 3,
					// and 4 with a comment. With no image the count stays 0 even when a comment is
					// written.
					partitionCount = image.length / maxFileSize;
					if (image.length % maxFileSize > 0) {
						partitionCount += 1;
					}

					if (!TextUtils.isEmpty(comment)) {
						partitionCount += 1;
					}
				}

				if (image != null) {
					int position = 0;
					// The strict ">" sends a last chunk of exactly full size to the tail branch:
					// for 307200 bytes the loop writes one chunk and the tail writes 153600 bytes.
					while (image.length > position + maxFileSize) {
						int recordType = 0;

						byte[] part = new byte[maxFileSize];
						System.arraycopy(image, position, part, 0, part.length);
						position += maxFileSize;

						String fileName = buildPartName(id, recordType, images
								.size(), index, partitionCount, partitionIndex,
								sequence++);

						// Only the very first file of the message has no leading comma.
						if (partitionIndex > 0 || index > 0) {
							fileList.append(',').append(fileName);
						} else {
							fileList.append(fileName);
						}

						String cacheDir = getCacheDir();
						FileUtils.saveToExternal(cacheDir, fileName, part);

						partitionIndex++;
					}

					if (image.length - position > 0) {
						byte[] part = new byte[image.length - position];
						System.arraycopy(image, position, part, 0, image.length
								- position);

						int recordType = 0;

						String fileName = buildPartName(id, recordType, images
								.size(), index, partitionCount, partitionIndex,
								sequence++);

						if (partitionIndex > 0 || index > 0) {
							fileList.append(',').append(fileName);
						} else {
							fileList.append(fileName);
						}

						String cacheDir = getCacheDir();
						FileUtils.saveToExternal(cacheDir, fileName, part);

						partitionIndex++;
					}
				}

				// The comment part is type 1 and takes the index after the image parts.
				if (!TextUtils.isEmpty(comment)) {
					int recordType = 1;

					String fileName = buildPartName(id, recordType, images
							.size(), index, partitionCount, partitionIndex,
							sequence++);

					if (partitionIndex > 0 || index > 0) {
						fileList.append(',').append(fileName);
					} else {
						fileList.append(fileName);
					}

					byte[] array = BinaryUtils.toUtf8Bytes(comment, true);

					String cacheDir = getCacheDir();
					FileUtils.saveToExternal(cacheDir, fileName, array);
				}
			}

			// Empties the caller's list, which drops its references to the bitmaps.
			images.clear();
			System.gc();

			int partitionNumber = 0;

			String partitionsString = fileList.toString();
			// A new entry starts at part 0.
			String record = buildEntry(id, partitionNumber, partitionsString);

			if (!TextUtils.isEmpty(record)) {
				synchronized (queueLock) {
					String value = BaseApplication.getInstance()
							.getPreferences().getString(203, "");

					if (!TextUtils.isEmpty(value)) {
						value = value + "#" + record;
					} else {
						value = record;
					}

					BaseApplication.getInstance().getPreferences().setString(
							203, value);
				}

				// Runs on the calling thread and sends nothing if a part is already in flight.
				sendQueued(owner);
			}
		} catch (Exception e) {
			CameraHelper
					.reportError(
							"Ошибка при отправке бесплатной MMS",
							e);
		}
	}

	@Override
	public final void onResult(Controller owner, boolean success) {
		if (success) {
			retryCurrent(owner);
		}
	}

	/**
	 * Only rewinds when no part is waiting for its result.
	 */
	public final void resendIfIdle(Controller owner) {
		if (!sending) {
			retryCurrent(owner);
		}
	}
}
