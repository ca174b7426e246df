package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.taxi.driver.app.order.FareStep;
import ru.calbeto.taxi.driver.app.order.FlatTariff;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.app.order.MeterTariff;

/**
 * Order state is built up one field record at a time through parse, and each record starts with a
 * 2-byte type code. The modified and changed flags are only ever set in this class, never cleared,
 * so whoever reads them must reset them.
 */
public final class OrderInfo {
    public int sequence;
    public FareStep pickup;
    public FareStep dropoff;
    public Vector stops;
    public String zone;
    public String description;
    public byte rating;
    public long orderId;
    public int passengers;
    public int luggage;
    public double price;
    public double fare;
    public double tip;
    public boolean airConditioned;
    public boolean urgent;
    public boolean confirmed;
    public boolean hidden;
    public String comment;
    public boolean needsRefresh = true;
    public byte paymentType;
    public boolean cashless;
    public int waitTime;
    public double bonus;
    public String clientPhone;
    public boolean modified;
    public byte state;
    public String address;
    public double distance;
    public boolean changed;
    public boolean hasOffer;
    public byte offerType;
    public double offerPrice;
    public String offerNote;
    public int serviceClass;
    public MeterTariff details;

    // Field 34: pairs of (stop index, flag) marking stops as active.
    private void createLogonResult(byte[] data) {
        // Entries start after the 2-byte type and the 2 bytes that follow it. Each entry is a
        // 2-byte index and a 1-byte flag, so a trailing partial entry is ignored.
        int pos = 4;
        int subType = BinaryUtils.readShortAt(data, 0);
        if (subType == 34) {
            while (pos + 2 + 1 <= data.length) {
                int idx = BinaryUtils.readShortAt(data, pos);
                pos += 2;
                boolean active = BinaryUtils.readByteAt(data, pos) == 1;
                pos++;
                // This only ever sets active; a 0 flag never clears it. Indexes outside stops are
                // skipped silently, and so is every entry while stops has not yet been built by
                // field 7. Field 7 must therefore arrive before field 34 for the flags to take
                // effect.
                if (active && this.stops != null && idx >= 0 && idx < this.stops.size()) {
                    ((Tariff) this.stops.elementAt(idx)).active = true;
                }
            }
        }
    }

    /**
     * Fixed layout from offset 4: short, double, double, short, byte, double, byte, double. That
     * is 38 bytes, ending at offset 42. Doubles travel as raw IEEE 754 bits. Any type other than 5
     * or 11 returns null.
     */
    static FareStep parseRoutePoint(byte[] data) {
        int subType = BinaryUtils.readShortAt(data, 0);
        FareStep pkct;
        if (subType == 5 || subType == 11) {
            int pos = 4;
            int defaultUnit = BinaryUtils.readShortAt(data, pos);
            pos += 2;
            double startFare = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            double walkRate = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            int walkUnit = BinaryUtils.readShortAt(data, pos);
            pos += 2;
            byte walkCurrency = BinaryUtils.readByteAt(data, pos);
            pos++;
            double factor = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            byte walkCurrency2 = BinaryUtils.readByteAt(data, pos);
            pos++;
            double walkPeriod = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            pkct = new FareStep(defaultUnit, startFare, walkRate, walkUnit, walkCurrency, factor, walkCurrency2, walkPeriod);
        } else {
            return null;
        }
        return pkct;
    }

    /**
     * Returns false only for a field that neither this class nor the meter tariff recognise;
     * every listed type returns true.
     */
    public final boolean parse(byte[] data) {
        boolean success = true;
        int fieldType = BinaryUtils.readShortAt(data, 0);
        switch (fieldType) {
            case 3:
                this.zone = BinaryUtils.readStringField(data, 2);
                break;
            case 4:
                this.orderId = BinaryUtils.readLongAt(data, 4);
                break;
            case 5:
                this.pickup = parseRoutePoint(data);
                break;
            case 6:
                this.price = BinaryUtils.readDoubleField(data);
                break;
            case 7: {
                fieldType = BinaryUtils.readShortAt(data, 0);
                int pos = 4;
                if (fieldType == 7) {
                    // Each entry is an 8-byte rate followed by a description with a 2-byte length
                    // prefix, and that length is used to step past the text. Entries are appended
                    // to stops, so repeated field 7 records accumulate.
                    while (pos + 2 + 8 < data.length) {
                        double rate = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
                        pos += 8;
                        String desc = BinaryUtils.readStringField(data, pos);
                        int dataLen = BinaryUtils.readShortAt(data, pos);
                        pos = pos + 2 + dataLen;
                        if (this.stops == null) {
                            this.stops = new Vector();
                        }
                        // Stops start with index -1 and inactive; field 34 activates them later by
                        // position in stops.
                        FlatTariff tariffItem = new FlatTariff(-1, desc, rate, false);
                        this.stops.addElement(tariffItem);
                    }
                    break;
                }
                break;
            }
            case 8: {
                fieldType = BinaryUtils.readShortAt(data, 0);
                if (fieldType == 8) {
                    // hasOffer is never reset here, so it stays true once any offer arrives.
                    this.hasOffer = true;
                    int pos = 4;
                    // Offer layout: type byte at 4, price double at 5, note string from 13.
                    this.offerType = BinaryUtils.readByteAt(data, pos);
                    pos++;
                    this.offerPrice = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
                    pos += 8;
                    this.offerNote = BinaryUtils.readStringField(data, pos);
                } else {
                    return true;
                }
                break;
            }
            case 9:
                this.description = BinaryUtils.readStringField(data, 2);
                break;
            case 10:
                this.rating = BinaryUtils.readByteAt(data, 4);
                break;
            case 11:
                this.dropoff = parseRoutePoint(data);
                break;
            case 12:
                this.passengers = BinaryUtils.readIntAt(data, 4);
                break;
            case 13:
                this.luggage = BinaryUtils.readIntAt(data, 4);
                break;
            case 14:
                this.fare = BinaryUtils.readDoubleField(data);
                break;
            case 15:
                this.urgent = BinaryUtils.readByteAt(data, 4) == 1;
                break;
            case 16:
                this.confirmed = BinaryUtils.readByteAt(data, 4) == 1;
                break;
            case 17:
                this.hidden = BinaryUtils.readByteAt(data, 4) == 1;
                break;
            case 18:
                this.tip = BinaryUtils.readDoubleField(data);
                break;
            case 19:
                this.airConditioned = BinaryUtils.readBooleanField(data);
                break;
            case 20:
                this.comment = BinaryUtils.readStringField(data, 2);
                this.modified = true;
                break;
            case 21:
                this.paymentType = BinaryUtils.readByteAt(data, 4);
                this.modified = true;
                break;
            case 22:
                this.bonus = BinaryUtils.readDoubleField(data);
                this.modified = true;
                break;
            case 23:
                this.modified = true;
                break;
            case 24:
                this.waitTime = BinaryUtils.readIntAt(data, 4);
                this.modified = true;
                break;
            case 26:
                this.cashless = BinaryUtils.readBooleanField(data);
                break;
            case 27:
                this.serviceClass = BinaryUtils.readByteAt(data, 4);
                break;
            case 28:
                this.clientPhone = BinaryUtils.readStringField(data, 2);
                break;
            case 29:
                this.sequence = BinaryUtils.readIntAt(data, 4);
                // needsRefresh starts true, and this is the only place that sets it again.
                this.needsRefresh = true;
                break;
            case 31:
                this.state = BinaryUtils.readByteAt(data, 4);
                this.changed = true;
                break;
            case 32:
                this.distance = BinaryUtils.readDoubleField(data);
                this.changed = true;
                break;
            case 33:
                this.address = BinaryUtils.readStringField(data, 2);
                this.changed = true;
                break;
            case 34:
                this.createLogonResult(data);
                break;
            default:
                // The first unknown field creates details only if MeterTariff accepts it.
                // After that, unknown fields go to the existing details and this fresh instance is
                // discarded.
                MeterTariff msg = new MeterTariff();
                if (this.details == null && msg.applyField(data)) {
                    this.details = msg;
                } else if (this.details == null || !this.details.applyField(data)) {
                    return false;
                }
        }
        return success;
    }
}
