/*
 * Runs a driver photo inspection: it shows one capture screen per requested photo, uploads each
 * photo's bytes in chunks of 15360, and ends when a status arrives for the stored request id.
 * Progress lives in numbered preference slots so an interrupted upload can resume: 196 request id,
 * 198 order id, 199 index of the photo being uploaded, 200 stored photo count, 201 fully sent
 * count, 1100+i timestamp and 1200+i confirmed bytes of photo i. startInspection begins or
 * resumes, advancePhoto and sendNextPhoto walk the capture screens, and sendPhotoChunk and
 * onChunkConfirmed form the upload loop, where each confirmation sends the next chunk.
 */
package ru.calbeto.taxi.driver.app;

import android.os.Environment;
import android.util.SparseArray;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.TimedRequest;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.SortableItemList;
import ru.calbeto.connection.ConnectionListener;
import ru.calbeto.connection.packet.ByteValuePacket;
import ru.calbeto.file.FileUtils;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.packet.TrackPacket;

public final class PhotoInspectionManager implements ConnectionListener {
    /**
     * Created lazily by getInstance.
     */
    private static PhotoInspectionManager instance;
    /**
     * Final screen shown after the last capture step; upload status texts are written into it.
     */
    private ItemListScreen inspectionScreen;
    /**
     * Age limit in minutes for stored photos, checked against the timestamps in slots 1100+i.
     */
    private int timeoutMinutes;
    public int orderId = 0;
    private Vector photos = new Vector();
    /**
     * Index of the capture step being shown; PhotoStepMessages keys its item by it.
     */
    int photoIndex = 0;
    /**
     * True while an inspection with at least one photo runs; gates handleStatus and the resend in
     * onResult.
     */
    boolean active = false;
    /**
     * Photo bytes by index; an index with no entry stops sendPhotoChunk for it.
     */
    SparseArray photoData = new SparseArray();
    /**
     * If this is the current screen when a photo finishes uploading and more remain,
     * onChunkConfirmed removes it.
     */
    ScreenState idleScreen = null;
    /**
     * The one screen this manager has pushed and not yet removed; showScreen replaces it.
     */
    private ScreenState currentScreen = null;
    /**
     * Starts from the stored request id so a resumed inspection can be matched.
     */
    private long requestId = BaseApplication.getInstance().getPreferences().getLong(196, 0L);
    private int inspectionType = 0;
    private int inspectionCode = 0;
    private int extra = 0;
    private int mode = 0;
    private Hashtable params = null;

    private PhotoInspectionManager() {
        // Registers for connection changes, so the first getInstance call needs the application
        // and its service to exist.
        BaseApplication.getInstance().getService().addConnectionListener(this);
    }

    private void showInspectionScreen(Controller controller) {
        this.inspectionScreen = new ItemListScreen(false, 0, "Фотоосмотр", new PhotoInstructionMessages(this), null, null, 0, null, this.params, "", 0, (short) this.inspectionType, this.inspectionCode, (short) 0, 0, false, false, (byte) 0);
        showScreen(controller, this.inspectionScreen);
    }

    private void removeCurrentScreen(Controller controller) {
        // Removes only the screen this manager pushed; with none it does nothing.
        ScreenState screen = this.currentScreen;
        if (screen != null) {
            controller.removeModel(screen);
            this.currentScreen = null;
        }
    }

    public static synchronized PhotoInspectionManager getInstance() {
        PhotoInspectionManager photoInspectionManager;
        synchronized (PhotoInspectionManager.class) {
            if (instance == null) {
                instance = new PhotoInspectionManager();
            }
            photoInspectionManager = instance;
        }
        return photoInspectionManager;
    }

    @Override // ru.calbeto.connection.ConnectionListener
    public final void onResult(Controller controller, boolean connected) {
        // When the connection comes back during an active inspection, ByteValuePacket(3, 0) is
        // sent again through sendPacket.
        if (connected && this.active) {
            BuildFlags.isEnabled();
            controller.sendPacket(new ByteValuePacket(3, 0));
        }
    }

    private void showStatus(Controller controller, String text) {
        if (this.inspectionScreen != null) {
            // With a list controller the update goes through runOnScreen; otherwise the new list
            // is applied to the screen model directly.
            SortableItemList sortableItemList = (SortableItemList) this.inspectionScreen.getController();
            DefaultItemList defaultItemList = new DefaultItemList(this, text);
            if (sortableItemList != null) {
                controller.runOnScreen(new ListUpdateAction(this, sortableItemList, defaultItemList));
            } else {
                this.inspectionScreen.applyChanges(defaultItemList);
            }
        }
    }

    private void restart(Controller controller) {
        // Starts over: the current request id becomes the stored one, slots 199 to 201 go to zero,
        // and the first capture step is shown.
        this.photoIndex = 0;
        BaseApplication.getInstance().getPreferences().setLong(196, this.requestId);
        BaseApplication.getInstance().getPreferences().setInt(199, this.photoIndex);
        BaseApplication.getInstance().getPreferences().setInt(200, 0);
        BaseApplication.getInstance().getPreferences().setInt(201, 0);
        sendNextPhoto(controller);
    }

    static String getPhotoFilePath(int index) {
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // A null storage directory, like any other failure, is rethrown unchanged through
            // sneakyThrow.
            if (externalStorageDirectory == null) {
                throw new Exception("Отсутствует доступ к карте памяти");
            }
            // Photo i lives at photo_inspections/phi<i>.jpg under external storage, the path
            // startInspection reads back on resume.
            File file = new File(externalStorageDirectory.getAbsolutePath() + "/photo_inspections/");
            if (!file.exists()) {
                file.mkdir();
            }
            return new File(file, "phi" + index + ".jpg").getAbsolutePath();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    void sendPhotoChunk(Controller controller, int index) {
        Logger.init();
        // Sends only the photo named by the pointer in slot 199, and only once its bytes are
        // loaded.
        if (index != BaseApplication.getInstance().getPreferences().getIntWithDefault(199, 0) || this.photoData.get(index) == null) {
            return;
        }
        if (index != 0) {
            // And only after the previous photo is fully confirmed: its byte count in slot
            // 1200+index-1 must equal its length.
            if (BaseApplication.getInstance().getPreferences().getIntWithDefault((index + 1200) - 1, 0) != ((byte[]) this.photoData.get(index - 1)).length) {
                return;
            }
        }
        Logger.init();
        // The confirmed byte count is the offset of the next chunk.
        int offset = BaseApplication.getInstance().getPreferences().getIntWithDefault(index + 1200, 0);
        byte[] data = (byte[]) this.photoData.get(index);
        byte[] chunk = new byte[Math.min(15360, data.length - offset)];
        System.arraycopy(data, offset, chunk, 0, chunk.length);
        BuildFlags.isEnabled();
        // Example: a 40000-byte photo has 2 full chunks plus a remainder, so chunkCount is 3; at
        // offset 30720 chunkNumber is 2 and the chunk holds the last 9280 bytes.
        int fullChunks = data.length / 15360;
        int chunkCount = fullChunks + (fullChunks * 15360 < data.length ? 1 : 0);
        int chunkNumber = offset == 0 ? 0 : offset / 15360;
        // Photo 1, chunk 2 gives code 200002.
        Logger.init();
        // Confirm code: (photo index + 1) * 100000 + chunk number
        controller.sendPacket(new TrackPacket(this.requestId, index, chunkCount, chunkNumber, (index + 1) * 100000 + chunkNumber, chunk));
    }

    public final void advancePhoto(Controller controller) {
        // Past the last photo, sendNextPhoto shows the final screen instead of a capture step.
        this.photoIndex++;
        sendNextPhoto(controller);
    }

    private void sendNextPhoto(Controller controller) {
        boolean expired;
        if (this.photoIndex >= this.photos.size()) {
            showInspectionScreen(controller);
            return;
        }
        if (this.photoIndex != 0) {
            expired = false;
            int savedCount = BaseApplication.getInstance().getPreferences().getIntWithDefault(200, 0);
            long now = BaseApplication.getInstance().getAdjustedTime();
            int i = 0;
            while (true) {
                if (i >= savedCount) {
                    break;
                }
                long savedAt = BaseApplication.getInstance().getPreferences().getLong(i + 1100, 0L);
                // Any stored photo more than timeoutMinutes whole minutes old restarts from the
                // first photo; with a limit of 10, an age of 10.9 minutes counts as 10 and is not
                // expired here.
                if (savedAt != 0 && (now - savedAt) / 60000 > this.timeoutMinutes) {
                    expired = true;
                    break;
                }
                i++;
            }
            if (expired) {
                this.photoIndex = 0;
                restart(controller);
                return;
            }
        }
        FileEntry fileEntry = (FileEntry) this.photos.get(this.photoIndex);
        // The capture screen shows the entry title and a PhotoStepMessages list built from the
        // current index.
        showScreen(controller, new ItemListScreen(false, 0, fileEntry.title, new PhotoStepMessages(this, fileEntry), null, null, 0, null, this.params, "", 0, (short) this.mode, this.extra, (short) 0, 0, false, false, (byte) 0));
    }

    public final void onChunkConfirmed(Controller controller, int confirmCode, int receivedBytes) {
        Logger.init();
        // Reverses the code from sendPhotoChunk: 200002 gives index 1 and part 2.
        int index = (confirmCode / 100000) - 1;
        int part = confirmCode % 100000;
        String message = "Получили подтверждение получения фотоосмотра: confirmCode=" + confirmCode;
        Logger.init();
        // receivedBytes adds to the stored offset, so the next sendPhotoChunk call continues after
        // it.
        int sentBytes = BaseApplication.getInstance().getPreferences().getIntWithDefault(index + 1200, 0) + receivedBytes;
        BaseApplication.getInstance().getPreferences().setInt(index + 1200, sentBytes);
        Logger.init();
        if (this.inspectionScreen != null) {
            int length = ((byte[]) this.photoData.get(index)).length / 15360;
            // Same rounding up as chunkCount in sendPhotoChunk; part is shown counting from one.
            int partCount = (length * 15360 < ((byte[]) this.photoData.get(index)).length ? 1 : 0) + length;
            part++;
            showStatus(controller, "Отправляем фото " + (index + 1) + " из " + this.photos.size() + ", отправлена " + part + " часть из " + partCount);
        }
        // Photo done: it is counted in slot 201 and the pointer in 199 moves on, so the call below
        // targets the next photo, which is sent only if its bytes are already loaded.
        if (sentBytes == ((byte[]) this.photoData.get(index)).length) {
            Logger.init();
            int sentCount = BaseApplication.getInstance().getPreferences().getIntWithDefault(201, 0) + 1;
            BaseApplication.getInstance().getPreferences().setInt(201, sentCount);
            index++;
            if (index != this.photos.size()) {
                Logger.init();
                if (this.currentScreen == this.idleScreen) {
                    controller.removeModel(this.currentScreen);
                    this.currentScreen = null;
                }
            } else {
                showStatus(controller, "Фото отправлены");
            }
            Logger.init();
            int nextIndex = BaseApplication.getInstance().getPreferences().getIntWithDefault(199, 0) + 1;
            Logger.init();
            BaseApplication.getInstance().getPreferences().setInt(199, nextIndex);
        }
        Logger.init();
        // For an unfinished photo this sends its next chunk from the new offset.
        sendPhotoChunk(controller, index);
    }

    public final void handleStatus(Controller controller, int id, int status, String title, String text) {
        if (this.active) {
            // Only a status for the stored request id ends the inspection: all progress slots are
            // cleared and the manager's screen removed, and non-empty text is shown through
            // showNotice with 10000.
            if (BaseApplication.getInstance().getPreferences().getLong(196, 0L) == id) {
                this.active = false;
                BaseApplication.getInstance().getPreferences().setLong(196, 0L);
                BaseApplication.getInstance().getPreferences().setInt(199, 0);
                BaseApplication.getInstance().getPreferences().setInt(200, 0);
                BaseApplication.getInstance().getPreferences().setInt(201, 0);
                if (!TextFormat.isNullOrEmpty(text)) {
                    removeCurrentScreen(controller);
                    controller.showNotice(title, text, 10000);
                } else {
                    removeCurrentScreen(controller);
                }
            }
            // Status 3 sends ByteValuePacket(3, 0) whether or not the id matched, as long as the
            // inspection was active.
            if (status == 3) {
                controller.sendPacket(new ByteValuePacket(3, 0));
            }
        }
    }

    public final void startInspection(Controller controller, Vector vector, long requestId, int orderId, int timeoutMinutes, int mode, int extra, int inspectionType, int inspectionCode, Hashtable params) {
        boolean resume;
        boolean expired = false;
        boolean sendNext;
        this.active = true;
        // Resuming needs a nonzero request id equal to the one stored in slot 196.
        if (requestId != 0) {
            resume = BaseApplication.getInstance().getPreferences().getLong(196, 0L) == requestId;
        } else {
            resume = false;
        }
        this.requestId = requestId;
        this.orderId = orderId;
        this.mode = mode;
        this.extra = extra;
        this.inspectionType = inspectionType;
        this.inspectionCode = inspectionCode;
        this.params = params;
        this.photos.clear();
        int position = 0;
        for (RecordInfo record : (Vector<RecordInfo>) vector) {
            this.photos.add(new FileEntry(this, position, record.code, record.name));
            position++;
        }
        // An empty photo list leaves the inspection inactive.
        this.active = this.photos.size() > 0;
        BaseApplication.getInstance().getPreferences().setInt(198, this.orderId);
        this.timeoutMinutes = timeoutMinutes;
        // Resume reloads stored photos 0 to savedCount-1 from their files, stopping at the first
        // one at least timeoutMinutes old.
        if (resume) {
            try {
                int savedCount = BaseApplication.getInstance().getPreferences().getIntWithDefault(200, 0);
                long now = BaseApplication.getInstance().getAdjustedTime();
                for (int i = 0; i < savedCount; i++) {
                    long savedAt = BaseApplication.getInstance().getPreferences().getLong(i + 1100, 0L);
                    if (savedAt != 0 && (now - savedAt) / 60000 >= timeoutMinutes) {
                        expired = true;
                        break;
                    }
                    this.photoData.put(i, FileUtils.readFile("", getPhotoFilePath(i)));
                }
                if (expired) {
                    resume = false;
                    sendNext = true;
                } else {
                    // The in-flight photo's confirmed-byte slot is reset to 0, so its upload
                    // starts again from the first chunk.
                    this.photoIndex = BaseApplication.getInstance().getPreferences().getIntWithDefault(199, 0);
                    BaseApplication.getInstance().getPreferences().setInt(this.photoIndex + 1200, 0);
                    int sentCount = BaseApplication.getInstance().getPreferences().getIntWithDefault(201, 0);
                    // All photos stored: show the final screen and, if some are still unsent, send
                    // again from the pointer.
                    if (savedCount == this.photos.size()) {
                        if (sentCount == this.photos.size()) {
                            showInspectionScreen(controller);
                            sendNext = false;
                        } else {
                            showInspectionScreen(controller);
                            BaseApplication.getInstance().getPreferences().setInt(199, this.photoIndex);
                            sendPhotoChunk(controller, this.photoIndex);
                            sendNext = false;
                        }
                    } else {
                        // Photos still to take: resend the in-flight one if it is stored, then
                        // show the capture screen for the first photo not yet stored.
                        BaseApplication.getInstance().getPreferences().setInt(199, this.photoIndex);
                        if (this.photoIndex < savedCount) {
                            sendPhotoChunk(controller, this.photoIndex);
                        }
                        this.photoIndex = savedCount;
                        sendNextPhoto(controller);
                        sendNext = false;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable photo file, falls back to a fresh start.
                CameraHelper.logWarning("Ошибка при инициализации данных по фотоосмотру. Начинаем фотоосмотр заново.", e);
                resume = false;
                sendNext = true;
            }
        } else {
            sendNext = true;
        }
        // restart runs whenever resume is off, even for an empty list, where it shows the final
        // screen at once because index 0 is already past the end.
        if (!resume) {
            restart(controller);
            sendNext = false;
        }
        if (this.active && sendNext) {
            sendNextPhoto(controller);
        }
    }

    final void showScreen(Controller controller, ScreenState screenState) {
        ScreenState previousScreen = this.currentScreen;
        this.currentScreen = screenState;
        // TimedRequest screens are marked expanded before being pushed.
        if (screenState instanceof TimedRequest) {
            ((TimedRequest) screenState).expanded = true;
        }
        // The new screen is pushed before the old one is removed.
        controller.pushModel(screenState, "");
        if (previousScreen != null) {
            controller.removeModel(previousScreen);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the Throwable leaves
        // unchanged.
        throw (T) thrown;
    }
}
