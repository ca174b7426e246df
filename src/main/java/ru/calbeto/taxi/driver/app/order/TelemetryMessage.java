package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.app.BinaryUtils;

public final class TelemetryMessage {
    public byte status;
    public int altitude;
    public byte altitudeUnit;
    public int latDeg;
    public int latMin;
    public byte latHemisphere;
    public int lonDeg;
    public int lonMin;
    public byte lonHemisphere;
    public int speed;
    public int heading;
    public int satellites;
    public int hdop;
    public Double altitudeM;
    public Double latitude;
    public Double longitude;
    public String message;
    public byte messageKind;
    public static byte kindFirst = 1;
    public static byte kindSecond = 2;
    public static byte kindNone = 0;
    public int fixQuality;
    public int pdop;
    public int vdop;
    public int ageSec;
    public int driverId;
    public int sessionId;
    public int checksum;

    /**
     * A record has a short tag at offset 0 and its payload from offset 4. Returns false for null,
     * an unknown tag or a bad string length, and true once the field is stored. Null maps to -1,
     * which matches no tag.
     */
    public final boolean applyField(byte[] fields) {
        switch (fields != null ? BinaryUtils.readShortAt(fields, 0)
                : -1) {
            case 4097:
                latDeg = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4098:
                latMin = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4099:
                lonDeg = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4100:
                lonMin = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4101:
                speed = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4102:
                heading = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4103:
                altitude = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4104:
                satellites = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4105:
                hdop = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4106:
                fixQuality = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4107:
                pdop = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4108:
                vdop = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4109:
                ageSec = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4110:
                // The 8-byte payload is read as a long and reinterpreted as the bits of a double.
                altitudeM = new Double(Double.longBitsToDouble(BinaryUtils.readLongAt(fields, 4)));
                break;
            case 4111:
                altitudeUnit = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4112:
                latitude = new Double(Double.longBitsToDouble(BinaryUtils.readLongAt(fields, 4)));
                break;
            case 4113:
                latHemisphere = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4114:
                longitude = new Double(Double.longBitsToDouble(BinaryUtils.readLongAt(fields, 4)));
                break;
            case 4115:
                lonHemisphere = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4116: {
                // the length of the string is stored at offset 2
                int length = BinaryUtils.readShortAt(fields, 2);
                // The length must fit in the bytes after the 4-byte header. For example, a 10-byte
                // record allows at most 6 bytes of text.
                if (length < 0 || length > fields.length - 4) {
                    return false;
                }
                byte[] message = new byte[length];
                System.arraycopy(fields, 4, message, 0, message.length);
                this.message = BinaryUtils.readUtfStringAll(message, true);
                break;
            }
            case 4117:
                messageKind = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4118:
                driverId = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4119:
                sessionId = BinaryUtils.readIntAt(fields, 4);
                break;
            case 4120:
                status = BinaryUtils.readByteAt(fields, 4);
                break;
            case 4121:
                checksum = BinaryUtils.readIntAt(fields, 4);
                break;
            default:
                return false;
        }
        return true;
    }
}
