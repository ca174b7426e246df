package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.Packet;

/** Счетчик */
public final class CounterPacket extends Packet
{
    private int value;
    
    public CounterPacket(int code)
    {
        type = 81;
        value = code;
    }

    @Override
    protected final Vector buildFields()
    {
        Vector v = super.buildFields();
        // Appended after the base fields as field 0; value is the code given to the constructor.
        v.addElement(BinaryUtils.packIntField(0, value));
        return v;
    }
}
