/*
 * parse is called once per field record. Each call reads the 2-byte code at offset 0 and fills the
 * matching public fields, so one instance gathers the whole change across calls. Codes this class
 * does not handle fall to the default branch, which hands the record to MeterTariff.applyField.
 * OrderChangeMessage creates the instance on its first field and passes it every record.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.taxi.driver.app.order.FareStep;
import ru.calbeto.taxi.driver.app.order.FlatTariff;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.app.order.MeterTariff;

/**
 * A dispatcher's change to the current order (packet type 13), built up one field record at a time
 * through parse. The records use the same 2-byte codes and layouts as the order itself (OrderInfo);
 * the has* flags tell which optional groups the change carried.
 */
public final class OrderChange {
    public String orderCode;
    /**
     * Set only by code 29, so a status of 0 counts only when this flag is true.
     */
    public boolean hasStatus;
    public int status;
    /**
     * Set by any of codes 31 to 33, even when the others of the group never arrive.
     */
    public boolean hasTaxRate;
    public byte taxMode;
    public double taxValue;
    public String taxLabel;
    public double startPrice;
    public String note;
    public double fareBase;
    /**
     * Stays null until the first record that MeterTariff accepts.
     */
    public MeterTariff tariff;
    public boolean hasSurcharge;
    public String surchargeLabel;
    public byte surchargeMode;
    public double surchargeValue;
    /**
     * Stays null unless code 7 brings at least one entry.
     */
    public Vector extraItems;
    public FareStep rateTable;
    public FareStep extraRate;
    public int waitMinutes;
    public int waitLimitMinutes;
    public boolean useServerTime;
    public boolean feeWaived;
    public boolean hasBonus;
    public double minPrice;
    public boolean hasDestination;
    /**
     * Set by codes 20 to 24. Code 23 sets it without reading any value.
     */
    public boolean hasPayment;
    public String paymentLabel;
    public byte paymentMode;
    public double paymentValue;
    public int bonusKind;
    public boolean limitEnabled;
    public int limitKind;
    public String limitLabel;

    /**
     * Returns false only for a field that neither this class nor the meter tariff recognise.
     */
    public final boolean parse(byte[] data) {
        int fieldType = BinaryUtils.readShortAt(data, 0);
        switch (fieldType) {
            case 3:
                this.note = BinaryUtils.readStringField(data, 2);
                break;
            case 5:
                // Codes 5 and 11 share the record layout that OrderInfo.parseFareStep reads.
                this.rateTable = OrderInfo.parseFareStep(data);
                break;
            case 6:
                this.fareBase = BinaryUtils.readDoubleField(data);
                break;
            case 7: {
                // Each entry is an 8-byte price and a name with a 2-byte length prefix; the items
                // start inactive, and field 34 activates them by position.
                int pos = 4;
                // An entry is read only while more than 10 bytes remain past pos. For a 20-byte
                // record, pos 4 passes because 14 < 20, and an entry with a 3-byte name moves pos
                // to 12 + 2 + 3 = 17. Then 27 < 20 fails, and the loop stops.
                while (pos + 2 + 8 < data.length) {
                    double rate = Double.longBitsToDouble(BinaryUtils.readLongAt(data, pos));
                    pos += 8;
                    String desc = BinaryUtils.readStringField(data, pos);
                    pos = pos + 2 + BinaryUtils.readShortAt(data, pos);
                    // The list is created on the first entry. A second code-7 record appends to
                    // the existing items instead of replacing them, which shifts the positions
                    // that code 34 uses.
                    if (this.extraItems == null) {
                        this.extraItems = new Vector();
                    }
                    this.extraItems.addElement(new FlatTariff(-1, desc, rate, false));
                }
                break;
            }
            case 8:
                // Surcharge layout: mode byte at 4, value double at 5, label string from 13.
                this.hasSurcharge = true;
                this.surchargeMode = BinaryUtils.readByteAt(data, 4);
                // The 8 bytes at offsets 5 to 12 are taken as the bits of a double.
                this.surchargeValue = Double.longBitsToDouble(BinaryUtils.readLongAt(data, 5));
                this.surchargeLabel = BinaryUtils.readStringField(data, 13);
                break;
            case 9:
                this.orderCode = BinaryUtils.readStringField(data, 2);
                break;
            case 11:
                this.extraRate = OrderInfo.parseFareStep(data);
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
                // Only a byte of exactly 1 gives true; 0, 2 and any other value give false. The
                // same rule holds for codes 16 and 17.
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
                // Pairs of a 2-byte item index and a 1-byte flag; a flag of 1 activates the item
                // read from field 7, so field 7 must come first.
                for (int pos = 4; pos + 2 + 1 <= data.length; pos += 3) {
                    int idx = BinaryUtils.readShortAt(data, pos);
                    // A negative or out-of-range index is skipped, as is any index when no code-7
                    // items exist yet. Flags other than 1 never deactivate an item.
                    if (BinaryUtils.readByteAt(data, pos + 2) == 1 && this.extraItems != null && idx >= 0 && idx < this.extraItems.size()) {
                        ((Tariff) this.extraItems.elementAt(idx)).active = true;
                    }
                }
                break;
            default:
                // The first meter tariff field creates the tariff; later ones go to the same tariff.
                MeterTariff msg = new MeterTariff();
                // A first 4097 record creates the tariff with kmPrice set, and a later 4098 record
                // sets kmUnit on that same tariff. An unknown code returns false, whether or not a
                // tariff exists.
                if (this.tariff == null && msg.applyField(data)) {
                    this.tariff = msg;
                } else if (this.tariff == null || !this.tariff.applyField(data)) {
                    return false;
                }
        }
        return true;
    }
}
