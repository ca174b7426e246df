/*
 * Writes messages to logcat under the application name and, while enabled is set, appends them
 * with a timestamp to log.txt in the application's storage directory on external storage. The file
 * stream is opened on the first write after enabling, moving an oversized log aside, and then
 * stays open and is shared by later calls. Failures in file output are reported only to logcat.
 */
package ru.calbeto.support;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.misc.TextFormat;

public final class Logger {

	/**
	 * 5 MiB, that is 5,242,880 bytes; the size is checked only when the stream is opened, so the
	 * file can grow past it during a run.
	 */
	private static int maxLogBytes = 5 * 1024 * 1024; 
	private static FileOutputStream logStream = null;
	
	public static boolean enabled = false;

	public static void init() {		
	}
	
	public static void logException(Exception e) {
		logError("", e);
	}
	
	public static void debug(String message) {
		Log.d(BaseApplication.appName, message);
		writeToFile("debug: " + message);
	}
	
	public static void logError(String message, Throwable e) {
		// e must not be null; its stack trace goes to standard error, while logcat and the file
		// get only the message text.
		Log.e(BaseApplication.appName, message + "\n" + e.getMessage());
		e.printStackTrace();
		writeToFile("error: " + message + "\n" + e.getMessage());
	}
	
	private static String timestamp() {
		// Prefixes each file line with the adjusted time, date included, as formatted by
		// TextFormat.formatTime, followed by ": ".
		return TextFormat.formatTime(false, BaseApplication.getInstance().getAdjustedTime()) + ": ";
	} 
	
	public static void logErrorMessage(String message) {
		if (!TextFormat.isNullOrEmpty(message)) {
			Log.e(BaseApplication.appName, message);
			writeToFile("error: " + message);
		}
	}
	
	public static void info(String message) {
		Log.i(BaseApplication.appName, message);
		writeToFile("info: " + message);
	}

	private static void writeToFile(String message) {
		try {
			if (Logger.enabled) {
				if (logStream == null) {
					try {
						File file = new File(Environment.getExternalStorageDirectory().getPath() + BaseApplication.getStorageDir());
						  if(!file.exists()){
							   file.mkdirs();
						  }					
						
						file = new File(Environment.getExternalStorageDirectory().getPath() + 
								BaseApplication.getStorageDir(), "log.txt");
						
						// A log over the limit is renamed to a name built from the adjusted time,
						// and a new log.txt is then created in its place.
						if (file.exists() && file.length() > maxLogBytes) {
							file.renameTo(new File(Environment.getExternalStorageDirectory().getPath() + 
									BaseApplication.getStorageDir(), 
									DateFormat.format("yyyy-MM-dd_hh-mm-ss.log", BaseApplication.getInstance().getAdjustedTime()).toString()));
							
							file = new File(Environment.getExternalStorageDirectory().getPath() + 
									BaseApplication.getStorageDir(), "log.txt");
						}
						
						if (!file.exists()) { 
							file.createNewFile();							
						}
						logStream = new FileOutputStream(file, true);
						// The start banner is written once per opened stream, which marks the
						// start of each run in the appended file.
						logStream.write((timestamp() + "############## Программа запущена ##############\n\n").getBytes());
					} catch (Exception e) {
						// A failure to open turns file logging off for the rest of the process,
						// since nothing here sets enabled back to true.
						Logger.enabled = false;
						Log.e(BaseApplication.appName, "Запись в файл остановлена: " + e.getMessage());
					}
				}			
				logStream.write((timestamp() + message).getBytes());
				logStream.write("\n".getBytes());
				// Flushing after every message keeps the file current even if the process ends
				// abruptly.
				logStream.flush();
			}
		} catch (Exception e) {
			Log.e(BaseApplication.appName, "EXCEPTION: " + e.toString(), e);
		}		
	}
}
