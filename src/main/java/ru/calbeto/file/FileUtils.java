/*
 * Static helpers for the app's file handling: opening and writing app-private files, writing to
 * and reading from external storage, and listing directory entries sorted by name. Failures are
 * logged, reported or shown as a toast, and the methods return null, false or an empty result
 * instead of throwing. The public storagePath field holds the current photo's full path, which the
 * camera code sets and other code reads.
 */
package ru.calbeto.file;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.TextFormat;

public final class FileUtils {

	/**
	 * Full path of the current photo file. CameraHelper.takePhoto sets it, and the photo screens
	 * and senders read the shot from there.
	 */
	public static String storagePath;

	/**
	 * Opens an app-private file by name and returns null when it does not exist, so callers must
	 * check for null.
	 */
	public static final FileInputStream openInput(String path) {
		try {
			return BaseApplication.getInstance().openFileInput(path);
		} catch (FileNotFoundException e) {
			if (BuildFlags.isEnabled()) {
			}
		}		
		return null;
	}
    
    /**
     * Names of the non-directory entries at the external storage root, sorted case-insensitively.
     * When storage is not available the path is "", and the result is empty if that cannot be
     * listed.
     */
    public static final Vector listStorageFiles() {
    	return listFileNames(FileUtils.getStoragePath(), new NonDirectoryFilter());
    }
    
    private static Vector listFileNames(String path, FileFilter filter) {
    	Vector vector = new Vector();
    	// listFiles gives null when the path cannot be listed, and in that case the empty vector
    	// is returned.
    	File[] files = new File(path).listFiles(filter);
    	if (files != null) {
    		Arrays.sort(files, new FileNameComparator());
    		final int length = files.length;
    		for (int i = 0; i < length; i++) {
    			vector.add(files[i].getName());
    		}
    		return vector;
    	}
    	return vector;
    }
    
    /**
     * Like listFileNames but returns the File objects themselves, filtered by the given filter and
     * sorted by name ignoring case.
     */
    public static final Vector listSortedFiles(String path, boolean recourse, FileFilter filter) {
    	Vector vector = new Vector();
    	File[] files = new File(path).listFiles(filter);
    	do {
        	if (files != null) {
        		Arrays.sort(files, new FileNameSortComparator());
        		if (files != null) {
        			final int length = files.length;
        			for (int i = 0; i < length; i++) {
        				vector.add(files[i]);
        			}
        			return vector;
        		}
        	}
    	} while (false);
    	return vector;
    }
    
    public static final void saveToExternal(String dir, String fileName, byte[] data) {
    	try {
    		File root = Environment.getExternalStorageDirectory();
    		// When the root is not writable, the thrown exception is caught below and shown as an
    		// error toast naming the file, and nothing is written.
    		if (root.canWrite()) {
    			File file = new File((!TextFormat.isNullOrEmpty(dir) ? "" : root) + dir);
                if (!file.exists()) {
                    // mkdir creates only the last directory level; if a parent is missing, the
                    // stream below fails and the error goes to the toast.
                    file.mkdir();
                }
                FileOutputStream out = new FileOutputStream(new File(file, fileName));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
    		}
    		else {
    			throw new Exception("Запрещена запись на SD-карту");    			
    		}
    	}
    	catch (Exception e) {
    		CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при сохранении файла: " + fileName, e);
		}
    }
    
    /**
     * Writes into app-private storage with MODE_PRIVATE, replacing any existing file of that name;
     * the stream is closed even when writing fails, and errors are logged, not thrown.
     */
    public static final void saveFile(String fileName, byte[] data) {
        try {
        	FileOutputStream out = BaseApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
    		try {
    			out.write(data);
    			out.flush();
    		} catch (FileNotFoundException e) {
    			throw e;
    		} finally {
    			out.close();
    		}
        } catch (Exception e) {
          CameraHelper.logError("Ошибка при сохранении файла: " + fileName, e);
        }
    }

    /**
     * Any exception while checking is logged and reported as false, the same as a missing file.
     */
    public static final boolean fileExists(String path, String name) {
    	boolean result;
		try {
			result = (new File(path, name)).exists();
		} catch (Exception e) {
			Logger.logErrorMessage("Ошибка при проверке файла: " + path + ", " + name);
			result = false;
		}
    	return result;
    }
    
	/**
	 * Mounted storage counts as available, read-only storage counts only when allowReadOnly is
	 * true, and every other state counts as unavailable. Example: MEDIA_MOUNTED_READ_ONLY with
	 * allowReadOnly false gives false.
	 */
	public static boolean isStorageAvailable(boolean allowReadOnly) {
		boolean available = true;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				if (!allowReadOnly) {
					available = false;
				}
			} else {
				available = false;
			}
		}
		return available;
	}
    
    public static String getStoragePath() {
    	// Read-only storage still yields the real root path; only unavailable storage gives "".
    	return isStorageAvailable(true) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "";
    }
    
    public static final Vector listFilesIn(String path) {
    	return listFileNames(path, new NonDirectoryFilter());
    }
    
    public static byte[] readFile(String path, String name) {
    	File selectedFile = null;
    	// An empty path treats name as the whole path.
    	if (TextUtils.isEmpty(path)) {
    		selectedFile = new File(name);
    	}
    	else {
    		selectedFile = new File(path, name);	
    	}
        byte bytes[] = null;
    	if (!selectedFile.exists()) {
    		// A missing file returns null without reporting anything, unlike a read error.
    		return null;
    	}
    	// The buffer is sized to the file's length, and a read failure reports the error and
    	// returns null instead of a partly filled array.
    	bytes = new byte[(int) selectedFile.length()];
    	try {
    		FileInputStream in = new FileInputStream(selectedFile);
    		try {
    			in.read(bytes);
    		}
    		finally {
    			in.close();
    		}
    	}
    	catch (Exception e) {
    		CameraHelper.reportError("Ошибка при чтении файла: " + name, e);
    		bytes = null;
    	}
    	return bytes;
    }
}
