package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.taxi.driver.app.order.FareStep;
import ru.calbeto.taxi.driver.app.order.FlatTariff;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.app.order.MeterTariff;

/**
 * Order state is built up one field record at a time through parse, and each record starts with a
 * 2-byte type code. The hasPayment and hasTaxRate flags are only ever set in this class, never
 * cleared, so whoever reads them must reset them.
 */
public final class OrderInfo {
    public int status;
    public FareStep rateTable;
    public FareStep extraRate;
    public Vector extraItems;
    public String note;
    public String orderCode;
    public byte orderType;
    public long scheduledTime;
    public int waitLimitMinutes;
    public int waitMinutes;
    public double fareBase;
    public double startPrice;
    public double minPrice;
    public boolean hasDestination;
    public boolean useServerTime;
    public boolean feeWaived;
    public boolean hasBonus;
    public String paymentLabel;
    public boolean hasStatus = true;
    public byte paymentMode;
    public boolean limitEnabled;
    public int bonusKind;
    public double paymentValue;
    public String limitLabel;
    public boolean hasPayment;
    public byte taxMode;
    public String taxLabel;
    public double taxValue;
    public boolean hasTaxRate;
    public boolean hasSurcharge;
    public byte surchargeMode;
    public double surchargeValue;
    public String surchargeLabel;
    public int limitKind;
    public MeterTariff tariff;

    // Field 34: pairs of (item index, flag) marking extra items as active.
    private void activateExtraItems(byte[] data) {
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
                // This only ever sets active; a 0 flag never clears it. Indexes outside extraItems
                // are skipped silently, and so is every entry while extraItems has not yet been
                // built by field 7. Field 7 must therefore arrive before field 34 for the flags to
                // take effect.
                if (active && this.extraItems != null && idx >= 0 && idx < this.extraItems.size()) {
                    ((Tariff) this.extraItems.elementAt(idx)).active = true;
                }
            }
        }
    }

    /**
     * Fixed layout from offset 4: short, double, double, short, byte, double, byte, double. That
     * is 38 bytes, ending at offset 42. Doubles travel as raw IEEE 754 bits. Any type other than 5
     * or 11 returns null.
     */
    static FareStep parseFareStep(byte[] data) {
        int subType = BinaryUtils.readShortAt(data, 0);
        FareStep fareStep;
        if (subType == 5 || subType == 11) {
            int pos = 4;
            int freeMinutes = BinaryUtils.readShortAt(data, pos);
            pos += 2;
            double baseFare = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            double perUnit = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            int unitSize = BinaryUtils.readShortAt(data, pos);
            pos += 2;
            byte inMode = BinaryUtils.readByteAt(data, pos);
            pos++;
            double rateStep = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            byte outMode = BinaryUtils.readByteAt(data, pos);
            pos++;
            double limit = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
            pos += 8;
            fareStep = new FareStep(freeMinutes, baseFare, perUnit, unitSize, inMode, rateStep, outMode, limit);
        } else {
            return null;
        }
        return fareStep;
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
                this.note = BinaryUtils.readStringField(data, 2);
                break;
            case 4:
                this.scheduledTime = BinaryUtils.readLongAt(data, 4);
                break;
            case 5:
                this.rateTable = parseFareStep(data);
                break;
            case 6:
                this.fareBase = BinaryUtils.readDoubleField(data);
                break;
            case 7: {
                fieldType = BinaryUtils.readShortAt(data, 0);
                int pos = 4;
                if (fieldType == 7) {
                    // Each entry is an 8-byte rate followed by a description with a 2-byte length
                    // prefix, and that length is used to step past the text. Entries are appended
                    // to extraItems, so repeated field 7 records accumulate.
                    while (pos + 2 + 8 < data.length) {
                        double rate = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
                        pos += 8;
                        String desc = BinaryUtils.readStringField(data, pos);
                        int dataLen = BinaryUtils.readShortAt(data, pos);
                        pos = pos + 2 + dataLen;
                        if (this.extraItems == null) {
                            this.extraItems = new Vector();
                        }
                        // Items start with index -1 and inactive; field 34 activates them later by
                        // position in extraItems.
                        FlatTariff tariffItem = new FlatTariff(-1, desc, rate, false);
                        this.extraItems.addElement(tariffItem);
                    }
                    break;
                }
                break;
            }
            case 8: {
                fieldType = BinaryUtils.readShortAt(data, 0);
                if (fieldType == 8) {
                    // hasSurcharge is never reset here, so it stays true once a surcharge arrives.
                    this.hasSurcharge = true;
                    int pos = 4;
                    // Surcharge layout: mode byte at 4, value double at 5, label string from 13.
                    this.surchargeMode = BinaryUtils.readByteAt(data, pos);
                    pos++;
                    this.surchargeValue = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
                    pos += 8;
                    this.surchargeLabel = BinaryUtils.readStringField(data, pos);
                } else {
                    return true;
                }
                break;
            }
            case 9:
                this.orderCode = BinaryUtils.readStringField(data, 2);
                break;
            case 10:
                this.orderType = BinaryUtils.readByteAt(data, 4);
                break;
            case 11:
                this.extraRate = parseFareStep(data);
                break;
            case 12:
                this.waitLimitMinutes = BinaryUtils.readIntAt(data, 4);
                break;
            case 13:
                this.waitMinutes = BinaryUtils.readIntAt(data, 4);
                break;
            case 14:
                this.startPrice = BinaryUtils.readDoubleField(data);
                break;
            case 15:
                this.useServerTime = BinaryUtils.readByteAt(data, 4) == 1;
                break;
            case 16:
                this.feeWaived = BinaryUtils.readByteAt(data, 4) == 1;
                break;
            case 17:
                this.hasBonus = BinaryUtils.readByteAt(data, 4) == 1;
                break;
            case 18:
                this.minPrice = BinaryUtils.readDoubleField(data);
                break;
            case 19:
                this.hasDestination = BinaryUtils.readBooleanField(data);
                break;
            case 20:
                this.paymentLabel = BinaryUtils.readStringField(data, 2);
                this.hasPayment = true;
                break;
            case 21:
                this.paymentMode = BinaryUtils.readByteAt(data, 4);
                this.hasPayment = true;
                break;
            case 22:
                this.paymentValue = BinaryUtils.readDoubleField(data);
                this.hasPayment = true;
                break;
            case 23:
                this.hasPayment = true;
                break;
            case 24:
                this.bonusKind = BinaryUtils.readIntAt(data, 4);
                this.hasPayment = true;
                break;
            case 26:
                this.limitEnabled = BinaryUtils.readBooleanField(data);
                break;
            case 27:
                this.limitKind = BinaryUtils.readByteAt(data, 4);
                break;
            case 28:
                this.limitLabel = BinaryUtils.readStringField(data, 2);
                break;
            case 29:
                this.status = BinaryUtils.readIntAt(data, 4);
                // hasStatus starts true, and this is the only place that sets it again.
                this.hasStatus = true;
                break;
            case 31:
                this.taxMode = BinaryUtils.readByteAt(data, 4);
                this.hasTaxRate = true;
                break;
            case 32:
                this.taxValue = BinaryUtils.readDoubleField(data);
                this.hasTaxRate = true;
                break;
            case 33:
                this.taxLabel = BinaryUtils.readStringField(data, 2);
                this.hasTaxRate = true;
                break;
            case 34:
                this.activateExtraItems(data);
                break;
            default:
                // The first unknown field creates tariff only if MeterTariff accepts it.
                // After that, unknown fields go to the existing tariff and this fresh instance is
                // discarded.
                MeterTariff msg = new MeterTariff();
                if (this.tariff == null && msg.applyField(data)) {
                    this.tariff = msg;
                } else if (this.tariff == null || !this.tariff.applyField(data)) {
                    return false;
                }
        }
        return success;
    }
}
