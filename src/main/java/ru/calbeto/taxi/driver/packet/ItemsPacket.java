/*
 * Collects the strings of key 0 fields, in arrival order, into a list that getItems exposes, and
 * passes other keys to BinaryPacket. The list is created lazily in both methods, so getItems never
 * returns null, even before any field arrives.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/** Элементы на форме */
public final class ItemsPacket extends BinaryPacket
{
    /** Элементы */
    private Vector items;
    
    public ItemsPacket(byte[] in)
    {
        super(in);
        this.type = 62;
    }

    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {
        if (items == null) items = new Vector();
        
        switch (k)
        {
            case 0:
                items.add(BinaryUtils.readStringField(in, 2));
                break;
       
            default:
                super.parseField(k, in);
                break;
        }
    }

    public final Vector getItems()
    {
        if (items == null) items = new Vector();
        return items;
    }
}
