package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;

/** Положение */
public final class PositionPacket extends BaseMessage
{
    public double heading, latitude4, longitude4, speed;
    public boolean hasSpeed, hasLocation;
    public String name;
    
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
        // OrderInfo sees each field first; if it consumes the field, no position field is read.
        if (extra.parse(in)) return;
        
        // Switches on the id in the first two bytes of the field, not on k.
        switch (BinaryUtils.readShortAt(in, 0))
        {
            case 25:
                this.name = BinaryUtils.readStringField(in, 2);
                break;

            case 38:
                heading = BinaryUtils.readDoubleField(in);
                // A heading alone also sets hasSpeed.
                hasSpeed = true;
                break;

            case 37:
                speed = BinaryUtils.readDoubleField(in);
                hasSpeed = true;
                break;

            case 35:
                this.latitude4 = BinaryUtils.readDoubleField(in);
                // Either coordinate sets hasLocation, so the other may still be 0.
                hasLocation = true;
                break;

            case 36:
                this.longitude4 = BinaryUtils.readDoubleField(in);
                hasLocation = true;
                break;

            default:
                super.parseField(k, in);
                break;
        }
    }
}
