/*
 * Binary packet of type 80 carrying a notice. The fields it reads itself fill command, messageCode
 * and text. Any other field code goes to BinaryPacket.parseField, so the base packet still handles
 * its shared fields.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

public final class NoticePacket extends BinaryPacket {

    public int command;
    public int messageCode;
    public String text;

    public NoticePacket(byte[] data) {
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
                messageCode = BinaryUtils.readIntAt(fieldValue, 4);
                break;
            case 2:
                // Offset 2 holds the 2-byte length prefix that readStringField reads before the
                // text.
                text = BinaryUtils.readStringField(fieldValue, 2);
                break;
            case 3:
                command = BinaryUtils.readIntAt(fieldValue, 4);
                break;
            default:
                // Passing other codes on keeps the base packet's handling for them.
                super.parseField(fieldCode, fieldValue);
                break;
        }
    }
}
