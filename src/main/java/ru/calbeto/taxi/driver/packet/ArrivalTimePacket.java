/*
 * Binary packet of type 51. Its parseField handles three field codes itself and passes every other
 * code to BinaryPacket.parseField.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/** Время прибытия к клиенту */
public final class ArrivalTimePacket extends BinaryPacket
{
    public ArrivalTimePacket(byte[] in)
    {
        super(in);
        this.type = 51;
    }
  
    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {        
        switch (k)
        {
            case 252:
                // An 8-byte session id read from offset 4.
                sessionId = BinaryUtils.readLongAt(in, 4);
                break;
                
            case 253:
            // Accepted and skipped, so they never reach the base class.
            case 254:
                break;
                
            default:
                // Unhandled codes keep the base packet's handling.
                super.parseField(k, in);
                break;
        }
    }
}
