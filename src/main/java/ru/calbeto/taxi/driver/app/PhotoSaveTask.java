/*
 * A background job that decodes the photo at the shared storage path, downscales it toward the
 * size set for the owner's order, and saves it as JPEG. After a one-second pause it records a
 * timestamp, writes the file to the owner's path for this index, and stores that path and an
 * index-keyed int in preferences. It then caches the bytes in the owner, increments a global photo
 * count under key 200, and starts the upload and the next photo. Any failure is reported.
 */
package ru.calbeto.taxi.driver.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.support.CameraHelper;

final class PhotoSaveTask implements Runnable
{
	private PhotoInspectionManager owner;
	private final int index;
	private final ru.calbeto.app.data.Controller callback;

	PhotoSaveTask(PhotoInspectionManager owner, int index,
		      ru.calbeto.app.data.Controller callback)
	{
		this.owner=owner;
		this.index=index;
		this.callback=callback;
	}

	@Override
	public final void run()
	{
		try {
			try {
				Thread.sleep(1000);//1 сек
			} catch(InterruptedException e) {
				e.printStackTrace();
			}

			byte[] data=null;

			float targetWidth=(float)CameraHelper.getScaledWidth(owner.orderId);
			float targetHeight=(float)CameraHelper.getScaledHeight(owner.orderId);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image dimensions, without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(ru.calbeto.file.FileUtils.storagePath, opts);

			// The sample size is the larger of the two actual-to-target ratios, rounded. For
			// example, a 4000x3000 photo against a 1000x1000 target gives max(4.0, 3.0) = 4, so
			// about 1000x750 is decoded.
			int scale = Math.round(Math.max(((float)opts.outWidth/targetWidth), ((float)opts.outHeight/targetHeight)));

			opts.inJustDecodeBounds = false;
			opts.inSampleSize = scale;
			opts.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(ru.calbeto.file.FileUtils.storagePath, opts);

			bitmap=CameraHelper.loadRotatedBitmap(ru.calbeto.file.FileUtils.storagePath,bitmap, opts);

			try {
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);

				data=bStream.toByteArray();
				bStream.flush();
			} catch(Exception e) {
				CameraHelper.logWarning("Ошибка при конвертации файла "+ru.calbeto.file.FileUtils.storagePath, e);
				e.printStackTrace();
			}

			if(data != null) {

				BuildFlags.isEnabled();
				long timestamp=BaseApplication.getInstance().getAdjustedTime();
				// Preference keys are offset by index: 1100+ holds the save time, 1000+ the file
				// path and 1200+ an int set to 0. Index 3, for example, uses keys 1103, 1003 and
				// 1203.
				BaseApplication.getInstance().getPreferences().setLong(index+1100,timestamp);
				String path=owner.getPhotoFilePath(index);
				Boolean overwrite=true;
				java.io.File file=new java.io.File(path);
				// Any existing file at the target path is deleted before the new one is written.
				if(overwrite&&file.exists()) file.delete();

				try {

					ByteArrayOutputStream bStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);

					byte[] _data=bStream.toByteArray();
	
					try
					{
	
						java.io.FileOutputStream fileOutputStream=null;
						file=new java.io.File(path);
						java.io.File parentDir = file.getParentFile();
						
						// A parent directory that is not writable raises an error that is shown as
						// a toast. The steps after this block still run.
						if(parentDir.canWrite()) {
							if(!parentDir.exists())
							{
								parentDir.mkdir();
							}
							fileOutputStream = new java.io.FileOutputStream(file);
							fileOutputStream.write(_data);
							fileOutputStream.close();
						}else{
							throw new Exception("Запрещена запись");
						}
					}
					catch(Exception e)
					{
						CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при сохранении файла: "+path, e);
					}

					bStream.flush();
				} catch(Exception e) {
					CameraHelper.logWarning("Ошибка при записи файла "+path, e);
					e.printStackTrace();
				}

				BaseApplication.getInstance().getPreferences().setString(index+1000, path);
				BaseApplication.getInstance().getPreferences().setInt(index+1200, 0);

				owner.photoData.put(index, data);

				int count = BaseApplication.getInstance().getPreferences().getIntWithDefault(200, 0);
				BaseApplication.getInstance().getPreferences().setInt(200, count + 1);

				owner.sendPhotoChunk(callback, this.index);
				// The upload of this photo starts, if it is next in line, before moving on to the
				// next photo.
				owner.advancePhoto(callback);				
			}

		} catch(Exception e) {
			CameraHelper.reportError("Ошибка при получении снимка с камеры",e);
		}
	}
}
