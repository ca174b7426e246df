/*
 * Reads one part of an update file, packet type 79: field 1 sets partIndex, field 2 partCount and
 * field 3 the payload, with other ids passed to BinaryPacket.parseField. A member whose field
 * never arrives stays 0 or null.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/** Часть файла-обновления */
public final class UpdatePartPacket extends BinaryPacket
{
    public int partIndex, partCount;
    public byte[] payload;
    
    public UpdatePartPacket(byte[] in)
    {
        super(in);
        // Set after the base constructor has run.
        this.type = 79;
    }
  
    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {        
        switch (k)
        {
            case 1:
                // Both partIndex and partCount are ints at offset 4.
                partIndex = BinaryUtils.readIntAt(in, 4);
                break;
                
            case 2:
                this.partCount = BinaryUtils.readIntAt(in, 4);
                break;
                
            case 3:
                // The whole field is handed to unpackPayload, which produces the stored bytes.
                payload = BinaryUtils.unpackPayload(in);
                break;
                
            default:
                // Unknown ids, field 0 among them, are left to the base class.
                super.parseField(k, in);
                break;
        }
    }
}
