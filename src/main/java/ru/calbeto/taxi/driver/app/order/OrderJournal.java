/*
 * Keeps one shared record of the current order's progress and fare figures, stores it in the file
 * "order", and reports pending progress through the Controller. Progress runs through seven
 * stages. Each stage has a confirmed, a failed and a done flag, and stages 1 to 6 also have a
 * time. Stage setters confirm a stage and clear its done flag. stageAt finds confirmed stages that
 * are neither failed nor done, and sendIfDue puts all of them into one OrderRequest. applyStage
 * then closes reported stages. Fare setters reopen stage 7 so the totals go out again. save keeps
 * the file only while some stage is pending. The static lock guards both creation of the instance
 * and sending.
 */
package ru.calbeto.taxi.driver.app.order;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.data.Controller;
import ru.calbeto.file.FileUtils;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.packet.OrderRequest;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Журнал по заказу
 */
public final class OrderJournal {
    /**
     * Adjusted time of the last send that returned without an exception. It is 0 until then, and
     * it is static and not saved.
     */
    private static long lastSendTime = 0L;
    private static OrderJournal instance;
    /**
     * Sender for OrderRequest packets. It is static, so each constructor call overwrites it,
     * though getInstance builds only one journal.
     */
    private static Controller store;
    private String orderId;
    private long createdAt = 0;
    /**
     * Stage 1 uses accepted as its confirmed flag, cancelled as its failed flag and sent as its
     * done flag, with createdAt as its time.
     */
    private boolean accepted;
    private boolean cancelled;
    private boolean sent;
    /**
     * Stage 2 (pickup) fields. Each later block of time plus confirmed, failed and done flags
     * plays the same role for its stage: drop is 3, reach 4, payment 5 and start 6.
     */
    private long pickupTime = 0;
    private boolean pickupConfirmed;
    private boolean pickupFailed;
    private boolean pickupDone;
    private long dropTime = 0;
    private boolean dropConfirmed;
    private boolean dropFailed;
    private boolean dropDone;
    private long reachTime = 0;
    private boolean reachConfirmed;
    private boolean reachFailed;
    private boolean reachDone;
    private long paymentTime = 0;
    private boolean paymentConfirmed;
    private boolean paymentFailed;
    private boolean paymentDone;
    private long startTime = 0;
    private boolean startConfirmed;
    private boolean startFailed;
    private boolean startDone;
    /**
     * Stage 7 has no time. completed is its confirmed flag, and the trip totals from toSnapshot
     * are sent instead of a time.
     */
    private boolean completed;
    private boolean completeFailed;
    private boolean completeDone;
    /**
     * SurchargeQuote elements, or null when none were loaded or set. load and setExtraChanges fill
     * it, and writeRoutePoints saves it.
     */
    private Vector routePoints = null;
    private double price;
    private double waitingCost;
    private int graceMinutes;
    private int waitMinutes;
    private double meterFare;
    private double billableTime;
    private double billableDistance;
    private double idleTime;
    private double baseFare;
    private int waitLimitMinutes;
    private int waitedMinutes;
    private boolean metered;
    private double manualPrice;
    private boolean hasManualPrice;
    private double bonusAmount;
    /**
     * Position taken by setDropTime and sent with stage 3. Both stay 0 when no fix has passed its
     * checks.
     */
    private double lastLat;
    private double lastLon;
    /**
     * Set only by load, when a started order was not yet completed. It is passed in toSnapshot,
     * but it is never saved and reset does not clear it.
     */
    private boolean autoCompleted;
    /**
     * True while sendIfDue runs, so overlapping calls return instead of building a second request.
     */
    private boolean sending = false;
    /**
     * Adjusted time of the last unforced call that passed the throttle in sendIfDue. It is not
     * saved.
     */
    private long lastCheckTime = 0;
    /**
     * Shared by getInstance and sendIfDue.
     */
    private static Object lock = new Object();

    /**
     * Runs once, through getInstance. It keeps the service for sending and restores the saved
     * journal before getInstance stores the instance.
     */
    private OrderJournal(Controller service) {
        store = service;
        load();
    }

    /**
     * Lazily builds the single journal under the lock with the application service as sender.
     * Later calls return the same object.
     */
    public static OrderJournal getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new OrderJournal(BaseApplication.appService);
            }
        }
        return instance;
    }

    /**
     * Writes one record per quote: tag 23, then count as an int, then surcharge and amount as
     * doubles, the same order load reads them in. The label is not written. With a null list
     * nothing is written, so load leaves the list null.
     */
    private void writeRoutePoints(DataOutputStream os) throws IOException {
        if (routePoints == null) {
            return;
        }
        Enumeration en = routePoints.elements();
        while (en.hasMoreElements()) {
            SurchargeQuote rp = (SurchargeQuote) en.nextElement();
            os.writeByte(23);
            os.writeInt(rp.count);
            os.writeDouble(rp.surcharge);
            os.writeDouble(rp.amount);
        }
    }

    /**
     * True when the adjusted clock and lastSendTime differ by more than 30000 in either direction,
     * so a clock that moved back also counts. Because lastSendTime starts at 0, it is true before
     * any successful send once the clock is past 30000.
     */
    public static boolean isTimeStale() {
        long timeNow = BaseApplication.getInstance().getAdjustedTime();
        return Math.abs(timeNow - lastSendTime) > 30 * 1000;
    }

    /**
     * Restores the journal from tagged records. Each record is one unsigned tag byte followed by
     * the value for that tag, read until no bytes remain. reset runs first, so any field whose tag
     * is absent keeps its initial value, and a missing file leaves the whole journal reset. A tag
     * not listed here reads no value. Records may come in any order, and a later record for the
     * same tag wins.
     */
    private void load() {
        reset();
        FileInputStream fis = FileUtils.openInput("order");
        if (fis == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(fis);
        try {
            while (dis.available() > 0) {
                int cmd = dis.readUnsignedByte();
                switch (cmd) {
                    case 0:
                        orderId = dis.readUTF();
                        break;
                    case 1:
                        createdAt = dis.readLong();
                        break;
                    case 2:
                        accepted = dis.readBoolean();
                        break;
                    case 3:
                        cancelled = dis.readBoolean();
                        break;
                    case 4:
                        sent = dis.readBoolean();
                        break;
                    case 5:
                        pickupTime = dis.readLong();
                        break;
                    case 6:
                        pickupConfirmed = dis.readBoolean();
                        break;
                    case 7:
                        pickupFailed = dis.readBoolean();
                        break;
                    case 8:
                        pickupDone = dis.readBoolean();
                        break;
                    case 9:
                        dropTime = dis.readLong();
                        break;
                    case 10:
                        dropConfirmed = dis.readBoolean();
                        break;
                    case 11:
                        dropFailed = dis.readBoolean();
                        break;
                    case 12:
                        dropDone = dis.readBoolean();
                        break;
                    case 13:
                        reachTime = dis.readLong();
                        break;
                    case 14:
                        reachConfirmed = dis.readBoolean();
                        break;
                    case 15:
                        reachFailed = dis.readBoolean();
                        break;
                    case 16:
                        reachDone = dis.readBoolean();
                        break;
                    case 17:
                        startTime = dis.readLong();
                        break;
                    case 18:
                        startConfirmed = dis.readBoolean();
                        break;
                    case 19:
                        startFailed = dis.readBoolean();
                        break;
                    case 20:
                        startDone = dis.readBoolean();
                        break;
                    case 21:
                        completeFailed = dis.readBoolean();
                        break;
                    case 22:
                        completeDone = dis.readBoolean();
                        break;
                    // Each tag 23 record appends one quote. No label is stored, so quotes come
                    // back with a null label. Note that SurchargeQuote takes amount before
                    // surcharge, the reverse of the file order.
                    case 23:
                        int count = dis.readInt();
                        double surcharge = dis.readDouble();
                        double amount = dis.readDouble();

                        if (routePoints == null) {
                            routePoints = new Vector<>();
                        }
                        routePoints.addElement(new SurchargeQuote(count, null,
                                amount, surcharge));
                        break;
                    case 24:
                        price = dis.readDouble();
                        break;
                    case 25:
                        waitingCost = dis.readDouble();
                        break;
                    case 26:
                        graceMinutes = dis.readInt();
                        break;
                    case 27:
                        waitMinutes = dis.readInt();
                        break;
                    case 28:
                        metered = dis.readBoolean();
                        break;
                    case 29:
                        meterFare = dis.readDouble();
                        break;
                    case 30:
                        baseFare = dis.readDouble();
                        break;
                    case 31:
                        completed = dis.readBoolean();
                        break;
                    case 32:
                        billableTime = dis.readDouble();
                        break;
                    case 33:
                        billableDistance = dis.readDouble();
                        break;
                    case 34:
                        idleTime = dis.readDouble();
                        break;
                    case 35:
                        waitLimitMinutes = dis.readInt();
                        break;
                    case 36:
                        waitedMinutes = dis.readInt();
                        break;
                    case 37:
                        paymentTime = dis.readLong();
                        break;
                    case 38:
                        paymentConfirmed = dis.readBoolean();
                        break;
                    case 39:
                        paymentFailed = dis.readBoolean();
                        break;
                    case 40:
                        paymentDone = dis.readBoolean();
                        break;
                    case 41:
                        hasManualPrice = dis.readBoolean();
                        break;
                    case 42:
                        manualPrice = dis.readDouble();
                        break;
                    case 43:
                        bonusAmount = dis.readDouble();
                        break;
                    case 44:
                        lastLat = dis.readDouble();
                        break;
                    case 45:
                        lastLon = dis.readDouble();
                        break;
                }
            }
            // After a restart, an order whose start stage was confirmed but not completed is
            // marked completed. This makes stage 7 pending, so the totals are sent with
            // autoCompleted set. This step runs only when reading ends without an exception.
            if (startConfirmed && !completed) {
                autoCompleted = true;
                completed = true;
            }
        } catch (EOFException eofe) {
            BuildFlags.isEnabled();
        } catch (Exception e2) {
            CameraHelper.logError("Ошибка при загрузке журнала по заказу", e2);
        }
    }

    /**
     * Reopens stage 7 by clearing its failed and done flags. It does not set completed, so stage 7
     * becomes pending only once completion has been confirmed.
     */
    private void clearFlags() {
        completeFailed = false;
        completeDone = false;
    }

    /**
     * Returns the lowest pending stage above stage, or 0 when there is none. Pending means
     * confirmed, not failed and not done. Passing 0 gives the first pending stage, and passing
     * each result back in steps through the rest. Example: with pickup and start pending,
     * stageAt(0) is 2, stageAt(2) is 6 and stageAt(6) is 0.
     */
    public final byte stageAt(byte stage) {
        if (accepted && !cancelled && !sent && stage <= 0) {
            return 1;
        }
        if (pickupConfirmed && !pickupFailed && !pickupDone && stage < 2) {
            return 2;
        }
        if (dropConfirmed && !dropFailed && !dropDone && stage < 3) {
            return 3;
        }
        if (reachConfirmed && !reachFailed && !reachDone && stage < 4) {
            return 4;
        }
        if (paymentConfirmed && !paymentFailed && !paymentDone && stage < 5) {
            return 5;
        }
        if (startConfirmed && !startFailed && !startDone && stage < 6) {
            return 6;
        }
        if (completed && !completeFailed && !completeDone && stage < 7) {
            return 7;
        }
        return 0;
    }

    /**
     * This setter, like every fare setter that calls clearFlags, reopens stage 7, so changed
     * totals go out on the next send. None of them saves.
     */
    public final void setPrice(double price) {
        this.price = price;
        clearFlags();
    }

    public final void setGraceMinutes(int graceMinutes) {
        this.graceMinutes = graceMinutes;
        clearFlags();
    }

    /**
     * Changes only the stage 1 time, not its flags.
     */
    public final void setCreatedAt(long time) {
        createdAt = time;
    }

    /**
     * When the new id does not equal the stored one, the whole journal is reset
     * first, so stage flags and fare data do not carry over to another order.
     */
    public final void setOrderId(String orderId) {
        if (!Objects.equals(this.orderId, orderId)) {
            OrderJournal.getInstance().reset();
        }
        // Assigned after the reset, which sets orderId to "", so the new id survives it.
        this.orderId = orderId;
    }

    /**
     * Replaces the route list with SurchargeQuote copies of the given Tariff elements, built from
     * index, label, amount and lastInput. With null input the list becomes empty rather than null,
     * and either way save writes no tag 23 records. Elements of any other type throw
     * ClassCastException.
     */
    public final void setExtraChanges(Vector points) {
        routePoints = new Vector();
        if (points != null) {
            Tariff priceStep;
            Enumeration<Tariff> en = points.elements();
            while (en.hasMoreElements()) {
                priceStep = en.nextElement();
                routePoints.add(new SurchargeQuote(
                        priceStep.index,
                        priceStep.label,
                        priceStep.amount,
                        priceStep.lastInput));
            }
        }
        clearFlags();
    }

    public final void setMetered(boolean metered) {
        this.metered = metered;
        clearFlags();
    }

    /**
     * Returns every saved field to its initial value, with orderId set to "" rather than null.
     * autoCompleted, sending and lastSendTime keep their values, and nothing is saved.
     */
    public final void reset() {
        orderId = "";
        createdAt = 0;
        accepted = false;
        cancelled = false;
        sent = false;
        pickupTime = 0;
        pickupConfirmed = false;
        pickupFailed = false;
        pickupDone = false;
        dropTime = 0;
        dropConfirmed = false;
        dropFailed = false;
        dropDone = false;
        lastLat = 0;
        lastLon = 0;
        reachTime = 0;
        reachConfirmed = false;
        reachFailed = false;
        reachDone = false;
        paymentTime = 0;
        paymentConfirmed = false;
        paymentFailed = false;
        paymentDone = false;
        startTime = 0;
        startConfirmed = false;
        startFailed = false;
        startDone = false;
        completed = false;
        completeFailed = false;
        completeDone = false;
        routePoints = null;
        price = 0;
        waitingCost = 0;
        graceMinutes = 0;
        waitMinutes = 0;
        waitLimitMinutes = 0;
        waitedMinutes = 0;
        metered = false;
        meterFare = 0;
        billableTime = 0;
        billableDistance = 0;
        idleTime = 0;
        baseFare = 0;
        manualPrice = 0;
        hasManualPrice = false;
        bonusAmount = 0;
        lastCheckTime = 0;
    }

    /**
     * Closes the given stage, sets sent, then forces a send of whatever is still pending. Example:
     * 4 sets reachDone, dropDone and pickupDone, while 7 also sets startDone, paymentDone and
     * completeDone and clears completed. Stage 1 only sets sent. Any value outside 1 to 7 throws
     * before sent is set, and the exception is shown as a toast, so no flag changes.
     */
    public final void applyStage(byte stageNone) {
        try {
            // Each stage also marks all earlier stages as done
            switch (stageNone) {
                case 1:
                    break;
                case 7:
                    completeDone = true;
                    // With completed cleared, stage 7 stays closed even after clearFlags later
                    // clears completeDone.
                    completed = false;
                case 6:
                    startDone = true;
                case 5:
                    paymentDone = true;
                case 4:
                    reachDone = true;
                case 3:
                    dropDone = true;
                case 2:
                    pickupDone = true;
                    break;
                default:
                    throw new Exception(TextFormat
                            .formatTemplate(
                                    ResourceStore.getString((short) 177),
                                    String.valueOf(stageNone)));
            }
            // sent is stage 1's done flag, so every valid stage also closes stage 1. The forced
            // send skips the throttle and reports stages confirmed after the last request.
            sent = true;
            sendIfDue(true);
        } catch (Exception e) {
            CameraHelper.showErrorToast(BaseApplication.appName, "RecivedJournalData", e);
        }
    }

    public final void setWaitingCost(double waitingCost) {
        this.waitingCost = waitingCost;
        clearFlags();
    }

    public final void setWaitMinutes(int waitMinutes) {
        this.waitMinutes = waitMinutes;
        clearFlags();
    }

    /**
     * Confirms stage 2 and clears its done flag, so a new time is reported even if the stage was
     * already done. Nothing is saved here. setDropTime, setReachTime and setPaymentTime behave the
     * same way for their stages.
     */
    public final void setPickupTime(long time) {
        pickupTime = time;
        pickupConfirmed = true;
        pickupFailed = false;
        pickupDone = false;
    }

    /**
     * Makes stage 7 pending by confirming completion and clearing its failed and done flags.
     */
    public final void setCompleted(boolean completed) {
        this.completed = true;
        completeFailed = false;
        completeDone = false;
    }

    /**
     * When no stage is pending, the file is deleted, so the next load starts from a reset journal.
     * Otherwise every saved field is written as a tag byte followed by its value. The tags need
     * not be in numeric order, because load dispatches on each tag, but each tag must keep the
     * value type that load reads for it. autoCompleted, lastCheckTime and the quote labels are not
     * written.
     */
    public final void save() {
        System.out.println("Сохраненние журнала по заказу");
        if (stageAt((byte) 0) == 0) {
            BaseApplication.getInstance().deleteFile("order");
            return;
        }
        // Records are built in memory and written to the file in one call. If writing into the
        // buffer throws, the bytes already in it are still saved.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try {
            os.writeByte(0);
            os.writeUTF(orderId);
            os.writeByte(1);
            os.writeLong(createdAt);
            os.writeByte(2);
            os.writeBoolean(accepted);
            os.writeByte(3);
            os.writeBoolean(cancelled);
            os.writeByte(4);
            os.writeBoolean(sent);
            os.writeByte(5);
            os.writeLong(pickupTime);
            os.writeByte(6);
            os.writeBoolean(pickupConfirmed);
            os.writeByte(7);
            os.writeBoolean(pickupFailed);
            os.writeByte(8);
            os.writeBoolean(pickupDone);
            os.writeByte(9);
            os.writeLong(dropTime);
            os.writeByte(10);
            os.writeBoolean(dropConfirmed);
            os.writeByte(11);
            os.writeBoolean(dropFailed);
            os.writeByte(12);
            os.writeBoolean(dropDone);
            os.writeByte(13);
            os.writeLong(reachTime);
            os.writeByte(14);
            os.writeBoolean(reachConfirmed);
            os.writeByte(15);
            os.writeBoolean(reachFailed);
            os.writeByte(16);
            os.writeBoolean(reachDone);
            os.writeByte(37);
            os.writeLong(paymentTime);
            os.writeByte(38);
            os.writeBoolean(paymentConfirmed);
            os.writeByte(39);
            os.writeBoolean(paymentFailed);
            os.writeByte(40);
            os.writeBoolean(paymentDone);
            os.writeByte(17);
            os.writeLong(startTime);
            os.writeByte(18);
            os.writeBoolean(startConfirmed);
            os.writeByte(19);
            os.writeBoolean(startFailed);
            os.writeByte(20);
            os.writeBoolean(startDone);
            os.writeByte(31);
            os.writeBoolean(completed);
            os.writeByte(21);
            os.writeBoolean(completeFailed);
            os.writeByte(22);
            os.writeBoolean(completeDone);
            // Route records sit between the completion flags and the price, each under tag 23.
            writeRoutePoints(os);
            os.writeByte(24);
            os.writeDouble(price);
            os.writeByte(25);
            os.writeDouble(waitingCost);
            os.writeByte(26);
            os.writeInt(graceMinutes);
            os.writeByte(27);
            os.writeInt(waitMinutes);
            os.writeByte(28);
            os.writeBoolean(metered);
            os.writeByte(29);
            os.writeDouble(meterFare);
            os.writeByte(32);
            os.writeDouble(billableTime);
            os.writeByte(33);
            os.writeDouble(billableDistance);
            os.writeByte(34);
            os.writeDouble(idleTime);
            os.writeByte(30);
            os.writeDouble(baseFare);
            os.writeByte(35);
            os.writeInt(waitLimitMinutes);
            os.writeByte(36);
            os.writeInt(waitedMinutes);
            os.writeByte(41);
            os.writeBoolean(hasManualPrice);
            os.writeByte(42);
            os.writeDouble(manualPrice);
            os.writeByte(43);
            os.writeDouble(bonusAmount);
            os.writeByte(44);
            os.writeDouble(lastLat);
            os.writeByte(45);
            os.writeDouble(lastLon);
        } catch (EOFException eofe) {
            eofe.printStackTrace();
        } catch (Exception e2) {
            CameraHelper.showErrorToast(BaseApplication.appName,
                    ResourceStore.getString((short) 176),
                    e2);
        }
        FileUtils.saveFile("order", baos.toByteArray());
    }

    public final void setMeterFare(double meterFare) {
        this.meterFare = meterFare;
        clearFlags();
    }

    public final void setWaitLimitMinutes(int waitLimitMinutes) {
        this.waitLimitMinutes = waitLimitMinutes;
        clearFlags();
    }

    /**
     * Confirms stage 3 and clears its done flag. It then records the last known position only when
     * the tracker reports outside and fixed and neither coordinate is near 0. Otherwise lastLat
     * and lastLon keep their previous values. Index 0 of the position is stored as latitude and
     * index 1 as longitude.
     */
    public final void setDropTime(long time) {
        dropTime = time;
        dropConfirmed = true;
        dropFailed = false;
        dropDone = false;
        if (!GpsTracker.getInstance(BaseApplication.getInstance())
                .isOutsideAndFixed()) {
            return;
        }
        Vector position = GpsTracker.getInstance(BaseApplication.getInstance())
                .getLastKnownPosition();
        if (position == null
                || BinaryUtils.approxEquals((Double) position.get(0), 0.0)
                || BinaryUtils.approxEquals((Double) position.get(1), 0.0)) {
            return;
        }
        lastLat = (Double) position.get(0);
        lastLon = (Double) position.get(1);
    }

    /**
     * Builds one OrderRequest with an item for every pending stage and sends it. No flag changes
     * here, so stages stay pending, and later calls send them again, until applyStage closes them.
     * The sending flag is checked before the lock and again inside it. A call that arrives while a
     * send runs returns at once, and because the lock is reentrant, the flag also turns away a
     * nested call on the same thread.
     */
    public final void sendIfDue(boolean forcedCheck) {
        if (sending) {
            return;
        }
        synchronized (lock) {
            if (sending) {
                return;
            }
            try {
                sending = true;

                // Не слишком часто проверяем?
                if (!forcedCheck) {
                    long currentTime = BaseApplication.getInstance()
                            .getAdjustedTime();
                    if (Math.abs(currentTime - lastCheckTime) < 1000) {
                        return;
                    }
                    lastCheckTime = currentTime;
                }

                // With nothing pending, nothing is sent and lastSendTime stays as it was.
                byte firstStage = stageAt((byte) 0);
                if (firstStage == 0) {
                    return;
                }
                try {
                    OrderRequest request = new OrderRequest();
                    // Steps through the pending stages in increasing order. Example: with 2, 3 and
                    // 7 pending, the request gets the pickup time, then the drop time with the
                    // position, then the trip totals; stageAt(7) then returns 0 and the loop ends.
                    for (byte stage = firstStage; stage != 0; stage = stageAt(stage)) {
                        switch (stage) {
                            case 1:
                                request.addTimedItem(orderId,
                                        (byte) 1, createdAt);
                                break;
                            case 2:
                                request.addTimedItem(orderId,
                                        (byte) 2, pickupTime);
                                break;
                            // The position is set on the request itself, not on the item, so each
                            // request carries at most one position.
                            case 3: {
                                String orderId = this.orderId;
                                long dropTime = this.dropTime;
                                double lat = lastLat;
                                double lon = lastLon;
                                request.addTimedItem(orderId,
                                        (byte) 3,
                                        dropTime);
                                request.latitude = lat;
                                request.longitude = lon;
                                break;
                            }
                            case 4:
                                request.addTimedItem(orderId,
                                        (byte) 4, reachTime);
                                break;
                            case 5:
                                request.addTimedItem(orderId,
                                        (byte) 5,
                                        paymentTime);
                                break;
                            case 6:
                                request.addTimedItem(orderId,
                                        (byte) 6, startTime);
                                break;
                            // Stage 7 sends a totals snapshot built at this moment instead of a
                            // time.
                            case 7:
                                request.addTripTotals(orderId,
                                        (byte) 7,
                                        toSnapshot());
                                break;
                            default:
                                throw new Exception(
                                        TextFormat
                                                .formatTemplate(
                                                        ResourceStore
                                                                .getString((short) 177),
                                                        String.valueOf(stage)));
                        }
                    }
                    // lastSendTime moves only when sendPacket returns without throwing.
                    store.sendPacket(request);
                    lastSendTime = BaseApplication.getInstance()
                            .getAdjustedTime();
                } catch (Exception e) {
                    CameraHelper
                            .showErrorToast(
                                    BaseApplication.appName,
                                    TextFormat
                                            .formatTemplate(
                                                    ResourceStore
                                                            .getString((short) 178),
                                                    String.valueOf(firstStage)), e);
                }
            } finally {
                // Runs on every exit, including the throttle and empty-journal returns, so the
                // flag is always cleared.
                sending = false;
            }
        }
    }

    public final String getOrderId() {
        return orderId;
    }

    public final void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
        clearFlags();
    }

    public final void setWaitedMinutes(int waitedMinutes) {
        this.waitedMinutes = waitedMinutes;
        clearFlags();
    }

    public final void setReachTime(long time) {
        reachTime = time;
        reachConfirmed = true;
        reachFailed = false;
        reachDone = false;
    }

    /**
     * Sets the manual-price flag, which is saved under tag 41 and passed in toSnapshot. It does
     * not reopen stage 7.
     */
    public final void markManualPrice(boolean marked) {
        this.hasManualPrice = true;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final void setBillableTime(double billableTime) {
        this.billableTime = billableTime;
        clearFlags();
    }

    /**
     * Unlike the other stage setters, this one saves at once, so the confirmed start survives a
     * restart. If completion has not been confirmed by then, load marks the order auto-completed.
     */
    public final void setStartTime(long time) {
        startTime = time;
        startConfirmed = true;
        startFailed = false;
        startDone = false;
        save();
    }

    public final long getPickupTime() {
        return pickupTime;
    }

    public final void setBillableDistance(double billableDistance) {
        this.billableDistance = billableDistance;
        clearFlags();
    }

    public final void setPaymentTime(long paymentTime) {
        this.paymentTime = paymentTime;
        paymentConfirmed = true;
        paymentFailed = false;
        paymentDone = false;
    }

    public final long getDropTime() {
        return dropTime;
    }

    public final void setIdleTime(double idleTime) {
        this.idleTime = idleTime;
        clearFlags();
    }

    public final long getReachTime() {
        return reachTime;
    }

    /**
     * The manual price and bonus setters do not reopen the completion stage, so changing them
     * alone triggers no resend.
     */
    public final void setManualPrice(double price) {
        this.manualPrice = price;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setBonusAmount(double bonusAmount) {
        this.bonusAmount = bonusAmount;
    }

    /**
     * First pending stage, or 0 when none is pending.
     */
    public final byte getStage() {
        return stageAt((byte) 0);
    }

    /**
     * Packs the fare figures, the route list (null if never set), autoCompleted and the manual
     * price data into a Trip for the stage 7 item.
     */
    public final Trip toSnapshot() {
        return new Trip(routePoints, price, waitingCost, graceMinutes, waitMinutes,
                metered, meterFare, baseFare, billableTime, billableDistance, idleTime, waitLimitMinutes,
                waitedMinutes, autoCompleted, hasManualPrice, manualPrice, bonusAmount);
    }

    public final boolean isCompleted() {
        return completed;
    }

    /**
     * Sends on a new SendJournalThread, so the caller does not wait. That thread makes an unforced
     * call, so the throttle applies.
     */
    public final void sendAsync() {
        new SendJournalThread(this).start();
    }

    /**
     * Unforced, so it is throttled, whereas applyStage forces its send.
     */
    public final void checkAndSend() {
        sendIfDue(false);
    }

    public final long getPaymentTime() {
        return paymentTime;
    }

    public final boolean hasManualPrice() {
        return hasManualPrice;
    }

    public final double getManualPrice() {
        return manualPrice;
    }
}
