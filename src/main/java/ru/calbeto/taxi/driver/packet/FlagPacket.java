/*
 * Decodes an incoming type 25 packet whose field 0 holds a single boolean; every other field type
 * goes to the base parser.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

public final class FlagPacket extends BinaryPacket {

    public boolean flag;

    public FlagPacket(byte[] input) {
        super(input);
        this.type = 25;
    }

    @Override
    protected final void parseField(int type, byte[] value) {
        switch (type) {
            case 0:
                this.flag = BinaryUtils.readBooleanField(value);
                break;
            default:
                super.parseField(type, value);
        }
    }
}
