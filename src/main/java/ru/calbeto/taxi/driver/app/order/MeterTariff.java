/*
 * Meter tariff settings filled one binary record at a time by applyField. Each call reads a 2-byte
 * tag at offset 0 and stores the payload in the matching field. OrderChange creates a tariff on
 * the first tag it accepts and feeds later records to the same object. A repeated tag overwrites
 * the earlier value, and tags never received keep their defaults: 0 for primitives, null for the
 * Double round steps and the name.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.app.BinaryUtils;

public final class MeterTariff {
    public byte meterMode;
    public int slowSpeed;
    public byte totalRoundMode;
    public int kmPrice;
    public int kmUnit;
    public byte minuteRoundMode;
    public int freeKm;
    public int minutePrice;
    public byte kmRoundMode;
    public int minuteUnit;
    public int freeMinutes;
    public int slowSeconds;
    public int fastSpeed;
    /**
     * The round steps are Double objects, so null means the tag never arrived, which a primitive 0
     * could not show.
     */
    public Double totalRoundStep;
    public Double minuteRoundStep;
    public Double kmRoundStep;
    public String name;
    public byte stepMode;
    public static byte roundUp = 1;
    public static byte proRata = 2;
    public static byte truncate = 0;
    public int fastSeconds;
    public int idlePrice;
    public int idleUnit;
    public int noFixSeconds;
    public int presetMinutes;
    public int fixedTrackerId;
    public int holdOffSeconds;

    /**
     * A record has a short tag at offset 0 and its payload from offset 4. Returns false for null,
     * an unknown tag or a bad string length, and true once the field is stored. Null maps to -1,
     * which matches no tag.
     */
    public final boolean applyField(byte[] fields) {
        // Accepted tags run from 4097 to 4121 without gaps. Each branch stores one field, and a
        // false return leaves every field unchanged.
        switch (fields != null ? BinaryUtils.readShortAt(fields, 0)
                : -1) {
            case 4097:
                // Int tags read their value from offset 4, right after the 4-byte header.
                kmPrice = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4098:
                kmUnit = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4099:
                freeKm = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4100:
                minutePrice = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4101:
                minuteUnit = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4102:
                freeMinutes = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4103:
                slowSpeed = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4104:
                slowSeconds = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4105:
                fastSpeed = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4106:
                fastSeconds = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4107:
                idlePrice = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4108:
                idleUnit = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4109:
                noFixSeconds = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4110:
                // The 8-byte payload is read as a long and reinterpreted as the bits of a double.
                totalRoundStep = new Double(Double.longBitsToDouble(BinaryUtils.readLongAt(fields, 4)));
                break;
            case 4111:
                // Round modes, step mode and meter mode are single bytes at offset 4.
                totalRoundMode = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4112:
                minuteRoundStep = new Double(Double.longBitsToDouble(BinaryUtils.readLongAt(fields, 4)));
                break;
            case 4113:
                minuteRoundMode = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4114:
                kmRoundStep = new Double(Double.longBitsToDouble(BinaryUtils.readLongAt(fields, 4)));
                break;
            case 4115:
                kmRoundMode = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4116: {
                // the length of the string is stored at offset 2
                int length = BinaryUtils.readShortAt(fields, 2);
                // The length must fit in the bytes after the 4-byte header. For example, a 10-byte
                // record allows at most 6 bytes of text.
                if (length < 0 || length > fields.length - 4) {
                    return false;
                }
                // Copying exactly length bytes means readUtfStringAll sees only the text, not any
                // bytes after it in the record.
                byte[] message = new byte[length];
                System.arraycopy(fields, 4, message, 0, message.length);
                this.name = BinaryUtils.readUtfStringAll(message, true);
                break;
            }
            case 4117:
                stepMode = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4118:
                presetMinutes = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4119:
                fixedTrackerId = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4120:
                meterMode = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4121:
                holdOffSeconds = BinaryUtils.readIntAt(fields, 4);
                break;
            // A false return lets OrderChange tell its caller that the record was not recognised.
            default:
                return false;
        }
        return true;
    }
}
