/*
 * Runs a trip meter that prices an order from a chain of segments, each a Tracker counting time or
 * distance. The constructor picks the first segment from the tariff, then registers the meter as a
 * task run every 1000 ms and as a GPS position listener. On each tick, execute calls updateFare.
 * It sums closed and open segments by kind into time, idle and distance fares, and may close the
 * open segment and open one of another kind when speed stays past a threshold or fixes stop
 * coming. onPositionChanged feeds speed samples and distance into the open segment and buffers
 * track points in time segments. Screen actions pause into a paid segment, resume the earlier kind
 * or end the order after confirmation; stop and refresh shut the meter down.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.ScheduledTask;
import ru.calbeto.app.TaskScheduler;
import ru.calbeto.app.controller.ButtonState;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.TimedRequest;
import ru.calbeto.app.data.Controller;
import ru.calbeto.location.GeoUtils;
import ru.calbeto.location.PositionListener;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.app.order.OrderController;
import ru.calbeto.taxi.driver.app.order.MeterTariff;
import ru.calbeto.taxi.driver.app.states.OrderState;
import ru.calbeto.taxi.driver.app.states.OrderStates;
import ru.calbeto.taxi.driver.app.trackers.ElapsedTracker;
import ru.calbeto.taxi.driver.app.trackers.FixedTracker;
import ru.calbeto.taxi.driver.app.trackers.GpsTracker;
import ru.calbeto.taxi.driver.app.trackers.MinuteTracker;
import ru.calbeto.taxi.driver.app.trackers.PaidTracker;
import ru.calbeto.taxi.driver.app.trackers.Tracker;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class TaxiMeter extends TimedRequest implements ScheduledTask, PositionListener {
    /**
     * Current state code; getStateText looks it up in extras first and falls back to the resource
     * string for the code.
     */
    int state;
    /**
     * Called with this meter after every fare update that runs while isReady holds.
     */
    SelectionListener listener;
    boolean screenAttached;
    /**
     * Action code handled by handleResume to leave a pause; updateLabels gives it label string
     * 151.
     */
    private int codePause = 50;
    /**
     * Action code that pauses the meter into a paid segment.
     */
    private int codeStop = 33;
    private boolean locationChanged;
    /**
     * Last accepted position, paired with lastLat; copied into the new distance segment when a
     * time segment switches to distance.
     */
    private Double lastLon;
    /**
     * Closed segments in the order they were closed (prependSegment puts one at the front); fares
     * sum these plus currentSegment.
     */
    public Vector segments = null;
    /**
     * Open segment; null after stop, which makes isReady false and ends fare and position work.
     */
    public Tracker currentSegment = null;
    /**
     * Floor applied by getSubtotal and getTotalPrice.
     */
    private double minimumCost = 0.0D;
    private double extraCost = 0.0D;
    private double waitingCost = 0.0D;
    public String orderNote = "";
    /**
     * Adjusted time of the last accepted fix, or 0 before the first one and after a no-fix
     * fallback; it drives the 2-second spacing in onPositionChanged and the noFixSeconds check in
     * updateFare.
     */
    private long lastChangeTime = 0L;
    /**
     * When the speed first fell below slowSpeed in a distance segment; 0 while it is not below.
     */
    private long stopSince = 0L;
    /**
     * When the speed first rose above fastSpeed in a time segment; 0 while it is not above.
     */
    private long moveSince = 0L;
    /**
     * While true, a time segment buffers fixes in trackPoints so a later switch to distance can
     * bill the speed-up run by distance.
     */
    private boolean trackingActive;
    private Vector trackPoints;
    private double speed;
    /**
     * Start of the hold-off window that meterMode 0 waits out (holdOffSeconds) before switching
     * segment kinds.
     */
    private long segmentStart;
    /**
     * Set by stop; execute then skips updateFare.
     */
    private boolean disabled;
    /**
     * True while paused; onAction and handleResume check it, so a repeated pause or resume does
     * nothing.
     */
    private boolean suspended;
    /**
     * Set by refresh and reported by isDone.
     */
    private boolean finished;
    OrderState orderState;
    /**
     * Confirmation dialog for action 18, kept so dismissDialog can take it off the service.
     */
    private ScreenState pendingDialog;
    private MeterTariff tariff;
    private String meterId;
    private boolean hasInitialRate;
    private double totalCost = 0.0D;
    /**
     * State code while running: the first element of values if it is not 18, else 18.
     */
    private int rateCode;
    private Controller service;
    /**
     * Set by stop and refresh; execute does nothing once it is set.
     */
    private boolean halted = false;
    /**
     * Type of the segment closed by the last pause; handleResume reopens that kind.
     */
    private byte previousKind;

    private String formatSpeed() {
        return TextFormat.formatDecimal(speed, 2);
    }

    /**
     * Recomputes totalCost from the time, idle and distance fares, rounded to totalRoundStep, then
     * applies the segment-switching rules and notifies the listener. Without isReady it only sets
     * totalCost to 0.
     */
    private void updateFare() {
        if (isReady()) {
            // The fare is taken before any switch below, so a switch shows in totalCost from the
            // next tick.
            double fare = BinaryUtils.roundToStep(getTimeFare() + getIdleFare() + getDistanceFare(), tariff.totalRoundStep.doubleValue(), tariff.totalRoundMode);
            currentSegment.endTime = BaseApplication.getInstance().getAdjustedTime();
            totalCost = fare;
            if (isReady()) {
                long now = BaseApplication.getInstance().getAdjustedTime();
                // A type 5 segment is closed on the first tick with a positive clock. It is
                // replaced by a time or distance segment, chosen by tariff.meterMode the same way the
                // constructor chooses.
                if (0L < now && (currentSegment.getType() == 5)) {
                    currentSegment.endTime = now;
                    segments.addElement(currentSegment);
                    if (tariff.meterMode != 0 && tariff.meterMode != 1) {
                        currentSegment = new ElapsedTracker(tariff.minutePrice, tariff.minuteUnit);
                        startTrack();
                    } else {
                        // The distance branch restarts the hold-off window.
                        segmentStart = now;
                        currentSegment = new GpsTracker(tariff.kmPrice, tariff.kmUnit);
                    }
                    formatSpeed();
                } else if (tariff.meterMode == 0 && (tariff.holdOffSeconds <= 0 || (now - segmentStart) / 1000L >= tariff.holdOffSeconds)) {
                    // When the hold-off is used and the open time segment is not buffering,
                    // buffering starts here.
                    if (tariff.holdOffSeconds > 0 && currentSegment != null && (currentSegment.getType() == 1) && !trackingActive) {
                        startTrack();
                    }
                    // Remember since when the speed has stayed below or above the switching threshold
                    if (currentSegment.getType() == 2) {
                        // There are two thresholds: distance ends below slowSpeed and time ends
                        // above fastSpeed. A speed between them keeps the current kind.
                        if (speed < tariff.slowSpeed) {
                            // Only the first slow tick sets stopSince, so it marks the start of
                            // the slow run; faster ticks reset it.
                            if (stopSince == 0L) {
                                stopSince = now;
                            }
                            moveSince = 0L;
                        } else {
                            stopSince = 0L;
                        }
                    } else if (currentSegment.getType() == 1) {
                        if (speed > tariff.fastSpeed) {
                            if (moveSince == 0L) {
                                moveSince = now;
                            }
                            stopSince = 0L;
                        } else {
                            moveSince = 0L;
                        }
                    }
                    // A distance segment with no accepted fix for more than noFixSeconds seconds falls
                    // back to time, and GPS state and speed are reset. Setting lastChangeTime to 0
                    // stops this from firing again until a new fix is accepted.
                    if ((currentSegment.getType() == 2) && lastChangeTime > 0L && (now - lastChangeTime) / 1000L > tariff.noFixSeconds) {
                        locationChanged = false;
                        currentSegment.endTime = now;
                        segments.addElement(currentSegment);
                        currentSegment = new ElapsedTracker(tariff.minutePrice, tariff.minuteUnit);
                        startTrack();
                        GeoUtils.reset();
                        ru.calbeto.location.GpsTracker.getInstance(BaseApplication.getInstance()).resetLastLocation();
                        speed = 0.0D;
                        formatSpeed();
                        lastChangeTime = 0L;
                    } else {
                        switch (currentSegment.getType()) {
                            case 1:
                                // Switches to distance once the speed has stayed above fastSpeed for
                                // fastSeconds seconds.
                                if (moveSince != 0L && (now - moveSince) / 1000L >= tariff.fastSeconds) {
                                    // When fixes were buffered, the time segment ends at the first
                                    // buffered point, never before its own start, and the buffered
                                    // path is billed as a separate distance segment instead of as
                                    // time.
                                    currentSegment.endTime = now;
                                    if (trackPoints != null && trackPoints.size() > 0) {
                                        trackingActive = false;
                                        currentSegment.endTime = Math.max(currentSegment.startTime, ((TrackPoint) trackPoints.firstElement()).startTime);
                                        double total = 0.0D;
                                        // Each point spans from the previous fix to its own, so
                                        // the sum is the path length over the buffer.
                                        for (int i = 0; i < trackPoints.size(); ++i) {
                                            TrackPoint point = (TrackPoint) trackPoints.elementAt(i);
                                            total += GeoUtils.distance(point.endLat, point.endLon,
                                                    point.startLat, point.startLon);
                                        }
                                        // The credit segment stores the summed distance in
                                        // seconds, the field that position updates add distance to
                                        // in distance segments.
                                        GpsTracker tracker = new GpsTracker(tariff.kmPrice, tariff.kmUnit);
                                        tracker.seconds = total;
                                        segments.addElement(tracker);
                                        trackPoints.clear();
                                    }
                                    // The time segment is closed after the distance credit; the
                                    // fare sums do not depend on this order.
                                    segments.addElement(currentSegment);
                                    currentSegment = new GpsTracker(tariff.kmPrice, tariff.kmUnit);
                                    ((GpsTracker) currentSegment).setCoords(lastLat, lastLon);
                                    formatSpeed();
                                }
                                break;
                            case 2:
                                // Switches back to time once the speed has stayed below slowSpeed
                                // for slowSeconds seconds.
                                if (stopSince != 0L && (now - stopSince) / 1000L >= tariff.slowSeconds) {
                                    // Unlike the other switches, endTime is not set again here;
                                    // the stamp from the start of this call stands.
                                    segments.addElement(currentSegment);
                                    currentSegment = new ElapsedTracker(tariff.minutePrice, tariff.minuteUnit);
                                    startTrack();
                                    formatSpeed();
                                }
                        }

                    }
                }
            }
            // The listener reads the new totalCost after any switch made above.
            if (listener != null) {
                listener.onSelected(this);
            }
        } else {
            totalCost = 0.0D;
        }
    }

    /**
     * True only with a non-empty meterId, a tariff and an open segment; fares, switching and
     * position handling all depend on it.
     */
    private boolean isReady() {
        return !TextFormat.isNullOrEmpty(meterId) && tariff != null && currentSegment != null;
    }

    /**
     * Leaves a pause: state returns to rateCode, codeStop is offered again, the paid segment is
     * closed, and a new segment of previousKind opens.
     */
    private void handleResume() {
        if (suspended) {
            try {
                setState(Integer.valueOf(rateCode));
                removeCode(Integer.valueOf(codePause));
                removeCode(Integer.valueOf(rateCode));
                addCode(Integer.valueOf(codeStop));
                if (!TextFormat.isNullOrEmpty(meterId) && currentSegment != null) {
                    currentSegment.endTime = BaseApplication.getInstance().getAdjustedTime();
                    segments.addElement(currentSegment);
                    switch (previousKind) {
                        case 1:
                            currentSegment = new ElapsedTracker(tariff.minutePrice, tariff.minuteUnit);
                            break;
                        case 2:
                            currentSegment = new GpsTracker(tariff.kmPrice, tariff.kmUnit);
                            break;
                        case 4:
                            currentSegment = new FixedTracker(tariff.fixedTrackerId);
                            break;
                        case 5:
                            currentSegment = new MinuteTracker(tariff.presetMinutes);
                    }

                    formatSpeed();
                }
            } finally {
                // suspended is cleared even if the restore throws, so a later pause is not
                // blocked.
                suspended = false;
            }
        }

    }

    /**
     * Turns on buffering with an empty buffer; each new time segment needs this before it can
     * credit distance on a switch.
     */
    private void startTrack() {
        trackingActive = true;
        trackPoints = new Vector();
    }

    /**
     * Adds getDuration of every closed segment of the given type, plus the open one if it matches;
     * 0 when none match. Callers divide type 1 and 3 totals by 60000 for minutes and type 2 totals
     * by 1000 for km.
     */
    private double sumByKind(byte kind) {
        double result = 0.0D;
        int i;
        if (segments != null) {
            for (i = 0; i < segments.size(); ++i) {
                if (((Tracker) segments.elementAt(i)).getType() == kind) {
                    result += Long.valueOf(((Tracker) segments.elementAt(i)).getDuration()).doubleValue();
                }
            }
        }

        if (currentSegment != null && currentSegment.getType() == kind) {
            result += Long.valueOf(currentSegment.getDuration()).doubleValue();
        }

        return result;
    }

    /**
     * Records the state code; updateLabels adds the pause label when the code is codePause.
     */
    private void setState(Integer s) {
        state = s;
        updateLabels(s);
    }

    /**
     * True when a coordinate is missing or exactly zero (its magnitude is below Double.MIN_VALUE,
     * the smallest positive double); such points are never used for distance.
     */
    private static boolean isZeroCoord(Double lat, Double lon) {
        return lat == null || lon == null || Math.abs(lat.doubleValue()) < Double.MIN_VALUE || Math.abs(lon.doubleValue()) < Double.MIN_VALUE;
    }

    void removeCode(Integer code) {
        if (actions.contains(code)) {
            actions.remove(code);
        }

    }

    /**
     * Adds the code only once, so actions holds no duplicates, then gives it a label if it is
     * codePause.
     */
    private void addCode(Integer code) {
        if (!actions.contains(code)) {
            actions.add(code);
        }

        updateLabels(code);
    }

    /**
     * Only codePause gets a label, resource string 151. extras is created as StateLabels holding
     * that entry when null, and an existing entry is never replaced.
     */
    private void updateLabels(Integer code) {
        if (code.intValue() == codePause) {
            if (extras != null) {
                if (!extras.containsKey(code)) {
                    extras.put(code, ResourceStore.getString((short) 151));
                }
            } else {
                extras = new StateLabels(this, code);
            }
        }

    }

    /**
     * The first Integer in values, if it is present and not 18, becomes the rate code, and action
     * 18 is inserted into actions at index actionList.size() - 2. Otherwise 18 is the rate code
     * and is appended to actionList.
     */
    public TaxiMeter(Controller service, OrderState currentState, String meterId,
                     MeterTariff telemetry, Vector values, Vector actionList, Hashtable labels) {
        super(-1, (byte) 0, 0, "", null,
                "", labels, values, 0,
                actionList, false);
        new Object();
        this.trackingActive = false;
        this.type = OrderStates.METER_SCREEN;
        this.orderState = currentState;
        this.service = service;
        BaseApplication.getInstance().getPreferences();
        this.orderNote = telemetry.name;
        this.tariff = telemetry;
        this.segments = new Vector();
        this.speed = 0.0D;
        this.locationChanged = false;
        this.hasInitialRate = (values != null) && (values.size() > 0) && (((Integer)
                values.elementAt(0)).intValue() != 18);
        if (this.hasInitialRate) {
            this.rateCode = ((Integer) values.elementAt(0)).intValue();
            this.actions.insertElementAt(Integer.valueOf(18),
                    actionList.size() - 2);
        } else {
            this.rateCode = 18;
            actionList.addElement(Integer.valueOf(18));
            }

        TaskScheduler.getInstance().removeTask(this);
        // Starts in the running layout that handleResume also restores: state shows rateCode and
        // codeStop is the offered action.
        this.setState(Integer.valueOf(this.rateCode));
        this.removeCode(Integer.valueOf(this.codePause));
        this.removeCode(Integer.valueOf(this.rateCode));
        this.addCode(Integer.valueOf(this.codeStop));
        this.tariff = telemetry;
        this.meterId = meterId;
        this.segments.removeAllElements();
        // The first segment is time when meterMode is neither 0 nor 1. Otherwise it is distance,
        // except time when meterMode is 0, holdOffSeconds is not positive and GPS is off.
        if (this.tariff.meterMode != 0 && this.tariff.meterMode != 1) {
            this.currentSegment = new ElapsedTracker(this.tariff.minutePrice, this.tariff.minuteUnit);
        } else {
            // Opens the hold-off window that updateFare checks in meterMode 0.
            this.segmentStart = BaseApplication.getInstance().getAdjustedTime();
            if (this.tariff.holdOffSeconds > 0) {
                this.currentSegment = new GpsTracker(this.tariff.kmPrice, this.tariff.kmUnit);
            } else if (this.tariff.meterMode != 1 && !service.isGpsEnabled()) {
                this.currentSegment = new ElapsedTracker(this.tariff.minutePrice, this.tariff.minuteUnit);
            } else {
                this.currentSegment = new GpsTracker(this.tariff.kmPrice, this.tariff.kmUnit);
            }
        }

            this.formatSpeed();
            // Registration comes after currentSegment is set, so the first tick or fix finds a
            // segment to work on.
            TaskScheduler.getInstance().addTask(this);
            ru.calbeto.location.GpsTracker.addListener(this);
    }

    /**
     * Paired with lastLon; null until the first accepted fix.
     */
    private Double lastLat;

    /**
     * Recomputes at once instead of waiting for the next tick. The fare methods read this.tariff
     * on every call, so the new prices and steps apply to past segments too.
     */
    public final void setTariff(MeterTariff tariff) {
        this.tariff = tariff;
        this.updateFare();
    }

    /**
     * Stops ticks and moves the open segment into segments, leaving currentSegment null. The GPS
     * listener stays registered, but with isReady false each fix only updates speed and the last
     * position.
     */
    public final void stop() {
        this.disabled = true;
        this.halted = true;
        TaskScheduler.getInstance().removeTask(this);
        if (!TextFormat.isNullOrEmpty(this.meterId) && this.currentSegment != null) {
            this.currentSegment.endTime = BaseApplication.getInstance().getAdjustedTime();
            this.segments.addElement(this.currentSegment);
            this.currentSegment = null;
        }

    }

    /**
     * Ends the trip without asking, as a confirmed "Завершить заказ?" does: the meter stops and
     * the order state takes it off the stack, which saves the trip and applies button 18.
     */
    public final void finishTrip() {
        // The dialog is removed first so it does not stay on screen after the order ends.
        this.dismissDialog();
        this.stop();
        this.orderState.onSelected(this);
    }

    @Override
    public final void execute() {
        // After stop or refresh (release), ticks do nothing.
        if (!this.halted) {
            try {
                BuildFlags.isEnabled();
                // disabled (set by stop) and finished (set by refresh) also block recalculation.
                if (!this.disabled && !this.isDone()) {
                    this.updateFare();
                }
            } catch (Exception e) {
                // An error is shown as a toast and the task stays scheduled, so the next tick
                // tries again.
                CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при пересчёте таксометра", e);
            }
        }

    }

    /**
     * Every fix updates speed and, when ready, adds it as a sample to the open segment. A moved,
     * non-zero fix is accepted only if enough time passed since the last accepted one. A distance
     * segment then gains the distance from its own stored point; a buffering time segment appends
     * a track point.
     */
    @Override
    public final void onPositionChanged(double lat, double lon, double accuracy, long time,
                        int flags) {
        this.speed = GeoUtils.getCurrentSpeed();
        if (this.isReady()) {
            this.currentSegment.addSample(this.speed);
        }

        if (!TextFormat.isNullOrEmpty(this.meterId) && !GeoUtils.isEmptyLocation(lat, lon)) {
            Double latObj = Double.valueOf(lat);
            Double lonObj = Double.valueOf(lon);
            // approxEquals counts a fix at the last accepted coordinates as no move, so standing
            // still adds nothing.
            if (this.lastLat == null || this.lastLon == null || !BinaryUtils.approxEquals(lat, this.lastLat.doubleValue()) || !BinaryUtils.approxEquals(lon, this.lastLon.doubleValue())) {
                if (isZeroCoord(latObj, lonObj)) {
                    this.locationChanged = false;
                } else {
                    this.locationChanged = true;
                    ru.calbeto.location.GpsTracker.logEvent("В таксометр пришли изменения: " + (BaseApplication.getInstance().getAdjustedTime() - this.lastChangeTime) / 1000L + " ? 2.0");
                    // Positions arriving too soon after the last processed one are skipped
                    if ((BaseApplication.getInstance().getAdjustedTime() - this.lastChangeTime) / 1000L > 2.0D) {
                        this.lastChangeTime = BaseApplication.getInstance().getAdjustedTime();
                        this.lastLat = latObj;
                        this.lastLon = lonObj;
                        if (this.isReady()) {
                            ru.calbeto.location.GpsTracker.logEvent("В таксометре отрабатываем изменения");
                            if (this.currentSegment.getType() == 2) {
                                ru.calbeto.location.GpsTracker.logEvent("В таксометре отрабатываем изменения по расстоянию");
                                GpsTracker tracker = (GpsTracker) this.currentSegment;
                                // These locals shadow the fields and hold the segment's own last
                                // point, not the meter's.
                                Double lastLat = tracker.latitude;
                                Double lastLon = tracker.longitude;
                                // When the segment has no stored point yet, this fix only becomes
                                // its start point.
                                if (!isZeroCoord(lastLat, lastLon)) {
                                    double delta = GeoUtils.distance(latObj.doubleValue(), lonObj.doubleValue(), lastLat.doubleValue(), lastLon.doubleValue());
                                    // Steps shorter than GeoUtils.minDistance are not added, but
                                    // the stored point still moves to this fix, so jitter is
                                    // dropped rather than summed.
                                    if (delta >= GeoUtils.minDistance) {
                                        this.currentSegment.seconds = delta + this.currentSegment.seconds;
                                    }
                                }

                                tracker.setCoords(latObj, lonObj);
                            } else if (this.currentSegment.getType() == 1) {
                                long now = BaseApplication.getInstance().getAdjustedTime();
                                double latPrim = latObj.doubleValue();
                                double lonPrim = lonObj.doubleValue();
                                if (this.trackingActive && !GeoUtils.isEmptyLocation(latPrim, lonPrim)) {
                                    if (this.trackPoints == null) {
                                        this.trackPoints = new Vector();
                                    }

                                    TrackPoint point;
                                    // The first buffered point has zero length: it starts and ends
                                    // at this fix.
                                    if (this.trackPoints.size() == 0) {
                                        point = new TrackPoint(this, now, now, latPrim, lonPrim, latPrim, lonPrim);
                                        this.trackPoints.add(point);
                                    } else {
                                        TrackPoint last = (TrackPoint) this.trackPoints.lastElement();
                                        // Each later point runs from the previous point's end to
                                        // this fix.
                                        point = new TrackPoint(this, last.endTime, now, last.endLat, last.endLon, latPrim, lonPrim);
                                        // If this step is not faster than the last one, the buffer
                                        // restarts with this step alone, so it holds only the
                                        // current run of rising speed.
                                        if (last.getSpeed() >= point.getSpeed()) {
                                            this.trackPoints.clear();
                                        }

                                        this.trackPoints.add(point);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    public final double getSubtotal() {
        // totalCost plus extraCost, raised to minimumCost: 120 + 30 with a minimum of 200 gives
        // 200. waitingCost is left out, unlike in getTotalPrice.
        return this.totalCost + this.extraCost < this.minimumCost ? this.minimumCost : this.totalCost + this.extraCost;
    }

    /**
     * Counted only by getTotalPrice.
     */
    public final void setWaitingCost(double waitingCost) {
        this.waitingCost = waitingCost;
    }

    @Override
    public final boolean isDone() {
        return this.finished;
    }

    public final void setMinimumCost(double minimumCost) {
        this.minimumCost = minimumCost;
    }

    /**
     * A command chosen on the meter screen goes to onAction first, which consumes it.
     */
    @Override
    public final boolean acceptsKey(int key) {
        return this.onAction(key);
    }

    /**
     * When OrderController allows, action 18 asks for confirmation before ending the order.
     * codeStop pauses into a paid segment, codePause resumes, and any other action goes to the
     * service.
     */
    @Override
    public final boolean onAction(int action) {
        boolean consumed;
        if (action == 18) {
            // When OrderController refuses, action 18 goes to the base class handling and no
            // dialog is shown.
            if (OrderController.getInstance().canProceed(this.service, 18)) {
                this.pendingDialog = new ButtonState("", "Завершить заказ?", ResourceStore.getString((short) 191), new OwnerClickListener(this), ResourceStore.getString((short) 190), new SaveClickListener(this));
                this.service.addModel(this.pendingDialog);
                consumed = true;
            } else {
                consumed = super.onAction(action);
            }
        } else if (action == this.codeStop) {
            // A second pause while suspended changes nothing but is still consumed.
            if (!this.suspended) {
                try {
                    // Pause layout: state becomes codePause (which gets its label), codeStop is
                    // withdrawn, and rateCode is removed and re-added, which puts it at the end of
                    // actions.
                    this.setState(Integer.valueOf(this.codePause));
                    this.removeCode(Integer.valueOf(this.codePause));
                    this.removeCode(Integer.valueOf(this.codeStop));
                    this.removeCode(Integer.valueOf(this.rateCode));
                    this.addCode(Integer.valueOf(this.rateCode));
                    if (!TextFormat.isNullOrEmpty(this.meterId) && this.currentSegment != null) {
                        // Saved so handleResume can reopen the same kind of segment.
                        this.previousKind = this.currentSegment.getType();
                        this.currentSegment.endTime = BaseApplication.getInstance().getAdjustedTime();
                        this.segments.addElement(this.currentSegment);
                        this.currentSegment = new PaidTracker(this.tariff.idlePrice, this.tariff.idleUnit);
                        this.formatSpeed();
                        // Buffering stops so fixes taken during the pause are never credited as
                        // distance later.
                        this.trackingActive = false;
                        this.trackPoints = new Vector();
                    }
                } finally {
                    // suspended is set even if closing the segment throws.
                    this.suspended = true;
                }
            }

            consumed = true;
        } else if (action == this.codePause) {
            this.handleResume();
            consumed = true;
        } else {
            // Any other action goes to the service with this screen's controller, which decides
            // whether it is consumed.
            consumed = this.service.checkItem(this.getController(), action);
        }

        return consumed;
    }

    /**
     * Last value from updateFare, before extras and the minimum; 0 whenever the meter is not
     * ready.
     */
    public final double getCost() {
        return this.totalCost;
    }

    /**
     * getCost as shown on the meter screen, truncated to 2 decimals.
     */
    public final String getCostText() {
        return TextFormat.formatDecimal(this.totalCost, 2);
    }

    public final String getStateText() {
        // While paused, the state is codePause, which has a label in extras; other states fall
        // back to the resource string for the code.
        return this.extras != null && this.extras.containsKey(Integer.valueOf(this.state)) ? (String) this.extras.get(Integer.valueOf(this.state)) : ResourceStore.getStringByCode(this.state);
    }

    @Override
    public final int getInterval() {
        // execute runs every 1000 ms, so thresholds in seconds are checked once per second.
        return 1000;
    }

    /**
     * Counted by both getSubtotal and getTotalPrice.
     */
    public final void setExtraCost(double extraCost) {
        this.extraCost = extraCost;
    }

    /**
     * Inserts at the front of segments a closed paid segment that ends now and lasts millis,
     * priced like the pause segment. 0 or a missing tariff adds nothing; 90000 gives a segment
     * that starts 90 s before now.
     */
    public final void prependSegment(int millis) {
        if (this.tariff != null && millis != 0) {
            if (this.segments == null) {
                this.segments = new Vector();
            }

            PaidTracker tracker = new PaidTracker(this.tariff.idlePrice, this.tariff.idleUnit);
            tracker.endTime = BaseApplication.getInstance().getAdjustedTime();
            tracker.startTime = tracker.endTime - millis;
            this.segments.insertElementAt(tracker, 0);
        }

    }

    /**
     * Synchronized so the null check and the clear happen together; with no dialog it does
     * nothing.
     */
    final synchronized void dismissDialog() {
        if (this.pendingDialog != null) {
            this.service.removeModel(this.pendingDialog);
            this.pendingDialog = null;
        }

    }

    @Override
    public final void refresh() {
        BuildFlags.isEnabled();
        this.finished = true;
        ru.calbeto.location.GpsTracker.removeListener(this);
        this.halted = true;
        TaskScheduler.getInstance().removeTask(this);
        super.refresh();
    }

    public final long getTotalPrice() {
        // Adds waitingCost as well. A sum below minimumCost returns the minimum, otherwise the sum
        // is rounded to a step of 1 in mode 0. longValue then truncates either result: a minimum
        // of 99.9 yields 99.
        return Double.valueOf(this.totalCost + this.extraCost + this.waitingCost < this.minimumCost ? this.minimumCost : BinaryUtils.roundToStep(this.totalCost + this.extraCost + this.waitingCost, 1.0D, 0)).longValue();
    }

    /**
     * Takes minutes in type 1 segments, less the free allowance freeMinutes, in steps of minuteUnit
     * minutes priced at minutePrice each. roundUp counts a partial step as whole, truncate drops it and
     * proRata bills it pro rata. E.g. 7.5 min, freeMinutes 2, step 2: 5.5 becomes 6 (roundUp) or
     * 4 (truncate). Nothing is charged at or below the allowance.
     */
    public final double getTimeFare() {
        double result;
        double billable = 0.0D;
        // A result of 0 or less means the time is still within the free minutes, so the fare stays
        // 0.
        result = this.sumByKind((byte) 1) / 60000.0D - this.tariff.freeMinutes;
        if (result > 0.0D) {
            // Whole steps in the excess, truncated.
            int units = Double.valueOf(result / this.tariff.minuteUnit).intValue();
            double remainder = result - units * this.tariff.minuteUnit;
            if (this.tariff.stepMode == MeterTariff.roundUp) {
                if (remainder > 0.0D) {
                    result = result - remainder + this.tariff.minuteUnit;
                }
            } else if (this.tariff.stepMode == MeterTariff.truncate) {
                if (remainder > 0.0D) {
                    result -= remainder;
                }
            }

            // proRata keeps the fractional step count; other modes use whole steps of the adjusted
            // excess. A stepMode outside the three bills whole steps, as truncate does. The
            // minutes are rounded to minuteRoundStep and priced at minutePrice per minuteUnit: 6
            // minutes, step 2, price 10 gives 30 if rounding leaves 6.
            billable = BinaryUtils.roundToStep((this.tariff.stepMode == MeterTariff.proRata ? result / this.tariff.minuteUnit : Double.valueOf(result / this.tariff.minuteUnit).intValue()) * this.tariff.minuteUnit, this.tariff.minuteRoundStep.doubleValue(), this.tariff.minuteRoundMode) * this.tariff.minutePrice / this.tariff.minuteUnit;
        }

        return billable;
    }

    /**
     * Same scheme for distance: type 2 totals divided by 1000 give km, less freeKm free km, in
     * steps of kmUnit priced at kmPrice each.
     */
    public final double getDistanceFare() {
        double billable = 0.0D;
        // A result of 0 or less means the distance is still within the free km.
        double totalKm = this.sumByKind((byte) 2) / 1000.0D - this.tariff.freeKm;
        if (totalKm > 0.0D) {
            int units = Double.valueOf(totalKm / this.tariff.kmUnit).intValue();
            double remainder = totalKm - units * this.tariff.kmUnit;
            if (this.tariff.stepMode == MeterTariff.roundUp) {
                if (remainder > 0.0D) {
                    totalKm = totalKm - remainder + this.tariff.kmUnit;
                }
            } else if (this.tariff.stepMode == MeterTariff.truncate) {
                if (remainder > 0.0D) {
                    totalKm -= remainder;
                }
            }

            double rounded = BinaryUtils.roundToStep((this.tariff.stepMode == MeterTariff.proRata ? totalKm / this.tariff.kmUnit : Double.valueOf(totalKm / this.tariff.kmUnit).intValue()) * this.tariff.kmUnit, this.tariff.kmRoundStep.doubleValue(), this.tariff.kmRoundMode);
            // Priced per step: 3 km, kmUnit 1, kmPrice 25 gives 75 if rounding leaves 3.
            billable = rounded * this.tariff.kmPrice / this.tariff.kmUnit;
        }

        return billable;
    }

    /**
     * Billable minutes returned as seconds. At or below the allowance, the raw time is returned:
     * 1.5 min gives 90. Above it, the allowance is added back to the stepped excess: 7.5 min,
     * freeMinutes 2, step 2, roundUp gives 5.5 → 6, plus 2 = 8 min, so 480.
     */
    public final double getBillableTime() {
        double result = this.sumByKind((byte) 1) / 60000.0D;
        if (result > this.tariff.freeMinutes) {
            result -= this.tariff.freeMinutes;
            double units = this.tariff.minuteUnit;
            int count = Double.valueOf(result / this.tariff.minuteUnit).intValue();
            double remainder = result - count * units;
            if (this.tariff.stepMode == MeterTariff.roundUp) {
                if (remainder > 0.0D) {
                    result = result - remainder + this.tariff.minuteUnit;
                }
            } else if (this.tariff.stepMode == MeterTariff.truncate) {
                if (remainder > 0.0D) {
                    result -= remainder;
                }
            }

            result = this.tariff.freeMinutes + (this.tariff.stepMode == MeterTariff.proRata ? result / units : Double.valueOf(result / this.tariff.minuteUnit).intValue()) * this.tariff.minuteUnit;
        }

        return result * 60.0D;
    }

    public final int getBillableMinutes() {
        // Uses the same rounding step and mode as getTimeFare, then truncates to int.
        double value = BinaryUtils.roundToStep(this.getBillableTime() / 60.0D, this.tariff.minuteRoundStep.doubleValue(), this.tariff.minuteRoundMode);
        return Double.valueOf(value).intValue();
    }

    /**
     * Same as getBillableTime, for km with freeKm added back.
     */
    public final double getBillableDistance() {
        double totalKm = this.sumByKind((byte) 2) / 1000.0D;
        if (totalKm > this.tariff.freeKm) {
            totalKm -= this.tariff.freeKm;
            double units = this.tariff.kmUnit;
            int count = Double.valueOf(totalKm / this.tariff.kmUnit).intValue();
            double remainder = totalKm - count * units;
            if (this.tariff.stepMode == MeterTariff.roundUp) {
                if (remainder > 0.0D) {
                    totalKm = totalKm - remainder + this.tariff.kmUnit;
                }
            } else if (this.tariff.stepMode == MeterTariff.truncate) {
                if (remainder > 0.0D) {
                    totalKm -= remainder;
                }
            }

            // 4.3 km with freeKm 1, kmUnit 1 and truncate gives 3.3 → 3, plus 1 = 4.
            totalKm = this.tariff.freeKm + (this.tariff.stepMode == MeterTariff.proRata ? totalKm / this.tariff.kmUnit : Double.valueOf(totalKm / this.tariff.kmUnit).intValue()) * this.tariff.kmUnit;
        }

        return totalKm;
    }

    public final int getRoundedDistance() {
        // Rounds to kmRoundStep with kmRoundMode, then truncates to whole km.
        double value = BinaryUtils.roundToStep(this.getBillableDistance(), this.tariff.kmRoundStep.doubleValue(), this.tariff.kmRoundMode);
        return Double.valueOf(value).intValue();
    }

    /**
     * Type 3 time in steps of idleUnit minutes with no allowance, returned in seconds. E.g. 5 min with
     * step 2 gives 360 (roundUp) or 240 (truncate).
     */
    public final double getIdleTime() {
        double result = this.sumByKind((byte) 3) / 60000.0D;
        // The partial step: 5 min with step 2 leaves 5 - 2×2 = 1.
        double rounded = result - this.tariff.idleUnit * Double.valueOf(result / this.tariff.idleUnit).intValue();
        if (this.tariff.stepMode == MeterTariff.roundUp) {
            if (rounded > 0.0D) {
                result = result - rounded + this.tariff.idleUnit;
            }
        } else if (this.tariff.stepMode == MeterTariff.truncate) {
            if (rounded > 0.0D) {
                result -= rounded;
            }
        }

        // proRata keeps the minutes as they are: 5 min with step 2 gives 2.5 × 2 = 5.
        result = (this.tariff.stepMode == MeterTariff.proRata ? result / this.tariff.idleUnit : Double.valueOf(result / this.tariff.idleUnit).intValue()) * this.tariff.idleUnit;
        return result * 60.0D;
    }

    public final int getIdleMinutes() {
        // Uses the minute rounding settings, since the tariff has no separate idle rounding
        // fields.
        double value = BinaryUtils.roundToStep(this.getIdleTime() / 60.0D, this.tariff.minuteRoundStep.doubleValue(), this.tariff.minuteRoundMode);
        return Double.valueOf(value).intValue();
    }

    /**
     * Priced at idlePrice per idleUnit-minute step; no type 3 time costs nothing.
     */
    public final double getIdleFare() {
        double result = this.getIdleTime();
        // 6 idle minutes with idleUnit 2 and idlePrice 10 give 10 × 6 / 2 = 30 if rounding leaves
        // 6.
        return result > 0.0D ? this.tariff.idlePrice * BinaryUtils.roundToStep(result / 60.0D, this.tariff.minuteRoundStep.doubleValue(), this.tariff.minuteRoundMode) / this.tariff.idleUnit : 0.0D;
    }

}
