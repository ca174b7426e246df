/*
 * Plays the phone's side of taking and picking pictures, so the app's photo screens can run under
 * Robolectric without a device. install must come first: it marks external storage mounted, makes
 * the capture intent resolve to a camera activity and puts Gallery in the media store's place.
 * After the app starts a capture or a pick for result, shoot, pick or pickWithoutFile find that
 * request, leave a picture where the app will look and deliver RESULT_OK to the asking activity.
 * Gallery shares one static path with the pick helpers, and that path decides what the media store
 * answers.
 */
package ru.calbeto.taxi.driver.app.photo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's part for photos: mounted storage, a camera app and a gallery. Their answers reach
 * the app as onActivityResult, with the picture in a file as those apps leave it.
 */
final class PhoneApps {

    /**
     * Only static helpers; never instantiated.
     */
    private PhoneApps() {
    }

    /**
     * Call once per test, before the app asks for a photo, on the application whose package
     * manager and content resolver the app uses.
     */
    static void install(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Without this entry the capture intent resolves to no activity, so an app that checks for
        // a camera first would never ask for one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Queries on media store content URIs, such as the one picked returns, now reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** The request the app made of another app with this action, or null if it made none. */
    static ShadowActivity.IntentForResult request(Activity from, String action) {
        ShadowActivity.IntentForResult request;
        // Each getNextStartedActivityForResult call takes the oldest request off the queue, so
        // requests with other actions are dropped, not kept. The loop ends on a match or, with
        // null, when the queue runs dry; a caller polling in runUntil sees null until the app has
        // started its request.
        while ((request = shadowOf(from).getNextStartedActivityForResult()) != null && !action.equals(request.intent.getAction())) {
        }
        return request;
    }

    /** The camera app: takes a w×h photo into the file the app named, then returns to the activity that asked. */
    static boolean shoot(Activity from, int w, int h) throws IOException {
        ShadowActivity.IntentForResult request = request(from, MediaStore.ACTION_IMAGE_CAPTURE);
        if (request == null) {
            return false;
        }
        // The app must have named its output in EXTRA_OUTPUT with a file URI; that path is where
        // the photo goes.
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Written before the result is delivered, so the file already exists when the activity
        // handles the result.
        write(new File(out.getPath()), w, h, Bitmap.CompressFormat.JPEG);
        // No result data comes back, so the app can find the photo only in the file it named.
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, null);
        return true;
    }

    /** The gallery: the driver picks a stored w×h picture. */
    static boolean pick(Activity from, int w, int h) throws IOException {
        // A fixed file, so a later pick overwrites the earlier picture.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/picture.png");
        picture.getParentFile().mkdirs();
        write(picture, w, h, Bitmap.CompressFormat.PNG);
        // Set before the result is delivered, because the app queries Gallery while handling it.
        Gallery.path = picture.getAbsolutePath();
        return picked(from);
    }

    /** The gallery: the driver picks a picture that is no file on the phone (one kept online). */
    static boolean pickWithoutFile(Activity from) {
        // With no path, Gallery's query returns a cursor with no rows.
        Gallery.path = null;
        return picked(from);
    }

    private static boolean picked(Activity from) {
        ShadowActivity.IntentForResult request = request(from, Intent.ACTION_PICK);
        if (request == null) {
            return false;
        }
        // The id in the picked URI is never read: Gallery answers every query with the same path.
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        return true;
    }

    /** A picture of noise, which compresses little, so its size is known from w×h. */
    static void write(File file, int w, int h, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seeding with w makes the pixels, and so the file, the same on every run for a given
        // size.
        Random random = new Random(w);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is always 0xff and the low 24 bits are random, so every pixel is opaque noise.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest, so JPEG removes as little of the noise as it can; PNG is
            // lossless and ignores it.
            bitmap.compress(format, 100, out);
        }
    }

    /** The media store's one picture: its file in the DATA column; no row for a picture that is no file. */
    public static final class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; pick and pickWithoutFile write
         * it and query reads it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One value per row, and MatrixCursor.addRow needs exactly one value per column, so
            // the app must project a single column; the URI, selection and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing: insert returns null and the others
            // report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
