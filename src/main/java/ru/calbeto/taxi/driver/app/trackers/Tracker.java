/*
 * Base for timing records: a type code, start and end times both set to the adjusted current time,
 * a seconds value and a running average of added samples. Subclasses choose the type and override
 * getDuration, which is 0 here.
 */
package ru.calbeto.taxi.driver.app.trackers;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;

public class Tracker {
    public Double seconds;
    public long startTime, endTime;
    private byte type;
    private Vector samples;
    private double average = 0;

    public Tracker() {
        type = 0;
    }

    protected Tracker(byte timerType, int id, int timerId) {
        type = timerType;
        seconds = BuildFlags.zeroValue;
        endTime = startTime = BaseApplication.getInstance().getAdjustedTime();
        samples = new Vector();
    }

    public final byte getType() {
        return type;
    }

    public long getDuration() {
        return 0;
    }

    /* data entry */
    public final double addSample(double value) {
        samples.addElement(value);
        // Each call sums every stored sample again, so samples 2 then 4 return 2 then 3.
        double sum = 0.0;
        Enumeration e = samples.elements();
        while (e.hasMoreElements()) {
            sum += (Double) e.nextElement();
        }
        average = samples.size() != 0 ? sum / samples.size() : 0;
        return average;
    }

    public final void setType(byte type) {
        this.type = type;
    }
}
