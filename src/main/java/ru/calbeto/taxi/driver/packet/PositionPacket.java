/*
 * Reads a position message. Every field is first offered to an OrderInfo, and only fields it
 * declines are decoded here. These are info text, a point, and an address coordinate pair, each
 * with a flag set when any of its parts arrives.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;

/** Положение */
public final class PositionPacket extends BaseMessage
{
    public double pointLng, latitude, longitude, pointLat;
    public boolean hasPoint, hasAddress;
    public String infoText;
    
    /** Информация */
    public OrderInfo extra;
    
    public PositionPacket(byte[] in)
    {
        super(in);
    }

    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {        
        if (extra == null) extra = new OrderInfo();
        // A true result means OrderInfo consumed the field, so it is not decoded again below.
        if (extra.parse(in)) return;
        
        // The switch uses the key word at offset 0 of the field bytes, not k; unmatched values
        // still pass k on to BaseMessage.
        switch (BinaryUtils.readShortAt(in, 0))
        {
            case 25:
                this.infoText = BinaryUtils.readStringField(in, 2);
                break;

            case 38:
                pointLng = BinaryUtils.readDoubleField(in);
                // A longitude alone also sets hasPoint.
                hasPoint = true;
                break;

            case 37:
                pointLat = BinaryUtils.readDoubleField(in);
                hasPoint = true;
                break;

            case 35:
                this.latitude = BinaryUtils.readDoubleField(in);
                // Either coordinate sets hasAddress, so the other may still be 0.
                hasAddress = true;
                break;

            case 36:
                this.longitude = BinaryUtils.readDoubleField(in);
                hasAddress = true;
                break;

            default:
                super.parseField(k, in);
                break;
        }
    }
}
