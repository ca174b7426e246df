/*
 * Keeps an in-memory table of resources keyed by short id: strings, integers, and image or binary
 * holders. The first read through getString, getResource or isFlagSet calls load. Load seeds
 * built-in default strings and then overlays records from the "resources" file. save writes the
 * whole table back in the same record format. putData and putResource store values received from
 * outside, and getBitmap asks the server for an image it does not hold yet. Writes to the table
 * happen while holding the shared lock object.
 */
package ru.calbeto.taxi.driver.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.data.ImageHolder;
import ru.calbeto.connection.packet.EntryPacket;
import ru.calbeto.file.FileUtils;

/**
 * Хранилище ресурсов.<br>
 */
public final class ResourceStore {
	
	/**
	 * Guards both the loaded flag and the entries table. Java monitors are reentrant, so methods
	 * already holding it can still call save, load or getInt.
	 */
	private static Object lock = new Object(); // WITH loaded AND entries
	
	/** Текстовые объекты */
	private static Hashtable entries; // WITH lock
	
	static {
		new Short((short) 30002);
	}
	
	/**
	 * Set by load even when reading the file fails, so the file is read at most once per process.
	 */
	private static boolean loaded = false;
	
	
	/**
	 * Reads the Integer stored under key 20007, as put there by putData. It yields 0 when the
	 * table does not exist yet or the key is absent.
	 */
	public static int getInt(short zId, int def) {
		int result = 0;
		synchronized(lock) {
			Short keyIsRes = new Short((short) 20007);
			if ((entries != null) && entries.containsKey(keyIsRes)) {
				result = ((Integer) entries.get(keyIsRes)).intValue();
			}
		}
		return result;
	} // ~ getInt
	
	
	/**
	 * Возвращает String из справочника текстовых ресурсов по указанному коду.
	 * 
	 * @param id
	 *            идентификатор ресурса
	 * @return значение
	 */
	public static final String getStringByCode(int id) {
		// Only the low byte of the code is used, offset by 9000. For example, code 7 and code
		// 0x107 both map to key 9007, which load seeds with "Закрыть".
		return getString((short) (((short) (id & 0x000000ff)) + 9000));
	} // ~ getStringByCode
	
	
	/**
	 * Возвращает String из справочника текстовых ресурсов по указанному
	 * идентификатору.
	 * 
	 * @param id
	 *            идентификатор ресурса
	 * @return значение
	 */
	public static final String getString(short id) {
		if (!loaded) {
			load();
		}
		Short keyObj = new Short(id);
		synchronized(lock) {
			if (!entries.containsKey(keyObj)) {
				BuildFlags.isEnabled();
				// A missing id yields an empty string rather than null.
				return "";
			}
		}
		return (String) entries.get(keyObj);
	} // ~ getString
	
	
	public static final void save() {
		synchronized(lock) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				// Each record is the short id, a type byte and a payload. The payload is a UTF
				// string for type 0, a four-byte int for type 1, or, for holders, their own type
				// byte followed by flags, length and raw bytes. This matches what load reads back
				// for types 2 and 3.
				Enumeration keys = entries.keys();
				while (keys.hasMoreElements()) {
					Short id = (Short) keys.nextElement();
					Object value = entries.get(id);
					System.out.println("Записали ресус с id="+id);
					dos.writeShort(id.shortValue());
					if (value instanceof String) {
						dos.writeByte(0);
						dos.writeUTF((String) value);
					} else if (value instanceof Integer) {
						dos.writeByte(1);
						dos.writeInt(((Integer) value).intValue());
					} // Integer
					else if (value instanceof ImageHolder) {
						ImageHolder holder = (ImageHolder) value;
						dos.writeByte(holder.type);
						dos.writeByte(holder.flags);
						dos.writeInt(holder.data.length);
						dos.write(holder.data);
					} // ImageHolder
				} // ~while
				byte[] data = baos.toByteArray();
				// Any exception is printed and swallowed, so callers get no sign of a failed save.
				FileUtils.saveFile("resources", data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // ~sync
	} // ~ save
	
	
	private static void remove(Short id) {
		// Callers already hold the lock. Hashtable.put would replace the value anyway, so this
		// step only adds a log line for ids that arrive twice.
		if (entries.containsKey(id)) {
			System.out.println("Одинаковые ресурсы: "+id);
			entries.remove(id);
		}// ~if
	} // ~ remove
	
	
	/**
	 * Stores the raw bytes without decoding them; getBitmap decodes them on first request. The
	 * table must already exist, which load ensures.
	 */
	public static void putResource(short id, byte resourceType, byte flags,
			byte[] data) {
		synchronized(lock) {
			Short keyObj = new Short(id);
			remove(keyObj);
			ImageHolder holder = new ImageHolder(resourceType, data);
			holder.flags = flags;
			entries.put(keyObj, holder);
		}
	} // ~ putResource
	
	
	private static void putString(short id, String value) {
		synchronized(lock) {
			Short keyObj = id;
			remove(keyObj);
			entries.put(keyObj, value);
		}
	} // ~ putString
	
	
	public static void putData(short id, byte[] data) {
		synchronized(lock) {
			Short keyObj = new Short(id);
			remove(keyObj);
			// Key 20007 holds a number read from the start of data, which getInt and isFlagSet
			// consult. Every other id is decoded as a string.
			if (id == 20007) {
				entries.put(keyObj, new Integer(BinaryUtils.readIntAt(data, 0)));
			} else {
				String s = BinaryUtils.readUtfStringAll(data, true);
				// Turns the two-character sequence backslash-n into a real line break, so "a\\nb"
				// becomes two lines.
				s = s.replace("\\n", "\n");
				entries.put(keyObj, s);
				// Receiving id 51 also writes an empty string under 30002. It then persists the
				// entire table, including everything received earlier, to the resources file.
				if (id == 51) {
					putString((short) 30002, "");
					save();
				}
			}
		}
	} // ~ putData
	
	
	/**
	 * Triggers the one-time load, then returns the stored holder, or null when the id is unknown.
	 */
	public static final ImageHolder getResource(short id) {
		if (!loaded) {
			load();
		}
		Short keyObj = new Short(id);
		synchronized(lock) {
			if (!entries.containsKey(keyObj)) {
				return null;
			}
		}
		return (ImageHolder) entries.get(keyObj);
	} // ~ getResource
	
	
	public static boolean isFlagSet() {
		boolean result = false;
		synchronized(lock) {
			// load returns at once after its first run. The result is true only when the number
			// stored under 20007 is positive, so a missing key reads as false.
			load();
			if (getInt((short) 20007, 0) > 0) {
				result = true;
			}
			
		}
		return result;
	} // ~ isFlagSet
	
	
	public static Bitmap getBitmap(short id) {
		Bitmap result = null;
		
		// Zero and negative ids are never requested and give null.
		if (id > 0) {
			try {
				ImageHolder holder = getResource(id);
				if (holder == null) { // not loaded
					// An unknown id is requested from the server as an entry of kind 3, and this
					// call returns null. Later calls find it only once it has been stored.
					EntryPacket ent = new EntryPacket();
					ent.addEntry((byte) 3, id);
					BaseApplication.getInstance().getService().sendPacketWaiting(ent);
				} else {
					// The decoded bitmap is cached in the holder, so decoding runs once. If
					// decoding fails, the field stays null and the next call tries again. Empty
					// data is never decoded.
					if ((holder.bitmap == null) && (holder.data.length > 0)) {
						try {
							holder.bitmap = BitmapFactory.decodeByteArray(
									holder.data, 0, holder.data.length);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					result = holder.bitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	} // ~ getBitmap

	
	private static void load() {
		synchronized(lock) {
			if (!loaded) {
				try {
					// The table is rebuilt from scratch: built-in defaults first, then file
					// records, so a saved value replaces the default with the same id.
					entries = new Hashtable();
					putString((short) 30004, "Логин");
					putString((short) 30005, "Пароль");
					putString((short) 30006, "Сервер");
					putString((short) 30007, "Настройки");
					putString((short) 139, "Выйти"); // Действие выйти
					putString((short) 205, "Подключиться");
					putString((short) 9007, "Закрыть");
					putString((short) 187, "Внимание");
					putString((short) 203, "Ожидайте ответа...");
					putString((short) 201,
							"Сервер не отвечает.\nПопробуйте повторить операцию ещё раз.");
					putString((short) 202, "Информация отправлена на сервер. Ожидайте...");
					// Repeated ids such as 203 simply replace the earlier entry, and remove logs
					// the duplicate.
					putString((short) 203, "Ожидайте ответа...");
					putString((short) 310, "Информация отправлена на сервер. Ожидайте...");
					putString((short) 312, "Загрузка... ");
					putString((short) 62, "Ошибка подключения к серверу. Пришёл не ожидаемый пакет.");
					putString((short) 63, "Подключение запрещено. Возможно, необходимо дать разрешение программе на доступ к сети.");
					putString((short) 64, "Ошибка подключения к серверу");
					putString((short) 65, "Не удаётся подключиться к серверу.\nДля того, чтобы выполнить подключение к резервному серверу на некоторых моделях телефонов требуется перезапуск программы.\n\nЗакрыть программу?");
					putString((short) 190, "Да");
					putString((short) 191, "Нет");
					putString((short) 193, "OK");
					putString((short) 278, "Подключение");
					putString((short) 279, "Интерфейс");
					putString((short) 280, "Сервер");
					putString((short) 281, "Контроллер");
					putString((short) 282, "Запуск");
					putString((short) 289, "Загрузка");
					putString((short) 307, "Осн. окно");
					putString((short) 308, "Осн.поток");
					putString((short) 165, "Ошибка");
					
					putString((short) 214, "Не задан логин/пароль");
					putString((short) 189, "Отмена");
					
					putString((short) 334, "Taxi");
					
					putString((short) 161, "Обновление");
					putString((short) 162, "Необходимо обновить версию приложения.\nВыполнить обновление?");
					
					putString((short) 203, "Ожидайте ответа...");
					
					// The file is closed when reading ends, however it ends.
					try (DataInputStream dis = new DataInputStream(FileUtils
								.openInput("resources"))) {
						// Unknown types keep the previously read value
						Object value = null;
						// Reading stops when the stream reports no more bytes. Each record mirrors
						// the layout written by save.
						while (dis.available() > 0) {
							Short id = new Short(dis.readShort());
							byte type = dis.readByte();
							BuildFlags.isEnabled();
							switch (type) {
							case 0:
								value = dis.readUTF();
								break;
							case 1:
								value = new Integer(dis.readInt());
								break;
							case 2: {
								byte flags = dis.readByte();
								int dataLength = dis.readInt();
								byte[] data = new byte[dataLength];
								dis.readFully(data);
								ImageHolder holder = new ImageHolder(
										(byte) 2, data);
								// Image records are decoded right away, unlike those stored by
								// putResource. An empty image keeps a null bitmap.
								if (dataLength > 0) {
									try {
										holder.bitmap = BitmapFactory
												.decodeByteArray(data, 0,
														dataLength);
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
								holder.flags = flags;
								id.shortValue();
								value = holder;
								break;
							} // Image
							case 3: {
								byte flags = dis.readByte();
								int dataLength = dis.readInt();
								byte[] data = new byte[dataLength];
								dis.readFully(data);
								value = new ImageHolder((byte) 3, data);
								((ImageHolder) value).flags = flags;
								id.shortValue();
								break;
							} // Binary
							default:
								break;
							}
							// Later records with the same id win over earlier ones and over the
							// defaults.
							remove(id);
							entries.put(id, value);
						}
					} finally {
						// Setting the flag here means a missing or damaged file still leaves the
						// store marked loaded. The store then holds the defaults plus whatever
						// records were read before the failure.
						loaded = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	} // ~ load

}
