/*
 * Static helpers for taking or picking photos, rotating a decoded photo by its EXIF orientation,
 * mapping size codes to target dimensions, and reporting errors. takePhoto and pickImage both
 * disable the application Controller's flag before they launch the external activity. takePhoto
 * also prepares a fixed output file and stores its path in the shared FileUtils.storagePath.
 * Errors go through logError to Logger and, when the static app is set, on to the service's
 * runOnScreen as an ErrorToast.
 */
package ru.calbeto.support;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.data.Controller;
import ru.calbeto.file.FileUtils;

public class CameraHelper {

	/**
	 * Used by showErrorToast and ErrorToast as the toast context; nothing in this class assigns
	 * it, and while it is null errors are only logged.
	 */
	public static BaseApplication app;

	/**
	 * Size codes 1–8 pair with getScaledWidth: code 4 gives 1280 × 720 and code 8 gives 1920 ×
	 * 1080, while any other code falls back to 600, the same as code 1.
	 */
	public static int getScaledHeight(int tgtSize) {
		switch (tgtSize) {
		case 1:
			return 600;
		case 2:
			return 768;
		case 3:
			return 864;
		case 4:
			return 720;
		case 5:
		case 6:
			return 900;
		case 7:
			return 1200;
		case 8:
			return 1080;
		}

		return 600;
	}

	/**
	 * Reads the EXIF orientation of filePath and redraws bitmap through a rotation matrix; flip
	 * and transpose orientations leave the angle at 0, so those copies are not rotated. The crop
	 * size comes from bmOptions' out dimensions, so they must not exceed bitmap's own size or
	 * createBitmap throws. If the EXIF data cannot be read, the file is decoded again at full size
	 * with no rotation.
	 */
	public static Bitmap loadRotatedBitmap(String filePath, Bitmap bitmap,
			BitmapFactory.Options bmOptions) {
		Bitmap rotatedBitmap = null;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			int rotationAngle = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotationAngle = 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotationAngle = 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotationAngle = 270;

			Matrix matrix = new Matrix();
			if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
				matrix.preRotate(rotationAngle);
			}

			int photoWidth = bmOptions.outWidth;
			int photoHeight = bmOptions.outHeight;

			if (orientation == 90 || orientation == 270) {
				photoWidth = bmOptions.outHeight;
				photoHeight = bmOptions.outWidth;
			}

			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, photoWidth,
					photoHeight, matrix, true);
		} catch (java.io.IOException e) {
			rotatedBitmap = BitmapFactory.decodeFile(filePath);
		}

		return rotatedBitmap;
	}

	public static int getScaledWidth(int tgtSize) {
		switch (tgtSize) {
		case 1:
			return 800;
		case 2:
			return 1024;
		case 3:
			return 1152;
		case 4:
			return 1280;
		case 5:
			return 1440;
		case 6:
			return 1600;
		case 7:
			return 1600;
		case 8:
			return 1920;
		}

		return 800;
	}

	public static void pickImage(Activity activity, int requestCode) {
		if (!isActivityValid(activity))
			return;

		Controller service = BaseApplication.getInstance().getService();

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		service.setEnabledFlag(false);

		activity.startActivityForResult(intent, 0xFF03);
	}

	public static final void showErrorToast(String tag, String message,
			Throwable t) {
		// Logging comes first, so the error is recorded even when no service is available to show
		// the toast.
		logError(message, t);

		try {
			if (app != null && app.getService() != null) {
				app.getService().runOnScreen(new ErrorToast(message, t));
			}
		} catch (Exception ignored) {
			Logger.logException(ignored);
		}
	}

	public static final void reportError(String errorMessage, Throwable e) {
		showErrorToast(BaseApplication.appName, errorMessage, e);
	}

	static boolean isActivityValid(Activity activity) {
		if (activity == null) {
			if (BuildFlags.isEnabled())
				;
		}

		return activity != null;
	}

	public static void takePhoto(Activity activity, int requestCode) {

		if (!isActivityValid(activity))
			return;

		Controller service = BaseApplication.getInstance().getService();

		Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Goes on only when some app handles the capture intent; otherwise the service shows a
		// hint instead.
		if (intentCam.resolveActivity(activity.getPackageManager()) != null) {
			File photoFile = null;

			try {
				if (!FileUtils.isStorageAvailable(false)) {
					// sneakyThrow lets this plain Exception pass unchecked, and since it is not an
					// IOException it leaves takePhoto past the handler below instead of being
					// reported.
					throw sneakyThrow(new Exception("Отсутствует карта памяти"));
				}

				File storageDir = Environment.getExternalStorageDirectory();

				if (storageDir == null) {
					throw sneakyThrow(new Exception("Отсутствует доступ к карте памяти"));
				}

				File dir = new File(storageDir.getAbsolutePath() + "/snapshots/");

				if (!dir.exists()) {
					dir.mkdir();
				}

				// Every capture reuses this one file, and an existing copy is deleted before the
				// camera writes a new one.
				photoFile = new File(dir, "car_snapshot.jpg");
				if (photoFile.exists()) {
					photoFile.delete();
				}

				// getCanonicalPath can throw IOException, which reaches the handler below and
				// cancels the capture.
				FileUtils.storagePath = photoFile.getCanonicalPath();
			} catch (IOException ex) {
				reportError("Ошибка при инициализации камеры", ex);
				photoFile = null;
			}

			if (photoFile != null) {
				try {
					service.setEnabledFlag(false);
					Uri uri = Uri.fromFile( new File(photoFile.getAbsolutePath()) ); 
					// EXTRA_OUTPUT asks the camera app to write the full image to this file URI.
					intentCam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					activity.startActivityForResult(intentCam, 0xFF02);
				} catch (Exception e) {
					throw e;
				}
			}
		} else {
			service.setHint("Отсутствует доступ к камере устройства");
		}
	}

	public static final void logError(String message, Throwable t) {
		Logger.logError(message, t);

		if (BuildFlags.isEnabled())
			;
	}

	/**
	 * Warnings take the same path as errors, so Logger writes them to logcat at error level.
	 */
	public static final void logWarning(String message, Throwable t) {
		logError(message, t);
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original Throwable is thrown
		// unchanged while the caller compiles as if T, an unchecked type, were thrown.
		throw (T) thrown;
	}
}
