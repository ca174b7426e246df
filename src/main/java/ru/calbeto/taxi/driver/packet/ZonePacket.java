package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

public final class ZonePacket extends BinaryPacket {

    public int maxValue;
    public int minValue;
    public String label;

    public ZonePacket(byte[] data) {
        super(data);
        type = 80;
    }

    /**
     * Fields 1 and 3 read an int at offset 4, and field 2 reads a string from offset 2. A field
     * that never arrives leaves 0 or null.
     */
    @Override
    protected final void parseField(int fieldCode, byte[] fieldValue) {
        switch (fieldCode) {
            case 1:
                minValue = BinaryUtils.readIntAt(fieldValue, 4);
                break;
            case 2:
                label = BinaryUtils.readStringField(fieldValue, 2);
                break;
            case 3:
                maxValue = BinaryUtils.readIntAt(fieldValue, 4);
                break;
            default:
                super.parseField(fieldCode, fieldValue);
                break;
        }
    }
}
